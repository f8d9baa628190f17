package cn.norrovia.module.sdk;

import cn.norrovia.base.ULLog;

public class ULAccountTask {
    /** The SDK's event report, written to the log. */
    public static void reportEvent(String eventId, String code, String msg) {
        ULLog.info("ULAccountTask", "reportEvent:" + eventId + ":" + code + ":" + msg);
    }
}
