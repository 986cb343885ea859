package ca.lanlano.ortho.gameplay;

import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.GameBoard;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Defines the properties of a game level or round of play.
 *
 */
public abstract class Level {

    /**
     * The current puzzle, or {@code null} if a new puzzle must be generated
     * before play begins.
     */
    private Puzzle puzzle;
    /** The current level progress. */
    protected Progress progress = Progress.PLAYING;
    /** A reference to the game object. */
    protected final Orthografiend game;

    public Level(Orthografiend game) {
        this.game = game;
    }

    /**
     * Returns the minimum word length for this level. The default minimum
     * word length is 2.
     *
     * @return the minimum valid word length
     */
    public int getMinimumWordLength() {
        return 2;
    }

    /**
     * Updates the game's {@code mpRandom} state using the seed value of the
     * level puzzle.
     * <p>
     * This method should only be called after the puzzle has been generated.
     */
    public void resetMultiplayerSeed() {
        // Reads the field directly rather than through getPuzzle(), so a puzzle must already be
        // set or generated; with a null puzzle this throws NullPointerException. The seed also
        // uses the current sliding adjustment.
        game.mpRandom.setState(puzzle.getSeedValue(getSlidingAdjustment()), TimeUtils.millis());
    }

    /**
     * Retrieves the puzzle for this level. The puzzle is created using
     * {@code createRandomPuzzle} if not already set.
     *
     * @return the puzzle to be played in this level
     */
    public Puzzle getPuzzle() {
        // Lazy creation: a null puzzle, from construction or setPuzzle(null), is replaced by a
        // fresh random one on first access.
        if (puzzle == null) {
            puzzle = createRandomPuzzle();
        }
        return puzzle;
    }

    /**
     * Sets the puzzle for this level.
     *
     * @param p the puzzle to play, or {@code null} to use the default
     */
    public void setPuzzle(Puzzle p) {
        puzzle = p;
    }

    /**
     * Requests a new puzzle. Clears the current puzzle and then returns
     * {@link #getPuzzle()}
     *
     * @return a newly randomly generated puzzle for this level
     */
    public final Puzzle switchPuzzle() {
        // Clearing first makes getPuzzle() generate, so the result is always a new puzzle, even if
        // one was set explicitly.
        setPuzzle(null);
        return getPuzzle();
    }

    /**
     * Creates a random puzzle for this level. The default implementation
     * picks a new puzzle randomly from the puzzle factory associated
     * with the game. The puzzle is not assigned to the level.
     *
     * @return the newly generated puzzle
     */
    public Puzzle createRandomPuzzle() {
        // The caller assigns the result; getPuzzle() does this when it creates one lazily.
        return game.puzzles.getPuzzle(game.session.getDifficulty(), this, getSlidingAdjustment());
    }

    /**
     * Called immediately before each start of play at this level. The default
     * implementation resets the level progress.
     */
    public void startNewRound() {
        progress = Progress.PLAYING;
    }

    /**
     * Returns the current level progress.
     *
     * @return the progress of the user through this level
     */
    public Progress getProgress() {
        return progress;
    }

    /**
     * Returns the optional level title, or {@code null} if untitled.
     *
     * @return the optional level title
     */
    public String getTitle() {
        return null;
    }

    /**
     * Returns an optional welcome message displayed before the game begins.
     * @return a level-specific welcome message
     */
    public String getWelcomeMessage() {
        // Relies on the subclass's getName(); a null name gives "Welcome to null".
        return "Welcome to " + getName();
    }

    /**
     * Returns the number of points needed this round to fill the trophy. A
     * value less than 0 indicates that there is no trophy point goal.
     *
     * @return the number of points needed for a trophy, or -1 if no trophy
     * should be awarded
     */
    public int getTrophyPointGoal() {
        return -1;
    }

    /**
     * Returns the timer rule used during this level.
     *
     * @return the timer rule
     */
    public TimerMode getTimerMode() {
        return TimerMode.TIMER;
    }

    /**
     * Returns the value set on the game timer at the start of this level.
     *
     * @return the starting time for this level in seconds
     */
    public float getTimerStartTime() {
        return 0f;
    }

    /**
     * Tests whether a bonus is available at this level. The default
     * implementation allows all bonuses.
     *
     * @param bonus a bonus tile identifier value; callers <b>must</b> request
     * untransformed bonus identifiers!
     * @return {@code true} if this bonus is available
     */
    public boolean isTreasureAvailable(char bonus) {
        return true;
    }

    /**
     * Gives an opportunity to modify an untransformed bonus identifier.
     * The default implementation returns the identifier unchanged.
     *
     * @param unt the untransformed bonus identifier
     * @return the transformed bonus identifier
     */
    public char transformTreasure(char unt) {
        return unt;
    }

    /**
     * Returns the index of the first row that will be presented to the
     * player.
     *
     * @return the row at which play should start
     */
    public int getStartingRow() {
        return 0;
    }
    
    /**
     * Returns the level specific store prices available.
     * <p>By default this returns {@code null}, which means no store will be
     * available.
     * @return the store prices to apply for the level, or {@code null} if no
     * store is available
     */
    public StorePrices getStorePrices() {
        return null;
    }

    /**
     * Giving up ends the level as a failure; gems are kept, unlike onPlayerQuit().
     */
    public void onPlayerGaveUp() {
        progress = Progress.FAILURE;
    }

