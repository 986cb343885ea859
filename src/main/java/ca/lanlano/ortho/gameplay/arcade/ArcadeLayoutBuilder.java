package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.gameplay.bonus.MultiplierPattern;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.math.MathUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Layout builder for Arcade Mode. The layout is generated randomly based on
 * the design parameters loaded from the board description file.
 */
public final class ArcadeLayoutBuilder extends AbstractLayoutBuilder {
    /** 
     * Layout offsets for trophies on each level, specified as a fraction of
     * board width.
     */
    private static final float[][] TROPHY_OFFS = new float[][] {
        new float[] { 0.50f, 0.45f, 0.40f, 0.35f }, // Lv. 1
        new float[] { 0.60f, 0.55f, 0.45f }, // Lv. 2
        new float[] { 0.65f, 0.60f, 0.50f }, // Lv. 3
        new float[] { 0.70f, 0.65f, 0.55f }, // Lv. 4
        new float[] { 0.75f, 0.70f, 0.60f }, // Lv. 5
        new float[] { 0.80f, 0.75f, 0.65f }, // Lv. 6
        new float[] { 0.85f, 0.80f, 0.70f }, // Lv. 7
        new float[] { 0.90f, 0.85f, 0.75f }, // Lv. 8
        new float[] { 0.95f, 0.90f, 0.80f }, // Lv. 9
        new float[] { 0.99f, 0.95f, 0.85f }, // Lv. 10
    };

    private static final MultiplierPattern[] MULTIPLIER_PATS = MultiplierPattern.values();

    private int[] counts;

    private MultiplierPattern nextMultiplierPattern;

    private int numSmartDemoBlocks;
    private HashSet<String> solns;

    private char[] topChars = new char[3];
    private int[] topCounts = new int[3];

    /** Parameters defining the characteristics of the layouts. */
    protected BoardLayoutParameters blp;

    private Variant variant;

    /**
     * Create an {@code ArcadeLayoutBuilder} to construct a puzzle layout
     * for arcade mode.
     *
     * @param layoutVariant the board variant to generate
     * @param difficulty the desired difficulty level
     */
    public ArcadeLayoutBuilder(Variant layoutVariant, Difficulty difficulty) {
        String board = layoutVariant.getLayoutFile(difficulty);
        if (board == null) {
            throw new AssertionError();
        }
        blp = BoardLayoutParameters.load(board);
        variant = layoutVariant;
    }

    @Override
    protected void createLayout(Puzzle puzzle, int level) {
        numSmartDemoBlocks = 0;
        // reset the multiplier pattern sequence for each new layout
        nextMultiplierPattern = null;

        if (variant != Variant.TIMELESS) {
            fillInTimeBonuses();
        }
        if (variant != Variant.MULTIPLAYER) {
            fillInTrophies();
        }
        fillInMinLens();
        fillInRandomBonuses();
        fillInLastRow();

        // place a Fiend in column 0 every seven rows
        if (variant == Variant.MONARCHY) {
            for (int i = 2; i < Orthografiend.GAME_BOARD_ROWS; i += 7) {
                set(i, 0, '^');
            }
        }

        validate(level());
    }

