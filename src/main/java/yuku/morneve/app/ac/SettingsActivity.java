/*
 * Shows the settings screen from an XML resource and keeps dependent options and reminder alarms
 * in step with the stored preferences. onCreate registers the activity as a listener on the
 * default shared preferences, and onDestroy removes it, so changes are observed for the activity's
 * whole life. Each change re-runs the enabledness check and reschedules alarms through
 * ReminderReceiver.
 */
package yuku.morneve.app.ac;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import yuku.morneve.app.R;
import yuku.morneve.app.ac.base.BasePreferenceActivity;
import yuku.morneve.app.br.ReminderReceiver;

public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// Run once at startup so the initial enabled state matches the stored values before any
		// change arrives.
		updateReminderTypeEnabledness();
	}

	@Override protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Sound and vibrate stay enabled unless both morning and evening reminders ask to disable
	 * their dependents. All four keys must exist in the settings resource, or findPreference
	 * returns null here.
	 */
	void updateReminderTypeEnabledness() {
		Preference reminder_morning = findPreference("reminder_morning");
		Preference reminder_evening = findPreference("reminder_evening");
		Preference reminder_sound = findPreference("reminder_sound");
		Preference reminder_vibrate = findPreference("reminder_vibrate");

		boolean disable = reminder_morning.shouldDisableDependents() && reminder_evening.shouldDisableDependents();
		reminder_sound.setEnabled(!disable);
		reminder_vibrate.setEnabled(!disable);
	}


	@Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		updateReminderTypeEnabledness();
		// Runs for a change to any key, not only the reminder ones.
		ReminderReceiver.scheduleAlarms(this);
	}
}
