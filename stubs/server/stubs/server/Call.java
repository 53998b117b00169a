// Stand-in for the groupware server (used by the tests and by the README's run): one HTTP call,
// with the parsed path, query and body, the signed-in account and the ways to answer.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Call {

    /** An error answer: the handlers throw it and StandInServer writes the error envelope. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int http;
        public final String code;
        public final String status;

        public ApiError(int http, String code, String status, String message) {
            super(message);
            this.http = http;
            this.code = code;
            this.status = status;
        }
    }

    public final HttpExchange exchange;
    public final StandInServer server;
    public final Store store;
    public final String method;
    /** Path without the leading slash, as sent (case kept). */
    public final String path;
    /** Lower-case path for matching: the app spells e.g. Customer/ and customer/. */
    public final String lpath;
    public final String[] parts;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final byte[] body;
    private Object json;
    private boolean jsonRead;
    boolean answered;
    /** Set by endpoints whose caller takes the top-level "status" of a failure as the error code. */
    boolean codeAsStatus;

    Call(HttpExchange exchange, StandInServer server) throws IOException {
        this.exchange = exchange;
        this.server = server;
        this.store = server.store();
        // HttpURLConnection cannot send PATCH; a client may send POST with the override header.
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        this.method = (override != null && !override.isBlank() ? override : exchange.getRequestMethod()).trim().toUpperCase();
        String raw = exchange.getRequestURI().getRawPath();
        while (raw.startsWith("/")) raw = raw.substring(1);
        this.path = decode(raw.replace("+", "%2B"));
        this.lpath = path.toLowerCase();
        this.parts = path.isEmpty() ? new String[0] : path.split("/");
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                // Repeated keys (calendarIds=1&calendarIds=2) are joined with commas.
                query.merge(decode(k), decode(v), (a, b) -> a + "," + b);
            }
        }
        this.body = readAll(exchange.getRequestBody());
    }

    /** Query values decode "+" as a space (the app uses URLEncoder); the path keeps "+". */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- request

    public boolean is(String p) {
        return lpath.equals(p.toLowerCase());
    }

    public String q(String name) {
        for (Map.Entry<String, String> e : query.entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    public long qLong(String name, long def) {
        return Json.toLong(q(name), def);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The JSON body; null when there is none. Bad JSON is an E_BAD_REQUEST error. */
    public Object json() {
        if (!jsonRead) {
            jsonRead = true;
            String t = bodyText().trim();
            if (!t.isEmpty()) {
                try {
                    json = Json.parse(t);
                } catch (IllegalArgumentException e) {
                    throw bad("E_INVALID_JSON", e.getMessage());
                }
            }
        }
        return json;
    }

    /** The JSON object body, or an empty map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> obj() {
        Object j = json();
        return j instanceof Map ? (Map<String, Object>) j : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public List<Object> list() {
        Object j = json();
        return j instanceof List ? (List<Object>) j : new java.util.ArrayList<>();
    }

    /** The account behind X-XWORKS-TOKEN; E_EMPTY_TOKEN / E_INVALID_TOKEN otherwise. */
    public Store.Account account() {
        return store.accountForToken(token());
    }

    public String token() {
        return header("X-XWORKS-TOKEN");
    }

    // ---- errors

    public static ApiError bad(String code, String message) {
        return new ApiError(400, code, "E_BAD_REQUEST", message);
    }

    public static ApiError notFound(String code, String message) {
        return new ApiError(404, code, "E_NOT_FOUND", message);
    }

    public static ApiError forbidden(String code, String message) {
        return new ApiError(403, code, "E_FORBIDDEN", message);
    }

    // ---- answers

    /** The success envelope: "state":"SUCCESS", "status":"OK" (unless the payload sets status). */
    public void ok(Map<String, Object> payload) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", "SUCCESS");
        m.put("status", "OK");
        if (payload != null) m.putAll(payload);
        send(200, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    public void ok(Object... kv) {
        ok(Json.obj(kv));
    }

    /** The error envelope the parsers read: state/status ERROR plus error{code,message,status}. */
    public void error(ApiError e) {
        Map<String, Object> m = Json.obj(
                "state", "ERROR",
                "status", codeAsStatus ? e.code : "ERROR",
                "message", e.getMessage(),
                "error", Json.obj("code", e.code, "message", e.getMessage(), "status", e.status));
        send(e.http, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    public void text(int status, String type, String text) {
        send(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String type, byte[] data) {
        if (answered) return;
        answered = true;
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(method);
            exchange.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
            if (!head && data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        } catch (IOException e) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close();
        }
    }
}
