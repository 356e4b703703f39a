/*
 * Stand-in for the Flurry analytics library (com.flurry.android.FlurryAgent), which no registry
 * here serves. The screens open and close their sessions through it; it records and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
