/*
 * Runs a scripted arcade round that teaches play one board row at a time, using a fixed puzzle on
 * a 25-row board. Each time a row starts, onRowStarted stores it in reached and calls cleanup to
 * undo the previous step's flashing and visibility changes. It then shows that row's message in
 * the screen's tutorial box and may start a new flash loop. The timeout, trophy and cleanup
 * handlers all read reached: before row 12 (ROW_NORMAL_PLAY), neither the clock nor the trophy
 * ends the round. Every submitted word is stored in lastWord, which pickWord uses for the
 * suggestion shown on the scoring row.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.GameTimer;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.ScoreTray;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.RowLayout;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.words.EditDistanceMeasurer;
import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.gameplay.words.Words;
import ca.lanlano.ortho.ui.TutorialBox;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import java.util.LinkedList;

/**
 * The tutorial level.
 */
public final class TutorialLevel extends ArcadeLevel {

	/**
	 * Standard constructor.
	 * @param game the game that hosts this level
	 * @param sharedBuilder a shared layout builder
	 * @param level the desired level number
	 */
	public TutorialLevel(Orthografiend game, ArcadeLayoutBuilder sharedBuilder, int level) {
		super(game, sharedBuilder, level);
		// Each level starts from an empty row, and getRow writes its bonus tiles into this one
		// shared instance.
		row.tiles = RowLayout.createEmptyRow();
	}

	@Override
	public void startNewRound() {
		// The goal starts at 100 each round; onTrophyFilled and the normal-play row move it later.
		goal = 100;
		super.startNewRound();
		// Cleared after the base setup so that no word from an earlier round reaches pickWord.
		suggestedWord = lastWord = null;
	}
	
	@Override
	public Puzzle createRandomPuzzle() {
		// A fixed puzzle instead of a random one, so every tutorial round is played on the same
		// word.
		return new Puzzle("LUCUBRATE", 3);
	}

	@Override
	public String getName() {
		return "Tutorial";
	}

	@Override
	public String getWelcomeMessage() {
		return "And so it begins";
	}

	@Override
	public RowLayout getRow(int r) {
		// score x2 bonus on every even row from ROW_X2 on
		if (r >= ROW_X2 && ( (r & 0x1) == 0)) {
			// ROW_X2 >> 1 is column 3. The same row object is rewritten and returned on every
			// call, so a caller must use it before asking for another row.
			row.tiles[ROW_X2 >> 1] = '2';
		} else {
			row.tiles[ROW_X2 >> 1] = ' ';
		}
		// Column 2 is cleared first and marked '!' only on row 24, the last of the 25 rows.
		row.tiles[2] = ' ';
		if (r == 24) {
			row.tiles[2] = '!';
		}
		return row;
	}

	@Override
	public int getTrophyPointGoal() {
		return goal;
	}

	@Override
	public TimerMode getTimerMode() {
		return TimerMode.STOPPED;
	}
	
	@Override
	public float getTimerStartTime() {
		return 60f;
	}
	
	@Override
	public int getRowCount() {
		return ROWS;
	}
	
	@Override
	public void onRoundPrepared() {
		super.onRoundPrepared();
		game.player.tutorialSet(0, 0);
	}

	@Override
	public void onWordSubmitted(int row, String word) {
		lastWord = word;
	}

	@Override
	public void onPlayerGaveUp() {
		cleanup(true);
		super.onPlayerGaveUp();
	}
	
	@Override
	public void onPlayerQuit() {
		// count this as a skip
		progress = Progress.SKIPPED;
		cleanup(true);
		game.setScreen(game.titleScreen);
	}
	
	@Override
	public void onPlayerResumed() {
		// While a tutorial box that ignores touches is showing, the timer is paused again even
		// though the player resumed.
		if (tbox().isShowing() && tbox().getTouchable() == Touchable.disabled) {
			game.gameScreen.timer.setPaused(true);
		}
	}
	
	@Override
	public void onTimeElasped() {
		// 12 is ROW_NORMAL_PLAY. Until the player reaches it, running out of time only adds 30 s
		// instead of ending the round.
		if (reached < 12) {
			game.gameScreen.timer.addBonusTime(30f);
			game.effects.floatText("Since this is a tutorial,");
			game.effects.floatText("you’ve been given extra time.");
		} else {
			super.onTimeElasped();
			game.gameScreen.tutorialSetGemFlag(false);
			game.player.tutorialSet(2, 0);
		}
	}

