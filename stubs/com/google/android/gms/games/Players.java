// Stand-in for Google Play games services' Players API (com.google.android.gms.games): who is
// signed in.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * There is one local player, named "Player" with the fixed id "local-player". It is the current
 * player while the client is connected; with no connection there is none (null).
 */
public class Players {
	private static final Player LOCAL_PLAYER = new Player( "local-player", "Player" );

	public Player getCurrentPlayer( GoogleApiClient client ) {
		return client.isConnected() ? LOCAL_PLAYER : null;
	}

	public String getCurrentPlayerId( GoogleApiClient client ) {
		Player player = getCurrentPlayer( client );
		return player == null ? null : player.getPlayerId();
	}
}
