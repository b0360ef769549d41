/*
 * Opens one web-based partial-view dialog at a time, choosing the dialog class and the page URL
 * from a PartialViewType. show() dismisses any dialog still showing and builds the matching dialog
 * on the current activity with the caller's callback ID. It then assembles the page URL from the
 * args map in buildUrl and opens it with fixed config flags. The single controller returned by
 * getInstance keeps the latest dialog in currentDialog, which isShowing and dismiss consult.
 * Dismissing a dialog triggers its own dismiss listener, which is how that dialog's registered
 * callback gets onDismiss.
 */
package com.ralnevan.android.partialview;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ConfigFlags;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PartialViewController {

    /**
     * Each constant selects one dialog class in show and one page address in buildUrl.
     */
    public enum PartialViewType {
        FriendPicker, FriendRequestSender, ShareMessage, UpgradeUser
    }

    /**
     * Created lazily on the first getInstance call and reused by every later call.
     */
    private static PartialViewController instance = null;
    private PartialViewDialog currentDialog;

    private PartialViewController() {
        currentDialog = null;
    }

    public static PartialViewController getInstance() {
        if (instance == null) {
            instance = new PartialViewController();
        }
        return instance;
    }

    /**
     * Flattens caller-supplied entries, each of which may hold several comma-separated IDs, into
     * one list of trimmed IDs. Null entries and pieces made only of spaces are skipped, and a null
     * input yields an empty list, never null. For example, ["a, b", " ", null, "c,,"] gives ["a",
     * "b", "c"], since " b" is trimmed and String.split drops trailing empty pieces.
     */
    private static List<String> parseUserIds(List<String> ids) {
        List<String> parsedIds = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids) {
                if (id != null) {
                    String[] splitIds = id.split(",");
                    for (String splitId : splitIds) {
                        if (!splitId.replaceAll(" ", "").isEmpty()) {
                            parsedIds.add(splitId.trim());
                        }
                    }
                }
            }
        }
        return parsedIds;
    }

    /**
     * Returns the page URL for the given type, reading only the args keys that type uses; a type
     * not handled here leaves the URL null.
     */
    private static String buildUrl(PartialViewType type, HashMap<String, Object> args) throws SDKException {
        String url = null;
        switch (type) {
            case FriendPicker:
                url = ServerUrls.getInstance().getWebUrl() + "/_pf_sdk_pick_friend_list?gid=";
                url += SdkUtils.getInstance().getGameId();
                url += "&maxFriendsToSelect=";
                // The args map must hold an Integer under maxFriendsToSelect; a missing value
                // fails with a NullPointerException when it is unboxed.
                url += Integer.toString((Integer) args.get("maxFriendsToSelect"));
                url += "&_sdk_api=1";
                break;
            case FriendRequestSender:
                url = ServerUrls.getInstance().getWebUrl() + "/_pf_friend_request_sender?user_ids=";
                List<String> userIds = parseUserIds((List<String>) args.get("userIds"));
                if (userIds != null && userIds.size() > 0) {
                    String userIdParams = "";
                    // Adds every ID but the last followed by a comma, then appends the last one,
                    // so ["a", "b"] becomes "a,b".
                    for(int i=0; i<userIds.size()-1; i++) {
                        userIdParams += userIds.get(i);
                        userIdParams += ",";
                    }
                    userIdParams += userIds.get(userIds.size()-1);
                    try {
                        // The whole joined string is encoded, so the commas are sent as %2C and
                        // "a,b" becomes "a%2Cb"; if encoding throws, the URL is left ending in
                        // user_ids=.
                        url += URLEncoder.encode(userIdParams, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no usable IDs, the URL still ends in an empty user_ids= parameter.
                    DebugLog.warn("PartialViewController", "No user IDs set");
                }
                break;
            case ShareMessage:
                url = ServerUrls.getInstance().getWebUrl() + "/_pf_share_message";
                String encodedImgUrl = (String) args.get("pictureUrl");
                String encodedMessage = (String) args.get("message");
                String encodedTitle = (String) args.get("title");
                try {
                    // Missing values become empty parameters rather than the text "null";
                    // URLEncoder turns spaces into + and reserved characters into %XX escapes.
                    encodedImgUrl = encodedImgUrl != null ? URLEncoder.encode(encodedImgUrl, "UTF-8") : "";
                    encodedMessage = encodedMessage != null ? URLEncoder.encode(encodedMessage, "UTF-8") : "";
                    encodedTitle = encodedTitle != null ? URLEncoder.encode(encodedTitle, "UTF-8") : "";

                    url += "?img_path=" + encodedImgUrl + "&" + "title=" + encodedTitle + "&" + "message=" + encodedMessage;
                } catch (UnsupportedEncodingException e) {
                    // On an encoding failure, the URL stays without any query string.
                    e.printStackTrace();
                }
                break;
            case UpgradeUser:
                // Unlike the other types, this page is addressed through the secure web URL.
                url = ServerUrls.getInstance().getSecureWebUrl() + "/_quick_upgrade_sdk_pf?grade=";
                Ralnevan.TargetUserGrade targetGrade = (Ralnevan.TargetUserGrade) args.get("targetGrade");
                if (targetGrade != null) {
                    String specifiedGrade = "";
                    switch (targetGrade) {
                        case DEFAULT:
                            specifiedGrade = "none";
                            break;
                        case GRADE2:
                            specifiedGrade = "2";
                            break;
                        case GRADE3:
                            specifiedGrade = "3";
                            break;
                    }

                    // grade takes the target's toString() and specified_grade its mapped value.
                    // For GRADE2, with toString returning the constant name, the tail is
                    // grade=GRADE2&specified_grade=2, and any constant outside the three cases
                    // gets an empty specified_grade.
                    url += targetGrade.toString() + "&specified_grade=" + specifiedGrade;
                } else {
                    // Without a target grade, the URL ends in an empty grade= parameter.
                    DebugLog.error("PartialViewController", "Target user grade is empty");
                }
                break;
            default:
            	DebugLog.debug("PartialViewController", "Invalid PartialViewType");
        }
        DebugLog.verbose("PartialViewController", "URL: " + url);
        return url;
    }

    public final void show(PartialViewType type, int callbackId, HashMap<String, Object> args) throws SDKException {
        // Closing the open dialog triggers its dismiss listener, so its registered callback
        // receives onDismiss and is popped even though a new dialog is replacing it.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        PartialViewDialog dialog = null;
        switch (type) {
            case FriendPicker:
                dialog = new FriendPickerDialog(ActivityStateManager.getInstance().getCurrentActivity(), callbackId);
                break;
            case FriendRequestSender:
                dialog = new FriendRequestSenderDialog(ActivityStateManager.getInstance().getCurrentActivity(), callbackId);
                break;
            case ShareMessage:
                dialog = new ShareMessageDialog(ActivityStateManager.getInstance().getCurrentActivity(), callbackId);
                break;
            case UpgradeUser:
                dialog = new UpgradeUserDialog(ActivityStateManager.getInstance().getCurrentActivity(), callbackId);
                break;
            default:
            	DebugLog.debug("PartialViewController", "Invalid PartialViewType");
        }
        // currentDialog is replaced even when no dialog was built, so the previous reference is
        // dropped either way.
        currentDialog = dialog;
        if (currentDialog == null) {
            DebugLog.debug("PartialViewController", "Failed to create partial view dialog");
        } else {
            // Every dialog is opened with autoLogin and logging on and offline mode off; none of
            // these come from args.
            ConfigFlags configFlags = new ConfigFlags();
            configFlags.autoLogin = true;
            configFlags.loggingEnabled = true;
            configFlags.offlineMode = false;
            // The URL is built only once a dialog exists, so an unhandled type never reaches
            // buildUrl. For a handled type, a URL with empty parameters is still opened as is.
            currentDialog.open(buildUrl(type, args), configFlags);
        }
    }

    public final boolean isShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * Closes the current partial view dialog
     */
    public final void dismiss() {
        // Does nothing when no dialog is showing; otherwise it closes that dialog, which triggers
        // its dismiss listener, and clears the reference.
        if (isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
}
