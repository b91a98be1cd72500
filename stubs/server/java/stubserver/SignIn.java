// Stand-in server (portal, sign-in, notify) for the Android app's tests: the sign-in service.
// OAuth2 authorization code with PKCE (S256), refresh, revoke, temporary token and
// promote-to-session. The authorize page signs in the first user of the data folder at once.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SignIn {
    static final String CLIENT_ID = "nomad-android";
    static final String AUTHORIZE = "/o/authorize/";
    static final String TOKEN = "/o/token/";
    static final String REVOKE = "/o/revoke_token/";
    static final String TEMP_TOKEN = "/api/v2/public/users/@current/api-token/@temp/";
    static final String PROMOTE = "/accounts/promote-to-session/";
    /** The page the browser returns to after sign-in; also the "next" target of promote-to-session. */
    static final String LANDING = "/nomad/login/";
    static final String SESSION_COOKIE = "sessionid";
    static final long ACCESS_SECONDS = 36000;
    private static final long CODE_MILLIS = 10 * 60 * 1000L;

    private static final class Grant {
        final String login;
        final String extra;
        final long expires;
        Grant(String login, String extra, long expires) {
            this.login = login;
            this.extra = extra;
            this.expires = expires;
        }
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** code -> login, "challenge\nredirect_uri". */
    private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
    /** access token -> login, refresh token. */
    private final Map<String, Grant> access = new ConcurrentHashMap<String, Grant>();
    /** refresh token -> login. */
    private final Map<String, Grant> refresh = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Grant> temporary = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Grant> sessions = new ConcurrentHashMap<String, Grant>();

    SignIn(Store store) { this.store = store; }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The login that an access token belongs to, or null when it is unknown or expired. */
    String userForToken(String token) {
        Grant g = token == null ? null : access.get(token);
        return g != null && g.expires > System.currentTimeMillis() ? g.login : null;
    }

    String userForSession(String sessionId) {
        Grant g = sessionId == null ? null : sessions.get(sessionId);
        return g == null ? null : g.login;
    }

    boolean handle(Http h) throws Exception {
        String p = h.rawPath;
        if (p.equals(AUTHORIZE) && h.method.equals("GET")) {
            authorize(h);
        } else if (p.equals(TOKEN) && h.method.equals("POST")) {
            token(h);
        } else if (p.equals(REVOKE) && h.method.equals("POST")) {
            revoke(h);
        } else if (p.equals(TEMP_TOKEN) && h.method.equals("POST")) {
            String login = userForToken(h.token());
            if (login == null) {
                h.error(401, "Invalid token.");
                return true;
            }
            String t = newToken();
            temporary.put(t, new Grant(login, null, System.currentTimeMillis() + 60000));
            h.json(200, Json.map("token", t, "detail", "Temporary token created.", "status", "success"));
        } else if (p.startsWith(PROMOTE) && h.method.equals("GET")) {
            promote(h, Store.trim(p.substring(PROMOTE.length())));
        } else if (p.equals(LANDING) && h.method.equals("GET")) {
            landing(h);
        } else {
            return false;
        }
        return true;
    }

    private void authorize(Http h) throws Exception {
        String redirect = h.query.get("redirect_uri");
        // Any non-empty redirect_uri is accepted for this client id, while OAuth 2.0 has the
        // server check it against the redirect URIs registered for the client.
        if (!CLIENT_ID.equals(h.query.get("client_id")) || redirect == null || redirect.isEmpty()) {
            h.send(400, "text/plain; charset=utf-8", "Unknown client or missing redirect_uri.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String state = h.query.get("state");
        String sep = redirect.contains("?") ? "&" : "?";
        String tail = state == null ? "" : "&state=" + Http.encodeQuery(state);
        String challenge = h.query.get("code_challenge");
        String method = h.query.get("code_challenge_method");
        // A code_challenge sent without code_challenge_method is rejected here, whereas PKCE (RFC
        // 7636) treats a missing method as "plain". A wrong response_type also gets
        // error=invalid_request, where OAuth 2.0 defines unsupported_response_type for that case.
        if (!"code".equals(h.query.get("response_type")) || (challenge != null && !"S256".equals(method))) {
            h.redirect(redirect + sep + "error=invalid_request&error_description=" + Http.encodeQuery("response_type must be code and code_challenge_method S256") + tail);
            return;
        }
        String login = Json.str(Json.obj(store.list("users").isEmpty() ? null : store.list("users").get(0)), "login");
        if (login == null) {
            h.redirect(redirect + sep + "error=access_denied" + tail);
            return;
        }
        String code = newToken();
        codes.put(code, new Grant(login, (challenge == null ? "" : challenge) + "\n" + redirect, System.currentTimeMillis() + CODE_MILLIS));
        h.redirect(redirect + sep + "code=" + code + tail);
    }

    private void token(Http h) throws Exception {
        Map<String, Object> b = h.jsonBody();
        if (!CLIENT_ID.equals(Json.str(b, "client_id"))) {
            h.json(401, Json.map("error", "invalid_client"));
            return;
        }
        String grantType = Json.str(b, "grant_type");
        String login;
        String refreshToken;
        if ("authorization_code".equals(grantType)) {
            // Removing the code makes it single-use, but a second exchange of the same code only
            // gets invalid_grant here. OAuth 2.0 also asks the server to revoke the tokens already
            // issued from that code.
            Grant g = codes.remove(String.valueOf(Json.str(b, "code")));
            if (g == null || g.expires < System.currentTimeMillis()) {
                h.json(400, Json.map("error", "invalid_grant", "error_description", "Unknown or expired code."));
                return;
            }
            String challenge = g.extra.substring(0, g.extra.indexOf('\n'));
            String redirect = g.extra.substring(g.extra.indexOf('\n') + 1);
            if (!redirect.equals(Json.str(b, "redirect_uri"))) {
                h.json(400, Json.map("error", "invalid_grant", "error_description", "redirect_uri does not match."));
                return;
            }
            String verifier = Json.str(b, "code_verifier");
            if (!challenge.isEmpty() && (verifier == null || !challenge.equals(s256(verifier)))) {
                h.json(400, Json.map("error", "invalid_grant", "error_description", "code_verifier does not match."));
                return;
            }
            login = g.login;
            refreshToken = newToken();
            refresh.put(refreshToken, new Grant(login, null, Long.MAX_VALUE));
        } else if ("refresh_token".equals(grantType)) {
            refreshToken = Json.str(b, "refresh_token");
            Grant g = refreshToken == null ? null : refresh.get(refreshToken);
            if (g == null) {
                h.json(400, Json.map("error", "invalid_grant", "error_description", "Unknown refresh token."));
                return;
            }
            login = g.login;
            dropAccessOf(refreshToken);
        } else {
            h.json(400, Json.map("error", "unsupported_grant_type"));
            return;
        }
        String accessToken = newToken();
        access.put(accessToken, new Grant(login, refreshToken, System.currentTimeMillis() + ACCESS_SECONDS * 1000));
        h.json(200, Json.map("access_token", accessToken, "expires_in", ACCESS_SECONDS, "token_type", "Bearer",
                "scope", "read write", "refresh_token", refreshToken));
    }

    private void dropAccessOf(String refreshToken) {
        for (Iterator<Map.Entry<String, Grant>> it = access.entrySet().iterator(); it.hasNext(); ) {
            if (refreshToken.equals(it.next().getValue().extra)) it.remove();
        }
    }

    private void revoke(Http h) throws Exception {
        Map<String, Object> b = h.jsonBody();
        if (!CLIENT_ID.equals(Json.str(b, "client_id"))) {
            h.json(401, Json.map("error", "invalid_client"));
            return;
        }
        String t = String.valueOf(Json.str(b, "token"));
        if (refresh.remove(t) != null) dropAccessOf(t);
        access.remove(t);
        h.empty(200);
    }

    private void promote(Http h, String tempToken) throws Exception {
        Grant g = temporary.remove(tempToken);
        if (g == null || g.expires < System.currentTimeMillis()) {
            h.error(403, "Invalid or expired token.");
            return;
        }
        String sid = newToken();
        sessions.put(sid, new Grant(g.login, null, Long.MAX_VALUE));
        h.ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/; HttpOnly");
        h.ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + newToken() + "; Path=/");
        String next = h.query.get("next");
        h.redirect(next == null || next.isEmpty() ? h.base() + LANDING : next);
    }

    /** Bounces a sign-in result back into the app (scheme://view?...), or shows that sign-in is done. */
    private void landing(Http h) throws Exception {
        String scheme = h.query.get("scheme");
        String view = h.query.get("view");
        if (scheme != null && view != null && (h.query.containsKey("code") || h.query.containsKey("error"))) {
            StringBuilder q = new StringBuilder();
            for (Map.Entry<String, String> e : h.query.entrySet()) {
                if (e.getKey().equals("scheme") || e.getKey().equals("view") || e.getKey().equals("package")) continue;
                q.append(q.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(Http.encodeQuery(e.getValue()));
            }
            h.redirect(scheme + "://" + view + q);
            return;
        }
        h.send(200, "text/html; charset=utf-8", "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    static String s256(String verifier) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
    }
}