	@Override
	public void onTrophyFilled() {
		if (reached >= 12) {
			cleanup(true);
			super.onTrophyFilled();
			game.gameScreen.tutorialSetGemFlag(false);
		} else {
			// Before row 12 the trophy goal stays 15 points ahead of the score, so the bar can't
			// finish early; for example, a score of 92 sets the goal to 107.
			goal = game.player.getScoreThisRound() + 15;
		}
	}

	@Override
	public void onRoundEnded() {
		super.onRoundEnded();
		if (game.player.getScoreThisRound() >= 500) {
			game.cloud.awardAchievement(CloudServices.ACH_DOCTORAL_CANDIDATE);
		}
	}

	@Override
	public void onRowStarted(int row) {
		boolean gotIt = false;
		// Set before cleanup, because cleanup and the row-12 checks in the timeout and trophy
		// handlers all depend on it.
		reached = row;
		cleanup(false);
		switch (row) {
			case ROW_WELCOME:
				tbox().show(null, "Welcome!",
					"This tutorial will get you playing\n"
					+ "right away.\n\n"
					+ "Try making your ﬁrst word now.\n"
					+ "Remember, it needs to be at least\n"
					+ "3 letters long."
				);
				break;
			case ROW_WELCOME+1:
				tbox().show(null, "Good!",
					"Keep playing words and I’ll\n"
					+ "explain things as we go.\n\n"
					+ "By the way, you can pause play\n"
					+ "with the little blue button at the\n"
					+ "top of the board."
				);
				game.gameScreen.showHint("To skip the tutorial, pause and “Give up”");
				break;
			case ROW_SCORING:
				// Relies on lastWord from onWordSubmitted, since the message shows both words.
				// pickWord can return null when no unused solution qualifies.
				suggestedWord = pickWord();
				tbox().show(null, "Word scoring",
					"A word’s score is based on length\n"
					+ "and how different the letters are\n"
					+ "from the previous word.\n\n"
					+ suggestedWord + " is very different from\n"
					+ lastWord + ". Try playing it."
					);
				flash(SCORE_FLASH);
				break;
			case ROW_SCORING+1:
				tbox().show(null, "Don’t stop now",
					"Go ahead and play another word.");
				break;
			case ROW_TROPHY:
				tbox().show(game.textures.winTrophyIcon, "Passing the level",
					"Notice the trophy bar. It ﬁlls in\n"
					+ "as you score points. Your goal\n"
					+ "is to ﬁll it all the way up.\n\n"
					+ "Try another word now and watch\n"
					+ "the bar grow."
				);
				flash(TROPHY_FLASH);
				break;
			case ROW_TROPHY+1:
				tbox().show(null, "Keep going",
					"Play another word."
				);
				break;
			case ROW_X2:
				tbox().show(game.textures.board2XBonus,
					"Special tiles",
					"Special tiles activate when\n"
					+ "covered by a letter.\n\n"
					+ "Try to cover the Score ×2\n"
					+ "tile in this row. You’ll need\n"
					+ "a word 4 letters or longer."
				);
				break;
			case ROW_X2+1:
				// If row 6's bonus in column 3 no longer reads '2', the ×2 tile was covered.
				if(game.gameScreen.board.getRow(ROW_X2).getBonus( ROW_X2 >> 1) != '2') {
					gotIt = true;
				}
				tbox().show(null, gotIt ? "Well done!" : "Maybe next time",
					"Keep making words and\n"
					+"ﬁlling the trophy bar."
				);
				break;
			case ROW_GET_GEM:
				tbox().show(game.textures.boardGemBonus,
					"Gems",
					"Score enough points and you’ll\n"
					+ "earn a gem. Losing a round\n"
					+ "costs a gem—or if you have no\n"
					+ "gems then you’ll lose the game.\n\n"
					+ "I’ve added 1 gem to your stash.\n"
					+ "Play your next word."
				);
				game.gameScreen.timer.actor.setGemStashVisible(true);
				// Applies the '$' bonus with no board coordinates (-1, -1); the message above
				// presents this as the added gem.
				game.gameScreen.applyBonus(-1, -1, '$', null);
				flash(GEM_FLASH);
				break;
			case ROW_SPEND_GEM:
				game.gameScreen.tutorialSetGemFlag(true);
				game.gameScreen.timer.actor.setGemTouchDemoVisible(true);
				tbox().show(game.textures.boardGemBonus,
					"Using gems",
					"When you get stuck, use gems\n"
					+ "to get extra time and other\n"
					+ "goodies. Touch your gem stash,\n"
					+ "then touch the desired bonus\n"
					+ "within 5 seconds."
				);
				break;
			case ROW_START_CLOCK:
				flash(CLOCK_FLASH);
				// START_CLOCK is passed to show together with this tap text; it starts the
				// countdown and hides the box.
				tbox().setTapText("Touch here to start the clock.");
				tbox().show(game.textures.byName("score-hourglass"),
					"The game clock",
					"Notice the flashing game clock.\n"
					+ "You need to ﬁll the trophy bar\n"
					+ "before the clock runs out or\n"
					+ "you’ll lose the round.",
					true, START_CLOCK
				);
				break;
			case ROW_NORMAL_PLAY:
				tbox().show(game.textures.boardTrophyBonus,
					"On your own",
					"That covers the basics.\n\n"
					+ "Try to ﬁnish the level\n"
					+ "on your own!"
				);
				// Clamps the goal into the range score+15 to score+25. With a score of 80, a goal
				// of 110 drops to 105, a goal of 90 rises to 105, and a goal of 100 is kept.
				int idealGoal = game.player.getScoreThisRound() + 25;
				if (goal > idealGoal) {
					goal = idealGoal;
				}
				if (goal < idealGoal-10) {
					goal = idealGoal;
				}
				// Ensures at least 60 s on the clock and a running countdown, because earlier rows
				// may have left the clock stopped or short.
				if (game.gameScreen.timer.getTime() < 60f) {
					game.gameScreen.timer.setTime(60f);
				}
				if (game.gameScreen.timer.getTimerMode() != TimerMode.COUNTDOWN) {
					game.gameScreen.timer.setTimerMode(TimerMode.COUNTDOWN);
				}
				break;
			case ROW_NORMAL_PLAY+1:
				tbox().hide();
				break;
		}
	}

