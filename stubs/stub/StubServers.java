/*
 * Stand-in host for the two servers that the SDK calls, the cloud save server and the rank server,
 * on the loopback address and port that the settings file names. Tests start it in-process; for a
 * hand run: mvn -B -q compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=stub.StubServers
 */
package stub;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServers {
    public static final String SETTINGS = "src/main/assets/norrovia_config.json";

    /** Starts both servers where the settings point them. */
    public static HttpServer start() throws IOException {
        JsonObject settings;
        try (Reader reader = new FileReader(SETTINGS, StandardCharsets.UTF_8)) {
            settings = JsonObject.readFrom(reader);
        }
        URI rankUrl = URI.create(settings.getString("serverUrl", ""));
        URI cloudUrl = URI.create(settings.getString("s_sdk_cloud_storage_base_url", ""));
        HttpServer server = HttpServer.create(new InetSocketAddress(rankUrl.getHost(), rankUrl.getPort()), 0);
        server.createContext(cloudUrl.getPath() + "/", new CloudSaveServer(settings.getString("s_sdk_cloud_storage_secret", "")));
        server.createContext(rankUrl.getPath() + "/rank/", new RankServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("cloud save and rank servers listening as " + SETTINGS + " says");
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answerJson(HttpExchange exchange, int code, Object msg) throws IOException {
        JsonObject answer = new JsonObject().add("code", code);
        if (msg instanceof JsonObject) {
            answer.add("msg", (JsonObject) msg);
        } else {
            answer.add("msg", String.valueOf(msg));
        }
        answer(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
