// Stand-in for Google Play games services' RoomUpdateListener
// (com.google.android.gms.games.multiplayer.realtime): told when a room is made, joined,
// connected or left.
package com.google.android.gms.games.multiplayer.realtime;

/**
 * Called on the main thread as a room is made, joined, fully connected and left.
 */
public interface RoomUpdateListener {
	void onRoomCreated( int statusCode, Room room );

	void onJoinedRoom( int statusCode, Room room );

	void onLeftRoom( int statusCode, String roomId );

	void onRoomConnected( int statusCode, Room room );
}
