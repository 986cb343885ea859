package ca.lanlano.ortho.gameplay;

import ca.lanlano.math.RandomUtils;
import ca.lanlano.ortho.BatteryMeter;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Diamonds;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.SoundEffectKit;
import ca.lanlano.ortho.Upgrade;
import ca.lanlano.ortho.gameplay.arcade.ArcadeSession;
import ca.lanlano.ortho.gameplay.bonus.AbstractWordBonus;
import ca.lanlano.ortho.gameplay.words.EditDistanceMeasurer;
import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.gameplay.words.Words;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines the current state of a player in a game.
 *
 */
public class PlayerState {

    /**
     * Upper bound applied to the score after every addition through scorePoints().
     */
    public static final int MAX_SCORE = 2000000000;

    public static final int WS_HUMAN = 0;
    public static final int WS_ROBOT = 1;
    public static final int WS_MULTILETTER = 2;

    /**
     * Not final, so other code may change the gem cap at run time.
     */
    public static int MAX_GEMS = 5;

    private static final int[] LENGTH_SCORES;

    public static final int SCORE_TREASURE_TILE = 20;

    static {
        // Indexed by word length. Length 0 scores 0, and a length of 10 or more throws
        // ArrayIndexOutOfBoundsException. For example, a 6-letter word scores 7.
        LENGTH_SCORES = new int[10];
        LENGTH_SCORES[1] = 1;
        LENGTH_SCORES[2] = 1;
        LENGTH_SCORES[3] = 1;
        LENGTH_SCORES[4] = 2;
        LENGTH_SCORES[5] = 4;
        LENGTH_SCORES[6] = 7;
        LENGTH_SCORES[7] = 10;
        LENGTH_SCORES[8] = 15;
        LENGTH_SCORES[9] = 25;
    }

    /**
     * Indexed by edit distance, clamped to 0..9. Distances 0 and 1 score 0; distance 4 scores 8.
     */
    private static final int[] NOVELTY_SCORES = new int[10];

    static {
        NOVELTY_SCORES[2] = 2;
        NOVELTY_SCORES[3] = 4;
        NOVELTY_SCORES[4] = 8;
        NOVELTY_SCORES[5] = 12;
        NOVELTY_SCORES[6] = 16;
        NOVELTY_SCORES[7] = 20;
        NOVELTY_SCORES[8] = 30;
        NOVELTY_SCORES[9] = 50;
    }

    private int score;
    private int gems;

    private float battery;

    /**
     * This changes per session: 250 by default and 500 in the TIMELESS variant.
     */
    private int bonusGemRate = 250;
    private int nextBonusGemAwardedAtScore;

    /**
     * The number of ore carts covered this round.
     */
    private int oreCarts;

    public final LevelStats stats = new LevelStats();

    /**
     * The words used so far; an unmodifiable view is available through
     * getUsedWords().
     */
    protected HashSet<String> usedWords;
    protected Set<String> immutUsedWords;

    protected final Orthografiend game;

    public PlayerState(Orthografiend game) {
        this.game = game;
        usedWords = new HashSet<String>(100);
        immutUsedWords = Collections.unmodifiableSet(usedWords);
    }

    public boolean isLocalHuman() {
        return true;
    }

    public void tutorialSet(int gems, int score) {
        this.gems = gems;
        this.score = score;
        initGemBonusRate();
        // The next gem threshold is the first multiple of the rate above the score. For example,
        // score 600 at rate 250 gives 750; score 500 gives 750 as well.
        nextBonusGemAwardedAtScore = ((score / bonusGemRate) + 1) * bonusGemRate;
    }

    private boolean stoneOfLogia;
    
    public void tutorialSetStone(boolean a) {
    	if (a && game.diamonds.isUsable(Upgrade.STONE)) {
    		stoneOfLogia = true;
    	} else {
    		stoneOfLogia = false;
    	}
    }
    
    private boolean emergencyBoost;
    
