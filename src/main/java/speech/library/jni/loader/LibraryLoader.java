/*
 * Loads the native speech engine library and reports whether it linked, turning an
 * UnsatisfiedLinkError into a debug log and a false result instead of a throw.
 */
package speech.library.jni.loader;

import android.util.Log;

/**
 * Loads the native speech engine, libspeechengine.so, from java.library.path.
 */
public class LibraryLoader {

    public static boolean initializeLibrary() {
        try {
            System.loadLibrary("speechengine");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.d("LibraryLoader", "initializeLibrary() - " + e.getMessage());
            return false;
        }
    }
}
