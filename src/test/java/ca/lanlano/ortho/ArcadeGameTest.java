package ca.lanlano.ortho;

import static ca.lanlano.ortho.GameDriver.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.gameplay.arcade.SaveData;
import ca.lanlano.ortho.gameplay.arcade.TutorialLevel;
import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.gameplay.words.Words;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The arcade game from the title screen to the end of a level, played through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeGameTest {

	@Test
	public void firstGameRunsTheTutorial() {
		GameDriver d = GameDriver.launch();
		d.tap("Play");
		d.tap("Normal");
		assertEquals("NORMAL", d.game.prefs.getString("difficulty", null));
		assertSame(d.game.storyScreen, d.game.getScreen());
		assertTrue(d.texts().toString(), d.texts().get(0).startsWith("Deep under the town"));
		// Each tap on next moves the story on; the loop ends once any other screen shows.
		while (d.game.getScreen() == d.game.storyScreen) {
			d.tap((Actor) field(d.game.storyScreen, "next"));
			d.frames(1f);
		}
		assertSame(d.game.interstitialScreen, d.game.getScreen());
		assertEquals("How to Play", d.texts().get(0));
		next(d);
		assertSame(d.game.gameScreen, d.game.getScreen());
		assertEquals(TutorialLevel.class, d.game.session.getCurrentLevel().getClass());
		assertTrue(d.texts().contains("Tutorial"));
	}

	@Test
	public void tilesBuildWordsThatScoreOrAreRefused() {
		GameScreen gs = startLevel1();
		// The tray's labels are read through their fields because their text changes and cannot be
		// looked up by a fixed caption.
		Label time = (Label) field(gs.timer.actor, "time");
		Label trophy = (Label) field(gs.timer.actor, "trophyLabel");
		Label score = (Label) field(gs.timer.actor, "score");
		String startTime = time.getText().toString(), goal = trophy.getText().toString();
		assertEquals("1:00", startTime); // Normal, level 1
		Puzzle puzzle = (Puzzle) field(gs, "puzzle");

		// letters of the puzzle that make no word: the tray lends its tiles, then they are refused
		String nonWord = null;
		// The search starts at four letters, since a row needs three or more, and reverses a
		// prefix of the puzzle word so that every letter is on the tray; it grows until the result
		// is not a dictionary word.
		for (int n = 4; nonWord == null; n++) {
			String s = new StringBuilder(puzzle.getWord().substring(0, n)).reverse().toString();
			if (!Words.dict.contains(s)) nonWord = s;
		}
		spell(d, nonWord);
		// A refused word still fills row 0 and holds its tiles until it is submitted.
		assertEquals(nonWord, gs.board.getRow(0).asCharSequence().toString());
		assertEquals(nonWord.length(), usedTiles(gs));
		submit(d);
		assertEquals(0, usedTiles(gs));
		// two letters are refused as too short: the row's first two cells ask for three or more
		spell(d, puzzle.getWord().substring(0, 2));
		submit(d);
		assertTrue(d.texts().contains("Too short"));
		// Neither refusal moves to the next row or scores anything.
		assertEquals(0, gs.getCurrentRow());
		assertEquals(0, d.game.player.getScore());

		// a dictionary word scores: the score goes up and the trophy's remaining points go down
		String word = playWord(d);
		assertEquals(1, gs.getCurrentRow());
		// A word's points are counted in over frames, so the score is read only after two seconds.
		d.frames(2f);
		int points = d.game.player.getScore();
		assertTrue(word + " scored " + points, points > 0);
		assertEquals(String.valueOf(points), score.getText().toString());
		// The trophy label shows the points still needed, so it drops by exactly the points
		// scored.
		assertEquals(Integer.parseInt(goal) - points, Integer.parseInt(trophy.getText().toString()));
		assertNotEquals(startTime, time.getText().toString());
	}

	@Test
	public void failedLevelIsRetriedAndPassedLevelLeadsOn() {
		GameScreen gs = startLevel1();
		// 75 s is longer than the 60-second clock shown at the start.
		d.frames(75f); // the clock runs out
		d.until(() -> d.game.getScreen() == d.game.interstitialScreen);
		assertEquals("Try Again", d.texts().get(0));
		assertTrue(d.texts().contains("Go again"));
		// The failed level took one of the two starting gems.
		assertEquals(1, d.game.player.getGemCount());
		next(d);
		assertSame(gs, d.game.getScreen());
		assertTrue(d.texts().contains("Level 1"));

		passLevel();
		assertEquals("Level 1 Complete!", d.texts().get(0));
		assertEquals(d.texts().toString(), 4, d.texts().size()); // a tip (heading and text) above the button
		next(d);
		assertTrue(d.texts().contains("Let\u2019s Play!")); // the level's instructions
		next(d);
		assertSame(gs, d.game.getScreen());
		assertTrue(d.texts().contains("Level 2"));
	}

	@Test
	public void lastGemLostEndsTheGameAndTheTitleTellsOfTheUnlock() {
		d = GameDriver.launch();
		saveGame(8, 0, 1000); // a game left at level 8 with no gems, as long play leaves one
		d.tap("Play");
		d.tap("Continue from last time");
		assertTrue(d.texts().contains("Level 8"));
		passLevel();
		// Passing level 8 sets the unlock preference before the bonus round.
		assertTrue(d.game.prefs.getBoolean("ch1-unlocked", false));
		assertSame(d.game.bonusScreen, d.game.getScreen());
		// The bonus round's tiles must exist before its clock is let run.
		d.until(() -> field(d.game.bonusScreen, "letters") != null);
		d.frames(55f); // the bonus round runs out
		assertEquals("Level 8 Complete!", d.texts().get(0));
		assertTrue(d.texts().toString(), d.texts().contains("New challenge unlocked!"));
		next(d);
		assertTrue(d.texts().toString(), d.texts().contains("Level 9"));
		int score = d.game.player.getScore();
		int gems = d.game.player.getGemCount();
		assertTrue(gems > 0); // a gem for each 250 points on the way

		// The loop runs gems plus one times: each run of the clock costs a gem, and the run with
		// no gem left ends the game. The first pass has no Try Again screen to dismiss.
		for (int lost = 0; lost <= gems; lost++) { // the clock runs out again and again
			if (lost > 0) {
				assertEquals("Try Again", d.texts().get(0));
				next(d);
			}
			d.frames(80f);
			d.until(() -> d.game.getScreen() == d.game.interstitialScreen);
		}
		d.frames(3f);
		assertEquals("Game Over", d.texts().get(0));
		assertTrue(d.texts().contains("Final Score"));
		assertTrue(d.texts().toString(), d.texts().contains(String.valueOf(score)));
		// The end of the game removes the saved state, so it cannot be continued.
		assertEquals(null, d.game.prefs.getString("state-info", null));
		next(d);
		d.until(() -> d.game.getScreen() == d.game.titleScreen);
		d.frames(1f);
		assertTrue(d.texts().toString(), d.texts().contains("New challenge!"));
	}

	@Test
	public void passingLevel2StartsTheBonusRound() {
		d = GameDriver.launch();
		// The count is set to exactly the cost, so the purchase can go through from any starting
		// count.
		d.game.diamonds.setCount(Upgrade.BOOST.getCost());
		d.game.diamonds.purchase(Upgrade.BOOST); // the emergency generator, bought in the diamond store
		saveGame(2, 0, 0); // a game left at level 2
		d.tap("Play");
		d.tap("Continue from last time");
		passLevel();
		assertSame(d.game.bonusScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Drag letters to unscramble words"));
		d.until(() -> field(d.game.bonusScreen, "letters") != null);
		d.frames(1f); // the tiles turn over
		int score = d.game.player.getScore();
		unscramble();
		// The unscrambled word in the bonus round is worth 10 points here.
		assertEquals(score + 10, d.game.player.getScore());
		assertTrue(d.texts().contains("+10 points"));

		d.game.player.spendGems(d.game.player.getGemCount()); // a player with no gem left
		// The clock is paused while a word is scored; 55 s only counts once it runs again.
		d.until(() -> !d.game.bonusScreen.timer.isPaused());
		d.frames(55f); // the bonus round runs out
		assertSame(d.game.interstitialScreen, d.game.getScreen());
		assertEquals("Level 2 Complete!", d.texts().get(0));
		// the level's generator is for the level's clock, not the bonus round's
		assertTrue(d.game.player.isEmergencyBoostAvailable());
	}

	/**
	 * Set by each test or by startLevel1, and shared with the helpers below.
	 */
	private GameDriver d;

	/** Drags the bonus round's tiles, left to right, into a dictionary word, until it scores. */
	private void unscramble() {
		LetterTile[] tiles = (LetterTile[]) field(d.game.bonusScreen, "letters"); // kept in order on screen
		String word = anagram("", letters(tiles));
		int score = d.game.player.getScore();
		// The loop stops as soon as the score changes, which can happen before the whole word is
		// placed. If it never changes, i runs past the word and charAt throws.
		for (int i = 0; d.game.player.getScore() == score; i++) {
			// The search for the i-th letter starts at i because the letters before it are already
			// placed. The letters are read again after every drag.
			int j = letters(tiles).indexOf(word.charAt(i), i);
			if (j > i) {
				d.drag(tiles[j], i - j, 0);
				d.frames(0.5f);
			}
		}
	}

	private static String letters(LetterTile[] tiles) {
		StringBuilder b = new StringBuilder();
		for (LetterTile t : tiles) b.append(t.getLetter());
		return b.toString();
	}

	/**
	 * Tries every ordering of all the letters and returns the first that is a dictionary word, or
	 * null when none is. Six letters give 720 orderings.
	 */
	private static String anagram(String head, String rest) {
		if (rest.isEmpty()) return Words.dict.contains(head) ? head : null;
		for (int i = 0; i < rest.length(); i++) {
			String w = anagram(head + rest.charAt(i), rest.substring(0, i) + rest.substring(i + 1));
			if (w != null) return w;
		}
		return null;
	}

	/** Stores a saved standard game on Easy at the start of the given level; its and the next level's instructions were seen. */
	private void saveGame(int level, int gems, int score) {
		SaveData save = new SaveData();
		save.variant = Variant.STANDARD;
		save.diff = Difficulty.EASY;
		save.level = level;
		save.gems = gems;
		save.score = score;
		save.battery = 60000;
		save.avail1 = true; // the emergency generator is unused
		save.obfuscate();
		d.game.prefs.putString("state-info", new Json(JsonWriter.OutputType.javascript).toJson(save, SaveData.class));
		d.game.prefs.putInteger("tutorial-level", level + 1);
	}

	@Test
	public void theGemTouchDemoShowsAgainAfterItWasHidden() {
		ScoreTray tray = startLevel1().timer.actor;
		tray.setGemTouchDemoVisible(true);
		d.frames(0.5f);
		// Hiding the demo and showing it again at once must leave it visible after its animations
		// have run.
		tray.setGemTouchDemoVisible(false);
		tray.setGemTouchDemoVisible(true);
		d.frames(2f);
		assertTrue(tray.isGemTouchDemoVisible());
	}

	/** Plays words until the trophy fills and the level's end shows. */
	private void passLevel() {
		Level level = d.game.session.getCurrentLevel(); // the session moves on to the next level once this one ends
		while (true) {
			// the tray is away while a new puzzle comes in, and a word's points are counted in over frames
			d.until(() -> level.getProgress() != Progress.PLAYING || d.game.gameScreen.isPlayerInputEnabled());
			if (level.getProgress() != Progress.PLAYING) break;
			playWord(d);
		}
		// Once the level ends, this waits until the game screen gives way to the next one.
		d.until(() -> d.game.getScreen() != d.game.gameScreen);
	}

	/** Starts a Normal game after the tutorial was done and returns the game screen once it takes the player's input. */
	private GameScreen startLevel1() {
		d = GameDriver.launch();
		d.startNormalGame();
		d.until(d.game.gameScreen::isPlayerInputEnabled);
		return d.game.gameScreen;
	}

	/** Taps the interstitial's Next button. */
	private static void next(GameDriver d) {
		d.tap((Actor) field(d.game.interstitialScreen, "nextButton"));
		d.frames(1f);
	}

	private static void spell(GameDriver d, String word) {
		LetterTray tray = d.game.gameScreen.tray;
		for (char c : word.toCharArray()) d.tap(tray.getLetterTile(tray.findAvailableLetterTile(c)));
	}

	private static int usedTiles(GameScreen gs) {
		int n = 0;
		// The tray has nine tiles; hidden tiles are not counted even if they are marked as used.
		for (int i = 0; i < 9; i++) if (gs.tray.getLetterTile(i).isVisible() && gs.tray.getLetterTile(i).isLetterUsed()) n++;
		return n;
	}

	/** Plays the longest solution of the puzzle that the current row takes; returns it. */
	private static String playWord(GameDriver d) {
		GameScreen gs = d.game.gameScreen;
		List<String> words = new ArrayList<>(((Puzzle) field(gs, "puzzle")).getSolutions());
		// Longest first; a shorter solution is tried only when the row refuses the longer ones.
		words.sort((a, b) -> b.length() - a.length());
		int row = gs.getCurrentRow();
		for (String w : words) {
			spell(d, w);
			d.tap((Actor) field(gs.tray, "submit")); // a refused word gives its tiles back at once
			if (gs.getCurrentRow() != row) {
				d.frames(0.3f);
				return w;
			}
		}
		// No solution of the puzzle was accepted by the current row.
		throw new AssertionError("no word of " + field(gs, "puzzle") + " fits row " + row);
	}

	private static void submit(GameDriver d) {
		d.tap((Actor) field(d.game.gameScreen.tray, "submit"));
		d.frames(0.3f);
	}
}
