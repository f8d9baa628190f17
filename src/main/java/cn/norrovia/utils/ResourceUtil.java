package cn.norrovia.utils;

import android.content.Context;

public class ResourceUtil {
    /** The app's string resource of that name, else defaultValue. */
    public static String getString(Context context, String name, String defaultValue) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? defaultValue : context.getString(id);
    }
}
