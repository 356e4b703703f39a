/*
 * Stand-in for the AdSense ad view (com.google.ads.GoogleAdView), which no registry here serves.
 * A plain empty View where the layouts place it; showAds shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View {
	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAds(AdSenseSpec spec) {
	}
}