	@Override
	public void onStuckOnRow(int row) {
		// Stuck hints appear only once guided steps are over.
		if (row >= ROW_NORMAL_PLAY) {
			showStuckHint(row);
		}
	}
	
	@Override
	public StorePrices getStorePrices() {
		// Starts from the base prices and overrides the dictionary and time entries for this
		// level.
		StorePrices prices = super.getStorePrices();
		prices.dictionary = 1;
		prices.time = -1;
		return prices;
	}
	
	/**
	 * Chooses a suggestion far from lastWord by edit distance, trying unused solutions of rarity
	 * 0, then 1, then 2. In the first tier with any word at distance 5 or more, one of those words
	 * is chosen at random. Otherwise a fallback is tracked across tiers: the farthest word seen
	 * until the best distance first reaches 4 or more. For example, distances 2, 3, 6, 7 leave the
	 * word at 6. The result is null if no unused solution is farther than 0.
	 */
	private String pickWord() {
		EditDistanceMeasurer edm = new EditDistanceMeasurer(lastWord);
		String[] unused = game.player.getUnusedSolutions(true);

		int max = 0;
		String pick = null;
		LinkedList<String> choices = new LinkedList<String>();

		for (int i = 0; i <= 2; ++i) {
			for (String s : unused) {
				if (Words.dict.getWordRarity(s) == i) {
					int d = edm.distance(s);
					if (d >= 5) {
						choices.add(s);
					}
					if (max < 4 && (d > max)) {
						max = d;
						pick = s;
					}
				}
			}
			if (!choices.isEmpty()) {
				// MathUtils.random(n) can return n itself, so size - 1 keeps the index in range.
				pick = choices.get(MathUtils.random(choices.size() - 1));
				break;
			}
		}

		return pick;
	}

	private TutorialBox tbox() {
		return game.gameScreen.getTutorialBox();
	}

	/**
	 * Undoes every temporary change a step may leave: pending box actions (including the clock
	 * ticks), the flash loop, a hidden trophy or gem stash, the gem touch demo, and a clock mode
	 * toggled by CLOCK_FLASH.
	 */
	private void cleanup(boolean levelFinished) {
		tbox().clearActions();
		flash(null);
		game.gameScreen.timer.actor.setTrophyVisible(true);
		game.gameScreen.timer.actor.setGemStashVisible(true);
		game.gameScreen.timer.actor.setGemTouchDemoVisible(false);
		// Mid-tutorial, row 1's score actor may have been left hidden by SCORE_FLASH, so it is
		// shown again. When the level finishes or the scoring row was never reached, row 1's score
		// is zeroed instead.
		if (!levelFinished && reached >= ROW_SCORING) {
			Actor sc = game.gameScreen.board.getRow(1).tutorialGetScoreActor();
			if (sc != null) {
				sc.setVisible(true);
			}
		} else {
			game.gameScreen.board.getRow(1).setScore(0, 0, 0);
		}
		// The timer mode follows progress, not whatever CLOCK_FLASH last left: stopped before the
		// clock row, counting down from that row on.
		if (reached < ROW_START_CLOCK) {
			game.gameScreen.timer.setTimerMode(TimerMode.STOPPED);
		} else {
			game.gameScreen.timer.setTimerMode(TimerMode.COUNTDOWN);
		}
		flashAction = null;
	}

