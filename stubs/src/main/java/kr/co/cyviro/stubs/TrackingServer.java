/*
 * Stand-in for the tracking server that the SDK posts to (the app key's trkHost). It serves the four
 * paths the SDK uses on 127.0.0.1, keeps in memory what it decodes, answers only from what it has
 * kept, and prints each exchange decoded. Tests run it in-process and read what it kept through the
 * getters; main runs it alone: java kr.co.cyviro.stubs.TrackingServer port [documentLimit]
 */
package kr.co.cyviro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

public class TrackingServer {
    private final int requestedPort;
    private final int documentLimit;
    private HttpServer server;

    private final List<JSONObject> documents = new ArrayList<JSONObject>();
    private final Map<String, Integer> documentCounts = new HashMap<String, Integer>();
    private final Map<String, String> visitNewTimes = new HashMap<String, String>();
    private final List<JSONObject> retentions = new ArrayList<JSONObject>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();

    /**
     * @param port          0 takes an ephemeral port
     * @param documentLimit documents kept per app key before the traffic-limit check answers "true"
     */
    public TrackingServer(int port, int documentLimit) {
        this.requestedPort = port;
        this.documentLimit = documentLimit;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/InsightTrk/sendDocument.json", new Handler());
        server.createContext("/InsightTrk/trafficLimitCheck.json", new Handler());
        server.createContext("/InsightTrk/retention.json", new Handler());
        server.createContext("/InsightTrk/mobileDeviceInfoSave.json", new Handler());
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getHost() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized List<JSONObject> getDocuments() {
        return new ArrayList<JSONObject>(documents);
    }

    public synchronized List<JSONObject> getRetentions() {
        return new ArrayList<JSONObject>(retentions);
    }

    public synchronized Map<String, Map<String, String>> getDevices() {
        return new LinkedHashMap<String, Map<String, String>>(devices);
    }

    /** zlib-inflate, URL-decode (UTF-8), parse as JSON; throws on anything else. */
    static JSONObject decode(byte[] body) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int length = inflater.inflate(buffer);
            if (length == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new IOException("truncated or empty zlib body");
            }
            out.write(buffer, 0, length);
        }
        inflater.end();
        return new JSONObject(URLDecoder.decode(new String(out.toByteArray(), "US-ASCII"), "UTF-8"));
    }

    synchronized String document(JSONObject document) throws Exception {
        JSONObject session = document.optJSONObject("TYPE_SESSION");
        if (session == null) {
            return "{\"RESPONSE_CODE\":\"RES400\"}";
        }
        documents.add(document);
        String ak = session.optString("ak");
        Integer count = documentCounts.get(ak);
        documentCounts.put(ak, count == null ? 1 : count + 1);
        String sid = session.optString("sid");
        if ("Y".equals(session.optString("visitNew")) && !visitNewTimes.containsKey(sid)) {
            visitNewTimes.put(sid, String.valueOf(System.currentTimeMillis()));
        }
        String visitNewServerTime = visitNewTimes.containsKey(sid) ? visitNewTimes.get(sid) : "";
        return new JSONObject().put("RESPONSE_CODE", "RES001").put("visitNewServerTime", visitNewServerTime).toString();
    }

    synchronized String trafficLimit(JSONObject check) {
        Integer count = documentCounts.get(check.optString("ak"));
        boolean exceeded = (count == null ? 0 : count) >= documentLimit;
        return "{\"RESPONSE_CODE\":\"RES001\",\"RESPONSE_MSG\":\"" + exceeded + "\"}";
    }

    synchronized String retention(JSONObject retention) {
        String day = retention.optString("retentionDate");
        if (!day.matches("\\d{8}")) {
            return "{\"RESPONSE_CODE\":\"RES400\"}";
        }
        // Each request keeps its install (ak, uuid) with its day.
        retentions.add(retention);
        return "{\"RESPONSE_CODE\":\"RES001\"}";
    }

    /** Form fields split on '&' then on the first '='; values are kept raw, as the SDK sends them. */
    synchronized String device(String form) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String token = fields.get("token");
        if (token == null || token.length() == 0) {
            return "RES400 token is empty";
        }
        devices.put(token, fields);
        return "RES001";
    }

    /** Decodes the body, answers from what the server keeps (RES400 when it cannot decode), prints both. */
    class Handler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String shown;
            String answer;
            try {
                if (path.endsWith("/mobileDeviceInfoSave.json")) {
                    shown = new String(body, "UTF-8");
                    answer = device(shown);
                } else {
                    JSONObject json = decode(body);
                    shown = json.toString();
                    if (path.endsWith("/sendDocument.json")) {
                        answer = document(json);
                    } else if (path.endsWith("/trafficLimitCheck.json")) {
                        answer = trafficLimit(json);
                    } else {
                        answer = retention(json);
                    }
                }
            } catch (Exception e) {
                shown = body.length + " bytes that do not decode (" + e + ")";
                answer = "{\"RESPONSE_CODE\":\"RES400\"}";
            }
            System.out.println("[TrackingServer] " + exchange.getRequestMethod() + " " + path + "\n  <- " + shown + "\n  -> " + answer);
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type",
                    answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int limit = args.length > 1 ? Integer.parseInt(args[1]) : Integer.MAX_VALUE;
        TrackingServer trackingServer = new TrackingServer(port, limit);
        trackingServer.start();
        System.out.println("[TrackingServer] listening on " + trackingServer.getHost() + " (document limit " + limit + ")");
    }
}
