package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.lanlano.gdx.ads.AdServer;
import ca.lanlano.ortho.gameplay.Level;

import com.badlogic.gdx.Input;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the end of a game through SaveScreen (cloud save, the ad's interstitial) back to the title, or on for a diamond. */
@RunWith(RobolectricTestRunner.class)
public class EndOfGameTest {
	private static Snapshot cloudSave() {
		// Opens the cloud save by the name "SaveData", creating it if it does not exist.
		return Games.Snapshots.open(null, "SaveData", true).await().getSnapshot();
	}

	@Test
	public void gameOverSavesToTheCloudShowsAnAdAndReturnsToTheTitle() {
		GameDriver d = GameDriver.launch();
		d.tap(d.image("play-sign-in"));
		d.frames(2f);
		assertTrue(d.game.cloud.isSignedIn());
		d.startNormalGame();
		d.key(Input.Keys.BACK);
		d.tap("Quit game");
		// The time is taken before Game Over, so the save must be stamped no earlier than this.
		long gameOverTime = System.currentTimeMillis();
		d.untilShown("Game Over");

		d.tapButton("To Title Screen");
		assertSame(d.game.saveScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Saving your progress\u2026"));
		// The game's progress (the level instructions seen) is in the cloud before the title shows.
		Snapshot save = cloudSave();
		assertTrue(save.getMetadata().getLastModifiedTimestamp() >= gameOverTime);
		SavedProgressFile f = new SavedProgressFile();
		assertTrue(f.fromBlob(save.getSnapshotContents().readFully()));
		// The level-1 instructions were seen, so the saved tutorial level is 1.
		assertEquals(1, f.tutLev);

		d.frames(2f);
		assertSame(d.game.titleScreen, d.game.getScreen());
		assertTrue(AdServer.getPlatformAdServer().getSecondsSinceLastAd() < 60); // the ad played on the way
		assertEquals(1, d.game.prefs.getInteger("save-count"));
	}

	@Test
	public void continueSpendsADiamondAndRestartsTheLevelFromNothing() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		d.game.diamonds.award(Diamonds.AW_FOUND); // a diamond found in play
		Level level = d.game.session.getCurrentLevel();
		d.game.player.scorePoints(300);
		d.key(Input.Keys.BACK);
		d.tap("Quit game");
		d.untilShown("Game Over");

		d.tapButton("Continue Game\n(1 diamond)");
		// Continuing used up the only diamond.
		assertEquals(0, d.game.diamonds.getCount());
		assertSame(d.game.gameScreen, d.game.getScreen());
		// The same level object is played again, with the score reset and the gems back at their
		// starting count.
		assertSame(level, d.game.session.getCurrentLevel());
		assertEquals(0, d.game.player.getScore());
		assertEquals(2, d.game.player.getGemCount()); // the starting gems
	}
}
