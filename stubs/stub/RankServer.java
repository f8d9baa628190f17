/*
 * Stand-in for the rank server: <serverUrl>/rank/<method>. It keeps, per server rank id, each uid's
 * score and data text, and ranks by score, high first, rank 1 at the top (equal scores by uid).
 * GETs (gameId, then rankId and isLast or a JSON "data") answer {"code":1,"msg":{...}}:
 * getRankInfo {"rankId","userNum"}; getPlayersInfoByUids and getPlayersInfoByRankIds (rankArray is
 * [first rank, last rank]) the players keyed by uid, each as JSON text {"uid","score","rank","data"};
 * getUserNumInRank the player count keyed by server rank id. POSTs {"gameId","rankId","data"}, with
 * data the Base64 of UTF-8 JSON, store scores (modifyUsersScore), scores and data
 * (updatePlayersData) or data (updateUserData). Anything malformed answers code 0. isLast, the
 * previous period's board, is not kept apart: both read the one board.
 */
package stub;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer implements HttpHandler {
    private final Map<Integer, Map<String, Player>> ranks = new HashMap<>();

    private static class Player {
        final String uid;
        String score = "0";
        String data = "{}";

        Player(String uid) {
            this.uid = uid;
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonObject body = JsonObject.readFrom(new String(StubServers.body(exchange), StandardCharsets.UTF_8));
                String data = new String(Base64.getDecoder().decode(body.getString("data", "")), StandardCharsets.UTF_8);
                post(method, board(body.get("rankId").asInt()), JsonObject.readFrom(data));
                StubServers.answerJson(exchange, 1, "ok");
            } else {
                Map<String, String> params = StubServers.query(exchange);
                if (!params.containsKey("gameId")) {
                    throw new IllegalArgumentException("no gameId");
                }
                StubServers.answerJson(exchange, 1, get(method, params));
            }
        } catch (Exception e) {
            StubServers.answerJson(exchange, 0, method + ": " + e);
        }
    }

    private JsonObject get(String method, Map<String, String> params) {
        JsonObject msg = new JsonObject();
        if ("getRankInfo".equals(method)) {
            int rankId = Integer.parseInt(params.get("rankId"));
            return msg.add("rankId", rankId).add("userNum", board(rankId).size());
        }
        JsonObject info = JsonObject.readFrom(params.get("data")).get("info").asObject();
        if ("getUserNumInRank".equals(method)) {
            for (JsonValue rankId : info.get("rankIdArray").asArray()) {
                String id = string(rankId);
                msg.add(id, String.valueOf(board(Integer.parseInt(id)).size()));
            }
            return msg;
        }
        List<Player> ranked = ranked(board(info.get("rankId").asInt()));
        if ("getPlayersInfoByUids".equals(method)) {
            List<JsonValue> uids = info.get("uidArray").asArray().values();
            for (int i = 0; i < ranked.size(); i++) {
                if (uids.contains(Json.value(ranked.get(i).uid))) {
                    msg.add(ranked.get(i).uid, text(ranked.get(i), i + 1));
                }
            }
        } else if ("getPlayersInfoByRankIds".equals(method)) {
            JsonArray range = info.get("rankArray").asArray();
            int first = Math.max(1, range.get(0).asInt());
            int last = Math.min(ranked.size(), range.get(1).asInt());
            for (int rank = first; rank <= last; rank++) {
                msg.add(ranked.get(rank - 1).uid, text(ranked.get(rank - 1), rank));
            }
        } else {
            throw new IllegalArgumentException("unknown method");
        }
        return msg;
    }

    private void post(String method, Map<String, Player> board, JsonObject data) {
        JsonArray uids = data.get("uidArray").asArray();
        boolean scores = "modifyUsersScore".equals(method) || "updatePlayersData".equals(method);
        boolean texts = "updateUserData".equals(method) || "updatePlayersData".equals(method);
        if (!scores && !texts) {
            throw new IllegalArgumentException("unknown method");
        }
        JsonArray scoreArray = scores ? data.get("scoreArray").asArray() : null;
        JsonArray dataArray = texts ? data.get("dataArray").asArray() : null;
        if ((scores && scoreArray.size() != uids.size()) || (texts && dataArray.size() != uids.size())) {
            throw new IllegalArgumentException("arrays differ in length");
        }
        for (int i = 0; i < uids.size(); i++) {
            if (scores) {
                Double.parseDouble(string(scoreArray.get(i)));
            }
            if (texts) {
                JsonObject.readFrom(dataArray.get(i).asString());
            }
        }
        for (int i = 0; i < uids.size(); i++) {
            Player player = board.computeIfAbsent(uids.get(i).asString(), Player::new);
            if (scores) {
                player.score = string(scoreArray.get(i));
            }
            if (texts) {
                player.data = dataArray.get(i).asString();
            }
        }
    }

    private Map<String, Player> board(int rankId) {
        if (rankId <= 0) {
            throw new IllegalArgumentException("rankId " + rankId);
        }
        return ranks.computeIfAbsent(rankId, id -> new HashMap<>());
    }

    private static List<Player> ranked(Map<String, Player> board) {
        List<Player> ranked = new ArrayList<>(board.values());
        ranked.sort(Comparator.comparingDouble((Player p) -> -Double.parseDouble(p.score)).thenComparing(p -> p.uid));
        return ranked;
    }

    private static String text(Player player, int rank) {
        return new JsonObject().add("uid", player.uid).add("score", player.score)
                .add("rank", String.valueOf(rank)).add("data", player.data).toString();
    }

    private static String string(JsonValue value) {
        return value.isString() ? value.asString() : value.toString();
    }
}
