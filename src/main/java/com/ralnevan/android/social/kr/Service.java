package com.ralnevan.android.social.kr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.AppConfig;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.jp.widget.CommunityButton.CommunityButtonPosition;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.partialview.PartialViewController;
import com.ralnevan.android.partialview.PartialViewController.PartialViewType;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Static entry points for the KR social service. Each call hands off to the dashboard, the
 * community button controller or the partial view controller.
 */
public final class Service {

  /** Types of documents that can be opened via {@link Service#openDocument(DocumentType, OnDialogComplete)}. */
  public enum DocumentType {

    /** The agreement document. */
    AGREEMENT,

    /** The contact document. */
    CONTACT,

    /** The sms verification document. */
    SMS_VERIFICATION;
  }

  /** Listener used to observe dismissal event of Dialog. */
  public interface DismissCallback {
    void onDismiss();
  }

  /** Listener used to observe dismissal event of Dialog with no error. */
  public interface OnDialogComplete extends DismissCallback {
    public abstract void onDismiss();
  }

  /** Listener used to observe dismissal event of Dialog with returning users, and no error. */
  public interface OnFriendRequestComplete extends com.ralnevan.android.social.jp.Service.ListDismissListener {
    public abstract void onDismiss(ArrayList<String> userIds);
  }

  /** Listener used to observe dismissal event of ShareMessage dialog with no error. */
  public interface OnShareMessageComplete extends com.ralnevan.android.social.jp.Service.DismissListener {
    public abstract void onDismiss();
  }

  /**
   * Positions of community button that can be passed to
   * {@link Service#showCommunityButton(android.app.Activity, Gravity, String)}.
   */
  public enum Gravity {

    /** Button will be laid on top left of the screen. */
    TOP_LEFT,

    /** Button will be laid on top right of the screen. */
    TOP_RIGHT,

    /** Button will be laid on bottom left of the screen. */
    BOTTOM_LEFT,

    /** Button will be laid on bottom right of the screen. */
    BOTTOM_RIGHT;
  }

  /**
   * Opens a Ralnevan web application at the specified path.
   * They will be top level Dialog that lives on top of applications window.
   *
   * @param path
   *          The path of the web application.
   * @param listener
   *          Listener that will receive callback when Dialog of the specified path was dismissed.
   */
  public static void openDocument(String path, OnDialogComplete listener) {

    // Always uses the redirect form (isDirectUrl false), so the path is URL-encoded and sent with
    // the app id.
    openPage(path, false, listener);
  }

  /**
   * Opens the page for the specified document type.
   * They will be top level Dialog that lives on top of applications window.
   *
   * @param type
   *          The type of document to be opened.
   * @param listener
   *          Listener that will receive callback when Dialog of the specified for document was dismissed.
   */
  public static void openDocument(DocumentType type, OnDialogComplete listener) {

    // Stays empty only on the default branch, which returns before it is used. A null type throws
    // NullPointerException at the switch.
    String path = "";

    switch (type) {
      case SMS_VERIFICATION:
        path = "/thisgame/user_verification";
        break;
      case AGREEMENT:
        path = "/thisgame/agreement";
        break;
      case CONTACT:
        path = "/thisgame/inquiry";
        break;
      default: {
        DebugLog.debug("KR::Service", "unknown documemnt type:" + type);
        return;
      }
    }
    openDocument(path, listener);
  }

