/*
 * Stand-in for the channel's sign-in service (a module that the start registers). It signs in the
 * account that setAccount picked, as a channel's login screen would, on the SDK's eventOnUserLogin
 * and on the game's /c/userLogin; signOut sends /c/loginOutResult.
 */
package stub;

import android.text.TextUtils;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.utils.ULTool;
import event.bus.core.EventBus;

public class SignInStub extends ULModuleBase {
    private static String account = "player-1";

    /** The account that the next sign-in uses; an empty one fails to sign in. */
    public static void setAccount(String openId) {
        account = openId;
    }

    public static void signOut() {
        NorroViaManager.setOpenId("");
        NorroViaManager.JsonRpcCall("/c/loginOutResult", new JsonObject().add("code", 1));
    }

    @Override
    public void onInitModule() {
        EventBus.getInstance().addListener("eventOnUserLogin", 0, event -> signIn());
    }

    @Override
    public void onDisposeModule() {
    }

    @Override
    public String onJsonAPI(String json) {
        try {
            if ("/c/userLogin".equals(ULTool.getString(JsonObject.readFrom(json), "cmd", ""))) {
                signIn();
            }
        } catch (Exception e) {
            ULLog.error("SignInStub", "onJsonAPI:" + json);
        }
        return null;
    }

    private void signIn() {
        JsonObject result = new JsonObject().add("code", 0);
        if (!TextUtils.isEmpty(account)) {
            NorroViaManager.setOpenId(account);
            result.set("code", 1).add("loginData", new JsonObject().add("openId", account));
        }
        EventBus.getInstance().dispatch("eventOnUserLoginCallback", result);
    }
}
