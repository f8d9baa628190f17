package cn.norrovia.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.norrovia.base.listener.ActivityLifecycleListener;
import cn.norrovia.utils.StorageUtil;
import event.bus.core.EventBus;

/**
 * Joins the game and the SDK modules: every game command goes to each module's onJsonAPI, and each
 * message a module sends comes to the game's one listener as {"cmd","data"} text.
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    private static final String OPEN_ID_KEY = "NORROVIA_OpenId";
    private static Activity activity;
    private static final List<ULModuleBase> modules = new ArrayList<>();
    private static GameListener gameListener;
    private static String openId = "";

    /** The game's side: receives each message of the SDK. */
    public interface GameListener {
        void onMessage(String json);
    }

    /** Starts the SDK on this activity with these modules, in this order. */
    public static void init(Activity gameActivity, ULModuleBase... sdkModules) {
        activity = gameActivity;
        EventBus.getInstance().clear();
        StorageUtil.read(activity, OPEN_ID_KEY, value -> openId = value);
        modules.clear();
        modules.addAll(Arrays.asList(sdkModules));
        for (ULModuleBase module : modules) {
            module.onInitModule();
        }
    }

    public static void setGameListener(GameListener listener) {
        gameListener = listener;
    }

    /** A game command {"cmd":"/c/...","data":{...}}, handed to every module. */
    public static void callJsonAPI(String json) {
        ULLog.info(TAG, "callJsonAPI:" + json);
        for (ULModuleBase module : new ArrayList<>(modules)) {
            module.onJsonAPI(json);
        }
    }

    /** The support flags of every module, in one object. */
    public static JsonObject getSupportFlags() {
        JsonObject flags = new JsonObject();
        for (ULModuleBase module : modules) {
            module.addSupportFlag(flags);
        }
        return flags;
    }

    /** Sends a message to the game; /c/loginOutResult goes to every module first. */
    public static void JsonRpcCall(String cmd, JsonObject data) {
        String json = new JsonObject().add("cmd", cmd).add("data", data).toString();
        ULLog.info(TAG, "JsonRpcCall:" + json);
        if ("/c/loginOutResult".equals(cmd)) {
            for (ULModuleBase module : new ArrayList<>(modules)) {
                module.onLoginOutResult(json);
            }
        }
        if (gameListener != null) {
            gameListener.onMessage(json);
        }
    }

    /** Like JsonRpcCall; with onUiThread the message is delivered on the UI thread. */
    public static void sendJsonRpc(final String cmd, final JsonObject data, boolean onUiThread) {
        if (onUiThread && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> JsonRpcCall(cmd, data));
        } else {
            JsonRpcCall(cmd, data);
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    /** The openId of the last signed-in account, kept across starts. */
    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String id) {
        openId = id;
        StorageUtil.write(activity, OPEN_ID_KEY, id);
    }

    public static void onPause() {
        for (ULModuleBase module : modules) {
            if (module instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) module).onPause();
            }
        }
    }

    public static void onResume() {
        for (ULModuleBase module : modules) {
            if (module instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) module).onResume();
            }
        }
    }

    /** Stops every module; called when the activity is destroyed. */
    public static void onDestroy() {
        for (ULModuleBase module : modules) {
            module.onDisposeModule();
        }
        modules.clear();
    }

    public static void exitGame() {
        onDestroy();
        activity.finish();
    }
}
