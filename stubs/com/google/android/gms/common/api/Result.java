// Part of the stand-in for Google Play services' API results: what every result answers.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
