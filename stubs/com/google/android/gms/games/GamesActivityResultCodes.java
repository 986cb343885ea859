// Stand-in for Google Play games services' GamesActivityResultCodes (com.google.android.gms.games):
// result codes of the games service's screens.
package com.google.android.gms.games;

/**
 * Result codes the games service's screens return to {@code onActivityResult}.
 */
public final class GamesActivityResultCodes {
	/** The player left the room from the waiting room screen. */
	public static final int RESULT_LEFT_ROOM = 10005;

	private GamesActivityResultCodes() {
	}
}
