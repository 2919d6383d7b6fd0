// Plain stand-in for Google Play services' sign-in client (a sign-in service, not rebuilt here):
// it connects when asked, with no account, so that the Drive replacement beside it can be used.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
	final Context context;
	private boolean connected;

	GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Connects at once; the real client connects asynchronously and reports through callbacks.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context.getApplicationContext());
		}
	}
}
