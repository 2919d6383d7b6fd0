/*
 * Base class for the app's Robolectric tests. It empties LabelDb after each test and provides
 * helpers that drain the main looper, poll for work on other threads and convert dates to
 * ViewPager positions. Further helpers read text from the shown article page, the latest dialog
 * and a started share chooser. The helpers assume the main screen's fragment sits in
 * android.R.id.content, with the pager's pages as its child fragments.
 */
package yuku.morneve.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import yuku.morneve.app.storage.LabelDb;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests, which run the app hosted by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The label database outlives a test through its static helper: empty it after each. */
	@After public void removeLabels() {
		for (String label : LabelDb.getInstance().getLabels()) LabelDb.getInstance().removeLabel(label);
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work done on the app's own threads. */
	protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Tries up to 600 rounds of 50 ms, about 30 seconds in total. Between checks it idles the
		// looper so that results posted back to the main thread are delivered.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// The condition is checked once more after the loop, so a result that arrives in the last
		// round still passes.
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Pager position of a date in the app's leap-year layout: two pages a day. */
	protected static int position(int month, int day, int time) {
		// 2024 is a leap year, so February 29 exists and every date keeps a fixed slot. For March
		// 15 morning, the day of year is 31 + 29 + 15 = 75, giving 74 * 2 + 0 = 148. December 31
		// evening gives 365 * 2 + 1 = 731, the last of 732 pages.
		return (new GregorianCalendar(2024, month - 1, day).get(Calendar.DAY_OF_YEAR) - 1) * 2 + time - 1;
	}

	protected static int todayPosition() {
		Calendar c = GregorianCalendar.getInstance();
		// Hours before 18 count as morning, the same boundary as ReminderReceiver's evening hour.
		return position(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY) < 18 ? 1 : 2);
	}

	protected static ViewPager pager(Activity activity) {
		return activity.findViewById(R.id.viewPager);
	}

	/** The article page that the main screen shows. */
	protected static Fragment shownArticle(FragmentActivity activity) {
		Fragment main = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The tag is the one FragmentPagerAdapter gives its pages: the pager's view id followed by
		// the item id. This lookup assumes the item id equals the position.
		return main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pager(activity).getCurrentItem());
	}

	protected static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	protected static String latestDialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The text that a share chooser started by the activity offers. */
	protected static String sharedText(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the actual send intent in EXTRA_INTENT, and the shared text is read
		// from that inner intent.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}
}
