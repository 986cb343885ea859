package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.badlogic.gdx.Input;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Achievements, leaderboards, sign-in and tell a friend through the Play games stand-in. Its
 * scores and saved game are kept for the whole test run, so no test counts on finding them empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesJobsTest {

	private static String nextStartedAction(GameDriver d) {
		// Each call takes the next started activity in order, so the taps and the reads must pair
		// up one for one.
		Intent in = shadowOf(d.activity).getNextStartedActivityForResult().intent;
		return in.getAction();
	}

	private static void tapSignInIcon(GameDriver d, String shown, String after) {
		d.tap(d.image(shown));
		// Once the other icon is shown, the sign-in change has been handled.
		d.until(() -> d.image(after) != null);
	}

	@Test
	public void achievementsAndLeaderboardsOpenThePlayGamesScreens() {
		GameDriver d = GameDriver.launch();
		d.tap("Achievements"); // signs in first
		d.until(() -> d.game.cloud.isSignedIn());
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", nextStartedAction(d));
		d.tap("Leaderboards");
		assertEquals("com.google.android.gms.games.SHOW_ALL_LEADERBOARDS", nextStartedAction(d));
	}

	@Test
	public void aSignInChangeReachesNoListenerOnceItIsCleared() {
		GameDriver d = GameDriver.launch();
		// The change is fired and the listener cleared before any frame runs, so the change must
		// reach nothing.
		d.game.cloud.fireSignInChange();
		d.game.cloud.setSignInListener(null);
		d.frames(0.5f);
		assertFalse(d.game.cloud.isSignedIn());
	}

	@Test
	public void aGameOverScoreIsShownAsAPersonalBest() {
		GameDriver d = GameDriver.launch();
		d.game.prefs.putInteger("tutorial-level", 9); // tutorials done
		d.game.prefs.putBoolean("submitted-to-board-1", true); // an Easy score was sent in an earlier game
		tapSignInIcon(d, "play-sign-in", "play-sign-out");
		d.tap("Play");
		d.tap("Easy");
		d.frames(1f);
		// Higher than any score a test sends, so it is a best whatever the stand-in holds.
		d.game.player.scorePoints(2_000_000_000);
		d.key(Input.Keys.BACK);
		d.frames(0.5f);
		d.tap("Quit game");
		// Waiting for the text leaves time for the score thread to finish.
		d.untilShown("New personal best!"); // the score goes to the leaderboard from a thread of its own
	}

	@Test
	public void signingInLoadsTheSavedGameAndSigningOutShowsTheSignInIconAgain() {
		GameDriver d = GameDriver.launch();
		tapSignInIcon(d, "play-sign-in", "play-sign-out");
		assertTrue(d.game.cloud.isSignedIn());
		d.game.prefs.putInteger("tutorial-level", 9); // progress made while signed in
		d.game.diamonds.setCount(7);
		// The progress is saved to the cloud here, so the cleared preferences below can get it
		// back.
		tapSignInIcon(d, "play-sign-out", "play-sign-in"); // saves to the cloud, then signs out
		assertFalse(d.game.cloud.isSignedIn());

		d.game.prefs.clear(); // another device, after its first start
		d.game.prefs.putInteger("patch", 1);
		tapSignInIcon(d, "play-sign-in", "play-sign-out");
		// The saved game loads in the background after sign-in, so the test waits for its tutorial
		// level.
		d.until(() -> d.game.prefs.getInteger("tutorial-level") == 9);
		assertEquals(7, d.game.diamonds.getCount());
		assertTrue(d.texts().contains("7"));
	}

	@Test
	public void theShareIconStartsAnAppInvite() {
		GameDriver d = GameDriver.launch();
		d.tap(d.image("share"));
		d.frames(0.5f);
		assertEquals("com.google.android.gms.appinvite.SEND_INVITATION", nextStartedAction(d));
	}
}
