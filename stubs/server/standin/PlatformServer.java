package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's server, which can't be had: one small program on loopback that
 * speaks the protocol the SDK's code speaks. It serves the JSON-RPC endpoint (/api), the sign-in
 * page and the other pages the SDK opens, with in-memory state seeded from the data files in
 * stubs/server/data. Run: java standin.PlatformServer <port> [data dir].
 */
public final class PlatformServer {

    private final HttpServer http;
    final File dataDir;
    final Rpc rpc;
    private final Pages pages;
    private final Tracking tracking = new Tracking();
    private final Collector collector = new Collector();
    /** Sessions by OAuth token: the user id and the token secret. */
    final Map<String, String[]> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        PlatformServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort());
    }

    public static PlatformServer start(int port, File dataDir) throws IOException, JSONException {
        return new PlatformServer(port, dataDir);
    }

    private PlatformServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.rpc = new Rpc(this);
        this.pages = new Pages(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", "Internal error: " + e);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    JSONArray readData(String name) throws IOException, JSONException {
        return new JSONArray(readText(name));
    }

    String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/api":
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                respond(exchange, 200, "application/json", rpc.handle(body, signer(exchange, body)));
                break;
            case "/_sdk_login":
                respond(exchange, 200, "text/html", page("Sign in",
                        "<form action=\"/_sdk_login_submit\">"
                        + "<input type=\"hidden\" name=\"app_id\" value=\"" + html(query.get("app_id")) + "\">"
                        + "<p>Login ID <input name=\"login_id\" value=\"" + html(query.get("email")) + "\"></p>"
                        + "<p>Password <input type=\"password\" name=\"password\"></p>"
                        + "<p><button type=\"submit\">Sign in</button></p></form>"
                        + "<p><a href=\"ngcore:///dismiss_window\">Cancel</a></p>"));
                break;
            case "/pipes/r.2/bulk_record_stats": case "/pipes/collector":
                collector.handle(exchange);
                break;
            case "/_xpromo_show_iconlist": case "/_xpromo_show_popup": case "/_xpromo_show_offerwall":
                rpc.ads.page(exchange, path, query);
                break;
            case "/tracking":
                tracking.handle(exchange);
                break;
            case "/_sdk_login_submit":
                redirect(exchange, signIn(query.get("login_id"), query.get("password")));
                break;
            default:
                if (!pages.handle(exchange, path, query)) {
                    respond(exchange, 404, "text/plain", "Not found: " + path);
                }
        }
    }

    /**
     * Checks the login id and password against the users; a new session answers with its token
     * and secret, in the ngcore:///login address the SDK's sign-in dialog reads.
     */
    private String signIn(String loginId, String password) throws JSONException {
        JSONObject user = rpc.userByLoginId(loginId);
        if (user == null || !user.getString("password").equals(password)) {
            return "ngcore:///login?error_code=401&error=" + encode("Invalid login ID or password");
        }
        String token = newToken();
        String secret = newToken();
        synchronized (sessions) {
            sessions.put(token, new String[] {user.getString("id"), secret});
        }
        return "ngcore:///login?user_id=" + user.getString("id") + "&oauth_token=" + token + "&oauth_token_secret=" + secret;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The signed-in user of a token, or null.
     */
    String sessionOf(String token) {
        synchronized (sessions) {
            String[] session = (token == null) ? null : sessions.get(token);
            return (session == null) ? null : session[0];
        }
    }

    /**
     * Checks the request's OAuth 1 signature (HMAC-SHA1 over the method, the URL and the sorted
     * oauth parameters, with the body hash) with the app's consumer secret and the session's token
     * secret. Returns the signed-in user ("" for a valid request without a session) and the app's
     * id, or null when the request is not signed by a known app.
     */
    private String[] signer(HttpExchange exchange, String body) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        TreeMap<String, String> params = new TreeMap<>();
        for (String part : header.substring(6).split(",")) {
            String[] pair = part.trim().split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1].replace("\"", "") : "");
        }
        String signature = URLDecoder.decode(String.valueOf(params.remove("oauth_signature")), "UTF-8");
        JSONObject app = rpc.app(URLDecoder.decode(String.valueOf(params.get("oauth_consumer_key")), "UTF-8"));
        String consumerSecret = (app == null) ? null : app.getString("consumerSecret");
        String token = URLDecoder.decode(String.valueOf(params.get("oauth_token")), "UTF-8");
        String[] session;
        synchronized (sessions) {
            session = sessions.get(token);
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        String bodyHash = Base64.getEncoder().encodeToString(sha1.digest(body.getBytes(StandardCharsets.UTF_8)));
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            pairs.append(pairs.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        String query = exchange.getRequestURI().getRawQuery();
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query);
        String base = percent(exchange.getRequestMethod()) + "&" + percent(url) + "&" + percent(pairs.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((consumerSecret + "&" + (session == null ? "" : session[1])).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        if (consumerSecret == null || !expected.equals(signature)
                || !bodyHash.equals(URLDecoder.decode(String.valueOf(params.get("oauth_body_hash")), "UTF-8"))) {
            return null;
        }
        return new String[] {(session == null) ? "" : session[0], app.getString("appId")};
    }

    /**
     * The session a web page request carries in the SDK's cookie, or null.
     */
    String cookieUser(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("ralnevan_token")) {
                    return sessionOf(pair[1]);
                }
            }
        }
        return null;
    }

    // HTTP helpers
    // ////////////////////////////////////////////////////////////////////////////
    static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return query;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        respond(exchange, 302, "text/plain", location);
    }

    static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h3>"
                + html(title) + "</h3>" + body + "</body></html>";
    }

    static String html(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** OAuth's percent-encoding (RFC 3986): a space is "%20", "*" is "%2A", "~" stays. */
    static String percent(String text) {
        return encode(text).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
