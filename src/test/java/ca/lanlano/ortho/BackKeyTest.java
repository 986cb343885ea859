package ca.lanlano.ortho;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: Back on each screen from the title through a game to game over and back does what that screen's overrideBackKey says. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
	@Test
	public void backOnEachScreenOfAnArcadeGame() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		back(d);
		assertSame(d.game.pauseScreen, d.game.getScreen()); // the game: pause
		back(d);
		assertSame(d.game.pauseScreen, d.game.getScreen()); // the pause menu keeps it
		d.tap("Give up on level");
		d.untilShown("Try Again");
		back(d);
		assertSame(d.game.gameScreen, d.game.getScreen()); // an interstitial before the game: next

		// Back from the game opens the pause menu, where Quit game is.
		back(d);
		d.tap("Quit game");
		d.untilShown("Game Over");
		back(d);
		assertSame(d.game.saveScreen, d.game.getScreen()); // an interstitial leading to the title: save
		// No frames pass here, so the save screen is checked at once, while saving is still going
		// on.
		d.key(Input.Keys.BACK);
		assertSame(d.game.saveScreen, d.game.getScreen()); // saving swallows it
		// Saving finishes within two seconds and moves on to the title.
		d.frames(2f);
		assertSame(d.game.titleScreen, d.game.getScreen());
		back(d);
		assertTrue(d.texts().contains("Multiplayer")); // a menu goes back to the main menu
		back(d);
		assertTrue(d.activity.isFinishing()); // the main menu: exit
	}

	private static void back(GameDriver d) {
		d.key(Input.Keys.BACK);
		d.frames(1f);
	}
}
