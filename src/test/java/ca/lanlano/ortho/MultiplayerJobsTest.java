package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.multiplayer.AIMultiplayerLink;
import ca.lanlano.ortho.gameplay.multiplayer.MessageFactory;
import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLink;
import ca.lanlano.ortho.gameplay.words.Words;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * J16 and J17: multiplayer against the AI, and through the Play games stand-in. The AI plays on its
 * own thread in real time, so the local side's turns are played between short real pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerJobsTest {
	private static final String LETS_PLAY = "Let\u2019s Play!";

	@Test
	public void j16PlayAiOpponentTwoRoundsToTheFinalScreen() throws Exception {
		GameDriver d = GameDriver.launch();
		d.tap("Multiplayer");
		d.tap("Play AI opponent");
		// The AI's name is read from the link rather than fixed, so the versus screen is checked
		// against whatever name this match got.
		String ai = d.game.mpLink.remoteInfo.name;
		assertTrue(d.texts().containsAll(Arrays.asList("Me", ai, "VS")));
		d.tapButton(LETS_PLAY);
		// Held locally because the scores are read from this link later, and the game's mpLink is
		// null once the match is left.
		MultiplayerLink link = d.game.mpLink;

		playUntil(d, () -> d.texts().contains("Half-time Results"));
		// the coin toss's seed is the shared random seed (A11)
		assertNotEquals(0, link.getRandomSeed());
		// Round 1 totals are kept because scores carry over: round 2 must end strictly above them
		// for each side.
		int me = link.localPlayer.getScore(), them = link.remotePlayer.getScore();
		assertTrue("both score in round 1: " + me + " " + them, me > 0 && them > 0);
		assertTrue(d.texts().containsAll(Arrays.asList("Me", "" + me, ai, "" + them)));
		d.frames(1);
		d.tapButton("Next Round");

		playUntil(d, () -> d.texts().contains("Round 2 of 2") && d.game.gameScreen.isRoundStarted());
		// round 2 starts like round 1: its referee word, shown on row 0, counts as used (A12)
		String referee = d.game.gameScreen.board.getRow(0).asCharSequence().toString();
		assertTrue(referee, d.game.localPlayer.getUsedWords().contains(referee));

		playUntil(d, () -> d.texts().contains("Final Results"));
		d.frames(3);
		int halfMe = me, halfThem = them;
		me = link.localPlayer.getScore();
		them = link.remotePlayer.getScore();
		assertTrue("both score in round 2: " + me + " " + them, me > halfMe && them > halfThem);
		assertTrue(d.texts().containsAll(Arrays.asList("Me", "" + me, ai, "" + them)));
		// A tie is shown as text. Otherwise the victory or defeat image is picked from the local
		// side's point of view.
		if (me == them) {
			assertTrue(d.texts().contains("A tie!"));
		} else {
			assertNotNull(d.image(me > them ? "victory" : "defeat"));
		}
		d.tapButton("To Title Screen");
		d.frames(2); // by way of the save screen
		assertSame(d.game.titleScreen, d.game.getScreen());
		assertNull(d.game.mpLink);
		// the title-menu AI does not emulate a human, so the match is not counted
		assertFalse(d.game.prefs.contains("mp-total-wins") || d.game.prefs.contains("mp-total-losses")
				|| d.game.prefs.contains("mp-total-draws"));
	}

	@Test
	public void j17QuickMatchSignsInWaitsAndTheAiTakesOver() throws Exception {
		GameDriver d = GameDriver.launch();
		d.tap("Multiplayer");
		assertFalse(d.game.cloud.isSignedIn());
		// signed out, the item signs in through the helper first, then asks for a room
		d.tap("Play Quick Match");
		assertTrue(d.game.cloud.isSignedIn());
		assertSame(d.game.mpConnectScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Wait time is 45 s or less\u2026"));
		assertTrue(d.game.mpLink instanceof AndroidMPLink);

		// The argument is in seconds. After 40 s the wait is still shown; 6 more pass the 45 s
		// limit, and the AI link replaces the room link.
		d.frames(40);
		assertTrue(d.texts().contains("Wait time is 45 s or less\u2026"));
		d.frames(6);
		// This cast fails the test if no AI took over.
		AIMultiplayerLink ai = (AIMultiplayerLink) d.game.mpLink;
		// Unlike the title-menu AI in j16, this one stands in for a human.
		assertTrue(ai.isEmulatingHuman());
		assertNull("the room was left", d.activity.activeRoomManager);
		assertTrue(d.texts().containsAll(Arrays.asList("Player", ai.remoteInfo.name, "VS")));
		d.tapButton(LETS_PLAY);

		// Both sides must have scored, so the quit screen's totals are checked against values the
		// match produced.
		playUntil(d, () -> ai.localPlayer.getScore() > 0 && ai.remotePlayer.getScore() > 0);
		assertTrue(d.texts().contains("Round 1 of 2"));
		d.key(Input.Keys.BACK);
		d.tap("Quit game");
		// Quitting a match leads to the connect screen with the result, not straight to the title.
		assertSame(d.game.mpConnectScreen, d.game.getScreen());
		assertTrue(d.texts().containsAll(Arrays.asList("You quit", "" + ai.localPlayer.getScore(), "" + ai.remotePlayer.getScore())));
		d.tapButton("To Title Screen");
		assertSame(d.game.titleScreen, d.game.getScreen());
		assertNull(d.game.mpLink);
	}

	@Test
	public void j17InviteAndShowInvitationsOpenThePlayGamesScreensWhoseResultsAreAnswered() {
		GameDriver d = GameDriver.launch();
		d.tap("Multiplayer");
		d.tap("Invite a player");
		IntentForResult select = shadowOf(d.activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", select.intent.getAction());
		// the player picks one opponent
		shadowOf(d.activity).receiveResult(select.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Arrays.asList("g_2"))));
		// One frame lets the delivered result reach the game's screen.
		d.frames(1);
		assertSame(d.game.mpConnectScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Sending invitation\u2026"));
		// an invited game waits for its player: no AI takes over after the quick match's 45 s
		d.frames(46);
		assertTrue(d.texts().contains("Sending invitation\u2026"));
		assertTrue(d.game.mpLink instanceof AndroidMPLink);
		// nobody answers; back on the title the link leaves its room
		d.key(Input.Keys.BACK);
		d.frames(1);
		assertSame(d.game.titleScreen, d.game.getScreen());
		// A null room manager means the room was left.
		assertNull(d.activity.activeRoomManager);

		d.tap("Multiplayer");
		d.tap("Show invitations");
		IntentForResult inbox = shadowOf(d.activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SHOW_INVITATIONS", inbox.intent.getAction());
		// the player accepts an invitation from the inbox
		shadowOf(d.activity).receiveResult(inbox.intent, Activity.RESULT_OK,
				new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new StubInvitation("i_1")));
		d.frames(1);
		assertSame(d.game.mpConnectScreen, d.game.getScreen());
		assertTrue(d.texts().contains("Accepting invitation\u2026"));
		assertTrue(d.activity.activeRoomManager != null);
	}

	@Test
	public void aCoinTossFromAnOlderAppCancelsTheMatch() {
		GameDriver d = GameDriver.launch();
		d.tap("Multiplayer");
		d.tap("Play AI opponent");
		// the opponent's toss, sent by an app whose toss message has version 2, arrives first
		byte[] toss = MessageFactory.getCoinTossMessage(d.game).getPacketData().clone();
		// Byte 1 carries the toss message's version, so writing 2 makes this copy read as the
		// older app's toss.
		toss[1] = 2;
		// It is delivered before Let's Play, so the version mismatch is met as soon as the match
		// starts.
		d.game.mpLink.receiveMessage(toss);
		d.tapButton(LETS_PLAY);
		assertSame(d.game.mpConnectScreen, d.game.getScreen());
		assertTrue(d.texts().containsAll(Arrays.asList("Opponent must update app", "To Title Screen")));
		// A cancelled match never creates a session.
		assertNull(d.game.session);
	}

	/**
	 * Plays the local side's turns until the condition holds: on each of its rows it taps the tiles
	 * of an unused puzzle word that fits the row, then submit; the AI's thread plays its own turns.
	 */
	private static void playUntil(GameDriver d, BooleanSupplier done) throws InterruptedException {
		// This is a real-time cap of five minutes, since the AI plays on its own thread at
		// wall-clock speed.
		long giveUp = System.currentTimeMillis() + 300_000;
		// These hold the last row and level played, so each row is filled once even while its turn
		// still shows as enabled. The starting values -1 and null match no real row or level.
		int playedRow = -1;
		Level playedLevel = null;
		while (!done.getAsBoolean()) {
			assertTrue("stuck on " + d.game.getScreen() + " " + d.texts(), System.currentTimeMillis() < giveUp);
			GameScreen gs = d.game.gameScreen;
			if (d.game.getScreen() == gs && gs.isRoundStarted() && gs.isLocalPlayersTurn() && gs.isPlayerInputEnabled()
					&& d.game.session.getCurrentLevel().getProgress() == Progress.PLAYING
					&& (gs.getCurrentRow() != playedRow || d.game.session.getCurrentLevel() != playedLevel)) {
				playedRow = gs.getCurrentRow();
				playedLevel = d.game.session.getCurrentLevel();
				// With no fitting word nothing is tapped and the row is not tried again; the loop
				// just waits for the turn to move on.
				String word = fittingWord(d.game, gs.board.getRow(playedRow));
				if (word != null) {
					// Each letter taps an available tile of that letter, so a repeated letter uses
					// a different tile each time.
					for (char c : word.toCharArray()) d.tap(gs.tray.getLetterTile(gs.tray.findAvailableLetterTile(c)));
					d.tap(gs.tray.getChildren().get(1)); // the submit button
				}
			}
			// The real sleep gives the AI thread time to play. The frames advance the game by the
			// same 0.05 s.
			Thread.sleep(50);
			d.frames(0.05f);
		}
	}

	/** An unused puzzle word allowed in multiplayer that stays inside the row's walls, covers its minimum length and matches its fixed letters. */
	private static String fittingWord(Orthografiend game, BoardRow row) {
		next:
		for (String w : game.session.getCurrentLevel().getPuzzle().getSolutions()) {
			// Used words are skipped, and so is any word with a nonzero rarity in Words.noRobots.
			if (game.localPlayer.getUsedWords().contains(w) || Words.noRobots.getWordRarity(w) > 0) continue;
			// Every row is checked across 9 columns, including those past the word's end.
			for (int c = 0; c < 9; c++) {
				char b = row.getBonus(c);
				boolean covered = c < w.length();
				// A covered column rejects '#', any lowercase mark, or an uppercase letter that
				// differs from the word's letter. An uncovered '_' rejects a word too short to
				// reach it. For example, with 'A' in column 0 and '_' in column 3, "ART" fails and
				// "ARTS" can fit.
				if (covered && (b == '#' || b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' && b != w.charAt(c)) || !covered && b == '_') {
					continue next;
				}
			}
			return w;
		}
		return null;
	}

	/** An invitation as the inbox screen hands it back. */
	private static final class StubInvitation implements Invitation {
		private final String id;

		StubInvitation(String id) {
			this.id = id;
		}

		@Override
		public String getInvitationId() {
			return id;
		}

		@Override
		public Participant getInviter() {
			return null;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the id is written, as it is the one field this stub holds.
			dest.writeString(id);
		}
	}
}
