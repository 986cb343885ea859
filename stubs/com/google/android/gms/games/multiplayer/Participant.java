// Stand-in for Google Play games services' Participant (com.google.android.gms.games.multiplayer):
// a player's place in a room.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

/**
 * A participant of a room: its id in the room and the player behind it, whose name and picture it
 * shows.
 */
public class Participant {
	private final String participantId;
	private final Player player;

	public Participant( String participantId, Player player ) {
		this.participantId = participantId;
		this.player = player;
	}

	public String getParticipantId() {
		return participantId;
	}

	public Player getPlayer() {
		return player;
	}

	public String getDisplayName() {
		// With no player this throws; in Play services a participant with no player still has a
		// display name.
		return player.getDisplayName();
	}

	public String getHiResImageUrl() {
		return player.getHiResImageUrl();
	}
}
