package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevan.android.jp.leaderboard.ServiceApi;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.DebugLog;

/**
 * The floating button that opens the community. Its artwork comes from the drawable
 * "ralnevan_community_button_<theme>", or "ralnevan_community_button" when the app has none for
 * the theme; a "ralnevan_community_badge" mark at its top-right corner tells of news.
 */
public class CommunityButton extends RelativeLayout {

    /**
     * Corner of the screen the button sits in.
     */
    public enum CommunityButtonPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /**
     * Ratio of the badge size against the button size.
     */
    private static final float BADGE_RATIO = 0.35f;

    private final ImageView icon;

    private final ImageView badge;

    /**
     * size is 0 until setSize is called. Call setSize before setPosition, or the button is laid
     * out 0x0.
     */
    private int size;

    public CommunityButton(Context context) {
        super(context);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        badge = new ImageView(context);
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // getIdentifier returns 0 when the app has no drawable of that name.
        badge.setImageResource(getDrawableId("ralnevan_community_badge"));
        badge.setVisibility(View.INVISIBLE);
        // The badge stays 0x0 until setSize gives it a real size.
        addView(badge, new RelativeLayout.LayoutParams(0, 0));

        setLabel(null);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceApi.launchPortalApp(new Service.OnDialogComplete() {
                    @Override
                    public void onDismiss() {
                        DebugLog.debug("CommunityButton", "community closed");
                    }
                });
            }
        });
    }

    /**
     * @param sizePx width and height of the button in pixels.
     */
    public void setSize(int sizePx) {
        size = sizePx;
        // The size is truncated. For example, 100 px gives a 35 px badge and 99 px gives 34
        // (34.65).
        int badgeSize = (int) (sizePx * BADGE_RATIO);
        RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        badge.setLayoutParams(badgeParams);
        // Before the button has layout params, only size is stored. setPosition applies it later.
        if (getLayoutParams() != null) {
            getLayoutParams().width = sizePx;
            getLayoutParams().height = sizePx;
            requestLayout();
        }
    }

    /**
     * Puts the button in a corner of its RelativeLayout parent.
     */
    public void setPosition(CommunityButtonPosition position) {
        // The whole LayoutParams object is replaced, so margins or rules set earlier are dropped.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        switch (position) {
            case TOP_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case BOTTOM_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case BOTTOM_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case TOP_LEFT:
            default:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
        }
        setLayoutParams(params);
    }

    /**
     * Chooses the artwork of the theme; an unknown or empty theme gives the default artwork.
     */
    public void setLabel(String theme) {
        int resId = 0;
        if (theme != null && theme.length() > 0) {
            resId = getDrawableId("ralnevan_community_button_" + theme);
        }
        // 0 means the app has no artwork for the theme, so the default is used.
        if (resId == 0) {
            resId = getDrawableId("ralnevan_community_button");
        }
        icon.setImageResource(resId);
    }

    /**
     * @return View.VISIBLE while the button is on screen, View.INVISIBLE otherwise.
     */
    public int getVisibilityState() {
        // isShown also needs every ancestor visible and the view attached to a window. GONE is
        // reported as INVISIBLE.
        return isShown() ? View.VISIBLE : View.INVISIBLE;
    }

    public void showBadge() {
        badge.setVisibility(View.VISIBLE);
    }

    public void hideBadge() {
        badge.setVisibility(View.INVISIBLE);
    }

    private int getDrawableId(String name) {
        return getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
    }
}
