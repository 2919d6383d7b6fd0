// Plain stand-in for Google Analytics' tracker (an ad-tracking service, not rebuilt here): it
// accepts the app's settings and tracks nothing.
package com.google.android.gms.analytics;

/**
 * Every setting is ignored, unlike the real tracker.
 */
public class Tracker {
	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}
}
