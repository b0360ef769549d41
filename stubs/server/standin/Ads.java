package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's cross-promotion ads, whose ad network is not rebuilt: plain pages
 * of a few icon links a frame, each link a store page of another game, and the custom events
 * games report.
 *   GET /_xpromo_show_iconlist?frame_id=N        the icon list of frame N (a row of links)
 *   GET /_xpromo_show_popup?frame_id=N&extra_param=…, /_xpromo_show_offerwall?…
 *                                                 a full-screen page of links with a close link
 *                                                 (ngcore:///dismiss_window)
 *   JSON-RPC app.fireCustomEvent {appId, duid, eventId}
 *                                                 keeps the event for the app and device and
 *                                                 prints it; an empty eventId is refused (400)
 * "@app" is the app of the signed request; the event is kept under its id.
 */
final class Ads {

    /** Event ids by app and device ("app <appId>, device <duid>"). */
    private final Map<String, List<String>> events = new HashMap<>();

    void page(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String frame = query.get("frame_id");
        StringBuilder links = new StringBuilder();
        int count = path.endsWith("_iconlist") ? 3 : path.endsWith("_popup") ? 1 : 4;
        for (int i = 1; i <= count; i++) {
            String game = "com.example.xpromo.frame" + frame + ".game" + i;
            String href = (i % 2 == 1) ? "market://details?id=" + game : "http://play.google.com/store/apps/details?id=" + game;
            links.append("<a href=\"").append(PlatformServer.html(href)).append("\">Game ").append(frame).append('-').append(i)
                    .append("</a> ");
        }
        if (!path.endsWith("_iconlist")) {
            links.append("<p>").append(PlatformServer.html(query.get("extra_param"))).append("</p>")
                    .append("<p><a href=\"ngcore:///dismiss_window\">Close</a></p>");
        }
        PlatformServer.respond(exchange, 200, "text/html", PlatformServer.page("Ads " + path.substring(14) + " " + frame,
                links.toString()));
    }

    /**
     * Answers app.fireCustomEvent, or null for another method.
     */
    JSONObject call(String method, JSONObject params, String me) throws Rpc.Failure, JSONException {
        if (!method.equals("app.fireCustomEvent")) {
            return null;
        }
        String eventId = params.optString("eventId");
        if (eventId.isEmpty()) {
            throw new Rpc.Failure(400, "eventId has no content.");
        }
        String key = "app " + params.optString("appId") + ", device " + params.optString("duid");
        int kept;
        synchronized (events) {
            if (!events.containsKey(key)) {
                events.put(key, new ArrayList<String>());
            }
            events.get(key).add(eventId);
            kept = events.get(key).size();
        }
        System.out.println("stand-in server: custom event \"" + eventId + "\" kept for " + key + " (" + kept + " from it)");
        return new JSONObject();
    }
}
