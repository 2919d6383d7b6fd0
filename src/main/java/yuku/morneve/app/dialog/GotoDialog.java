/*
 * Month-by-month date picker dialog that reports a chosen month and day back to its host.
 * newInstance stores a 1-based month and a day as arguments. onAttach takes the parent fragment as
 * listener if it implements GotoDialogListener, and the activity otherwise. currentYear and
 * currentMonth track the month on screen. They start at this year and the given month, and the
 * prev and next buttons step them with year wrap-around, each time rebuilding the picker via
 * refreshCalendarView. OK sends the selected date back as a 1-based month and day, dropping the
 * year, then dismisses.
 */
package yuku.morneve.app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import yuku.afw.V;
import yuku.morneve.app.R;
import yuku.morneve.app.dialog.base.BaseDialog;

public class GotoDialog extends BaseDialog {
	public static final String TAG = GotoDialog.class.getSimpleName();

	private static final String EXTRA_m = "m";
	private static final String EXTRA_d = "d";

	public interface GotoDialogListener {
		void onDateSelected(int m, int d);
	}

	CalendarPickerView calendarView;
	Button bPrev;
	Button bNext;
	Button bOk;

	GotoDialogListener listener;
	/**
	 * Fixed after onCreate. They mark which 0-based month and day to preselect when that month is
	 * on screen.
	 */
	int displayedMonth;
	int displayedDay;
	/**
	 * The 0-based month and year currently shown. Only the prev and next handlers change them
	 * after onCreateView.
	 */
	int currentYear;
	int currentMonth;

	public static GotoDialog newInstance(final int m, final int d) {
		final GotoDialog res = new GotoDialog();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_m, m);
		args.putInt(EXTRA_d, d);
		res.setArguments(args);
		return res;
	}

	@Override public void onAttach(final Activity activity) {
		super.onAttach(activity);

		if (getParentFragment() instanceof GotoDialogListener) {
			listener = (GotoDialogListener) getParentFragment();
		} else {
			// The cast throws ClassCastException if neither the parent fragment nor the activity
			// implements the interface.
			listener = (GotoDialogListener) activity;
		}
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		displayedMonth = getArguments().getInt(EXTRA_m) - 1; // Calendar.MONTH starts counting from 0;
		displayedDay = getArguments().getInt(EXTRA_d);
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View res = inflater.inflate(R.layout.dialog_goto, null);
		calendarView = V.get(res, R.id.calendarView);
		bPrev = V.get(res, R.id.bPrev);
		bNext = V.get(res, R.id.bNext);
		bOk = V.get(res, R.id.bOk);

		// The year always starts at the current one, because the arguments carry only month and
		// day.
		currentYear = GregorianCalendar.getInstance().get(Calendar.YEAR);
		currentMonth = displayedMonth;

		refreshCalendarView();

		bPrev.setOnClickListener(bPrev_click);
		bNext.setOnClickListener(bNext_click);
		bOk.setOnClickListener(bOk_click);

		return res;
	}

	void refreshCalendarView() {
		final Calendar c = GregorianCalendar.getInstance();
		// The 1st is set first, so a later day of today's date cannot roll a shorter month over into
		// the next one.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, currentYear);
		c.set(Calendar.MONTH, currentMonth);

		// The picker range runs from the 1st to one day past the month's end. For February 2023
		// the end moves from the 28th to March 1st.
		final Calendar c_firstDay = (Calendar) c.clone();
		c_firstDay.set(Calendar.DAY_OF_MONTH, 1);

		final Calendar c_lastDay = (Calendar) c.clone();
		c_lastDay.set(Calendar.DAY_OF_MONTH, c_lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
		c_lastDay.add(Calendar.DAY_OF_MONTH, 1);

		Calendar c_selected = (Calendar) c.clone();
		// The original day is preselected only in the original month, in any year, and only if
		// that day exists. For example, day 29 of month 2, viewed after stepping to a non-leap
		// February, falls back to the 1st.
		if (displayedMonth == currentMonth && displayedDay <= c_selected.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			c_selected.set(Calendar.DAY_OF_MONTH, displayedDay);
		} else {
			c_selected = c_firstDay;
		}

		calendarView.init(c_firstDay.getTime(), c_lastDay.getTime()).withSelectedDate(c_selected.getTime());
	}

	View.OnClickListener bPrev_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			// Stepping back from January (0) gives December (11) of the previous year.
			if (currentMonth == 0) {
				currentYear--;
				currentMonth = 11;
			} else {
				currentMonth--;
			}

			refreshCalendarView();
		}
	};

	View.OnClickListener bNext_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			// Stepping forward from December (11) gives January (0) of the next year.
			if (currentMonth == 11) {
				currentYear++;
				currentMonth = 0;
			} else {
				currentMonth++;
			}

			refreshCalendarView();
		}
	};

	View.OnClickListener bOk_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(calendarView.getSelectedDate());
			// Converts the 0-based Calendar month back to the 1-based form used by newInstance.
			// The year is not reported.
			int m = c.get(Calendar.MONTH)+1;
			int d = c.get(Calendar.DATE);
			listener.onDateSelected(m, d);
			dismiss();
		}
	};
}
