package ca.lanlano.ortho;

import ca.lanlano.ortho.gameplay.multiplayer.PlayerInfo;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

/**
 * A player in a Google Play Games room. The player shows the generic icon; the picture's URL is not
 * fetched.
 */
public class AndroidPlayerInfo extends PlayerInfo {

	/**
	 * Creates a player; may be called on any thread.
	 *
	 * @param name the player's name, or {@code null} for the default name
	 * @param local {@code true} for the local player
	 * @param imageUrl the URL of the player's picture, or {@code null}
	 */
	public AndroidPlayerInfo(Orthografiend game, String name, boolean local, String imageUrl) {
		super(game, name, null, local);
	}

	/**
	 * Creates the player for a room participant. The participant is local if it is the signed-in
	 * player; an automatched opponent, whose player is hidden, is never local.
	 *
	 * @param p the participant
	 * @param localPlayerID the player id of the signed-in player
	 */
	public static PlayerInfo createPlayerInfoFromParticpant(Orthografiend game, Participant p, String localPlayerID) {
		Player player = p.getPlayer();
		// getPlayer() is null for a participant whose player is hidden, so the null test has to
		// come before the id comparison.
		boolean local = player != null && localPlayerID.equals(player.getPlayerId());
		// The name comes from the participant, which has a display name even when its player is
		// hidden.
		return new AndroidPlayerInfo(game, p.getDisplayName(), local, p.getHiResImageUrl());
	}
}