    private void validate(int level) {
        // if the product of the 2X, 3X and 5X bonuses in a row exceeds 6,
        // the largest one is removed and the row is checked again
        int minimumL20FiendRow = -1;

        for (int r = 0; r < Orthografiend.GAME_BOARD_ROWS; ++r) {
            int multiplier = 1;
            int maxBonus = 1, maxBonusCol = -1;
            // 1000 is beyond every column, so "blockerAt < c" stays false until the first blocker
            // is seen.
            int blockerAt = 1000;
            for (int c = 0; c < 9; ++c) {
                char bonus = get(r, c);
                // track the combined multiplier for this row
                if (bonus == '2' || bonus == '3' || bonus == '5') {
                    int value = bonus - '0';
                    multiplier *= value;
                    if (value > maxBonus) {
                        maxBonus = value; maxBonusCol = c;
                    }

                } else if (bonus == '#') {
                    // keep only the leftmost blocker in the row
                    if (blockerAt < c) {
                        set(r, c, ' ');
                    } else {
                        blockerAt = c;
                    }
                } else if (bonus >= 'A' && bonus <= 'Z') {
                    // remove treasure to the right of a blocker
                    if (blockerAt < c && (level < 7 || blockerAt < 2 || blockerAt > 6)) {
                        set(r, c, ' ');
                    }
                } else if (bonus == '^' && level == 19) {
                    // replace the Fiend with the duplication bonus suited
                    // to this row and move the Fiend to column 0
                    if (minimumL20FiendRow == -1) {
                        minimumL20FiendRow = r;
                    }
                    char replacementTile = ' ';
                    // Fiends in rows 0 to 12 become blank, 13 to 24 become 2X, 25 to 36 become 3X
                    // and 37 onward become 5X.
                    if (r > 12) {
                        replacementTile = '2';
                        if (r > 24) {
                            replacementTile = '3';
                            if (r > 36) {
                                replacementTile = '5';
                            }
                        }
                    }
                    set(r, c, replacementTile);
                    set(r, 0, '^');
                }
            }

            // remove a bonus tile to limit multiplication factor
            if (multiplier > 6 && maxBonusCol >= 0) {
                set(r, maxBonusCol, ' ');
                // Back up one row so the loop increment revisits this row; each pass removes the
                // largest remaining bonus, e.g. 5,3,2 (product 30) drops the 5, then 3,2 (product
                // 6) is kept.
                --r; // check this row again
            }
        }

        // Only set when level 19 had a Fiend; if the first one was below row 6, another Fiend is
        // forced onto row 2.
        if (minimumL20FiendRow > 6) {
            // make sure a Fiend appears near the top of the board
            set(2, 0, '^');
        }
    }

    private void fillInLastRow() {
        // clear the last row except for multiplier bonuses
        for (int c = 3; c < 9; ++c) {
            char bonus = get(49, c);
            if (bonus != '2' && bonus != '3' && bonus != '5') {
                set(49, c, ' ');
            }
        }
        // place a trophy on the last row in col. 2
        set(49, 2, '!');
    }

    /**
     * Returns the metadata for the specified bonus.
     *
     * @param bonus the bonus to find
     * @return the metadata for the bonus if it is supported, or
     * {@code null} if it was not found
     */
    private RandomBonusParameters findBonusParameters(char bonus) {
        RandomBonusParameters[] rbps = blp.randomBonuses;
        for (int i = 0; i < rbps.length; ++i) {
            if (rbps[i].getBonusCode() == bonus) {
                return rbps[i];
            }
        }
        return null;
    }

    private void fillInTimeBonuses() {
        int level = level();
        int numSmartRobots = 0;
        int maxSmartRobots;

        RandomBonusParameters rbp = findBonusParameters('@');
        if (rbp != null) {
            maxSmartRobots = rbp.getMaxCount(level);
        } else {
            maxSmartRobots = 0;
        }

        // determine if a time bonus near the center of the layout should
        // be converted to a word swap bonus and if so where
        int wordSwap = -1;
            float swapProb = BoardLayoutParameters.read(level, blp.pWordSwapInMiddle, 0f);
            if (swapProb > 0) {
                // The swap index starts at 2 and advances while each roll fails; if all rolls fail
                // it reaches 10, past the last of the ten time bonus rows (4, 9, ..., 49), so no
                // swap happens.
                wordSwap = 2;
                for (; wordSwap < 10; ++wordSwap) {
                    if (rng.nextFloat() < swapProb) {
                        break;
                    }
                }
            }

        // choose placement of time bonuses from a predefined set
        String pattern = BoardLayoutParameters.read(level, blp.timePats, null);
        if (pattern == null) {
            return;
        }
        int patternLength = pattern.length();

        float[] offsets = BoardLayoutParameters.read(level, blp.timeColOff);

        int pat = -1;
        for (int row = 4; row < Orthografiend.GAME_BOARD_ROWS; row += 5) {
            // Cycle through the pattern, wrapping to the start when it runs out.
            if (++pat == patternLength) {
                pat = 0;
            }
            char timeBonusType = pattern.charAt(pat);
            // 5% chance of turning '\'' --> '"' or '"' --> '~' for variety
            if (rng.nextFloat() <= 0.05f) {
                if (timeBonusType == '\'') {
                    timeBonusType = '\"';
                } else if (timeBonusType == '\"') {
                    timeBonusType = '~';
                }
            }

            // Post-decrement counts time bonus rows down, so only the wordSwap-th pattern row
            // (counting from 0) becomes '%'; at -1 it never matches.
            if (wordSwap-- == 0) {
                timeBonusType = '%';
            }

            float offset = BoardLayoutParameters.read(level, offsets, 0.1f);
            float drift = blp.timeColDrift;
            // allow empty column on left edge
            int col = Math.max(2, pickColumn(2, offset, drift, true));
            set(row, col, timeBonusType);

            // on levels where smart robots exist, there is a pSmartRobot
            // chance of placing one on the preceding row
            if (numSmartRobots < maxSmartRobots && tableTest(blp.pSmartRobot)) {
                col = pickColumn(3, BoardLayoutParameters.read(level, blp.smartRobotColOff, 0.2f), blp.smartRobotColDrift, true);
                // A negative or low column means no usable column was picked, so no robot is
                // placed and the robot count is not spent.
                if (col >= 2) { // left-most column is allowed to be empty
                    ++numSmartRobots;
                    set(row - 1, col, '@');
                }
            }
        }
    }

