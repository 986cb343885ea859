package ca.lanlano.ortho.gameplay.arcade;

import com.badlogic.gdx.math.MathUtils;

/**
 * A description of how to generate random bonuses.
 */
public final class RandomBonusParameters {

    public char getBonusCode() {
        return code;
    }

    /**
     * Returns the plus-minus row limit, or 0 if it is negative.
     *
     * @return the plus-minus row limit
     */
    public int getPlusMinusRowLimit() {
        return pmRowLimit < 0 ? 0 : pmRowLimit;
    }

    /**
     * Returns the plus-minus row count, or 0 if it is negative.
     *
     * @see #getPlusMinusRowLimit
     * @return the number of rows
     */
    public int getPlusMinusRowN() {
        return pmRowN < 0 ? 0 : pmRowN;
    }

    public int pickRow( int level, int instanceNumber ) {
        int row;
        // A normalRow of 0 means uniform rows; any other value gives a Gaussian around a mean that
        // shifts with the instance number and the level.
        if (normalRow == 0) {
            row = Rng.range(minRow, maxRow);
        } else {
            double mean = normalRow + (normalRowDelta * instanceNumber) + level * normalRowLevelDelta;
            double stddev = normalRowDrift / 3.0;
            // Three standard deviations equal normalRowDrift, and adding 0.5 before the cast
            // rounds positive values.
            row = (int)(Rng.rng.nextGaussian() * stddev + mean + 0.5);
            if (row < minRow || row > maxRow) {
                if (dropOutOfRangeRows) {
                    // -1 tells the caller to place no bonus in this row.
                    return -1;
                } else {
                    row = Rng.range(minRow, maxRow);
                }
            }
        }
        row = MathUtils.clamp(row, minRow, maxRow);
        // The final range is always 0 to 48, even if minRow or maxRow are set outside it.
        return MathUtils.clamp(row, 0, 48);
    }

    /**
     * Returns the minimum column index the bonus can be placed in.
     *
     * @param level the level index
     * @return the minimum column parameter for this level
     */
    public int getMinColumn(int level) {
        return BoardLayoutParameters.read(level, minCol, 2);
    }

    /**
     * Returns the column offset limit for the given level, clamped to
     * the range 0 to 1.
     *
     * @param level the level index
     * @return the maximum offset for this level
     */
    public float getColumnOffsetLimit(int level) {
        return MathUtils.clamp(
                BoardLayoutParameters.read(level, colOffsetMax, 1f),
                0f, 1f
        );
    }

    /**
     * Returns the column offset drift for the given level, clamped to
     * the range 0 to 1.
     *
     * @param level the level index
     * @return the drift for this level
     */
    public float getColumnOffsetDrift(int level) {
        return MathUtils.clamp(
                BoardLayoutParameters.read(level, colDrift, 0.25f),
                0f, 1f
        );
    }

    /**
     * Returns true if column backtracking is enabled.
     *
     * @return true if column offsets have a backtracking effect (bidirectional)
     */
    public boolean isColumnBacktrackEnabled() {
        return colBacktrack;
    }

    /**
     * Returns true if two bonuses can be on the same row.
     *
     * @return whether same-row bonuses are allowed
     */
    public boolean isInRowMultipleAllowed() {
        return allowMultiplesInRow;
    }

    /**
     * Gets the minimum number of this bonus.
     *
     * @param level the level index
     * @return the minimum number allowed on the level
     */
    public int getMinCount(int level) {
        int num = BoardLayoutParameters.read(level, minNum, 1);
        if( minNum != null && level >= minNum.length ) {
            // Beyond the table, the count grows by minRate per extra level, rounded; for a table
            // of 5, minRate 0.5 and level 7 this adds 1.5 + 0.5, which becomes 2.
            num += (int)( (level - minNum.length + 1) * minRate + 0.5f );
        }
        if( num < 0 ) {
            num = 0;
        }
        // cap at absolute max, if defined
        if( absMax > 0 && num > absMax ) {
            num = absMax;
        }
        return num;
    }

    /**
     * Gets the maximum number of this bonus.
     *
     * @param level the level index
     * @return the maximum number allowed on the level
     */
    public int getMaxCount(int level) {
        // ensure max >= min
        int min = getMinCount(level);
        // A missing maxNum entry falls back to the minimum, so max defaults to min.
        int num = BoardLayoutParameters.read(level, maxNum, min);
        if( maxNum != null && level >= maxNum.length ) {
            num += (int)( (level - maxNum.length + 1) * maxRate + 0.5f );
        }
        if( num < min ) {
            num = min;
        }
        // now cut back if above absolute max, if defined
        if( absMax > 0 && num > absMax ) {
            num = absMax;
        }
        return num;
    }

    public int pickBonusCount(int level, int alreadyPlaced) {
        int minBonuses = getMinCount(level);
        int maxBonuses = getMaxCount(level);
        // Unreachable from getMaxCount in practice; it guards the range that Rng.range requires.
        if( maxBonuses < minBonuses ) {
            int temp = minBonuses;
            minBonuses = maxBonuses;
            maxBonuses = temp;
        }
        int count = Rng.range(minBonuses, maxBonuses);
        // Bonuses already placed by other means reduce the count, which never goes below zero.
        count -= alreadyPlaced;
        if( count < 0 ) {
            count = 0;
        }
        return count;
    }

    private char code;
    private int minNum[], maxNum[];
    private float minRate, maxRate;
    private int absMax;
    private int minCol[], normalRow;
    private float colOffsetMax[],  colDrift[];
    private int normalRowDelta;
    private float normalRowLevelDelta;
    private int minRow = 1, maxRow = 48, pmRowLimit, pmRowN;
    private boolean colBacktrack, allowMultiplesInRow, dropOutOfRangeRows;
    private int normalRowDrift;
}
