/*
 * The constructor loads the data file and starts the server on a port that the system picks, so
 * baseUrl is only known after it. Each request then goes through handle. It looks up the whole
 * Cookie header in the session map that login fills, parses the urlencoded form body, and picks
 * the answer by path. It sets success to "1" only when the chosen error is empty. stop ends the
 * server at once.
 */
package teltetro.yemoney.net.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on loopback that
 * answers the app's android/* requests from the clients, the api key and the ads in its data file
 * (stubs/backend.json). Every reply is a JSON object with "success" and "error" strings. The login
 * opens a session, kept in a cookie, that tells the server which client the later requests are for.
 */
public class BackendStandIn {
    private static final String NO_SESSION = "انتهت الجلسة، من فضلك سجل الدخول مجدداً";
    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    private final HttpServer server;

    public BackendStandIn(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android/", this::handle);
        server.start();
    }

    /** The URL that the app's AppUtils.baseUrl is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String session = exchange.getRequestHeaders().getFirst("Cookie");
        JSONObject client = session == null ? null : sessions.get(session);
        JSONObject reply = new JSONObject();
        String error;
        try {
            Map<String, String> form = readForm(exchange);
            switch (exchange.getRequestURI().getPath()) {
                case "/android/login":
                    error = login(form, reply, exchange);
                    break;
                case "/android/getreportcuts":
                    error = client == null ? NO_SESSION : "";
                    if (client != null) {
                        JSONObject report = client.getJSONObject("report");
                        for (Iterator<String> figures = report.keys(); figures.hasNext(); ) {
                            String figure = figures.next();
                            reply.put(figure, report.getString(figure));
                        }
                    }
                    break;
                case "/android/getAds":
                    error = "";
                    reply.put("data", data.getJSONArray("ads"));
                    break;
                case "/android/getrad":
                    error = client == null ? NO_SESSION : "";
                    reply.put("rad", client == null ? "" : client.getString("rad"));
                    break;
                case "/android/logout":
                    error = "";
                    if (session != null) {
                        sessions.remove(session);
                    }
                    break;
                default:
                    error = "طلب غير معروف";
            }
            reply.put("success", error.equals("") ? "1" : "");
            reply.put("error", error);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String login(Map<String, String> form, JSONObject reply, HttpExchange exchange) throws JSONException {
        if (!data.getString("key").equals(form.get("key"))) {
            return "مفتاح التطبيق غير صحيح";
        }
        JSONArray clients = data.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            if (client.getString("login").equals(form.get("clientlogin"))) {
                if (!client.getString("pass").equals(form.get("clientpass"))) {
                    return "كلمة المرور غير صحيحة";
                }
                String session = "SESSION=" + UUID.randomUUID();
                sessions.put(session, client);
                exchange.getResponseHeaders().set("Set-Cookie", session + "; Path=/; HttpOnly");
                reply.put("client_id", client.getString("client_id"));
                reply.put("client_name", client.getString("client_name"));
                return "";
            }
        }
        return "اسم الدخول غير موجود";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        try (Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8")) {
            String body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }
}
