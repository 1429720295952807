/*
 * Divides the display width in pixels by integer division: 1080 gives 360 for a third and 270 for
 * a fourth.
 */
package com.elvotix.free.utils;

import android.content.Context;

public class ScreenUtils {

	public static int getOneThird(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels / 3;
	}

	public static int getOneFourth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels / 4;
	}
}
