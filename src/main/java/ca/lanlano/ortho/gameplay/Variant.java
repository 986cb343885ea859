package ca.lanlano.ortho.gameplay;

import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.arcade.CompletistInstructions;
import ca.lanlano.ortho.gameplay.arcade.EideticInstructions;
import ca.lanlano.ortho.gameplay.arcade.MonarchyInstructions;
import ca.lanlano.ortho.gameplay.arcade.TimelessInstructions;
import ca.lanlano.ortho.ui.ContentProvider;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Locale;

/**
 * Describes a variant of the game.
 */
public enum Variant {

	/**
	 * The standard game variant.
	 */
	STANDARD {
		@Override
		public Difficulty getDifficulty() {
			return null;
		}

		@Override
		public int getLeaderboardId(Difficulty diff) {
			// Standard leaderboard ids are the difficulty ordinals; the challenge variants use
			// fixed ids 4 to 7, which must not collide with them.
			return diff.ordinal();
		}

		@Override
		public String getLayoutFile(Difficulty d) {
			String board;

			// boards are specific to each difficulty level
			switch (d) {
				case EASIEST:
					board = "easiest";
					break;

				case EASY:
					board = "easy";
					break;

				case NORMAL:
					board = "normal";
					break;

				case HARD:
					board = "hard";
					break;

				default:
					// Any difficulty without a standard board file fails here, and a null
					// difficulty throws NullPointerException from the switch.
					throw new AssertionError();
			}

			return board;
		}

		@Override
		public String toString() {
			return "Standard";
		}
	},
	TIMELESS {
		@Override
		public Difficulty getDifficulty() {
			return Difficulty.HARD;
		}

		@Override
		public int getLeaderboardId(Difficulty diff) {
			return CloudServices.LB_UNTIMED;
		}

		@Override
		public String getLayoutFile(Difficulty d) {
			return "timeless";
		}

		@Override
		public String getChallengeName() {
			return "Timeless";
		}

		@Override
		public TextureRegion getChallengeIcon(Orthografiend game) {
			return game.textures.byName("untimed");
		}

		@Override
		public ContentProvider getContentProvider(Orthografiend game) {
			return (getAndSetContentFlag(game)) ? new TimelessInstructions(game) : null;
		}
	},
	EIDETIC {
		@Override
		public String getLayoutFile(Difficulty d) {
			return "eidetic";
		}

		@Override
		public int getLeaderboardId(Difficulty diff) {
			return CloudServices.LB_CHALLENGE_EIDETIC_MEMORY;
		}

		@Override
		public String getChallengeName() {
			return "Eidetic Memory";
		}

		@Override
		public TextureRegion getChallengeIcon(Orthografiend game) {
			return game.textures.byName("eidetic");
		}

		@Override
		public ContentProvider getContentProvider(Orthografiend game) {
			return (getAndSetContentFlag(game)) ? new EideticInstructions(game) : null;
		}
	},
	COMPLETIST {
		@Override
		public String getLayoutFile(Difficulty d) {
			return "completist";
		}

		@Override
		public int getLeaderboardId(Difficulty diff) {
			return CloudServices.LB_CHALLENGE_COMPLETIST;
		}

		@Override
		public String getChallengeName() {
			return "Completist";
		}

		@Override
		public TextureRegion getChallengeIcon(Orthografiend game) {
			return game.textures.byName("completist");
		}

		@Override
		public ContentProvider getContentProvider(Orthografiend game) {
			return (getAndSetContentFlag(game)) ? new CompletistInstructions(game) : null;
		}
	},
	MONARCHY {
		@Override
		public String getLayoutFile(Difficulty d) {
			return "monarchy";
		}

		@Override
		public int getLeaderboardId(Difficulty diff) {
			return CloudServices.LB_CHALLENGE_MONARCHY;
		}

		@Override
		public String getChallengeName() {
			return "Monarchy";
		}

		@Override
		public TextureRegion getChallengeIcon(Orthografiend game) {
			return game.textures.byName("monarch");
		}

		@Override
		public ContentProvider getContentProvider(Orthografiend game) {
			return (getAndSetContentFlag(game)) ? new MonarchyInstructions(game) : null;
		}
	},
	MULTIPLAYER {
		@Override
		public TextureRegion getChallengeIcon(Orthografiend game) {
			return game.textures.playMultiplayer;
		}

		@Override
		public String getLayoutFile(Difficulty d) {
			return "multiplayer";
		}

		@Override
		public String toString() {
			return "Multiplayer";
		}
	},
	WORD_OF_THE_DAY {
		@Override
		public TextureRegion getChallengeIcon(Orthografiend game) {
			return game.textures.playWotD;
		}

		@Override
		public String toString() {
			return "WotD";
		}
	};

	/**
	 * Returns the display name of the variant. If this is {@code null}, then
	 * the challenge should be treated as unnamed.
	 *
	 * @return the proper name of the challenge's variant
	 */
	public String getChallengeName() {
		return null;
	}

	/**
	 * If this variant has a challenge icon, returns a texture region with the
	 * icon's image. Returns {@code null} if the variant has no icon or is {@code
	 * STANDARD}.
	 *
	 * @param game the game
	 * @return the image of the challenge's icon
	 */
	public TextureRegion getChallengeIcon(Orthografiend game) {
		return null;
	}

	/**
	 * Returns the intrinsic difficulty level of the variant.
	 * {@code STANDARD} returns {@code null}; the other variants have a specific
	 * difficulty level.
	 *
	 * @return the variant's intrinsic difficulty level, if any
	 */
	public Difficulty getDifficulty() {
		return Difficulty.NORMAL;
	}

	/**
	 * Returns the leaderboard id of the variant. Returns {@code -1} if there
	 * is no corresponding leaderboard.
	 *
	 * @param diff the difficulty level of the leaderboard id to return
	 * @return the leaderboard id for the variant
	 */
	public int getLeaderboardId(Difficulty diff) {
		return -1;
	}

	/**
	 * If the variant uses a custom layout file, returns the layout file name
	 * for the specified difficulty level.
	 *
	 * @param d the difficulty level to query
	 * @return the layout file for this level, or {@code null} if none is
	 * defined
	 */
	public String getLayoutFile(Difficulty d) {
		return null;
	}

	/**
	 * Returns the provider of instructional content for the variant, or
	 * {@code null} if there is none. The default returns {@code null}.
	 *
	 * @param game the current game
	 * @return the instructional content provider, or {@code null}
	 */
	public ContentProvider getContentProvider(Orthografiend game) {
		return null;
	}

	/**
	 * Returns {@code true} if the content for this variant has not been
	 * shown before, and records that it has now been shown. The first call
	 * for each variant returns {@code true}; all calls thereafter
	 * return {@code false}.
	 *
	 * @param game the current game
	 * @return {@code true} if the content has not been shown before
	 */
	protected boolean getAndSetContentFlag(Orthografiend game) {
		boolean first = true;
		// The preference key comes from the constant name, so renaming a constant resets its shown
		// flag. Locale.CANADA keeps the lowercasing independent of the device locale.
		String key = "shown-" + name().toLowerCase(Locale.CANADA);
		if (!game.prefs.getBoolean(key, false)) {
			// The flag is only put into prefs here; whether it persists depends on the prefs being
			// flushed elsewhere.
			game.prefs.putBoolean(key, true);
		} else {
			first = false;
		}
		return first;
	}

	@Override
	public String toString() {
		return (getChallengeName() == null) ? name() : "Challenge: " + getChallengeName();
	}
}
