package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the platform's analytics collector, for the SDK's event reporter (NgPipesSender):
 * POST /pipes/r.2/bulk_record_stats takes a batch of JSON events, one a line (CRLF-separated),
 * keeps them and answers {"success":true}; GET on the same path reports what it holds
 * ({"batches": n, "refused": n, "events": [...]}, one event a line).
 * /pipes/collector?answer=down|refuse|ok sets how later batches are answered, for runs that show a
 * collector that is down (503) or one that does not signal success (200 {"success":false}); a
 * batch answered either way is not kept.
 */
final class Collector {

    private final JSONArray events = new JSONArray();
    private int batches = 0;
    private int refused = 0;
    private String answer = "ok";

    void handle(HttpExchange exchange) throws IOException, JSONException {
        if (exchange.getRequestURI().getPath().equals("/pipes/collector")) {
            String asked = PlatformServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("answer");
            if (!"down".equals(asked) && !"refuse".equals(asked) && !"ok".equals(asked)) {
                PlatformServer.respond(exchange, 400, "text/plain", "answer: down, refuse or ok");
                return;
            }
            synchronized (this) {
                answer = asked;
            }
            PlatformServer.respond(exchange, 200, "text/plain", "collector answers: " + asked);
        } else if (!exchange.getRequestMethod().equals("POST")) {
            StringBuilder held = new StringBuilder();
            synchronized (this) {
                held.append("{\"batches\":").append(batches).append(",\"refused\":").append(refused).append(",\"events\":[");
                for (int i = 0; i < events.length(); i++) {
                    held.append(i == 0 ? "\n" : ",\n").append(events.get(i));
                }
            }
            PlatformServer.respond(exchange, 200, "application/json", held.append("]}").toString());
        } else {
            record(exchange);
        }
    }

    private synchronized void record(HttpExchange exchange) throws IOException {
        if (answer.equals("down")) {
            PlatformServer.respond(exchange, 503, "text/plain", "Service Unavailable");
            return;
        }
        String body = new String(PlatformServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONArray batch = new JSONArray();
        try {
            for (String line : body.split("\r\n")) {
                if (!line.isEmpty()) {
                    batch.put(new JSONObject(line));
                }
            }
        } catch (JSONException e) {
            PlatformServer.respond(exchange, 400, "application/json", "{\"success\":false,\"error\":\"Not a JSON event a line\"}");
            return;
        }
        if (answer.equals("refuse")) {
            refused++;
            PlatformServer.respond(exchange, 200, "application/json", "{\"success\":false}");
            return;
        }
        batches++;
        for (int i = 0; i < batch.length(); i++) {
            events.put(batch.opt(i));
        }
        PlatformServer.respond(exchange, 200, "application/json", "{\"success\":true}");
    }
}
