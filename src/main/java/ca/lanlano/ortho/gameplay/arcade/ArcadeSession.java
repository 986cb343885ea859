/*
 * Runs an arcade game session: it fixes the variant and difficulty, builds the sequence of levels,
 * supplies per-level tuning such as battery charge and hint counts, and decides which screen
 * follows each round. startNewGame must run before levels are played; it steps nextLevel up to a
 * resumed level and then restores player state from a SaveData. onRoundEnded routes to tutorial,
 * pass, fail or game-over content, and writes or clears the saved game stored under one preference
 * key. maybeShowLevelTutorial, called through startRoundImpl, inserts story and instruction
 * screens before a level whose instructions have not yet been recorded as shown.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.gdx.Preferences;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.Upgrade;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.GameSession;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.gameplay.bonus.AbstractEndOfLevelBonus;
import ca.lanlano.ortho.gameplay.bonus.AbstractWordBonus;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.TitleScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.Locale;

/**
 * Provides the rules and context for "arcade"-style sessions, such as
 * the main game modes.
 */
public class ArcadeSession extends GameSession {
    /**
     * Current level number: -1 before the first nextLevel call, 0 for the tutorial level, then
     * counting up from 1.
     */
    private int levelNum;
    private Level currentLevel;
    /**
     * When true, maybeShowLevelTutorial shows no instruction or story screen.
     */
    private boolean levelBonus;
    /**
     * Keeps the level 21 instructions to at most one showing per session, even when the tutorial
     * preference says they were already seen.
     */
    private boolean showedVictoryScreen;
    private Difficulty difficulty;
    private Variant variant;

    /**
     * Created by onRoundEnded the first time each is needed, then reused for later rounds.
     */
    private Passed passed;
    private Failed failed;
    private GameOver gameOver;

    private ArcadeLayoutBuilder builder;
    private AbstractWordBonus[] wordBonuses;
    private AbstractEndOfLevelBonus[] eolBonuses;
    /**
     * Save data to resume from; the first startNewGame consumes it and sets it back to null.
     */
    private SaveData resumedGame;

    static final String KEY_TUTORIAL_LEVEL = "tutorial-level";

    public ArcadeSession(Orthografiend game, Variant variant,
            SaveData sd) {
        super(game);

        // A saved game overrides both the variant argument and the preferred difficulty, so the
        // builder below uses the saved pair.
        if (sd != null) {
            difficulty = sd.diff;
            variant = sd.variant;
            this.variant = variant;
        } else {
            this.variant = variant;
            // A variant with a fixed difficulty wins; otherwise the player's preferred difficulty
            // is used.
            difficulty = variant.getDifficulty();
            if (difficulty == null) {
                difficulty = game.getPreferredDifficulty();
            }
        }
        builder = new ArcadeLayoutBuilder(variant, difficulty);

        // Index order matters: bit i of the saved bitmap refers to wordBonuses[i], so reordering
        // or inserting entries changes which bonuses a saved game treats as already triggered.
        wordBonuses = new AbstractWordBonus[]{
            new AbstractWordBonus.LetterBasedAchievementsBonus(game),
            new AbstractWordBonus.AnagramBonus(game),
            new AbstractWordBonus.RareWordBonus(game),
            new AbstractWordBonus.RareLetterBonus(game),
            new AbstractWordBonus.BackwardsBonus(game),
            new AbstractWordBonus.PalindromeBonus(game),
            new AbstractWordBonus.PerfectFitBonus(game),
            new AbstractWordBonus.ZigguratBonus(game),
            new AbstractWordBonus.TrinityBonus(game),
            new AbstractWordBonus.MagicWordBonus(
                game, "Timely choice", 10, "TIME", "TIMER", "TIMERS", "HOUR", "MINUTE", "SECOND", "CLOCK", "TICK", "TOCK"
            ).timeBonus(),
            new AbstractWordBonus.MagicWordBonus(
                game, "Sugar plum", 10, "DANCE", "SUGAR", "PLUM", "FAIRY", "BALLET", "CELESTA", "CELESTE"
            ).musicTrack(Music.PUZZLE_3),
            new AbstractWordBonus.MagicWordBonus(
                game, "Spelunker", 10, "ORE", "ROCK", "ROCKS", "TILE", "TILES", "STONE", "STONES", "MINER", "DIG", "DUG"
            ).oreBonus(),
            new AbstractWordBonus.MagicWordBonus(
                game, "Xyzzy", 20, "ADVENT", "ADVENTURE", "COLOSSAL", "CAVE", "MAGIC", "PLOVER"
            ),
            new AbstractWordBonus.ShortWordBonus(game),
            new AbstractWordBonus.MagicWordBonus(
                game, "Oooh! Sparkly!", 10, "COAL", "COALS", "GRAPHITE", "CARBON", "CARBONS"
            ).diamondBonus(),
            new AbstractWordBonus.MagicWordBonus(
                game, "Charge!", 10, "ZAP", "BATTERY", "BATTERIES", "POWER", "ELECTRIC", "SOLAR"
            ).batteryBonus(),};

        // Timeless play keeps only the over-goal bonus; every other variant also gets the
        // unused-time and first-attempt bonuses.
        if (variant == Variant.TIMELESS) {
            eolBonuses = new AbstractEndOfLevelBonus[]{
                new AbstractEndOfLevelBonus.OverGoalBonus(game)
            };
        } else {
            eolBonuses = new AbstractEndOfLevelBonus[]{
                new AbstractEndOfLevelBonus.OverGoalBonus(game),
                new AbstractEndOfLevelBonus.UnusedTimeBonus(game),
                new AbstractEndOfLevelBonus.FirstAttemptBonus(game)
            };
        }

        resumedGame = sd;
    }

