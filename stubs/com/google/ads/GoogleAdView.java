// Stand-in for the ad service's old AdSense ad view; see the class comment.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the old AdSense ad view of the ad service, which is not rebuilt here: a plain
 * banner that shows a placeholder once showAds is called, and fetches nothing.
 */
public class GoogleAdView extends TextView {

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAds(AdSenseSpec spec) {
		setGravity(Gravity.CENTER);
		setPadding(8, 8, 8, 8);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("Ad: " + spec.appName);
	}
}
