/*
 * Turns a cloud save's JSON text into a UserCloudData, giving defaults for broken or partial
 * input.
 */
package cn.norrovia.module.sdk;

import android.text.TextUtils;

import com.eclipsesource.json.JsonObject;

import java.util.UUID;

import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;

public class UserCloudDataParser {
    /** Reads a save from its JSON text; a save without a userId gets a new random one. */
    public static UserCloudData parse(String json) {
        // Stays null if the text does not parse; the ULTool getters then return every default, so
        // bad text yields an empty save instead of an exception.
        JsonObject object = null;
        try {
            object = JsonObject.readFrom(json);
        } catch (Exception e) {
            ULLog.error("UserCloudDataParser", "parse:" + e.getMessage());
        }
        UserCloudData data = new UserCloudData();
        data.openId = ULTool.getString(object, "openId", "");
        data.version = ULTool.getInt(object, "version", 0);
        data.content = ULTool.getString(object, "content", "");
        data.userId = ULTool.getString(object, "userId", "");
        try {
            // Read through its text form, so both 1700 and "1700" give 1700; any other value gives
            // 0.
            data.uploadTime = Long.parseLong(ULTool.getString(object, "uploadTime", "0"));
        } catch (NumberFormatException e) {
            data.uploadTime = 0;
        }
        // A missing or empty userId gets a random UUID, so two parses of such text give two
        // different ids.
        if (TextUtils.isEmpty(data.userId)) {
            data.userId = UUID.randomUUID().toString();
        }
        return data;
    }
}
