/*
 * Configures one Arcade level from its number, the session's difficulty and variant, and the
 * player's usable upgrades, and answers the queries the base Level class makes during play. The
 * goal and store prices are computed lazily and cached per instance. startNewRound resets the
 * goal, ore-cart count and hint budget, so it must run before a round is played. Hints set there
 * are spent by onStuckOnRow, which asks the shared row solver for a suggestion. Row tiles come
 * from a shared layout builder and are written into one static RowLayout that every instance
 * shares.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Diamonds;
import ca.lanlano.ortho.GameBoard;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.Upgrade;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.RowLayout;
import ca.lanlano.ortho.gameplay.RowSolver;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * An in-game level when playing Arcade mode. Contains the level-specific
 * configuration of the game.
 *
 */
public class ArcadeLevel extends Level {

    public ArcadeLevel(Orthografiend game, ArcadeLayoutBuilder sharedBuilder, int level) {
        super(game);
        builder = sharedBuilder;
        this.level = level;
        // Difficulty is read once here, so a later change in the session does not affect this
        // instance.
        diff = game.session.getDifficulty();
        name = "Level " + level;
    }

    @Override
    public String getTag() {
        return String.valueOf(level);
    }

    @Override
    public void startNewRound() {
        // Resetting goal to -1 makes getTrophyPointGoal recompute it, and resetting handledCarts
        // to 0 lets already covered ore carts lower the fresh goal again.
        handledCarts = 0;
        goal = -1;

        // Any createRandomPuzzle call made during this getPuzzle call sees the flag as false, so a
        // pickaxe sound gets the longer 3.5 s delay.
        startedLevelFlag = false;
        setPuzzle(null);
        getPuzzle();
        startedLevelFlag = true;

        progress = Progress.PLAYING;
        onRowStarted(0);

        // Hint budget starts at 4, 3 or 2 by difficulty, or 1 in TIMELESS. It is halved by integer
        // division from level 3, and from level 6 it is zeroed unless EASIEST, which halves it
        // again. For example, EASIEST level 6 goes 4, 2, 1, and EASY level 3 goes 3 to 1.
        switch (diff) {
            case EASIEST:
                hintsLeft = 4;
                break;
            case EASY:
                hintsLeft = 3;
                break;
            default:
                hintsLeft = 2;
        }
        if (game.session.getVariant() == Variant.TIMELESS) {
            hintsLeft = 1;
        }
        if (level >= 3) {
            hintsLeft /= 2;
        }
        if (level >= 6) {
            if (diff != Difficulty.EASIEST) {
                hintsLeft = 0;
            } else {
                hintsLeft /= 2;
            }
        }

        // The ROPE upgrade guarantees at least one hint, but levels above 20 get none regardless.
        if (hintsLeft < 1 && game.diamonds.isUsable(Upgrade.ROPE)) {
            hintsLeft = 1;
        }
        if (level > 20) {
            hintsLeft = 0;
        }

    }

    @Override
    public boolean isTreasureAvailable(char bonus) {
        // In TIMELESS these four bonus characters are never offered; every other character is
        // allowed in every variant.
        if (game.session.getVariant() == Variant.TIMELESS) {
            if (bonus == '"' || bonus == '\'' || bonus == '*' || bonus == '~') {
                return false;
            }
        }
        return true;
    }

    /**
     * Give a bit of a boost to treasures before they drop when the map
     * upgrade is in effect.
     */
    @Override
    public char transformTreasure(char bonus) {
        if (game.diamonds.isUsable(Upgrade.MAP)) {
            // With MAP, about one treasure in five is swapped for its mapped character. Unlisted
            // characters, and '$' when the award call returns false, pass through unchanged.
            if (game.mpRandom.nextFloat() <= 0.2f) {
                switch (bonus) {
                    case ' ':
                        bonus = '{';
                        break;
                    case '\'':
                    case '*':
                        bonus = '"';
                        break;
                    case '{':
                        bonus = '@';
                        break;
                    case '$':
                        if (game.diamonds.award(Diamonds.AW_TREASURE)) {
                            bonus = '?';
                        }
                        break;
                }
            }
        }
        return bonus;
    }

