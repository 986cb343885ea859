// Stand-in for Google Play games services' Invitations API
// (com.google.android.gms.games.multiplayer): the invitation server is not rebuilt.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * No other player exists, so no invitation ever arrives and a registered listener is never
 * called. The inbox screen is an intent with its own action, which nothing here answers.
 */
public class Invitations {
	public Intent getInvitationInboxIntent( GoogleApiClient client ) {
		return new Intent( "com.google.android.gms.games.SHOW_INVITATIONS" );
	}

	public void registerInvitationListener( GoogleApiClient client, OnInvitationReceivedListener listener ) {
	}
}
