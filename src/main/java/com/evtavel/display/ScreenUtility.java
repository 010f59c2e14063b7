/*
 * Static helpers that read the default display's pixel size and return it as a two-element array,
 * width in index 0 and height in index 1. The orientation-aware methods swap the two values when
 * the reported shape does not match the requested orientation. When they swap, they can also shift
 * a soft navigation bar's height from one axis to the other. Most methods cast the context to
 * MainActivity, so they need an activity context; getRealDimensionString takes the window manager
 * from the system service instead.
 */
package com.evtavel.display;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.evtavel.MainActivity;
import com.evtavel.enums.PageOrientation;

public class ScreenUtility {

	/**
	 * The display metrics are refreshed from the default display first, then read back through
	 * getDisplayMetrics. If the reported shape already fits the orientation, the values are used
	 * as they are. Otherwise width and height swap, and the bar height moves from the new height
	 * to the new width: with width 1794, height 1080 and bar 126 in Portrait, the result is {1206,
	 * 1668}.
	 */
	public static int[] getDimensions(Context context, PageOrientation orientation) {
		WindowManager wm = ((MainActivity)context).getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(context.getResources().getDisplayMetrics());

        int navigationBarSize = 0;
        if(hasSoftNavigationBar(context)) {
            navigationBarSize = getNavigationBarSize(context, orientation);
        }

		int[] dimension = new int[2];

		// Every orientation other than Portrait, including Both and None, takes the landscape
		// branch.
		if(orientation.equals(PageOrientation.Portrait)) {

			//Following condition is added to make sure width and height are in right
			if(context.getResources().getDisplayMetrics().heightPixels > context.getResources().getDisplayMetrics().widthPixels) {
				dimension[1] = context.getResources().getDisplayMetrics().heightPixels;
				dimension[0] = context.getResources().getDisplayMetrics().widthPixels;
			} else {
				dimension[1] = context.getResources().getDisplayMetrics().widthPixels - navigationBarSize;
				dimension[0] = context.getResources().getDisplayMetrics().heightPixels + navigationBarSize;
			}
		} else {
			//Following condition is added to make sure width and height are in right
			if(context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels) {
				dimension[1] = context.getResources().getDisplayMetrics().heightPixels;
				dimension[0] = context.getResources().getDisplayMetrics().widthPixels;
			} else {
				dimension[1] = context.getResources().getDisplayMetrics().widthPixels - navigationBarSize;
				dimension[0] = context.getResources().getDisplayMetrics().heightPixels + navigationBarSize;
			}
		}

		return dimension;
	}

    /**
     * Same orientation swap as getDimensions, but width and height are only exchanged, with no bar
     * height added or subtracted.
     */
    public static int[] getDimensionsWithoutSoftNavigationBar(Context context, PageOrientation orientation) {
        WindowManager wm = ((MainActivity)context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(context.getResources().getDisplayMetrics());

        int[] dimension = new int[2];

        if(orientation.equals(PageOrientation.Portrait)) {

            //Following condition is added to make sure width and height are in right
            if(context.getResources().getDisplayMetrics().heightPixels > context.getResources().getDisplayMetrics().widthPixels) {
                dimension[1] = context.getResources().getDisplayMetrics().heightPixels;
                dimension[0] = context.getResources().getDisplayMetrics().widthPixels;
            } else {
                dimension[1] = context.getResources().getDisplayMetrics().widthPixels;
                dimension[0] = context.getResources().getDisplayMetrics().heightPixels;
            }
        } else {
            //Following condition is added to make sure width and height are in right
            if(context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels) {
                dimension[1] = context.getResources().getDisplayMetrics().heightPixels;
                dimension[0] = context.getResources().getDisplayMetrics().widthPixels;
            } else {
                dimension[1] = context.getResources().getDisplayMetrics().widthPixels;
                dimension[0] = context.getResources().getDisplayMetrics().heightPixels;
            }
        }

        return dimension;
    }

    /**
     * Returns width and height exactly as reported, without regard to orientation.
     */
    public static int[] getDimensions(Context context) {
        WindowManager wm = ((MainActivity)context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(context.getResources().getDisplayMetrics());

        int[] dimension = new int[2];
        dimension[1] = context.getResources().getDisplayMetrics().heightPixels;
        dimension[0] = context.getResources().getDisplayMetrics().widthPixels;

        return dimension;
    }

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * getRealMetrics fills the metrics with the display's full real size, not the application
	 * area.
	 */
	private static int[] getRealDimensions(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getRealMetrics(context.getResources().getDisplayMetrics());

		return new int[]{context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels};
	}

	/**
	 * Puts the larger side first, so a 1080 by 1920 display gives "1920_1080" in either
	 * orientation.
	 */
	public static String getRealDimensionString(Context context) {
		int[] dimensions = getRealDimensions(context);
		if(dimensions[0] > dimensions[1]) {
			return dimensions[0] + "_" + dimensions[1];
		} else {
			return dimensions[1] + "_" + dimensions[0];
		}
	}

    /**
     * Landscape looks up the landscape-specific system dimen first; getIdentifier returns 0 when
     * it is missing. Other orientations start at 0 and go straight to the generic dimen. The
     * result stays 0 if neither resource exists.
     */
    private static int getNavigationBarSize(Context context, PageOrientation orientation) {
        WindowManager wm = ((MainActivity)context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int result = 0;
        if(hasSoftNavigationBar(context)) {
            //getting proper navigationbar size based on orientation
            int resourceId;
            if(orientation.equals(PageOrientation.Landscape)){
                resourceId = context.getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            }  else {
                resourceId = 0;
            }
            if (resourceId <= 0) {
                resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            }
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * A soft bar is assumed only when the device has neither a permanent menu key nor a hardware
     * back key.
     */
    private static boolean hasSoftNavigationBar(Context context)
    {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

	public static float getMinimumScreenWidthDp(Context context) {
		// The integer configuration value is widened to float.
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}
}
