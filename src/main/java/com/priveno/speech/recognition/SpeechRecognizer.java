/*
 * Wraps a native speech-recognition engine behind one shared instance and feeds it audio from an
 * AudioRecorder. initializeLibrary must run first with a non-null context, because startListening
 * and the Bluetooth methods read the static context without a check. getInstance attaches an audio
 * reader to the recorder, and startListening asks the native side to open a session with the app's
 * package info before it starts the recorder. Each recorded buffer goes to native addSpeech, and
 * the energy it returns is posted to an Android Handler for delivery to the RecognizerListener;
 * the handler also sends codes 1 and 2 to the partial and final result callbacks. Recorder errors
 * cancel recording and go to the listener directly.
 */
package com.priveno.speech.recognition;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class SpeechRecognizer {

    /**
     * Set only by initializeLibrary and shared by the instance; it stays null until a non-null
     * context has been passed there.
     */
    private static Context context;
    /**
     * Speakerphone state saved by checkBluetoothAndInit before it switches the speakerphone off,
     * and restored by releaseBluetooth; it stays false if no enabled adapter was seen.
     */
    static boolean speakerphoneWasOn;
    /**
     * Created on the first getInstance call and returned by every later call, so both getInstance
     * overloads configure the same object.
     */
    private static SpeechRecognizer instance;

    /**
     * May be null; every path that calls it checks it first, and so does the handler when a
     * message is delivered.
     */
    private RecognizerListener listener = null;

    private EventHandler handler;
    private AudioRecorder recorder = new AudioRecorder();
    private AudioReader audioReader = null;

    private static boolean initialized = false;

    private SpeechRecognizer() {
        recorder = new AudioRecorder();
        recorder.setListener(new AudioRecorder.RecorderListener() {
            @Override
            public void onStart() {
                // onReady is called directly on the recorder's calling thread, not through the
                // handler, unlike energy and results.
                if (listener != null) {
                    listener.onReady();
                }
            }

            @Override
            public void onRecord(short[] data) {
                // The native engine consumes each buffer and returns an energy value, which is
                // queued instead of being reported inline.
                int energy = addSpeech(data);
                postEnergy(energy);

            }

            @Override
            public void onError(int error) {
                handleError(error, "failed AudioRecorder");
            }

            @Override
            public void onStop() {

            }
        });

        // The no-argument Handler binds to the Looper of the constructing thread, so the thread
        // that first calls getInstance must have a Looper and is the one that receives the
        // listener callbacks.
        handler = new EventHandler();
    }

    private native int addSpeech(short[] data);

    public static native String getVersion();

    private native void joinJNI();

    private native boolean stopListeningJNI();

    private native boolean startListeningJNI(PackageInfo pInfo);

    private native boolean cancelJNI();

    private native void sendSpeechLoggingJNI();

    private native boolean isRunningJNI();

    private native int getSentDataSizeSessionJNI();

    private native int getRecvDataSizeSessionJNI();

    public static native String getSessionID();

    /**
     * Runs on the handler thread, which checks the listener again on delivery.
     */
    private void notifyEnergyChanged(int energy) {
        listener.onEnergyChanged(energy);
    }

    private void notifyPartialResult(String result) {
        listener.onPartialResult(result);
    }

    // N-best recognition results with their confidence values
    final class ConfidenceResult {
        /**
         * Both arrays are handed unchanged to onFinalResultConf as its two arguments.
         */
        String[] tokens;
        int[] confidences;
    }

    // Message codes: 0 = energy, 1 = partial result, 2 = final result
    final class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The listener may have been cleared while the message was queued.
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case 0: {
                        // postEnergy boxes the int into msg.obj, and this cast unboxes it.
                        notifyEnergyChanged((int) msg.obj);
                    break;
                }
                case 1: {
                    notifyPartialResult((String) msg.obj);
                    break;
                }
                case 2: {
                    notifyFinalResult((ConfidenceResult) msg.obj);
                    break;
                }
            }
        }

    }

    private void notifyFinalResult(ConfidenceResult cr) {
        listener.onFinalResultConf(cr.tokens, cr.confidences);
    }

    /**
     * Does nothing unless getInstance has been called and a session is running; otherwise it stops
     * recording and the native session, then blocks in join until the native side finishes.
     */
    public static void finalizeLibrary() {
        if (instance != null && instance.isRunning()) {
            instance.stopListening();
            instance.join();
        }
    }
    /**
     * Each call installs a new AudioSource, replacing any reader that getInstance(AudioReader) set
     * earlier.
     */
    public static SpeechRecognizer getInstance() {
        if (instance == null) {
            instance = new SpeechRecognizer();
        }

        instance.audioReader = new AudioSource();

        instance.recorder.setAudioReader(instance.audioReader);
        return instance;
    }

    /**
     * Same shared instance as getInstance(), but the caller's reader feeds the recorder until
     * another getInstance call replaces it.
     */
    public static SpeechRecognizer getInstance(AudioReader audio) {
        if (instance == null) {
            instance = new SpeechRecognizer();
        }
        instance.audioReader = audio;
        instance.recorder.setAudioReader(audio);
        return instance;
    }

    /**
     * A non-null context replaces the stored one on every call, even after loading; a failed load
     * leaves the flag false, so a later call tries again.
     */
    public static boolean initializeLibrary(Context context) {
        
        if(context != null) SpeechRecognizer.context = context;
        if(initialized) return true;
        
        boolean result = speech.library.jni.loader.LibraryLoader.initializeLibrary();
        if( result ) {
            initialized = true;
            return true;
        } else{
            return false;
        }
    }

    /**
     * The recorder starts only after the native session accepts; a false result or an unknown
     * package returns false without capturing audio.
     */
    public boolean startListening() {
        Log.d("SpeechRecognizer","startListening()");

        PackageInfo pInfoApp;

        try {
            Log.d("SpeechRecognizer","startListening()" + context.getPackageName());
            // Looks up the app's own package with flags 0; the resulting PackageInfo is passed to
            // the native session.
            pInfoApp = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            if( pInfoApp != null ) {
                Log.d("SpeechRecognizer","startListening() - " +
                        "mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
            }
            if(startListeningJNI(pInfoApp)){
                recorder.start();
                return true;
            }
            Log.d("SpeechRecognizer","startListening() - startListeningJNI: false");
            return false;

        } catch ( PackageManager.NameNotFoundException e ) {
            Log.d("SpeechRecognizer","startListening() - NameNotFoundException");
            return false;
        }

    }

    /**
     * Recording is cancelled before the native session is told to stop; the return value comes
     * only from the native call.
     */
    public boolean stopListening() {
        recorder.cancel();
        return stopListeningJNI();
    }

    /**
     * Like stopListening, but it ends the native session with cancelJNI instead of
     * stopListeningJNI.
     */
    public boolean cancel() {
        recorder.cancel();
        return cancelJNI();
    }

    /**
     * When an adapter exists and is enabled, the speakerphone is switched off and audio goes over
     * Bluetooth SCO. When it is disabled, the mode returns to normal and SCO is turned off. With
     * no adapter, it only logs.
     */
    public void checkBluetoothAndInit(){
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if(bluetooth == null){
            Log.d("SpeechRecognizer", "no bluetooth supported");
        }else{
            if( bluetooth.isEnabled()){
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                am.getMode();
                am.getRingerMode();

                // Saved before the speakerphone is switched off, so releaseBluetooth can put back
                // the user's setting.
                speakerphoneWasOn = am.isSpeakerphoneOn();
                am.setSpeakerphoneOn(false);
                am.setBluetoothScoOn(true);
                am.startBluetoothSco();

            }else{
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
        }
    }

    /**
     * Mirrors checkBluetoothAndInit: with an enabled adapter it restores the saved speakerphone
     * state and turns SCO off, and with a disabled one it resets the mode to normal.
     */
    public void releaseBluetooth(){
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if(bluetooth == null){
            Log.d("SpeechRecognizer", "no bluetooth supported");
        }else{
            if( bluetooth.isEnabled()){
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                am.setSpeakerphoneOn(speakerphoneWasOn);
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }else{
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
        }
    }

    /**
     * Passing null stops delivery, and messages already queued are then dropped by the handler.
     */
    public void setListener(RecognizerListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return isRunningJNI();
    }

    public void join(){
        joinJNI();
    }

    public void sendSpeechLogging() {
        Log.d("SpeechRecognizer","sending wakeup log");
        sendSpeechLoggingJNI();
    }

    /**
     * Only makes sure the directory exists, including parent folders; the path is not stored here,
     * and a failed mkdirs is only logged.
     */
    public void setRecordingPath(String recordingPath) {
        Log.d("SpeechRecognizer","setRecordingPath() - recordingPath : " + recordingPath);
        File directory = new File(recordingPath);
        if (!directory.exists()) {
            if (!directory.mkdirs())
                Log.d("SpeechRecognizer","setRecordingPath() - create directory failed");
        }
    }

    public void setRecordingFlag(int flag) {
        //TODO NO OP
    }


    public int getRecvDataSizeSession() {
        return getRecvDataSizeSessionJNI();
    }


    public int getSentDataSizeSession() {
        return getSentDataSizeSessionJNI();
    }


    public interface RecognizerListener {
        void onReady();

        void onEnergyChanged(int energy);

        void onPartialResult(String result);

        void onFinalResultConf(String[] strResult, int[] intResult);

        void onError(int error, String reason);
    }

    /**
     * The recorder is cancelled before the listener hears about the error, so no further buffers
     * are recorded.
     */
    private void handleError(int eError, String strReason) {

        Log.d("SpeechRecognizer", "handleOnError - [" + eError + "] " + strReason);

        if (recorder != null)
            recorder.cancel();

        if (listener != null) {
            listener.onError(eError, strReason);
        }
    }

    /**
     * Nothing is queued while no listener is set; the energy goes out as message code 0.
     */
    private void postEnergy(int energy) {
        if (listener != null) {
            handler.sendMessage(handler.obtainMessage(0, energy));
        }
    }

    // The selected service is currently not applied.
    public void setService(String service) {
        // The string switch throws NullPointerException for a null service.
        switch (service) {
            case "SEARCH":
                break;
            case "DICTATION":
                break;
            case "WORD":
                break;
            case "EIWR":
                break;
            case "EWORD":
                break;
            case "KIDSAPP":
                break;
            case "WEB":
                break;
            case "LOCAL":
                break;
            case "WAKEUP":
                break;
            case "TEST":
                break;
            case "LGUP_PHNNUM":
                break;
            case "LGUP_DICTATION":
                break;
            case "LGUP_WORD":
                break;
        }
    }

    public void setServer(String service, int value) {
        Log.d("SpeechRecognizer", "server : " + service + ", port : " + value + " is set");
    }

    public void setEncryptTextFlag(int flag) {
        //TODO NO OP
    }


    public void setRecognitionInterval(int value) {
        //TODO NO OP
    }


    public void setSendSpeechInterval(int value) {
        //TODO NO OP
    }

    public void setRecordSpeechInterval(int value) {
        //TODO NO OP
    }

    /**
     * Passed straight to the recorder, so it affects recording that starts after this call.
     */
    public void setSampleRate(int value) {
        recorder.setSamplingRate(value);
    }

    public void setTimeout(int value) {
        //TODO NO OP
    }

    public void setPingpongConfFlag(int value) {
        //TODO NO OP
    }


    public void setPingpongDictPath(String service) {
        //TODO NO OP
    }


    public void setPingpongConfPath(String service) {
        //TODO NO OP
    }

    public void setUUID(String service) {
        //TODO NO OP
    }


    public void setLanguage(String service) {
        //TODO NO OP
    }


    public void setReserve1(String service) {
        //TODO NO OP
    }


    public void setReserve2(String service) {
        //TODO NO OP
    }

    public void setReserve3(String service) {
        //TODO NO OP
    }

    public void setReserve4(String service) {
        //TODO NO OP
    }


    public void setReserve5(String service) {
        //TODO NO OP
    }

    public void setReserve6(String service) {
        //TODO NO OP
    }


    public void setReserve7(String service) {
        //TODO NO OP
    }


    public void setReserve8(String service) {
        //TODO NO OP
    }


    public void setReserve9(String service) {
        //TODO NO OP
    }


    public void setReserve10(String service) {
        //TODO NO OP
    }

    public void setAPIKey(String key) {
        //TODO NO OP
    }
    public void setAPPKey(String key) {
        //TODO NO OP
    }


    /**
     * Selects auth type 1; the service argument is only used by this log line.
     */
    public void setKAheader(String service) {
        setAuthType(1);

        Log.d("taylor", "AuthType : 1, KA header set");
    }


    public void setAuthType(int value) {
        //TODO NO OP
    }

    public void setUserDict(String path) {
        //TODO NO OP
    }
    public void setNBest(String path) {
        //TODO NO OP
    }
    public void setNBestConfCut(int confidence) {
        //TODO NO OP
    }

}
