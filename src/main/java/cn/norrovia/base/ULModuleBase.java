package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

/**
 * A module of the SDK: NorroViaManager starts it, hands it every game command and stops it.
 */
public abstract class ULModuleBase {
    public abstract void onInitModule();

    public abstract void onDisposeModule();

    /** Takes a game command {"cmd","data"}; answers go back through NorroViaManager. */
    public abstract String onJsonAPI(String json);

    public void onPause() {
    }

    public void onResume() {
    }

    /** Sets the module's support flags in json. */
    public JsonObject addSupportFlag(JsonObject json) {
        return null;
    }

    public String onLoginOutResult(String json) {
        return null;
    }

    public JsonObject onJsonObjectCall(JsonObject data) {
        return null;
    }

    public String onStringCall(String apiName) {
        return null;
    }
}
