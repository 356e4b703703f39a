/*
 * Collects the app's shared constants in two nested holders. contants holds the server base URL,
 * the analytics key, the preferences file name and one prebuilt support-email intent. google holds
 * the values for the ad request and builds a single AdSenseSpec from them.
 */
package com.lorvatec.audiobooks;

import android.content.Intent;

import com.google.ads.AdSenseSpec;

/***
 *   Holds constants used throughout the app.
 */
public final class CFC {
    public static final class contants {
        public static final String APP_BASE_URL_STRING = "https://bookmanager.books-service.example";
        /**
         * Points to the private dev key below. As a compile-time string constant it is inlined, so
         * its later declaration does not matter.
         */
        public static final String FLURRY_API_KEY = CFC.FLURRY_DEV_KEY;
        public static final String PREFS_NAME = "com.lorvatec.audiobooks.prefs";
	   
        /**
         * Built once when contants is initialized; every screen's chooser wraps this same Intent
         * object.
         */
        public static final Intent EMAIL_INTENT = getEmailIntent();


        private static Intent getEmailIntent()
        {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type string is set exactly as written here.
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@books-service.example" });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android App Support");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Enter Comment or Suggestion:");
            return emailIntent;
        }
    }

    public static final class google {
    	public static final String CLIENT_ID = "ADSENSE_CLIENT_ID_PLACEHOLDER";

		public static final String COMPANY_NAME = "Example Media, LLC";

		public static final String APP_NAME_GOOGLE = "Android Audiobooks";

		public static final String KEYWORDS = "book,books,fiction+books,audio+books,literature,online+books,audio+book,book+audio,audiobook,audiobooks,books+on+cd,books+on+tape,mp3+books,downloadable+books,";
    
        public static final String CHANNEL_ID = "ADSENSE_CHANNEL_ID_PLACEHOLDER";
        
        /**
         * Built once at class initialization with chained setters; text ads are requested and test
         * mode is off.
         */
        public static final AdSenseSpec adSenseSpec = new AdSenseSpec(CLIENT_ID)
        .setCompanyName(COMPANY_NAME)
        .setAppName(APP_NAME_GOOGLE)
        .setKeywords(KEYWORDS)
        .setChannel(CHANNEL_ID)
        .setAdType(AdSenseSpec.AdType.TEXT)
        .setAdTestEnabled(false)
        ;
    }

    private static final String FLURRY_DEV_KEY = "FLURRY_DEV_KEY_PLACEHOLDER";
    private static final String FLURRY_STORE_KEY = "FLURRY_STORE_KEY_PLACEHOLDER";
}
