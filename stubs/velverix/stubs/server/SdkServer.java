/*
 * Stands in for the SDK's servers (api.sdkcore.example, api.campaigns.example and
 * cdn.campaign.example) in tests. It listens on 127.0.0.1:443; the test settings map the host
 * names to loopback (jdk.net.hosts.file) and trust its certificate (javax.net.ssl.trustStore).
 */
package velverix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every url the SDK calls. Initialize registers a device: without a non-empty app_key it
 * answers 400 {"result":"Failed"}, otherwise 200 with a user id assigned once per device_id.
 * Events, device, combine and bulkResponse requests are kept as decoded parameter maps; events,
 * device and bulkResponse get 200 with no body, combine gets the campaigns, at-risk and funnel
 * campaigns and settings set by the test. The CDN host serves the files of the folder given (404
 * when missing). The key store is the file named by javax.net.ssl.trustStore, which holds the
 * server's own key.
 */
public class SdkServer {
    private final File cdnFolder;
    private HttpsServer server;
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private JSONArray campaigns = new JSONArray();
    private JSONArray atRisk = new JSONArray();
    private JSONArray funnel = new JSONArray();
    private JSONObject settings = new JSONObject();

    public SdkServer(File cdnFolder) {
        this.cdnFolder = cdnFolder;
    }

    /** Starts listening; after stop() it can be started again. */
    public synchronized void start() throws Exception {
        String storePath = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops listening: calls then fail as when the server is unreachable. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized void setCampaigns(JSONArray campaigns) {
        this.campaigns = campaigns;
    }

    public synchronized void setAtRisk(JSONArray atRisk) {
        this.atRisk = atRisk;
    }

    public synchronized void setFunnel(JSONArray funnel) {
        this.funnel = funnel;
    }

    public synchronized void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public List<Map<String, String>> getInitializeRequests() {
        return requests("/i/V1/initialize");
    }

    public List<Map<String, String>> getEventRequests() {
        return requests("/i/V1/events");
    }

    public List<Map<String, String>> getDeviceRequests() {
        return requests("/i/V1/device");
    }

    public List<Map<String, String>> getCombineRequests() {
        return requests("/i/V1/campaigns/combine");
    }

    public List<Map<String, String>> getResponseRequests() {
        return requests("/i/V1/campaigns/bulkResponse");
    }

    /** A copy of the parameters received on one path, oldest first. */
    private synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("cdn.campaign.example")) {
                File file = new File(cdnFolder, path);
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else {
                answer(exchange, host, path, parse(exchange.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    /** Keeps the request and answers it; 404 for an unknown url. */
    private synchronized void answer(HttpExchange exchange, String host, String path, Map<String, String> params)
            throws Exception {
        boolean sdkcore = host.equals("api.sdkcore.example");
        boolean campaign = host.equals("api.campaigns.example");
        if (sdkcore && path.equals("/i/V1/initialize")) {
            keep(path, params);
            String appKey = params.get("app_key");
            if (appKey == null || appKey.isEmpty()) {
                send(exchange, 400, "{\"result\":\"Failed\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String deviceId = params.containsKey("device_id") ? params.get("device_id") : "";
            if (!userIds.containsKey(deviceId)) {
                userIds.put(deviceId, UUID.randomUUID().toString());
            }
            send(exchange, 200, new JSONObject().put("result", "Success").put("user_id", userIds.get(deviceId))
                    .toString().getBytes(StandardCharsets.UTF_8));
        } else if (sdkcore && (path.equals("/i/V1/events") || path.equals("/i/V1/device"))
                || campaign && path.equals("/i/V1/campaigns/bulkResponse")) {
            keep(path, params);
            send(exchange, 200, new byte[0]);
        } else if (campaign && path.equals("/i/V1/campaigns/combine")) {
            keep(path, params);
            send(exchange, 200, new JSONObject().put("campaigns", campaigns).put("atrisk", atRisk)
                    .put("funnel", funnel).put("settings", settings).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void keep(String path, Map<String, String> params) {
        List<Map<String, String>> list = requests.get(path);
        if (list == null) {
            list = new ArrayList<>();
            requests.put(path, list);
        }
        list.add(params);
    }

    /** The query string's parameters, URL-decoded; a value that does not decode is kept raw. */
    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
            }
            params.put(name, value);
        }
        return params;
    }
}
