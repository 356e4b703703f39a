/*
 * Stand-in for the AdSense for Mobile Apps ad request (com.google.ads.AdSenseSpec), which no
 * registry here serves. It takes the settings that CFC gives it; nothing is requested anywhere.
 */
package com.google.ads;

public class AdSenseSpec {
	public enum AdType { TEXT }

	public AdSenseSpec(String clientId) {
	}

	public AdSenseSpec setCompanyName(String companyName) {
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		return this;
	}
}
