package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracking receiver of the stand-in server, for the tracking library (jp.co.ad.tracking):
 * POST /tracking takes a form of "record" fields, one record's CSV line each, and keeps them;
 * a post without one is refused with 400. GET /tracking reports the records kept, one line each.
 */
final class Tracking {

    private final List<String> records = new ArrayList<>();

    void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            synchronized (records) {
                PlatformServer.respond(exchange, 200, "text/plain", String.join("\n", records));
            }
            return;
        }
        List<String> posted = new ArrayList<>();
        String body = new String(PlatformServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("record")) {
                posted.add(URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        if (posted.isEmpty()) {
            PlatformServer.respond(exchange, 400, "text/plain", "No record");
            return;
        }
        synchronized (records) {
            records.addAll(posted);
        }
        PlatformServer.respond(exchange, 200, "text/plain", "OK");
    }
}
