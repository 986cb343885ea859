// Stand-in for Google Play games services' RoomConfig
// (com.google.android.gms.games.multiplayer.realtime): how to make or join a room.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

/**
 * The listener told about the room and the automatch criteria, if any. No other player exists
 * here, so the invitation to accept, the players to invite, the message and status listeners and
 * the variant are accepted and not kept: nothing would ever reach or use them.
 */
public class RoomConfig {
	final RoomUpdateListener roomUpdateListener;
	final Bundle autoMatchCriteria;

	private RoomConfig( RoomUpdateListener roomUpdateListener, Bundle autoMatchCriteria ) {
		this.roomUpdateListener = roomUpdateListener;
		this.autoMatchCriteria = autoMatchCriteria;
	}

	public static Builder builder( RoomUpdateListener listener ) {
		return new Builder( listener );
	}

	/** Criteria for finding between min and max other players, whose masks must not overlap. */
	public static Bundle createAutoMatchCriteria( int minAutoMatchPlayers, int maxAutoMatchPlayers,
			long exclusiveBitMask ) {
		Bundle criteria = new Bundle();
		criteria.putInt( "min_automatch_players", minAutoMatchPlayers );
		criteria.putInt( "max_automatch_players", maxAutoMatchPlayers );
		criteria.putLong( "exclusive_bit_mask", exclusiveBitMask );
		return criteria;
	}

	public static final class Builder {
		private final RoomUpdateListener roomUpdateListener;
		private Bundle autoMatchCriteria;

		private Builder( RoomUpdateListener listener ) {
			this.roomUpdateListener = listener;
		}

		public Builder setAutoMatchCriteria( Bundle autoMatchCriteria ) {
			this.autoMatchCriteria = autoMatchCriteria;
			return this;
		}

		public Builder setInvitationIdToAccept( String invitationId ) {
			return this;
		}

		public Builder addPlayersToInvite( String... playerIds ) {
			return this;
		}

		public Builder setMessageReceivedListener( RealTimeMessageReceivedListener listener ) {
			return this;
		}

		public Builder setRoomStatusUpdateListener( RoomStatusUpdateListener listener ) {
			return this;
		}

		public Builder setVariant( int variant ) {
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig( roomUpdateListener, autoMatchCriteria );
		}
	}
}
