/*
 * Holds one puzzle: a source word and a fixed, unmodifiable set of accepted solutions, which is
 * computed from Words.dict when none is supplied. The remaining methods query that set and the
 * dictionary: membership, wildcard neighbours of a word, a rarity check that excuses plurals of
 * non-rare words, and a seed built from the word and a level.
 */
package ca.lanlano.ortho.gameplay.words;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class Puzzle {

    private Set<String> solutions;
    private String word;

    public Puzzle(String word, int minimumSolnLength) {
        this(word, null, minimumSolnLength);
    }

    public Puzzle(String word, Set<String> solutions) {
        // With a supplied set the minimum length is unused; -1 matters only when solutions is
        // null, in which case every embedded word qualifies.
        this(word, solutions, -1);
    }

    public Puzzle(String word, Set<String> solutions, int minSolnLenIfSetIsNull) {
        if (word == null) {
            throw new NullPointerException("word");
        }
        if (solutions != null && solutions.isEmpty()) {
            throw new IllegalArgumentException("solutions");
        }
        // The computed set holds every word spelled from word's letters that has at least the
        // minimum length, minus word itself; a supplied set must be non-empty and contain no null.
        if (solutions == null) {
            solutions = Words.dict.findEmbeddedWords(word, minSolnLenIfSetIsNull);
            solutions.remove(word);
            solutions = Collections.unmodifiableSet(solutions);
        } else if (solutions.contains(null)) {
            throw new IllegalArgumentException("null in solution");
        }
        this.solutions = Collections.unmodifiableSet(solutions);
        this.word = word;
    }

    public String getWord() {
        return word;
    }

    public boolean isInSolutionSet(String word) {
        return solutions.contains(word);
    }

    public int getSolutionSetSize() {
        return solutions.size();
    }

    public Set<String> getSolutions() {
        return solutions;
    }

    public Set<String> getMetasolutions(String word, int i) {
        // Putting the '.' metachar at position i finds every word of the same length that differs
        // from word at most there, including word itself if it is in the dictionary; for CAT with
        // i = 1, the pattern C.T matches CAT, COT and CUT if they are present.
        String s = word.substring(0, i) + '.' + word.substring(i + 1);
        Set<String> matches = Words.dict.findPartialMatches(s, '.');
        TreeSet<String> accepted = new TreeSet<>();
        for (String s1 : matches) {
            accepted.add(s1);
        }
        return accepted;
    }

    public boolean isRareWord(String word) {
        boolean rare = Words.dict.getWordRarity(word) == PackedTernaryTree.RARITY_RARE;
        // A rare plural counts as not rare when its singular exists with another rarity; a missing
        // singular (-1) keeps it rare.
        if (rare && word.endsWith("S")) {
            final String singular = word.substring(0, word.length() - 1);
            final int singularRarity = Words.dict.getWordRarity(singular);
            if (singularRarity >= 0 && singularRarity != PackedTernaryTree.RARITY_RARE) {
                rare = false;
            }
        }
        return rare;
    }

    public long getSeedValue(int level) {
        // Each step multiplies by 33 and adds the letter's value, where 'A' gives 1. Padding adds
        // 27 for each position up to nine, and the level is mixed in last; long overflow wraps, so
        // the seed is the same every time.
        long s = 5381;
        for (int i = 0; i < word.length(); ++i) {
            s = ((s << 5) + s + 1 + (word.charAt(i) - 'A'));
        }
        // pad to the full word length with a value beyond any letter
        for (int i = word.length(); i < 9; ++i) {
            s = ((s << 5) + s + 27);
        }
        return ((s << 5) + s + level + 1);
    }

    @Override
    public String toString() {
        return word + " (" + getSolutionSetSize() + " solutions)";
    }

    /**
     * The codes '/', ';', '<', '@' and '{' are the only bonuses PurchaseMessage.isValid accepts.
     */
    public static final char TILE_NONE = ' ';

    public static final char TILE_GEM = '$';
    public static final char TILE_DIAMOND = '?';
    public static final char TILE_TIME_SHORT = '\'';
    public static final char TILE_TIME_MEDIUM = '"';
    public static final char TILE_TIME_LONG = '~';
    public static final char TILE_DEMOLISH = '/';
    public static final char TILE_POWER_SURGE = '(';
    public static final char TILE_ROBOT = '@';
    public static final char TILE_DATA_PACKET = '{';
    public static final char TILE_ORE = '=';

    public static final char TILE_BATTERY = ']';
    public static final char TILE_3X = '3';
    public static final char TILE_5X = '5';
    public static final char TILE_TIME_WORD_SWAP = '%';

    public static final char TILE_INF_LOOP = '[';
    public static final char TILE_MOVING_WALL = '<';
    public static final char TILE_SPY = '0';
    public static final char TILE_MP_THIEF = '+';
    public static final char TILE_MP_PASS = ';';

    public static final char TILE_LEVEL_TROPHY = '!';
    public static final char TILE_2X = '2';
    public static final char TILE_MINLEN = '_';
    public static final char TILE_FIEND = '^';
    public static final char TILE_STONE = ')';
    public static final char TILE_BLOCKER_WALL = '#';
    public static final char TILE_BOARD_EDGE = '-';
    public static final char TILE_SABOTEUR = '8';

    /**
     * This is the same '.' that getMetasolutions passes to findPartialMatches as its metachar.
     */
    public static final char TILE_METALETTER = '.';

    public static final char TILE_FREEZE = '*';
    public static final char TILE_ROCKSLIDE = '&';
}
