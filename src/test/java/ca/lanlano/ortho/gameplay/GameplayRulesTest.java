/*
 * Each test builds game objects directly, without launching the app, and checks one rule on what
 * they return or report. The @Before step points Gdx.files at the headless classpath files before
 * every test. The board-parameter test replaces Gdx.files and Gdx.app with proxies, and the next
 * test's @Before restores Gdx.files. Overridden hooks record what they receive in one-element
 * arrays.
 */
package ca.lanlano.ortho.gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.arcade.AbstractLayoutBuilder;
import ca.lanlano.ortho.gameplay.arcade.ArcadeLayoutBuilder;
import ca.lanlano.ortho.gameplay.arcade.BoardLayoutParameters;
import ca.lanlano.ortho.gameplay.bonus.AbstractWordBonus;
import ca.lanlano.ortho.gameplay.multiplayer.GiveUpMessage;
import ca.lanlano.ortho.gameplay.multiplayer.MessageFactory;
import ca.lanlano.ortho.gameplay.multiplayer.TextMessage;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the levels, boards, bonuses and multiplayer messages, each on plain input. */
public class GameplayRulesTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; only the board-parameter
	 * test writes to it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void files() {
		Gdx.files = new HeadlessFiles(); // the game's data files, from the classpath
	}

	@Test
	public void aClonedLevelHasRowsOfItsOwn() {
		LevelProperties level = new LevelProperties();
		level.rows = new RowLayout[] {new RowLayout()};
		LevelProperties copy = level.clone();
		copy.rows[0] = null;
		// Changing a slot in the clone must leave the original's slot set, so the two rows arrays
		// must be distinct.
		assertNotSame(level.rows, copy.rows);
		assertTrue(level.rows[0] != null);
	}

	@Test
	public void aTreasureLetterIsOneTheSolutionsHaveThere() {
		Puzzle puzzle = new Puzzle("PARSONAGE", 3);
		ArcadeLayoutBuilder builder = new ArcadeLayoutBuilder(Variant.STANDARD, Difficulty.NORMAL);
		// The test covers levels 7 to 20, 50 rows each, and columns 2 to 8. Every tile that is a
		// letter A to Z must equal the letter that some solution has at that same index.
		for (int level = 7; level <= 20; level++) {
			for (int row = 0; row < 50; row++) {
				char[] tiles = builder.getTileRow(puzzle, level, row);
				for (int c = 2; c < 9; c++) {
					if (tiles[c] < 'A' || tiles[c] > 'Z') continue;
					boolean fits = false;
					// The length check keeps a short solution from being indexed past its end.
					for (String s : puzzle.getSolutions()) fits |= s.length() > c && s.charAt(c) == tiles[c];
					assertTrue("level " + level + " row " + row + ": " + new String(tiles), fits);
				}
			}
		}
	}

	@Test
	public void aClearedRowNoLongerCountsItsBonuses() {
		int[] count = new int[1];
		// createLayout runs inside getTileRow. It places a '2' with set(5, 4, '2'), clears row 5
		// and records the '2' count at that moment, which must be 0.
		new AbstractLayoutBuilder() {
			@Override
			protected void createLayout(Puzzle puzzle, int level) {
				set(5, 4, '2');
				clearRow(5);
				count[0] = getBonusCount('2');
			}
		}.getTileRow(new Puzzle("STARTLING", new HashSet<>(Arrays.asList("STAR", "START"))), 1, 0);
		assertEquals(0, count[0]);
	}

	@Test
	public void boardParametersWithoutTimePatternsLoadAndAnEmptyFileGivesNull() throws Exception {
		File dir = tmp.getRoot();
		tmp.newFolder("boards");
		// "plain" holds only timeColDrift and no timePats. "empty" is a zero-length file.
		Files.writeString(new File(dir, "boards/plain.bparam").toPath(), "{\"timeColDrift\":0.1}");
		Files.writeString(new File(dir, "boards/empty.bparam").toPath(), "");
		// The proxy answers every call with a FileHandle for its first argument resolved under the
		// temp folder, so load reads the two files written above.
		Gdx.files = (com.badlogic.gdx.Files) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {com.badlogic.gdx.Files.class},
				(p, m, a) -> new FileHandle(new File(dir, (String) a[0])));
		Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class}, (p, m, a) -> null);
		assertNull(BoardLayoutParameters.load("plain").timePats);
		// A file without time patterns loads with timePats null, while an empty file yields null
		// itself.
		assertNull(BoardLayoutParameters.load("empty"));
	}

	@Test
	public void aStaircaseEndingOnFiveLettersScoresOnePoint() {
		Orthografiend game = new Orthografiend();
		int[] scored = new int[1];
		// This PlayerState only keeps the points of the latest word bonus it is given.
		game.player = new PlayerState(game) {
			@Override
			public void scoreWordBonus(String message, int points) {
				scored[0] = points;
			}
		};
		AbstractWordBonus staircase = new AbstractWordBonus.ZigguratBonus(game);
		staircase.onRoundStarted();
		// ART, STAR and START each grow by one letter and end on five letters. Each word that
		// passes test is applied, and the last award recorded must be 1 point.
		for (String word : new String[] {"ART", "STAR", "START"}) {
			if (staircase.test(null, word, null, 0)) staircase.apply();
		}
		assertEquals(1, scored[0]);
	}

	@Test
	public void aGiveUpMessageWithNoDataIsInvalid() {
		// A freshly constructed message, with no data filled in, must report itself invalid.
		assertFalse(new GiveUpMessage().isValid());
	}

	@Test
	public void aTextOf130CharactersArrivesWhole() {
		// Thirteen letters repeated 10 times make 130 characters. The packet must decode back into
		// a TextMessage with the same text.
		String text = "ABCDEFGHIJKLM".repeat(10);
		byte[] packet = MessageFactory.getTextMessage(text).getPacketData();
		assertEquals(text, ((TextMessage) MessageFactory.fromPacketData(packet)).getText());
	}
}
