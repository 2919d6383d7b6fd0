/*
 * Creates one GoogleApiClient in onCreate, then calls connect on every onStart and disconnect on
 * every onStop. Subclasses share that client, and its connection follows the screen's visibility.
 */
package yuku.morneve.app.ac;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import yuku.morneve.app.ac.base.BaseActivity;

/**
 * The backup screen's base: builds the Drive client {@link #mClient}, connected while the screen
 * is shown.
 */
public class BaseBackupActivity extends BaseActivity {
	protected GoogleApiClient mClient;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClient = new GoogleApiClient.Builder(this).build();
	}

	@Override protected void onStart() {
		super.onStart();
		mClient.connect();
	}

	@Override protected void onStop() {
		// Disconnect runs before super.onStop, the reverse of onStart's order, so the client is
		// released while the activity is still fully stopped-in-progress.
		mClient.disconnect();
		super.onStop();
	}
}
