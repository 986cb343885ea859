package ca.lanlano.ortho.gameplay.words;

import com.badlogic.gdx.math.MathUtils;

/**
 * Taunts the \u2019Fiend shows after it has stolen a word from the player.
 * The wording is left open by the code; these are a few short lines, one of
 * which is chosen at random.
 */
public final class FiendLines {

	private static final String[] QUIPS = {
		"Too slow!",
		"Mine, all mine!",
		"Thanks for the letters!",
		"Spell faster next time!",
		"I\u2019ll take that one.",
		"You weren\u2019t using it, were you?",
		"Words are my business.",
	};

	private FiendLines() {
	}

	/**
	 * Returns a random \u2019Fiend taunt.
	 *
	 * @return a short line of text, never {@code null}
	 */
	public static String getQuip() {
		// MathUtils.random(n) can return n itself, so passing length minus one keeps the index
		// inside the array; each of the seven lines is equally likely.
		return QUIPS[MathUtils.random(QUIPS.length - 1)];
	}
}
