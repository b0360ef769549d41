package com.ralnevan.android.jp;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.http.BaseHttpClient;
import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.RequestParams;
import com.ralnevan.android.jp.widget.CommunityButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CommunityButtonController class manages a singleton of CommunityButton.
 */
public final class CommunityButtonController {
    /**
     * Logging tag name.
     */
    private static String TAG = "CommunityButtonController";

    /**
     * Ratio of community button size against shorter screen side.
     */
    private static double sizeRatio = 0.11875d;

    private static CommunityButtonController instance = null;

    private int buttonSize;

    private CommunityButton button;

    private RelativeLayout container;

    private String packageName;

    /**
     * Creates CommunityButtonController singleton based on given parent Activity.
     * @param parent Activity on which CommunityButton will be drawn.
     * @return CommunityButtonController singleton instance.
     */
    public static CommunityButtonController create(Activity parent) {
        // Each call replaces the previous singleton, and the new instance builds its own button.
        instance = new CommunityButtonController(parent);
        return instance;
    }

    /**
     * Retrieves CommunityButtonController singleton.
     * @return CommunityButtonController singleton instance.
     */
    public static CommunityButtonController getInstance() {
        // create must have been called first.
        if (instance == null) throw new RuntimeException();
        return instance;
    }

    private CommunityButtonController(Activity parent) {
        this.packageName = parent.getPackageName();

        // calculate size
        Display display = parent.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // Using the shorter side keeps the button the same size in portrait and landscape.
        int base = (screenWidth >= screenHeight) ? screenHeight : screenWidth;
        this.buttonSize = (int)(base * sizeRatio);

        // initialize view
        this.button = new CommunityButton(parent);
        this.button.setSize(this.buttonSize);
        // The button is square, with its side equal to buttonSize.
        this.button.setLayoutParams(new RelativeLayout.LayoutParams(this.buttonSize, this.buttonSize));
        this.container = new RelativeLayout(parent);
        // The container is kept across show calls and moved from one activity to the next.
        this.container.addView(this.button);
    }

    /**
     * Redraws community button based on given parameters.
     * @param parent Activity on which CommunityButton will be drawn.
     * @param position Position on screen on which CommunityButton will be drawn.
     * @param theme Theme of the button's artwork, passed to the button's setLabel.
     */
    public final void show(Activity parent, CommunityButton.CommunityButtonPosition position, String theme) {
        this.button.setVisibility(View.VISIBLE);
        this.button.setPosition(position);
        this.button.setLabel(theme);

        // A view can have only one parent, and addContentView throws IllegalStateException if the
        // container is still attached elsewhere, so it is detached first.
        ViewGroup current = (ViewGroup)this.container.getParent();
        if (current != null) {
            current.removeView(this.container);
        }

        parent.addContentView(this.container,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // The badge is refreshed every time the button is shown.
        refreshBadge();
    }

    /**
     * Takes CommunityButton off the screen, just making it invisible.
     */
    public final void hide() {
        // The container stays attached to the activity and only the button is hidden.
        this.button.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the visibility state reported by CommunityButton.
     * @return The button's state, or View#INVISIBLE when there is no button.
     */
    public final int getVisibility() {
        if (this.button != null)
            return this.button.getVisibilityState();
        return View.INVISIBLE;
    }

    /**
     * Asks the server for the badge count and shows or hides the badge accordingly.
     */
    public final void refreshBadge() {
        try {
            final BaseHttpClient client = new BaseHttpClient();
            final String target = ServerUrls.getInstance().getSecureWebUrl() + "/_get_community_button_badge";
            final String userId = UserManager.getInstance().getUserId();
            // Without a user id no request is sent and the badge stays hidden.
            if ((userId == null) || (userId.length() == 0)) {
                this.button.hideBadge();
                return;
            }
            String url = target +
                  "?uid=" + userId +
                  "&pkg=" + URLEncoder.encode(this.packageName, "UTF-8");
            client.setUrl(url);
            DebugLog.debug(CommunityButtonController.TAG, "loading url: " + url);
            RequestParams params = new RequestParams();
            // If this throws SDKException, no request is sent and the exception is only printed.
            SdkUtils.checkInitialized();
            client.setUserAgent("NativeSDK-" + SdkUtils.getVersion() + " Android HttpClient");

            client.sendRequest(params, new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    DebugLog.debug(CommunityButtonController.TAG, "response: " + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONObject result = obj.getJSONObject("result");
                        int badge = result.getInt("badge");
                        // Only a positive count shows the badge. A reply that cannot be parsed
                        // leaves the badge unchanged.
                        if (badge > 0) {
                            CommunityButtonController.this.button.showBadge();
                        } else {
                            CommunityButtonController.this.button.hideBadge();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Throwable error) {
                    // On failure the badge keeps whatever state it had.
                    DebugLog.warn(CommunityButtonController.TAG, "error" + error.toString());
                }
            });
        } catch (SDKException exception) {
            exception.printStackTrace();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
    }
}