    public void tutorialSetBoost(boolean a) {
    	if (a && game.diamonds.isUsable(Upgrade.BOOST)) {
    		emergencyBoost = true;
    	} else {
    		emergencyBoost = false;
    	}
    }

    /**
     * Must run before any threshold is computed from the rate; with no session, the default of 250
     * is kept.
     */
    private void initGemBonusRate() {
        bonusGemRate = 250;
        if (game.session != null) {
            Variant v = game.session.getVariant();
            if (v == Variant.TIMELESS) {
                bonusGemRate = 500;
            }
        }
    }

    public int getGemCount() {
        return gems;
    }

    public void spendGems(int cost) {
        // Gems are floored at 0, but stats.spentGems still adds the full cost requested.
        gems -= cost;
        if (gems < 0) {
            gems = 0;
            Gdx.app.log("PlayerState", "negative gems");
        }
        stats.spentGems += cost;
    }

    public int getScore() {
        return score;
    }

    public void scorePoints(int points) {
        // stats.totalPoints is updated without the clamp, so the round total can differ from the
        // clamped score.
        score += points;

        stats.totalPoints += points;

        // cap to avoid overflow
        score = MathUtils.clamp(score, 0, MAX_SCORE);

        // Reaching the threshold awards it. The loop awards once per threshold reached, so a
        // single large gain can award several times. The threshold advances even when gems are
        // full and nothing is awarded.
        while (score >= nextBonusGemAwardedAtScore) {
            if (gems < MAX_GEMS) {
                ++gems;
                stats.earnGem();
                if (game.getScreen() == game.gameScreen) {
                    game.effects.floatText(nextBonusGemAwardedAtScore + " point gem awarded");
                }
                game.effects.flyToGems(game.textures.gemFilled, 4, game.gameScreen.getCurrentRow());
                game.sounds.gemBonus.play();
            } else if (game.session instanceof ArcadeSession) {
                if (game.diamonds.award(Diamonds.AW_GEMS_FULL)) {
                    if (game.getScreen() == game.gameScreen) {
                        game.effects.floatText("You unearthed a diamond!");
                        game.effects.flyToGems(game.textures.byName("diamond"), 4, game.gameScreen.getCurrentRow());
                        game.sounds.diamond.play();
                    } else {
                        game.effects.flyToGems(game.textures.byName("diamond"), -1, -1);
                        game.sounds.diamond.play();
                    }
                }
            }
            nextBonusGemAwardedAtScore += bonusGemRate;
        }

        if (game.session != null) {
            Level l = game.session.getCurrentLevel();
            // The trophy is checked only while the level is still PLAYING, so onTrophyFilled()
            // fires at most once per round and cannot override a failure.
            if (l.getProgress() == Progress.PLAYING) {
                int goal = l.getTrophyPointGoal();
                if (goal >= 0) {
                    int r = getScoreThisRound();
                    if (r >= goal) {
                        l.onTrophyFilled();
                    }
                }
            }
        }
    }

    public void scoreWords(int lengthScore, int noveltyScore, int multiplier) {
        // The multiplier applies to the sum of both parts. For example, (4 + 8) * 2 = 24 points;
        // the stats record the unmultiplied parts.
        int points = (lengthScore + noveltyScore) * multiplier;
        scorePoints(points);
        stats.noveltyPoints += noveltyScore;
        stats.lengthPoints += lengthScore;
    }

    public void scoreWordBonus(String message, int points) {
        StringBuilder b = new StringBuilder(20 + message.length());
        b.append(message).append(": ");
        if (points > 0) {
            b.append('+');
        }
        // Gives "+1 point" and "+5 points"; 0 gives "0 points" with no sign.
        b.append(points).append(" point");
        if (points != 1) {
            b.append('s');
        }

        game.effects.floatText(b.toString());
        scorePoints(points);
    }

