// Stand-in for Google Play games services' Room (com.google.android.gms.games.multiplayer.realtime):
// a real-time multiplayer room.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * A room: its id, its participants, and the automatch criteria it was made with (null for a room
 * made by invitation). No other player is ever found, so there is no estimate of the wait: -1.
 */
public class Room {
	private final String roomId;
	private final ArrayList<Participant> participants;
	private final Bundle autoMatchCriteria;

	Room( String roomId, ArrayList<Participant> participants, Bundle autoMatchCriteria ) {
		this.roomId = roomId;
		this.participants = participants;
		this.autoMatchCriteria = autoMatchCriteria;
	}

	public String getRoomId() {
		return roomId;
	}

	public ArrayList<Participant> getParticipants() {
		return participants;
	}

	/** Returns the id in this room of the participant who is the given player, or null. */
	public String getParticipantId( String playerId ) {
		for( Participant p : participants ) {
			if( p.getPlayer() != null && p.getPlayer().getPlayerId().equals( playerId ) ) {
				return p.getParticipantId();
			}
		}
		return null;
	}

	public Bundle getAutoMatchCriteria() {
		return autoMatchCriteria;
	}

	public int getAutoMatchWaitEstimateSeconds() {
		return -1;
	}
}
