/*
 * A span that sets one typeface on the paint both when drawing and when measuring. Because it is a
 * MetricAffectingSpan, the text's width is measured with the same font it is drawn in.
 */
package yuku.morneve.app.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Draws its text in the given typeface. */
public class FontSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public FontSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override public void updateDrawState(TextPaint tp) {
		tp.setTypeface(typeface);
	}

	@Override public void updateMeasureState(TextPaint tp) {
		tp.setTypeface(typeface);
	}
}
