/*
 * Stand-in for the cloud save server: <base>/getuserdatav8 and <base>/saveuserdatav8, platform 2.
 * It keeps each player's save (by gameId, channelId and userId) with its version, and gives the
 * player a new token on each GET; a save must carry the last token given to that player.
 * GET answers one byte code (1: a newer save follows, 2: none newer, 0: a missing or wrong
 * parameter), then version and token as little-endian ints, then the stored bytes.
 * A save answers {"code":1|0,"msg":...}.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CloudSaveServer implements HttpHandler {
    private final String secret;
    private final Map<String, Save> saves = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static class Save {
        int version;
        int token;
        byte[] data;
    }

    public CloudSaveServer(String secret) {
        this.secret = secret;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServers.query(exchange);
        String key = params.get("gameId") + "/" + params.get("channelId") + "/" + params.get("userId");
        Integer version = null;
        try {
            version = Integer.valueOf(params.get("version"));
        } catch (NumberFormatException e) {
            // a missing or wrong version is refused below
        }
        boolean valid = version != null && !secret.isEmpty() && secret.equals(params.get("secret"))
                && "2".equals(params.get("platform")) && !isEmpty(params.get("gameId"))
                && !isEmpty(params.get("channelId")) && !isEmpty(params.get("userId"));
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/getuserdatav8")) {
            if (!valid) {
                StubServers.answer(exchange, new byte[]{0});
                return;
            }
            Save save = saves.computeIfAbsent(key, k -> new Save());
            save.token = random.nextInt(Integer.MAX_VALUE);
            boolean newer = save.data != null && save.version > version;
            ByteBuffer answer = ByteBuffer.allocate(9 + (newer ? save.data.length : 0)).order(ByteOrder.LITTLE_ENDIAN);
            answer.put((byte) (newer ? 1 : 2)).putInt(save.version).putInt(save.token);
            if (newer) {
                answer.put(save.data);
            }
            StubServers.answer(exchange, answer.array());
        } else if (path.endsWith("/saveuserdatav8")) {
            byte[] data = StubServers.body(exchange);
            Save save = saves.get(key);
            if (!valid || data.length == 0) {
                StubServers.answerJson(exchange, 0, "missing or wrong parameter");
            } else if (save == null || !String.valueOf(save.token).equals(params.get("token"))) {
                StubServers.answerJson(exchange, 0, "wrong token");
            } else {
                save.version = version;
                save.data = data;
                StubServers.answerJson(exchange, 1, "saved");
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
