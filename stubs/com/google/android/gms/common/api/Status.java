// Stand-in for Google Play services' Status (com.google.android.gms.common.api): the status code
// of a games service call.
package com.google.android.gms.common.api;

/**
 * A status code; 0 ({@code GamesStatusCodes.STATUS_OK}) is success. The stand-in's statuses carry
 * no message, so {@link #getStatusMessage()} returns null.
 */
public class Status {
	private final int statusCode;

	public Status( int statusCode ) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		// Only 0 counts as success here; Play services also counts negative codes as success.
		return statusCode == 0;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return null;
	}
}
