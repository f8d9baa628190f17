/*
 * Bridges leaderboard commands from the game to a rank server over HTTP and sends each outcome
 * back to the game as a JSON-RPC call. onJsonAPI reads a command's "cmd" and "data" and hands data
 * to one handler per command. Each handler checks its fields, translates the game's rank id into
 * the server's rank id through the config map under RANK_IDS_MAP_KEY, builds a request and sends
 * it through one of three HTTP helpers. Queries go out as GET with JSON in the query string, and
 * writes go out as a POST with an enciphered payload. Each reply to the game carries code 1 or 0,
 * a msg, and the caller's userData echoed back.
 */
package cn.norrovia.module.sdk;

import android.net.Uri;
import android.text.TextUtils;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.common.callback.ActionCallback;
import cn.norrovia.base.common.callback.ResultCallback;
import cn.norrovia.utils.EncipherUtil;
import cn.norrovia.utils.HttpUtil;
import cn.norrovia.utils.JsonUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no mutable fields. Each command looks up the rank-id map again through
 * ULTool.getConfigJsonObject instead of caching it.
 */
public class ULRankList extends ULModuleBase {
    private static final String TAG = ULRankList.class.getSimpleName();

    /**
     * Config key for a JSON object that maps game-side rank ids to server rank ids, for example
     * {"1":"101"}. getRankIdFromMap reads it.
     */
    private static final String RANK_IDS_MAP_KEY = "o_sdk_rank_list_ids_map";


    @Override
    public void onInitModule() {
        ULLog.error(TAG, "onInitModule");
    }

    @Override
    public JsonObject onJsonObjectCall(JsonObject data) {
        return null;
    }

