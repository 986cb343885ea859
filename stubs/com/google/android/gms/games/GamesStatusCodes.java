// Stand-in for Google Play games services' GamesStatusCodes (com.google.android.gms.games): the
// status codes the game compares with.
package com.google.android.gms.games;

/**
 * Status codes of games service calls.
 */
public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

	private GamesStatusCodes() {
	}
}