    private static final int TROPHY_SPACING = 10;
    private static final int TROPHY_FIRST_ROW = 25;
    private static final int TROPHY_COLUMN_DEF_OFF = 3;

    // preferable left padding for trophies
    private static final int TROPHY_MIN_COL = 3;
    private static final float TROPHY_COL_DRIFT = 0.25f; // 25% of space

    private void fillInTrophies() {
        int level = boundLevel();
        int trueLevel = level();
        // Example: true level 5 gives (5 + 1) / 2 + 25 = row 28 for the first trophy.
        int row = (trueLevel + 1) / 2 + TROPHY_FIRST_ROW;

        // reduce row starting offset on first level by 5
        if (level == 0) {
            row -= 5;
        } else if (trueLevel > 9) {
            row += trueLevel - 9; // shift down 1 per level beyond 9
        }

        // in Timeless mode, trophies start even further lower down
        if (variant == Variant.TIMELESS) {
            row += (trueLevel + 4) / 2;
        }

        // boundLevel() must stay within 0 to 9 to index this ten-row table.
        float[] offsetsRow = TROPHY_OFFS[level];

        int el = 0;
        for (; row < Orthografiend.GAME_BOARD_ROWS; row += TROPHY_SPACING) {
            // Rows advance by 10 from at least row 20, so at most four trophies fit; level 1 lists
            // four offsets and later levels three, as later levels start at row 26 or lower.
            int col = pickColumn(TROPHY_MIN_COL, offsetsRow[el++], TROPHY_COL_DRIFT, true);
            if (col < 0) {
                col = TROPHY_COLUMN_DEF_OFF;
            }
            set(row, col, '!');
        }
    }

    private void fillInMinLens() {
        int level = level();
        float minLenProb = BoardLayoutParameters.read(level, blp.pMinLenRow, 0f);
        if (minLenProb <= 0f) {
            return;
        }
        float offset = BoardLayoutParameters.read(level, blp.minLenOffsetMax, 0.5f);
        float drift = BoardLayoutParameters.read(level, blp.minLenDrift, 0.25f);

        // keep passing over the rows until enough minimum length rows exist
        for (int count = 0; count < blp.minMinLenRows;) {
            for (int row = 0; row < 49; ++row) {
                if (rng.nextFloat() < minLenProb && isRowClear(row)) {
                    int col = pickColumn(3, offset, drift, false);
                    if (col < 3) { // no column was found
                        // Only skips this row; the pass keeps going.
                        continue;
                    }
                    // Fill from column 2 up to the picked column, leaving the picked column itself
                    // free.
                    for (int c = 2; c < col; ++c) {
                        set(row, c, '_');
                    }
                    maybeInsertSmartDemolitionBlock(row);
                    ++count;
                }
            }
        }
    }

    private void maybeInsertSmartDemolitionBlock(int row) {
        int level = boundLevel();
        // a demolition block may be placed in column 4 of one of the three
        // rows preceding the given row
        if (row < 4 || numSmartDemoBlocks >= BoardLayoutParameters.read(level, blp.maxSmartDemo, 0) ||
                rng.nextFloat() >= BoardLayoutParameters.read(level, blp.pSmartDemo, 0f)) {
            return;
        }
        // check the three preceding rows for a demolition block already present
        for (int j = row - 1; j >= row - 3; --j) {
            if (hasBonus(j, '/')) {
                return;
            }
        }
        // place it on the first of those rows where it can be merged
        for (int j = row - 1; j >= row - 3; --j) {
            if (merge(j, 4, '/')) {
                ++numSmartDemoBlocks;
                return;
            }
        }
    }

