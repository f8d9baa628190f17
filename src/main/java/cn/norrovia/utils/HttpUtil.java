/*
 * Runs HTTP requests on a shared pool of background threads and hands each outcome to the main
 * thread. A caller builds a Request, with query params from Params or a raw body, and passes it to
 * send together with a BytesCallback, which gets the raw answer body, or a JsonCallback, which
 * gets that body parsed as UTF-8 JSON. Connection failures, statuses of 400 and up and parse
 * errors all go to onError.
 */
package cn.norrovia.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests, sent off the UI thread; each answer comes back on the UI thread.
 */
public class HttpUtil {
    /**
     * A cached pool reuses idle threads and makes new ones when all are busy; daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpUtil");
        thread.setDaemon(true);
        return thread;
    });

    public enum Method {
        GET, POST
    }

    /**
     * The fields are package-private and final; execute reads them directly.
     */
    public static class Request {
        final String url;
        final Map<String, String> head;
        final Map<String, String> params;
        final byte[] body;
        final Method method;

        /** params go URL-encoded into the query. */
        public Request(String url, Map<String, String> head, Map<String, String> params, Method method) {
            this(url, head, params, null, method);
        }

        public Request(String url, Map<String, String> head, byte[] body, Method method) {
            this(url, head, null, body, method);
        }

        /**
         * Each public constructor leaves one of params and body null, so a request carries either
         * query params or a body.
         */
        private Request(String url, Map<String, String> head, Map<String, String> params, byte[] body, Method method) {
            this.url = url;
            this.head = head;
            this.params = params;
            this.body = body;
            this.method = method;
        }
    }

    /**
     * LinkedHashMap keeps the add order, so the query lists the parameters in the order they were
     * added; adding a key again replaces its value in place.
     */
    public static class Params {
        private final Map<String, String> map = new LinkedHashMap<>();

        public Params add(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return map;
        }
    }

    /**
     * onError gets the exception's message, e.g. "HTTP 500" for an error status.
     */
    public interface ResponseCallback {
        /** A failed request, or an HTTP error status. */
        void onError(String errorString);

        interface BytesCallback extends ResponseCallback {
            void onResult(byte[] responseBody);
        }

        interface JsonCallback extends ResponseCallback {
            void onResult(JsonValue responseValue);
        }
    }

    public static Params params() {
        return new Params();
    }

    public static void send(final Request request, final ResponseCallback callback) {
        // Bound to the main looper, so the results land on the UI thread whatever thread calls
        // send.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                final byte[] body = execute(request);
                // The callback's type picks the result form; a callback that is not a
                // BytesCallback is handled as a JsonCallback.
                if (callback instanceof ResponseCallback.BytesCallback) {
                    mainHandler.post(() -> ((ResponseCallback.BytesCallback) callback).onResult(body));
                } else {
                    // Parsing runs on the worker thread; a body that is not JSON throws here and
                    // so reaches onError.
                    final JsonValue value = JsonValue.readFrom(new String(body, StandardCharsets.UTF_8));
                    mainHandler.post(() -> ((ResponseCallback.JsonCallback) callback).onResult(value));
                }
            } catch (final Exception e) {
                // String.valueOf turns a null message into the text "null" instead of failing.
                mainHandler.post(() -> callback.onError(String.valueOf(e.getMessage())));
            }
        });
    }

    private static byte[] execute(Request request) throws Exception {
        String url = request.url;
        // Uri.Builder percent-encodes each key and value, e.g. a=1 and b="x y" give ?a=1&b=x%20y.
        if (request.params != null && !request.params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.build().toString();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten-second limits on connecting and on each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(request.method.name());
            if (request.head != null) {
                for (Map.Entry<String, String> header : request.head.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A body is written only for POST, so one on a GET is ignored; setDoOutput must come
            // before getOutputStream.
            if (request.method == Method.POST && request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            // getResponseCode sends the request if it has not gone out yet; an error status
            // becomes an exception with text like "HTTP 404", so that answer's body is never read.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new Exception("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read gives -1 at the end of the stream, which ends the loop.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } finally {
            // Disconnect runs on every path, including an error status and a failed read.
            connection.disconnect();
        }
    }
}
