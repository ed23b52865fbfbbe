package com.selmedor.danawahybride;

import android.app.Activity;

/**
 * The settings main screen, opened by the shop login intro dialog's login button. It shows its
 * title only.
 */
public class NewSettingActivity extends Activity {
}
