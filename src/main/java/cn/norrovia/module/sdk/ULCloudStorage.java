/*
 * Keeps one game save in step between device storage and a cloud server, driven by JSON commands
 * from the game and by login events on an event bus. A read request asks for a login first. The
 * login callback then downloads the server copy, and judgeUserData chooses between it and the
 * local copy by user id and version, sometimes by asking the player. The chosen copy becomes
 * localUserData and is saved to disk, and every queued caller is answered. Writes only update the
 * local copy; a repeating timer, pause, resume and dispose upload it whenever it differs from
 * serviceUserData, the last copy known to be on the server. The static token returned by a
 * download is sent with every upload, and onInitModule must run before anything else because it
 * creates the timer and reads the configuration.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.listener.ActivityLifecycleListener;
import cn.norrovia.utils.DataCodec;
import cn.norrovia.utils.DialogUtil;
import cn.norrovia.utils.HttpUtil;
import cn.norrovia.utils.JsonUtil;
import cn.norrovia.utils.ResourceUtil;
import cn.norrovia.utils.StorageUtil;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.task.TaskManager;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import event.bus.core.Event;
import event.bus.core.EventBus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle callbacks from the listener interface are used only to force an upload check on pause
 * and resume.
 */
public class ULCloudStorage extends ULModuleBase implements ActivityLifecycleListener {
    private static final String logTag = "ULCloudStorage";
    /**
     * Used to look up dialog strings and to post timer ticks to the UI thread; set in
     * onInitModule.
     */
    private static Activity activity;
    /**
     * Server address, game id, channel id and secret come from configuration in onInitModule, and
     * every request is refused locally while any of them is empty.
     */
    private static String baseUrl;
    private static String gameId;
    private static String channelId;
    private static String secret;
    /**
     * Created in onInitModule before registerEventListeners runs, because onCopChanged schedules
     * the upload loop on it straight away.
     */
    private Timer timer;
    /**
     * Second integer of the last download response; it goes into every upload URL and is reset to
     * empty on logout.
     */
    private static String token = "";
    /**
     * Kept so that a configuration change can cancel the previous repeating task before it
     * schedules a new one.
     */
    private TimerTask loopTimerTask;

    private boolean syncEnabled = true; //是否开启同步
    private boolean isSyncCloudStorage = false; //是否完成同步(和服务器比对成功)
    private boolean isSyncing = false; //是否正在同步中
    /**
     * Set by the "/c/userLogin" command and cleared only after a later download succeeds, so save
     * commands that arrive in between are dropped with no reply.
     */
    private boolean blockSetRequest = false; //是否拦截上传
    private boolean forceSync = false; //是否强制要求同步成功
    /**
     * True when this module dispatched the login itself. The login callback passes its negation
     * on, so only a login started by the game makes successCallback push the chosen save back with
     * "/c/coverLocalStorage".
     */
    private boolean loginRequested = false; //是否请求登录
    /**
     * Callers waiting for the download in progress; successCallback or the failure path answers
     * them all in arrival order and then empties the list.
     */
    private List<BiCallback<UserCloudData, Boolean>> syncCallbackList = new ArrayList<>();
    /**
     * Raised once by every failed sync attempt. When it reaches maxFailCount,
     * syncServiceUserCloudStorage stops trying and returns local data; logout sets it back to
     * zero.
     */
    private int getUserCloudStorageFailCount = 0; //同步失败计数
    private int maxFailCount = 5;//最大失败次数
    private UserCloudData localUserData = null; //本地存储数据
    private UserCloudData serviceUserData = null; //服务器存档数据

    /**
     * With no channelUid, runs the full login-and-sync path and replies through sendJsonRpc,
     * including bService. With a channelUid, it downloads that user's save directly and replies
     * through JsonRpcCall, leaving local state, serviceUserData and the shared token untouched.
     */
    private void onJsonAPI_getUserCloudStorage(final String userData, JsonObject jsonObject) {
        ULAccountTask.reportEvent("S_532", "", "");
        final String channelUid = ULTool.getString(jsonObject, "channelUid", "");
        if (TextUtils.isEmpty(channelUid)) {
            syncServiceUserCloudStorage(new BiCallback<UserCloudData, Boolean>() {
                // A null data comes from the failure path when forced sync is on. With forced sync
                // off, a failed sync still hands back local data with bService false, so the reply
                // reports code 1.
                @Override
                public void call(UserCloudData data, Boolean bService) {
                    JsonObject jsonSend = new JsonObject();
                    jsonSend.set("userData", userData);
                    jsonSend.set("bService", bService);
                    if (data != null) {
                        jsonSend.set("code", 1);
                        jsonSend.set("msg", "获取成功");
                        jsonSend.set("data", data.content);
                    } else {
                        jsonSend.set("code", 0);
                        jsonSend.set("msg", "获取失败");
                    }
                    NorroViaManager.sendJsonRpc("/c/getUserCloudStorageResult", jsonSend, true);
                }
            });
        } else {
            getUserCloudStorageByChannelUid(channelUid, new BiCallback<String, String>() {
                // An error string means failure. Otherwise the decoded text is parsed and only its
                // content field goes back to the game.
                @Override
                public void call(String data, String err) {
                    ULLog.info(logTag, "getUserCloudStorageByChannelUid:data:" + data);
                    JsonObject jsonSend = new JsonObject();
                    jsonSend.set("userData", userData);
                    jsonSend.set("channelUid", channelUid);
                    if (!TextUtils.isEmpty(err)) {
                        jsonSend.set("code", 0);
                        jsonSend.set("msg", "获取失败:" + err);
                    } else {
                        UserCloudData localData = UserCloudDataParser.parse(data);
                        jsonSend.set("code", 1);
                        jsonSend.set("msg", "获取成功");
                        jsonSend.set("data", localData.content);
                    }
                    NorroViaManager.JsonRpcCall("/c/getUserCloudStorageResult", jsonSend);
                }
            });
        }
    }

