package cn.norrovia.utils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class JsonUtil {
    public static JsonObject asJsonObject(JsonValue value, JsonObject defaultValue) {
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }

    public static JsonObject toJsonObject(JsonValue value, JsonObject defaultValue) {
        return asJsonObject(value, defaultValue);
    }

    public static int getInt(JsonObject object, String key, int defaultValue) {
        return ULTool.optInt(object, key, defaultValue);
    }

    public static String getString(JsonObject object, String key, String defaultValue) {
        return ULTool.getString(object, key, defaultValue);
    }

    public static JsonObject getJsonObject(JsonObject object, String key, JsonObject defaultValue) {
        return ULTool.getJsonObject(object, key, defaultValue);
    }
}
