/*
 * Stand-in for the game's web server: the API the app calls (user creation, OAuth token issue,
 * version check, device registration, purchase report) on the JDK's HTTP server, listening on
 * this machine where the app's API_TEST_URL points. The pages the WebView loads are not served.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    /** User name to password. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** Registered GCM registration id to user name. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Order ids of the purchases reported so far. */
    public final Set<String> orders = ConcurrentHashMap.newKeySet();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;
    private volatile String version = "1.0";
    private volatile boolean maintenance;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates a user with generated credentials: {"id", "username", "password"}. */
    public JSONObject createUser() throws JSONException {
        int id = ids.incrementAndGet();
        String userName = "user" + id;
        String password = UUID.randomUUID().toString();
        users.put(userName, password);
        return new JSONObject().put("id", id).put("username", userName).put("password", password);
    }

    /** Access tokens given so far stop working; with refreshTokensToo, refresh tokens as well. */
    public void expireTokens(boolean refreshTokensToo) {
        accessTokens.clear();
        if (refreshTokensToo) {
            refreshTokens.clear();
        }
    }

    /** The app version that the version check requires. */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)));
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            switch (exchange.getRequestURI().getPath()) {
            case "/api/user/create":
                reply = createUser();
                break;
            case "/api/token/issue":
                String userName = null;
                if ("password".equals(params.get("grant_type"))) {
                    userName = passwordUser(params.get("username"), params.get("password"));
                } else if ("refresh_token".equals(params.get("grant_type"))) {
                    userName = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
                }
                if (userName == null) {
                    status = 400;
                    reply.put("error", "invalid_grant");
                } else {
                    reply = issueToken(userName);
                }
                break;
            case "/api/version/check":
                if (maintenance) {
                    status = 503;
                } else {
                    reply.put("result", compareVersions(params.get("version"), version) >= 0);
                }
                break;
            case "/api/device/register":
                boolean known = users.containsKey(String.valueOf(params.get("username")));
                if (known) {
                    devices.put(params.get("registrationId"), params.get("username"));
                }
                reply.put("result", known);
                break;
            case "/api/googleplay/purchase":
                if (!accessTokens.containsKey(String.valueOf(params.get("access_token")))) {
                    status = 401;
                    reply.put("error", "expired_token");
                } else {
                    String orderId = new JSONObject(params.get("purchaseData")).getString("orderId");
                    reply.put("result", orders.add(orderId));
                }
                break;
            default:
                status = 404;
                reply.put("error", "not_found");
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String passwordUser(String userName, String password) {
        return password != null && password.equals(users.get(String.valueOf(userName)))
                ? userName : null;
    }

    private JSONObject issueToken(String userName) throws JSONException {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, userName);
        refreshTokens.put(refreshToken, userName);
        return new JSONObject().put("token_type", "bearer").put("access_token", accessToken)
                .put("expires_in", 3600).put("refresh_token", refreshToken);
    }

    /** Compares dotted version numbers such as "1.0" and "1.2.1" part by part. */
    private static int compareVersions(String left, String right) {
        String[] a = String.valueOf(left).split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
