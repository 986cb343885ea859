// Stand-in for Google Play games services' OnInvitationReceivedListener
// (com.google.android.gms.games.multiplayer): told of invitations while signed in.
package com.google.android.gms.games.multiplayer;

/**
 * Receives invitations pushed to the signed-in player.
 */
public interface OnInvitationReceivedListener {
	void onInvitationReceived( Invitation invitation );

	void onInvitationRemoved( String invitationId );
}