    @Override
    public Difficulty getDifficulty() {
        // A variant's own difficulty takes precedence over the one chosen at construction.
        Difficulty d = variant.getDifficulty();
        if (d == null) {
            d = difficulty;
        }
        return d;
    }

    @Override
    public Variant getVariant() {
        return variant;
    }

    @Override
    public void startNewGame() {
        levelBonus = false;
        levelNum = -1;

        // nextLevel is called until levelNum reaches the saved level; for a saved level 3 this
        // yields levels 1, 2 and 3, possibly after a tutorial level 0, leaving currentLevel at
        // level 3.
        if (resumedGame != null) {
            // advance to the resumed level
            while (levelNum < resumedGame.level) {
                nextLevel();
            }
        }

        super.startNewGame();

        // Player state is restored only after super.startNewGame() returns, so these values are
        // the ones in effect when the resumed round begins.
        if (resumedGame != null) {
            // restore saved game state
            // restore the correct number of gems and current score
            game.player.tutorialSet(resumedGame.gems, resumedGame.score);

            // remove any word bonuses already triggered
            int bitmap = resumedGame.bitmap;
            // Each set bit removes one bonus; a bitmap of 5 (binary 101) nulls wordBonuses[0] and
            // wordBonuses[2].
            for (int i = 0; i < wordBonuses.length; ++i) {
                if ((1 << i & bitmap) != 0) {
                    wordBonuses[i] = null;
                }
            }

            // set robot battery level to correct charge
            float batteryDelta = resumedGame.battery / SaveData.BATTERY_FIXED - game.player.getRobotBatteryLevel();
            game.player.chargeBattery(batteryDelta, false);

            // set last-use status for the two manually activation bonuses
            game.player.tutorialSetStone(resumedGame.avail0);
            game.player.tutorialSetBoost(resumedGame.avail1);

            resumedGame = null;
        } else {
            // A fresh game discards any earlier saved game.
            clearSavedGame(game);
        }
    }

    @Override
    protected void startRoundImpl() {
        // When no instruction or story screen is shown, play starts directly on the game screen.
        if (!maybeShowLevelTutorial()) {
            game.setScreen(game.gameScreen);
        }
    }

    @Override
    public int getStartingGems() {
        // Two gems, or three with the lamp upgrade.
        int gems = 2;
        if (game.diamonds.isUsable(Upgrade.LAMP)) {
            ++gems;
        }
        return gems;
    }

    @Override
    public Level getCurrentLevel() {
        return currentLevel;
    }

    @Override
    public Level nextLevel() {
        // On the first call, a standard game whose tutorial preference is still below 0 starts
        // with the tutorial as level 0 and leaves levelNum at 0, so the next call gives level 1;
        // otherwise the first call gives level 1 directly.
        if (levelNum < 0) { //initialise level num
            levelNum = 0;
            // if this is the standard game, and the player hasn't done the
            // tutorial yet, then start with that
            if (variant == Variant.STANDARD) {
                int viewedLevel = game.prefs.getInteger(KEY_TUTORIAL_LEVEL, -1);
                if (viewedLevel < levelNum) {
                    return currentLevel = new TutorialLevel(game, builder, 0);
                }
            }
        }
        return currentLevel = new ArcadeLevel(game, builder, ++levelNum);
    }

    @Override
    public AbstractWordBonus[] getWordBonuses() {
        return wordBonuses;
    }

    @Override
    public AbstractEndOfLevelBonus[] getEndOfLevelBonuses() {
        return eolBonuses;
    }

