// Part of the stand-in for Google Play services' API results. The Drive replacement does its work
// on the device at once, so a pending result holds a finished one.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		// Calls back synchronously here; Play services calls back later.
		callback.onResult(result);
	}
}
