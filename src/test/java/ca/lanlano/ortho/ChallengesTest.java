package ca.lanlano.ortho;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.lanlano.ortho.gameplay.Progress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the Timeless challenge plays without a timer; a locked challenge stays locked until its preference is set. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {
	@Test
	public void timelessHasNoClockAndEideticOpensOnlyOnceUnlocked() {
		GameDriver d = GameDriver.launch();
		d.tap("Challenges");
		d.tap("Eidetic Memory");
		// A locked challenge does nothing when tapped: the title screen stays.
		assertSame(d.game.titleScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Timeless")); // still the challenge menu

		d.tap("Timeless");
		assertTrue(d.texts().toString(), d.texts().contains("Play without the pressure of the clock. Board layouts have more constraints, gems take twice as many points to earn, and bonus shop items are more expensive."));
		d.tapButton("Let\u2019s Play!");
		assertSame(d.game.gameScreen, d.game.getScreen());
		d.frames(90f); // longer than any level's clock
		assertSame(d.game.gameScreen, d.game.getScreen());
		assertSame(Progress.PLAYING, d.game.session.getCurrentLevel().getProgress());
		// No label may look like a clock reading such as 1:00.
		for (String t : d.texts()) assertTrue("a clock shows: " + t, !t.matches("\\d+:\\d\\d"));

		d.game.prefs.putBoolean("ch1-unlocked", true); // earned by long play
		// A relaunch keeps the preferences, so the unlock holds in the new start.
		d = d.relaunch();
		d.tap("Challenges");
		d.tap("Eidetic Memory");
		assertSame(d.game.interstitialScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Eidetic Memory"));
	}
}
