package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.math.MathUtils;

import java.util.BitSet;
import java.util.Random;
import java.util.Set;

/**
 * A base class that provides convenient helper functions for board layout
 * builders.
 *
 */
public abstract class AbstractLayoutBuilder implements BoardLayoutBuilder {

    /** A convenient shared random number generator. */
    protected final Random rng = Rng.rng;

    /**
     * The board is 50 rows of 9 columns; columns 0 and 1 hold the length specifier tiles and
     * columns 2 to 8 hold the playable tiles.
     */
    private char[][] rows = new char[Orthografiend.GAME_BOARD_ROWS][9];
    private BitSet used = new BitSet(Orthografiend.GAME_BOARD_ROWS);
    private int[] distrib = new int[9];
    private int level = -1;
    private int trueLevel = -1;
    private Puzzle p = null;
    /**
     * This array holds a count for each tile character, indexed by its char code. A tile character
     * of 128 or more would fall outside the array.
     */
    private int[] usedTiles = new int[128];

    /**
     * Creates a new, uninitialized layout builder.
     */
    public AbstractLayoutBuilder() {
    }

    @Override
    public char[] getTileRow(Puzzle puzzle, int level, int row) {
        // The player level counts from one, so it is shifted to count from zero and clamped so it
        // is never negative.
        --level;
        if (level < 0) {
            level = 0;
        }
        // The layout is rebuilt only when the level or the puzzle changes. Repeated calls for
        // other rows of the same board reuse the same layout. For example, asking for rows 0 to 49
        // at level 3 builds the layout once.
        if (level != trueLevel || !puzzle.equals(p)) {
            this.trueLevel = level;
            // Difficulty stops rising after level index 9, but trueLevel keeps the full value so
            // level() can still report it.
            this.level = Math.min(10 - 1, level);
            this.p = puzzle;
            // The reset must come before createLayout. It reseeds the shared generator, which
            // makes the same puzzle and level always produce the same board.
            resetLayout();
            createLayout(p, this.level);
        }
        return rows[row];
    }

    /**
     * Returns the puzzle passed to the most recent call to
     * {@link #createLayout(Puzzle, int)}.
     *
     * @return the puzzle
     */
    protected final Puzzle puzzle() {
        return p;
    }

    /**
     * Returns the current difficulty level. This value is bounded by nine
     * (unlike the player level, which continues to increase indefinitely).
     *
     * @return the non-incrementing difficulty
     */
    protected final int boundLevel() {
        return level;
    }

    /**
     * Returns the current unbounded level.
     *
     * @return the player level
     */
    protected final int level() {
        return trueLevel;
    }

    /**
     * Stores the specified tile at the specified location. This builder must
     * use this to set all tiles, otherwise other methods like
     * {@link #isRowClear(int)} will not work correctly.
     *
     * @param row the row to set
     * @param col the column of the tile within the row, which must be between
     * two and eight inclusive
     * @param bonus the bonus to set
     */
    protected final void set(int row, int col, char bonus) {
        // The old tile's count is decremented before the new one is counted, so the totals still
        // add up to 450 tiles.
        usedTiles[rows[row][col]]--; // decrement use count for original tile
        usedTiles[bonus]++; // increment use count for new tile

        rows[row][col] = bonus;
        if (bonus == ' ') {
            // If the row is clear, that is standard length specifier tiles
            // followed by empty spaces, then it is not considered used.
            // Otherwise, if some other tile is added the row is used.
            if (col < 2) {
                // Putting a blank in a length column breaks the standard row prefix, so the row
                // counts as used.
                used.set(row, true);
            } else {
                boolean isClear = false;
                char[] theRow = rows[row];
                if (theRow[0] == '_' && theRow[1] == '_') {
                    int c = 2;
                    for (; c < 9 && theRow[c] == ' '; ++c) {
                    }
                    // The row is clear only if every column from 2 to 8 is blank.
                    isClear = c == 9;
                }
                used.set(row, !isClear);
            }
        } else if (bonus == '_') {
            // A length tile in column 0 or 1 is part of the initial layout. Only one placed in a
            // playable column marks the row as used.
            if (col > 1) { // initial rows are not counted as used
                used.set(row, true);
            }
        } else {
            used.set(row, true);
        }
    }

