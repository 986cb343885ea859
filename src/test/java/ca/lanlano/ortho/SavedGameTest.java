package ca.lanlano.ortho;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3/J4: a game left after a level is offered under "Game in progress"; Continue resumes at the right level, "Start a new game" drops the save. */
@RunWith(RobolectricTestRunner.class)
public class SavedGameTest {
	/** From the title: Play → "Continue from last time", then past the level's instructions to the game screen. */
	private static void continueSavedGame(GameDriver d) {
		d.tap("Play");
		assertTrue(d.texts().toString(), d.texts().contains("Game in progress"));
		d.tap("Continue from last time");
		// The level's instructions are not always shown, so Let's Play is tapped only when they
		// are.
		if (d.game.getScreen() != d.game.gameScreen) d.tapButton("Let\u2019s Play!");
		assertSame(d.game.gameScreen, d.game.getScreen());
	}

	@Test
	public void continueResumesAfterAPassOnTheNextLevelAfterAFailOnTheSameAndNewGameDropsTheSave() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		assertTrue(d.texts().contains("Level 1"));
		// Covering the trophy tile ends the level passed (real play to it is slow).
		d.game.session.getCurrentLevel().onTrophyFilled();
		d.untilShown("Level 1 Complete!");

		// Relaunching starts a fresh game object that must find the save.
		d = d.relaunch();
		continueSavedGame(d);
		assertTrue(d.texts().toString(), d.texts().contains("Level 2"));

		d.key(com.badlogic.gdx.Input.Keys.BACK);
		d.tap("Give up on level");
		d.untilShown("Try Again");

		d = d.relaunch();
		continueSavedGame(d);
		// A level given up stays the level to continue from.
		assertTrue(d.texts().toString(), d.texts().contains("Level 2"));

		d = d.relaunch();
		d.tap("Play");
		d.tap("Start a new game");
		d.tap("Normal");
		// Starting a new game removes the saved state.
		assertFalse(d.game.prefs.contains("state-info"));
		assertSame(d.game.gameScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Level 1"));
	}
}
