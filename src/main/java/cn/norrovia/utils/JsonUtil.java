/*
 * Gives the value as an object when it is one, else the default, also for a null value.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class JsonUtil {
    public static JsonObject asJsonObject(JsonValue value, JsonObject defaultValue) {
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }
}
