/*
 * Untitled dialog fragment that shows the app's version and offers to share a store link.
 * onCreateView inflates the layout, binds the two views, fills in the version text and attaches
 * the share handler. The handler builds a Play Store link to this package with a URL-encoded
 * referrer and hands it to the system share chooser as plain text.
 */
package yuku.morneve.app.dialog;

import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import yuku.afw.App;
import yuku.afw.V;
import yuku.morneve.app.R;
import yuku.morneve.app.dialog.base.BaseDialog;

public class AboutDialog extends BaseDialog {
	public static final String TAG = AboutDialog.class.getSimpleName();

	TextView tVersion;
	Button bShare;

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate, before the dialog is built, so it is created without a title bar.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.dialog_about, container, false);
		tVersion = V.get(res, R.id.tVersion);
		bShare = V.get(res, R.id.bShare);

		// Reads as name, then code and commit hash in parentheses, e.g. version name 2.0 with code
		// 20 gives "2.0 (20.<hash>)".
		tVersion.setText(App.getVersionName() + " (" + App.getVersionCode() + "." + getString(R.string.last_commit_hash) + ")");
		bShare.setOnClickListener(bShare_click);

		return res;
	}

	View.OnClickListener bShare_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			// The referrer value is percent-encoded, so its inner = and & stay inside the single
			// referrer parameter. Decoded, it is
			// utm_source=self-about&utm_medium=<package>-<build_dist>.
			String marketPage = "https://play.google.com/store/apps/details?id=" + App.context.getPackageName() + "&referrer=utm_source%3Dself-about%26utm_medium%3D" + App.context.getPackageName() + "-" + getString(R.string.build_dist);
			// The link is appended directly to the share body text with no separator.
			ShareCompat.IntentBuilder.from(getActivity())
			.setType("text/plain")
			.setSubject(getString(R.string.about_share_subject))
			.setText(getString(R.string.about_share_body) + marketPage)
			.startChooser();
		}
	};
}
