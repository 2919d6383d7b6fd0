/*
 * Shows one article page per day and time slot in a ViewPager, with two slots for every day of a
 * 366-day year. month_off converts between pager positions and month/date/slot. create stores a
 * requested date in the static requestedDate, and onViewStateRestored then moves the pager to that
 * date, to today's slot, or leaves the restored position. Menu actions read the displayed page's
 * date through getDisplayedDate. GotoDialog answers through onDateSelected, and handleBackButton
 * closes the text size panel.
 */
package yuku.morneve.app.fr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import yuku.afw.App;
import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.morneve.app.R;
import yuku.morneve.app.dialog.GotoDialog;
import yuku.morneve.app.dialog.LabelDialog;
import yuku.morneve.app.fr.base.BaseFragment;
import yuku.morneve.app.storage.ArticleReader;
import yuku.morneve.app.storage.Prefkey;
import yuku.morneve.app.widget.TextAppearancePanel;
import yuku.morneve.model.Article;

public class MainFragment extends BaseFragment implements GotoDialog.GotoDialogListener, ArticleFragment.OnTimeBadgeClickListener {
	public static final String TAG = MainFragment.class.getSimpleName();

	/**
	 * February is counted as 29 days so that Feb 29 has its own pages; every year uses this same
	 * table, so in other years March 1 still starts at day offset 60.
	 */
	static final int[] month_off = new int[] {
		0,
		31, 31+29, 31+29+31, 31+29+31+30, 31+29+31+30+31, 31+29+31+30+31+30, 31+29+31+30+31+30+31, 31+29+31+30+31+30+31+31,
		31+29+31+30+31+30+31+31+30, 31+29+31+30+31+30+31+31+30+31, 31+29+31+30+31+30+31+31+30+31+30, 31+29+31+30+31+30+31+31+30+31+30+31
	}; // cumulative month offset. [0]==0, [1] == 31, [2] == 31+29, [3] == 31+29+31, [4] == 31+29+31+30 ...
	/**
	 * Holds month, date and time. It is static, so a request survives until the next create
	 * call. Month 0 means no date was requested.
	 */
	static int[] requestedDate = new int[3];

	ViewPager viewPager;
	ArticlesAdapter adapter;
	TextAppearancePanel textAppearancePanel;
	FrameLayout overlayContainer;

	public static MainFragment create() {
		// Clears an earlier request, so the new fragment opens on today.
		return create(0, 0, 0);
	}

