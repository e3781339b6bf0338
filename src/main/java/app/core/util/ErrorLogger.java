package app.core.util;

import android.util.Log;

/**
 * The app's error log: what the screens catch is written to the Android log under one tag.
 */
public class ErrorLogger {
    public static final String TAG = "ErrorLogger";

    public static void logException(Exception ex) {
        Log.e(TAG, "Caught exception", ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, "Caught error", error);
    }
}
