package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.jp.widget.LoadingView;
import com.ralnevan.android.utils.DebugLog;

/**
 * Base dialog that frames a WebView with a dimmed backdrop, a close button and a loading indicator.
 */
public class JPBaseDialog extends Dialog {

	/**
	 * Relative layout view to make the close button near the dialog edge.
	 */
	protected RelativeLayout contentLayout = null;

	/**
	 * LinearLayout container; not set up by this class.
	 */
	protected LinearLayout container = null;

	/**
	 * RelativeLayout view as backdrop and provide the listener to dismiss dialog.
	 */
	protected RelativeLayout backdrop = null;

	/**
	 * ImageButton to close dialog.
	 */
	protected ImageButton closeButton = null;
	
	/**
	 * Controls both the close button's visibility and whether a tap on the backdrop cancels the
	 * dialog.
	 */
	protected boolean cancelable = false;

	/**
	 * WebView of the dialog.
	 */
	protected WebView webView = null;
	
	/**
	 * Set in onStart and read in onStop, so the activity's fullscreen flag can be restored.
	 */
	protected boolean wasFullscreen = false;

	protected int closeIconRes = 0;
	
	protected LoadingView loadingView = null; 

	/**
	 * Small size of dialog. The width and height in dp.
	 */
	protected static float[] smallSize = { 280, 440 };

	/**
	 * Large size of dialog. The width and height in dp.
	 */
	protected static float[] largeSize = { 560, 880 };
	