    @Override
    public String onJsonAPI(String jsonString) {
        // Every command answers asynchronously through NorroViaManager.JsonRpcCall on "<cmd>Result",
        // so this method always returns null. Unparsable input is only logged.
        JsonObject data;
        try {
            data = JsonObject.readFrom(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            ULLog.error(TAG, "onJsonAPI:Parse Json Error:" + jsonString);
            return null;
        }

        // A missing cmd becomes the empty string, which matches no case. data is then replaced by
        // the nested "data" object, which may be null, and each handler receives that object as
        // is.
        String api = ULTool.getString(data, "cmd", "");
        data = ULTool.getJsonObject(data, "data", null);

        // An unknown command falls through the switch and gets no reply at all.
        switch (api) {
            case "/c/getRankInfo":
                handleGetRankInfo(data);
                break;
            case "/c/getUserInfoByIdInRank":
                handleGetUserInfoByIdInRank(data);
                break;
            case "/c/getUserInfoByIdListInRank":
                handleGetUserInfoByIdListInRank(data);
                break;
            case "/c/getUserInfoListByRankId":
                handleGetUserInfoListByRankId(data);
                break;
            case "/c/getUserNumInRank":
                handleGetUserNumInRank(data);
                break;
            case "/c/reportUserInfoInRank":
                handleReportUserInfoInRank(data);
                break;
            case "/c/modifyScoreByArray":
                handleModifyScoreByArray(data);
                break;
            case "/c/updateRankUserData":
                handleUpdateRankUserData(data);
                break;
        }
        return null;
    }

    /**
     * 获取排行榜信息
     */
    private void handleGetRankInfo(JsonObject jsonObject) {
        final String rankId = ULTool.getString(jsonObject, "rankId", "");
        final boolean isLast = ULTool.getBoolean(jsonObject, "isLast", false);
        final String userData = ULTool.getString(jsonObject, "userData", "");
        // An unmapped id is answered at once with code 0, and no request is sent.
        final String mapRankId = getRankIdFromMap(rankId);
        if (TextUtils.isEmpty(mapRankId)) {
            sendGetRankInfoResult(userData, rankId, isLast, "rankId not configurate");
            return;
        }
        Map<String, String> rankInfoParam = new HashMap<>();
        rankInfoParam.put("rankId", mapRankId);
        // The server takes isLast as the query string "1" or "0", so true becomes "1".
        rankInfoParam.put("isLast", isLast ? "1" : "0");
        ULLog.info(TAG, "doGetRankInfo:param:" + rankInfoParam);
        // getRankParamService sends these as GET query parameters next to gameId. On success the
        // reply's msg object is forwarded unchanged as info.
        getRankParamService("getRankInfo", rankInfoParam, new ResultCallback<JsonObject>() {
            @Override
            public void onResult(JsonObject resultData) {
                sendGetRankInfoSuccess(userData, rankId, isLast, resultData);
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doGetRankInfo:onError:" + err);
                sendGetRankInfoResult(userData, rankId, isLast, "onFailure:" + err);
            }
        });
    }

    /**
     * Looks up one player in a rank. It checks uid and rankId, maps the rank id, asks
     * getPlayersInfoByUids about a one-element uid array, and unpacks the reply through
     * parseUserInfo.
     */
    private void handleGetUserInfoByIdInRank(JsonObject data) {
        final String uid = ULTool.getString(data, "uid", "");
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        // isLast is kept as 1 or 0 for the request body and turned back into a boolean for each
        // reply to the game.
        final int iIsLast = ULTool.getBoolean(data, "isLast", false) ? 1 : 0;
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(rankId)) {
            sendGetUserInfoByIdInRankError(userData, rankId, uid, "uid或rankId为空", iIsLast != 0);
            return;
        }
        final String mapRankId = getRankIdFromMap(rankId);
        if (TextUtils.isEmpty(mapRankId)) {
            sendGetUserInfoByIdInRankError(userData, rankId, uid, String.format("游戏传入的排行榜类型id:%s对应的数据库排行榜类型id未配置", rankId), iIsLast != 0);
            return;
        }
        // If the mapped id is not a decimal integer, the parse fails, the trace is printed, and
        // the request goes out with rankId 0.
        int iRankId = 0;
        try {
            iRankId = Integer.parseInt(mapRankId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For uid u1 and mapped id 101 the body is
        // {"isLast":1,"info":{"rankId":101,"uidArray":["u1"],"sortType":"REVRANGE"}}.
        // getRankService sends it as text in the data query parameter.
        JsonObject rankJson = new JsonObject();
        rankJson.set("isLast", iIsLast);
        JsonObject infoJson = new JsonObject();
        infoJson.set("rankId", iRankId);
        JsonArray uidArrays = new JsonArray();
        uidArrays.add(uid);
        infoJson.set("uidArray", uidArrays);
        infoJson.set("sortType", "REVRANGE");
        rankJson.set("info", infoJson);
        getRankService("getPlayersInfoByUids", rankJson.toString(), new ResultCallback<JsonObject>() {

            @Override
            public void onResult(JsonObject resultData) {
                ULLog.info(TAG, "onResult:" + resultData);
                // The reply is keyed by the requested uid, and the value is JSON text that is
                // parsed a second time below. An absent or empty value, or one that yields no user
                // info, is reported as "info does not exist".
                String strUidJson = ULTool.getString(resultData, uid, "");
                if (TextUtils.isEmpty(strUidJson)) {
                    sendGetUserInfoByIdInRankError(userData, rankId, uid, String.format("%s信息不存在", uid), iIsLast != 0);
                    return;
                }
                // A parse failure is only printed. jsonUserInfo then stays null and is still
                // passed to parseUserInfo.
                JsonObject jsonUserInfo = null;
                try {
                    jsonUserInfo = JsonObject.readFrom(strUidJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JsonObject userInfo = parseUserInfo(jsonUserInfo);
                if (userInfo == null) {
                    sendGetUserInfoByIdInRankError(userData, rankId, uid, String.format("%s信息不存在", uid), iIsLast != 0);
                    return;
                }
                sendGetUserInfoByIdInRankSuccess(userData, rankId, uid, userInfo, iIsLast != 0);
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doGetUserInfoByIdInRank:onError:" + err);
                sendGetUserInfoByIdInRankError(userData, rankId, uid, String.valueOf(err), iIsLast != 0);
            }
        });
    }

    /**
     * Batch form of the single-uid lookup. The whole uidList goes out in one getPlayersInfoByUids
     * request, and the reply is rebuilt as an object keyed by uid.
     */
    private void handleGetUserInfoByIdListInRank(JsonObject data) {
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        final int iIsLast = ULTool.getBoolean(data, "isLast", false) ? 1 : 0;
        final JsonArray uidList = ULTool.getJsonArray(data, "uidList", new JsonArray());
        final String mapRankId = getRankIdFromMap(rankId);
        // An empty uid list and an unmapped rank id share one error reply.
        if (uidList.isEmpty() || TextUtils.isEmpty(mapRankId)) {
            sendGetUserInfoByIdListInRankError(rankId, uidList, iIsLast != 0, "uidList 为空或rankId未配置", userData);
            return;
        }
        int iRankId = 0;
        try {
            iRankId = Integer.parseInt(mapRankId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObject rankJson = new JsonObject();
        rankJson.set("isLast", iIsLast);
        JsonObject infoJson = new JsonObject();
        infoJson.set("rankId", iRankId);
        // uidList is passed through exactly as the caller sent it, so each element keeps its
        // original JSON type in the request.
        infoJson.set("uidArray", uidList);
        infoJson.set("sortType", "REVRANGE");
        rankJson.set("info", infoJson);
        getRankService("getPlayersInfoByUids", rankJson.toString(), new ResultCallback<JsonObject>() {

            @Override
            public void onResult(JsonObject uidJson) {
                // A null reply is reported as an error. Any non-null object, even an empty one,
                // leads to a success reply.
                if (uidJson == null) {
                    sendGetUserInfoByIdListInRankError(rankId, uidList, iIsLast != 0, "未获取到相关数据", userData);
                    return;
                }
                // Each member maps a uid to the JSON text of that player's record. A member is
                // skipped if its text is empty, if the text is not a JSON object, or if
                // parseUserInfo returns null. The result can therefore hold fewer uids than were
                // asked for: asking for u1 and u2 when only u1 has a record gives {"u1":{...}}.
                Iterator<JsonObject.Member> it = uidJson.iterator();
                JsonObject infoListJson = new JsonObject();
                while (it.hasNext()) {
                    JsonObject.Member member = it.next();
                    String uid = member.getName();
                    String infoJsonStr = ULTool.valueToString(member.getValue(), "");
                    if (TextUtils.isEmpty(infoJsonStr)) {
                        continue;
                    }
                    JsonObject infoJson = null;
                    try {
                        infoJson = JsonObject.readFrom(infoJsonStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    JsonObject userInfo = parseUserInfo(infoJson);
                    if (userInfo != null) {
                        infoListJson.set(uid, userInfo);
                    }
                }
                sendGetUserInfoByIdListInRankSuccess(rankId, uidList, iIsLast != 0, infoListJson, userData);
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doGetUserInfoByIdInRank:onError:" + err);
                sendGetUserInfoByIdListInRankError(rankId, uidList, iIsLast != 0, String.valueOf(err), userData);
            }
        });
    }

    /**
     * Fetches the players at given rank positions. rangeIds goes to the server as rankArray, and
     * the reply is unpacked the same way as in the uid-list lookup.
     */
    private void handleGetUserInfoListByRankId(JsonObject data) {
        ULLog.info(TAG, "doGetUserInfoListByRankId:" + data);
        final String rankId = ULTool.getString(data, "rankId", "");
        final String userData = ULTool.getString(data, "userData", "");
        // A missing rangeIds becomes an empty array and is still sent. Only an unmapped rank id
        // stops the request here.
        final JsonArray rangeIds = ULTool.getJsonArray(data, "rangeIds", new JsonArray());
        String mapRankId = getRankIdFromMap(rankId);
        final int iIsLast = ULTool.getBoolean(data, "isLast", false) ? 1 : 0;
        if (TextUtils.isEmpty(mapRankId)) {
            sendGetUserInfoListByRankIdError(userData, rangeIds, rankId, "未获取到游戏排行榜id对应的数据库排行榜id", iIsLast != 0);
            return;
        }
        int iRankId = 0;
        try {
            iRankId = Integer.parseInt(mapRankId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObject rankJson = new JsonObject();
        rankJson.set("isLast", iIsLast);
        JsonObject infoJson = new JsonObject();
        infoJson.set("rankId", iRankId);
        infoJson.set("rankArray", rangeIds);
        infoJson.set("sortType", "REVRANGE");
        rankJson.set("info", infoJson);
        getRankService("getPlayersInfoByRankIds", rankJson.toString(), new ResultCallback<JsonObject>() {

            @Override
            public void onResult(JsonObject uidJson) {
                if (uidJson == null) {
                    sendGetUserInfoListByRankIdError(userData, rangeIds, rankId, "未获取到相关数据:" + uidJson, iIsLast != 0);
                    return;
                }

                // Member names are used as given by the server to key infoListJson, whatever they
                // are.
                Iterator<JsonObject.Member> it = uidJson.iterator();
                JsonObject infoListJson = new JsonObject();
                while (it.hasNext()) {
                    JsonObject.Member member = it.next();
                    String uid = member.getName();
                    String infoJsonStr = ULTool.valueToString(member.getValue(), "");
                    if (TextUtils.isEmpty(infoJsonStr)) {
                        continue;
                    }
                    JsonObject infoJson = null;
                    try {
                        infoJson = JsonObject.readFrom(infoJsonStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    JsonObject userInfo = parseUserInfo(infoJson);
                    if (userInfo != null) {
                        infoListJson.set(uid, userInfo);
                    }
                }
                sendGetUserInfoListByRankIdSuccess(userData, rangeIds, rankId, infoListJson, iIsLast != 0);
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doGetUserInfoListByRankId:onError:" + err);
                sendGetUserInfoListByRankIdError(userData, rangeIds, rankId, String.valueOf(err), iIsLast != 0);
            }
        });
    }

    /**
     * Asks for the player count of several ranks in one request. rankIdMap remembers server id to
     * game id so the counts can be keyed back by the game's ids. For example, rankIds ["1","2"]
     * with only "1" mapped to "101" sends ["101"], and a reply {"101":"57"} becomes info
     * {"1":"57"}.
     */
    private void handleGetUserNumInRank(JsonObject data) {
        // Unlike the other handlers there is no early error reply. If no id is mapped, an empty
        // rankIdArray is still sent.
        final JsonArray rankIdsConfig = ULTool.getJsonArray(data, "rankIds", new JsonArray());
        final int iIsLast = ULTool.getBoolean(data, "isLast", false) ? 1 : 0;
        final String userData = ULTool.getString(data, "userData", "");
        final Map<String, String> rankIdMap = new HashMap<>();
        final JsonArray rankIds = new JsonArray();
        for (int i = 0; i < rankIdsConfig.size(); i++) {
            String rankId = ULTool.valueToString(rankIdsConfig.get(i), "");
            String realRankId = getRankIdFromMap(rankId);
            // 如果该排行榜未配置 不进行上传
            if (TextUtils.isEmpty(realRankId)) {
                continue;
            }
            rankIds.add(realRankId);
            rankIdMap.put(realRankId, rankId);
        }
        JsonObject rankJson = new JsonObject();
        rankJson.set("isLast", iIsLast);
        JsonObject infoJson = new JsonObject();
        infoJson.set("rankIdArray", rankIds);
        rankJson.set("info", infoJson);
        getRankService("getUserNumInRank", rankJson.toString(), new ResultCallback<JsonObject>() {

            @Override
            public void onResult(JsonObject numData) {
                JsonObject infoData = new JsonObject();
                // Each member maps a server rank id to a count. The count is turned into a string
                // with "0" as the fallback, and the member's name is swapped back to the game's id
                // before it is stored.
                for (JsonObject.Member member : numData) {
                    String rankId = member.getName();
                    String num = ULTool.valueToString(member.getValue(), "0");
                    rankId = rankIdMap.get(rankId);
                    infoData.set(rankId, num);
                }
                // The reply echoes the full rankIds list the game sent, including ids that were
                // dropped from the request.
                sendGetUserNumInRankSuccess(userData, rankIdsConfig, infoData, iIsLast != 0);
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doGetUserNumInRank:onError:" + err);
                sendGetUserNumInRankError(userData, rankIdsConfig, String.valueOf(err), iIsLast != 0);
            }
        });
    }

    /**
     * Sets scores for several players in one POST to modifyUsersScore. uids and scores are
     * forwarded as given, and the checks only require each array to be present and non-empty.
     */
    private void handleModifyScoreByArray(JsonObject data) {
        final JsonObject info = ULTool.getJsonObject(data, "info", null);
        JsonArray uids = ULTool.getJsonArray(info, "uids", null);
        JsonArray scores = ULTool.getJsonArray(info, "scores", null);
        // This command reads its rank id from inside info under the lowercase key "rankid", and
        // its replies echo it under that same key.
        final String rankId = ULTool.getString(info, "rankid", "");
        final String userData = ULTool.getString(data, "userData", "");
        // The checks run in order: uids, scores, rankid, then the mapping. The first one that
        // fails produces the only error reply.
        if (uids == null || uids.isEmpty()) {
            sendModifyScoreByArrayError(userData, rankId, info, "未传入uid数据");
            return;
        }
        if (scores == null || scores.isEmpty()) {
            sendModifyScoreByArrayError(userData, rankId, info, "未传入score数据");
            return;
        }
        if (TextUtils.isEmpty(rankId)) {
            sendModifyScoreByArrayError(userData, rankId, info, "未传入rankid");
            return;
        }

        final String mapRankId = getRankIdFromMap(rankId);
        if (TextUtils.isEmpty(mapRankId)) {
            sendModifyScoreByArrayError(userData, rankId, info, "未找到与游戏传入排行榜id对应的数据库排行榜id");
            return;
        }
        int iRankId = 0;
        try {
            iRankId = Integer.parseInt(mapRankId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObject httpJson = new JsonObject();
        httpJson.set("uidArray", uids);
        httpJson.set("scoreArray", scores);
        postRankService("modifyUsersScore", iRankId, httpJson.toString(), new ActionCallback() {

            @Override
            public void onSuccess() {
                // A success reply here carries an empty msg.
                sendModifyScoreByArraySuccess(userData, rankId, info, "");
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doModifyScoreByArray:onFailure:" + err);
                sendModifyScoreByArrayError(userData, rankId, info, "onFailure:" + err);
            }
        });
    }

    /**
     * Reports one player's score and data to a rank through updatePlayersData, as single-element
     * uid, score and data arrays.
     */
    private void handleReportUserInfoInRank(JsonObject jsonObject) {
        ULLog.info(TAG, "doReportUserInfoInRank:" + jsonObject.toString());
        final String rankId = ULTool.getString(jsonObject, "rankId", "");
        final String userData = ULTool.getString(jsonObject, "userData", "");
        final JsonObject userInfo = ULTool.getJsonObject(jsonObject, "userInfo", null);
        // uid and score are read from inside userInfo, not from the top level of the command.
        String uid = ULTool.getString(userInfo, "uid", "");
        String score = ULTool.getString(userInfo, "score", "");
        if (TextUtils.isEmpty(rankId)) {
            sendReportUserInfoInRankError(userData, rankId, userInfo, "rankId为空");
            return;
        }

        if (TextUtils.isEmpty(uid)) {
            sendReportUserInfoInRankError(userData, rankId, userInfo, "uid为空");
            return;
        }

        if (TextUtils.isEmpty(score)) {
            sendReportUserInfoInRankError(userData, rankId, userInfo, "score为空");
            return;
        }

        String mapRankId = getRankIdFromMap(rankId);
        if (TextUtils.isEmpty(mapRankId)) {
            sendReportUserInfoInRankError(userData, rankId, userInfo, "未找到与游戏传入排行榜id对应的数据库排行榜id");
            return;
        }

        int iRankId = 0;
        try {
            iRankId = Integer.parseInt(mapRankId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObject httpJson = new JsonObject();
        JsonArray uids = new JsonArray();
        uids.add(uid);
        JsonArray scores = new JsonArray();
        // score is sent as the string read from userInfo.
        scores.add(score);
        JsonArray dataArray = new JsonArray();
        // dataArray holds the whole userInfo object serialized as one string, its uid and score
        // included, rather than a nested object.
        dataArray.add(userInfo.toString());
        httpJson.set("uidArray", uids);
        httpJson.set("scoreArray", scores);
        httpJson.set("dataArray", dataArray);
        postRankService("updatePlayersData", iRankId, httpJson.toString(), new ActionCallback() {

            @Override
            public void onSuccess() {
                sendReportUserInfoInRankSuccess(userData, rankId, userInfo);
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doReportUserInfoInRank:onFailure:" + err);
                sendReportUserInfoInRankError(userData, rankId, userInfo, String.valueOf(err));
            }
        });
    }

    /**
     * Replaces the stored data of several players through updateUserData. The game's rank id and
     * its data object are read from the command.
     */
    private void handleUpdateRankUserData(JsonObject data) {
        ULLog.info(TAG, "doUpdateRankUserData:" + data);
        final String rankId = ULTool.getString(data, "rankId", "");
        final JsonObject dataJson = ULTool.getJsonObject(data, "data", null);
        final String userData = ULTool.getString(data, "userData", "");
        String mapRankId = getRankIdFromMap(rankId);
        JsonArray uidArrays = ULTool.getJsonArray(dataJson, "uidArray", null);
        JsonArray dataArrays = ULTool.getJsonArray(dataJson, "dataArray", null);

        // A null data object, either array missing, or an unmapped id all lead to one shared error
        // reply. Empty arrays pass this check.
        if (dataJson == null || uidArrays == null || dataArrays == null || TextUtils.isEmpty(mapRankId)) {
            sendUpdateRankUserDataError(rankId, userData, "data ,uidArray 或 dataArray为 null 或 rankid 未配置");
            return;
        }

        int iRankId = 0;
        try {
            iRankId = Integer.parseInt(mapRankId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each dataArray element is serialized to JSON text, so the server receives an array of
        // strings. For example, [{"lv":3}] becomes ["{\"lv\":3}"]. uidArray is forwarded
        // unchanged.
        JsonArray dataArray = new JsonArray();
        for (int i = 0; i < dataArrays.size(); i++) {
            dataArray.add(dataArrays.get(i).toString());
        }

        JsonObject httpData = new JsonObject();
        httpData.set("uidArray", uidArrays);
        httpData.set("dataArray", dataArray);

        postRankService("updateUserData", iRankId, httpData.toString(), new ActionCallback() {
            @Override
            public void onSuccess() {
                sendUpdateRankUserDataSuccess(rankId, userData);
            }

            @Override
            public void onFailure(Object err) {
                ULLog.error(TAG, "doUpdateRankUserData:onError:" + err);
                sendUpdateRankUserDataError(rankId, userData, "onError:" + err);
            }
        });
    }

    private String getSchemeHost(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            if (port > 0) {
                return String.format("%s://%s:%d", scheme, host, port);
            } else {
                return String.format("%s://%s", scheme, host);
            }
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Every endpoint URL is this base plus "/" plus the method name, for example the server URL
     * followed by /rank/getRankInfo.
     */
    private String getBaseUrl() {
        return ULConfig.getServerUrl() + "/rank";
    }

    @Override
    public void onDisposeModule() {
    }

    @Override
    public String onStringCall(String apiName) {
        return null;
    }

    /**
     * 根据游戏传入的排行榜id 查找数据库中的id
     */
    private String getRankIdFromMap(String rankListId) {
        // The map is read from config on each call. A game id absent from the map gives the empty
        // string, which every caller treats as not configured. With {"1":"101"}, "1" yields "101"
        // and "2" yields "".
        JsonObject rankIdMap = ULTool.getConfigJsonObject(RANK_IDS_MAP_KEY, null);
        return ULTool.getString(rankIdMap, rankListId, "");
    }


    /**
     * 排行榜信息失败回调
     */
    private void sendGetRankInfoResult(String userData, String rankId, boolean isLast, String msg) {
        // Used only for failure replies: code 0, with the reason in msg. The success reply goes
        // out on the same result path through sendGetRankInfoSuccess.
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getRankInfoResult", data);
    }

    /**
     * 排行榜信息成功回调
     */
    private void sendGetRankInfoSuccess(String userData, String rankId, boolean isLast, JsonObject info) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("isLast", isLast);
        data.set("info", info);
        NorroViaManager.JsonRpcCall("/c/getRankInfoResult", data);
    }

    /**
     * 根据uid获取排行信息错误回调
     */
    private void sendGetUserInfoByIdInRankError(String userData, String rankId, String uid, String msg, boolean isLast) {
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("uid", uid);
        // The error reply still includes an empty userInfo object, so the game finds the same
        // fields in both outcomes.
        data.set("userInfo", new JsonObject());
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", data);
    }

    /**
     * 根据uid获取排行信息成功回调
     */
    private void sendGetUserInfoByIdInRankSuccess(String userData, String rankId, String uid, JsonObject userInfo, boolean isLast) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("uid", uid);
        data.set("userInfo", userInfo);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", data);
    }

    /**
     * 获取多个用户排行榜信息错误回调
     */
    private void sendGetUserInfoByIdListInRankError(String rankId, JsonArray uidList, boolean isLast, String msg, String userData) {
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("uidList", uidList);
        data.set("isLast", isLast);
        // As with the single-uid error, an empty userInfoList keeps the reply's fields the same as
        // on success.
        data.set("userInfoList", new JsonObject());
        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdListInRankResult", data);
    }

    /**
     * 获取多个用户排行榜信息成功回调
     */
    private void sendGetUserInfoByIdListInRankSuccess(String rankId, JsonArray uidList, boolean isLast, JsonObject userInfoList, String userData) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("uidList", uidList);
        data.set("isLast", isLast);
        data.set("userInfoList", userInfoList);
        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdListInRankResult", data);
    }

    /**
     * 获取排名区间用户信息错误回调
     */
    private void sendGetUserInfoListByRankIdError(String userData, JsonArray rangeIds, String rankId, String msg, boolean isLast) {
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rangeIds", rangeIds);
        data.set("rankId", rankId);
        data.set("isLast", isLast);
        // Unlike the success reply, no userInfoList field is set here.
        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", data);
    }

    /**
     * 获取排名区间用户信息成功回调
     */
    private void sendGetUserInfoListByRankIdSuccess(String userData, JsonArray rangeIds, String rankId, JsonObject userInfoList, boolean isLast) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rangeIds", rangeIds);
        data.set("rankId", rankId);
        data.set("userInfoList", userInfoList);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", data);
    }

    /**
     * 获取总排行数错误回调
     */
    private void sendGetUserNumInRankError(String userData, JsonArray rankIds, String msg, boolean isLast) {
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankIds", rankIds);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", data);
    }

    /**
     * 获取总排行数成功回调
     */
    private void sendGetUserNumInRankSuccess(String userData, JsonArray rankIds, JsonObject info, boolean isLast) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rankIds", rankIds);
        data.set("info", info);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", data);
    }

    /**
     * Echoes the whole info object back, so the game gets its uids and scores along with the rank
     * id under "rankid".
     */
    private void sendModifyScoreByArrayError(String userData, String rankId, JsonObject info, String msg) {
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankid", rankId);
        data.set("info", info);
        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", data);
    }

    private void sendModifyScoreByArraySuccess(String userData, String rankId, JsonObject info, String msg) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankid", rankId);
        data.set("info", info);
        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", data);
    }

    /**
     * Echoes the reported userInfo, so the game can tell which report the reply belongs to.
     */
    private void sendReportUserInfoInRankError(String userData, String rankId, JsonObject userInfo, String msg) {
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("userInfo", userInfo);
        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", data);
    }

    private void sendReportUserInfoInRankSuccess(String userData, String rankId, JsonObject userInfo) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "上报成功");
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("userInfo", userInfo);
        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", data);
    }

    /**
     * Update replies carry only code, msg, userData and rankId, with no per-player detail.
     */
    private void sendUpdateRankUserDataError(String rankId, String userData, String msg) {
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankId", rankId);
        NorroViaManager.JsonRpcCall("/c/updateRankUserDataResult", data);
    }

    private void sendUpdateRankUserDataSuccess(String rankId, String userData) {
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "更新成功");
        data.set("userData", userData);
        data.set("rankId", rankId);
        NorroViaManager.JsonRpcCall("/c/updateRankUserDataResult", data);
    }

    /**
     * Builds the object the game receives from a server record. The record's "data" field is JSON
     * text that becomes the base object. uid, when non-empty, and score and rank, which default to
     * "0", are then written over it. For example,
     * {"uid":"u1","score":"90","rank":"3","data":"{\"name\":\"a\"}"} gives
     * {"name":"a","uid":"u1","score":"90","rank":"3"}. If reading data throws, ret stays null and
     * null is returned, which callers treat as no record.
     */
    private JsonObject parseUserInfo(JsonObject recordJson) {
        JsonObject ret = null;
        String dataJsonStr = ULTool.getString(recordJson, "data", "");
        try {
            ret = JsonObject.readFrom(dataJsonStr);
            String uid = ULTool.getString(recordJson, "uid", "");
            String score = ULTool.getString(recordJson, "score", "0");
            String rank = ULTool.getString(recordJson, "rank", "0");
            if (!TextUtils.isEmpty(uid)) {
                ret.set("uid", uid);
            }
            ret.set("score", score);
            ret.set("rank", rank);
        } catch (Exception e) {
            if (ULLog.isDebug()) e.printStackTrace();
        }

        return ret;
    }

    /**
     * Every write goes through here. dataJsonStr is enciphered and wrapped with gameId and the
     * numeric rankId in a JSON POST body. The reply counts as success only when its code is 1. Any
     * other code, or a reply that is not an object, reaches onFailure with the whole reply, and a
     * transport error passes on its message.
     */
    private void postRankService(String method, int rankId, String dataJsonStr, final ActionCallback callback) {
        String url = getBaseUrl() + "/" + method;
        // the payload is enciphered before it is posted
        String encipheringString = EncipherUtil.encipher(dataJsonStr);

        JsonObject httpData = new JsonObject();
        // The POST body uses ULConfig.getGameIdForPost, while both GET helpers use
        // ULConfig.getGameId.
        httpData.set("gameId", ULConfig.getGameIdForPost());
        httpData.set("rankId", rankId);
        httpData.set("data", encipheringString);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // String.getBytes() uses the platform default charset, which on Android is UTF-8, matching
        // the declared content type.
        HttpUtil.Request httpInfo = new HttpUtil.Request(url, header, httpData.toString().getBytes(), HttpUtil.Method.POST);
        HttpUtil.send(httpInfo, new HttpUtil.ResponseCallback.JsonCallback() {
            @Override
            public void onResult(JsonValue jsonValue) {
                ULLog.info(TAG, "rankListJsonEncipherService:" + method + ":onResult:" + jsonValue);

                // A non-object reply is replaced by an empty object, whose missing code reads as 0
                // and so takes the failure branch.
                JsonObject result = JsonUtil.asJsonObject(jsonValue, new JsonObject());
                if (ULTool.getInt(result, "code", 0) == 1) {
                    String msg = ULTool.getString(result, "msg", "");
                    ULLog.info(TAG, "msg:" + msg);
                    callback.onSuccess();
                } else {
                    callback.onFailure(jsonValue);
                }
            }

            @Override
            public void onError(String msg) {
                ULLog.error(TAG, "rankListJsonEncipherService:onError:" + msg);
                callback.onFailure(msg);
            }
        });
    }

    /**
     * Sends a GET with flat query parameters: gameId is added first and then each entry of param,
     * so a param key named gameId would replace it. On code 1, the reply's msg object, or an empty
     * object if msg is absent, goes to onResult.
     */
    private void getRankParamService(String method, Map<String, String> param, final ResultCallback<JsonObject> callback) {
        String url = getBaseUrl() + "/" + method;
        Map<String, String> urlParam = HttpUtil.params()
                .add("gameId", ULConfig.getGameId())
                .build();
        if (param != null) {
            urlParam.putAll(param);
        }
        HttpUtil.Request httpInfo = new HttpUtil.Request(url, null, urlParam, HttpUtil.Method.GET);
        HttpUtil.send(httpInfo, new HttpUtil.ResponseCallback.JsonCallback() {
            @Override
            public void onResult(JsonValue jsonValue) {
                ULLog.info(TAG, "rankListParamService:" + method + ":onResult:" + jsonValue);

                JsonObject result = JsonUtil.asJsonObject(jsonValue, new JsonObject());
                if (ULTool.getInt(result, "code", 0) == 1) {
                    JsonObject msgObj = ULTool.getJsonObject(result, "msg", new JsonObject());
                    callback.onResult(msgObj);
                } else {
                    callback.onFailure(jsonValue);
                }
            }

            @Override
            public void onError(String msg) {
                ULLog.error(TAG, "error:" + msg);
                callback.onFailure(msg);
            }
        });
    }

    /**
     * Works like getRankParamService, except that the request's JSON text travels unenciphered as
     * a single data query parameter beside gameId.
     */
    private void getRankService(String method, String dataJsonStr, final ResultCallback<JsonObject> callback) {
        String url = getBaseUrl() + "/" + method;
        Map<String, String> param = HttpUtil.params()
                .add("gameId", ULConfig.getGameId())
                .add("data", dataJsonStr)
                .build();
        HttpUtil.Request httpInfo = new HttpUtil.Request(url, null, param, HttpUtil.Method.GET);
        HttpUtil.send(httpInfo, new HttpUtil.ResponseCallback.JsonCallback() {
            @Override
            public void onResult(JsonValue jsonValue) {
                ULLog.info(TAG, "rankListService:" + method + ":onResult:" + jsonValue);

                JsonObject result = JsonUtil.asJsonObject(jsonValue, new JsonObject());
                if (ULTool.getInt(result, "code", 0) == 1) {
                    JsonObject msgObj = ULTool.getJsonObject(result, "msg", new JsonObject());
                    callback.onResult(msgObj);
                } else {
                    callback.onFailure(jsonValue);
                }
            }

            @Override
            public void onError(String msg) {
                ULLog.error(TAG, "error:" + msg);
                callback.onFailure(msg);
            }
        });
    }
}
