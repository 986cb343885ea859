package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12/J13: the pause menu from the Back key, the tray's pause button and an app pause; Keep going, Give up on level, Quit game. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {
	/** The tray's clock label (m:ss). */
	private static String clock(GameDriver d) {
		// This returns the first text shaped like m:ss, such as "0:57" or "12:05"; the minutes may
		// have any number of digits.
		for (String t : d.texts()) if (t.matches("\\d+:\\d\\d")) return t;
		throw new AssertionError("no clock in " + d.texts());
	}

	/** The invisible actor over the tray's hourglass, clock and pause button that takes their touches (the tray's last plain actor). */
	private static Actor trayPauseButton(GameDriver d) {
		Actor button = null;
		// The exact class match skips subclasses such as Label and Image. Later children overwrite
		// earlier ones, so the last plain Actor is returned.
		for (Actor a : d.game.gameScreen.timer.actor.getChildren()) if (a.getClass() == Actor.class) button = a;
		return button;
	}

	@Test
	public void keepGoingGiveUpAndQuitFromEachWayOfPausing() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		// Three seconds of play move the clock off its starting value before it is read.
		d.frames(3f);

		String pausedAt = clock(d);
		d.key(Input.Keys.BACK);
		assertSame(d.game.pauseScreen, d.game.getScreen());
		assertTrue(d.texts().containsAll(Arrays.asList("Keep going", "Give up on level", "Quit game")));
		d.game.pauseScreen.enterPauseState(); // a second pause request (as from the other player) changes nothing
		// Five seconds pass while paused; the clock must read the same after Keep going.
		d.frames(5f);
		d.tap("Keep going");
		assertSame(d.game.gameScreen, d.game.getScreen());
		assertEquals(pausedAt, clock(d)); // the clock stood still while paused
		d.frames(3f);
		assertNotEquals(pausedAt, clock(d)); // and runs again

		d.tap(trayPauseButton(d));
		d.frames(1f);
		assertSame(d.game.pauseScreen, d.game.getScreen());
		d.tap("Give up on level");
		d.untilShown("Try Again");
		d.tapButton("Go again");
		assertSame(d.game.gameScreen, d.game.getScreen());

		// An app pause and resume must land on the pause screen, not back in play.
		d.controller.pause(); // the app goes to the background (home button, a call)
		d.controller.resume();
		d.frames(1f);
		assertSame(d.game.pauseScreen, d.game.getScreen());
		d.tap("Quit game");
		d.untilShown("Game Over");
	}
}