    public void scoreGemBonus() {
        if (gems < MAX_GEMS) {
            ++gems;
            stats.earnGem();
            game.effects.floatText("+1 Gem");
        } else {
            // With full gems, a gem becomes points: adjustment * 5 + 5, capped at 100. For
            // example, adjustment 3 gives 20 points, and 19 or more gives 100.
            final int points = game.session.getCurrentLevel().getSlidingAdjustment() * 5 + 5;
            scoreWordBonus("Gems full", Math.min(points, 100));
        }
    }

    /**
     * Applies a saboteur attack to this player.
     * @return {@code true} if the victim lost gems
     */
    public boolean saboteurVictim() {
        boolean slay;

        if (gems > 0) {
            slay = true;
            // A victim with more than 4 gems drops to 3, unless the ROTORS upgrade is usable,
            // which limits the loss to one gem.
            if (gems > 4) {
                if (game.diamonds.isUsable(Upgrade.ROTORS)) {
                    game.gameScreen.stage.addAction(Upgrade.ROTORS.getPurchaseSound(game));
                    --gems;
                } else {
                    gems = 3;
                }
            } else {
                --gems;
            }
            game.effects.floatText("The saboteur strikes!");
            SoundEffectKit.variablePlayback(game.sounds.thiefBonus);

        } else {
            slay = false;
            game.effects.floatText("Nothing to steal");
            game.sounds.lockedBonus.play(1f, 0.8f, 0f);
            // Only the local player's failed attacks advance achievement 38.
            if (this == game.localPlayer) {
                game.cloud.incrementAchievement(CloudServices.ACH_STYMIE, 1);
            }
        }
        return slay;
    }
    
    /**
     * Applies a jewel thief attack to this player, passing a stolen gem (or
     * points, if their gems are full) to the beneficiary.
     * @return {@code true} if the victim lost a gem
     */
    public boolean jewelThiefVictim(PlayerState victor) {
        boolean slay;

        if (gems > 0) {
            slay = true;
        } else {
            slay = false;
        }
        
        if (slay) {
            // The victim loses exactly one gem; the checks above guarantee gems was at least 1.
            --gems;
            if( this == game.localPlayer) {
                game.effects.floatText("The thief strikes!");
            }
            if (victor.gems < PlayerState.MAX_GEMS) {
                ++victor.gems;
                if (victor == game.localPlayer) {
                    game.effects.floatText("+1 Gem");
                }
            } else {
                // Added straight to score, not through scorePoints(): no clamp, no round stats, no
                // gem thresholds, and no trophy check.
                victor.score += 25;
                if (victor == game.localPlayer) {
                    // When the local player is the victor with full gems, the result is reported
                    // as false even though the victim still lost a gem.
                    slay = false;
                    game.effects.floatText("Gems full");
                    game.effects.floatText("+25 Points");
                }
            }
            SoundEffectKit.variablePlayback(game.sounds.thiefBonus);

        } else {
            game.effects.floatText("Nothing to steal");
            game.sounds.lockedBonus.play(1f, 0.8f, 0f);
            if (this == game.localPlayer) {
                game.cloud.incrementAchievement(CloudServices.ACH_STYMIE, 1);
            }
        }
        return slay;
    }

    public void scoreRandomBoon() {
        scorePoints(SCORE_TREASURE_TILE);
        game.effects.floatText("+20 points");
    }

    public void applyWordBonuses(Puzzle p, String word, String prevWord, int type) {
        AbstractWordBonus bonuses[] = game.session.getWordBonuses();
        if (bonuses != null) {
            for (int i = 0; i < bonuses.length; ++i) {
                AbstractWordBonus b = bonuses[i];
                if (null != b && b.test(p, word, prevWord, type)) {
                    b.apply();
                    // Non-repeatable bonuses are cleared from the session's shared array after one
                    // use, so they stay gone for the rest of the session.
                    if (!b.isRepeatable()) {
                        bonuses[i] = null;
                    }
                }
            }
        }
    }

    public int getScoreThisRound() {
        return stats.totalPoints;
    }

    /**
     * Reduces the player's recorded points for the round by some amount,
     * without going below zero.
     *
     * @param fiendPenalty the number of points to subtract from the player's
     * round score
     */
    public void discountFromScoreThisRound(int fiendPenalty) {
        // Only the round total is reduced; the overall score is unchanged.
        stats.totalPoints = Math.max(0, stats.totalPoints - fiendPenalty);
    }

