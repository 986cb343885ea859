package ca.lanlano.ortho;

import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLink;

/**
 * The multiplayer link for a Google Play Games real-time room. Messages go out through the
 * {@link RoomManager} that owns the room; disposing the link also leaves the room.
 */
public class AndroidMPLink extends MultiplayerLink {

	private final RoomManager manager;

	public AndroidMPLink(Orthografiend game, int sessionId, RoomManager manager) {
		super(game, sessionId);
		this.manager = manager;
	}

	/**
	 * Hands the bytes to the room manager, which sends them at once (or drops them before the room
	 * connects).
	 */
	@Override
	protected void sendMessageImpl(byte[] data, boolean unreliable) {
		// Nothing is queued here. The manager decides whether the bytes go out or are dropped.
		manager.sendMessageImpl(data, unreliable);
	}

	/**
	 * Disposes the link and leaves the room through the manager, which then unregisters itself
	 * from the activity.
	 */
	@Override
	public void dispose() {
		// The link is disposed before the room is left through the manager.
		super.dispose();
		manager.disposeImpl(false);
	}
}
