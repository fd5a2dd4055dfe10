package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the portal's REST server (stubs/, not the portal): an HTTP server on 127.0.0.1.
 * signIn plays the portal's login page and issues a token; person/@me/@self answers for a token it
 * issued (401 otherwise), app_use registers the app's use, image keeps an uploaded image. A request
 * whose sdkversion header is older than the minimum gets 412. Each request's parameters are kept.
 * The SDK is pointed at it with the system property bsmo.rest.base set to baseUrl().
 */
public class PortalServer {

    private final HttpServer server;
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<>();
    private volatile String minimumSdkVersion = "0";

    private PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rest/wapi/", this::handle);
        server.start();
    }

    public static PortalServer start() throws IOException {
        return new PortalServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Signs a new user in, as the portal's login page does, and returns the access token. */
    public String signIn(String nickname) {
        String token = UUID.randomUUID().toString();
        users.put(token, new String[] {String.valueOf(1000 + users.size() + 1), nickname});
        return token;
    }

    /** The user id that a token was issued to. */
    public String userId(String token) {
        return users.get(token)[0];
    }

    public void setMinimumSdkVersion(String version) {
        minimumSdkVersion = version;
    }

    /** The parameters of each request to a path such as "rest/wapi/app_use/", in order. */
    public List<Map<String, String>> requests(String path) {
        return requests.getOrDefault("/" + path, Collections.emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(params);
        String[] user = users.get(String.valueOf(params.get("accessToken")));
        try {
            if (olderThan(exchange.getRequestHeaders().getFirst("sdkversion"), minimumSdkVersion)) {
                answer(exchange, 412, new JSONObject().put("error", "sdk version up required"));
            } else if (user == null) {
                answer(exchange, 401, new JSONObject().put("error", "invalid access token"));
            } else if (path.equals("/rest/wapi/person/@me/@self/")) {
                answer(exchange, 200, entry(new JSONObject().put("id", user[0]).put("nickname", user[1])));
            } else if (path.equals("/rest/wapi/app_use/")) {
                answer(exchange, 200, entry(new JSONObject().put("id", user[0]).put("option", params.get("option"))));
            } else if (path.equals("/rest/wapi/image/")) {
                int size = Base64.getDecoder().decode(params.getOrDefault("image", "")).length;
                answer(exchange, 200, entry(new JSONObject().put("id", user[0]).put("size", size)));
            } else {
                answer(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer(exchange, 400, new JSONObject());
        }
    }

    private static JSONObject entry(JSONObject item) throws JSONException {
        return new JSONObject().put("entry", item);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static boolean olderThan(String version, String minimum) {
        String[] a = String.valueOf(version).split("\\.");
        String[] b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseInt(a[i]) : 0;
            int y = i < b.length ? parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int parseInt(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
