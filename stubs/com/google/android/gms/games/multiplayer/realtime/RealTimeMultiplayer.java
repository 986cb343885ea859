// Stand-in for Google Play games services' RealTimeMultiplayer API
// (com.google.android.gms.games.multiplayer.realtime): the game server is not rebuilt; a room is
// made for the local player alone and no opponent ever joins it.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Making or joining a room reports success on the main thread with a room that holds only the
 * local player (participant id "p_1"); it never connects, so the game's own waiting and AI
 * take-over run. Leaving reports {@code onLeftRoom} on the main thread. A sent message gets a
 * token and goes nowhere: nobody is there to receive it or to confirm it. The select-opponents
 * screen is an intent with its own action, which nothing here answers.
 */
public class RealTimeMultiplayer {
	private static final AtomicInteger nextRoomNumber = new AtomicInteger( 1 );
	private static final AtomicInteger nextToken = new AtomicInteger( 1 );

	/**
	 * Told whether a reliable message reached its recipient.
	 */
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent( int statusCode, int tokenId, String recipientParticipantId );
	}

	public Intent getSelectOpponentsIntent( GoogleApiClient client, int minPlayers, int maxPlayers,
			boolean allowAutomatch ) {
		return new Intent( "com.google.android.gms.games.SELECT_OPPONENTS" )
				.putExtra( "minPlayers", minPlayers )
				.putExtra( "maxPlayers", maxPlayers )
				.putExtra( "allowAutomatch", allowAutomatch );
	}

	public void create( GoogleApiClient client, final RoomConfig config ) {
		final Room room = newRoom( client, config );
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			@Override
			public void run() {
				config.roomUpdateListener.onRoomCreated( GamesStatusCodes.STATUS_OK, room );
			}
		} );
	}

	public void join( GoogleApiClient client, final RoomConfig config ) {
		final Room room = newRoom( client, config );
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			@Override
			public void run() {
				config.roomUpdateListener.onJoinedRoom( GamesStatusCodes.STATUS_OK, room );
			}
		} );
	}

	public int sendUnreliableMessage( GoogleApiClient client, byte[] messageData, String roomId,
			String recipientParticipantId ) {
		return nextToken.getAndIncrement();
	}

	public int sendReliableMessage( GoogleApiClient client, ReliableMessageSentCallback callback,
			byte[] messageData, String roomId, String recipientParticipantId ) {
		// The callback is never called here; Play services calls it when delivery succeeds or
		// fails.
		return nextToken.getAndIncrement();
	}

	public void leave( GoogleApiClient client, final RoomUpdateListener listener, final String roomId ) {
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			@Override
			public void run() {
				listener.onLeftRoom( GamesStatusCodes.STATUS_OK, roomId );
			}
		} );
	}

	private static Room newRoom( GoogleApiClient client, RoomConfig config ) {
		ArrayList<Participant> participants = new ArrayList<>();
		participants.add( new Participant( "p_1", Games.Players.getCurrentPlayer( client ) ) );
		return new Room( "room-" + nextRoomNumber.getAndIncrement(), participants, config.autoMatchCriteria );
	}
}
