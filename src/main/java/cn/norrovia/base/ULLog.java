/*
 * Writes Android log lines under the one tag NorroVia with the caller's tag in front, e.g.
 * info("X", "y") logs "X:y"; isDebug asks Android whether that tag is loggable at DEBUG.
 */
package cn.norrovia.base;

import android.util.Log;

public class ULLog {
    private static final String TAG = "NorroVia";

    public static void info(String tag, String msg) {
        Log.i(TAG, tag + ":" + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + ":" + msg);
    }

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
