// Stand-in for Google Play games services' Player (com.google.android.gms.games): a signed-in
// player's profile.
package com.google.android.gms.games;

/**
 * A player's id and name. Stand-in players have no picture, so {@link #getHiResImageUrl()} is
 * null.
 */
public class Player {
	private final String playerId;
	private final String displayName;

	Player( String playerId, String displayName ) {
		this.playerId = playerId;
		this.displayName = displayName;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getHiResImageUrl() {
		return null;
	}
}
