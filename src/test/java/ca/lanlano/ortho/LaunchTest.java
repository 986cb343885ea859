/*
 * Two Robolectric tests drive the app through GameDriver. The first checks that the title screen
 * is the first screen shown and that its menu lists each expected item. The second starts a normal
 * game and looks in Robolectric's captured log for the analytics start event.
 */
package ca.lanlano.ortho;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void startReachesTheTitleScreenMenu() {
		GameDriver d = GameDriver.launch();
		assertSame(d.game.titleScreen, d.game.getScreen());
		List<String> shown = d.texts();
		System.out.println("Title screen shows: " + shown);
		for (String item : Arrays.asList("Play", "Word of the Day", "Multiplayer", "Challenges",
				"Achievements", "Leaderboards", "Settings & Help", "Exit")) {
			assertTrue(item + " in " + shown, shown.contains(item));
		}
	}

	@Test
	public void aGameStartReachesTheAnalytics() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		boolean tracked = false;
		// Any FlurryAgent log line whose message begins with the logEvent call for "G: Start" sets
		// the flag, and |= keeps it true once one is found.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FlurryAgent")) tracked |= l.msg.startsWith("logEvent(\"G: Start\"");
		assertTrue(tracked);
	}
}
