// Stand-in for Google Play games services' RealTimeMessage
// (com.google.android.gms.games.multiplayer.realtime): a message from a peer in a room.
package com.google.android.gms.games.multiplayer.realtime;

/**
 * A message received from a peer. No peer ever joins a stand-in room, so nothing here makes them.
 */
public interface RealTimeMessage {
	byte[] getMessageData();
}
