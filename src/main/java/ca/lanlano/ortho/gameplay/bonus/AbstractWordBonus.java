package ca.lanlano.ortho.gameplay.bonus;

import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Diamonds;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.SoundEffectKit;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.ui.UIScreenBase;

import com.badlogic.gdx.Gdx;

/**
 * Abstract base class for word bonus detectors. Each bonus has a
 * {@link #test(Puzzle,String,String,int) test} method called to detect whether
 * a specific word qualifies for the bonus, and an
 * {@link #apply() apply} method called to award the bonus.
 */
public abstract class AbstractWordBonus {

	protected Orthografiend game;

	public AbstractWordBonus(Orthografiend game) {
		this.game = game;
	}

	/**
	 * Called to alert the bonus that a round has been started. This can be
	 * used, for example, to reset a "running word count" triggered by a word
	 * bonus.
	 */
	public void onRoundStarted() {
	}

	/**
	 * Returns true if this word bonus can be awarded more than once.
	 *
	 * @return <tt>true</tt> if the bonus can be awarded multiple times
	 * (default); <tt>false</tt> if this is not possible
	 */
	public boolean isRepeatable() {
		return true;
	}

	/**
	 * Test if a word qualifies for this bonus.
	 *
	 * @param puzzle the current puzzle
	 * @param word the word to test for the bonus
	 * @param previousWord the previous word entered (may be null)
	 * @param sourceFlags the flags associated with the word
	 * @return <tt>true</tt> if this bonus applies
	 */
	public abstract boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags);

	/**
	 * Award the bonus for the most recently tested word.
	 */
	public abstract void apply();

	/**
	 * Checks for an anagram of the puzzle word.
	 */
	public static final class AnagramBonus extends AbstractWordBonus {

		public static final int VALUE = 50;
		private boolean qualifiesForAchievement;

		public AnagramBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			boolean anagram = true;
			// Only a word of full puzzle-word length counts as an anagram; the letters are not
			// compared here, so matching letters must already be guaranteed by the caller.
			if (sourceFlags != 0 || word.length() != puzzle.getWord().length()) {
				anagram = false;
			} else {
				// Words of nine or more letters also earn an achievement and a performance diamond
				// when applied.
				qualifiesForAchievement = word.length() >= 9;
			}
			return anagram;
		}

		@Override
		public void apply() {
			game.player.scoreWordBonus("Anagram", VALUE);
			if (qualifiesForAchievement) {
				game.cloud.awardAchievement(CloudServices.ACH_NONOGRAM);
				Diamonds.awardPerformanceDiamond(game);
			}
		}
	}

	/**
	 * Awarded when a word uses the same letters as the previous word; worth
	 * more when it is the previous word reversed.
	 */
	public static final class BackwardsBonus extends AbstractWordBonus {

		public static final int VALUE_SCRAMBLE = 2;
		public static final int VALUE_SDRAWKCAB = 5;
		private boolean trueBackwards;
		/**
		 * One slot per letter A to Z; words must hold only uppercase A–Z or the index goes out of
		 * range.
		 */
		private int[] count = new int[26];

		public BackwardsBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			if (sourceFlags != 0 || previousWord == null || word.length() != previousWord.length()) {
				return false;
			}

			// first see if it is a scramble
			for (int i = 0; i < count.length; ++i) {
				count[i] = 0;
			}
			final int len = word.length();
			for (int i = 0; i < len; ++i) {
				// Adds the new word's letters and subtracts the previous word's, so all slots end
				// at zero only if both use the same letters with the same multiplicities.
				count[word.charAt(i) - 'A']++;
				count[previousWord.charAt(i) - 'A']--;
			}
			int i = 0;
			// Stops at the first non-zero slot; reaching the end means every letter balanced.
			for (; i < count.length && count[i] == 0; ++i) {
			}
			if (i < count.length) {
				return false;
			}

			// now see if it is the previous word reversed
			trueBackwards = false;
			// Equal strings of length one still count as reversed; the scramble test alone accepts
			// repeating the previous word.
			for (i = 0; i < len; ++i) {
				if (word.charAt(i) != previousWord.charAt(len - 1 - i)) {
					break;
				}
			}
			if (i == len) {
				trueBackwards = true;
			}

			return true;
		}

		@Override
		public void apply() {
			game.effects.featherParticles();
			if (trueBackwards) {
				game.player.scoreWordBonus("Sdrawkcab", VALUE_SDRAWKCAB);
			} else {
				game.player.scoreWordBonus("Scrambled", VALUE_SCRAMBLE);
			}
			SoundEffectKit.variablePlayback(game.sounds.chickenBonus);
			game.cloud.incrementAchievement(CloudServices.ACH_BREAKFAST, 1);
		}
	}

	public static final class LetterBasedAchievementsBonus extends AbstractWordBonus {

		private boolean hasQnoU, hasVowel;

		public LetterBasedAchievementsBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			if (sourceFlags != 0) {
				return false;
			}
			hasQnoU = false;
			hasVowel = false;
			int len = word.length();
			for (int i = 0; i < len; ++i) {
				char c = word.charAt(i);
				if (c == 'A' || c == 'E' || c == 'I' || c == 'O' || c == 'U') {
					hasVowel = true;
				} else if (c == 'Q' && (i == len - 1 || word.charAt(i + 1) != 'U')) {
					hasQnoU = true;
				}
			}
			// Qualifies for either achievement; apply checks both flags, so one word may earn
			// both.
			if (!hasVowel || hasQnoU) {
				return true;
			}
			return false;
		}

		@Override
		public void apply() {
			if (!hasVowel) {
				game.cloud.incrementAchievement(CloudServices.ACH_DISEMVOWEL, 1);
				Gdx.app.log("Ach", "no vowel");
			}
			if (hasQnoU) {
				game.cloud.awardAchievement(CloudServices.ACH_DE_LANCIES_MUSE);
				Gdx.app.log("Ach", "Q no U");
			}
		}
	}

	/**
	 * A magic word bonus, triggered by any of a set of words. The kind of
	 * reward is chosen with the builder methods; by default it awards points.
	 */
	public static class MagicWordBonus extends AbstractWordBonus {

		private String name;
		private int value;
		private String[] triggers;
		/**
		 * bonusType 0 (the default) awards points; track -1 means no music track is chosen.
		 */
		private int bonusType, track = -1;

		public MagicWordBonus(Orthografiend game, String name, int value, String... triggers) {
			super(game);
			this.name = name;
			this.value = value;
			this.triggers = triggers;
		}

		public MagicWordBonus musicTrack(int num) {
			track = num;
			bonusType = 2;
			return this;
		}

		public MagicWordBonus timeBonus() {
			bonusType = 1;
			return this;
		}

		public MagicWordBonus oreBonus() {
			bonusType = 3;
			return this;
		}

		public MagicWordBonus diamondBonus() {
			bonusType = 4;
			return this;
		}

		public MagicWordBonus batteryBonus() {
			bonusType = 5;
			return this;
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			// Time bonuses only fire while the timer counts down, since adding time is meaningless
			// otherwise.
			if (bonusType == 1 && game.gameScreen.timer.getTimerMode() != TimerMode.COUNTDOWN) {
				return false;
			}
			if (sourceFlags != 0) {
				return false;
			}
			for (String m : triggers) {
				if (word.equals(m)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final void apply() {
			// shared effects
			game.effects.createFloatText("Magic word!", 0f, null, 0, UIScreenBase.HEAD_COLOR).start();

			switch (bonusType) {
				case 0:
					game.player.scoreWordBonus(name, value);
					break;
				case 1:
					game.effects.floatText(name + ": +" + value + " Seconds");
					game.sounds.clockBonus.play();
					game.gameScreen.timer.addBonusTime(value);
					break;
				case 2:
					if (track >= 0) {
						game.music.play(track);
					}
					break;
				case 3:
					game.gameScreen.applyBonus(-1, -1, '=', "");
					break;
				case 4:
					if (game.diamonds.award(Diamonds.AW_MAGIC_WORD)) {
						game.effects.flyToGems(game.textures.byName("diamond"), 4, game.gameScreen.getCurrentRow());
						game.sounds.diamond.play();
					}
					break;
				case 5:
					game.gameScreen.applyBonus(-1, -1, ']', "");
					break;
				default:
					// Reached only if bonusType was set to a value no builder method produces.
					throw new AssertionError();
			}

			SoundEffectKit.variablePlayback(game.sounds.magicWordBonus);
			game.cloud.incrementAchievement(CloudServices.ACH_SORCERERS_APPRENTICE, 1);
		}

		/**
		 * Magic word bonuses are not repeatable.
		 *
		 * @return <tt>false</tt>
		 */
		@Override
		public boolean isRepeatable() {
			return false;
		}

	}

	/**
	 * A palindrome is a word that reads the same backwards and forwards. The
	 * computed value assigned by this bonus is 5 points for every letter beyond
	 * the first two; so "gag" is worth 5 points and "noon" is worth 10.
	 */
	public static final class PalindromeBonus extends AbstractWordBonus {

		private int value;

		public PalindromeBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			// Words of two or fewer letters never qualify, so the minimum value is 5 points for
			// three letters.
			if (sourceFlags != 0 || word.length() <= 2) {
				return false;
			}

			// Stops at the middle; for odd lengths the centre letter needs no comparison.
			for (int left = 0, right = word.length() - 1; right > left; ++left, --right) {
				if (word.charAt(left) != word.charAt(right)) {
					return false;
				}
			}
			value = (word.length() - 2) * 5;
			return true;
		}

		@Override
		public void apply() {
			game.player.scoreWordBonus("Palindrome", value);
			game.sounds.magicWordBonus.play(1f, 1.33f, 0f);
		}
	}

	/**
	 * Awarded when the word's length exactly reaches a perfect fit cell in the
	 * current board row.
	 */
	public static final class PerfectFitBonus extends AbstractWordBonus {

		public static final int VALUE = 3;

		public PerfectFitBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			if (sourceFlags != 0) {
				return false;
			}
			final int r = game.gameScreen.getCurrentRow();
			// Past the last board row there is no row to check for a perfect fit.
			if (r >= game.session.getCurrentLevel().getRowCount()) {
				return false;
			}
			final int len = word.length();
			final BoardRow row = game.gameScreen.board.getRow(r);
			// Only lengths under 9 are looked up; longer words never earn this bonus.
			return len < 9 && row.getBonus(len) == '#';
		}

		@Override
		public void apply() {
			game.player.scoreWordBonus("Perfect \ufb01t", VALUE);
			game.sounds.pointBonus.play();
		}
	}

	/**
	 * A rare letter bonus is awarded if a word uses J, Q, X, and/or Z. Multiple
	 * bonuses are awarded if more than one of these letters is included in a
	 * single word.
	 */
	public static final class RareLetterBonus extends AbstractWordBonus {

		public static final int VALUE = 5;
		private char[] letters = {'J', 'Q', 'X', 'Z'};
		private int hits;

		public RareLetterBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			hits = 0;
			if (sourceFlags != 0) {
				return false;
			}
			for (int i = 0; i < word.length(); ++i) {
				final char c = word.charAt(i);
				for (int j = 0; j < letters.length; ++j) {
					if (c == letters[j]) {
						// Bit j marks letters[j]; repeats of one letter set the same bit, so
						// "JAZZ" scores two hits, not three.
						hits |= (1 << j);
					}
				}
			}
			return hits != 0;
		}

		@Override
		public void apply() {
			// Each distinct rare letter is worth VALUE, e.g. Q and Z give 10 points and the name
			// "Rare letters Q Z".
			final int numHits = Integer.bitCount(hits);
			StringBuilder name = new StringBuilder(18);
			name.append("Rare letter");
			if (numHits > 1) {
				name.append('s');
			}
			for (int j = 0; j < letters.length; ++j) {
				if ((hits & (1 << j)) != 0) {
					name.append(' ').append(letters[j]);
				}
			}
			game.player.scoreWordBonus(name.toString(), numHits * VALUE);
			game.cloud.incrementAchievement(CloudServices.ACH_QXZ, numHits);
		}
	}

	/**
	 * Awarded for words that the puzzle considers rare.
	 */
	public static final class RareWordBonus extends AbstractWordBonus {

		public static final int VALUE = 10;
		private int flags;

		public RareWordBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			// Flagged words still get points but are not added to the player's rare word count.
			this.flags = sourceFlags;
			return puzzle.isRareWord(word);
		}

		@Override
		public void apply() {
			if (flags == 0) {
				++game.player.stats.rareWordCount;
			}
			game.player.scoreWordBonus("Rare word", VALUE);
			SoundEffectKit.variablePlayback(game.sounds.pageFlip);
		}
	}

	/**
	 * A bonus for words of two or fewer letters. It is not repeatable.
	 */
	public static class ShortWordBonus extends AbstractWordBonus {

		public ShortWordBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			return sourceFlags == 0 && word.length() < 3;
		}

		@Override
		public void apply() {
			game.effects.floatText("Brevity is beautiful!");
			game.cloud.awardAchievement(CloudServices.ACH_CONCISION);
		}

		@Override
		public boolean isRepeatable() {
			return false;
		}
	}

	/**
	 * Awarded when the three hinted words are all played one after another,
	 * in any order. Any other word resets the sequence.
	 */
	public static final class TrinityBonus extends AbstractWordBonus {

		private String onWord;
		private String c1, c2, c3;
		private int hits, value;

		public TrinityBonus(Orthografiend game) {
			super(game);
		}

		/**
		 * Sets the word the hints were given for and the three hinted words.
		 *
		 * @param setForWord the word the hints belong to
		 * @param c1 the first hinted word
		 * @param c2 the second hinted word
		 * @param c3 the third hinted word
		 */
		public void setHints(String setForWord, String c1, String c2, String c3) {
			onWord = setForWord;
			this.c1 = c1;
			this.c2 = c2;
			this.c3 = c3;
			hits = 0;
			// Worth two more than the longest hinted word; null hints count as length zero.
			value = Math.max(Math.max(lengthOf(c1), lengthOf(c2)), lengthOf(c3)) + 2;
		}

		private int lengthOf(String w) {
			return w == null ? 0 : w.length();
		}

		@Override
		public void onRoundStarted() {
			onWord = c1 = c2 = c3 = null;
			hits = 0;
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			// Playing the hinted-for word is ignored rather than treated as a miss, so it does not
			// reset progress.
			if (word.equals(onWord) || sourceFlags != 0) {
				return false;
			}

			if (word.equals(c1)) {
				++hits;
				// Clearing a matched hint stops the same word from counting twice.
				c1 = null;
			} else if (word.equals(c2)) {
				++hits;
				c2 = null;
			} else if (word.equals(c3)) {
				++hits;
				c3 = null;
			} else {
				// Any other word clears the hints too, so the sequence cannot restart until
				// setHints is called again.
				onRoundStarted();
			}

			return hits == 3;
		}

		@Override
		public void apply() {
			game.cloud.awardAchievement(CloudServices.ACH_TRINITY);
			game.player.scoreWordBonus("Good recall", value);
		}
	}

	/**
	 * Awarded for consecutive words of increasing length, starting with a
	 * three letter word; the smallest qualifying run has lengths 3, 4 and 5.
	 */
	public static final class ZigguratBonus extends AbstractWordBonus {

		private int nextLength;

		public ZigguratBonus(Orthografiend game) {
			super(game);
		}

		@Override
		public void onRoundStarted() {
			nextLength = 3;
		}

		@Override
		public boolean test(Puzzle puzzle, String word, String previousWord, int sourceFlags) {
			// Each matching length raises the target by one; a miss resets it to three, even if
			// the word itself is three letters long.
			if (sourceFlags == 0 && word.length() == nextLength) {
				++nextLength;
				// Fires on the third step (lengths 3, 4, 5) and on every longer step while the run
				// continues.
				if (nextLength >= 6) {
					return true;
				}
			} else {
				nextLength = 3;
			}
			return false;
		}

		@Override
		public void apply() {
			// steps is the length of the word just played: 5 scores 1 point, 6 scores 2, 7 scores
			// 4, 8 scores 8.
			int steps = nextLength - 1;
			int value = 1 << (steps - 5);

			game.player.scoreWordBonus("Staircase", value);
			if (steps == 8) {
				game.cloud.awardAchievement(CloudServices.ACH_ZIGGURAT);
			}
			// Runs reaching a seven-letter word earn a diamond; reaching eight also earns an
			// achievement.
			if (steps >= 7) {
				Diamonds.awardPerformanceDiamond(game);
			}
		}
	}
}