    /**
     * Sometimes give an easy word when the pickaxe bonus is in effect.
     */
    @Override
    public Puzzle createRandomPuzzle() {
        Puzzle p;

        if (game.diamonds.isUsable(Upgrade.PICKAXE) && game.mpRandom.nextFloat() <= 0.225f) {
            // The delay is long while startNewRound is creating the level's first puzzle and short
            // for puzzles created after the level has started.
            float delay = startedLevelFlag ? 0.33f : 3.5f;
            Action sound = Upgrade.PICKAXE.getPurchaseSound(game);
            game.gameScreen.tray.addAction(Actions.delay(delay, sound));
            p = createEasyPuzzle();
        } else {
            p = super.createRandomPuzzle();
        }

        return p;
    }

    /**
     * Draws five EASIEST puzzles and keeps the one with the highest QuickScore; on ties the
     * earlier draw wins because the comparison is strict.
     */
    private Puzzle createEasyPuzzle() {
        Puzzle winner = null;
        int maxScore = Integer.MIN_VALUE;
        QuickScore qs = new QuickScore();
        for (int i = 0; i < 5; i++) {
            Puzzle p = game.puzzles.getPuzzle(Difficulty.EASIEST, this, 0);
            int s = qs.score(p);
            if (s > maxScore) {
                winner = p;
                maxScore = s;
            }
        }
        return winner;
    }

    @Override
    public RowLayout getRow(int r) {
        // The static row object is overwritten on every call, so a caller must finish with the
        // returned layout before requesting another row from this or any other instance.
        row.tiles = builder.getTileRow(getPuzzle(), level, r);
        return row;
    }

    @Override
    public int getRowCount() {
        return Orthografiend.GAME_BOARD_ROWS;
    }

    /**
     * Base point goals for levels 1 to 10; later levels extend the last entry by 20 per level.
     */
    private static final int[] goals = new int[]{
        150, 175, 200, 225, 275, 300, 310, 325, 340, 350
    };

    /**
     * Music track numbers for levels 1 to 10.
     */
    private static final int[] TRACKS = new int[]{4, 5, 5, 6, 6, 7, 7, 8, 8, 9};

    private int goal = -1;

    /**
     * Responds to level count, level difficulty, variant and covered ore
     * carts.
     *
     * @return the point goal for the level
     */
    @Override
    public int getTrophyPointGoal() {
        // A negative goal means it has not been computed since the last startNewRound; once
        // computed, only ore carts change it.
        if (goal < 0) {

            // for purposes of this method, treat levels 1-10 as level 0-9 (for array access)
            int lvl = Math.max(0, level - 1);
            if (lvl >= goals.length) {
                // Example: level 12 gives lvl 11, so 350 + 2*20 = 390; on HARD that becomes
                // 390*11/10+20 = 449, which rounds to 450.
                goal = goals[goals.length - 1] + (lvl - goals.length + 1) * 20;
            } else {
                goal = goals[lvl];
            }
            if (diff == Difficulty.EASIEST) {
                goal = goal * 85 / 100;
            } else if (diff == Difficulty.EASY) {
                if (lvl >= 6) {
                    goal = (goal * 9 / 10);
                    goal = Math.max(goal, goals[5]);
                }
            } else if (diff == Difficulty.HARD) {
                if (lvl < 3) {
                    // Early HARD levels scale by 1.3 but are capped at goals[3]*11/10+20 = 267;
                    // level 1 gives min(195, 267) = 195.
                    goal = Math.min((goal * 13 / 10), (goals[3] * 11 / 10) + 20);
                } else {
                    goal = (goal * 11 / 10) + 20;
                }
            }
            if (game.session.getVariant() == Variant.TIMELESS) {
                goal = goal * 3 / 2;
            }
            // The floor of 150 applies after all scaling, so EASIEST level 2 (175*85/100 = 148)
            // becomes 150. The rounding that follows sends remainders 0–1 down and 2–4 up, e.g.
            // 449 to 450 and 446 to 445.
            goal = Math.max(goal, 150);

            // round to a multiple of five
            goal = (goal + 3) / 5 * 5;
        }

        // each newly covered ore cart lowers the goal by a tenth
        int carts = game.player.getCoveredOreCarts();
        // Each pass takes a tenth, by integer division, off the already reduced goal and counts
        // one cart as handled. So 300 with two covered carts becomes 270, then 243. The goal never
        // drops below 2, and later calls only apply carts not yet counted.
        while (carts != handledCarts && carts > 0) {
            int bonus = goal / 10;
            goal = Math.max(2, goal - bonus);
            handledCarts++;
        }

        return goal;
    }

