package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's web pages, which are not rebuilt: plain pages for those the SDK
 * opens in its dialogs and dashboard: the friend picker, the friend request sender, the share
 * page, the upgrade page, the documents and the bank page, and the community button's badge.
 * Taking the upgrade raises the signed-in user's grade to the one asked for. A page answers the SDK through links to "ngcore:///…" addresses, as the SDK's
 * web view clients read them; the signed-in user comes from the SDK's session cookie.
 */
final class Pages {

    private static final String CLOSE = "<p><a href=\"ngcore:///dismiss_window\">Close</a></p>";

    private final PlatformServer server;
    private final JSONObject badges;

    Pages(PlatformServer server) throws IOException, JSONException {
        this.server = server;
        this.badges = new JSONObject(server.readText("badges.json"));
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + PlatformServer.html(href) + "\">" + PlatformServer.html(text) + "</a></p>";
    }

    /**
     * Serves the page of the path; false when there is none.
     */
    boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        String me = server.cookieUser(exchange);
        String html;
        switch (path) {
            case "/_pf_sdk_pick_friend_list":
                html = friendPicker(me, Integer.parseInt(query.get("maxFriendsToSelect")));
                break;
            case "/_pf_friend_request_sender":
                String ids = query.get("user_ids");
                html = PlatformServer.page("Friend request", "<p>To: " + PlatformServer.html(ids) + "</p>"
                        + link("ngcore:///friend_request_sent?user_ids=" + PlatformServer.encode(ids), "Send") + CLOSE);
                break;
            case "/_pf_share_message":
                html = PlatformServer.page("Share", "<p>" + PlatformServer.html(query.get("title")) + "</p><p>"
                        + PlatformServer.html(query.get("message")) + "</p>"
                        + link("ngcore:///share_message_sent", "Send") + CLOSE);
                break;
            case "/_quick_upgrade_sdk_pf":
                html = PlatformServer.page("Upgrade to grade " + query.get("specified_grade"), ""
                        + link("/_quick_upgrade_sdk_pf_submit?specified_grade=" + PlatformServer.encode(query.get("specified_grade")), "Upgrade")
                        + link("ngcore:///upgrade_callback?status=cancel", "Not now"));
                break;
            case "/_quick_upgrade_sdk_pf_submit":
                if (me == null) {
                    html = PlatformServer.page("Upgrade", "<p>Please sign in.</p>" + CLOSE);
                    break;
                }
                JSONObject user = server.rpc.user(me);
                synchronized (server.rpc) {
                    user.put("grade", Math.max(user.getInt("grade"), Integer.parseInt(query.get("specified_grade"))));
                }
                PlatformServer.redirect(exchange, "ngcore:///upgrade_callback?status=success");
                return true;
            case "/_sdk_page_redirect":
                PlatformServer.redirect(exchange, query.get("path") + "?app_id=" + PlatformServer.encode(query.get("app_id")));
                return true;
            case "/thisgame/tokushoho":
            case "/thisgame/agreement":
            case "/thisgame/inquiry":
            case "/thisgame/user_verification":
            case "/kiyaku/index_light_fr.html":
            case "/kiyaku/agreement_fr.html":
                html = PlatformServer.page("Document " + path, "<p>The text of " + PlatformServer.html(path) + ".</p>" + CLOSE);
                break;
            case "/_sdk_bank":
                html = PlatformServer.page("Coins", (me == null ? "<p>Please sign in.</p>"
                        : "<p>Balance: " + server.rpc.bank.balance(me) + " coins</p>") + CLOSE);
                break;
            case "/_get_community_button_badge":
                JSONObject result = new JSONObject().put("badge", badges.optInt(query.get("uid")));
                PlatformServer.respond(exchange, 200, "application/json", new JSONObject().put("result", result).toString());
                return true;
            default:
                return false;
        }
        PlatformServer.respond(exchange, 200, "text/html", html);
        return true;
    }

    /**
     * The user's friends, each to pick alone, all of them (up to the maximum) to pick together, and
     * the friends without the game to invite.
     */
    private String friendPicker(String me, int max) throws JSONException {
        if (me == null) {
            return PlatformServer.page("Pick friends", "<p>Please sign in.</p>" + CLOSE);
        }
        JSONArray friends = server.rpc.user(me).getJSONArray("friends");
        StringBuilder body = new StringBuilder();
        StringBuilder picked = new StringBuilder();
        StringBuilder invited = new StringBuilder();
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = server.rpc.user(friends.getString(i));
            body.append(link("ngcore:///users_picked?user_list=" + friend.getString("id"), "Pick " + friend.getString("nickname")));
            if (i < max) {
                picked.append(picked.length() == 0 ? "" : ",").append(friend.getString("id"));
            }
            if (!friend.optBoolean("hasApp")) {
                invited.append(invited.length() == 0 ? "" : ",").append(friend.getString("id"));
            }
        }
        body.append(link("ngcore:///users_picked?user_list=" + PlatformServer.encode(picked.toString()), "Pick all"));
        if (invited.length() > 0) {
            body.append(link("ngcore:///invitation_sent?inv_list=" + PlatformServer.encode(invited.toString()), "Invite the others"));
        }
        return PlatformServer.page("Pick friends", body + CLOSE);
    }
}