  /**
   * Opens a page in the dashboard.
   * Unless isDirectUrl is set, the path is opened through the SDK page redirect together with the app id.
   *
   * @param path
   *          The path of the web application.
   * @param isDirectUrl
   *          Whether the path is appended to the base url directly.
   * @param listener
   *          Listener that will receive callback when Dialog of the specified path was dismissed.
   */
  public static void openPage(final String path, final boolean isDirectUrl, final DismissCallback listener) {
    try {
      // A random id per call ties the dashboard's broadcast back to this request. Broadcasts
      // carrying another response_id are ignored.
      final String uniqueId = UUID.randomUUID().toString();
      BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          final String returnedId = intent.getStringExtra("response_id");
          // A null listener is allowed. The matching broadcast is then simply dropped.
          if (uniqueId.equals(returnedId) && listener != null) {
            listener.onDismiss();
          }
        }
      };
      final String appId = AppConfig.getInstance().getAppId();
      Intent intent = new Intent();
      // With path "/thisgame/agreement" and isDirectUrl false, this gives base +
      // "/_sdk_page_redirect?path=%2Fthisgame%2Fagreement&app_id=" + appId. Only the path is
      // encoded; appId is appended as is.
      String url = isDirectUrl ?
          ServerConfig.getInstance().getBaseUrl() + path :
          ServerConfig.getInstance().getBaseUrl() + "/_sdk_page_redirect?" + "path=" + URLEncoder.encode(path, "UTF-8") + "&app_id=" + appId;
      RalnevanDashboardActivity.open(uniqueId, url, receiver);
    } catch (SDKException e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onDismiss();
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onDismiss();
      }
    }
  }

  /**
   * Shows the community button on the specified part of the screen.
   *
   * @param activity
   *          The Android activity where the button should be shown.
   * @param gravity
   *          The location in which it should be shown.
   * @param theme
   *          The theme of the button.
   */
  public static void showCommunityButton(Activity activity, Gravity gravity, String theme) {

    // Defaults to TOP_LEFT. A null gravity throws NullPointerException at the switch.
    CommunityButtonPosition position = CommunityButtonPosition.TOP_LEFT;

    switch (gravity) {
      case BOTTOM_RIGHT:
        position = CommunityButtonPosition.BOTTOM_RIGHT;
        break;
      case BOTTOM_LEFT:
        position = CommunityButtonPosition.BOTTOM_LEFT;
        break;
      case TOP_RIGHT:
        position = CommunityButtonPosition.TOP_RIGHT;
        break;
      case TOP_LEFT:
        position = CommunityButtonPosition.TOP_LEFT;
        break;
    }
    CommunityButtonController.getInstance().show(activity, position, theme);
  }

  /** Hides the community button. */
  public static void hideCommunityButton() {

    CommunityButtonController.getInstance().hide();
  }

  /**
   * Opens friend-request-sender dialog to send friend requests to selected users.
   *
   * @param userIds
   *          An array of user ids to which friend requests are sent
   * @param listener
   *          Listener to notify the result of the action.
   */
  public static void openFriendRequestSender(ArrayList<String> userIds, OnFriendRequestComplete listener) {
    // The listener is registered before showing, and the returned id is how the partial view
    // reaches it later.
    int callbackId = CallbackRegistry.getInstance().push(listener);
    PartialViewController controller = PartialViewController.getInstance();

    HashMap<String, Object> options = new HashMap<String, Object>();
    options.put("userIds", userIds);
    try {
      controller.show(PartialViewType.FriendRequestSender, callbackId, options);
    } catch (SDKException e) {
      e.printStackTrace();
      // On failure the listener receives an empty list, never null.
      if (listener != null) {
        listener.onDismiss(new ArrayList<String>());
      }
    }
  }

  /**
   * Opens a new Dialog for sharing a message.
   *
   * @param message
   *          The message to be sent.
   * @param title
   *          The title of the message.
   * @param pictureUrl
   *          The picture url used in the message.
   * @param listener
   *          Listener that will receive notification when Dialog of shareMessage was dismissed.
   */
  public static void shareMessage(String message, String title, String pictureUrl, OnShareMessageComplete listener) {

    // The listener is registered before showing; the id passed to the controller is the only link
    // back to it.
    int callbackId = CallbackRegistry.getInstance().push(listener);
    PartialViewController controller = PartialViewController.getInstance();
    HashMap<String, Object> options = new HashMap<String, Object>();
    options.put("message", message);
    options.put("title", title);
    options.put("pictureUrl", pictureUrl);
    try {
      controller.show(PartialViewType.ShareMessage, callbackId, options);
    } catch (SDKException e) {
      e.printStackTrace();
      // On failure the listener is still called, so the caller always sees a dismissal.
      if (listener != null) {
        listener.onDismiss();
      }
    }
  }
}
