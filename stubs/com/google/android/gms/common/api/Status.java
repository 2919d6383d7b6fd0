// Part of the stand-in for Google Play services' API results: success, or failure with a message.
package com.google.android.gms.common.api;

public class Status {
	private final String statusMessage;

	/** A null message means success. */
	public Status(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Judged by a null message, not by a status code.
	 */
	public boolean isSuccess() {
		return statusMessage == null;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