    @Override
    public float getBatteryStartingCharge() {
        float ch;
        // Any difficulty outside the four listed throws AssertionError.
        switch (getDifficulty()) {
            case EASIEST:
                ch = .70f;
                break;
            case EASY:
                ch = .65f;
                break;
            case NORMAL:
                ch = .60f;
                break;
            case HARD:
                ch = .50f;
                break;
            default:
                throw new AssertionError();
        }
        return ch;
    }

    @Override
    public float getBatteryChargeAmount() {
        // Levels 1 to 20 recharge by 0.15, levels 21 to 30 by 0.1, and later levels by 0.05.
        return levelNum <= 20 ? 0.15f
            : levelNum <= 30 ? 0.1f
                : 0.05f;
    }

    @Override
    public float getBatteryCostPerUse() {
        // Base cost is 0.05, or 0.075 on HARD, then scaled by the deepest upgrade in the unbroken
        // chain 4P, 7P, 10P, 15P, 25P; without 4P there is no discount at all. E.g. HARD with 4P,
        // 7P and 10P costs 0.075 × 0.9 = 0.0675.
        float cost = 0.05f;
        if (getDifficulty() == Difficulty.HARD) {
            cost = 0.075f;
        }
        if (game.diamonds.isUsable(Upgrade.BATT_4P)) {
            if (game.diamonds.isUsable(Upgrade.BATT_7P)) {
                if (game.diamonds.isUsable(Upgrade.BATT_10P)) {
                    if (game.diamonds.isUsable(Upgrade.BATT_15P)) {
                        if (game.diamonds.isUsable(Upgrade.BATT_25P)) {
                            cost *= .75f;
                        } else {
                            cost *= .85f;
                        }
                    } else {
                        cost *= .9f;
                    }
                } else {
                    cost *= .93f;
                }
            } else {
                cost *= .96f;
            }
        }

        return cost;
    }

    @Override
    public int getDecryptHintCount() {
        int n = 3;
        // The random draw happens only when the signal amplifier is usable, and then adds a fourth
        // hint about a third of the time.
        if (game.diamonds.isUsable(Upgrade.SIGNAL_AMP)
            && game.mpRandom.nextFloat() < 0.33f) {
            ++n;
        }
        return n;
    }

    @Override
    public void onRoundEnded() {
        ContentProvider content = null;

        // The exact class is compared, so subclasses of TutorialLevel fall through to the other
        // branches; because of branch order, success is checked before the gem count.
        if (currentLevel.getClass() == TutorialLevel.class) {
            if (currentLevel.getProgress() == Progress.SKIPPED) {
                content = null;
            } else {
                // A finished tutorial resets the player to 2 gems and 0 score; a skipped one
                // leaves content null and goes straight to saving and the title screen.
                game.player.tutorialSet(2, 0);
                content = new TutorialFinished();
            }
        } else if (currentLevel.getProgress() == Progress.SUCCESS) {
            if (passed == null) {
                passed = new Passed();
            }
            content = passed;
            // Only numbered levels are saved; level 0 is not.
            if (levelNum > 0) {
                writeSaveData();
            }

            // Passing level 20 switches the title screen to its victory background.
            if (levelNum == 20) {
                TitleScreen.USE_VICTORY_BACKGROUND = true;
            }
        } else if (game.player.getGemCount() < 0) {
            if (gameOver == null) {
                gameOver = new GameOver(game);
            }
            content = gameOver;
            clearSavedGame(game);
        } else {
            if (failed == null) {
                failed = new Failed();
            }
            content = failed;
            if (levelNum > 0) {
                writeSaveData();
            }
        }

        if (content != null) {
            if (content == passed) {
                ((Passed) content).captureTip(game);
                // When a bonus round follows, it receives the pass content and this method returns
                // without showing the interstitial itself.
                if (prepareBonusLevel(content)) {
                    return;
                }
            }
            game.interstitialScreen.setContentProvider(content);
            game.setScreen(game.interstitialScreen);
        } else {
            game.saveScreen.beginSave(true, game.titleScreen, true);
        }
    }

    private boolean prepareBonusLevel(ContentProvider content) {
        int bonusLevel = -1;
        // Maps the passed level to a bonus round index: even levels 2 to 14 give 0 to 6, level 17
        // gives 7, and 20, 23, 26, 30, 35, 40, 45 and 50 all give 8; any other level starts no
        // bonus round and returns false.
        switch (levelNum) {
            case 2:
                bonusLevel = 0;
                break;
            case 4:
                bonusLevel = 1;
                break;
            case 6:
                bonusLevel = 2;
                break;
            case 8:
                bonusLevel = 3;
                break;
            case 10:
                bonusLevel = 4;
                break;
            case 12:
                bonusLevel = 5;
                break;
            case 14:
                bonusLevel = 6;
                break;
            case 17:
                bonusLevel = 7;
                break;
            case 20:
            case 23:
            case 26:
            case 30:
            case 35:
            case 40:
            case 45:
            case 50:
                bonusLevel = 8;
                break;
        }
        boolean started;
        if (bonusLevel >= 0) {
            game.bonusScreen.startBonusRound(bonusLevel, content);
            started = true;
        } else {
            started = false;
        }
        return started;
    }

