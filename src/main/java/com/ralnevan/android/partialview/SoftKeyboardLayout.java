/*
 * Guesses whether the soft keyboard is showing from how much shorter this layout is measured than
 * the visible screen area, and reports each change to a single listener. The check runs in every
 * onMeasure before normal measuring, so notifications arrive during layout passes.
 */
package com.ralnevan.android.partialview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevan.android.utils.DebugLog;

/**
 * A {@link android.widget.FrameLayout} that sends notification when the soft keyboard is displayed and hidden.
 */
public class SoftKeyboardLayout extends FrameLayout {

    public interface KeyboardListener {
        public void onVisibilityChanged(boolean isShown);
    }

    private static final String TAG = SoftKeyboardLayout.class.getSimpleName();

    private KeyboardListener listener;
    private Rect visibleRect = new Rect();
    /**
     * The last reported state; it starts false, so a layout first measured with no keyboard sends
     * no notification.
     */
    private boolean keyboardShown;

    public SoftKeyboardLayout(Context context) {
        super(context);
    }

    public final void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        int statusBarHeight = visibleRect.top;
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // For example, a screen height of 1920, a visible frame top of 75 and a measured height of
        // 1000 give 1920 - 75 - 1000 = 845, which passes the 100-pixel threshold; a measured
        // height of 1845 gives 0 and counts as hidden.
        int diff = (screenHeight - statusBarHeight) - h;
        boolean isShown = diff > 100; // if more than 100 pixels, its probably a keyboard...
        // Only transitions are reported, so repeated measures at the same size do not call the
        // listener again.
        if (isShown != keyboardShown) {
            keyboardShown = isShown;
            DebugLog.debug(TAG, "onMeasure: h=" + h + ", isShown=" + isShown);
            if (listener != null) {
                listener.onVisibilityChanged(isShown);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
