/*
 * Drives the reminder settings through Robolectric and checks what they leave in the shadow
 * AlarmManager and NotificationManager. The settings menu must open SettingsActivity. Each of the
 * morning and evening checkboxes must enable the sound and vibrate options and schedule one daily
 * repeating alarm. Preferences stored before the Application's onCreate must be rescheduled, and a
 * fired alarm's broadcast must post a notification that opens MainActivity.
 */
package yuku.morneve.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import yuku.morneve.app.ac.MainActivity;
import yuku.morneve.app.ac.SettingsActivity;
import yuku.morneve.app.br.ReminderReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReminderTest extends AppTest {
	/**
	 * Asks the shadow for its list on every call, so each assertion sees the alarms as scheduled
	 * or cancelled by the latest checkbox change.
	 */
	static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test public void settingsMenuOpensTheSettingsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuSettings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void remindersTurnSoundAndVibrateOnAndScheduleTheirAlarms() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The screen must hold six preferences; sound and vibrate start disabled, and no alarm
		// exists while both reminders are off.
		assertEquals(6, activity.getPreferenceScreen().getPreferenceCount());
		CheckBoxPreference morning = (CheckBoxPreference) activity.findPreference("reminder_morning");
		CheckBoxPreference evening = (CheckBoxPreference) activity.findPreference("reminder_evening");
		assertFalse(activity.findPreference("reminder_sound").isEnabled());
		assertFalse(activity.findPreference("reminder_vibrate").isEnabled());
		assertEquals(0, alarms().size());

		// Checking one reminder must both enable the dependent options and schedule exactly one
		// alarm.
		morning.setChecked(true);
		assertTrue(activity.findPreference("reminder_sound").isEnabled());
		assertTrue(activity.findPreference("reminder_vibrate").isEnabled());
		assertEquals(1, alarms().size());
		Calendar at = GregorianCalendar.getInstance();
		at.setTimeInMillis(alarms().get(0).getTriggerAtMs());
		// The trigger time is read in the default time zone, so 6 is six in the morning local
		// time; the next check requires the next 6:00, not one already past today.
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
		// The interval of one day makes the alarm repeat daily.
		assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).getIntervalMs());

		evening.setChecked(true);
		// With evening on and morning off, exactly one alarm remains, now at 18, and sound stays
		// enabled. So the options follow either reminder being on, and unchecking morning cancels
		// its alarm rather than leaving it beside the evening one.
		morning.setChecked(false);
		assertTrue(activity.findPreference("reminder_sound").isEnabled());
		assertEquals(1, alarms().size());
		at.setTimeInMillis(alarms().get(0).getTriggerAtMs());
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));

		// Turning off the last reminder disables the options again and leaves no alarm at all.
		evening.setChecked(false);
		assertFalse(activity.findPreference("reminder_sound").isEnabled());
		assertEquals(0, alarms().size());
	}

	@Test public void appStartSchedulesTheRemindersThatAreOn() {
		// commit() writes synchronously, so the flag is stored before onCreate reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("reminder_evening", true).commit();
		// Running the Application's onCreate again acts as an app start; one alarm means only the
		// evening reminder, the one that is on, was scheduled.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(1, alarms().size());
	}

	@Test public void alarmPostsANotificationThatOpensTheApp() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("reminder_morning", true).putBoolean("reminder_sound", false).commit();
		// Schedules directly from the stored preferences, without any settings screen.
		ReminderReceiver.scheduleAlarms(RuntimeEnvironment.getApplication());
		PendingIntent alarm = alarms().get(0).operation;
		// The PendingIntent's saved intent is the broadcast the alarm would deliver; passing it to
		// onReceive acts as the alarm firing.
		Intent broadcast = shadowOf(alarm).getSavedIntent();
		new ReminderReceiver().onReceive(RuntimeEnvironment.getApplication(), broadcast);

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification n = notifications.get(0);
		assertEquals("Time for the morning reading", shadowOf(n).getContentText().toString());
		// defaults holds only the vibrate bit: reminder_sound was stored false, and
		// reminder_vibrate was never stored, yet vibration is on.
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}
}