    private void fillInRandomBonuses() {
        if (blp == null || blp.randomBonuses == null) {
            return;
        }
        for (RandomBonusParameters rbp : blp.randomBonuses) {
            // The number already on the board is passed in so the pick can take existing instances
            // into account.
            int num = rbp.pickBonusCount(level(), getBonusCount(rbp.getBonusCode()));
            for (int i = 0; i < num; ++i) {
                // Up to 25 tries per instance; when all fail the instance is silently dropped.
                for (int attempt = 0; attempt < 25; ++attempt) {
                    if (tryToInsertBonus(rbp, i)) {
                        break;
                    }
                } // nb: can fail and this just accepts the failure
            }
        }
    }

    /**
     * Try to place a single instance of a random bonus.
     * @param rbp the parameters for the bonus to insert
     * @param instanceNumber the number of the bonus being inserted in the range
     *     of 0 to {@link RandomBonusParameters#pickBonusCount(int, int)} - 1
     * @return {@code true} if successful
     */
    private boolean tryToInsertBonus(RandomBonusParameters rbp, int instanceNumber) {
        final int level = level();
        final int MAX_ROW_ATTEMPTS = 8;
        int row = 1;
        char bonus = rbp.getBonusCode();

        // check risk of too many on any row before we assume we can use a row
        int attempt = 0;
        final int pmNrows = rbp.getPlusMinusRowN();
        final int pmLimit = rbp.getPlusMinusRowLimit();
        while (attempt < MAX_ROW_ATTEMPTS) {
            row = rbp.pickRow(level, instanceNumber);
            if (row < 0) {
                return false;
            }

            // A non-positive limit disables the nearby-row crowding check.
            if (pmLimit <= 0 || countBonusWithinNRows(row, pmNrows, 0, bonus) < pmLimit) {
                break; // done
            }
            ++attempt;
        }

        // Every row attempt was too crowded.
        if (attempt == MAX_ROW_ATTEMPTS) {
            return false;
        }

        // we now have a row that we're allowed to use
        final int minCol = rbp.getMinColumn(level);
        final float offsLimit = rbp.getColumnOffsetLimit(level);
        final float offsDrift = rbp.getColumnOffsetDrift(level);
        final boolean backtrack = rbp.isColumnBacktrackEnabled();

        if (!rbp.isInRowMultipleAllowed() && hasBonus(row, bonus)) {
            return false;
        }
        int col = pickColumn(minCol, offsLimit, offsDrift, backtrack);
        if (col < minCol) {
            return false;
        }

        // some bonuses have custom placement logic
        int adjCol = col;
        if (bonus == '#') {
            // Blockers go one column to the right of the picked column.
            ++adjCol;
        }

        if (bonus == 'A') {
            if (!tryToInsertTreasureBonusImpl(row, adjCol)) {
                adjCol = -1;
            }
        } else if (bonus == 'x') {
            if (!tryToInsertMultiplierBonusImpl(row, adjCol)) {
                adjCol = -1;
            }
        } else if (!merge(row, adjCol, bonus)) {
            adjCol = -1;
        }

        if (adjCol >= 0) {
            if (bonus == '#') {
                maybeInsertSmartDemolitionBlock(row);
            }
            return true;                // success
        }

        // bonus insertion failed, so reject the picked column
        rejectPickedColumn(col);
        return false;
    }

    private boolean tryToInsertTreasureBonusImpl(int row, int col) {
        // fail if relevant slot already filled
        if (get(row, col) != ' ') {
            return false;
        }

        // fail if no solutions fit in this row
        final Set<String> solns = solutionsForRow(row);
        if (solns.isEmpty()) {
            return false;
        }

        // pick one of the 3 most common letters in this slot among
        // the solutions
        final char[] letters = mostCommonLettersInColumn(solns, col);
        char letter;
        // Empty slots in the top three hold '\0' and are re-rolled; solns is non-empty, but if no
        // solution is longer than col every slot is '\0', so the insertion fails instead.
        if (letters[2] == '\0') {
            return false;
        }
        do {
            letter = letters[Rng.range(0, letters.length - 1)];
        } while (letter == '\0');

        set(row, col, letter);
        return true;
    }

