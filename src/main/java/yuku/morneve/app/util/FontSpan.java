package yuku.morneve.app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Draws its text in the given typeface. */
public class FontSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public FontSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	@Override public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	@Override public void updateMeasureState(TextPaint tp) {
		apply(tp);
	}

	private void apply(Paint paint) {
		paint.setTypeface(typeface);
	}
}