    /**
     * Retrieves the tile at the specified location.
     *
     * @param row the row to get
     * @param col the column of the tile within the row, which must be between
     * two and eight inclusive
     * @return the tile value
     */
    protected final char get(int row, int col) {
        return rows[row][col];
    }

    /**
     * Returns the count of tiles of a type within the board.
     *
     * @param tile the tile to check
     * @return the count of that tile
     */
    protected final int getBonusCount(char tile) {
        return usedTiles[tile];
    }

    /**
     * Attempts to merge a bonus tile with the existing tiles in a row, placing
     * it in the specified position if possible.
     *
     * @param row the row to merge into
     * @param col the column position for the new tile
     * @param bonus the bonus to place at that location
     * @return <code>true</code> if the tile was placed, <code>false</code> if
     * it was not
     */
    protected final boolean merge(int row, int col, char bonus) {
        if (col >= 9) {
            // cannot place bonus in a column that does not exist
            return false;
        }
        char[] theRow = rows[row];
        // if a tile is already there, cannot place new bonus there
        if (theRow[col] != ' ') {
            return false;
        }
        // cannot place a tile where it would cut off the number of available letters
        for (int i = 0; i < col; ++i) {
            char b = theRow[i];
            if (b == '#') {
                return false;
            }
        }
        // cannot make a row all blockers (it has to have at least one place to play)
        if (bonus == '#') {
            // A blocker may not directly follow a length tile. It must also be the last non-blank
            // tile in the row.
            if (col > 0 && theRow[col - 1] == '_') {
                return false;
            }
            for (int i = col + 1; i < 9; ++i) {
                if (theRow[i] != ' ') {
                    return false;
                }
            }
        }
        // cannot put a length tile in front of a blocker tile (it would have to be longer)
        if (bonus == '_' && col + 1 < 9 && theRow[col + 1] == '#') {
            return false;
        }
        set(row, col, bonus);
        return true;
    }

    /**
     * Adds a new row of blank tiles (other than length tiles). This can be used
     * as part of a process that initially fills all the rows and then replaces
     * the ones about to roll off the screen.
     *
     * @param row the row to clear
     */
    protected final void clearRow(int row) {
        char[] theRow = rows[row];
        // The row's old tiles are uncounted and its new ones counted, as set does for one tile.
        for (int c = 0; c < 9; ++c) {
            usedTiles[theRow[c]]--;
        }
        usedTiles['_'] += 2;
        usedTiles[' '] += 9 - 2;
        theRow[0] = '_';
        theRow[1] = '_';
        for (int c = 2; c < 9; ++c) {
            theRow[c] = ' ';
        }
        used.set(row, false);
    }

