/*
 * Runs MainActivity under Robolectric and checks the main screen. The tests cover the 732-page
 * pager of morning and evening articles opened at today, moving by the Today menu and the goto
 * calendar dialog, sharing, and the text size overlay. They also cover theme switching,
 * full-screen toggling, opening the verse reference in another app, the about dialog, and
 * returning after a long stop. Positions come from AppTest.position. Tests that depend on the
 * clock work out morning or evening from the current hour, with 18 as the boundary.
 */
package yuku.morneve.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;

import yuku.afw.storage.Preferences;
import yuku.morneve.app.ac.MainActivity;
import yuku.morneve.app.fr.MainFragment;
import yuku.morneve.app.storage.Prefkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
	MainActivity start() {
		// setup runs create, start and resume, and idle then drains posted work.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	@Test public void startShowsTodaysArticleAndSwipesToNeighbours() {
		// a date requested for an earlier fragment is not reused
		MainFragment.create((GregorianCalendar.getInstance().get(Calendar.MONTH) + 1) % 12 + 1, 1, 1);
		MainActivity activity = start();
		// Startup writes the preference defaults, so reminder_sound already exists.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("reminder_sound"));
		// 366 days with two pages each give 732 pages.
		assertEquals(732, pager(activity).getAdapter().getCount());
		assertEquals(todayPosition(), pager(activity).getCurrentItem());
		Calendar now = GregorianCalendar.getInstance();
		assertEquals("" + now.get(Calendar.DAY_OF_MONTH), text(shownArticle(activity), R.id.tDateDay));

		// position(2, 28, 2) is 58 * 2 + 1 = 117, and one more, 118, is February 29 morning.
		pager(activity).setCurrentItem(position(2, 28, 2) + 1);
		idle();
		assertEquals("Feb", text(shownArticle(activity), R.id.tDateMonth));
		assertEquals("29", text(shownArticle(activity), R.id.tDateDay));
		assertTrue(text(shownArticle(activity), R.id.tVerseSnippet).contains("morning of February 29"));
	}

	@Test public void todayMenuMovesBackToToday() {
		MainActivity activity = start();
		// Position 0 is January 1 morning, from which the Today menu must return to today's page.
		pager(activity).setCurrentItem(0);
		shadowOf(activity).clickMenuItem(R.id.menuToday);
		idle();
		assertEquals(todayPosition(), pager(activity).getCurrentItem());
	}

	@Test public void gotoDialogMovesToTheChosenDay() {
		MainActivity activity = start();
		pager(activity).setCurrentItem(position(3, 15, 1));
		idle();
		// Tapping the badge opens the goto dialog with the page's date selected.
		shownArticle(activity).getView().findViewById(R.id.timeBadge).performClick();
		idle();
		Fragment main = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Fragment dialog = main.getChildFragmentManager().findFragmentByTag("GotoDialog");
		CalendarPickerView calendar = dialog.getView().findViewById(R.id.calendarView);
		Calendar selected = GregorianCalendar.getInstance();
		selected.setTime(calendar.getSelectedDate());
		assertEquals(Calendar.MARCH, selected.get(Calendar.MONTH));
		assertEquals(15, selected.get(Calendar.DAY_OF_MONTH));

		dialog.getView().findViewById(R.id.bNext).performClick();
		selected.set(Calendar.MONTH, Calendar.APRIL);
		selected.set(Calendar.DAY_OF_MONTH, 30);
		assertTrue(calendar.selectDate(selected.getTime()));
		// Confirming jumps to April 30. The time of day comes from the current hour, not from the
		// morning page the dialog was opened on.
		dialog.getView().findViewById(R.id.bOk).performClick();
		idle();
		int time = GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY) < 18 ? 1 : 2;
		assertEquals(position(4, 30, time), pager(activity).getCurrentItem());
	}

	@Test public void gotoDialogWrapsAroundTheYear() {
		MainActivity activity = start();
		pager(activity).setCurrentItem(position(1, 31, 1));
		shadowOf(activity).clickMenuItem(R.id.menuGoto);
		idle();
		Fragment main = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		View dialog = main.getChildFragmentManager().findFragmentByTag("GotoDialog").getView();
		CalendarPickerView calendar = dialog.findViewById(R.id.calendarView);
		// Going back from January 31 reaches December of the previous year, as the next assertions
		// check.
		dialog.findViewById(R.id.bPrev).performClick();
		Calendar selected = GregorianCalendar.getInstance();
		selected.setTime(calendar.getSelectedDate());
		// another month than the requested one selects its first day
		assertEquals(Calendar.DECEMBER, selected.get(Calendar.MONTH));
		assertEquals(1, selected.get(Calendar.DAY_OF_MONTH));
		assertEquals(GregorianCalendar.getInstance().get(Calendar.YEAR) - 1, selected.get(Calendar.YEAR));
		// Two steps forward pass January and land on February.
		dialog.findViewById(R.id.bNext).performClick();
		dialog.findViewById(R.id.bNext).performClick();
		selected.setTime(calendar.getSelectedDate());
		assertEquals(Calendar.FEBRUARY, selected.get(Calendar.MONTH));
	}

	@Test public void shareSendsThePlainTextOfTheArticle() {
		MainActivity activity = start();
		pager(activity).setCurrentItem(position(1, 19, 2));
		idle();
		shadowOf(activity).clickMenuItem(R.id.menuShare);
		String text = sharedText(activity);
		// The share text starts with the time of day and the short date, then a blank line and the
		// first verse. The body follows as plain text, and the store page link closes it.
		assertTrue(text, text.startsWith("Evening, Jan 19\n\nPlaceholder verse 1 for the evening of January 19"));
		assertTrue(text, text.contains("Say it slowly this evening. Wait for the Lord with a quiet heart."));
		assertTrue(text, text.contains("details?id=yuku.morneve.app"));
	}

	@Test public void textSizePanelResizesAndClosesWithBack() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menuTextSize);
		FrameLayout overlay = activity.findViewById(R.id.overlayContainer);
		assertEquals(1, overlay.getChildCount());
		SeekBar slider = overlay.findViewById(R.id.sbTextSize);
		// Progress 5 stands for the default factor 1.0, and progress 10 for 1.5.
		assertEquals(5, slider.getProgress());
		slider.setProgress(10);
		idle();
		assertEquals(1.5f, Preferences.getFloat(Prefkey.textSizeRelative, 1f), 0.001f);
		assertEquals("150%", ((TextView) overlay.findViewById(R.id.lTextSize)).getText().toString());
		float base = activity.getResources().getDimensionPixelSize(R.dimen.text_article_body);
		TextView body = shownArticle(activity).getView().findViewById(R.id.tBody);
		// Body and verse sizes are their base dimensions times the factor, rounded to whole
		// pixels.
		assertEquals(Math.round(base * 1.5f), body.getTextSize(), 0.01f);
		TextView verse = shownArticle(activity).getView().findViewById(R.id.tVerseSnippet);
		assertEquals(Math.round(activity.getResources().getDimensionPixelSize(R.dimen.text_article_verse) * 1.5f), verse.getTextSize(), 0.01f);

		// Back closes the overlay first and leaves the activity running.
		activity.onBackPressed();
		assertEquals(0, overlay.getChildCount());
		assertFalse(activity.isFinishing());
	}

	@Test public void themeToggleRecreatesInTheOtherTheme() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		shadowOf(controller.get()).clickMenuItem(R.id.menuToggleTheme);
		// The first toggle from the default theme stores "night", and the second toggle below
		// stores "noon".
		assertEquals("night", Preferences.getString(Prefkey.theme, null));
		// The theme applies only when the activity is recreated, so the new instance is checked.
		controller.recreate();
		idle();
		assertEquals(R.style.Theme_Morneve_Night, (int) shadowOf(controller.get()).callGetThemeResId());
		// the recreated screen still closes its text size panel with back
		shadowOf(controller.get()).clickMenuItem(R.id.menuTextSize);
		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());
		shadowOf(controller.get()).clickMenuItem(R.id.menuToggleTheme);
		assertEquals("noon", Preferences.getString(Prefkey.theme, null));
	}

	@Test public void tapOnArticleTogglesFullScreen() {
		MainActivity activity = start();
		View content = shownArticle(activity).getView().findViewById(R.id.content);
		// Each tap on the article content hides or shows the action bar.
		content.performClick();
		idle();
		assertFalse(activity.getSupportActionBar().isShowing());
		content.performClick();
		idle();
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test public void verseReferenceOpensTheBibleAppOrItsStorePage() {
		MainActivity activity = start();
		// With activity checking on, an intent that nothing resolves is not recorded as started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// with neither the bible app nor a store app, nothing opens
		shownArticle(activity).getView().findViewById(R.id.tVerseReference).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The store intent must match exactly, including its referrer, for the registered resolve
		// info to apply.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=yuku.alkitab.kjv&referrer=utm_source%3Dother_app%26utm_medium%3Dyuku.morneve.app"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		shownArticle(activity).getView().findViewById(R.id.tVerseReference).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertTrue(started.getDataString().startsWith("market://details?id=yuku.alkitab.kjv"));

		Intent dialog = new Intent("yuku.alkitab.action.SHOW_VERSES_DIALOG");
		// Once the bible app's own action resolves, it is started instead of the store page. Its
		// target extra is "a:" followed by digits.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(dialog, new ResolveInfo());
		shownArticle(activity).getView().findViewById(R.id.tVerseReference).performClick();
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals("yuku.alkitab.action.SHOW_VERSES_DIALOG", started.getAction());
		assertTrue(started.getStringExtra("target").matches("a:\\d+"));
	}

	@Test public void aboutShowsTheVersionAndSharesTheStoreLink() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menuAbout);
		idle();
		View about = activity.getSupportFragmentManager().findFragmentByTag("AboutDialog").getView();
		// Checks the exact version line shown in the about dialog.
		assertEquals("1.0 (1.dev)", ((TextView) about.findViewById(R.id.tVersion)).getText().toString());
		((Button) about.findViewById(R.id.bShare)).performClick();
		assertTrue(sharedText(activity).contains("https://play.google.com/store/apps/details?id=yuku.morneve.app"));
	}

	@Test public void afterALongAbsenceThemeFollowsTheHourAndDateReturnsToToday() {
		// Both delay options are turned on, and the theme starts at night, so the hour-based
		// choice is visible.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("setThemeAfterDelay", true).putBoolean("resetDateAfterDelay", true).commit();
		Preferences.setString(Prefkey.theme, "night");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// On start, the theme follows the hour: noon before 18, otherwise night.
		boolean day = GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY) < 18;
		assertEquals(day ? "noon" : "night", Preferences.getString(Prefkey.theme, null));
		assertEquals(day ? R.style.Theme_Morneve_Noon : R.style.Theme_Morneve_Night, (int) shadowOf(controller.get()).callGetThemeResId());

		pager(controller.get()).setCurrentItem(0);
		idle();
		android.os.Bundle state = new android.os.Bundle();
		// Saves the state of a screen showing position 0 and stops it, which records the stop
		// time.
		controller.pause().saveInstanceState(state).stop();
		// stopped within the hour: the page stays
		ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup(state);
		idle();
		assertEquals(0, pager(back.get()).getCurrentItem());
		// stopped two hours ago: back to today
		Preferences.setLong(Prefkey.appLastStopped, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		back = Robolectric.buildActivity(MainActivity.class).setup(state);
		idle();
		assertEquals(todayPosition(), pager(back.get()).getCurrentItem());
	}
}
