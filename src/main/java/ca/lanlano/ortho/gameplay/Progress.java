package ca.lanlano.ortho.gameplay;

/**
 * Represents possible states for a level.
 */
public enum Progress {
    /** The current level has not yet ended. */
    PLAYING,
    /** The current level has been successfully completed. */
    SUCCESS,
    /** The level has ended in a failed state. */
    FAILURE,
    /** The player has skipped this level. */
    SKIPPED,
    /** The round has been finished. */
    FINISHED_ROUND
};
