// Stand-in for the Finca backend, which cannot be had here. It answers every FincaApiService call
// from in-memory state, keeps the request bodies it got, and serves files from a folder.
package finca.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class BackendServer {
    private static final String CREATE = "api/ApplicationInstall/Create";
    private static final String USER = "api/ApplicationInstall/UpdateUser";
    private static final String NOTIFICATIONS = "api/Notification/Sync";
    /** The calls other than create; each is taken only for a known install. */
    private static final List<String> UPDATES = Arrays.asList(
            "api/ApplicationInstall/Update", USER, "api/ApplicationInstall/UpdateToken",
            "api/ApplicationInstall/UpdateIntroductionData", "api/ApplicationInstall/UpdateCampaignData",
            "api/ApplicationInstall/UpdateGoogleReferrerData", "api/ApplicationInstall/UpdateBroadcastReferrerData",
            "api/DeepLinkClick/Sync", NOTIFICATIONS);

    private final HttpServer server;
    private final File filesDir;
    private final Set<String> installs = new HashSet<>();
    private final Map<String, List<String>> received = new HashMap<>();

    private BackendServer(File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 at a free port; GET /files/NAME serves filesDir/NAME. */
    public static BackendServer start(File filesDir) throws IOException {
        return new BackendServer(filesDir);
    }

    /** Like "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every body POSTed to path (e.g. "api/Notification/Sync"), accepted or not, in order. */
    public synchronized List<String> received(String path) {
        List<String> bodies = received.get(path.startsWith("/") ? path.substring(1) : path);
        return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
    }

    /** Forgets all installs and received bodies. */
    public synchronized void reset() {
        installs.clear();
        received.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("files/")) {
                File file = new File(filesDir, path.substring("files/".length()));
                boolean inFolder = filesDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
                if (inFolder && file.isFile())
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, null, null);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 404, null, null);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject reply = new JsonObject();
            int code = answer(path, read(exchange.getRequestBody()), auth, reply);
            send(exchange, code, "application/json",
                    reply.size() == 0 ? null : reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Applies one API call to the state; returns the status and fills reply with the answer. */
    private synchronized int answer(String path, String body, String auth, JsonObject reply) {
        List<String> bodies = received.get(path);
        if (bodies == null)
            received.put(path, bodies = new ArrayList<>());
        bodies.add(body);

        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return 400;
        }
        String key = deviceKey(json);

        if (path.equals(CREATE)) {
            if (key == null)
                return 400;
            installs.add(key);
            reply.addProperty("deviceUniqueKey", key);
            return 200;
        }
        if (!UPDATES.contains(path))
            return 404;
        if (path.equals(USER) && (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()))
            return 401;
        if (key == null || !installs.contains(key))
            return 404;
        if (path.equals(NOTIFICATIONS)) {
            JsonElement notifications = json.get("Notifications");
            reply.addProperty("count", notifications != null && notifications.isJsonArray()
                    ? notifications.getAsJsonArray().size() : 0);
        }
        return 200;
    }

    /** The request's device key, whatever the casing of its field name; null when absent or empty. */
    private static String deviceKey(JsonObject json) {
        for (Entry<String, JsonElement> field : json.entrySet()) {
            JsonElement value = field.getValue();
            if (field.getKey().equalsIgnoreCase("deviceUniqueKey") && value.isJsonPrimitive()
                    && !value.getAsString().isEmpty())
                return value.getAsString();
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            exchange.getResponseBody().write(body);
    }
}
