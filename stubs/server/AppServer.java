package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers every address that ServerUrls gives and serves the web app's page at "/", with a
 * button for each call of the app's bridge. App details come from app_details.json beside this
 * file; device settings, interruption events, purchase tokens and paid devices are kept in
 * memory. A device is unpaid unless setSubscribed says otherwise.
 *
 * <p>Run from the project's root: mvn -q compile exec:java -Dexec.mainClass=server.AppServer
 * -Dexec.classpathScope=compile [-Dexec.args=PORT]; the port is 8080 by default.
 */
public class AppServer {
    private final HttpServer http;
    private final JSONObject appDetails;
    private final Map<String, JSONObject> deviceSettings = new ConcurrentHashMap<>();
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> purchaseTokens = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> subscribedDevices = ConcurrentHashMap.newKeySet();

    private AppServer(int port) throws IOException, JSONException {
        appDetails = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/app_details.json")),
                StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static AppServer start(int port) throws IOException, JSONException {
        return new AppServer(port);
    }

    public static void main(String[] args) throws Exception {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The settings that the device gets with its next update: blocked_packages, unfiltered_packages. */
    public void setDeviceSettings(String deviceId, JSONObject settings) {
        deviceSettings.put(deviceId, settings);
    }

    public void setSubscribed(String deviceId, boolean subscribed) {
        if (subscribed) {
            subscribedDevices.add(deviceId);
        } else {
            subscribedDevices.remove(deviceId);
        }
    }

    public List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public List<JSONObject> purchaseTokens() {
        return new ArrayList<>(purchaseTokens);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = exchange.getRequestMethod().equals("POST");
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/":
                    exchange.getResponseHeaders().set("Content-Type", "text/html");
                    reply(exchange, 200, """
                            <html><body><h1>ZenroRel</h1><p>Your accountability dashboard.</p>
                            <button onclick="Android.subscribe()">Subscribe</button>
                            <button onclick="Android.enableFiltering()">Turn filtering on</button>
                            <button onclick="Android.disableFiltering(Date.now() + 3600000, '1 hour',
                                prompt('Why turn filtering off?'))">Turn filtering off for an hour</button>
                            <button onclick="Android.enableLocking()">Turn locking on</button>
                            <button onclick="Android.disableLocking()">Turn locking off</button>
                            <button onclick="Android.allowSamsungBrowserWithoutMonitoring()">Allow the Samsung
                                browser without monitoring</button>
                            </body></html>""");
                    break;
                case "/api/package_names":
                    reply(exchange, 200, appDetails.names().toString());
                    break;
                case "/api/app_details":
                    String packageName = URLDecoder.decode(body.replaceFirst("^package_name=", ""), "UTF-8");
                    reply(exchange, 200, details(packageName).toString());
                    break;
                case "/api/device_update":
                    JSONObject update = new JSONObject(body);
                    String deviceId = update.optString("device_id", UUID.randomUUID().toString());
                    JSONObject settings = deviceSettings.getOrDefault(deviceId, new JSONObject()
                            .put("blocked_packages", new JSONArray()).put("unfiltered_packages", new JSONArray()));
                    reply(exchange, 200, new JSONObject().put("device_id", deviceId).put("settings", settings).toString());
                    break;
                case "/api/interruption_events":
                    if (post) {
                        events.add(new JSONObject(body));
                    }
                    reply(exchange, 200, new JSONArray(events()).toString());
                    break;
                case "/api/purchase_token":
                    JSONObject token = new JSONObject(body);
                    purchaseTokens.add(new JSONObject(token.getString("json")).put("device_id", token.optString("device_id")));
                    reply(exchange, 200, new JSONObject().put("status", "ok").toString());
                    break;
                case "/api/subscription_status":
                    boolean paid = subscribedDevices.contains(new JSONObject(body).optString("device_id"));
                    reply(exchange, 200, new JSONObject().put("status", paid).toString());
                    break;
                default:
                    reply(exchange, 404, "{\"error\": \"not found\"}");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\": \"bad request\"}");
        }
    }

    /** The package's entry, or default states and no name or icon for a package not on file. */
    private JSONObject details(String packageName) throws JSONException {
        JSONObject details = appDetails.optJSONObject(packageName);
        return details != null ? details : new JSONObject()
                .put("app_name", JSONObject.NULL).put("icon_url", JSONObject.NULL)
                .put("default_monitoring_state", "monitored_by_default")
                .put("default_filtering_state", "filtered_by_default")
                .put("expires", 0).put("lacks_icon_or_name", true);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().putIfAbsent("Content-Type", java.util.List.of("application/json"));
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
