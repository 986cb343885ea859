/*
 * Runs the fixed rounds of a multiplayer game from the puzzle list agreed in the link's handshake.
 * Each nextLevel call advances the round and builds a MultiplayerLevel from the shared layout
 * builder, whose turn is first for this round, and the round's puzzle and referee words. Ending a
 * round hands the screen to an interstitial with between-round content. Turn time and penalties
 * are constants read by the level and the link.
 */
package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.GameSession;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.gameplay.arcade.ArcadeLayoutBuilder;
import ca.lanlano.ortho.gameplay.bonus.AbstractWordBonus;
import ca.lanlano.ortho.gameplay.words.Puzzle;

public class MultiplayerSession extends GameSession {
    public static final float TURN_TIME = 30;
    public static final int TURN_TIME_PENALTY = -20;
    public static final int GIVE_UP_PENALTY = -50;
    
    public static int NUM_ROUNDS = 2;
    
    public MultiplayerSession(Orthografiend game, MultiplayerLink link, boolean isHosting, String[] puzzleInfo, int boardLevel) {
        super(game);
        // puzzleInfo must hold one puzzle word and one referee word per round, which is four
        // entries when NUM_ROUNDS is 2.
        if (puzzleInfo.length != NUM_ROUNDS * 2) throw new AssertionError();
        this.puzzleInfo = puzzleInfo;
        this.boardLevel = boardLevel;
        this.isHosting = isHosting;
        
        sharedBuilder = new ArcadeLayoutBuilder(Variant.MULTIPLAYER, Difficulty.NORMAL);
        
        wordBonuses = new AbstractWordBonus[] {
            new AbstractWordBonus.LetterBasedAchievementsBonus(game), new AbstractWordBonus.AnagramBonus(game),
            new AbstractWordBonus.RareWordBonus(game), new AbstractWordBonus.RareLetterBonus(game),
            new AbstractWordBonus.BackwardsBonus(game), new AbstractWordBonus.PalindromeBonus(game),
            new AbstractWordBonus.PerfectFitBonus(game), new AbstractWordBonus.ZigguratBonus(game)
        };
    }

    @Override
    public Variant getVariant() { return Variant.MULTIPLAYER; }

    @Override
    protected void startRoundImpl() { 
        super.startRoundImpl();
        game.player.isWordUsed(puzzleInfo[round*2 + 1]);
    }

    @Override
    public Level getCurrentLevel() { return level; }

    @Override
    public Level nextLevel() {
        ++round;
        // The host goes first in even rounds and the other player in odd ones. When hosting, round
        // 0 gives 0+0, even, so true, and round 1 gives 0+1, odd, so false; the other side gets
        // the opposite each time.
        boolean goesFirst = ((((isHosting ? 0 : 1)) + round) & 1) == 0;
        // round starts at -1, so the first call reads indices 0 and 1; the level is shown as round
        // + 1.
        level = new MultiplayerLevel(game, sharedBuilder, goesFirst, round + 1, puzzleInfo[round*2 + 1], boardLevel);
        level.setPuzzle(new Puzzle(puzzleInfo[round*2], 3));
        return level;
    }
    
    @Override
    public void onRoundEnded() {
        BetweenRoundContent cp = new BetweenRoundContent(game, round);
        game.interstitialScreen.setContentProvider(cp);
        game.setScreen(game.interstitialScreen);
    }

    @Override 
    public AbstractWordBonus[] getWordBonuses() { return wordBonuses; }
        
    private int round = -1;
    private Level level;
    private String[] puzzleInfo;
    private int boardLevel;
    private final boolean isHosting;
    private ArcadeLayoutBuilder sharedBuilder;
    private AbstractWordBonus[] wordBonuses;

    @Override
    public float getBatteryStartingCharge() {
        return 1;
    }

    @Override
    public float getBatteryCostPerUse() {
        return 0;
    }

    @Override
    public String getAdRole() {
        return "MP";
    }
}