	/**
	 * Only records the request; the pager moves later in onViewStateRestored, and only when there
	 * is no saved state. month must be 1 to 12 and time 1 or 2, as dateToPosition expects.
	 */
	public static MainFragment create(int month, int date, int time) {
		requestedDate[0] = month;
		requestedDate[1] = date;
		requestedDate[2] = time;
		return new MainFragment();
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_main, menu);
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menuToday) {
			gotoToday(true);
		} else if (itemId == R.id.menuGoto) {
			openGotoDialog();
		} else if (itemId == R.id.menuShare) {
			// Shares the displayed page's article as plain text; the regex strips simple lowercase
			// tags such as <b> or </i> from the rendering.
			int[] date = getDisplayedDate();
			String mmdd = String.format(Locale.US, "%02d%02d", date[0], date[1]);
			Article article = new ArticleReader(mmdd, date[2]).read();
			ShareCompat.IntentBuilder.from(getActivity())
				.setType("text/plain")
				.setText(ArticleFragment.renderArticleToText(article).replaceAll("</?[a-z]+>", ""))
				.startChooser();
		} else if (itemId == R.id.menuAddLabel) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			LabelDialog labelDialog = LabelDialog.getLabelDialog(getDisplayedDate());
			labelDialog.show(fm, LabelDialog.class.getSimpleName());
		} else if (itemId == R.id.menuTextSize) {
			// Pressing the same item again hides the panel and nulls the field, which is also the
			// state handleBackButton checks.
			if (textAppearancePanel != null) {
				textAppearancePanel.hide();
				textAppearancePanel = null;
			} else {
				textAppearancePanel = new TextAppearancePanel(getActivity(), getActivity().getLayoutInflater(), overlayContainer, new TextAppearancePanel.Listener() {
					@Override public void onValueChanged() {
						// Goes out as a local broadcast, so any receiver registered for
						// ACTION_TEXT_SIZE_CHANGED hears of it without this fragment holding the
						// pages.
						LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent(ArticleFragment.ACTION_TEXT_SIZE_CHANGED));
					}
				});
				textAppearancePanel.show();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_main, container, false);

		viewPager = V.get(res, R.id.viewPager);
		overlayContainer = V.get(res, R.id.overlayContainer);
		viewPager.setAdapter(adapter = new ArticlesAdapter(getChildFragmentManager()));

		return res;
	}

	@Override public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			// the viewPager will restore its own position,
			// so we only check reset-date-after-delay pref
			if (isAppLeftLongAgo() && Preferences.getBoolean(getString(R.string.pref_resetDateAfterDelay_key), false)) {
				// No animation, so after more than an hour away, with the preference on, the user
				// lands directly on today.
				gotoToday(false);
			}
		} else {
			// set the date according to request
			if (requestedDate[0] != 0) {
				// Month 0 marks "no request"; any other month goes to dateToPosition, which needs
				// 1 to 12.
				gotoDate();
			} else {
				// goto today
				gotoToday(false);
			}
		}
	}

	public static boolean isAppLeftLongAgo() {
		long appLastStopped = Preferences.getLong(Prefkey.appLastStopped, 0);
		// With no stored stop time, the default 0 makes the gap huge, so this returns true. For
		// example, a stop 61 minutes ago gives 3,660,000 ms, which is above 3,600,000.
		return System.currentTimeMillis() - appLastStopped > 60 * 60 * 1000; // 60 minutes
	}

	void openGotoDialog() {
		// Only month and date go to the dialog; onDateSelected later picks the slot from the
		// current hour.
		int[] displayedDate = positionToDate(viewPager.getCurrentItem());
		FragmentManager fm = getChildFragmentManager();
		GotoDialog dialog = GotoDialog.newInstance(displayedDate[0], displayedDate[1]);
		dialog.show(fm, GotoDialog.class.getSimpleName());
	}

	/**
	 * Hours 0 to 17 give slot 1 and 18 to 23 give slot 2, so 17:59 gives 1 and 18:00 gives 2.
	 */
	public static int getTimeByHour(int hour) {
		// fast approach to have 1=pagi (P) 2=petang (PT)
		return hour < 18 ? 1 : 2;
	}

	void gotoToday(boolean smooth) {
		Calendar c = GregorianCalendar.getInstance();
		// Calendar months are 0-based, while month_off indexing is 1-based.
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);

		int time = getTimeByHour(hour);
		int position = dateToPosition(m, d, time);

		viewPager.setCurrentItem(position, smooth);
	}

	void gotoDate(int m, int d) {
 		int position = dateToPosition(m, d, getTimeByHour(GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY)));
 		viewPager.setCurrentItem(position, true);
 	}

 	void gotoDate() {
		int position = dateToPosition(requestedDate[0], requestedDate[1], requestedDate[2]);
		viewPager.setCurrentItem(position, true);
	}

	int[] getDisplayedDate() {
		int position = viewPager.getCurrentItem();
		return positionToDate(position);
	}

	/**
	 * Uses two positions per day, with even positions being slot 1. Searching for day_off + 1 hits
	 * an entry exactly on a month's last day, and otherwise returns the insertion point; either
	 * way m is the month. For example, position 63 gives day_off 31, and searching 32 gives
	 * insertion point 2, so February, d = 31 - 31 + 1 = 1, slot 2. Position 731 gives December 31,
	 * slot 2.
	 */
	int[] positionToDate(int position) {
		int day_off = position / 2;
		int m = Arrays.binarySearch(month_off, day_off + 1);
		if (m < 0) {
			m = -m - 1;
		}
		int d = day_off - month_off[m - 1] + 1;
		return new int[] { m, d, (position % 2 == 0? 1: 2) };
	}

	/**
	 * Inverse of positionToDate: March 1 slot 2 gives (60 + 0) * 2 + 1 = 121. m outside 1 to 12
	 * makes month_off[m - 1] throw, and d is not checked against the month length.
	 */
	int dateToPosition(int m, int d, int time) {
		return (month_off[m - 1] + d - 1) * 2 + (time - 1);
	}

	@Override public void onDateSelected(int m, int d) {
		gotoDate(m, d);
	}

	@Override public void onTimeBadgeClick(View v) {
		openGotoDialog();
	}

	class ArticlesAdapter extends FragmentPagerAdapter {

		public ArticlesAdapter(final FragmentManager fm) {
			super(fm);
		}

		/**
		 * February 1 becomes "0201"; Locale.US keeps the digits ASCII whatever the device locale.
		 */
		@Override public Fragment getItem(final int position) {
			int[] date = positionToDate(position);
			String mmdd = String.format(Locale.US, "%02d%02d", date[0], date[1]);
			return ArticleFragment.newInstance(mmdd, date[2]);
		}

		@Override public int getCount() {
			return 366 * 2;
		}
	}

	/**
	 * Returns true when an open text size panel was closed, meaning the back press is used up.
	 */
	public boolean handleBackButton() {
		if (textAppearancePanel != null) {
			textAppearancePanel.hide();
			textAppearancePanel = null;
			return true;
		}

		return false;
	}
}
