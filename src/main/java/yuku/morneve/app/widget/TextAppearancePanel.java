/*
 * Bottom-anchored panel whose seek bar adjusts the relative text size preference. The constructor
 * inflates the layout without attaching it and loads the stored value into the controls. show and
 * hide add or remove that view on the parent, with the shown flag keeping repeated calls from
 * doing it twice. Each seek bar change stores the new factor, updates the percentage label and
 * notifies the listener.
 */
package yuku.morneve.app.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.morneve.app.R;
import yuku.morneve.app.storage.Prefkey;

public class TextAppearancePanel {
	public static final String TAG = TextAppearancePanel.class.getSimpleName();

	final Activity activity;
	final LayoutInflater inflater;
	final FrameLayout parent;
	final Listener listener;
	final View content;
	boolean shown = false;
	TextView lTextSize;
	SeekBar sbTextSize;

	public interface Listener {
		void onValueChanged();
	}

	public TextAppearancePanel(Activity activity, LayoutInflater inflater, FrameLayout parent, Listener listener) {
		this.activity = activity;
		this.inflater = inflater;
		this.parent = parent;
		this.listener = listener;

		// Passing parent with attachToRoot false inflates the view without adding it; show
		// attaches it later.
		content = inflater.inflate(R.layout.panel_text_appearance, parent, false);
		lTextSize = V.get(content, R.id.lTextSize);
		sbTextSize = V.get(content, R.id.sbTextSize);
		// The listener is a field initializer, so it already exists here; because it is set before
		// displayValues, the setProgress there can fire onProgressChanged, saving the preference
		// and calling the listener during construction.
		sbTextSize.setOnSeekBarChangeListener(sbTextSize_seekBarChange);

		displayValues();
	}

	void displayValues() {
		float textSizeRelative = Preferences.getFloat(Prefkey.textSizeRelative, 1f);
		// Inverse of the listener's mapping: 1.0 gives round(10 × 0.5) = 5, 1.5 gives 10.
		sbTextSize.setProgress(Math.round(10 * (textSizeRelative - .5f)));
		displayTextSizeText(textSizeRelative);
	}

	public void show() {
		if (!shown) {
			parent.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			shown = true;
		}
	}

	public void hide() {
		if (shown) {
			parent.removeView(content);
			shown = false;
		}
	}

	SeekBar.OnSeekBarChangeListener sbTextSize_seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		@Override public void onStopTrackingTouch(SeekBar seekBar) { }
		@Override public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			float textSizeRelative = .5f + .1f * progress; // progress 0 => 50%, each step adds 10%
			Preferences.setFloat(Prefkey.textSizeRelative, textSizeRelative);

			displayTextSizeText(textSizeRelative);

			listener.onValueChanged();
		}
	};

	void displayTextSizeText(float textSizeRelative) {
		// A factor of 1.2 is shown as "120%", with no decimals.
		lTextSize.setText(String.format("%.0f%%", textSizeRelative * 100)); //$NON-NLS-1$
	}
}
