// Stand-in server (portal, sign-in, notify) for the Android app's tests: the notify server.
// socket.io (protocol 4) over Engine.IO protocol 3, HTTP long-polling only, for the client
// io.socket:socket.io-client 1.0.2. Clients "subscribe" to their channels and get "message" events.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves Engine.IO 3 over HTTP long-polling only: the handshake advertises an empty upgrade list,
 * and a websocket request gets a 400 "Transport unknown". An Engine.IO server, by default, offers
 * and accepts an upgrade to websocket.
 */
final class Notify {
    static final String PATH = "/socket.io/";
    static final String JOBS = "jobs.*user_login*";
    static final String FILE = "file.*user_login*";
    static final String FOLDER = "folder.*user_login*";
    private static final long PING_INTERVAL = 25000;
    private static final long PING_TIMEOUT = 60000;
    private static final long POLL_WAIT = 20000;

    private static final class Session {
        final String sid = UUID.randomUUID().toString().replace("-", "");
        final String login;
        final Set<String> channels = new LinkedHashSet<String>();
        final Deque<String> out = new ArrayDeque<String>();
        long lastSeen = System.currentTimeMillis();
        boolean closed;
        Session(String login) { this.login = login; }
    }

    private final SignIn signIn;
    private final Store store;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final AtomicLong sequence = new AtomicLong();

    Notify(SignIn signIn, Store store) {
        this.signIn = signIn;
        this.store = store;
    }

    static String channel(String template, String login) { return template.replace("*user_login*", login); }

    long nextSequence() { return sequence.incrementAndGet(); }

