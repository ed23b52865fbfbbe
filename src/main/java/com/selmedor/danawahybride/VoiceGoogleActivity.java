/*
 * Full-screen voice search screen. It records from the microphone through VoiceRecorder, streams
 * each audio chunk to a bound SpeechService for recognition, and returns the final recognized text
 * to the caller as the activity result. Recorder callbacks drive VoiceLayout's radius animation
 * from loudness, and they open and close each utterance on the service. SpeechService callbacks
 * bring text back and post the UI changes to the main thread. The recorder and speechService
 * fields are shared by these callbacks and the lifecycle methods: onStart binds the service and
 * starts recording if the record permission is granted, and onStop, back, close and onDestroy
 * release the recorder.
 */
package com.selmedor.danawahybride;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selmedor.danawahybride.util.AppLog;
import com.selmedor.danawahybride.util.PermissionUtils;
import com.selmedor.danawahybride.stt.SpeechService;
import com.selmedor.danawahybride.stt.VoiceRecorder;
import com.selmedor.danawahybride.view.VoiceLayout;
import com.sktelecom.Selmedor.Main.R;

public class VoiceGoogleActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to the permission check in onStart and matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_RECORD_AUDIO = 100;

    private VoiceRecorder recorder;
    private SpeechService speechService;
    private VoiceLayout voiceLayout;
    private ImageView controlImage;
    private TextView infoText;

    /**
     * True while recording is meant to be running; the control button reads it to choose between
     * stopping and starting again.
     */
    private boolean voiceActive = true;
    private final Activity activity = this;

    public static final String PARAM_TEXT_KEYWORD_TYPE = "1";
    /**
     * Sent under the keywordType extra with every recognized result this screen returns.
     */
    public static final String PARAM_VOICE_KEYWORD_TYPE = "2";

    public static final int REQUEST_CODE_VOICE = 100;

    /**
     * Mean absolute byte value over the first half of the chunk, used as a rough loudness level,
     * since only size/2 bytes are read. Example: size 8 with first bytes 10, -20, 30, -40 gives a
     * sum of 100 and a level of 25. When size is below 2 the loop does not run, 0.0/0 is NaN, and
     * the int cast turns that into 0.
     */
    private int averageLevel(byte[] data, int size) {
        int sum = 0;
        size = size / 2;
        for (int i = 0; i < size; ++i) {
            sum += Math.abs(data[i]);
        }
        return (int) (sum * 1d / size);
    }

    /**
     * View updates are posted with runOnUiThread, which runs them at once on the main thread or
     * queues them from any other thread; the audio itself goes to the service on the calling
     * thread.
     */
    private class MyVoiceRecorderListener implements VoiceRecorder.VoiceRecorderListener {

        @Override
        public void onVoice(final byte[] data, final int size) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Example: a level of 33 maps to radius 0.6, and a level under 28 maps to
                        // 0.
                        float newRadius = mapLevelToRadius(averageLevel(data, size));
                        voiceLayout.animateRadius(newRadius);
                    }
                });
                // Chunks that arrive before the service is bound are dropped, not buffered.
                if (speechService != null) {
                    speechService.recognize(data, size);
                }

            } catch (Exception e) {
                // Any exception from posting or recognizing is logged and that chunk is skipped,
                // so recording keeps going.
                AppLog.e("e=" + e.getMessage());
            }
        }

        @Override
        public void onVoiceStart() {
            // If the service is not bound yet, or recording was just stopped, this utterance is not
            // recognized at all.
            VoiceRecorder current = recorder;
            if (speechService != null && current != null) {
                speechService.startRecognizing(current.getSampleRate());
            }
        }

        @Override
        public void onVoiceEnd() {
            // Closes the utterance opened in onVoiceStart; it is skipped once the service has
            // gone.
            if (speechService != null) {
                speechService.finishRecognizing();
            }
        }
    }

    /**
     * Recording 을 관리한다.
     */
    private final VoiceRecorder.VoiceRecorderListener voiceCallback = new MyVoiceRecorderListener();

    /**
     * Google 음성인식 Service connection
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The listener is added as soon as the binder arrives; onDestroy removes it before
            // unbinding.
            speechService = SpeechService.from(binder);
            speechService.addListener(speechListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the field null, onVoice, onVoiceStart and onVoiceEnd skip the service until it
            // binds again.
            speechService = null;
        }

    };

    /**
     * Speech 상태 변화에 따른 callback 등록
     */
    private final SpeechService.SpeechListener speechListener = new SpeechService.SpeechListener() {
        // A final result dismisses the recorder, if recording was not stopped meanwhile, before the
        // text is checked, so even an empty final result ends the utterance. Empty text never
        // reaches the UI.
        @Override
        public void onSpeechRecognized(final String text, final boolean isFinal) {

            // A local copy, so releaseRecorder nulling the field between the check and the call
            // cannot cause a NullPointerException.
            VoiceRecorder current = recorder;
            if (isFinal && current != null) {
                current.dismiss();
            }
            if (!TextUtils.isEmpty(text)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Partial results only clear the info text; only the final result is shown
                        // and returned.
                        if (isFinal) {

                            if (text.length() != 0) {

                                // Once back or close has started finishing the screen, a late
                                // final result is ignored, so no second result or finish is
                                // posted.
                                if (activity.isFinishing()) {
                                    return;
                                }

                                final Intent intent = new Intent();
                                intent.putExtra("keyword", text);
                                intent.putExtra("keywordType", PARAM_VOICE_KEYWORD_TYPE);

                                infoText.setText(text);
                                voiceLayout.setState(VoiceLayout.STATE_COMPLETE);
                                AppLog.d("onResults=" + text);
                                // The recognized text stays on screen in the complete state for
                                // 1000 ms, and then setResult and finish hand it to the caller in
                                // the keyword and keywordType extras.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                }, 1000);

                            } else {
                                AppLog.e("Text is null");
                            }
                        } else {
                            infoText.setText(null);
                        }
                    }
                });
            }
        }

        @Override
        public void onAudioLevel(final float audioLevel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    voiceLayout.animateRadius(audioLevel);
                }
            });
        }
    };

    public AlertDialog.Builder getCompatDialog() {
        // The Builder constructor that takes a theme exists only from API 11 (Honeycomb), so older
        // devices get the default dialog theme.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                new AlertDialog.Builder(this) :
                new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
    }

    @Override
    public void onBackPressed() {
        releaseRecorder();
        finish();
    }

    @Override
    public void onClick(View view) {
        // The control button toggles: while active it stops recording and shows the replay state,
        // otherwise it starts a new recorder.
        switch (view.getId()) {
            case R.id.voice_close:
                releaseRecorder();
                finish();
                break;
            case R.id.voice_control:
                if (!voiceActive) {
                    startVoice();
                } else {
                    releaseRecorder();
                    showErrorState();
                    voiceLayout.setState(VoiceLayout.STATE_STOP);
                    voiceActive = false;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_voice);

        voiceLayout = findViewById(R.id.voiceview);
        infoText = findViewById(R.id.tv_info);
        controlImage = findViewById(R.id.voice_control);

        controlImage.setOnClickListener(this);
        findViewById(R.id.voice_close).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        // The recorder is stopped first, then the listener is removed and the service unbound;
        // speechService is nulled last so any later callback skips it.
        releaseRecorder();
        if (speechService != null) {
            speechService.removeListener(speechListener);
        }
        unbindService(serviceConnection);
        speechService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_PERMISSION_RECORD_AUDIO) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted.
                //start voice.
                startVoice();
            } else {

                // The dialog cannot be cancelled, so the user must pick settings or cancel, and
                // both choices finish this screen.
                AlertDialog.Builder builder = getCompatDialog();
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.message_voice_permission));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.app_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent();
                        // Opens this app's details page in system settings, where the microphone
                        // permission can be granted by hand.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onStart() {
        // Bind Google 음성 인식 service
        bindService(new Intent(this, SpeechService.class), serviceConnection, BIND_AUTO_CREATE);

        // Recording starts here only if the check returns true; otherwise startVoice is reached
        // only through onRequestPermissionsResult after a grant.
        if (PermissionUtils.checkGrantedRecordPermission(this, REQUEST_PERMISSION_RECORD_AUDIO)) {
            startVoice();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // onStart records again when the screen comes back.
        releaseRecorder();
        super.onStop();
    }

    /**
     * Shown after the user stops recording: the replay icon, the stopped animation and the error
     * text.
     */
    private void showErrorState() {

        controlImage.setImageResource(R.drawable.btn_ai_q_replay);
        voiceLayout.setState(VoiceLayout.STATE_STOP);
        infoText.setText(getString(R.string.voice_info_error));

    }

    /**
     * The recording look: the stop icon, the recording animation and the prompt text.
     */
    private void showIdleState() {
        controlImage.setImageResource(R.drawable.btn_ai_q_stop);
        voiceLayout.setState(VoiceLayout.STATE_RECORDING);
        infoText.setText(getString(R.string.voice_info_text));
    }

    /**
     * Stops and drops the current recorder; a second call finds null and does nothing, which lets
     * every exit path call it.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
    }

    /**
     * Any running recorder is stopped before it is replaced, so only one records at a time.
     * startVoice runs from both onStart and the permission callback, and runOnUiThread runs the UI
     * part at once when already on the main thread.
     */
    public void startVoice() {

        if (recorder != null) {
            recorder.stop();
        }

        recorder = new VoiceRecorder(voiceCallback);
        recorder.start();

        voiceActive = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showIdleState();
                voiceLayout.setState(VoiceLayout.STATE_RECORDING);
            }
        });
    }

    /**
     * Maps levels 28 to 37 linearly to 0.1 to 1.0, that is (level - 27) / 10; below 28 gives 0,
     * and 38 or more is clamped to 1.0. Example: 31 gives 0.4.
     */
    private float mapLevelToRadius(int level) {


        if (level < 28) {
            return 0f;
        }

        if (28 <= level && level < 38) {
            switch (level) {
                case 28:
                    return 0.1f;

                case 29:
                    return 0.2f;

                case 30:
                    return 0.3f;
                case 31:
                    return 0.4f;
                case 32:
                    return 0.5f;
                case 33:
                    return 0.6f;
                case 34:
                    return 0.7f;
                case 35:
                    return 0.8f;
                case 36:
                    return 0.9f;
                case 37:
                    return 1.0f;
            }

        }

        if (38 <= level) {
            return 1.0f;
        }
        return 0;
    }
}
