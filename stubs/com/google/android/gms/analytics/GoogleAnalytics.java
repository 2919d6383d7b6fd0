// Plain stand-in for Google Analytics (an ad-tracking service, not rebuilt here): it lets the app
// make its tracker and report activity starts and stops, and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The tracking ID is ignored; the real library ties the tracker to it.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public void enableAutoActivityReports(Application application) {
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