	/**
	 * Only one flash loop exists at a time: the old one is removed from whatever actor owns it
	 * before a new one is attached to the tutorial box. Each 0.66 s cycle runs the target twice,
	 * 0.33 s apart, so the toggled state blinks and ends each cycle where it started. A null
	 * target just stops flashing.
	 */
	private void flash(Runnable target) {
		if (flashAction != null) {
			Actor owner = flashAction.getActor();
			if (owner != null) {
				owner.removeAction(flashAction);
			}
		}

		if (target != null) {
			flashAction = Actions.forever(Actions.sequence(Actions.run(target), Actions.delay(0.33f), Actions.run(target), Actions.delay(0.33f)));
			tbox().addAction(flashAction);
		} else {
			flashAction = null;
		}
	}
	private Action flashAction;

	private String suggestedWord;
	private String lastWord;
	/**
	 * Given to the clock row's box: it clears the gem flag, unpauses a counting-down timer, hides
	 * the box, then queues four clock ticks one second apart with a falling first argument (0.9 to
	 * 0.1). Because cleanup clears the box's actions, a row starting within those four seconds
	 * cuts the ticks short.
	 */
	private final Runnable START_CLOCK = new Runnable() {
		@Override
		public void run() {
			game.gameScreen.tutorialSetGemFlag(false);
			game.gameScreen.timer.setTimerMode(TimerMode.COUNTDOWN);
			game.gameScreen.timer.setPaused(false);
			tbox().hide();
			tbox().addAction(Actions.sequence(
				Actions.delay(1f),
				new PlaySoundAction(game.sounds.clockTick, 0.9f, 1.3f, 0f),
				Actions.delay(1f),
				new PlaySoundAction(game.sounds.clockTick, 0.65f, 1.3f, 0f),
				Actions.delay(1f),
				new PlaySoundAction(game.sounds.clockTick, 0.35f, 1.3f, 0f),
				Actions.delay(1f),
				new PlaySoundAction(game.sounds.clockTick, 0.1f, 1.3f, 0f)
			));
		}
	};
	/**
	 * Blinks the gem stash by flipping its visibility on each run.
	 */
	private final Runnable GEM_FLASH = new Runnable() {
		@Override
		public void run() {
			ScoreTray st = game.gameScreen.timer.actor;
			st.setGemStashVisible(!st.isGemStashVisible());
		}
	};

	/**
	 * Blinks the trophy by flipping its visibility on each run.
	 */
	private final Runnable TROPHY_FLASH = new Runnable() {
		@Override
		public void run() {
			ScoreTray st = game.gameScreen.timer.actor;
			st.setTrophyVisible(!st.isTrophyVisible());
		}
	};

	/**
	 * Blinks row 1's score actor, which the scoring row points at.
	 */
	private final Runnable SCORE_FLASH = new Runnable() {
		@Override
		public void run() {
			Actor score = game.gameScreen.board.getRow(1).tutorialGetScoreActor();
			score.setVisible(!score.isVisible());
		}
	};

	/**
	 * Makes the clock flash by switching its mode between STOPPED and COUNTDOWN; cleanup later
	 * sets the mode again from reached.
	 */
	private final Runnable CLOCK_FLASH = new Runnable() {
		@Override
		public void run() {
			GameTimer ti = game.gameScreen.timer;
			ti.setTimerMode(ti.getTimerMode() == TimerMode.STOPPED ? TimerMode.COUNTDOWN : TimerMode.STOPPED);
		}
	};

	/**
	 * The guided rows work out to 0, 2, 4, 6, 9, 10, 11 and 12; the onRowStarted cases and the
	 * checks against 12 depend on this order.
	 */
	private static final int ROWS = 25;
	private static final int ROW_WELCOME = 0;
	private static final int ROW_SCORING = 2;
	private static final int ROW_TROPHY = ROW_SCORING + 2;
	private static final int ROW_X2 = ROW_TROPHY + 2;
	private static final int ROW_GET_GEM = ROW_X2 + 3;
	private static final int ROW_SPEND_GEM = ROW_GET_GEM + 1;
	private static final int ROW_START_CLOCK = ROW_SPEND_GEM + 1;
	private static final int ROW_NORMAL_PLAY = ROW_START_CLOCK + 1;

	private int goal;
	/**
	 * Stays -1 until the first row starts, which keeps every check against ROW_SCORING or row 12
	 * false.
	 */
	private int reached = -1;
}
