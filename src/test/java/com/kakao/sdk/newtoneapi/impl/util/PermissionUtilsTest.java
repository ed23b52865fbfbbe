/*
 * Runs the audio-record permission check three times on one Robolectric activity, covering the
 * rationale case, the request case and the granted case in turn, each answer depending on the
 * shadow settings made just before it.
 */
package com.kakao.sdk.newtoneapi.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void grantedAnswersTrueElseNoticeOrRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String mic = Manifest.permission.RECORD_AUDIO;

        // Not granted and a rationale due: the check answers false and shows a non-empty toast,
        // and no permission request is recorded.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        assertFalse(PermissionUtils.checkAudioRecordPermission(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Rationale turned off, still not granted: the check again answers false, but now requests
        // the permission with request code 1.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(mic, false);
        assertFalse(PermissionUtils.checkAudioRecordPermission(activity));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting the permission on the application's shadow is what makes the third check answer
        // true.
        shadowOf(activity.getApplication()).grantPermissions(mic);
        assertTrue(PermissionUtils.checkAudioRecordPermission(activity));
    }
}