    /**
     * Looks up another user's save by channelUid and never changes this module's own state; an
     * empty channelUid is answered at once with code 0.
     */
    private void onJsonAPI_getUserCloudStorageByChannelUid(final String userData, JsonObject jsonObject) {
        ULAccountTask.reportEvent("S_532", "", "");
        final String channelUid = ULTool.getString(jsonObject, "channelUid", "");
        if (TextUtils.isEmpty(channelUid)) {
            JsonObject jsonSend = new JsonObject();
            jsonSend.set("code", 0);
            jsonSend.set("msg", "channelUid不能为空");
            jsonSend.set("userData", userData);
            NorroViaManager.JsonRpcCall("/c/getUserCloudStorageByChannelUidResult", jsonSend);
        } else {
            getUserCloudStorageByChannelUid(channelUid, new BiCallback<String, String>() {
                @Override
                public void call(String data, String err) {
                    ULLog.info(logTag, "getUserCloudStorageByChannelUid:data:" + data);
                    JsonObject jsonSend = new JsonObject();
                    jsonSend.set("userData", userData);
                    if (!TextUtils.isEmpty(err)) {
                        jsonSend.set("code", 0);
                        jsonSend.set("msg", "获取失败:" + err);
                    } else {
                        UserCloudData localData = UserCloudDataParser.parse(data);
                        jsonSend.set("code", 1);
                        jsonSend.set("msg", "获取成功");
                        jsonSend.set("data", localData.content);
                    }
                    NorroViaManager.JsonRpcCall("/c/getUserCloudStorageByChannelUidResult", jsonSend);
                }
            });
        }
    }

    /**
     * Stores the game's save text in the local record and writes it to disk. If "immediately" is
     * "1", it uploads at once and replies with the upload result; otherwise it replies success
     * straight away and leaves the upload to the timer. While blockSetRequest is set it returns
     * without sending any reply.
     */
    private void onJsonAPI_setUserCloudStorage(final String userData, JsonObject jsonObject) {
        ULLog.error(logTag, "isBlockSetRequest:" + blockSetRequest);
        if (blockSetRequest) {
            return;
        }

        String v8data = ULTool.getString(jsonObject, "data", "");
        if (localUserData != null) {
            localUserData.content = v8data;
            // Raising the version to at least 1 marks the record as holding real progress, which
            // judgeUserData needs before it can raise the conflict dialog; for example a fresh
            // record at version 0 becomes 1, and version 6 stays 6.
            localUserData.version = Math.max(localUserData.version, 1);
        }
        saveLocalStorage();
        // Any value other than "1", including a missing field (which defaults to "0"), takes the
        // deferred path.
        if ("1".equals(ULTool.getString(jsonObject, "immediately", "0"))) {
            ULLog.info(logTag, "立即上传存档");
            syncUploadLocalCloudStorage(new Callback<Boolean>() {
                @Override
                public void call(Boolean result) {
                    ULLog.info(logTag, "立即上传存档:" + result);
                    JsonObject jsonSend = new JsonObject();
                    jsonSend.set("userData", userData);
                    if (result) {
                        jsonSend.set("code", 1);
                        jsonSend.set("msg", "立即上传，设置成功");
                    } else {
                        jsonSend.set("code", 0);
                        jsonSend.set("msg", "立即上传，设置失败");
                    }
                    NorroViaManager.sendJsonRpc("/c/setUserCloudStorageResult", jsonSend, true);
                }
            });
        } else {
            JsonObject jsonSend = new JsonObject();
            jsonSend.set("code", 1);
            jsonSend.set("userData", userData);
            jsonSend.set("msg", "设置成功");
            NorroViaManager.sendJsonRpc("/c/setUserCloudStorageResult", jsonSend, true);
        }
    }


