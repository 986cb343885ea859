package ca.lanlano.ortho;

/**
 * Score information used to remember and submit scores for specific puzzles.
 */
public final class ScoreInfo {
    /**
     * Score slot index for overall daily scores.
     */
    public static final int DAILY = 0;

    /**
     * Score slot index for weekly scores.
     */
    public static final int WEEKLY = 1;

    /**
     * Score slot index for all-time scores.
     */
    public static final int ALL_TIME = 2;

    /**
     * Score value used to indicate that there is no personal score.
     */
    public static final int NONE = -1;

    /**
     * The personal best score for this puzzle.
     */
    public int personalBest;

    /**
     * A new score starts with no personal best.
     */
    public ScoreInfo() {
        personalBest = NONE;
    }
}
