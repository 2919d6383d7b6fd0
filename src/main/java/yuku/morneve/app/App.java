/*
 * Runs once at process start: it writes the default values from the settings XML into shared
 * preferences (only when they have not been applied before, because of the false flag),
 * reschedules reminder alarms, and creates an analytics tracker.
 */
package yuku.morneve.app;

import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import yuku.morneve.app.br.ReminderReceiver;

public class App extends yuku.afw.App {
	public static final String TAG = App.class.getSimpleName();
	
	@Override
	public void onCreate() {
		super.onCreate();

		// default value
		PreferenceManager.setDefaultValues(context, R.xml.settings, false);
		
		// start alarms that should have started
		ReminderReceiver.scheduleAlarms(context);

		// GA
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		// The tracker reports activity views and uncaught exceptions automatically.
		Tracker tracker = ga.newTracker(context.getString(R.string.ga_trackingId));
		tracker.enableAutoActivityTracking(true);
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		ga.enableAutoActivityReports(this);
	}
	
}
