package com.ralnevan.android.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.jp.JPBaseDialog;

/*
 * DisplayUtils provides some utility methods 
*/
public final class DisplayUtils {
	/**
	 * This method is used to validate current orientation of device
	 * @return a boolean whether the device is landscape or not
	 */
	public static boolean isLandscape()
	{
		boolean landscape = false;
		
		Activity activity = null;
		
		// With no state manager or no primary activity, the result is false rather than an error.
		if (ActivityStateManager.getInstance() != null)
		{
			activity = ActivityStateManager.getInstance().getPrimaryActivity();
		}
		
		Display display =null;
		
		if(activity != null){
			display=activity.getWindowManager().getDefaultDisplay();
			int width=display.getWidth();
			int height=display.getHeight();
			// A square display (width equal to height) counts as not landscape.
			if(width>height)landscape=true;
		}
		
		return landscape;
	}
	
	/**
	 * This method is used to decide whether the current display can hold the large layout,
	 * using three quarters of each side of the display.
	 * @return a boolean whether current display is qualified for the large layout.
	 */
	public static boolean fitsDisplayLayout()
	{
		boolean qualified = false;
		
		Activity activity = null;
		
		if (ActivityStateManager.getInstance() != null)
		{
			activity = ActivityStateManager.getInstance().getPrimaryActivity();
		}
		
		Display display = null;
		
		if(activity != null){
			DisplayMetrics metrics = new DisplayMetrics();
			display=activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			
			float short_side = 0;
			float long_side = 0;
			float[] large_layout = JPBaseDialog.getLargeSize();
			// Dividing by density converts pixels to dp; both sides use the same density, so the
			// comparison matches one on raw pixels.
			if (metrics.heightPixels / metrics.density > metrics.widthPixels / metrics.density)
			{
				short_side = large_layout[1];
				long_side = large_layout[0];
			}
			else
			{
				short_side = large_layout[0];
				long_side = large_layout[1];
			}
			
			// Example: 800x1280 px at density 2 is 400x640 dp; 75% gives 480 dp for height and 300
			// dp for width, checked against short_side and long_side.
			if (metrics.heightPixels / metrics.density * 0.75F >= short_side
					&& metrics.widthPixels / metrics.density * 0.75F >= long_side)
			{
				qualified = true;
			}
		}
		
		return qualified;
	}

}
