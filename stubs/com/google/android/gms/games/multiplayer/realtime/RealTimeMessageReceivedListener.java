// Stand-in for Google Play games services' RealTimeMessageReceivedListener
// (com.google.android.gms.games.multiplayer.realtime): receives peers' messages.
package com.google.android.gms.games.multiplayer.realtime;

/**
 * Receives the messages peers send to the room.
 */
public interface RealTimeMessageReceivedListener {
	void onRealTimeMessageReceived( RealTimeMessage message );
}
