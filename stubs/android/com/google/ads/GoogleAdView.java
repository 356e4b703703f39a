/*
 * Stand-in for the AdSense ad view (com.google.ads.GoogleAdView), which no registry here serves.
 * An empty FrameLayout where the layouts place it: with no ad in it, it takes no room under
 * wrap_content. showAds shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GoogleAdView extends FrameLayout {
	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAds(AdSenseSpec spec) {
	}
}
