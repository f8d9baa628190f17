/*
 * Loads the SDK settings once from a JSON file in the app's assets and serves them to getters that
 * fall back to empty text; ULTool's settings helpers read the same object.
 */
package cn.norrovia.base;

import android.content.Context;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import cn.norrovia.utils.ULTool;

/**
 * The SDK's settings, read at start from the JSON file CONFIG_FILE in the app's assets.
 */
public class ULConfig {
    private static final String CONFIG_FILE = "norrovia_config.json";
    /**
     * Starts as an empty object, so every getter gives its default before init runs.
     */
    private static JsonObject config = new JsonObject();

    public static void init(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE), StandardCharsets.UTF_8)) {
            config = JsonObject.readFrom(reader);
        } catch (Exception e) {
            // A missing asset or text that does not parse leaves an empty config, so the start
            // goes on with defaults instead of failing.
            ULLog.error("ULConfig", "init:" + e);
            config = new JsonObject();
        }
    }

    public static JsonObject getConfig() {
        return config;
    }

    public static String getGameId() {
        return ULTool.getString(config, "gameId", "");
    }

    /**
     * Gives the same value as getGameId.
     */
    public static String getGameIdForPost() {
        return getGameId();
    }

    public static String getServerUrl() {
        return ULTool.getString(config, "serverUrl", "");
    }
}
