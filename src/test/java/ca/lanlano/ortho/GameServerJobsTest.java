package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.server.WotDServer;

import com.badlogic.gdx.Input;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Word of the Day and feedback, played against the stand-in of the game's server (reached through the JVM's proxy setting). */
@RunWith(RobolectricTestRunner.class)
public class GameServerJobsTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private WotDServer server;
	private Path root;
	/**
	 * Fixed when the test instance is made; both the served file and the cache check use this
	 * number.
	 */
	private final int day = WotDTime.getCurrentPuzzleNumber();

	@Before
	public void startServer() throws Exception {
		root = folder.getRoot().toPath();
		// Port 0 lets the system pick a free port, which port() then reports.
		server = new WotDServer(0, root);
		// The game's HTTP requests go through this proxy, so they reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		// Cleared so that later tests do not send requests to a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	private void serve(String json) throws Exception {
		// The server looks the level up by today's puzzle number.
		Files.write(root.resolve(day + ".json"), json.getBytes(StandardCharsets.UTF_8));
	}

	/** J15: today's puzzle is fetched, played (row 1 has a fixed solution), scored and cached; a second start the same day needs no server. */
	@Test
	public void wordOfTheDayIsDownloadedPlayedAndCached() throws Exception {
		// TRUE is spelled from the letters of LUCUBRATE on the first row; CUBE is the second row's
		// fixed solution.
		String level = "{\"v\":1,\"name\":\"Test Day\",\"preContent\":\"!!Today\\nMake words.\",\"passContent\":\"$Well done\","
				+ "\"timerMode\":\"COUNTDOWN\",\"timeOnClock\":60,\"rows\":[{\"tiles\":\"__       \",\"swapType\":\"SPECIFIED_WORD\","
				+ "\"swapWord\":\"LUCUBRATE\"},{\"tiles\":\"__       \",\"solution\":\"CUBE\"}]}";
		serve(level);
		GameDriver d = GameDriver.launch();
		d.tap("Word of the Day");
		d.untilShown("Make words.");
		d.tapButton("Play");
		d.until(() -> d.game.getScreen() == d.game.gameScreen && d.game.gameScreen.isPlayerInputEnabled());
		d.type("TRUE");
		d.key(Input.Keys.ENTER);
		// The row moves on as soon as Enter is pressed.
		assertEquals(1, d.game.gameScreen.getCurrentRow());
		d.until(d.game.gameScreen::isPlayerInputEnabled);
		d.type("CUBE");
		d.key(Input.Keys.ENTER);
		assertEquals(Progress.SUCCESS, d.game.session.getCurrentLevel().getProgress()); // the last row ends the level
		d.untilShown("Well done");
		d.untilShown(String.valueOf(d.game.localPlayer.getScore())); // the final score counts up to the player's
		assertEquals(day, d.game.prefs.getInteger("wotd-cache-number", -1));
		// The cache holds exactly the text that was served.
		assertEquals(level, d.game.prefs.getString("wotd-cache-data"));

		d.tapButton("Back to Title Screen");
		d.until(() -> d.game.getScreen() == d.game.titleScreen);
		d.tap("Dismiss"); // the first-diamond box
		// With the server stopped, the second start the same day can only come from the cache.
		server.stop();
		d.tap("Word of the Day");
		d.untilShown("Make words.");
	}

	/** No level on the server: "Can't connect", Back to the title; a newer level format asks for an update; an empty message sends nothing. */
	@Test
	public void missingLevelNewerFormatAndEmptyFeedbackAreRefused() throws Exception {
		GameDriver d = GameDriver.launch();
		d.tap("Word of the Day");
		// No file is served for today, so the download fails.
		d.untilShown("Can\u2019t connect");
		d.key(Input.Keys.BACK);
		d.frames(1f);
		assertSame(d.game.titleScreen, d.game.getScreen());

		// Version 2 is newer than the version 1 level played above.
		serve("{\"v\":2,\"name\":\"Future\"}");
		d.tap("Word of the Day");
		d.untilShown("App update required");
		d.key(Input.Keys.BACK);
		d.frames(1f);

		d.tap("Settings & Help");
		d.tap("Send feedback");
		// A message of spaces only counts as empty.
		d.type("   ");
		d.tapButton("Send");
		assertSame(d.game.titleScreen, d.game.getScreen());
		// Nothing reached the server, so no reports file was written.
		assertFalse(Files.exists(root.resolve(WotDServer.REPORTS)));
	}

	/** J21: feedback from Settings goes back to the title; from the thank-you screen its button exits. */
	@Test
	public void feedbackIsSentAndThanked() throws Exception {
		GameDriver d = GameDriver.launch();
		d.tap("Settings & Help");
		d.tap("Send feedback");
		d.type("Nice game");
		d.tapButton("Send");
		d.untilShown("Feedback Sent");
		// Each report is a reason line and a message line followed by a blank line.
		assertEquals("REASON: GENERIC\nMESSAGE: Nice game\n\n", Files.readString(root.resolve(WotDServer.REPORTS)));
		d.tapButton("To Title Screen");
		d.until(() -> d.game.getScreen() == d.game.titleScreen);

		// A player who reached tutorial level 7 and left twice before gets the thank-you screen on this exit.
		d.game.prefs.putInteger("tutorial-level", 7);
		d.game.prefs.putInteger("backout-count", 2);
		d.tap("Back");
		d.tap("Exit");
		d.tap("Send feedback");
		d.type("Bye");
		d.tapButton("Send");
		d.untilShown("Feedback Sent");
		assertTrue(Files.readString(root.resolve(WotDServer.REPORTS)).endsWith("MESSAGE: Bye\n\n"));
		// The thank-you screen's button finishes the activity instead of going back to the title.
		d.tapButton("Exit");
		assertTrue(d.activity.isFinishing());
	}
}
