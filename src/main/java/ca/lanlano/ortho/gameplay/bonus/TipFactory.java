/*
 * Chooses a hint or trivia string for the end of a level. On failure it gives, in order of
 * preference, a near-miss message, a novelty hint, a gem-spending hint or a level-specific tip; on
 * success it usually returns trivia. The level and trivia tips are read from internal JSON files
 * when the class loads, so Gdx.files must be ready before first use.
 */
package ca.lanlano.ortho.gameplay.bonus;

import ca.lanlano.math.RandomUtils;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.Progress;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Json;

public final class TipFactory {
	private static final String[] T_SPEND_GEMS = new String[] {
		"Don\u2019t be a miser!\nWhen time is running out, touch your gem stash to open the store. " +
		"Spend gems to buy extra time and other bonuses.",
		
		"Keep an eye on the clock!\nThat ticking sound means time is running out. Touch your gem stash " +
		"to buy extra time.",
		
		"Spend those gems!\nBuy precious seconds by spending the gems in your stash.",
	};

	private static final String[] T_NOVELTY = new String[] {
		"Focus on novelty\nTry to make each word signi\ufb01cantly different from the previous"
			+ " word to rack up more novelty points.",
	
		"Up your novelty score\nTry keeping two different word lists in mind and switching between"
			+ " them to get more novelty points.",
	
		"Gain points quickly\nYou\u2019ll get more points by focusing on length and novelty together."
			+ " Choose words that are dissimilar to the previous word; save similar words for later."
	};

	private static final String[] T_LEVEL_LOSS;
	private static final String[] T_RANDOM;
	static {
		Json j = new Json();
		T_LEVEL_LOSS = j.fromJson(String[].class, Gdx.files.internal("tips/level.json"));
		T_RANDOM = j.fromJson(String[].class, Gdx.files.internal("tips/trivia.json"));
	}
	
	public static String getTip(Orthografiend game) {
		final PlayerState player = game.player;
		final Level level = game.session.getCurrentLevel();
		final int levelNum = level.getSlidingAdjustment();
		final PlayerState.LevelStats stats = player.stats;

		String s;
		if (level.getProgress() == Progress.FAILURE) {
			// For example, 3 points short gives "…by just 3 points."; exactly 1 short uses the
			// singular "point."
			int pointsNeeded = level.getTrophyPointGoal() - player.getScoreThisRound();
			if (pointsNeeded <= 10 && pointsNeeded>0) {
				s = "So close!\nYou missed the trophy by just " + pointsNeeded + " point" + (pointsNeeded==1 ? "." : "s.");
			} else {
				// The novelty hint is offered with 30% chance when novelty makes up less than 46%
				// of the points. If both counts are 0 the ratio is NaN, the comparison is false,
				// and this branch is skipped.
				if (stats.noveltyPoints / (float) (stats.lengthPoints + stats.noveltyPoints) < 0.46f && MathUtils.random() < 0.3f) {
					s = any(T_NOVELTY);
				} else {
					// With no gems the tip is always level-specific. With gems on a level other
					// than 1, it is level-specific 80% of the time and the gem hint otherwise.
					if (player.getGemCount()<=0 || (levelNum!=1 && MathUtils.random()>=0.2f) ) {
						// a player with gems always gets the gem tip on level 1, and only sometimes otherwise
						s = pickLevelSpecificTip(levelNum);
					} else {
						s = any(T_SPEND_GEMS);				
					}
				}
			}
		} else {
			// After a success, 10% of the time the tip is level-specific, otherwise it is trivia.
			s = (MathUtils.random() < 0.1f) ? pickLevelSpecificTip(levelNum) : randomFactoid();
		}
		return s;
	}
	
	private static String pickLevelSpecificTip(int levelNum) {
		String s;
		// Keeps drawing at random until a tip's minimum level is at most levelNum. For example, a
		// tip starting with "3" is kept only when levelNum is 3 or more, and returned without that
		// digit. At least one tip must qualify, or the loop never ends.
		do {
			s = any(T_LEVEL_LOSS);
			// the first character of each tip is the minimum level it applies to
			int minLevel = s.charAt(0) - '0'; 
			if (levelNum < minLevel) {
				s = null;
			} else {
				s = s.substring(1);
			}
		} while (s==null);
		return s;
	} 
	
	private static String any(String[] of) {
		// MathUtils.random(int, int) includes both ends, so every entry can be chosen.
		return of[MathUtils.random(0, of.length - 1)];
	}
	
	private static int randomIndex = 0;
	
	public static String randomFactoid() {
		// Works through the trivia in cycles: the array is shuffled in place at the start of each
		// cycle and each entry is returned once before the order is reshuffled.
		if (randomIndex==T_RANDOM.length) {
			randomIndex = 0;
		}
		if (randomIndex==0) {
			RandomUtils.shuffle(T_RANDOM);
		}
		return T_RANDOM[randomIndex++];
	}
}
