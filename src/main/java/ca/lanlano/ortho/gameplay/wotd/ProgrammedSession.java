/*
 * Runs a single Word of the Day level as a game session. The constructor cleans the store prices,
 * clamps the battery fractions and picks word and end-of-level bonuses from the level properties.
 * The first nextLevel call builds the one ProgrammedLevel from those same properties, and later
 * calls return null. Rounds open on the optional pre-level interstitial. When a round ends, the
 * session may bump achievements and then shows fail, pass or default closing content.
 */
package ca.lanlano.ortho.gameplay.wotd;

import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.GameSession;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.LevelProperties;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.bonus.AbstractEndOfLevelBonus;
import ca.lanlano.ortho.gameplay.bonus.AbstractWordBonus;
import ca.lanlano.ortho.ui.ContentProvider;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

/**
 * A programmed session.
 */
public class ProgrammedSession extends GameSession {
    /**
     * Set by nextLevel. onRoundEnded reads its progress, so that must happen while the level is
     * still set.
     */
    private ProgrammedLevel level;
    private boolean levelLoaded;
    /**
     * The same object handed to ProgrammedLevel, which normalizes it further when nextLevel builds
     * the level.
     */
    private LevelProperties p;
    /**
     * True only when WotDLoader downloaded the level, not when it was read from the cache.
     */
    private boolean incrementWotDAchievements;
    
    private AbstractWordBonus[] wordBonuses;
    private AbstractEndOfLevelBonus[] eolBonuses;

    /**
     * Creates a new programmed session.
     */
    public ProgrammedSession(Orthografiend game, LevelProperties level, boolean incrementWotD) {
        super(game);
        p = level;
        p.storePrices = StorePrices.clean(level.storePrices);
        incrementWotDAchievements = incrementWotD;
        wordBonuses = decodeWordBonuses(level.bonusFlags);
        // Battery values are fractions kept within 0 to 1.
        p.batStart = MathUtils.clamp(p.batStart, 0f, 1f);
        p.batCharge = MathUtils.clamp(p.batCharge, 0f, 1f);
        p.batCost = MathUtils.clamp(p.batCost, 0f, 1f);

        Array<AbstractEndOfLevelBonus> eolList = new Array<>(16);
        // Bonuses follow the properties. For example, a countdown timer with goal 0 and starting
        // gems -1 keeps only the unused-time bonus. If no bonus is added, the superclass's bonuses
        // are used.
        if (p.timerMode == TimerMode.COUNTDOWN) {
            eolList.add(new AbstractEndOfLevelBonus.UnusedTimeBonus(game));
        }
        if (p.trophyGoal > 0) {
            eolList.add(new AbstractEndOfLevelBonus.OverGoalBonus(game));
        }
        if (p.startingGems >= 0) {
            eolList.add(new AbstractEndOfLevelBonus.UnspentGemsBonus(game));
        }
        if (eolList.size > 0) {
            eolBonuses = eolList.toArray(AbstractEndOfLevelBonus.class);
        } else {
            eolBonuses = super.getEndOfLevelBonuses();
        }
    }

    @Override
    public Level nextLevel() {
        // The session holds exactly one level. The first call builds it; later calls return null,
        // which also clears what getCurrentLevel returns.
        if (!levelLoaded) {
            level = new ProgrammedLevel(game, p);
            levelLoaded = true;
        } else {
            level = null;
        }
        return level;
    }

    @Override
    public Level getCurrentLevel() {
        return level;
    }

    @Override
    public int getStartingGems() {
        // Values below -1 become -1, and values above PlayerState.MAX_GEMS are capped.
        return MathUtils.clamp(p.startingGems, -1, PlayerState.MAX_GEMS);
    }

    @Override
    protected void startRoundImpl() {
        // With pre-level content, the interstitial is shown first, and its provider leads on to
        // the game screen.
        if (p.preContent != null) {
            ProgrammedContent pc = new ProgrammedContent(game, p.preContent, true);
            game.interstitialScreen.setContentProvider(pc);
            game.setScreen(game.interstitialScreen);
        } else {
            game.setScreen(game.gameScreen);
        }
    }

    @Override
    public void onRoundEnded() {
        // Each of the three day-count achievements goes up by one per finished round.
        if (incrementWotDAchievements) {
            game.cloud.incrementAchievement(CloudServices.ACH_WOTD_7_DAY, 1);
            game.cloud.incrementAchievement(CloudServices.ACH_WOTD_30_DAY, 1);
            game.cloud.incrementAchievement(CloudServices.ACH_WOTD_365_DAY, 1);
        }

        ContentProvider cp = null;
        // Fail content is used only on failure. Otherwise, or when it is null, pass content is
        // tried, and the fixed "$Final Score" text is the last fallback.
        if (level.getProgress() == Progress.FAILURE && p.failContent != null) {
            cp = new ProgrammedContent(game, p.failContent, false);
        }
        if (cp == null && p.passContent != null) {
            cp = new ProgrammedContent(game, p.passContent, false);
        }
        if (cp == null) {
            cp = new ProgrammedContent(game, "$Final Score", false);
        }
        game.interstitialScreen.setContentProvider(cp);
        game.setScreen(game.interstitialScreen);
    }

    @Override
    public float getBatteryStartingCharge() {
        return p.batStart;
    }

    @Override
    public float getBatteryChargeAmount() {
        return p.batCharge;
    }

    @Override
    public float getBatteryCostPerUse() {
        return p.batCost;
    }

    @Override
    public AbstractEndOfLevelBonus[] getEndOfLevelBonuses() {
        return eolBonuses;
    }
    
    @Override
    public AbstractWordBonus[] getWordBonuses() {
        return wordBonuses;
    }

    private AbstractWordBonus[] decodeWordBonuses(int flags) {
        // The array is sized by the number of set bits and filled in the fixed order of these
        // checks, not in bit order. For example, the anagram and ziggurat flags give
        // [AnagramBonus, ZigguratBonus]. The method also assigns the wordBonuses field itself.
        int bonusCount = Integer.bitCount(p.bonusFlags);
        wordBonuses = new AbstractWordBonus[bonusCount];
        int i = 0;
        if ((flags & LevelProperties.WB_ANAGRAM) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.AnagramBonus(game);
        }
        if ((flags & LevelProperties.WB_PALINDROME) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.PalindromeBonus(game);
        }
        if ((flags & LevelProperties.WB_PERFECT_FIT) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.PerfectFitBonus(game);
        }
        if ((flags & LevelProperties.WB_RARE_LETTER) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.RareLetterBonus(game);
        }
        if ((flags & LevelProperties.WB_RARE_WORD) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.RareWordBonus(game);
        }
        if ((flags & LevelProperties.WB_SCRAMBLE) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.BackwardsBonus(game);
        }
        if ((flags & LevelProperties.WB_ZIGGURAT) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.ZigguratBonus(game);
        }
        if ((flags & LevelProperties.WB_Q_AND_DISEMVOWEL) != 0) {
            wordBonuses[i++] = new AbstractWordBonus.LetterBasedAchievementsBonus(game);
        }
        return wordBonuses;
    }

    @Override
    public String getAdRole() {
        return "WD";
    }
}
