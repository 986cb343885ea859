// Stand-in for Google Play games services' Multiplayer (com.google.android.gms.games.multiplayer):
// the extra that carries an invitation chosen in the invitation inbox.
package com.google.android.gms.games.multiplayer;

/**
 * Keys shared by the multiplayer screens.
 */
public final class Multiplayer {
	public static final String EXTRA_INVITATION = "invitation";

	private Multiplayer() {
	}
}
