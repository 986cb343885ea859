/*
 * Runs title-screen jobs through GameDriver, each test on a fresh launch. The diamond store is
 * checked for its price rules and for Back walking from help to the store to the title. Other
 * tests cover the volume and tutorial settings as stored in Android SharedPreferences, the help
 * topics' Back history, and the exit count that brings up the thank-you screen once. The corners
 * helper taps screen corners in a given order, and only the order 0, 1, 2, 3 opens the debug menu.
 */
package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ca.lanlano.ortho.ui.DiamondBox;
import ca.lanlano.ortho.ui.DiamondStoreScreen;
import ca.lanlano.ortho.ui.HelpScreen;
import ca.lanlano.ortho.ui.ThankYouScreen;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Diamond store, settings, help, exit and the debug menu, run from the title screen. */
@RunWith(RobolectricTestRunner.class)
public class TitleMenuJobsTest {

	@Test
	public void diamondStoreSellsAnUpgradeAndRefusesWhatIsNotForSale() {
		GameDriver d = GameDriver.launch();
		d.game.diamonds.setCount(12); // diamonds a player collects over a few days
		d.tap(d.find(DiamondBox.class));
		d.frames(1f);
		assertTrue(d.game.getScreen() instanceof DiamondStoreScreen);
		// Extra Time II is expected to stay hidden until Extra Time is bought.
		assertFalse("needs Extra Time first", d.texts().contains("Extra Time II"));

		d.tap("Extra Time");
		d.tap("Purchase upgrade");
		// 12 − 7 = 5 diamonds is the price Extra Time is expected to cost.
		assertEquals(7, d.game.diamonds.getCount());
		assertTrue(d.game.diamonds.isPurchased(Upgrade.EXTRA_1S));
		assertTrue(d.texts().contains("Extra Time II"));

		d.tap("Extra Time II"); // costs 10
		// With 7 left against a price of 10, the store shows the shortfall, hides the purchase
		// button and leaves the count and the purchase unchanged.
		assertTrue(d.texts().contains("Not enough diamonds"));
		assertFalse(d.texts().contains("Purchase upgrade"));
		assertEquals(7, d.game.diamonds.getCount());
		assertFalse(d.game.diamonds.isPurchased(Upgrade.EXTRA_2S));

		Screen store = d.game.getScreen();
		d.tap(d.label(d.texts().get(1))); // the instructions, ending "More information on collecting diamonds."
		assertTrue(d.game.getScreen() instanceof HelpScreen);
		assertEquals("Diamonds", d.texts().get(0));
		// The first Back returns to the same store instance, and the second Back leaves the store
		// for the title.
		d.key(Input.Keys.BACK);
		d.frames(1f);
		assertSame(store, d.game.getScreen());
		d.key(Input.Keys.BACK);
		d.frames(1f);
		assertSame(d.game.titleScreen, d.game.getScreen());
	}

	@Test
	public void settingsStoreTheVolumeAndRedoTutorials() {
		GameDriver d = GameDriver.launch();
		d.game.prefs.putInteger("tutorial-level", 7); // a player who finished the tutorials
		d.game.prefs.putBoolean("shown-timeless", true);
		d.tap("Settings & Help");
		Slider volume = d.find(Slider.class);
		// This point is a quarter of the slider's width from its left end, at half its height,
		// converted to stage coordinates, so a tap there should set the value below 0.5.
		Vector2 p = volume.localToStageCoordinates(new Vector2(volume.getWidth() / 4, volume.getHeight() / 2));
		d.tapAt(p.x, p.y);
		d.tap("Redo tutorials");
		d.tap("Back");

		// The Android preferences file is read directly, so the check covers what was actually
		// written rather than the game's in-memory view.
		SharedPreferences stored = d.activity.getSharedPreferences("ca.lanlano.ortho", Context.MODE_PRIVATE);
		assertTrue(volume.getValue() < 0.5f);
		assertEquals(String.valueOf(volume.getValue()), stored.getString("music-volume", null)); // the game keeps text
		// Redo tutorials is expected to reset tutorial-level to -1 and remove shown-timeless.
		assertEquals("-1", stored.getString("tutorial-level", null));
		assertFalse(stored.contains("shown-timeless"));
	}