    public float getRobotBatteryLevel() {
        return battery;
    }

    public void chargeBattery(float proportion, boolean showEffects) {
        // The charge stays within 0..1, so a negative proportion drains the battery down to empty.
        battery = MathUtils.clamp(battery + proportion, 0f, 1f);
        if (showEffects) {
            BatteryMeter bm = null;
            Screen s = game.getScreen();
            if (s == game.gameScreen) {
                bm = game.gameScreen.batteryMeter;
            } else if (s == game.bonusScreen) {
                bm = game.bonusScreen.batteryMeter;
            }

            if (bm != null) {
                bm.animateLevel(battery);
            }
        }

    }

    public boolean isWordUsed(String word) {
        // This records the word as used: the first call for a word returns false, and every later
        // call returns true until the set is cleared.
        return ! usedWords.add(word);
    }

    /**
     * Returns {@code true} if the player has a Stone of Logia available.
     *
     * @return true if the Stone is available
     */
    public boolean isStoneOfLogiaAvailable() {
        return stoneOfLogia;
    }

    public void useStoneOfLogia() {
        stoneOfLogia = false;
    }

    public boolean isEmergencyBoostAvailable() {
        return emergencyBoost;
    }

    public void useEmergencyBoost() {
        emergencyBoost = false;
    }

    public void prepareForNewGame() {
        usedWords.clear();
        stats.gameElapsedTime = 0f;
        stats.levelAttempts = 0;
        stats.gameGemsEarned = 0;

        // Runs before prepareForContinuedGame() uses the rate to set the first threshold.
        initGemBonusRate();

        stoneOfLogia = false;
        emergencyBoost = false;
        if (game.diamonds.isUsable(Upgrade.STONE)) {
            stoneOfLogia = true;
        }
        if (game.diamonds.isUsable(Upgrade.BOOST)) {
            emergencyBoost = true;
        }
    }

    public void prepareForContinuedGame() {
        score = 0;
        if (game.session == null) {
            gems = 0;
            battery = 0f;
        } else {
            // A session's starting gems are clamped to 0..MAX_GEMS, so a negative value starts the
            // player at 0.
            gems = MathUtils.clamp(game.session.getStartingGems(), 0, MAX_GEMS);
            battery = game.session.getBatteryStartingCharge();
        }
        // Score restarts at 0, so the first gem comes once the score passes one full rate, for
        // example 250 points.
        nextBonusGemAwardedAtScore = bonusGemRate;
    }

    public void prepareForRound() {
        // Eidetic keeps used words from round to round, everything else clears them
        if (game.session.getVariant() != Variant.EIDETIC) {
            usedWords.clear();
        }
        stats.reset();

        oreCarts = 0;
        if (isLocalHuman()) {
            // Only the local human drives the session's shared bonuses; other player states do not
            // reset them.
            AbstractWordBonus bonuses[] = game.session.getWordBonuses();
            if (bonuses != null) {
                for (int i = 0; i < bonuses.length; ++i) {
                    AbstractWordBonus b = bonuses[i];
                    if (b != null) {
                        b.onRoundStarted();
                    }
                }
            }
        }
    }

    public void startNewWordInRound(Puzzle puzzle, boolean rowWasUsed) {
        // Clearing on a used row lets words be reused from then on.
        if (rowWasUsed) {
            usedWords.clear();
        }
    }

    public void endRound() {
        // A negative starting-gem setting turns off the end-of-round gem penalty.
        if (game.session.getStartingGems() >= 0) {
            Progress state = game.session.getCurrentLevel().getProgress();
            // Any ending other than SUCCESS or FINISHED_ROUND costs one gem; this line does not
            // floor the count at 0.
            if (state != Progress.SUCCESS && state != Progress.FINISHED_ROUND) {
                --gems;
            }
        }
    }

