// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): the
// connection to the sign-in service. Here it only records whether the local player is signed in.
package com.google.android.gms.common.api;

/**
 * A connection to the stand-in games service. It connects at once, as the one local player, and
 * disconnects when asked; {@code GameHelper} owns it and the {@code Games} APIs take it as their
 * first argument.
 */
public class GoogleApiClient {
	private volatile boolean connected;

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
