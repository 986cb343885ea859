/*
 * Each test launches the game through GameDriver, drives it with taps, keys and frame advances,
 * and checks one outcome on a screen, the board or a callback. The tests share no state, since
 * each builds its own driver. One-element arrays serve as counters and flags that lambdas and
 * anonymous subclasses write and the test then asserts on.
 */
package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.lanlano.gdx.stage2d.actions.EffectManager;
import ca.lanlano.ortho.ui.Menu;
import ca.lanlano.ortho.ui.NetworkActivityScreen;
import ca.lanlano.ortho.ui.TutorialBox;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ui's own rules: surges, menu rows, network retries, chained hints, interstitial music and story paragraphs. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
	@Test
	public void aSurgeCutShortClearsEachCellOnce() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		BoardRow row = d.game.gameScreen.board.getRow(0);
		row.setBonus(4, '=');
		d.game.effects.powerSurgeParticles(4, 0);
		EffectManager.shared.cancelAll(); // the surge ends before its cells' delays are up
		// Cancelling must leave the cell already showing '$'. Half a second of frames later it
		// must still show '$', so nothing left over by the cut-short surge changes it again.
		assertEquals('$', row.getBonus(4));
		d.frames(0.5f);
		assertEquals('$', row.getBonus(4)); // the converted bonus stays
	}

	@Test
	public void pressingAHeadingOrTextRowDoesNothing() {
		GameDriver d = GameDriver.launch();
		Menu menu = new Menu(d.game);
		// There is no assertion, so the test fails only if press() throws on a heading row or a
		// text row.
		menu.addMenuHeading("Heading").press();
		menu.addMenuText("Text").press();
	}

	@Test
	public void aSilentRetryAfterLeavingTheNetworkScreenIsDropped() {
		GameDriver d = GameDriver.launch();
		NetworkActivityScreen screen = d.game.networkScreen;
		// Two runs are expected: one at the start and one for the tapped retry. The failure
		// reported after BACK has returned to the title screen must add none.
		int[] runs = new int[1];
		screen.startNetworkActivity(d.game.titleScreen, () -> runs[0]++);
		screen.networkActivityFailed();
		d.frames(1f);
		d.tap("Try again");
		d.key(Input.Keys.BACK); // while the retried request is pending
		assertSame(d.game.titleScreen, d.game.getScreen());
		screen.resultToString(new NoResponse()); // the retried request gets no response
		screen.networkActivityFailed();
		d.frames(1f);
		assertEquals(2, runs[0]);
	}

	/** A response with no HTTP status, as when the connection breaks. */
	private static final class NoResponse implements Net.HttpResponse {
		public byte[] getResult() { return null; }
		public String getResultAsString() { return null; }
		public InputStream getResultAsStream() { return null; }
		/**
		 * The status is -1, a code no real HTTP reply carries, and every other getter returns
		 * null.
		 */
		public HttpStatus getStatus() { return new HttpStatus(-1); }
		public String getHeader(String name) { return null; }
		public Map<String, List<String>> getHeaders() { return null; }
	}

	@Test
	public void aHintChainedFromATouchWaitsForItsOwnTouch() {
		GameDriver d = GameDriver.launch();
		d.startNormalGame();
		TutorialBox box = d.game.gameScreen.getTutorialBox();
		boolean[] done = new boolean[1];
		// The first hint's callback shows a second hint, and done becomes true only when that
		// second hint is dismissed.
		box.show(null, "One", "first", true, () -> box.show(null, "Two", "second", true, () -> done[0] = true));
		d.tap(box); // during the fade-in
		d.frames(1f);
		// The tap during the fade-in must not also dismiss the chained hint, so a box is still
		// showing after a second of frames. Only the next tap sets done.
		assertTrue(box.isShowing());
		d.tap(box);
		assertTrue(done[0]);
	}

	@Test
	public void anInterstitialFrameUpdatesTheMusicOnce() {
		GameDriver d = GameDriver.launch();
		// With tutorial-level at 0, choosing Play and then Normal leads to the interstitial
		// screen, as the assertion below checks.
		d.game.prefs.putInteger("tutorial-level", 0);
		d.tap("Play");
		d.tap("Normal");
		assertSame(d.game.interstitialScreen, d.game.getScreen());
		int[] updates = new int[1];
		// This subclass counts each update call and then defers to the real Music.
		d.game.music = new Music(d.game) {
			@Override
			public boolean update(float dt) {
				updates[0]++;
				return super.update(dt);
			}
		};
		d.game.interstitialScreen.render(0.02f);
		// One render of 0.02 s must reach update exactly once.
		assertEquals(1, updates[0]);
	}

	@Test
	public void aDoubleTapOnNextShowsTheNextParagraph() {
		GameDriver d = GameDriver.launch();
		d.game.storyScreen.loadStorySection(0, d.game.titleScreen);
		d.game.setScreen(d.game.storyScreen);
		d.frames(1f);
		// The story screen's next and content fields are read by name through GameDriver.field.
		Actor next = (Actor) GameDriver.field(d.game.storyScreen, "next");
		d.tap(next);
		// Two taps in a row on next. After a second of frames, the label must hold the paragraph
		// that begins "For a hundred years".
		d.tap(next);
		d.frames(1f);
		Label content = (Label) GameDriver.field(d.game.storyScreen, "content");
		assertTrue(content.getText().toString().startsWith("For a hundred years"));
	}
}