    public int getLengthScore(String word) {
        return LENGTH_SCORES[word.length()];
    }

    public int getLengthScore(int length) {
        return LENGTH_SCORES[length];
    }

    /**
     * Returns the novelty score for word compared to prev. The novelty score is
     * based on the edit distance between the two words.
     *
     * @param prev the previous word
     * @param word the new word
     * @return the novelty score for the word
     */
    public int getNoveltyScore(String prev, String word) {
        int dev = 0;
        // If either word is empty, the novelty score is 0 and no distance is measured.
        if (!(prev.isEmpty() || word.isEmpty())) {
            EditDistanceMeasurer edm = new EditDistanceMeasurer(prev);
            dev = getNoveltyScore(edm.distance(word));
        }
        return dev;
    }

    public int getNoveltyScore(int editDistance) {
        return NOVELTY_SCORES[MathUtils.clamp(editDistance, 0, 9)];
    }

    public Set<String> getUsedWords() {
        return immutUsedWords;
    }

    /**
     * Gets an array of remaining unused solution words.
     *
     * @param excludeNoRobots whether to exclude words in the
     * {@code Words.noRobots} set
     * @return an array of strings
     */
    public String[] getUnusedSolutions(boolean excludeNoRobots) {
        final Puzzle puzzle = game.session.getCurrentLevel().getPuzzle();
        Set<String> solns = puzzle.getSolutions();
        // Capacity is at least 100; the estimate ignores used words that are not solutions.
        int estimatedSize = Math.max(100, solns.size() - usedWords.size());
        Array<String> filteredSolutions = new Array<String>(false, estimatedSize, String.class);
        for (String s : solns) {
            if (!usedWords.contains(s)) {
                if (!excludeNoRobots || !Words.noRobots.contains(s)) {
                    filteredSolutions.add(s);
                }
            }
        }

        // If the backing array is exactly full, it is returned as is, which saves a copy.
        // Otherwise a trimmed copy is returned.
        return filteredSolutions.items.length == filteredSolutions.size ? filteredSolutions.items
                : filteredSolutions.toArray();
    }

    public void coverOreCart() {
        ++oreCarts;
    }

    public int getCoveredOreCarts() {
        return oreCarts;
    }

    /**
     * Selects a random list of hints from the unused solutions list. Words of
     * rarity 0 are chosen before words of rarity 1.
     *
     * @param count the number of hints to try and find
     * @return an array containing the selected words
     */
    public String[] selectHints(int count) {
        String[] unused = getUnusedSolutions(true);
        RandomUtils.shuffle(unused, game.mpRandom);
        // With count or fewer unused words, they are all returned shuffled, whatever their rarity.
        // Otherwise only rarity 0 and 1 words are taken, so the entries past the last one found
        // stay null.
        if (unused.length > count) {
            int k = 0;
            String[] hints = new String[count];
            for (int rarity = 0; rarity < 2; ++rarity) {
                for (int w = 0; w < unused.length && k < count; ++w) {
                    String hint = unused[w];
                    if (Words.dict.getWordRarity(hint) == rarity) {
                        hints[k++] = hint;
                    }
                }
            }
            unused = hints;
        }
        return unused;
    }

    /**
     * Stores statistics that track the player's progress through the game.
     */
    public class LevelStats {

        /**
         * The total amount of time in seconds that the player has spent playing
         * the game.
         */
        public float gameElapsedTime;
        /**
         * The total number of levels attempted.
         */
        public int levelAttempts;
        /**
         * The total number of gems accrued during this game.
         */
        public int gameGemsEarned;

        /**
         * The time, in seconds, that has elapsed since the beginning of the
         * round.
         */
        public float elapsedTime;
        /**
         * The amount of time the player had available to them.
         */
        public float totalTime;

        public int openedTreasure;
        public int rareWordCount;
        /**
         * The number of words the player has used this round.
         */
        public int wordCount;
        /**
         * The number of robot words used this round.
         */
        public int robotWordCount;
        /**
         * The number of metaletter words used this round.
         */
        public int metaletterWordCount;
        /**
         * The number of human words the player has used this round.
         */
        public int humanWordCount;

