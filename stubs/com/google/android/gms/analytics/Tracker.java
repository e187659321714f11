/*
 * Stand-in for a Google Analytics tracker (not served). A hit goes nowhere: it is logged under
 * the tag "Analytics", and not even that when the app opted out or runs dry.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		if (analytics.getAppOptOut() || analytics.isDryRunEnabled()) {
			return;
		}
		Log.i("Analytics", trackingId + " " + hit);
	}
}
