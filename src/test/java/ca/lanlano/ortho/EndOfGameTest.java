package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.lanlano.gdx.ads.AdServer;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the end of a game through SaveScreen (cloud save, the ad's interstitial) back to the title. */
@RunWith(RobolectricTestRunner.class)
public class EndOfGameTest {
	/** The image on the title showing this atlas region. */
	private static Image image(Group g, Object region) {
		for (Actor a : g.getChildren()) {
			if (a instanceof Image && ((Image) a).getDrawable() instanceof TextureRegionDrawable
					&& ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion() == region) return (Image) a;
			if (a instanceof Group && image((Group) a, region) != null) return image((Group) a, region);
		}
		return null;
	}

	private static Snapshot cloudSave() {
		return Games.Snapshots.open(null, "SaveData", true).await().getSnapshot();
	}

	@Test
	public void gameOverSavesToTheCloudShowsAnAdAndReturnsToTheTitle() {
		GameDriver d = GameDriver.launch();
		d.game.prefs.putInteger("tutorial-level", 0); // the tutorial was played in an earlier game
		d.tap(image(d.stage().getRoot(), d.game.textures.byName("play-sign-in")));
		d.frames(2f);
		assertTrue(d.game.cloud.isSignedIn());
		d.tap("Play");
		d.tap("Normal");
		d.tapButton("Let\u2019s Play!");
		d.key(Input.Keys.BACK);
		d.tap("Quit game");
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
		assertEquals(1, f.tutLev);

		d.frames(2f);
		assertSame(d.game.titleScreen, d.game.getScreen());
		assertTrue(AdServer.getPlatformAdServer().getSecondsSinceLastAd() < 60); // the ad played on the way
		assertEquals(1, d.game.prefs.getInteger("save-count"));
	}
}
