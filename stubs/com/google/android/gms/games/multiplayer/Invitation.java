// Stand-in for Google Play games services' Invitation (com.google.android.gms.games.multiplayer):
// an invitation to another player's room.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

/**
 * An invitation, as the inbox hands it back in an intent extra. The stand-in's server never sends
 * one, so nothing here makes them.
 */
public interface Invitation extends Parcelable {
	String getInvitationId();

	Participant getInviter();
}