	@Test
	public void helpOpensEachTopicAndBackWalksTheHistory() {
		GameDriver d = GameDriver.launch();
		d.tap("Settings & Help");
		d.tap("Help & Credits");
		List<?> topics = d.find(List.class);
		String[] titles = {"Story", "Basic play", "Tiles", "Diamonds", "Credits"};
		assertEquals(Arrays.asList(titles), Arrays.asList(topics.getItems().toArray()));
		for (int i = 0; i < titles.length; ++i) {
			// Items are laid out top-down from the list's top edge, so row i's centre is height −
			// (i + 0.5) × itemHeight; for i = 0 that is half an item below the top.
			Vector2 p = topics.localToStageCoordinates(
					new Vector2(topics.getWidth() / 2, topics.getHeight() - (i + 0.5f) * topics.getItemHeight()));
			d.tapAt(p.x, p.y);
			d.frames(0.5f);
			assertTrue(titles[i] + " in " + d.texts(), d.texts().contains(titles[i]));
		}
		// Back walks the pages in reverse, then the base page the history starts with (Story), then leaves.
		for (int i = titles.length - 2; i >= -1; --i) {
			d.key(Input.Keys.BACK);
			d.frames(0.5f);
			// For i = −1 the index clamps to 0, so the fifth Back is still expected to show Story.
			String title = titles[Math.max(i, 0)];
			assertTrue(title + " in " + d.texts(), d.texts().contains(title));
		}
		d.key(Input.Keys.BACK);
		d.frames(0.5f);
		assertSame(d.game.titleScreen, d.game.getScreen());
	}

	@Test
	public void thankYouScreenShowsOnceFromTheThirdExitAfterTheTutorial() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ca.lanlano.ortho", Context.MODE_PRIVATE);
		// Values go in as strings because the game stores text. Each Exit adds one to
		// backout-count, so the counts run 2, 3, 4, and only the exit that makes the count 3 shows
		// the thank-you screen.
		prefs.edit().putString("backout-count", "1").putString("tutorial-level", "7").commit(); // earlier visits
		int[] counts = {2, 3, 4};
		boolean[] thanked = {false, true, false};
		for (int i = 0; i < counts.length; ++i) {
			GameDriver d = GameDriver.launch();
			d.tap("Exit");
			assertEquals(counts[i], d.game.prefs.getInteger("backout-count"));
			assertEquals(thanked[i], d.game.getScreen() instanceof ThankYouScreen);
			if (thanked[i]) {
				// While the thank-you screen is up, the activity is not finishing yet, and Back
				// from that screen finishes it.
				assertFalse(d.activity.isFinishing());
				d.key(Input.Keys.BACK);
				d.frames(1f);
			}
			assertTrue(d.activity.isFinishing());
			// The activity is torn down so the next launch starts fresh, while it keeps the same
			// preferences.
			d.controller.pause().stop().destroy();
		}
	}

	@Test
	public void rateOnTheThankYouScreenOpensTheStorePage() {
		GameDriver d = GameDriver.launch();
		// A count of 2 makes this Exit the one that brings up the thank-you screen.
		d.game.prefs.putInteger("backout-count", 2); // the third exit after the tutorial
		d.game.prefs.putInteger("tutorial-level", 7);
		d.tap("Exit");
		d.tap("Rate in the Play Store");
		Intent store = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=APP_ID_PLACEHOLDER"), store.getData());
	}

	/** Touches the four corners of the title in the order given (0 bottom-right, 1 top-left, 2 bottom-left, 3 top-right). */
	private static void corners(GameDriver d, int... order) {
		float w = d.stage().getWidth(), h = d.stage().getHeight();
		// Each point lies 8 units inside its two edges, and the stage's y axis grows upward, so y
		// = 8 is the bottom edge.
		float[][] at = {{w - 8, 8}, {8, h - 8}, {8, 8}, {w - 8, h - 8}};
		for (int c : order) d.tapAt(at[c][0], at[c][1]);
		d.frames(1f);
	}

	@Test
	public void debugMenuAddsDiamondsFlipsUnlocksAndDumpsSettings() {
		GameDriver d = GameDriver.launch();
		corners(d, 0, 1, 2, 3);
		assertTrue(d.texts().contains("Debug menu"));

		d.tap("+10d");
		// The test expects a fresh launch to start from zero diamonds, so one +10d tap gives
		// exactly 10.
		assertEquals(10, d.game.diamonds.getCount());

		String[] keys = {"hard-unlocked", "ch1-unlocked", "ch2-unlocked", "ch3-unlocked"};
		// The first tap is expected to unlock all four keys and the second to lock them again, so
		// the settings dump below shows them as false.
		for (boolean unlocked : new boolean[] {true, false}) {
			d.tap("(Un)lock all content");
			for (String k : keys) assertEquals(k, unlocked, d.game.prefs.getBoolean(k));
		}

		d.tap("Dump settings");
		d.frames(1f);
		assertSame(d.game.interstitialScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Settings"));
		assertTrue(d.texts().contains("ch1-unlocked: false"));
	}

	@Test
	public void aWrongFourthCornerDoesNotOpenTheDebugMenu() {
		GameDriver d = GameDriver.launch();
		// The fourth tap goes back to corner 0 instead of corner 3, so the menu stays shut and the
		// title menu remains.
		corners(d, 0, 1, 2, 0);
		assertFalse(d.texts().contains("Debug menu"));
		assertTrue(d.texts().contains("Play"));
	}
}