    @Override
    public StorePrices getStorePrices() {
        // Prices are built on the first call and cached, so difficulty and variant are read only
        // then. Each higher level band changes one more constructor argument from -1 to 1, and the
        // fifth argument turns from -2 to 2 only from level 9.
        if (cachedPrices == null) {
            switch (level) {
                case 0:
                case 1:
                    cachedPrices = new StorePrices(1, -1, -1, -1, -2);
                    break;
                case 2:
                case 3:
                case 4:
                    cachedPrices = new StorePrices(1, -1, 1, -1, -2);
                    break;
                case 5:
                case 6:
                    cachedPrices = new StorePrices(1, 1, 1, -1, -2);
                    break;
                case 7:
                case 8:
                    cachedPrices = new StorePrices(1, 1, 1, 1, -2);
                    break;
                default:
                    cachedPrices = new StorePrices(1, 1, 1, 1, 2);
                    break;
            }

            // Doubles the robot price for EASY and for every difficulty declared after it in the
            // enum.
            if (diff.ordinal() >= Difficulty.EASY.ordinal()) {
                cachedPrices.robot *= 2;
            }
            // Variants without a case keep the prices set above.
            switch (game.session.getVariant()) {
                case TIMELESS:
                    cachedPrices.time = 0;
                    cachedPrices.demolish = 1;
                    cachedPrices.dictionary *= 2;
                    break;
                case EIDETIC:
                    cachedPrices.wordSwap = 2;
                    break;
            }
        }
        return cachedPrices;
    }

    @Override
    public TimerMode getTimerMode() {
        return game.session.getVariant() == Variant.TIMELESS ? TimerMode.STOPPED : TimerMode.COUNTDOWN;
    }

