package com.selmedor.danawahybride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedor.danawahybride.stt.SpeechService;
import com.selmedor.danawahybride.view.VoiceLayout;
import com.selmedor.stubs.SpeechServer;
import com.sktelecom.Selmedor.Main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Tests the voice search screen under Robolectric by feeding PCM from flite through
 * ShadowAudioRecord sources and binding the screen to a real SpeechService created in the test.
 * The full path runs from NewHomeActivity's voice request, through recognition against a local
 * SpeechServer whose address goes in a system property, to the search URL the home page loads.
 * Other tests cover the permission-denied dialog, the stop and replay control, closing, and
 * releasing the microphone when the screen leaves and opening a new one when it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceGoogleActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by the test thread and read inside the mic source on the recording thread, hence
     * volatile; once true, a drained mic stops stalling.
     */
    private volatile boolean heard;
    /**
     * The service bound by the latest open, kept so a test can drive recognition on it directly.
     */
    private SpeechService service;

    /** The words spoken by flite, as 16 kHz mono pcm. */
    private static byte[] speech(String words) throws Exception {
        // Needs the flite command on the PATH; the first 44 bytes, the standard WAV header, are
        // cut so only raw samples remain.
        File wav = File.createTempFile("voice", ".wav");
        new ProcessBuilder("flite", "-voice", "slt", "-t", words, "-o", wav.getPath()).start().waitFor();
        byte[] file = Files.readAllBytes(wav.toPath());
        wav.delete();
        return Arrays.copyOfRange(file, 44, file.length);
    }

    /** A microphone that gives pcm, then (once heard) silence, at most 10 ms a read. */
    private ShadowAudioRecord.AudioRecordSource mic(final byte[] pcm) {
        return new ShadowAudioRecord.AudioRecordSource() {
            int read;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read waits at least 10 ms; after a non-empty pcm is used up it keeps
                // waiting until heard is set, so no trailing silence comes before the test allows
                // it.
                do {
                    LockSupport.parkNanos(10_000_000);
                } while (pcm.length > 0 && read >= pcm.length && !heard);
                // Example with size 3200 and a 5000-byte pcm: the first read copies 3200 bytes,
                // the second copies 1800 and zero-fills 1400, later reads give all zeros; size is
                // always returned, so a read never comes up short.
                int n = Math.max(0, Math.min(size, pcm.length - read));
                System.arraycopy(pcm, read, data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (byte) 0);
                read += n;
                return size;
            }
        };
    }

    /** Starts the screen as the host does, handing it the real SpeechService's binder. */
    private ActivityController<VoiceGoogleActivity> open(Intent intent) {
        // The service is created by Robolectric and its binder registered for the SpeechService
        // component, so the screen's bindService reaches this instance.
        service = Robolectric.buildService(SpeechService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeechService.class),
                service.onBind(intent));
        // Makes bindService call onServiceConnected at once, so the screen is connected by the
        // time setup returns.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // setup runs create, start and resume, so whatever the screen does on resume has already
        // happened when the controller comes back.
        return Robolectric.buildActivity(VoiceGoogleActivity.class, intent).setup();
    }

    /** Every AudioRecord that the screen opens from now on, each hearing silence. */
    private Set<AudioRecord> records() {
        // A concurrent set, since the provider adds to it wherever a record is created while the
        // test thread polls its size.
        final Set<AudioRecord> records = ConcurrentHashMap.newKeySet();
        final ShadowAudioRecord.AudioRecordSource silence = mic(new byte[0]);
        // The provider runs once per new AudioRecord, which lets tests count how many recorders
        // the screen opened.
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return silence;
        });
        return records;
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep plus 10 ms of main-looper time, about five
        // seconds; it returns quietly on timeout, so callers assert the condition again.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @After
    public void tearDown() {
        // Undoes the global audio source and the server property so later tests start from
        // defaults.
        ShadowAudioRecord.clearSource();
        System.clearProperty("speech.server.url");
    }

    @Test
    public void voiceRequestSearchesTheRecognisedWords() throws Exception {
        byte[] pcm = speech("hello world");
        // Silence first, so the home and voice screens start on a quiet mic and the radius at rest
        // can be measured.
        ShadowAudioRecord.setSource(mic(new byte[0]));
        SpeechServer server = new SpeechServer();
        System.setProperty("speech.server.url", server.url());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try {
            // The voice request extra makes the home screen start the voice screen for a result;
            // that same intent opens it here.
            Intent voice = new Intent(app, NewHomeActivity.class).putExtra("request", "voice");
            NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class, voice).setup().get();
            Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
            ActivityController<VoiceGoogleActivity> controller = open(started);
            VoiceGoogleActivity activity = controller.get();
            final VoiceLayout layout = activity.findViewById(R.id.voiceview);
            final TextView info = activity.findViewById(R.id.tv_info);
            final float rest = layout.getCurrentRadius();
            // Swapping in the phrase must grow the voice layout's radius above its rest value.
            ShadowAudioRecord.setSource(mic(pcm));
            idleUntil(() -> layout.getCurrentRadius() > rest);
            assertTrue(layout.getCurrentRadius() > rest);
            // Releases the stalled mic so silence follows the phrase, after which the recognised
            // words are awaited in the info text.
            heard = true;
            idleUntil(() -> "hello world".contentEquals(info.getText()));
            assertEquals("hello world", info.getText().toString());
            // The screen stays open right after the words show and finishes only after a further
            // second of looper time.
            assertFalse(activity.isFinishing());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("2", result.getStringExtra("keywordType"));
            // The screen is destroyed before its result is handed back; the words reach the search
            // URL form-encoded, the space becoming a plus.
            controller.destroy();
            shadowOf(home).receiveResult(started, Activity.RESULT_OK, result);
            WebView web = (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(NewHomeActivity.SEARCH_URL + "?keyword=hello+world", shadowOf(web).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void denialDialogOpensAppSettingsOrClosesTheScreen() {
        // With the microphone permission denied, each pass opens a fresh screen, which requests
        // the permission with code 100.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            VoiceGoogleActivity activity = open(new Intent(app, VoiceGoogleActivity.class)).get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(100, request.requestCode);
            // Denial is fed back by hand, which brings up the alert dialog whose buttons are then
            // clicked.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // The positive button starts an activity whose data is package: plus the app's package
            // name; the negative one starts nothing. Both finish the screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "package:" + app.getPackageName() : null,
                    next == null ? null : next.getDataString());
        }
    }

    @Test
    public void controlStopsToReplayAndRecordsAgain_closeAndBackEnd() throws Exception {
        final Set<AudioRecord> records = records();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceGoogleActivity activity = open(new Intent(app, VoiceGoogleActivity.class)).get();
        ImageView control = activity.findViewById(R.id.voice_control);
        TextView info = activity.findViewById(R.id.tv_info);
        // The screen opens one recorder on its own after setup.
        idleUntil(() -> records.size() == 1);
        AudioRecord first = records.iterator().next();

        // Pressing the control while listening shows the replay icon and the error info text, and
        // the first recorder ends up released, reported as STATE_UNINITIALIZED.
        control.performClick();
        assertEquals(R.drawable.btn_ai_q_replay, shadowOf(control.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.voice_info_error), info.getText().toString());
        idleUntil(() -> first.getState() == AudioRecord.STATE_UNINITIALIZED);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());

        // Pressing again shows the stop icon and opens a second recorder.
        control.performClick();
        assertEquals(R.drawable.btn_ai_q_stop, shadowOf(control.getDrawable()).getCreatedFromResId());
        idleUntil(() -> records.size() == 2);
        assertEquals(2, records.size());

        // Both the close view and the back key finish the screen.
        activity.findViewById(R.id.voice_close).performClick();
        assertTrue(activity.isFinishing());
        VoiceGoogleActivity other = open(new Intent(app, VoiceGoogleActivity.class)).get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void leavingStopsTheMicUntilTheScreenComesBack_aResultAfterStopStillShows() throws Exception {
        final Set<AudioRecord> records = records();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<VoiceGoogleActivity> controller = open(new Intent(app, VoiceGoogleActivity.class));
        idleUntil(() -> records.size() == 1);
        AudioRecord first = records.iterator().next();
        // Pause and stop release the first recorder; restart and resume open a second.
        controller.pause().stop();
        idleUntil(() -> first.getState() == AudioRecord.STATE_UNINITIALIZED);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
        controller.restart().resume();
        idleUntil(() -> records.size() == 2);
        assertEquals(2, records.size());

        // The control is pressed to stop listening, then the service is driven directly at 16000
        // Hz; the info text must still show the words recognised after that stop.
        controller.get().findViewById(R.id.voice_control).performClick();
        // The server and its property are set only now, right before the service needs them.
        SpeechServer server = new SpeechServer();
        System.setProperty("speech.server.url", server.url());
        byte[] pcm = speech("hello world");
        service.startRecognizing(16000);
        service.recognize(pcm, pcm.length);
        service.finishRecognizing();
        final TextView info = controller.get().findViewById(R.id.tv_info);
        idleUntil(() -> "hello world".contentEquals(info.getText()));
        server.stop();
        assertEquals("hello world", info.getText().toString());
    }
}
