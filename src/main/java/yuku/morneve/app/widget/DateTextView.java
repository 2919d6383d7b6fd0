package yuku.morneve.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import yuku.morneve.app.R;

public class DateTextView extends TextView {
	public static final String TAG = DateTextView.class.getSimpleName();

	int textColorMorning;
	int textColorEvening;

	/**
	 * Morning and evening colors and the initial flag are read from the DateTextView styleable. A
	 * missing color defaults to 0 and a missing flag to evening.
	 */
	public DateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DateTextView);
		textColorMorning = attributes.getColor(R.styleable.DateTextView_textColorMorning, 0);
		textColorEvening = attributes.getColor(R.styleable.DateTextView_textColorEvening, 0);
		boolean morning = attributes.getBoolean(R.styleable.DateTextView_morning, false);
		
		attributes.recycle();
		
		setMorning(morning);
	}

	public void setMorning(boolean morning) {
		if (morning) {
			setTextColor(textColorMorning);
		} else {
			setTextColor(textColorEvening);
		}
	}
}