	public JPBaseDialog(Context context){
		super(context, resolveTheme(context));
		// Resolves the close icon by name. It is 0 if the app has no drawable with that name.
		closeIconRes = context.getResources().getIdentifier("ralnevan_close_circle", "drawable", context.getPackageName());
		
		// Created here, not in setupLayout, so that setLoadingVisible works before the layout is
		// built.
		loadingView = new LoadingView(context);
		loadingView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Resolves the dialog theme: translucent fullscreen, unless the context is an Activity
	 * whose window is not fullscreen.
	 *
	 * @param context Context to be evaluated for fullscreen.
	 */
	private static int resolveTheme(Context context) {
		int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		Activity caller;
		// A context that is not an Activity keeps the fullscreen theme.
		try {
			caller = (Activity) context;
		} catch (ClassCastException e) {
			DebugLog.warn("JPBaseDialog", "Received context is not a activity.", e);
			return theme;
		}
		// An Activity without a window also keeps the fullscreen theme.
		if (caller.getWindow() == null) {
			DebugLog.warn("JPBaseDialog", "Parent activity is not visible.");
		} else {
			boolean isFullscreen = (caller.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
			if (isFullscreen) {
				DebugLog.debug("JPBaseDialog", "The parent of Dialog is fullscreen.");
			} else {
				DebugLog.debug("JPBaseDialog", "The parent of Dialog is not fullscreen.");
				theme = android.R.style.Theme_Translucent_NoTitleBar;
			}
		}
		return theme;
	}

	/**
	 * Builds the dialog layout around the given WebView.
	 *
	 * @param webView WebView placed inside the content layout.
	 * @param size width and height of the dialog in dp
	 */
	protected final void setupLayout(android.webkit.WebView webView, float[] size) {
		WindowManager wm = this.getWindow().getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final float scale = metrics.density;
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// width and height of the content view.
		float width = 0;
		float height = 0;
		// The size array is given as portrait width and height, so the two values are swapped in
		// landscape.
		if (screenWidth < screenHeight) {
			width = size[0];
			height = size[1];
		} else {
			width = size[1];
			height = size[0];
		}

		// Convert to pixels and leave room for the 2px border on each side.
		if (width > 0) {
			// The extra 0.5 rounds the value on the int cast, and the 2 + 2 covers the 2 px stroke
			// on each side. For 280 dp at density 2.0: 280 * 2 + 0.5 + 4 = 564.5, which becomes
			// 564 px.
			width = width * scale + 0.5f + 2.0f + 2.0f;
		}
		if (height > 0) {
			height = height * scale + 0.5f + 2.0f + 2.0f;
		}

		// initialize
		contentLayout = new RelativeLayout(this.getContext());
		contentLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) height));
		final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.WHITE,
				Color.WHITE });
		gradient.setCornerRadius(4.0f);
		gradient.setStroke(2, Color.WHITE);
		contentLayout.setBackgroundDrawable(gradient);
		// The close button's ALIGN_RIGHT and ALIGN_TOP rules refer to this id.
		contentLayout.setId(1);

		backdrop = new RelativeLayout(this.getContext());
		backdrop.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		backdrop.setBackgroundColor(0x99000000);
		backdrop.addView(contentLayout);
		// The backdrop cancels on a tap only while cancelable is set. The check runs at tap time,
		// so later setCancelable calls take effect.
		backdrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelable) {
					JPBaseDialog.this.cancel();
				}
			}
		});
		addContentView(backdrop, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		closeButton = new ImageButton(this.getContext());
		closeButton.setImageResource(closeIconRes);
		closeButton.setAdjustViewBounds(true);
		closeButton.setMaxHeight(dpToPx(70));
		closeButton.setMaxWidth(dpToPx(70));
		closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		closeButton.setBackgroundResource(0);
		closeButton.setVisibility(cancelable ? View.VISIBLE : View.INVISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JPBaseDialog.this.cancel();
			}
		});
		RelativeLayout.LayoutParams closeBtnParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeBtnParam.addRule(RelativeLayout.ALIGN_RIGHT, contentLayout.getId());
		closeBtnParam.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
		// Negative margins push the close button out past the top-right corner of the content box.
		closeBtnParam.setMargins(0, dpToPx(-30), dpToPx(-30), 0);
		backdrop.addView(closeButton, closeBtnParam);

		RelativeLayout.LayoutParams webViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// A 2 px inset keeps the WebView inside the stroked border.
		webViewParam.setMargins(2, 2, 2, 2);
		webView.setLayoutParams(webViewParam);
		contentLayout.addView(webView);
		
		// Unlike dpToPx, this uses the raw density, so the spinner is 40 dp across.
		int size40DpInPixel = (int) (scale * 40);
		RelativeLayout.LayoutParams loadingViewParam = new RelativeLayout.LayoutParams(size40DpInPixel, size40DpInPixel);
		loadingViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadingViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
		loadingView.setLayoutParams(loadingViewParam);
		contentLayout.addView(loadingView);
	}

	/**
	 * Converts dp to pixels, relative to a density of 1.5.
	 *
	 * @param dp value in dp.
	 * @return value in pixel.
	 */
	private int dpToPx(float dp) {
		// The value is scaled relative to density 1.5. At density 1.5, 70 gives 70 px, and at
		// density 3.0 it gives 140 px.
		float multiplier = getContext().getResources().getDisplayMetrics().density / 1.5f;
		return (int) ((double) multiplier * dp);
	}	
	
	public void setCancelable(boolean flag) {
		cancelable = flag;
		// Before setupLayout there is no close button. Its visibility is then taken from
		// cancelable when the layout is built.
		if(closeButton != null){
		if(cancelable){
			closeButton.setVisibility(View.VISIBLE);
		}else{
			closeButton.setVisibility(View.INVISIBLE);
		}
		}
		setCanceledOnTouchOutside(flag);
		super.setCancelable(flag);
	}

	protected final void setLoadingVisible(boolean visible) {
		loadingView.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
	}	

	/**
	 * <p>
	 * This overridden method clears the window's FULLSCREEN flag and stores the old state in wasFullscreen.
	 * </p>
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Window activityWindow = getWindow();
		if (activityWindow == null) {
			DebugLog.debug("JPBaseDialog", "The dialog's activity is not visual.");
		} else {
			// Recorded before the flag is cleared, so onStop knows whether to add it back.
			wasFullscreen = (activityWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
			if (wasFullscreen) {
				activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				DebugLog.debug("JPBaseDialog", "Dialog sets window as not-fullscreen.");
			}
		}
	}

	/**
	 * <p>
	 * This overridden method restores the window's FULLSCREEN flag depending on the old value of wasFullscreen.
	 * </p>
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Window activityWindow = getWindow();
		if (activityWindow == null) {
			DebugLog.debug("JPBaseDialog", "The dialog's activity is not visual.");
		} else {
			if (wasFullscreen) {
				activityWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				DebugLog.debug("JPBaseDialog", "Dialog sets window as fullscreen.");
				// Reset so that a second onStop without an onStart does not set the flag again.
				wasFullscreen = false;
			}
		}
	}

	public static float[] getLargeSize(){
		return largeSize;
	}	
}
