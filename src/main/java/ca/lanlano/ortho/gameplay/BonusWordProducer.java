package ca.lanlano.ortho.gameplay;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.words.Words;

/**
 * Chooses the words the player unscrambles in a bonus round.
 * <p>
 * A bonus word is a random dictionary word of the requested length. Words in
 * the no-robots list (words the robots never play) are passed over, so only
 * clean words are offered. The dictionary is first touched when a word is
 * asked for, not when the producer is made.
 */
public class BonusWordProducer {
	private final Orthografiend game;

	public BonusWordProducer(Orthografiend game) {
		this.game = game;
	}

	/**
	 * Returns a random dictionary word with the given number of letters.
	 *
	 * @param len the word length, 3 to 8
	 * @return an upper-case word of exactly {@code len} letters
	 */
	public String getBonusWordOfLength(int len) {
		String word;
		// Each pass draws a fresh random word. The loop needs at least one word of this length
		// that is outside the no-robots list.
		do {
			word = Words.pickWordOfLength(game, len);
		} while (Words.noRobots.contains(word));
		return word;
	}
}
