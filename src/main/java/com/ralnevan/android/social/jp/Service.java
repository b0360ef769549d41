package com.ralnevan.android.social.jp;

import android.app.Activity;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.partialview.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class that provides Japan specific social functions.
 */
public final class Service {

  /**
   * SNS Document Type.
   */
  public enum DocumentType {
    /** SNS Legal Notice */
    LEGAL,
    /** SNS Agreement */
    AGREEMENT,
    /** Contact us */
    CONTACT,
    /** Lite Terms of Service */
    TOS_LITE,
    /** Lite Agreement */
    AGREEMENT_LITE,
    /** SMS verification */
    SMS_VERIFICATION
  }

  /**
   * Callback to be invoked when a document is dismissed.
   */
  public interface OnDialogComplete extends com.ralnevan.android.social.kr.Service.DismissCallback {
    /**
     * Called when user dismisses the document dialog.
     */
    @Override
    public void onDismiss();
  }

  /**
   * Open certain documents, including Legal Notice,
   * Agreement, Contact us, lite Terms of Service.
   *
   * @param documentType
   *              type of document.
   * @param listener
   *              listener to be notified when the document is dismissed.
   */
  public static void openDocument(DocumentType documentType,
      final OnDialogComplete listener) {
    // Empty until a case assigns it. Only the lite documents set isLite, which selects the other
    // document source.
    String path = "";
    boolean isLite = false;

    switch (documentType) {
      case LEGAL:
        path = "/thisgame/tokushoho";
        break;
      case AGREEMENT:
        path = "/thisgame/agreement";
        break;
      case CONTACT:
        path = "/thisgame/inquiry";
        break;
      case SMS_VERIFICATION:
        path = "/thisgame/user_verification";
        break;
      case TOS_LITE:
        isLite = true;
        path = "/kiyaku/index_light_fr.html";
        break;
      case AGREEMENT_LITE:
        isLite = true;
        path = "/kiyaku/agreement_fr.html";
        break;
      default:
        DebugLog.debug("JP::Service", "unknown documemnt type: " + documentType);
    }

    // An unknown type falls through with an empty path and isLite false, so the call still goes
    // ahead rather than failing here.
    com.ralnevan.android.social.kr.Service.openPage(path, isLite, listener);
  }

  /** Position of the community button. */
  public enum Gravity {
    /** Upper left corner. Default location. */
    TOP_LEFT,
    /** Upper right corner. */
    TOP_RIGHT,
    /** Bottom left corner. */
    BOTTOM_LEFT,
    /** Bottom right corner. */
    BOTTOM_RIGHT
  };

  /**
   * Display the community button on certain position.
   *
   * @param activity calling activity of this method.
   * @param gravity position where buttons need to be shown.
   * @param theme theme of the button.
   */
  public static void showCommunityButton(final Activity activity,
      final Gravity gravity,
      final String theme) {
    // The button is a view, so showing it is posted to the UI thread of the given activity. It
    // runs later, not before this method returns.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // TOP_LEFT is the fallback, so both TOP_LEFT and any unmatched gravity end up in the upper
        // left corner.
        CommunityButton.CommunityButtonPosition position = CommunityButton.CommunityButtonPosition.TOP_LEFT;
        switch (gravity) {
          case TOP_RIGHT:
            position = CommunityButton.CommunityButtonPosition.TOP_RIGHT;
            break;
          case BOTTOM_LEFT:
            position = CommunityButton.CommunityButtonPosition.BOTTOM_LEFT;
            break;
          case BOTTOM_RIGHT:
            position = CommunityButton.CommunityButtonPosition.BOTTOM_RIGHT;
            break;
          default:
            break;
        }
        CommunityButtonController.getInstance().show(
            activity,
            position,
            theme);
      }

    });
  }

  /**
   * Hide the community button.
   */
  public static void hideCommunityButton() {
    // Hiding uses the primary activity rather than a caller-supplied one, so a primary activity
    // must exist when this is called.
    ActivityStateManager.getInstance().getPrimaryActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        CommunityButtonController.getInstance().hide();
      }

    });
  }

  /**
   * Callback to be invoked when sharing is completed.
   */
  public interface OnShareMessageComplete extends DismissListener {
    @Override
    void onDismiss();
  }

  /**
   * Callback to be invoked when dismissing operations.
   */
  public interface DismissListener {
    /**
     * Called to indicate dispatched method has been
     * dismissed by dialog.
     */
    void onDismiss();
  }

  /**
   * Callback which receives a list of strings when
   * dispatched method has been dismissed by dialog.
   */
  public interface ListDismissListener {
    void onDismiss(ArrayList<String> postedServices);
  }

  /**
   * Open post message UI.
   * @param message
   *              content of message.
   * @param title
   *              title of the message.
   * @param pictureUrl
   *              url for the image to be shown.
   * @param listener
   *              listener to be notified when the sharing is done.
   */
  public static void shareMessage(final String message,
      final String title,
      final String pictureUrl, final OnShareMessageComplete listener) {
    // All of the registration and display work happens on the UI thread of the primary activity.
    ActivityStateManager.getInstance().getPrimaryActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The listener is registered before the view opens, and the returned id is how the partial
        // view later finds the listener again.
        final int id = CallbackRegistry.getInstance().push(listener);

        PartialViewController controller = PartialViewController.getInstance();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        params.put("title", title);
        params.put("pictureUrl", pictureUrl);

        try {
          controller.show(PartialViewController.PartialViewType.ShareMessage, id, params);
        } catch (SDKException e) {
          e.printStackTrace();

          // If the view cannot open, the listener is told at once and its registry entry is
          // removed. With a null listener the entry is left registered.
          if (listener != null) {
            listener.onDismiss();
            CallbackRegistry.getInstance().pop(String.valueOf(id));
          }
        }
      }

    });
  }
}
