package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import ca.lanlano.ortho.gameplay.arcade.AbstractLayoutBuilder;
import ca.lanlano.ortho.gameplay.multiplayer.AIMultiplayerLink;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.MathUtils;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: gem thresholds, the bonus round's scramble, the board's word lengths, saving at a game over, leaving a quick match or losing its room. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void reachingAGemThresholdAwardsItsGem() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		d.game.player.tutorialSet(0, 0);
		// 250 points reach the first gem threshold, which awards exactly one gem.
		d.game.player.scorePoints(250);
		assertEquals(1, d.game.player.getGemCount());
	}

	@Test
	public void aScrambleMoveLandsTheLetterWhereAsked() throws Exception {
		GameDriver d = GameDriver.launch();
		// The picker thread is started through reflection so that its private scramble can be
		// called directly.
		Method start = BonusRoundScreen.class.getDeclaredMethod("startPickerThread");
		start.setAccessible(true);
		start.invoke(d.game.bonusScreen);
		Thread picker = (Thread) GameDriver.field(d.game.bonusScreen, "pickerThread");
		Method scramble = picker.getClass().getDeclaredMethod("scramble", String.class, int.class, int.class);
		scramble.setAccessible(true);
		// Both random sources are seeded so every run draws the same moves.
		d.game.mpRandom.setSeed(1);
		MathUtils.random.setSeed(1);
		// of two letters, either one moved to the other's place swaps them
		for (int i = 0; i < 10; i++) assertEquals("BA", scramble.invoke(picker, "AB", 1, 1));
		// Interrupting the picker stops it from outliving the test.
		picker.interrupt();
	}

	@Test
	public void aBoardNeverAsksForALengthWithNoWords() {
		int[] picked = new int[1];
		AbstractLayoutBuilder builder = new AbstractLayoutBuilder() {
			@Override
			protected void createLayout(Puzzle puzzle, int level) {
				picked[0] = pickColumn(2, 0f, 0f, false); // the shortest remaining length
			}
		};
		// The puzzle offers only four- and five-letter words.
		builder.getTileRow(new Puzzle("STARTLING", new HashSet<>(Arrays.asList("STAR", "START"))), 1, 0);
		assertEquals(3, picked[0]); // four letters: the puzzle has no three-letter word
	}

	@Test
	public void aGameOverWithNoAdDueShowsTheTitleOnlyAfterToTitleScreen() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		d.key(Input.Keys.BACK);
		d.tap("Quit game");
		d.untilShown("Game Over");
		d.tapButton("To Title Screen");
		d.frames(2f); // an ad plays on the way
		assertSame(d.game.titleScreen, d.game.getScreen());

		d = d.reopen(); // the next game over comes within 4 minutes of that ad
		d.startNormalGame();
		d.key(Input.Keys.BACK);
		d.tap("Quit game");
		d.untilShown("Game Over");
		// With no ad due, the interstitial screen stays until To Title Screen is tapped.
		d.frames(3f);
		assertSame(d.game.interstitialScreen, d.game.getScreen());
		d.tapButton("To Title Screen");
		d.frames(2f);
		assertSame(d.game.titleScreen, d.game.getScreen());
	}

	@Test
	public void aQuickMatchLeftGetsNoAiAfterItsWait() {
		GameDriver d = GameDriver.launch();
		d.tap("Multiplayer");
		d.tap("Play Quick Match");
		// The quick match is left after 10 s. The further 40 s go past its 45 s wait, which must
		// bring no AI.
		d.frames(10f);
		d.key(Input.Keys.BACK);
		d.frames(1f);
		assertSame(d.game.titleScreen, d.game.getScreen());
		d.frames(40f);
		assertFalse(d.game.mpLink instanceof AIMultiplayerLink);
	}

	@Test
	public void aQuickMatchWhoseRoomFailedGetsNoAiAfterItsWait() {
		GameDriver d = GameDriver.launch();
		d.tap("Multiplayer");
		d.tap("Play Quick Match");
		d.frames(1f);
		RoomManager rm = d.activity.activeRoomManager;
		rm.onRoomConnected(6, (Room) GameDriver.field(rm, "room")); // the players could not be connected
		// Fifty seconds take the test past the 45 s wait.
		d.frames(50f);
		assertFalse(d.game.mpLink instanceof AIMultiplayerLink);
	}
}
