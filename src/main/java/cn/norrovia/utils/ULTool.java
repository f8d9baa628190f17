/*
 * Reads typed values from minimal-json objects and gives the caller's default for a null object, a
 * missing key or a value of the wrong kind; the settings helpers read from ULConfig the same way.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.norrovia.base.ULConfig;

/**
 * JSON and settings helpers. Each takes a null object or a missing key and returns the default.
 */
public class ULTool {
    /**
     * A JSON null counts as missing; a non-string value gives its JSON text, e.g. the number 5
     * gives "5".
     */
    public static String valueToString(JsonValue value, String defaultValue) {
        if (value == null || value.isNull()) {
            return defaultValue;
        }
        return value.isString() ? value.asString() : value.toString();
    }

    public static String getString(JsonObject object, String key, String defaultValue) {
        return object == null ? defaultValue : valueToString(object.get(key), defaultValue);
    }

    /**
     * Goes through the string form, so both 42 and "42" give 42, while 4.5 or "abc" fail to parse
     * and give the default.
     */
    public static int getInt(JsonObject object, String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(object, key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Only a real JSON boolean counts; the string "true" gives the default.
     */
    public static boolean getBoolean(JsonObject object, String key, boolean defaultValue) {
        JsonValue value = object == null ? null : object.get(key);
        return value != null && value.isBoolean() ? value.asBoolean() : defaultValue;
    }

    public static JsonObject getJsonObject(JsonObject object, String key, JsonObject defaultValue) {
        JsonValue value = object == null ? null : object.get(key);
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }

    public static JsonArray getJsonArray(JsonObject object, String key, JsonArray defaultValue) {
        JsonValue value = object == null ? null : object.get(key);
        return value != null && value.isArray() ? value.asArray() : defaultValue;
    }

    /**
     * Builds a new formatter on each call, since SimpleDateFormat keeps state and is not
     * thread-safe; the pattern and the default locale shape the text.
     */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * These read the settings loaded by ULConfig.init, or give the defaults if init never ran or
     * failed.
     */
    public static JsonObject getConfigJsonObject(String key, JsonObject defaultValue) {
        return getJsonObject(ULConfig.getConfig(), key, defaultValue);
    }

    public static String getCopString(String key, String defaultValue) {
        return getString(ULConfig.getConfig(), key, defaultValue);
    }

    public static int getCopInt(String key, int defaultValue) {
        return getInt(ULConfig.getConfig(), key, defaultValue);
    }
}
