package ca.lanlano.ortho;

import android.net.Uri;

import ca.lanlano.ortho.gameplay.multiplayer.PlayerInfo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

/**
 * A player in a Google Play Games room. The player starts with the generic icon. A picture given
 * as a local file URL ({@code file:}) becomes the icon on the render thread, which owns the
 * texture; a picture at any other URL is not fetched from the network, so the generic icon stays.
 */
public class AndroidPlayerInfo extends PlayerInfo {

	/** Set by {@link #dispose()} on the render thread; a picture that comes later is not loaded. */
	private boolean disposed;

	/**
	 * Creates a player; may be called on any thread.
	 *
	 * @param name the player's name, or {@code null} for the default name
	 * @param local {@code true} for the local player
	 * @param imageUrl the URL of the player's picture, or {@code null}
	 */
	public AndroidPlayerInfo(final Orthografiend game, String name, boolean local, String imageUrl) {
		super(game, name, null, local);
		if (imageUrl != null && imageUrl.startsWith("file:")) {
			final String path = Uri.parse(imageUrl).getPath();
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					if (!disposed) {
						updateIcon(game, new TextureRegion(new Texture(Gdx.files.absolute(path))), true);
					}
				}
			});
		}
	}

	@Override
	public void dispose() {
		disposed = true;
		super.dispose();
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
		boolean local = player != null && localPlayerID.equals(player.getPlayerId());
		return new AndroidPlayerInfo(game, p.getDisplayName(), local, p.getHiResImageUrl());
	}
}
