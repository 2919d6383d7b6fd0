// Part of the stand-in for Google Play services' API results: receives a finished result.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
