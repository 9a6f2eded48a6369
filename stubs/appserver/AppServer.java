/*
 * Serves on loopback for tests to aim the app's URLs at. Port 0 picks a free port, which baseUrl()
 * reports. tokenOf and notificationStatus read back the last value stored, and a later
 * registration for the same device replaces the earlier token.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small working replacement for the app's server (Config.BASE_URL), which can't be had here. It
 * serves v3/register.php (device_id, token) and v3/update.php (device_id, notification_id 1 or 2,
 * notification_status 0 or 1) on loopback, keeps what it is sent in memory, and answers
 * {"code","message"}: "1" on success, "0" with the reason on a missing or bad field.
 * Start it with: java -cp target/classes appserver.AppServer [port]
 */
public class AppServer {

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> notifications = new ConcurrentHashMap<>();

    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/register.php", exchange -> answer(exchange, register(form(exchange))));
        server.createContext("/v3/update.php", exchange -> answer(exchange, update(form(exchange))));
        server.start();
    }

    /** The address to put in Config.BASE_URL, ending in a slash. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public String tokenOf(String deviceId) {
        return tokens.get(deviceId);
    }

    public Integer notificationStatus(String deviceId, int notificationId) {
        return notifications.get(deviceId + "/" + notificationId);
    }

    private String[] register(Map<String, String> form) {
        String deviceId = form.get("device_id");
        String token = form.get("token");
        if (deviceId == null || deviceId.isEmpty()) {
            return new String[]{"0", "Missing device_id"};
        }
        if (token == null || token.isEmpty()) {
            return new String[]{"0", "Missing token"};
        }
        tokens.put(deviceId, token);
        return new String[]{"1", "Device registered"};
    }

    private String[] update(Map<String, String> form) {
        String deviceId = form.get("device_id");
        String id = form.get("notification_id");
        String status = form.get("notification_status");
        if (deviceId == null || deviceId.isEmpty()) {
            return new String[]{"0", "Missing device_id"};
        }
        if (!"1".equals(id) && !"2".equals(id)) {
            return new String[]{"0", "Bad notification_id"};
        }
        if (!"0".equals(status) && !"1".equals(status)) {
            return new String[]{"0", "Bad notification_status"};
        }
        notifications.put(deviceId + "/" + id, Integer.valueOf(status));
        return new String[]{"1", ("1".equals(id) ? "Holiday" : "Promotion") + " notifications turned "
                + ("1".equals(status) ? "on" : "off")};
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String[] codeAndMessage) throws IOException {
        byte[] json = ("{\"code\":\"" + codeAndMessage[0] + "\",\"message\":\"" + codeAndMessage[1] + "\"}")
                .getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server replacement at " + server.baseUrl());
    }
}