    /**
     * Downloads the current user's save, keyed by the local openId and local version. The callback
     * gets (decoded text, null) for code 1 and ("", null) for code 2. Any other code gives (null,
     * "code==N"), a parse failure gives ("", message), and a network failure gives (null,
     * message). Callers check the error first.
     */
    private void getUserCloudStorage(final BiCallback<String, String> callback) {
        ULLog.info(logTag, "getUserCloudStorage");
        String userId = localUserData.openId;
        ULLog.info(logTag, "getUserCloudStorage:baseUrl:" + baseUrl);
        ULLog.info(logTag, "getUserCloudStorage:gameId:" + gameId);
        ULLog.info(logTag, "getUserCloudStorage:channelId:" + channelId);
        ULLog.info(logTag, "getUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "***"));
        ULLog.info(logTag, "getUserCloudStorage:userId:" + userId);
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) ||
                TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret)
                || TextUtils.isEmpty(userId)) {
            ULLog.info(logTag, "getUserCloudStorage:重要参数缺失");
            ULAccountTask.reportEvent("S_533", "0", "重要参数缺失");
            callback.call(null, "重要参数缺失");
            return;
        }
        // A negative local version is sent as 0.
        int localVersion = Math.max(0, localUserData.version);

        String url = String.format("%s/getuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&platform=2",
                baseUrl, gameId, channelId, secret, localVersion, userId);
        // The secret is masked before the URL is logged.
        ULLog.info(logTag, "getUserCloudStorage:url:" + url.replace(secret, "***"));

        Map<String, String> head = new HashMap<>();
        head.put("bCheck", "1");
        // The request carries the "bCheck" header and an empty body.
        HttpUtil.Request request = new HttpUtil.Request(url, head, new HashMap<>(), HttpUtil.Method.GET);
        HttpUtil.send(request, new HttpUtil.ResponseCallback.BytesCallback() {
            // Response layout: one status byte; for codes 1 and 2, a version int and a token int;
            // for code 1 only, the encoded save in the bytes that follow.
            @Override
            public void onResult(byte[] responseBody) {
                String result = "";
                ULLog.info(logTag, "onResponse: length:" + responseBody.length);
                String errorStr = null;
                ByteArrayInputStream inputBytes = null;
                DataInputStream dis = null;
                try {
                    inputBytes = new ByteArrayInputStream(responseBody);
                    dis = new DataInputStream(inputBytes);
                    byte code = dis.readByte();
                    ULLog.info(logTag, "getUserCloudStorage:code=" + code);
                    // Set before the code is checked so that any code other than 1 or 2 reaches
                    // the callback as an error; it is cleared again on the success path.
                    errorStr = String.format("code==%s", code);
                    if (code == 1 || code == 2) {
                        // DataInputStream reads big-endian, and reverseBytes turns that into a
                        // little-endian value; for example the bytes 05 00 00 00 read as
                        // 0x05000000 and come out as 5.
                        int version = Integer.reverseBytes(dis.readInt());
                        ULLog.info(logTag, "getUserCloudStorage:version=" + version);
                        // Stored in the static field so the next upload sends it back.
                        token = String.valueOf(Integer.reverseBytes(dis.readInt()));
                        ULLog.info(logTag, "getUserCloudStorage:token=" + token);
                        if (code == 1) {
                            // 9 is the status byte plus two 4-byte ints, so every remaining byte
                            // is content. A body shorter than 9 bytes makes the array size
                            // negative, which throws and is handled by the catch block.
                            byte[] content = new byte[responseBody.length - 9];
                            dis.read(content, 0, content.length);
                            byte[] bytesbuffer = DataCodec.decode(content);
                            result = new String(bytesbuffer);
                        }
                        errorStr = null;
                    } else {
                        // A null result paired with the preset error tells callers the server
                        // refused the request.
                        result = null;
                    }
                    ULAccountTask.reportEvent("S_533", String.valueOf(code), "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ULLog.error(logTag, "GetUserCloudStorage:解析服务器数据异常");
                    ULLog.error(logTag, "GetUserCloudStorage:try catch:" + ex.getMessage());
                    ULAccountTask.reportEvent("S_533", "0", "服务器数据解析异常");
                    // The result is an empty string here, but because errorStr is also set,
                    // callers still treat this as a failure and not as "no save on server".
                    result = "";
                    errorStr = "服务器数据解析异常";
                } finally {
                    try {
                        if (dis != null) {
                            dis.close();
                        }
                        if (inputBytes != null) {
                            inputBytes.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called exactly once per response, after both streams are closed.
                callback.call(result, errorStr);
            }

            // Network failures report a null result with the library's error text.
            @Override
            public void onError(String errorString) {
                ULLog.error(logTag, "onError:" + errorString);
                ULAccountTask.reportEvent("S_533", "0", errorString);
                callback.call(null, errorString);
            }
        });
    }

    /**
     * Uses the same request and response format as getUserCloudStorage, but always sends version 0
     * and keeps the returned token in a local variable, so the shared upload token is not
     * replaced.
     */
    private void getUserCloudStorageByChannelUid(String channelUid, final BiCallback<String, String> callback) {
        ULLog.info(logTag, "getUserCloudStorageByChannelUid");

        ULLog.info(logTag, "getUserCloudStorageByChannelUid:baseUrl:" + baseUrl);
        ULLog.info(logTag, "getUserCloudStorageByChannelUid:gameId:" + gameId);
        ULLog.info(logTag, "getUserCloudStorageByChannelUid:channelId:" + channelId);
        ULLog.info(logTag, "getUserCloudStorageByChannelUid:secret:" + (TextUtils.isEmpty(secret) ? "" : "***"));
        ULLog.info(logTag, "getUserCloudStorageByChannelUid:userId:" + channelUid);

        if (TextUtils.isEmpty(baseUrl)
                || TextUtils.isEmpty(gameId) ||
                TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret)
                || TextUtils.isEmpty(channelUid)) {
            ULLog.info(logTag, "getUserCloudStorageByChannelUid:重要参数缺失");
            ULAccountTask.reportEvent("S_533", "0", "重要参数缺失");
            callback.call(null, "重要参数缺失");
            return;
        }

        String url = String.format("%s/getuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&platform=2",
                baseUrl, gameId, channelId, secret, 0, channelUid);
        ULLog.info(logTag, "getUserCloudStorageByChannelUid:url:" + url.replace(secret, "***"));

        Map<String, String> head = new HashMap<>();
        head.put("bCheck", "1");
        HttpUtil.Request request = new HttpUtil.Request(url, head, new HashMap<>(), HttpUtil.Method.GET);
        HttpUtil.send(request, new HttpUtil.ResponseCallback.BytesCallback() {
            @Override
            public void onResult(byte[] responseBody) {
                String result = "";
                ULLog.info(logTag, "getUserCloudStorageByChannelUid:onResponse: length:" + responseBody.length);
                String errorStr = null;
                ByteArrayInputStream inputBytes = null;
                DataInputStream dis = null;
                try {
                    inputBytes = new ByteArrayInputStream(responseBody);
                    dis = new DataInputStream(inputBytes);
                    byte code = dis.readByte();
                    ULLog.info(logTag, "getUserCloudStorageByChannelUid:code=" + code);
                    errorStr = String.format("code==%s", code);
                    if (code == 1 || code == 2) {
                        int version = Integer.reverseBytes(dis.readInt());
                        ULLog.info(logTag, "getUserCloudStorageByChannelUid:version=" + version);
                        // Only logged; the shared token is not touched.
                        String channelUidToken = String.valueOf(Integer.reverseBytes(dis.readInt()));
                        ULLog.info(logTag, "getUserCloudStorageByChannelUid:token=" + channelUidToken);
                        if (code == 1) {
                            byte[] content = new byte[responseBody.length - 9];
                            dis.read(content, 0, content.length);
                            byte[] bytesbuffer = DataCodec.decode(content);
                            result = new String(bytesbuffer);
                        }
                        errorStr = null;
                    } else {
                        result = null;
                    }
                    ULAccountTask.reportEvent("S_533", String.valueOf(code), "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ULLog.error(logTag, "getUserCloudStorageByChannelUid:解析服务器数据异常");
                    ULLog.error(logTag, "getUserCloudStorageByChannelUid:try catch:" + ex.getMessage());
                    ULAccountTask.reportEvent("S_533", "0", "服务器数据解析异常");
                    result = "";
                    errorStr = "服务器数据解析异常";
                } finally {
                    try {
                        if (dis != null) {
                            dis.close();
                        }
                        if (inputBytes != null) {
                            inputBytes.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.call(result, errorStr);
            }

            @Override
            public void onError(String errorString) {
                ULLog.error(logTag, "getUserCloudStorageByChannelUid:onError:" + errorString);
                ULAccountTask.reportEvent("S_533", "0", errorString);
                callback.call(null, errorString);
            }
        });
    }

    /**
     * Key of the older storage format, built from a configured id and the channel id; it is read
     * only during migration.
     */
    private String getLegacyStorageKey() {
        return "CloudStorage_Key_" + ULTool.getCopString("s_sdk_cloud_storage_id", "0") + "_" + channelId;
    }

    /**
     * Listens for configuration updates and for login results, then applies the current
     * configuration once immediately rather than waiting for the first update event.
     */
    private void registerEventListeners() {
        EventBus.getInstance().addListener("eventOnCopUpdate", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                onCopChanged();
            }
        });

        // A successful login with a usable openId starts the download. If the device already held
        // a different account's save, the player first chooses between wiping it and quitting. Any
        // other outcome fails every queued caller through errorCallback.
        EventBus.getInstance().addListener("eventOnUserLoginCallback", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                final JsonObject data = (JsonObject) event.data;
                ULLog.info(logTag, "userLoginCallback:" + data);
                int code = ULTool.getInt(data, "code", 0);
                if (code == 1) {
                    JsonObject loginData = ULTool.getJsonObject(data, "loginData", null);
                    ULLog.info(logTag, "loginData:" + loginData);
                    if (loginData != null) {
                        final String userOpenId = ULTool.getString(loginData, "openId", "");
                        // The literal text "null" is rejected as well as an empty id.
                        if (!TextUtils.isEmpty(userOpenId) && !"null".equals(userOpenId)) {
                            // An empty local openId means no account was bound yet, so the new id
                            // is adopted without asking.
                            if (!TextUtils.isEmpty(localUserData.openId) && !userOpenId.equals(localUserData.openId)) {
                                String message = ResourceUtil.getString(activity, "ul_cloud_storage_new_account_message", "检测到您登录了新的账号，将会覆盖本地存档(可能导致未及时上传存档丢失)，是否继续？");
                                String buttonContinue = ResourceUtil.getString(activity, "ul_cloud_storage_continue", "继续");
                                String buttonExit = ResourceUtil.getString(activity, "ul_cloud_storage_exit", "退出");
                                // The first listener, for the continue button, wipes the old save;
                                // the second, for the exit button, quits the game.
                                DialogUtil.getInstance().showDialog(activity, message, buttonContinue, buttonExit, new DialogUtil.OnButtonClickListener() {
                                    // Clears the stored save, starts a fresh record owned by the
                                    // new id, and drops the old server copy before downloading
                                    // again, so the new account's save cannot be compared against
                                    // the old one.
                                    @Override
                                    public void onClick(View v) {
                                        StorageUtil.write(activity, getStorageKey(), null);
                                        localUserData = UserCloudDataParser.parse("{}");
                                        localUserData.openId = userOpenId;
                                        serviceUserData = null;
                                        saveLocalStorage();
                                        syncServiceUserCloudStorageAction(!loginRequested);
                                    }
                                }, new DialogUtil.OnButtonClickListener() {
                                    // Puts the old openId back on the manager before exiting,
                                    // keeping it consistent with the save still on disk.
                                    @Override
                                    public void onClick(View v) {
                                        NorroViaManager.setOpenId(localUserData.openId);
                                        NorroViaManager.exitGame();
                                    }
                                });
                            } else {
                                localUserData.openId = userOpenId;
                                syncServiceUserCloudStorageAction(!loginRequested);
                            }
                            // Skips the failure call below once a download has been started or the
                            // dialog has been shown.
                            return;
                        }
                    }
                }
                // Reached when the code is not 1, loginData is missing, or the openId is empty or
                // "null".
                errorCallback.call("登录失败");
            }
        });

        onCopChanged();
    }

    /**
     * Ends a failed sync attempt: it logs the message and runs finish, which answers every waiting
     * caller.
     */
    private Callback<String> errorCallback = new Callback<String>() {
        @Override
        public void call(String message) {
            ULLog.error(logTag, "温馨提示:同步服务器存档失败：" + message);
            finish.call(null);
        }

        // Clears isSyncing and counts the failure, but leaves isSyncCloudStorage false, so later
        // requests try again until the count reaches maxFailCount. For example, with the default
        // of 5, the fifth failure makes later calls return local data at once. Queued callers
        // receive null when forced sync is on and the local record otherwise, always with false.
        private Callback<Void> finish = new Callback<Void>() {
            @Override
            public void call(Void param) {
                isSyncing = false;
                getUserCloudStorageFailCount++;
                while (syncCallbackList.size() > 0) {
                    BiCallback<UserCloudData, Boolean> syncCallback = syncCallbackList.get(0);
                    syncCallbackList.remove(0);
                    if (forceSync) {
                        syncCallback.call(null, false);
                    } else {
                        syncCallback.call(localUserData, false);
                    }
                }
            }
        };
    };

    /**
     * Finishes a successful download: judgeUserData picks a copy, and this marks the module as
     * synced, saves that copy and answers the queue with true. The argument says whether to push
     * the chosen content to the game with "/c/coverLocalStorage". isSyncing stays true until the
     * player answers any dialog.
     */
    private Callback<Boolean> successCallback = new Callback<Boolean>() {
        @Override
        public void call(final Boolean result) {
            judgeUserData(new Callback<UserCloudData>() {
                @Override
                public void call(final UserCloudData data) {
                    isSyncing = false;
                    isSyncCloudStorage = true;

                    // A new object is built instead of keeping the chosen reference. If
                    // localUserData and serviceUserData were the same object, later edits would
                    // change both and the timer's difference check would never upload.
                    localUserData = new UserCloudData();
                    localUserData.openId = data.openId;
                    localUserData.version = data.version;
                    localUserData.content = data.content;
                    localUserData.userId = data.userId;
                    localUserData.uploadTime = data.uploadTime;

                    saveLocalStorage();
                    ULLog.info(logTag, "syncCallbackList:size:" + syncCallbackList.size());
                    while (syncCallbackList.size() > 0) {
                        BiCallback<UserCloudData, Boolean> syncCallback = syncCallbackList.get(0);
                        syncCallbackList.remove(0);
                        syncCallback.call(localUserData, true);
                    }
                    if (result) {
                        JsonObject jsonSend = new JsonObject();
                        jsonSend.set("data", localUserData.content);
                        NorroViaManager.JsonRpcCall("/c/coverLocalStorage", jsonSend);
                    }
                }
            });
        }
    };

    /**
     * With no server copy it keeps local. If the local copy holds progress (version above 0) and
     * belongs to a different userId, the player chooses. Otherwise the higher version wins, and a
     * tie keeps local; for example local 4 and server 4 keep local, while local 4 and server 5
     * take the server copy.
     */
    private void judgeUserData(final Callback<UserCloudData> callback) {
        ULLog.info(logTag, "judgeUserData");
        if (serviceUserData == null) {
            ULLog.error(logTag, "judgeUserData:同步服务器存档失败, 请联系管理员!");
            callback.call(localUserData);
            return;
        }

        ULLog.info(logTag, "judgeUserData:localUserData.version:" + localUserData.version);
        ULLog.info(logTag, "judgeUserData:serviceUserData.version:" + serviceUserData.version);
        ULLog.info(logTag, "judgeUserData:localUserData.userId:" + localUserData.userId);
        ULLog.info(logTag, "judgeUserData:serviceUserData.userId:" + serviceUserData.userId);
        if (localUserData.version > 0 && !serviceUserData.userId.equals(localUserData.userId)) {
            String strUnKnow = ResourceUtil.getString(activity, "ul_cloud_storage_unknown", "未知");
            long saveDate = serviceUserData.uploadTime;
            String time = strUnKnow;
            // An upload time of zero or below is shown as the "unknown" text.
            if (saveDate > 0) {
                time = ULTool.formatTime(saveDate, "yyyy-MM-dd HH:mm:ss:SSS");
            }
            String msg = String.format(ResourceUtil.getString(activity, "ul_cloud_storage_conflict_message", "检测到您的账号之前已有存档进度，存档时间为：(%s)；使用该进度将会覆盖您的当前进度，是否使用该存档进度？"), time);
            String txtYes = ResourceUtil.getString(activity, "ul_cloud_storage_yes", "是");
            String txtNo = ResourceUtil.getString(activity, "ul_cloud_storage_no", "否");
            // The "no" label goes with the first listener, which keeps the local save; the "yes"
            // label goes with the second, which takes the server save.
            DialogUtil.getInstance().showDialog(NorroViaManager.getActivity(), msg, txtNo, txtYes, new DialogUtil.OnButtonClickListener() {
                // The new version is one above both copies, so the upload is newer than anything
                // on the server; for example server 7 and local 3 give 8. The callback runs first,
                // so the upload reads the fresh copy that successCallback has just made.
                @Override
                public void onClick(View view) { //使用本地存档
                    ULLog.info(logTag, "JudgeUserData:onAction:使用本地存档");
                    //本地存档的版本号加1 覆盖服务器存档(通过立即上传)
                    localUserData.version = Math.max(serviceUserData.version, localUserData.version) + 1;
                    callback.call(localUserData);
                    setUserCloudStorage(null);
                }
            }, new DialogUtil.OnButtonClickListener() {
                @Override
                public void onClick(View view) { //使用服务器存档
                    ULLog.info(logTag, "JudgeUserData:onAction:使用服务器存档");
                    callback.call(serviceUserData);
                }
            });
        } else {
            if (serviceUserData.version > localUserData.version) {
                ULLog.info(logTag, "judgeUserData：版本对比，自动选择服务器存档");
                callback.call(serviceUserData);
            } else {
                ULLog.info(logTag, "judgeUserData：版本对比，自动选择本地存档");
                callback.call(localUserData);
            }
        }
    }

    /**
     * Reads the save from the current key, treating empty as "{}", and always overwrites the owner
     * with the manager's current openId.
     */
    private void loadLocalStorage() {
        ULLog.info(logTag, "loadLocalStorage");
        StorageUtil.read(NorroViaManager.getActivity(), getStorageKey(), new StorageUtil.ReadCallback() {
            @Override
            public void onResult(String value) {
                if (TextUtils.isEmpty(value)) {
                    value = "{}";
                }
                localUserData = UserCloudDataParser.parse(value);
                localUserData.openId = NorroViaManager.getOpenId();
                ULLog.info(logTag, "loadLocalStorage:localUserData:" + localUserData.content);
            }
        });
    }

    /**
     * A legacy save is copied to the current key and its old key is emptied. loadLocalStorage then
     * runs in every case and re-reads the current key, so the record parsed here is replaced by
     * that read.
     */
    private void loadLocalStorageCompat() {
        // 先把v7存档迁移到新的key，再从新的key读取
        String storageKeyV7 = getLegacyStorageKey();
        ULLog.info(logTag, "loadLocalStorageCompat:storageKeyV7:" + storageKeyV7);
        ULLog.info(logTag, "loadLocalStorageCompat:storageKey:" + getStorageKey());

        ULLog.info(logTag, "从v7存档迁移");
        StorageUtil.read(NorroViaManager.getActivity(), storageKeyV7, new StorageUtil.ReadCallback() {
            @Override
            public void onResult(String result) {
                ULLog.info(logTag, "loadLocalStorageCompat:onResult:" + result);
                if (!TextUtils.isEmpty(result)) {
                    localUserData = UserCloudDataParser.parse(result);
                    localUserData.openId = NorroViaManager.getOpenId();
                    ULLog.info(logTag, "loadLocalStorageCompat:localUserData:" + localUserData.content);
                    StorageUtil.write(NorroViaManager.getActivity(), storageKeyV7, "");
                    StorageUtil.write(NorroViaManager.getActivity(), getStorageKey(), result);
                } else {
                    ULLog.info(logTag, "loadLocalStorageCompat:v7存档为空无需迁移");
                }
                loadLocalStorage();
            }
        });
    }

    /**
     * Applies configuration: sync on or off, forced success, and the failure limit, which is
     * raised to at least 1. When sync is on, it cancels the previous loop and schedules a new one
     * that fires at once and then every uploadSpan ms. When sync is off, any existing loop keeps
     * running, but onTimerLoop's check turns each tick into a no-op.
     */
    private void onCopChanged() {
        ULLog.info(logTag, "onCopChanged");
        syncEnabled = ULTool.getCopInt("i_sdk_cloud_storage_mode", 1) == 1;
        forceSync = ULTool.getCopInt("i_sdk_cloud_storage_force_sync_successfully", 0) == 1;
        maxFailCount = ULTool.getCopInt("i_sdk_cloud_storage_max_failCount", 5);
        if (maxFailCount < 1) {
            maxFailCount = 1;
        }

        if (TaskManager.getInstance().hasTask("loop-time-task")) {
            TaskManager.getInstance().removeTask("loop-time-task");
        }
        if (syncEnabled) {
            int uploadSpan = ULTool.getCopInt("i_sdk_cloud_storage_upload_span", 120000);
            ULLog.info(logTag, "upload span:" + uploadSpan);
            // Spans below 10 seconds fall back to the 2-minute default; for example 5000 becomes
            // 120000, while 10000 is kept.
            if (uploadSpan < 10000) {
                uploadSpan = 120000;
            }
            if (loopTimerTask != null) {
                loopTimerTask.cancel();
            }
            loopTimerTask = new TimerTask() {
                // Timer tasks run on the timer's own thread, so each tick is posted to the
                // activity's UI thread before it touches the save.
                @Override
                public void run() {
                    ULLog.info(logTag, "onCopChanged:run:onTimerLoop");
                    //存档只在主线程读写
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTimerLoop();
                        }
                    });
                }
            };
            timer.schedule(loopTimerTask, new Date(System.currentTimeMillis()), uploadSpan);
        }
    }

    /**
     * Uploads only after a successful sync and only when the local record's JSON differs from the
     * last server copy. On success setUserCloudStorage replaces serviceUserData with exactly what
     * was sent, so the next tick finds no change; for example local version 3 with edited content
     * goes up as 4, and then both copies match.
     */
    private void onTimerLoop() {
        ULLog.info(logTag, "onTimerLoop");
        if (!syncEnabled) {
            ULLog.info(logTag, "onTimerLoop:isStart:false");
            return;
        }
        if (!isSyncCloudStorage) {
            ULLog.info(logTag, "onTimerLoop:isSyncCloudStorage:false");
            return;
        }
        if (serviceUserData == null) {
            ULLog.info(logTag, "onTimerLoop:isStart:serviceUserData:null");
            return;
        }
        if (localUserData != null && serviceUserData != null && localUserData.toJson().equals(serviceUserData.toJson())) {
            ULLog.info(logTag, "onTimerLoop:no change");
            return;
        }
        //本地存档的版本号加1
        localUserData.version++;
        saveLocalStorage();
        setUserCloudStorage(null);
    }

    /**
     * A missing record is written as "{}" so that the next load still parses.
     */
    private void saveLocalStorage() {
        ULLog.info(logTag, "saveLocalStorage");
        String content = "{}";
        if (localUserData != null) {
            content = localUserData.toJson();
        }
        StorageUtil.write(NorroViaManager.getActivity(), getStorageKey(), content);
    }

    /**
     * Uploads the local record and, on code 1, makes serviceUserData a copy of what was sent. The
     * callback may be null on the network paths; anything other than code 1, including a body that
     * is not a JSON object, reports false.
     */
    private void setUserCloudStorage(final Callback<Boolean> callback) {
        ULLog.info(logTag, "setUserCloudStorage");
        String userId = localUserData.openId;
        ULLog.info(logTag, "setUserCloudStorage:openId:" + localUserData.openId);
        ULLog.info(logTag, "setUserCloudStorage:version:" + localUserData.version);
        ULLog.info(logTag, "setUserCloudStorage:baseUrl:" + baseUrl);
        ULLog.info(logTag, "setUserCloudStorage:gameId:" + gameId);
        ULLog.info(logTag, "setUserCloudStorage:channelId:" + channelId);
        ULLog.info(logTag, "setUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "***"));
        ULLog.info(logTag, "setUserCloudStorage:userId:" + userId);
        ULLog.info(logTag, "setUserCloudStorage:token:" + token);
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) ||
                TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret)
                || TextUtils.isEmpty(userId)) {
            ULLog.info(logTag, "setUserCloudStorage:重要参数缺失");
            callback.call(false);
            return;
        }
        int localVersion = Math.max(0, localUserData.version);

        String url = String.format("%s/saveuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&token=%s&platform=2",
                baseUrl, gameId, channelId, secret, localVersion, userId, token);
        ULLog.info(logTag, "setUserCloudStorage:url:" + url.replace(secret, "***"));
        // The upload time is stamped on the local record before the JSON is built, so the local
        // copy and the stored server copy carry the same time and compare equal after success.
        localUserData.uploadTime = System.currentTimeMillis();
        String uploadJson = localUserData.toJson();
        // A separate parsed snapshot is used so that edits made while the request is in flight do
        // not end up in serviceUserData.
        final UserCloudData uploaded = UserCloudDataParser.parse(uploadJson);
        // The JSON is encoded as UTF-8 and then passed through DataCodec before being posted as
        // the body.
        byte[] content = uploadJson.getBytes(Charset.forName("utf-8"));
        byte[] data = DataCodec.encode(content);
        ULLog.info(logTag, "origin data length:" + content.length);
        ULLog.info(logTag, "post data length:" + data.length);
        Map<String, String> head = new HashMap<>();
        head.put("bCheck", "1");
        HttpUtil.Request request = new HttpUtil.Request(url, head, data, HttpUtil.Method.POST);
        HttpUtil.send(request, new HttpUtil.ResponseCallback.JsonCallback() {
            @Override
            public void onResult(JsonValue responseValue) {
                JsonObject object = JsonUtil.asJsonObject(responseValue, null);
                int code = ULTool.getInt(object, "code", 0);
                String msg = ULTool.getString(object, "msg", "");
                ULLog.info(logTag, "code=" + code);
                ULLog.info(logTag, "msg=" + msg);
                if (code == 1) {
                    if (serviceUserData == null) {
                        serviceUserData = new UserCloudData();
                    }
                    serviceUserData.openId = uploaded.openId;
                    serviceUserData.version = uploaded.version;
                    serviceUserData.content = uploaded.content;
                    serviceUserData.userId = uploaded.userId;
                    serviceUserData.uploadTime = uploaded.uploadTime;
                    if (callback != null) {
                        callback.call(true);
                    }
                } else if (callback != null) {
                    callback.call(false);
                }
            }

            @Override
            public void onError(String errorString) {
                ULLog.error(logTag, "setUserCloudStorage:onError:" + errorString);
                if (callback != null) {
                    callback.call(false);
                }
            }
        });
    }

    /**
     * Checks run in this order: sync disabled returns (local, false); already synced returns
     * (local, true); too many failures returns (local, false); a download in progress queues the
     * caller. Otherwise it queues the caller, marks the sync as running and asks for a non-forced
     * login; the download itself starts in the login callback.
     */
    private void syncServiceUserCloudStorage(final BiCallback<UserCloudData, Boolean> callback) {
        ULLog.info(logTag, "syncServiceUserCloudStorage");
        if (!syncEnabled) {
            ULLog.info(logTag, "syncServiceUserCloudStorage:isStart:false");
            callback.call(localUserData, false);
            return;
        }
        if (isSyncCloudStorage) {
            ULLog.info(logTag, "syncServiceUserCloudStorage:isSyncCloudStorage:true");
            callback.call(localUserData, true);
            return;
        }

        if (getUserCloudStorageFailCount >= maxFailCount) {
            ULLog.info(logTag, "syncServiceUserCloudStorage:getUserCloudStorageFailCount >= maxFailCount");
            callback.call(localUserData, false);
            return;
        }

        if (isSyncing) {
            ULLog.info(logTag, "syncServiceUserCloudStorage:isSyncing:true");
            syncCallbackList.add(callback);
            return;
        }

        isSyncing = true;
        syncCallbackList.add(callback);
        ULLog.info(logTag, "获取存档前，自动调起登录");
        loginRequested = true;
        JsonObject jsonObject = new JsonObject();
        jsonObject.set("force", false);
        // With no login listener on the bus, the attempt fails at once and every queued caller is
        // answered.
        if (EventBus.getInstance().hasListener("eventOnUserLogin")) {
            EventBus.getInstance().dispatch("eventOnUserLogin", jsonObject);
        } else {
            errorCallback.call("无登录功能");
        }
    }

    /**
     * Turns the download into success or failure. A non-empty result is taken as the server copy.
     * An empty result, or a null one when forced sync is off, makes the local record stand in as
     * the server copy. Only a null result under forced sync fails.
     */
    private void syncServiceUserCloudStorageAction(final boolean changeUserId) {
        ULLog.info(logTag, "syncServiceUserCloudStorageAction:cover:" + changeUserId);
        getUserCloudStorage(new BiCallback<String, String>() {
            @Override
            public void call(String result, String err) {
                ULLog.info(logTag, "syncServiceUserCloudStorageAction err:" + err);
                ULLog.info(logTag, "syncServiceUserCloudStorageAction result:" + result);
                if (!TextUtils.isEmpty(err)) {
                    errorCallback.call("获取云存档失败:" + err);
                    return;
                }
                // Clearing the flag here means saves from the game are dropped until the first
                // download after its login has succeeded.
                if (blockSetRequest) {
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：客户端请求同步成功，取消拦截上传");
                    blockSetRequest = false;
                } else {
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：sdk请求同步成功，不取消拦截上传");
                }

                if (!TextUtils.isEmpty(result)) {
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:" + result);
                    serviceUserData = UserCloudDataParser.parse(result);
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:openId:" + serviceUserData.openId);
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:content:" + serviceUserData.content);
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:version:" + serviceUserData.version);
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:userId:" + serviceUserData.userId);
                    String formatTime = ULTool.formatTime(serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:uploadTime:" + serviceUserData.uploadTime);
                    ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档成功:formatTime:" + formatTime);
                    successCallback.call(changeUserId);
                } else if (TextUtils.equals(result, "") || (result == null && !forceSync)) {
                    //服务器没有存档，或获取失败但不强制同步成功，使用本地存档
                    if (TextUtils.equals(result, "")) {
                        ULLog.info(logTag, "syncServiceUserCloudStorageAction：成功同步服务器，但无数据,使用本地存档:" + localUserData.toString());
                    } else if (result == null && !forceSync) {
                        ULLog.info(logTag, "syncServiceUserCloudStorageAction：获取云存档失败,但不强制成功,使用本地存档:" + localUserData.toString());
                    }
                    serviceUserData = new UserCloudData();
                    serviceUserData.openId = localUserData.openId;
                    serviceUserData.version = localUserData.version;
                    serviceUserData.content = localUserData.content;
                    serviceUserData.userId = localUserData.userId;
                    serviceUserData.uploadTime = localUserData.uploadTime;
                    //本地存档的版本号减一，用于上传，实则版本号不变
                    serviceUserData.version--;
                    successCallback.call(changeUserId);
                } else {
                    errorCallback.call("获取云存档失败，强制要求同步");
                }
            }
        });
    }

    /**
     * Same checks as onTimerLoop, but each skipped case, including "no change", reports false to
     * the callback instead of returning quietly.
     */
    private void syncUploadLocalCloudStorage(Callback<Boolean> callback) {
        ULLog.info(logTag, "syncUploadLocalCloudStorage");
        if (!syncEnabled) {
            ULLog.info(logTag, "syncUploadLocalCloudStorage:isStart:false");
            callback.call(false);
            return;
        }
        if (!isSyncCloudStorage) {
            ULLog.info(logTag, "syncUploadLocalCloudStorage:isSyncCloudStorage:false");
            callback.call(false);
            return;
        }
        if (serviceUserData == null) {
            ULLog.info(logTag, "syncUploadLocalCloudStorage:isStart:serviceUserData:null");
            callback.call(false);
            return;
        }
        if (localUserData != null && serviceUserData != null && localUserData.toJson().equals(serviceUserData.toJson())) {
            ULLog.info(logTag, "syncUploadLocalCloudStorage:no change");
            callback.call(false);
            return;
        }
        //本地存档的版本号加1
        localUserData.version++;
        saveLocalStorage();
        setUserCloudStorage(callback);
    }

    /**
     * The timer has to exist before registerEventListeners, which schedules the loop through
     * onCopChanged, and the configuration values have to be set before any request. An empty
     * channel id falls back to a second configuration key.
     */
    @Override
    public void onInitModule() {
        ULLog.info(logTag, "onInitModule");
        timer = new Timer();
        activity = NorroViaManager.getActivity();
        baseUrl = ULTool.getCopString("s_sdk_cloud_storage_base_url", "https://gamedata.cloudsave.example");
        gameId = ULConfig.getGameId();
        channelId = ULTool.getCopString("s_sdk_cloud_storage_channel_id", "0");
        if (TextUtils.isEmpty(channelId)) {
            channelId = ULTool.getCopString("cop_channel_id", "0");
        }
        secret = ULTool.getCopString("s_sdk_cloud_storage_secret", "");
        registerEventListeners();
        loadLocalStorageCompat();
    }

    /**
     * Runs one last upload check before the timer is cancelled.
     */
    @Override
    public void onDisposeModule() {
        ULLog.info(logTag, "onDisposeModule");
        onTimerLoop();
        timer.cancel();
    }

    /**
     * Routes game commands by "cmd". Results go back through RPC calls, so the return value is
     * always null, and commands it does not know are ignored.
     */
    @Override
    public String onJsonAPI(String json) {
        JsonObject jsonObject;
        try {
            jsonObject = JsonObject.readFrom(json);
        } catch (Exception ex) {
            ULLog.error(logTag, "onJsonAPI:json错误:" + json);
            return null;
        }
        String cmd = ULTool.getString(jsonObject, "cmd", "");
        JsonObject data = ULTool.getJsonObject(jsonObject, "data", null);
        final String userData = ULTool.getString(data, "userData", "");
        switch (cmd) {
            // Blocks saves until the next download succeeds, and marks the next login as started
            // by the game so that the chosen save is pushed back to it.
            case "/c/userLogin": {
                ULLog.info(logTag, "拦截设置云存档请求");
                blockSetRequest = true;
                loginRequested = false;
            }
            break;
            case "/c/getUserCloudStorage":
                this.onJsonAPI_getUserCloudStorage(userData, data);
                break;
            case "/c/getUserCloudStorageByChannelUid":
                this.onJsonAPI_getUserCloudStorageByChannelUid(userData, data);
                break;
            case "/c/setUserCloudStorage":
                this.onJsonAPI_setUserCloudStorage(userData, data);
                break;
        }

        return null;
    }

    /**
     * Pausing is a chance to upload unsaved progress.
     */
    @Override
    public void onPause() {
        super.onPause();
        onTimerLoop();
    }

    @Override
    public void onResume() {
        super.onResume();
        onTimerLoop();
    }

    @Override
    public JsonObject addSupportFlag(JsonObject json) {
        json.set("isSupportUserCloudStorage", true);
        return null;
    }

    /**
     * On "/c/loginOutResult" it returns to the unsynced state: no server copy, zero failures, an
     * empty token, and an empty local save written to disk. Other commands and parse errors are
     * ignored.
     */
    @Override
    public String onLoginOutResult(String json) {
        try {
            JsonObject jsonObject = JsonObject.readFrom(json);
            String strCmd = ULTool.getString(jsonObject, "cmd", "");
            switch (strCmd) {
                case "/c/loginOutResult": {
                    ULLog.info(logTag, strCmd);
                    isSyncCloudStorage = false;
                    serviceUserData = null;
                    getUserCloudStorageFailCount = 0;
                    token = "";
                    localUserData = UserCloudDataParser.parse("{}");
                    saveLocalStorage();
                }
                break;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * A fixed key, unlike the legacy key, which depends on configuration and the channel.
     */
    private String getStorageKey() {
        return "NORROVIA_CloudStorage";
    }

    public interface VoidCallback {
        void run();
    }

    /**
     * Used both as (save, synced-with-server flag) and as (result text, error text).
     */
    public interface BiCallback<T1, T2> {
        void call(T1 param1, T2 param2);
    }

    public interface Callback<T> {
        void call(T param);
    }
}
