package ca.lanlano.ortho.gameplay;

import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Locale;

/**
 * The difficulty levels of the arcade game, from easiest to hardest.
 * <p>
 * The declaration order is the order of the difficulty menu and fixes the
 * ordinals, which serve as the standard leaderboard ids; the names are stored
 * under the preference "difficulty" and in saved games. Neither may change.
 * {@code HARD} is the unlockable "Recondite" level.
 * <p>
 * Values the code leaves open: each icon is the atlas region named after the
 * constant in lower case ("easiest", "easy", "normal", "hard"), and the time a
 * player may sit on a row before counting as stuck is 20, 25, 30 and 40 seconds.
 */
public enum Difficulty {
	/**
	 * New levels go only at the end; inserting one would shift the ordinals used as leaderboard
	 * ids.
	 */
	EASIEST("Easiest", 20),
	EASY("Easy", 25),
	NORMAL("Normal", 30),
	/**
	 * Preferences and saves hold the name HARD, so only the label "Recondite" may change freely.
	 */
	HARD("Recondite", 40);

	private final String label;
	private final int stuckTime;

	private Difficulty(String label, int stuckTime) {
		this.label = label;
		this.stuckTime = stuckTime;
	}

	/**
	 * Returns the icon that stands for this difficulty level.
	 *
	 * @param game the game whose textures are used
	 * @return the difficulty icon
	 */
	public TextureRegion getUITexture(Orthografiend game) {
		// Locale.CANADA lowers letters the English way in every device locale, so EASIEST always
		// maps to "easiest".
		return game.textures.byName(name().toLowerCase(Locale.CANADA));
	}

	/**
	 * Returns the number of seconds after a row starts, with no letters placed
	 * on it, before the player is considered stuck on that row.
	 *
	 * @return the stuck time in seconds
	 */
	public int getStuckTimeInSeconds() {
		return stuckTime;
	}

	/**
	 * Returns the display name of the difficulty level.
	 *
	 * @return the name shown to the player
	 */
	@Override
	public String toString() {
		return label;
	}
}