        /**
         * The length of the longest human word used this round.
         */
        public int longestHumanWordLength;
        /**
         * The sum of the number of letters in all human words used this
         * round.
         */
        public int totalHumanWordLengths;
        /**
         * The number of invalid words submitted this round.
         */
        public int invalidWords;
        public int invalidWordsInARow;
        public int maxInvalidWordsInARow;

        /**
         * The points accumulated this round.
         */
        public int totalPoints;
        public int lengthPoints;
        public int noveltyPoints;
        public int pointsBeforeLevelEnd;

        /**
         * The number of rows completed by the player.
         */
        public int rowCount;

        public int startingGems;
        public int earnedGems;
        public int spentGems;

        private LevelStats() {
        }

        /**
         * Called to initialize the stats for a fresh round.
         */
        private void reset() {
            wordCount = 0;
            robotWordCount = 0;
            metaletterWordCount = 0;
            humanWordCount = 0;
            rareWordCount = 0;
            rowCount = 0;
            invalidWords = 0;
            invalidWordsInARow = 0;
            maxInvalidWordsInARow = 0;
            totalPoints = 0;
            lengthPoints = 0;
            noveltyPoints = 0;
            pointsBeforeLevelEnd = 0;
            totalHumanWordLengths = 0;
            longestHumanWordLength = 0;
            // Records the gem count at round start, read from the enclosing PlayerState.
            startingGems = gems;
            earnedGems = 0;
            spentGems = 0;
            openedTreasure = 0;
            // Needs a session with a current level; reset() is called from prepareForRound().
            totalTime = game.session.getCurrentLevel().getTimerStartTime();
            elapsedTime = 0f;
        }

        /**
         * Increases the number of gems earned this round and in this game.
         */
        public void earnGem() {
            ++earnedGems;
            ++gameGemsEarned;
            // Equality, so the achievement is granted once, at the 35th gem earned in a game.
            if (gameGemsEarned == 35) {
                game.cloud.awardAchievement(CloudServices.ACH_GEMMOLOGIST);
            }
        }

        public float secondsPerWord() {
            return wordCount == 0 ? 0f : elapsedTime / wordCount;
        }

        public float secondsPerHumanWord() {
            return humanWordCount == 0 ? 0f : elapsedTime / humanWordCount;
        }

        public float secondsPerHumanLetter() {
            return totalHumanWordLengths == 0 ? 0f : elapsedTime / totalHumanWordLengths;
        }

        public float pointsPerSecond() {
            // Uses the points frozen before the level ended, not totalPoints.
            return elapsedTime == 0f ? 0f : pointsBeforeLevelEnd / elapsedTime;
        }

        public void invalidWord() {
            ++invalidWords;
            ++invalidWordsInARow;
            maxInvalidWordsInARow = Math.max(invalidWordsInARow, maxInvalidWordsInARow);
        }

        /**
         * Updates word stats after a word is successfully spelled.
         *
         * @param numberOfWords the number of words spelled
         * @param wordLength the length of the each accepted word
         * @param source flags indicating the word source
         */
        public void countWord(int numberOfWords, int wordLength, int source) {
            // The robot flag wins over the multiletter flag, and only human words, with neither
            // flag set (WS_HUMAN is 0), add to length stats.
            if ((source & WS_ROBOT) != 0) {
                robotWordCount += numberOfWords;
            } else if ((source & WS_MULTILETTER) != 0) {
                metaletterWordCount += numberOfWords;
            } else {
                totalHumanWordLengths += wordLength * numberOfWords;
                if (numberOfWords > 0) {
                    longestHumanWordLength = Math.max(longestHumanWordLength, wordLength);
                    humanWordCount += numberOfWords;
                }
            }
            wordCount += numberOfWords;
            // Any accepted word, even with numberOfWords 0, ends the current run of invalid words.
            invalidWordsInARow = 0;
        }
    }
}