    boolean handle(Http h) throws Exception {
        if (!h.rawPath.equals(PATH)) return false;
        if (!"3".equals(h.query.get("EIO")) || !"polling".equals(h.query.get("transport"))) {
            h.json(400, Json.map("code", 0, "message", "Transport unknown"));
            return true;
        }
        String login = signIn.userForToken(h.token());
        String sid = h.query.get("sid");
        if (login == null) {
            h.json(401, Json.map("code", 4, "message", "Authorization: Token required"));
            return true;
        }
        if (sid == null) {
            if (!h.method.equals("GET")) {
                h.json(400, Json.map("code", 3, "message", "Bad request"));
                return true;
            }
            Session s = new Session(login);
            sessions.put(s.sid, s);
            List<String> first = new ArrayList<String>();
            first.add("0" + Json.write(Json.map("sid", s.sid, "upgrades", new ArrayList<Object>(), "pingInterval", PING_INTERVAL, "pingTimeout", PING_TIMEOUT)));
            first.add("40");
            sendPayload(h, first);
            return true;
        }
        Session s = sessions.get(sid);
        if (s == null || s.closed || !s.login.equals(login)) {
            h.json(400, Json.map("code", 1, "message", "Session ID unknown"));
            return true;
        }
        s.lastSeen = System.currentTimeMillis();
        if (h.method.equals("POST")) {
            String type = h.header("Content-Type");
            List<String> packets = type != null && type.startsWith("application/octet-stream") ? decodeBinary(h.body()) : decodeText(new String(h.body(), StandardCharsets.UTF_8));
            for (String p : packets) receive(s, p);
            h.send(200, "text/html", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            List<String> packets = new ArrayList<String>();
            synchronized (s) {
                long until = System.currentTimeMillis() + POLL_WAIT;
                while (s.out.isEmpty() && !s.closed && System.currentTimeMillis() < until) s.wait(until - System.currentTimeMillis());
                while (!s.out.isEmpty()) packets.add(s.out.poll());
            }
            if (packets.isEmpty()) packets.add(s.closed ? "1" : "6");
            s.lastSeen = System.currentTimeMillis();
            sendPayload(h, packets);
        }
        return true;
    }

    private void receive(Session s, String p) {
        if (p.isEmpty()) return;
        char type = p.charAt(0);
        if (type == '1') {
            close(s);
        } else if (type == '2') {
            enqueue(s, "3" + p.substring(1));
        } else if (type == '4' && p.length() > 1) {
            String sio = p.substring(1);
            // Only CONNECT ("0") and EVENT ("2") socket.io packets are acted on here, so a
            // DISCONNECT ("1") packet is ignored. A socket.io server would take that socket out of
            // the namespace.
            if (sio.startsWith("0")) {
                enqueue(s, "40" + sio.substring(1));
            } else if (sio.startsWith("2")) {
                int k = 1;
                if (sio.startsWith("/", k)) k = sio.indexOf(',', k) + 1;
                int ackStart = k;
                while (k < sio.length() && Character.isDigit(sio.charAt(k))) k++;
                String ack = sio.substring(ackStart, k);
                List<Object> args = Json.list(Json.parse(sio.substring(k)));
                if (!args.isEmpty() && "subscribe".equals(args.get(0)) && args.size() > 1) {
                    for (Object c : Json.list(Json.obj(args.get(1)) == null ? null : Json.obj(args.get(1)).get("channels"))) {
                        String ch = String.valueOf(c);
                        if (ch.equals(channel(JOBS, s.login)) || ch.equals(channel(FILE, s.login)) || ch.equals(channel(FOLDER, s.login))) {
                            synchronized (s) {
                                s.channels.add(ch);
                            }
                        }
                    }
                }
                // Every event that carries an ack id is acknowledged at once with an empty
                // argument list. A socket.io server sends the ack only when the event handler
                // calls its callback, and it passes the arguments the handler gives.
                if (!ack.isEmpty()) enqueue(s, "43" + ack + "[]");
            }
        }
    }

    private void enqueue(Session s, String packet) {
        synchronized (s) {
            s.out.add(packet);
            s.notifyAll();
        }
    }

    private void close(Session s) {
        synchronized (s) {
            s.closed = true;
            s.notifyAll();
        }
        sessions.remove(s.sid);
    }

    /** Sends a "message" event {channel, payload} to every session of login subscribed to the channel. */
    void publish(String login, String template, Map<String, Object> payload) {
        String ch = channel(template, login);
        List<Object> event = new ArrayList<Object>();
        event.add("message");
        event.add(Json.map("channel", ch, "payload", payload));
        String packet = "42" + Json.write(event);
        for (Session s : sessions.values()) {
            boolean subscribed;
            synchronized (s) {
                subscribed = s.login.equals(login) && s.channels.contains(ch);
            }
            if (subscribed) enqueue(s, packet);
        }
    }

    /** A file event ("create", "new_version", "delete", "new_thumbnail", "job_completed") for everyone who sees r. */
    void fileEvent(String event, Store.Ref r, Map<String, Object> data, Map<String, Object> extra) {
        if (r.storage.equals("internal")) return;
        Map<String, Object> body = Json.map("event", event, "timestamp", Store.iso(System.currentTimeMillis()),
                "sequence_number", nextSequence(), "asset", Store.eventAsset(r, store.file(r)));
        if (data != null) body.put("data", data);
        if (extra != null) body.putAll(extra);
        for (String login : store.audience(r)) publish(login, FILE, Json.map("data", body));
    }

    /** A folder event ("create", "delete") for everyone who sees r. */
    void folderEvent(String event, Store.Ref r, String base) {
        Store.View v = new Store.View(base, r.owner, false, null);
        Map<String, Object> folder = store.folderAsset(v, r, false);
        Map<String, Object> data = Json.map("name", r.name(), "exists", folder.get("exists"), "storage_type", r.storage,
                "is_supported", true, "is_name_valid", folder.get("is_name_valid"), "prefix", r.path, "flags", folder.get("flags"),
                "owner_info", folder.get("owner_info"), "sharing_info", folder.get("sharing_info"), "resource_uri", folder.get("resource_uri"));
        Map<String, Object> body = Json.map("event", event, "timestamp", Store.iso(System.currentTimeMillis()),
                "sequence_number", nextSequence(), "asset", Json.map("owner", r.owner, "path", r.path, "storage_type", r.storage), "data", data);
        if (event.equals("delete")) body.put("permanent", true);
        for (String login : store.audience(r)) publish(login, FOLDER, Json.map("data", body));
    }

    /** Drops sessions that have not polled within the ping timeout. */
    void sweep() {
        long limit = System.currentTimeMillis() - PING_TIMEOUT;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.lastSeen < limit) {
                close(s);
                it.remove();
            }
        }
    }

    void stop() {
        for (Session s : new ArrayList<Session>(sessions.values())) close(s);
    }

    private static void sendPayload(Http h, List<String> packets) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String p : packets) b.append(p.length()).append(':').append(p);
        h.send(200, "text/plain; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Text payload: "<length>:<packet>" repeated, the length counted in characters. */
    static List<String> decodeText(String s) {
        List<String> out = new ArrayList<String>();
        int k = 0;
        while (k < s.length()) {
            int colon = s.indexOf(':', k);
            if (colon < 0) break;
            int len = Integer.parseInt(s.substring(k, colon));
            out.add(s.substring(colon + 1, colon + 1 + len));
            k = colon + 1 + len;
        }
        return out;
    }

    /** Binary payload: <0|1><length digits as bytes><255><data> repeated; string packets are UTF-8. */
    static List<String> decodeBinary(byte[] b) {
        List<String> out = new ArrayList<String>();
        int k = 0;
        while (k < b.length) {
            boolean isString = b[k++] == 0;
            int len = 0;
            while (k < b.length && (b[k] & 0xff) != 255) len = len * 10 + b[k++];
            k++;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(b, k, Math.min(len, b.length - k));
            k += len;
            // Binary packets (a leading byte other than 0) are skipped, so they never reach
            // receive. Engine.IO passes them on to the socket as binary messages.
            if (isString) out.add(new String(data.toByteArray(), StandardCharsets.UTF_8));
        }
        return out;
    }
}
