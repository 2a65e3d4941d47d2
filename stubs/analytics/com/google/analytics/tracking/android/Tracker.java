/*
 * Stand-in for the analytics SDK v3 tracker: a hit is only logged, never sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		// Only logged; the SDK dispatches hits.
		Log.d("Analytics", trackingId + " " + hit);
	}
}
