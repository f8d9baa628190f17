/*
 * Drives the game's rank commands end to end against the in-process rank server and checks the
 * answers the game receives. Before each test it reports three players to the game rank id
 * "world": Ann (uid a, 50), Bob (b, 70) and Cat (c, 60). That gives ranks b 1, c 2 and a 3, high
 * score first. Each helper sends one command through call with its result command and returns the
 * JSON answer. The tests then read back players by uid, by uid list or by rank range, and check
 * the error messages for bad input.
 */
package com.calronia.gameapp.game70;

import static org.junit.Assert.assertEquals;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class RankListTest extends AppTest {
    /**
     * Runs before every test, so each test starts from these three reports.
     */
    @Before
    public void reportThreePlayers() {
        launch();
        report("a", "50", "Ann");
        report("b", "70", "Bob");
        report("c", "60", "Cat");
    }

    /**
     * The score goes as a string. The answer returned is the one for
     * /c/reportUserInfoInRankResult, which carries code and msg.
     */
    private JsonObject report(String uid, String score, String name) {
        JsonObject userInfo = json("uid", uid, "score", score, "name", name);
        return call("/c/reportUserInfoInRank", new JsonObject().add("rankId", "world").add("userInfo", userInfo), "/c/reportUserInfoInRankResult");
    }

    private JsonObject byId(String uid) {
        return call("/c/getUserInfoByIdInRank", json("rankId", "world", "uid", uid), "/c/getUserInfoByIdInRankResult");
    }

    /**
     * first and last are ranks, counted from 1 at the top. Only the userInfoList object is
     * returned, keyed by uid.
     */
    private JsonObject range(int first, int last) {
        JsonObject data = json("rankId", "world").add("rangeIds", new JsonArray().add(first).add(last));
        return call("/c/getUserInfoListByRankId", data, "/c/getUserInfoListByRankIdResult").get("userInfoList").asObject();
    }

    /**
     * Gives "" when the entry has no rank field, so the assertion fails on the value instead of
     * throwing.
     */
    private static String rank(JsonObject list, String uid) {
        return list.get(uid).asObject().getString("rank", "");
    }

    /**
     * Dan's 55 falls between Cat's 60 and Ann's 50, so the board runs b, c, d, a and Dan is rank
     * 3.
     */
    @Test
    public void reportedPlayerComesBackWithDataScoreAndRank() {
        JsonObject answer = report("d", "55", "Dan");
        assertEquals("上报成功", answer.getString("msg", ""));
        JsonObject userInfo = byId("d").get("userInfo").asObject();
        assertEquals("Dan", userInfo.getString("name", ""));
        assertEquals("55", userInfo.getString("score", ""));
        assertEquals("3", userInfo.getString("rank", ""));
    }

    @Test
    public void uidListComesBackRankedHighScoreFirst() {
        // "nobody" was never reported, so only a and b come back (size 2). Each keeps its rank on
        // the whole board, which puts a at 3, not 2. The game's userData "x" is echoed in the
        // answer.
        JsonObject data = json("rankId", "world", "userData", "x").add("uidList", new JsonArray().add("a").add("b").add("nobody"));
        JsonObject answer = call("/c/getUserInfoByIdListInRank", data, "/c/getUserInfoByIdListInRankResult");
        JsonObject list = answer.get("userInfoList").asObject();
        assertEquals(2, list.size());
        assertEquals("1", rank(list, "b"));
        assertEquals("3", rank(list, "a"));
        assertEquals("x", answer.getString("userData", ""));
    }

    @Test
    public void rankRangeComesBackFromTheTop() {
        // Ranks 1 to 2 are Bob (70) and Cat (60); Ann at rank 3 is left out.
        JsonObject list = range(1, 2);
        assertEquals(2, list.size());
        assertEquals("1", rank(list, "b"));
        assertEquals("2", rank(list, "c"));
        assertEquals("Cat", list.get("c").asObject().getString("name", ""));
    }

    @Test
    public void userNumIsKeyedByTheGameRankIds() {
        // "unmapped" is missing from the expected info, so it must not appear at all. "friend"
        // counts "0" because nothing was reported to it, and counts come back as strings.
        JsonObject data = new JsonObject().add("rankIds", new JsonArray().add("world").add("friend").add("unmapped"));
        JsonObject info = call("/c/getUserNumInRank", data, "/c/getUserNumInRankResult").get("info").asObject();
        assertEquals(json("world", "3", "friend", "0"), info);
    }

    @Test
    public void rankInfoCountsThePlayers() {
        JsonObject answer = call("/c/getRankInfo", json("rankId", "world"), "/c/getRankInfoResult");
        assertEquals(1, answer.getInt("code", 0));
        assertEquals(3, answer.get("info").asObject().getInt("userNum", 0));
    }

    @Test
    public void modifiedScoreMovesThePlayersRank() {
        // The key here is "rankid" in lower case. Raising Ann from 50 to 90 puts her above Bob's
        // 70, so her rank goes from 3 to 1.
        JsonObject info = json("rankid", "world").add("uids", new JsonArray().add("a")).add("scores", new JsonArray().add(90));
        JsonObject answer = call("/c/modifyScoreByArray", new JsonObject().add("info", info), "/c/modifyScoreByArrayResult");
        assertEquals(1, answer.getInt("code", 0));
        JsonObject userInfo = byId("a").get("userInfo").asObject();
        assertEquals("1", userInfo.getString("rank", ""));
        assertEquals("90", userInfo.getString("score", ""));
    }

    @Test
    public void updatedUserDataComesBack() {
        // Only the data object changes: the name becomes Anna while the score stays 50, since
        // score and data are stored apart.
        JsonObject change = new JsonObject().add("uidArray", new JsonArray().add("a")).add("dataArray", new JsonArray().add(json("name", "Anna")));
        JsonObject answer = call("/c/updateRankUserData", json("rankId", "world").add("data", change), "/c/updateRankUserDataResult");
        assertEquals("更新成功", answer.getString("msg", ""));
        JsonObject userInfo = byId("a").get("userInfo").asObject();
        assertEquals("Anna", userInfo.getString("name", ""));
        assertEquals("50", userInfo.getString("score", ""));
    }

    @Test
    public void unmappedRankIdsAndMissingFieldsAnswerCode0WithTheirMessage() {
        assertEquals("rankId not configurate", call("/c/getRankInfo", json("rankId", "none"), "/c/getRankInfoResult").getString("msg", ""));
        assertEquals("uid或rankId为空", call("/c/getUserInfoByIdInRank", json("rankId", "world"), "/c/getUserInfoByIdInRankResult").getString("msg", ""));
        assertEquals("nobody信息不存在", byId("nobody").getString("msg", ""));
        assertEquals("uidList 为空或rankId未配置", call("/c/getUserInfoByIdListInRank", json("rankId", "world"), "/c/getUserInfoByIdListInRankResult").getString("msg", ""));
        assertEquals("未获取到游戏排行榜id对应的数据库排行榜id", call("/c/getUserInfoListByRankId", json("rankId", "none"), "/c/getUserInfoListByRankIdResult").getString("msg", ""));
        assertEquals("score为空", report("e", "", "Eve").getString("msg", ""));
        JsonObject unmapped = call("/c/reportUserInfoInRank", new JsonObject().add("rankId", "none").add("userInfo", json("uid", "e", "score", "1")), "/c/reportUserInfoInRankResult");
        assertEquals(0, unmapped.getInt("code", 1));
        assertEquals("未找到与游戏传入排行榜id对应的数据库排行榜id", unmapped.getString("msg", ""));
        JsonObject info = json("rankid", "none").add("uids", new JsonArray().add("a")).add("scores", new JsonArray().add(1));
        assertEquals("未找到与游戏传入排行榜id对应的数据库排行榜id", call("/c/modifyScoreByArray", new JsonObject().add("info", info), "/c/modifyScoreByArrayResult").getString("msg", ""));
        assertEquals("未传入score数据", call("/c/modifyScoreByArray", new JsonObject().add("info", json("rankid", "world").add("uids", new JsonArray().add("a"))), "/c/modifyScoreByArrayResult").getString("msg", ""));
        // A request with no data object at all also answers code 0.
        assertEquals(0, call("/c/updateRankUserData", json("rankId", "world"), "/c/updateRankUserDataResult").getInt("code", 1));
    }

    @Test
    public void aRecordWithEmptyOrUnreadableDataAnswersThatTheInfoDoesNotExist() {
        // Record a carries an empty data text, and record b is not JSON text at all. Both must be
        // answered as not existing instead of being parsed.
        String record = json("uid", "a", "score", "5", "rank", "1", "data", "").toString();
        answerAlways("/rank/", new JsonObject().add("code", 1).add("msg", json("a", record, "b", "not json")).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("a信息不存在", byId("a").getString("msg", ""));
        assertEquals("b信息不存在", byId("b").getString("msg", ""));
    }

    @Test
    public void aFailedServerAnswerReachesTheGameAsCode0() {
        // With the servers stopped, the request cannot be answered. The game still gets an answer,
        // with code 0 and an empty userInfo object.
        servers.stop(0);
        JsonObject answer = byId("a");
        assertEquals(0, answer.getInt("code", 1));
        assertEquals(new JsonObject(), answer.get("userInfo"));
    }
}
