package ca.lanlano.ortho.gameplay.words;

import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** This class knows about English words (or whatever language ends up being used). It has code to test if a string is in the dictionary, load lengths data, etc.
 */
public final class Words {

	/** Data structure for the Markov model. */
	private static char[] markov;

	public static PackedTernaryTree dict = loadTree("tree");
	public static PackedTernaryTree noRobots = loadTree("norobots");

	/** Number of words of each length (1 to 9) in the dictionary. */
	private final static int lengths[] = new int[9];

	private static StringBuilder wbuff;
	private static int MARKOV_CHARS;

	private Words() {}

	static {
		DataInputStream lengthIn = null;
		try {
			try {
				lengthIn = new DataInputStream(Gdx.files.internal("data/lengths.data").read());
				for (int i = 1; i <= 9; ++i) {
					lengths[i - 1] = lengthIn.readInt();
				}
			} catch (Exception e) {
				Gdx.app.log("Words", "can't read lengths", e);
				throw new GdxRuntimeException("init failure");
			}
		} finally {if (lengthIn != null) {
				try { lengthIn.close();
				} catch (IOException ioe) {}
			}
		}
		// shared char buffer to avoid allocations
		wbuff = new StringBuilder(9);

		MARKOV_CHARS = 26 + 1; // letters plus the word boundary
	}

	private static PackedTernaryTree loadTree(String name) {
		PackedTernaryTree tree = new PackedTernaryTree();
		String file = "data/" + name + ".3p";
		BufferedInputStream in = null;
		try {
			in = Gdx.files.internal(file).read(32768);
			tree.loadTreeData(in);
		} catch (Exception e) {
			Gdx.app.log("Puzzle", "can't read dictionary " + file, e);
			throw new GdxRuntimeException("init failure");
		} finally {if (in != null) {
				try { in.close();
				} catch (IOException ioe) {}
			}
		}
		return tree;
	}

	/** Picks a random dictionary word of the specified length, or returns null if the length is out of range. */
	public static String pickWordOfLength(Orthografiend game, int length) {
		if (length < 1 || length > 9) {
			return null;
		}

		// The bound is the count, so any word of that length may be chosen; a count of 0 makes
		// nextInt throw.
		int nth = game.mpRandom.nextInt(lengths[length - 1]);
		return dict.find(nth, length);
	}

	/** Generates a string that is not in the dictionary from the letters of the puzzle word, using the Markov model; returns null if no such string was found after several tries. */
	public static String probabilisticNonWord(String puzzleWord, String prefix, int minLen, int maxLen) {
		// Returns before the Markov data is loaded, so a zero maximum costs nothing.
		if (maxLen == 0) {
			return "";
		}
		if (counts == null) {
			counts = new int[26 + 1];
			probs = new int[26 + 1];
			loadMarkovData();
		}
		String nopeWord = null; // not a word

		if (prefix != null) {
			// The prefix is kept whole, so the result can never be shorter than the prefix.
			minLen = Math.max(minLen, prefix.length());
		}

		// If the maximum is below the minimum, the minimum wins and both bounds are equal.
		maxLen = Math.max(maxLen, minLen);
		for (int trial = 0; trial < 10 && nopeWord == null; ++trial) {
			int i;
			for (i = 0; i < counts.length; ++i) {
				counts[i] = 0;
			}
			// Counts are rebuilt every trial because nonWordImpl consumes them; letters must be
			// 'A' to 'Z' or the index goes out of range.
			for (i = 0; i < puzzleWord.length(); ++i) {
				++counts[puzzleWord.charAt(i) - 'A'];
			}
			if (prefix != null) {
				for (int c = 0; c < prefix.length(); ++c) {
					--counts[prefix.charAt(c) - 'A'];
				}
			}
			nopeWord = nonWordImpl(prefix, minLen, maxLen);
			// Real dictionary words are rejected and retried, up to 10 attempts.
			boolean actualWord = nopeWord != null && dict.contains(nopeWord);
			if (actualWord) {
				nopeWord = null;
			}
		}
		return nopeWord;
	}

	// available letter counts and the selection weights for the next letter
	private static int[] counts, probs;

	/** Returns a string of length [minLen..maxLen] built on the prefix, or null if it ended up shorter than minLen. */
	private static String nonWordImpl(String prefix, int minLen, int maxLen) {
		char prev0, prev1;
		prev0 = prev1 = ' ';
		wbuff.setLength(0);

		if (prefix != null) {
			int prefixLen = prefix.length();
			if (prefixLen > 0) {
				wbuff.append(prefix);
				prev1 = prefix.charAt(prefixLen - 1);
				if (prefixLen > 1) {
					prev0 = prefix.charAt(prefixLen - 2);
				}
			}
		}
		for (;;) {
			char letter = selectLetter(prev0, prev1);
			if (letter != ' ') {
				wbuff.append(letter);
				// process boundary conditions
				if (wbuff.length() == maxLen) {
					break;
				}
				// Past the minimum, each extra letter has a one-in-three chance to end the string.
				if (wbuff.length() > minLen) {
					if (MathUtils.randomBoolean(0.33f)) {
						break;
					}
				}
				// consume the letter we just used
				--counts[letter - 'A'];
				// prepare for next string extension
				prev0 = prev1;
				prev1 = letter;
			} else {
				break;
			}
		}
		String nopeWord;
		if (wbuff.length() >= minLen) {
			nopeWord = new String(wbuff);
		} else {
			nopeWord = null;
		}
		return nopeWord;
	}

	private static char selectLetter(char prevPrev, char prev) {
		if (prev == ' ') {
			// The word boundary maps to index 26, the extra slot after 'Z'.
			prev = 'Z'+1;
		}
		if (prevPrev == ' ') {
			prevPrev = 'Z'+1;
		}
		// The table is indexed [prevPrev][prev][next], 27 entries per dimension; a first letter
		// reads row (26*27+26)*27.
		int prev0Offset = (prevPrev - 'A') * MARKOV_CHARS * MARKOV_CHARS;
		int prev1Offset = (prev - 'A') * MARKOV_CHARS + prev0Offset;

		/*
		 * sum the weights of the chars we have available, then select one according to its weight;
		 * s is [1..sum] not [0..sum)
		 */
		int sum = 0;
		for (int i = 0; i < counts.length; ++i) {
			if (counts[i] > 0) {
				// Only letters still available get weight; index 26, the boundary, has no stored
				// count and so never gets one.
				probs[i] = markov[i + prev1Offset];
				sum += probs[i];
			} else {
				probs[i] = 0;
			}
		}
		if (sum > 0) {
			// s runs 1..sum, so subtracting weights until s drops to 0 or below picks each index
			// in proportion to its weight.
			int s = MathUtils.random(1, sum);
			for (int i = 0; i < counts.length; ++i) {
				s -= probs[i];
				if (s <= 0) {
					return i == 26 ? ' ' : (char) (i + 'A');
				}
			}
		}
		return ' ';
	}

	private static void loadMarkovData() {
		markov = new char[MARKOV_CHARS * MARKOV_CHARS * MARKOV_CHARS];
		DataInputStream din = null;
		try {
			try {
				din = new DataInputStream(Gdx.files.internal("data/markov.data").read());
				for (int i = 0; i < markov.length; ++i) {
					// Each weight is a 16-bit big-endian unsigned value.
					markov[i] = din.readChar();
				}
			} finally {if (din != null) {
					din.close();
				}
			}
		} catch (IOException e) {
			throw new GdxRuntimeException("Unable to read markov data", e);
		}
	}

}