    /**
     * Attempts to merge a bonus tile with the existing tiles in a row, placing
     * it in the highest position possible, up to (and including) the specified
     * position. Only columns 2-8 are scanned; the length specifiers are never
     * used.
     *
     * @param row the row to merge into
     * @param col the highest column position for the new tile
     * @param bonus the bonus to place at that location
     * @return <code>true</code> if the tile was placed, <code>false</code> if
     * it was not
     */
    protected final boolean mergeDown(int row, int col, char bonus) {
        for (; col >= 2; --col) {
            if (merge(row, col, bonus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns <code>true</code> if there are no tiles in the specified row.
     *
     * @param row the row to check
     * @return <code>true</code> if the Builder has not called
     * {@link #set(int, int, char)} with this row yet
     */
    protected final boolean isRowClear(int row) {
        return !used.get(row);
    }

    /**
     * Counts the rows within a band centered on the specified row and
     * extending up and down by the specified number of rows, clipped to fit
     * within the board, that contain the given bonus in columns numbered
     * <i>minCol</i> and higher.
     *
     * @param row the center row
     * @param n the number of rows above and below
     * @param minCol the minimum column to check
     * @param bonus the bonus to check for
     * @return the number of rows in the band that contain the specified bonus
     */
    protected final int countBonusWithinNRows(int row, int n, int minCol, char bonus) {
        final int min = Math.max(row - n, 0);
        final int max = Math.min(row + n, Orthografiend.GAME_BOARD_ROWS - 1);
        int count = 0;
        for (int i = min; i <= max; ++i) {
            if (hasBonus(i, minCol, bonus)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns <code>true</code> if there is a bonus of the given type somewhere
     * in the specified row at or after the specified column.
     *
     * @param row the row
     * @param minCol the minimum column to check
     * @param bonus the bonus to check for
     * @return <code>true</code> if the bonus is somewhere in the row
     */
    protected final boolean hasBonus(final int row, final int minCol, char bonus) {
        if (bonus == 'x') {
            // 'x' is a wildcard meaning either a score ×2 tile or a score ×3 tile.
            return (hasBonus(row, minCol, '2') || hasBonus(row, minCol, '3'));
        }
        // Every uppercase treasure letter counts as the same bonus, so asking for any one of them
        // matches them all.
        if (bonus >= 'A' && bonus <= 'Z') {
            bonus = 'A';
        }
        for (int i = minCol, colBonus; i < 9; ++i) {
            if ((colBonus = rows[row][i]) == bonus) {
                return true;
            } else if (bonus == 'A' && colBonus >= 'A' && colBonus <= 'Z') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the specified row contains the specified
     * bonus.
     *
     * @param row the row to check
     * @param bonus the bonus to check for
     * @return <code>true</code> if the bonus is on the board
     */
    protected final boolean hasBonus(int row, char bonus) {
        return hasBonus(row, 2, bonus);
    }

    /**
     * Returns the column (2-8 inclusive) with the highest probability of
     * containing the longest words possible.
     *
     * @param minCol the minimum column that can be returned; values should be
     * in the range 2-8 and higher columns are more likely to contain longer
     * solutions
     * @param offsetLimit the maximum offset added to the raw intepretation of
     * the random value
     * @param drift amount of standard deviation added to offset
     * @param allowBacktracking whether lower columns may be used when none
     * remain at or above <i>minCol</i>
     * @return the column, or -1 if none is available
     */
    protected final int pickColumn(int minCol, float offsetLimit, float drift, boolean allowBacktracking) {
        // how far along the word list we want to take one of remaining longest words
        // * offsetLimit encodes skill, so better players get longer words
        // * drift keeps the size of the longest words from being constant
        // * multiplying by offsetLimit means that if the player is good and the drift is
        //   set from difficulty, we're much more likely to get the really high ranges
        float offset = (rng.nextFloat() * offsetLimit);
        if (drift != 0f) {
            offset = (float) (offset + rng.nextGaussian() * drift);
        }
        // The offset is a fraction along the remaining word counts. Clamping keeps the Gaussian
        // drift from pushing it outside 0 to 1.
        offset = MathUtils.clamp(offset, 0f, 1f);

        // count how many words remain for each length
        int sum = 0;
        for (int i = minCol; i < 9; ++i) {
            sum += distrib[i];
        }
        if (allowBacktracking) {
            // if no words are left in the requested range, go lower
            // (don't go below three-letter words, the shortest possible)
            while (sum == 0 && minCol > 2) {
                // Backtracking adds lower columns one at a time, and stops at column 2 or at the
                // first column that still has words.
                sum += distrib[--minCol];
            }
        }

        if (sum == 0 || minCol < 2) {
            return -1;
        }

        // select our word in the acceptable range
        int wordNum = (int) (sum * offset);

        for (int i = minCol; i < 9; ++i) {
            if (wordNum < distrib[i]) {
                --distrib[i];
                return i;
            }
            wordNum -= distrib[i];
        }
        // This is a fallback when the walk overshoots. It takes the longest length that still has
        // words, searching down from column 8.
        for (int i = 8; i >= 2; --i) {
            if (distrib[i] > 0) {
                --distrib[i];
                return i;
            }
        }
        return -1;
    }

    /**
     * Requests a column of a specific size from the distribution. If no tiles
     * of that size are left in the distribution, returns <code>false</code>.
     *
     * @param col the target column where the tile wants to be placed
     * @return <code>true</code> if the tile "makes the team", or
     * <code>false</code> if the column must be rejected
     */
    protected boolean pickColumnExplicit(int col) {
        if (distrib[col] > 0) {
            --distrib[col];
            return true;
        }
        return false;
    }

    /**
     * Returns a column to the random tile distribution, for cases where the
     * builder has selected it from the distribution but rejected it.
     *
     * @param col the column to return to the pool
     */
    protected void rejectPickedColumn(int col) {
        if (col >= 0 && col < distrib.length) {
            ++distrib[col];
        }
    }

    /**
     * Returns a column at random from the indicated offset.
     *
     * @return a random column to place an item at
     */
    protected final int pickAnyColumn() {
        // try random spot
        int col = rng.nextInt(9);
        // The search first scans upward from the random start, then downward to column 2. If every
        // count is exhausted, it returns column 2.
        int i = col;
        while (i < 9) {
            if (distrib[i] > 0) {
                --distrib[i];
                return i;
            }
            ++i;
        }
        i = col;
        while (i >= 2) {
            if (distrib[i] > 0) {
                --distrib[i];
                return i;
            }
            --i;
        }
        return 2;
    }

    /**
     * Returns a row near <i>center</i>, according to a normal distribution.
     *
     * @param center the mean row
     * @param drift the distance from the center within which nearly all rows
     * will fall
     * @return the selected row, between 1 and 48 inclusive
     */
    protected final int pickNormalRow(int center, int drift) {
        // min 1, max 48, nearly all within center +/- drift
        final double mean = center;
        // Three sigma equals drift, so about 99.7% of picks land within center ± drift before
        // clamping. For example, with center 20 and drift 6, sigma is 2.
        final double sigma = drift / 3d;

        // Adding 0.5 before truncating rounds to the nearest row for non-negative values. Clamping
        // then keeps the result in rows 1 to 48, so row 0 and row 49 are never chosen.
        return MathUtils.clamp((int) (rng.nextGaussian() * sigma + mean + 0.5), 1, 48);
    }

    /**
     * Chooses result from table based on game level.
     *
     * @param probByLevelTable the list of probability values for each level
     * @return true if the tile should be added
     */
    protected final boolean tableTest(float[] probByLevelTable) {
        // Levels beyond the end of the table reuse its last entry, so tables may be shorter than
        // ten entries.
        final float prob = probByLevelTable[MathUtils.clamp(level, 0, probByLevelTable.length - 1)];
        return rng.nextFloat() < prob;
    }

    /**
     * Chooses float from table based on game level.
     *
     * @param offsetByLevelTable the list of values for each level
     * @return the level's value
     */
    protected final float tableOffset(float[] offsetByLevelTable) {
        return offsetByLevelTable[MathUtils.clamp(level, 0, offsetByLevelTable.length - 1)];
    }

    private void resetLayout() {
        // The generator is seeded from the puzzle and the bounded level. Every level from 9 upward
        // therefore gets the same seed for a given puzzle.
        Rng.rng.setSeed(p.getSeedValue(level));

        for (int r = 0; r < Orthografiend.GAME_BOARD_ROWS; ++r) {
            char[] row = rows[r];
            row[0] = '_';
            row[1] = '_';
            for (int c = 2; c < 9; ++c) {
                row[c] = ' ';
            }
        }
        used.clear();

        final Set<String> solns = p.getSolutions();
        for (int i = 0; i < 9; ++i) {
            distrib[i] = 0;
        }
        for (String s : solns) {
            // A solution of length n is counted in column n-1. For example, a three-letter word
            // maps to column 2. This assumes every solution is 1 to 9 letters long.
            distrib[s.length() - 1]++;
        }
        for (int i = 0; i < usedTiles.length; ++i) {
            usedTiles[i] = 0;
        }
        // The counts are set to match the initial board: 100 length tiles and 350 blank tiles.
        usedTiles['_'] = Orthografiend.GAME_BOARD_ROWS * 2;
        usedTiles[' '] = Orthografiend.GAME_BOARD_ROWS * (9 - 2);
    }

    /**
     * Implemented to add bonus tiles to the layout for the specified puzzle.
     * The initial board will have all rows filled with length specifiers in
     * columns 0 and 1, followed by empty tiles. This method must add all other
     * tiles.
     *
     * @param puzzle the puzzle to create a layout for
     * @param level the level to create the layout for
     */
    protected abstract void createLayout(Puzzle puzzle, int level);
}
