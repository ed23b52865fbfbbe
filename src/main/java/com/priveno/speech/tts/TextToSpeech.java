/*
 * Wraps a native text-to-speech engine behind a shared instance, paired with a TtsEngine that
 * writes audio through an AudioWriter. initializeLibrary stores the context and loads the native
 * library; playTTS then passes the app's package info to native makeTTSDataJNI. Running state,
 * cancel and join combine the native session with the engine. The instance counts as running while
 * either one is busy, cancel stops the engine before the native session, and join waits for the
 * engine before the native side. The constructor is public, but finalizeLibrary acts only on the
 * instance that getInstance holds.
 */
package com.priveno.speech.tts;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class TextToSpeech {
   
   /**
    * Separate from the recognizer's flag, so each class calls the library loader until its own
    * load succeeds.
    */
   private static boolean initialized = false;
   /**
    * Needed by playTTS and checkBluetoothAndInit, which read it without a null check.
    */
   private static Context context;
   private static TextToSpeech instance = null;

   /**
    * Each getInstance call replaces this engine's audio writer.
    */
   private TtsEngine engine = new TtsEngine();

   public TextToSpeech() {
   }

   public static native String getVersion();
   private native boolean makeTTSDataJNI(PackageInfo pInfo);
   private native boolean cancelJNI();
   private native boolean isRunningJNI();
   private native void joinJNI();
   private native int getSentDataSizeSessionJNI();

   private native int getRecvDataSizeSessionJNI();
   public static native String getSessionID();

    /**
     * Does nothing unless a shared instance exists and either the engine or the native session is
     * running; otherwise it cancels both and waits for them to finish.
     */
    public static void finalizeLibrary() {
        if (instance != null && instance.isRunning()) {
            instance.cancel();
            instance.join();
        }
    }
   /**
    * Each call installs a new DefaultAudioWriter, replacing any writer that
    * getInstance(AudioWriter) set earlier.
    */
   public static TextToSpeech getInstance() {
       if (instance == null) {
           instance = new TextToSpeech();
       }
       instance.engine.setAudioWriter(new DefaultAudioWriter());
       return instance;
   }
   public static TextToSpeech getInstance(AudioWriter audio){
       if (instance == null) {
           instance = new TextToSpeech();
       }
       instance.engine.setAudioWriter(audio);
       return instance;
   }
    /**
     * A non-null context replaces the stored one on every call; after a failed load, the next call
     * tries again.
     */
    public static boolean initializeLibrary(Context context) {

        if(context != null) TextToSpeech.context = context;
        if(initialized) return true;

        boolean result = speech.library.jni.loader.LibraryLoader.initializeLibrary();
        if( result ) {
            initialized = true;
            return true;
        } else{
            return false;
        }
    }

   public interface TtsListener{
   }

   public void setListener(TtsListener listener){
   }

   /**
    * Refuses to start while a session or the engine is running. Both a missing package and a
    * native false reach the final false return.
    */
   public boolean playTTS() {

       if(isRunning()) return false;

       Log.d("TextToSpeech"," in makeTTSData()");
       PackageInfo pInfoApp = null;

       try {
           pInfoApp = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
           if( pInfoApp != null ) {
               Log.d("TextToSpeech","playTTS() - " +
                       "mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
           }
           if(makeTTSDataJNI(pInfoApp)){
               Log.d("TextToSpeech"," makeTTSDataJNI() true");
               return true;
           }

       } catch ( PackageManager.NameNotFoundException e ) {
           Log.d("TextToSpeech","playTTS() - NameNotFoundException");
       }
       Log.d("TextToSpeech"," makeTTSDataJNI() false");
       return false;
   }

   /**
    * The engine is stopped before the native session is cancelled; the result comes only from
    * cancelJNI.
    */
   public boolean cancel(){
       Log.d("TextToSpeech","TextToSpeech.cancel()");

       if (engine != null) engine.stop();

       return cancelJNI();
   }
     /**
      * Acts only on API level 23 and above; on older versions the audio routing is left unchanged,
      * and no speakerphone state is saved.
      */
     public void checkBluetoothAndInit(){
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= 23) {
            if(bluetooth == null){
                Log.d("TextToSpeech", "no bluetooth supported");
            }else{
                if( bluetooth.isEnabled()){
                    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    am.setSpeakerphoneOn(false);
                    am.setBluetoothScoOn(true);
                    am.startBluetoothSco();
                    // The mode is switched to MODE_IN_COMMUNICATION after SCO is started.
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }else{
                    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    am.setMode(AudioManager.MODE_NORMAL);
                    am.stopBluetoothSco();
                    am.setBluetoothScoOn(false);
                }
            }
        }
    }

   /**
    * True while either the native session or the engine is busy.
    */
   public boolean isRunning() {
        if (engine != null)
            return (isRunningJNI() || engine.isRunning());
        else
            return isRunningJNI();
    }

   /**
    * Waits for the engine first, then for the native session.
    */
   public void join(){
       if (engine != null)
           engine.join();
       joinJNI();
   }

   public int getRecvDataSizeSession(){
	   return getRecvDataSizeSessionJNI();
   }


   public int getSentDataSizeSession(){
	   return getSentDataSizeSessionJNI();
   }

   public void setService(String service) {

   }

   public void setServer(String service, int value) {

   }

   public void setSpeechText(String service) {

   }


   public void setSpeechVoice(String service) {

   }


   public void setSpeechSpeed(double value) {

   }


   public void setSpeechVolume(double value) {

   }


   public void setSpeechStyle(String value) {

   }


   public void setEncryptTextFlag(int value) {

   }


   public void setPronMethod(int value) {

   }

   public void setAveoConfPath(String value) {

   }


   public void setTimeout(int value) {

   }
   public void setLanguage(String service) {

   }

   public void setReserve1(String service) {

   }


   public void setReserve2(String service) {

   }


   public void setReserve3(String service) {

   }


   public void setReserve4(String service) {

   }


   public void setReserve5(String service) {

   }


   public void setReserve6(String service) {

   }


   public void setReserve7(String service) {

   }

   public void setReserve8(String service) {

   }

   public void setReserve9(String service) {

   }


   public void setReserve10(String service) {

   }


   public void setAPIKey(String service) {

   }
   public void setAPPKey(String service) {

   }
   public void setUUID(String service) {

   }
   /**
    * Selects auth type 1; the service argument is only used by this log line.
    */
   public void setKAheader(String service) {
       setAuthType(1);

       Log.d("taylor", "AuthType : 1, KA header set");
   }


   public void setAuthType(int value) {

   }
}
