/*
 * LinearLayout whose background shows a morning or evening badge image that dims while pressed.
 * setMorning decodes the chosen bitmap and wraps it in StatefulDrawable, which applies a light
 * gray lighting filter while the pressed state is present and clears it otherwise.
 */
package yuku.morneve.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import yuku.morneve.app.R;

public class TimeBadge extends LinearLayout {
	public static final String TAG = TimeBadge.class.getSimpleName();

	public TimeBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMorning(boolean morning) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), morning? R.drawable.badge_morning: R.drawable.badge_evening);
		setBackgroundDrawable(new StatefulDrawable(getResources(), bitmap));
	}

	static class StatefulDrawable extends BitmapDrawable {
		/**
		 * Multiplies each color channel by light gray to darken the badge, adding 1 to each.
		 */
		protected ColorFilter _pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);

		public StatefulDrawable(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}

		@Override protected boolean onStateChange(int[] states) {
			boolean pressed = false;

			for (int state : states)   {
				if (state == android.R.attr.state_pressed) {
					pressed = true;
				}
			}

			// Mutating first keeps the filter from affecting other drawables that share this
			// bitmap's state.
			mutate();
			if (pressed) {
				setColorFilter(_pressedFilter);
			} else {
				setColorFilter(null);
			}
			invalidateSelf();

			super.onStateChange(states);
			return true;
		}

		/**
		 * Returning true makes the view forward press state changes to onStateChange.
		 */
		@Override public boolean isStateful() {
			return true;
		}
	}
}