    public static void resetTutorials(Orthografiend game) {
        game.prefs.putInteger(KEY_TUTORIAL_LEVEL, -1);
        for (Variant v : Variant.values()) {
            // Removes each variant's "shown-" flag, keyed by its lowercased name, e.g. STANDARD
            // gives shown-standard.
            game.prefs.remove("shown-" + v.name().toLowerCase(Locale.CANADA));
        }
    }

    /**
     * Possibly show the tutorial level or instructions for the next level.
     * @return <code>true</code> if a screen with instructions was shown
     */
    private boolean maybeShowLevelTutorial() {
        boolean shown = false;

        if (!levelBonus) {
            Preferences prefs = game.prefs;
            // A variant's own content provider replaces the level instructions; Completist never
            // gets level instructions.
            ContentProvider cp = variant.getContentProvider(game);
            if (cp == null && variant != Variant.COMPLETIST) {
                int viewedLevel = prefs.getInteger(KEY_TUTORIAL_LEVEL, -1);
                // The preference holds the highest level whose instructions were shown, so each
                // level's instructions appear once across sessions; e.g. a stored 4 shows the
                // level 5 instructions and stores 5.
                if (viewedLevel < levelNum) {
                    prefs.putInteger(KEY_TUTORIAL_LEVEL, levelNum);
                    cp = ArcadeLevelInstructions.createInstructions(game, levelNum);
                } else if (levelNum == 21 && !showedVictoryScreen) {
                    showedVictoryScreen = true;
                    cp = ArcadeLevelInstructions.createInstructions(game, levelNum);
                }
            }

            if (cp != null) {
                Screen screenToShow = game.interstitialScreen;

                boolean storyAvailable = false;
                // levels that are preceded by a story section
                switch (levelNum) {
                    case 0:
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                    case 15:
                    case 18:
                    case 21:
                        storyAvailable = true;
                }
                // show the preceding story segment
                if (storyAvailable) {
                    game.storyScreen.loadStorySection(levelNum, game.interstitialScreen);
                    screenToShow = game.storyScreen;
                }

                game.setScreen(screenToShow);
                game.interstitialScreen.setContentProvider(cp);

                shown = true;
            }
        }

        return shown;
    }

    @Override
    public String getAdRole() {
        return "AG";
    }

    // SAVED GAME MANAGEMENT

    private static final String SAVE_KEY = "state-info";

    private static void clearSavedGame(Orthografiend game) {
        if (game.prefs.contains(SAVE_KEY)) {
            game.prefs.remove(SAVE_KEY);
        }
    }

    public static SaveData readSaveData(Orthografiend game) {
        // Any failure while parsing or validating is logged and yields null, so a damaged save
        // behaves like no save.
        String raw = game.prefs.getString(SAVE_KEY, null);
        if (raw != null) {
            try {
                Json j = new Json();
                SaveData data = j.fromJson(SaveData.class, raw);
                data.obfuscate();
                data.validate();
                return data;
            } catch (Throwable t) {
                Gdx.app.log("Save Data", "unable to restore", t);
            }
        }
        return null;
    }

    private void writeSaveData() {
        SaveData d = new SaveData();
        d.variant = variant;
        // A passed level saves the next level and a failed one the same level: passing level 5
        // saves 6, failing it saves 5.
        d.level = currentLevel.getProgress() == Progress.SUCCESS ? levelNum + 1 : levelNum;
        d.gems = game.player.getGemCount();
        d.score = game.player.getScore();
        d.battery = (int) (game.player.getRobotBatteryLevel() * SaveData.BATTERY_FIXED);
        d.diff = difficulty;
        d.avail0 = game.player.isStoneOfLogiaAvailable();
        d.avail1 = game.player.isEmergencyBoostAvailable();

        // Sets bit i for each word bonus already used up, the inverse of the restore step in
        // startNewGame.
        for (int i = 0; i < wordBonuses.length; ++i) {
            if (wordBonuses[i] == null) {
                d.bitmap |= 1 << i;
            }
        }
        d.obfuscate();
        Json j = new Json(JsonWriter.OutputType.javascript);
        game.prefs.putString(SAVE_KEY, j.toJson(d, SaveData.class));
    }
}
