/*
 * Stand-in for the analytics SDK v3 (not served by Maven Central): only the members the app calls.
 * Nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker getTracker(String trackingId) {
		// Always a new tracker here; the SDK reuses one per ID.
		return new Tracker(trackingId);
	}
}
