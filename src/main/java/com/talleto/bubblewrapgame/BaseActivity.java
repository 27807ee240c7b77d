/*
 * Gives subclasses a size test: a display whose shorter side is under 600 pixels, such as 480x800,
 * counts as small.
 */
package com.talleto.bubblewrapgame;

import android.app.Activity;
import android.util.DisplayMetrics;

public class BaseActivity extends Activity {

	public boolean isSmallDevice() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return Math.min(metrics.heightPixels, metrics.widthPixels) < 600;
	}
}