    private Set<String> solutionsForRow(int row) {
        // The set is reused between calls, so each result is only valid until the next call.
        if (solns == null) {
            solns = new HashSet<>(200);
        } else {
            solns.clear();
        }

        if (row < 0 || row >= Orthografiend.GAME_BOARD_ROWS) {
            return solns;
        }

        // find lower and upper bounds for a from-scratch solution in this row
        int minlen = 3, maxlen = 9;
        for (int c = 2; c < 9; ++c) {
            char bonus = get(row, c);
            if (bonus == '_') {
                // An underscore in column c forces a length of at least c + 2, e.g. an underscore
                // in column 4 gives a minimum length of 6.
                minlen = c + 2;
            } else if (bonus == '#') {
                // A blocker in column c limits the length to c; the last blocker scanned sets the
                // limit.
                maxlen = c;
            }
        }

        // add each solution whose length fits
        for (String s : puzzle().getSolutions()) {
            final int len = s.length();
            if (len < minlen || len > maxlen) {
                continue;
            }

            solns.add(s);
        }

        return solns;
    }

    private char[] mostCommonLettersInColumn(Set<String> words, int col) {
        if (counts == null) {
            counts = new int[26];
        } else {
            Arrays.fill(counts, 0);
        }

        for (String s : words) {
            if (s.length() > col) {
                // Assumes the solutions contain only the uppercase letters A to Z.
                ++counts[s.charAt(col) - 'A'];
            }
        }

        // Slots are ordered from least to most frequent (index 2 is the highest). Ties keep the
        // earlier letter, since a count must be strictly greater to displace it; a letter that
        // occurs in no word never fills a slot, so fewer than three letters leave '\0' slots.
        Arrays.fill(topChars, '\0');
        Arrays.fill(topCounts, 0);
        for (int i = 0; i < 26; ++i) {
            if (counts[i] > topCounts[2]) {
                topChars[0] = topChars[1];
                topCounts[0] = topCounts[1];
                topChars[1] = topChars[2];
                topCounts[1] = topCounts[2];
                topChars[2] = (char) (i + 'A');
                topCounts[2] = counts[i];
            } else if (counts[i] > topCounts[1]) {
                topChars[0] = topChars[1];
                topCounts[0] = topCounts[1];
                topChars[1] = (char) (i + 'A');
                topCounts[1] = counts[i];
            } else if (counts[i] > topCounts[0]) {
                topChars[0] = (char) (i + 'A');
                topCounts[0] = counts[i];
            }
        }

        // Returns the shared array, which the next call overwrites.
        return topChars;
    }

    private boolean tryToInsertMultiplierBonusImpl(int row, int col) {
        if (blp.maxMultiplierPat == null) {
            // Returning true counts as success even though nothing is placed.
            return true;
        }
        
        // Levels beyond the table reuse its last entry.
        int maxPatIndex = MathUtils.clamp(level(), 0, blp.maxMultiplierPat.length - 1);
        if (blp.maxMultiplierPat[maxPatIndex] == null) {
            return true; // do nothing on this level
        }

        if (nextMultiplierPattern == null) {
            // the first pattern in a layout is the level's maximum pattern
            nextMultiplierPattern = blp.maxMultiplierPat[maxPatIndex];
        } else {
            // later patterns are picked at random, up to the stored
            // "max" multiplier pattern
            nextMultiplierPattern = MULTIPLIER_PATS[Rng.range(0, blp.maxMultiplierPat[maxPatIndex].ordinal())];
        }

        char[] pattern = nextMultiplierPattern.getPatternSequence();
        int nextCol;
        for (int pi = 0; pi < pattern.length && col < 9; ++pi, col = nextCol) {
            mergeDown(row, col, pattern[pi]);

            // pick the next column at least 2 columns away, moving back
            // towards col + 2 until a column can be picked
            nextCol = Rng.range(col + 2, Math.max(col + 2, 8));
            if (nextCol >= 9) {
                nextCol = col + 2;
            }
            if (nextCol < 9) {
                // Walks back toward col + 2, rejecting columns the picker refuses; col + 2 itself
                // is used without checking.
                while (nextCol > col + 2) {
                    if (pickColumnExplicit(nextCol)) {
                        break;
                    }
                    rejectPickedColumn(nextCol);
                    --nextCol;
                }
            }
        }
        
        return true;
    }
}
