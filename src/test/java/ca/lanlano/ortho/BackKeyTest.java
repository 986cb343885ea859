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
		d.game.prefs.putInteger("tutorial-level", 0); // the tutorial was played in an earlier game
		d.tap("Play");
		back(d);
		assertTrue(d.texts().contains("Multiplayer")); // a menu goes back to the main menu

		d.tap("Play");
		d.tap("Normal");
		assertSame(d.game.interstitialScreen, d.game.getScreen());
		back(d);
		assertSame(d.game.gameScreen, d.game.getScreen()); // instructions before the game: next
		back(d);
		assertSame(d.game.pauseScreen, d.game.getScreen()); // the game: pause
		back(d);
		assertSame(d.game.pauseScreen, d.game.getScreen()); // the pause menu keeps it

		d.tap("Quit game");
		d.untilShown("Game Over");
		back(d);
		assertSame(d.game.saveScreen, d.game.getScreen()); // an interstitial leading to the title: save
		d.key(Input.Keys.BACK);
		assertSame(d.game.saveScreen, d.game.getScreen()); // saving swallows it
		d.frames(2f);
		assertSame(d.game.titleScreen, d.game.getScreen());
		back(d);
		assertTrue(d.texts().contains("Multiplayer"));
		back(d);
		assertTrue(d.activity.isFinishing()); // the main menu: exit
	}

	private static void back(GameDriver d) {
		d.key(Input.Keys.BACK);
		d.frames(1f);
	}
}
