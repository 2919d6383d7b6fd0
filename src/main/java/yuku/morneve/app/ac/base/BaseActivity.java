/*
 * Base activity that reports start and stop to Google Analytics and picks the noon or night theme.
 * setThemeFromPreferences chooses between a time-of-day theme and the stored one. It persists the
 * time-based choice under Prefkey.theme, so later calls without the delay condition reuse it.
 * Callers must invoke it before inflating content views for setTheme to take effect.
 */
package yuku.morneve.app.ac.base;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Calendar;
import java.util.GregorianCalendar;

import yuku.afw.storage.Preferences;
import yuku.morneve.app.R;
import yuku.morneve.app.fr.MainFragment;
import yuku.morneve.app.storage.Prefkey;

public class BaseActivity extends AppCompatActivity {
	public static final String TAG = BaseActivity.class.getSimpleName();

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	protected void setThemeFromPreferences() {
		int currentTheme;
		// The hour decides the theme only when MainFragment reports the app was left long ago and
		// the delayed-theme preference is on, which defaults to false.
		if (MainFragment.isAppLeftLongAgo() && Preferences.getBoolean(getString(R.string.pref_setThemeAfterDelay_key), false)) {
			// A getTimeByHour result of 1 selects noon, and any other value selects night.
			if (MainFragment.getTimeByHour(GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY)) == 1) {
				currentTheme = R.style.Theme_Morneve_Noon;
				Preferences.setString(Prefkey.theme, Prefkey.THEME_NOON);
			} else {
				currentTheme = R.style.Theme_Morneve_Night;
				Preferences.setString(Prefkey.theme, Prefkey.THEME_NIGHT);
			}
		} else {
			// A missing value defaults to noon, and any stored value other than THEME_NOON gives
			// night.
			currentTheme = Prefkey.THEME_NOON.equals(Preferences.getString(Prefkey.theme, Prefkey.THEME_NOON))? R.style.Theme_Morneve_Noon: R.style.Theme_Morneve_Night;
		}

		setTheme(currentTheme);
		// night theme needs a dark window background
		if (currentTheme == R.style.Theme_Morneve_Night) getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
	}
}
