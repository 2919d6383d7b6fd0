/*
 * Schedules and posts the two daily reading reminders. scheduleAlarms reads each reminder's on/off
 * preference and either sets one repeating RTC_WAKEUP alarm for it or cancels that alarm. Each
 * alarm broadcasts back to this receiver with its time number, 1 for morning and 2 for evening.
 * onReceive turns that number into a notification that opens MainActivity. Alarms change only when
 * scheduleAlarms runs, so a changed preference takes effect at the next call.
 */
package yuku.morneve.app.br;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;

import yuku.afw.storage.Preferences;
import yuku.morneve.app.R;
import yuku.morneve.app.ac.MainActivity;

/**
 * Daily reminders of the morning and evening readings. The evening hour is where
 * MainFragment.getTimeByHour turns to the evening article.
 */
public class ReminderReceiver extends BroadcastReceiver {
	public static final String TAG = ReminderReceiver.class.getSimpleName();

	/**
	 * Key of the int extra that carries the time number, 1 or 2, from the alarm to onReceive.
	 */
	private static final String EXTRA_time = "time";
	static final int MORNING_HOUR = 6;
	static final int EVENING_HOUR = 18;

	/** Sets a daily alarm for each reminder that is on and cancels the alarm of each that is off. */
	public static void scheduleAlarms(Context context) {
		scheduleAlarm(context, 1, "reminder_morning", MORNING_HOUR);
		scheduleAlarm(context, 2, "reminder_evening", EVENING_HOUR);
	}

	/**
	 * time is also the PendingIntent request code, so morning and evening get separate
	 * PendingIntents. A later call with the same code yields the matching one, which is how cancel
	 * finds the alarm set earlier. FLAG_UPDATE_CURRENT keeps the extra current.
	 */
	private static void scheduleAlarm(Context context, int time, String key, int hour) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ReminderReceiver.class).putExtra(EXTRA_time, time);
		PendingIntent pi = PendingIntent.getBroadcast(context, time, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (Preferences.getBoolean(key, false)) {
			Calendar now = GregorianCalendar.getInstance();
			Calendar next = (Calendar) now.clone();
			next.set(Calendar.HOUR_OF_DAY, hour);
			next.set(Calendar.MINUTE, 0);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			// At 07:30 the morning target 06:00 today is already past, so the first alarm moves to
			// 06:00 tomorrow. A call at exactly 06:00:00.000 is not after now either, so it also
			// moves to the next day.
			if (!next.after(now)) next.add(Calendar.DAY_OF_MONTH, 1);
			// Repeats every INTERVAL_DAY milliseconds from the first trigger, so one alarm per
			// reminder covers every following day.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
		} else {
			alarmManager.cancel(pi);
		}
	}

	@Override public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to 1, so such a broadcast shows the morning reminder.
		int time = intent.getIntExtra(EXTRA_time, 1);
		// Both reminders share request code 0 because they open the same screen with the same
		// intent.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// Sound and vibration are both on while their preferences are unset.
		int defaults = 0;
		if (Preferences.getBoolean("reminder_sound", true)) defaults |= NotificationCompat.DEFAULT_SOUND;
		if (Preferences.getBoolean("reminder_vibrate", true)) defaults |= NotificationCompat.DEFAULT_VIBRATE;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(time == 1 ? R.drawable.badge_morning : R.drawable.badge_evening)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(context.getString(time == 1 ? R.string.reminder_morning_text : R.string.reminder_evening_text))
			.setContentIntent(open)
			.setAutoCancel(true)
			.setDefaults(defaults);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the time number. A new morning reminder therefore replaces an
		// unread morning one, while the evening reminder stays separate.
		nm.notify(time, builder.build());
	}
}
