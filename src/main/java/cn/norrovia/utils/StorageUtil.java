package cn.norrovia.utils;

import android.content.Context;

/**
 * Key-value storage of the app, kept in its SharedPreferences.
 */
public class StorageUtil {
    private static final String PREFS_NAME = "norrovia_storage";

    public interface ReadCallback {
        void onResult(String value);
    }

    public static void read(Context context, String key, ReadCallback callback) {
        callback.onResult(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, ""));
    }

    /** A null value removes the key. */
    public static void write(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