    public void onPlayerQuit() {
        // Quitting costs every gem the player holds, and spendGems() records them as spent in the
        // round stats.
        game.player.spendGems(game.player.getGemCount()); // forfeit all gems
        progress = Progress.SKIPPED;
    }

    public void onPlayerResumed() {

    }

    /**
     * By default, covering the trophy counts the same as filling it, so subclasses that override
     * onTrophyFilled() also change this path.
     */
    public void onTrophyCovered() {
        onTrophyFilled();
    }

    public void onTrophyFilled() {
        progress = Progress.SUCCESS;
    }

    /**
     * Called when the board is finished. The default implementation simply
     * calls {@link #onTrophyFilled()}.
     */
    public void onBoardFinished() {
        // Finishing the board counts as success unless a subclass overrides this.
        onTrophyFilled();
    }

    public void onRoundPrepared() {

    }

    public void onRoundStarted() {
    }

    /**
     * Called to notify the level that a valid word has been accepted by the
     * player.
     * @param row the row on which the word was used
     * @param word the word that was accepted
     */
    public void onWordSubmitted(int row, String word) {
    }

    public void onRowStarted(int row) {
    }

    /**
     * User has signalled that they are stuck. The default implementation
     * looks for any unused solution that fits the row; if there is none, the
     * player is told so and is offered ways to continue.
     *
     * @param row the row the player is stuck on
     */
    public void onStuckOnRow(int row) {
        // The solver is shared, so every setting it depends on is set again here; settings left by
        // other callers would otherwise leak into this search.
        final RowSolver.ParametricSolver solver = RowSolver.SHARED_SOLVER;
        solver.setNoRobotsWordRejected(false);
        solver.setPrioritizeBonuses(false);
        // Quality 0 accepts any fitting word; the question is only whether one exists.
        solver.setSolutionQuality(0f);
        // A null result means no unused word fits this row.
        String any = solver.solveRow(game, this, row, null, "", null);
        if (any == null) {
            game.effects.floatText("No unused solutions will \ufb01t");
            // play the error sound several times in succession
            Stage s = game.gameScreen.stage;
            // The same sound plays four times, at 0, 0.15, 0.30 and 0.45 seconds; the later three
            // are queued as delayed stage actions.
            game.sounds.badInput.play(1f, .7f, 0f);
            s.addAction(Actions.delay(0.15f, new PlaySoundAction(game.sounds.badInput, 1f, .7f, 0f)));
            s.addAction(Actions.delay(0.30f, new PlaySoundAction(game.sounds.badInput, 1f, .7f, 0f)));
            s.addAction(Actions.delay(0.45f, new PlaySoundAction(game.sounds.badInput, 1f, .7f, 0f)));

            String buyMessage = null;
            StorePrices p = getStorePrices();
            if (p != null) {
                int gems = game.player.getGemCount();
                // An item is suggested only if it has a positive price and the player can afford
                // it. A price of 0 or less means that item is not offered.
                if (p.demolish > 0 && gems >= p.demolish) {
                    if (p.wordSwap > 0 && gems >= p.wordSwap) {
                        buyMessage = "Spend gems on Demolition or Swap";
                    } else {
                        buyMessage = "Spend gems on Demolition";
                    }
                } else if (p.wordSwap > 0 && gems >= p.wordSwap) {
                    buyMessage = "Spend gems on Swap";
                }
            }
            // With no store, or nothing affordable, the only way out offered is to give up.
            if (buyMessage == null) {
                buyMessage = "Touch pause button to give up";
            }
            game.effects.floatText(buyMessage);
        }
    }

    /**
     * Called when the timer elapses at the end of this level.
     */
    public void onTimeElasped() {
        progress = Progress.FAILURE;
    }

    /**
     * Called as the round is ending; updates achievement progress.
     */
    public void onRoundEnding() {
        final PlayerState local = game.player;
        // Achievement progress is increased by this round's counts, so this must run before the
        // stats are reset for the next round.
        game.cloud.incrementAchievement(CloudServices.ACH_TREASURE_HUNTER, local.stats.openedTreasure);
        game.cloud.incrementAchievement(CloudServices.ACH_ANTIQUARIAN, local.stats.rareWordCount);
    }

    public void onRoundEnded() {
    }

    /**
     * Applies a tile mosaic for the level to the game board.
     *
     * @param board the board to which the tiles should be applied
     */
    public void applyTileMosaic(GameBoard board) {

    }

    /**
     * This value specifies what art set to use during this level.
     *
     * @return the art resource value to use as a background
     */
    public abstract int getBackgroundArt();

    /**
     * This value specifies what background music to use during this level.
     *
     * @return the music resource value to use as a background
     */
    public abstract int getMusicTrack();

    /**
     * Returns the level name.
     *
     * @return the level name
     */
    public abstract String getName();

    /**
     * Returns the layout for the row at the specified index. If there are
     * N rows in the level (see {@link #getRowCount()}), the first row has
     * the index zero and the last row has the index N-1.
     *
     * @param row the row index
     * @return the row layout for the requested row
     */
    public abstract RowLayout getRow(int row);

    /**
     * Returns the total number of rows in this level.
     *
     * @return the total number of rows
     */
    public abstract int getRowCount();

    /**
     * Returns the sliding adjustment for this level, which is passed to the
     * puzzle factory.
     *
     * @return the sliding adjustment
     */
    public abstract int getSlidingAdjustment();

    /**
     * Returns the tag string for this level.
     *
     * @return the level tag, or {@code null}
     */
    public abstract String getTag();
}
