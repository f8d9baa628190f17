package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;

/**
 * One cloud save: the game's data (content) with its account, version and install line (userId).
 */
public class UserCloudData {
    public String openId = "";
    public int version = 0;
    public String content = "";
    public String userId = "";
    public long uploadTime = 0;

    public String toJson() {
        return new JsonObject()
                .add("openId", openId)
                .add("version", version)
                .add("content", content)
                .add("userId", userId)
                .add("uploadTime", uploadTime)
                .toString();
    }
}