    /**
     * Responds to current level and difficulty setting, and extra time
     * diamonds. Harder settings lower the start time, and after a certain
     * point start times vary by level to create a wave effect.
     *
     * @return the starting time for the level
     */
    @Override
    public float getTimerStartTime() {
        float time;
        // EASIEST adds one second per level and EASY one per two levels, each capped at 20. For
        // example, EASIEST level 5 starts at 84 and EASY level 9 at 74. Any other difficulty value
        // throws.
        switch (diff) {
            case EASIEST:
                time = 80f + Math.min(level - 1, 20);
                break;
            case EASY:
                time = 70f + Math.min((level - 1) / 2, 20);
                break;
            case NORMAL:
                time = 60f;
                break;
            case HARD:
                time = 50f;
                break;
            default:
                throw new AssertionError();
        }

        // From level 11 the adjustment climbs to +15 at levels 17–20 and returns to zero at 27–29.
        // It then falls to -20 from level 41 on; for example, NORMAL level 35 starts at 50.
        if (level >= 11) {
            switch (level) {
                case 11:
                case 12:
                case 13:
                    time += 5f;
                    break;
                case 14:
                case 15:
                case 16:
                    time += 10f;
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                    time += 15f;
                    break;

                case 21:
                case 22:
                case 23:
                    time += 10f;
                    break;
                case 24:
                case 25:
                case 26:
                    time += 5f;
                    break;
                case 27:
                case 28:
                case 29:
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                    time -= 5f;
                    break;

                case 34:
                case 35:
                case 36:
                case 37:
                    time -= 10f;
                    break;
                case 38:
                case 39:
                case 40:
                    time -= 15f;
                    break;
                default:
                    time -= 20f;
            }
        }

        // Extra-time upgrades form a chain: only the highest consecutive usable step counts, and
        // bonuses do not add up. Having 1s, 2s and 4s but not 6s gives +4, and without EXTRA_1S
        // nothing is added even if later steps are usable.
        if (game.diamonds.isUsable(Upgrade.EXTRA_1S)) {
            if (game.diamonds.isUsable(Upgrade.EXTRA_2S)) {
                if (game.diamonds.isUsable(Upgrade.EXTRA_4S)) {
                    if (game.diamonds.isUsable(Upgrade.EXTRA_6S)) {
                        if (game.diamonds.isUsable(Upgrade.EXTRA_8S)) {
                            time += 8f;
                        } else {
                            time += 6f;
                        }
                    } else {
                        time += 4f;
                    }
                } else {
                    time += 2f;
                }
            } else {
                time += 1f;
            }
        }

        return time;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSlidingAdjustment() {
        return level;
    }

    @Override
    public void onTrophyFilled() {
        super.onTrophyFilled();

        Variant var = game.session.getVariant();

        // The achievement checks read the timer, the current row and the invalid-word count at the
        // moment the trophy fills.
        if (game.gameScreen.timer.getTime() < 1) {
            game.cloud.awardAchievement(CloudServices.ACH_FORTUITOUS);
        }
        PlayerState player = game.player;
        int row = game.gameScreen.getCurrentRow();
        if (row < 8) {
            game.cloud.awardAchievement(CloudServices.ACH_CELERITOUS);
        } else if (row >= 49) {
            game.cloud.awardAchievement(CloudServices.ACH_PERTINACIOUS);
        }

        // Spammer and punctilious exclude each other; punctilious also excludes EASIEST, TIMELESS
        // and tutorial levels.
        if (player.stats.invalidWords >= 10 && var != Variant.TIMELESS) {
            game.cloud.awardAchievement(CloudServices.ACH_SPAMMER);
        } else if (player.stats.invalidWords == 0 && diff != Difficulty.EASIEST && var != Variant.TIMELESS && !(this instanceof TutorialLevel)) {
            game.cloud.awardAchievement(CloudServices.ACH_PUNCTILIOUS);
        }

        // Level 10 unlocks only on NORMAL, while the challenge unlocks at levels 8, 14 and 17
        // happen on any difficulty.
        if (level == 10 && diff == Difficulty.NORMAL) {
            unlockContent(0, Orthografiend.KEY_HARD_DIFFICULTY_UNLOCKED, CloudServices.ACH_UNVEXED, UNLOCK_DIFFICULTY);
        } else if (level == 8) {
            unlockContent(1, Orthografiend.KEY_CHALLENGE_EIDETIC_MEMORY_UNLOCKED, CloudServices.ACH_CH_EIDETIC_MEMORY, UNLOCK_CHALLENGE);
        } else if (level == 14) {
            unlockContent(2, Orthografiend.KEY_CHALLENGE_COMPLETIST_UNLOCKED, CloudServices.ACH_CH_COMPLETIST, UNLOCK_CHALLENGE);
        } else if (level == 17) {
            unlockContent(3, Orthografiend.KEY_CHALLENGE_MONARCHY_UNLOCKED, CloudServices.ACH_CH_MONARCHY, UNLOCK_CHALLENGE);
        }
    }

    private static final String UNLOCK_CHALLENGE = "New challenge unlocked!";
    private static final String UNLOCK_DIFFICULTY = "New dif\ufb01culty unlocked!";

    /**
     * The preference key makes each unlock happen once; later completions find it already true and
     * do nothing.
     */
    private void unlockContent(int titleIndex, String key, int achievementID, String fallbackDesc) {
        if (!game.prefs.getBoolean(key)) {
            game.prefs.putBoolean(key, true);
            game.titleScreen.markNewlyUnlocked(titleIndex);
            game.interstitialScreen.createRecordBreaker(fallbackDesc, achievementID);
        }
    }

    @Override
    public int getBackgroundArt() {
        // Cycles through ten backgrounds, so levels 10, 20 and so on use index 0.
        return level % 10;
    }

    @Override
    public int getMusicTrack() {
        int lvl = Math.max(0, level - 1);
        // Levels 1 to 10 use TRACKS and later levels cycle through 4 to 9; for example, level 11
        // gives lvl 10 and track 10%6+4 = 8. Level 0 maps to the first entry.
        return lvl < TRACKS.length ? TRACKS[lvl] : ((lvl % 6) + 4);
    }

    @Override
    public void applyTileMosaic(GameBoard board) {
        if (level == 20) {
            // Only level 20 is tinted. Board rows 23–28, columns 1–7, get the first tint, and an
            // inner block (columns 2–6, mosaic rows 1–4) gets the second, except that in mosaic
            // rows 1 and 2 only even columns get it.
            for (int r = 0; r < 6; r++) {
                BoardRow row = board.getRow(r + 23);
                for (int c = 1; c < 8; c++) {
                    int argb = 0xffcc99ff;
                    if (c > 1 && c < 7 && r > 0 && r < 5 && (r > 2 || ((c & 1) == 0))) {
                        argb = 0xffffff99;
                    }
                    row.setTileTint(c, argb);
                }
            }
        }
    }

    /**
     * If the timer runs out with no gems left, grant one use of the
     * emergency booster.
     */
    @Override
    public void onTimeElasped() {
        // The emergency boost applies only with zero gems and a boost available; otherwise the
        // base class handles the timeout.
        if (game.player.getGemCount() == 0 && game.player.isEmergencyBoostAvailable()) {
            game.player.useEmergencyBoost();
            game.effects.generatorParticles();
        } else {
            super.onTimeElasped();
        }
    }

    private StorePrices cachedPrices;
    /**
     * Set by startNewRound and counted down by onStuckOnRow.
     */
    private int hintsLeft;
    /**
     * False only while startNewRound fetches the first puzzle; it picks the pickaxe sound delay.
     */
    private boolean startedLevelFlag;
    private int handledCarts = 0;
    private final ArcadeLayoutBuilder builder;
    private int level;
    private final Difficulty diff;
    private final String name;
    /**
     * Shared by all instances and reused by every getRow call.
     */
    protected static RowLayout row = new RowLayout();

    @Override
    public void onStuckOnRow(int row) {
        // Each stuck event spends one hint; with none left, the base behaviour runs.
        if (hintsLeft > 0) {
            --hintsLeft;
            showStuckHint(row);
        } else {
            super.onStuckOnRow(row);
        }
    }

    protected void showStuckHint(int row) {
        // The solver is a shared instance, so every option used here is set again before solving.
        RowSolver.ParametricSolver solver = RowSolver.SHARED_SOLVER;
        solver.setNoRobotsWordRejected(true);
        solver.setPrioritizeBonuses(false);

        // pick a suggestion near a random quality level
        solver.setSolutionQuality(1f);
        // A target quality is drawn uniformly from 0 to 0.5 for each hint.
        float quality = MathUtils.random(0, 0.5f);

        solver.solveRow(game, this, row, null, "", null);
        String suggestion = solver.getCommonSolutionNearQuality(quality);
        if (suggestion != null) {
            game.effects.floatText("Stuck? Try " + suggestion);
            // libGDX Sound.play takes volume, pitch and pan, so with ROPE the cue plays at full
            // volume and higher pitch.
            if (game.diamonds.isUsable(Upgrade.ROPE)) {
                game.sounds.hint.play(1, 1.5f, 0);
            } else {
                game.sounds.hint.play(0.5f, 0.8f, 0);
            }
        } else {
            super.onStuckOnRow(row);
        }
    }
}
