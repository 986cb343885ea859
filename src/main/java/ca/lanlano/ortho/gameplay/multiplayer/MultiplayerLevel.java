/*
 * Configures one round of a two-player game: the constructor stores which player starts, the
 * shared layout builder, the board level and the referee word, and the overridden hooks shape play
 * from there. The referee word is painted into row 0, so play begins at row 1, and the turn flips
 * as each later row starts. Each row's tiles come from the shared builder, keyed by the puzzle and
 * board level. Timing is a countdown per turn; when it expires, a solver supplies a fallback word.
 * Quitting notifies the opponent through the link before the game is cancelled.
 */
package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.RowLayout;
import ca.lanlano.ortho.gameplay.RowSolver;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.arcade.ArcadeLayoutBuilder;

/**
 * A multiplayer level generates synchronized puzzles for both players.
 */
public class MultiplayerLevel extends Level {
    public MultiplayerLevel(Orthografiend game, ArcadeLayoutBuilder sharedBuilder, boolean localGoesFirst, int round, String firstWord, int boardLevel) {
        super(game);
        this.goFirst = localGoesFirst;
        this.boardLevel = boardLevel;
        this.firstWord = firstWord;
        this.builder = sharedBuilder;
        // Produces, for example, "Round 1 of 2" when round is 1 and NUM_ROUNDS is 2.
        name = "Round " + round + " of " + MultiplayerSession.NUM_ROUNDS;
    }
    
    /**
     * Seeds the shared random generator from the puzzle's seed for this board level together with
     * the seed the link agreed during the handshake, so both devices draw the same sequence.
     */
    @Override public void resetMultiplayerSeed() {
        game.mpRandom.setState(getPuzzle().getSeedValue(getSlidingAdjustment()), game.mpLink.getRandomSeed());
    }
    
    @Override public String getTag() { return "mp"; }
    @Override
    public String getName() { return name; }
    @Override
    public String getWelcomeMessage() {
        return (goFirst) ? "You will go \ufb01rst" : "You will go second";
    }
    
    public boolean localPlayerGoesFirst() { return goFirst; }

    @Override
    public void onRoundPrepared() {
        super.onRoundPrepared();
        // show the first word that is shared between the players
        BoardRow row0 = game.gameScreen.board.getRow(0);
        row0.setWordColor(BoardRow.COLOR_REFEREE_WORD);
        row0.setWord(firstWord);
        row0.setRowColor(BoardRow.COLOR_REFEREE_ROW);
    }
    
    @Override
    public int getStartingRow() { return 1; }
    
    @Override
    public void onRoundStarted() {
        super.onRoundStarted();
        game.mpLink.clearRoundLock();
    }
    
    @Override
    public void onRowStarted(int row) {
        // Row 1 keeps whichever turn was set when the round began, and each later row below the
        // row count flips it, so players alternate row by row.
        if (row > 1 && row < getRowCount()) {
            game.gameScreen.setLocalPlayersTurn(!game.gameScreen.isLocalPlayersTurn());
        }
        super.onRowStarted(row);
    }
    
    @Override
    public void onBoardFinished() {
        // Marks the round finished without calling super, so this replaces the base board-finished
        // handling.
        progress = Progress.FINISHED_ROUND;
    }
    
    @Override
    public int getBackgroundArt() { return 0; }

    @Override
    public int getMusicTrack() { return Music.ARCADE_6; }
    
    @Override
    public int getSlidingAdjustment() { return boardLevel; }
    
    protected static RowLayout row = new RowLayout();
    @Override
    public RowLayout getRow(int r) {
        // One static RowLayout, shared by all instances, is refilled and returned on every call,
        // so a caller must use the result before the next getRow call.
        row.tiles = builder.getTileRow(getPuzzle(), boardLevel, r);
        return row;
    }

    @Override
    public int getRowCount() { return 25; }

    private StorePrices storePriceCache;
    @Override
    public StorePrices getStorePrices() {
        if (storePriceCache == null) {
            storePriceCache = new StorePrices(true, 1, 1, 2, 1, 1);
        }
        return storePriceCache;
    }

    @Override
    @SuppressWarnings("fallthrough")
    public boolean isTreasureAvailable(char bonus) {
        switch(bonus) {
            case '<' :
            case '{' :
            case '/' :
            case '$' :
            case ' ' :
            case '+' :
                return true;
            default: return false;    
        }
    }    

    @Override
    public void onPlayerQuit() {
        MultiplayerLink mpLink = game.mpLink;
        if (mpLink != null) {
            // The quit message goes out before the local cancel, so the opponent's link receives
            // GS_QUIT and cancels its side too.
            mpLink.sendMessage(MessageFactory.getQuitMessage());
            game.mpConnectScreen.cancelGame(mpLink.getSessionID(), "You quit");
        }
        super.onPlayerQuit();
    }
    
    @Override
    public TimerMode getTimerMode() { return TimerMode.COUNTDOWN; }
    
    @Override
    public float getTimerStartTime() { return MultiplayerSession.TURN_TIME; }
    
    @Override
    public void onTimeElasped() { 
        // The shared solver is reconfigured for a plain, lowest-quality answer, and a null result
        // becomes an empty word before it reaches the timeout handler.
        RowSolver.ParametricSolver solver = RowSolver.SHARED_SOLVER;
        solver.setPrioritizeBonuses(false);
        solver.setNoRobotsWordRejected(true);
        solver.setSolutionQuality(0);
        String refWord = solver.solveRow(game, this, game.gameScreen.getCurrentRow(), null, game.gameScreen.getPreviousSolution(), null);
        if (refWord == null) refWord = "";
        game.gameScreen.onMultiplayerTimeout(refWord);
    }

    private boolean goFirst;
    private int boardLevel;
    private String firstWord;
    private ArcadeLayoutBuilder builder;
    private String name;
}
