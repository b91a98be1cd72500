// Stand-in server (portal, sign-in, notify) for the Android app's tests: one request and its answer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {
    final HttpExchange ex;
    final String method;
    final String rawPath;
    final Map<String, String> query = new LinkedHashMap<String, String>();
    private byte[] body;

    Http(HttpExchange ex) {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase();
        this.rawPath = ex.getRequestURI().getRawPath();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decodeForm(k), decodeForm(v));
            }
        }
    }

    /** Origin of this server as the caller reached it (from the Host header), e.g. http://127.0.0.1:8080. */
    String base() {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        return "http://" + host;
    }

    String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    /** The access token of an "Authorization: Token ..." header, or null. */
    String token() {
        String h = header("Authorization");
        return h != null && h.startsWith("Token ") ? h.substring(6).trim() : null;
    }

    String cookie(String name) {
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
            for (String part : line.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    String v = part.substring(eq + 1).trim();
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    byte[] body() throws IOException {
        if (body == null) body = readAll(ex.getRequestBody());
        return body;
    }

    Map<String, Object> jsonBody() throws IOException {
        byte[] b = body();
        if (b.length == 0) return new LinkedHashMap<String, Object>();
        return Json.obj(Json.parse(new String(b, StandardCharsets.UTF_8)));
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, String detail) throws IOException { json(status, Json.map("detail", detail)); }

    void empty(int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        empty(302);
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Percent-decoding of a path part: '+' stays '+'. */
    static String decodePath(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '%' && isHex(s, k + 1) && isHex(s, k + 2)) {
                out.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(String s, int k) {
        return k < s.length() && Character.digit(s.charAt(k), 16) >= 0;
    }

    static String decodeForm(String s) { return decodePath(s.replace('+', ' ')); }

    /** Percent-encoding of a path, keeping '/' as the separator. */
    static String encodePath(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/._~-".indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c));
            }
        }
        return b.toString();
    }

    static String encodeQuery(String s) { return encodePath(s).replace("/", "%2F"); }
}
