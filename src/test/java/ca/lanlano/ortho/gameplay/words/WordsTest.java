/*
 * Two checks on the game's word data, read from the classpath through headless files set once for
 * the class. One test draws many three-letter words and compares the distinct ones with the
 * dictionary's count. The other takes one pass over puzzle seed group 0 and expects no seed twice.
 */
package ca.lanlano.ortho.gameplay.words;

import static org.junit.Assert.assertEquals;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Difficulty;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The dictionary's and the puzzle seeds' draws, which the bonus round and every level rest on. */
public class WordsTest {
	@BeforeClass
	public static void files() {
		Gdx.files = new HeadlessFiles(); // the game's data files, from the classpath
	}

	@Test
	public void everyWordOfALengthCanBePicked() {
		Orthografiend game = new Orthografiend();
		// The fixed seed makes the 12000 draws the same on every run.
		game.mpRandom.setSeed(7);
		Set<String> picked = new HashSet<>();
		for (int i = 0; i < 12000; i++) picked.add(Words.pickWordOfLength(game, 3));
		int count = 0;
		while (Words.dict.find(count, 3) != null) count++;
		assertEquals(count, picked.size());
	}

	@Test
	public void aPassOverASeedGroupServesEverySeed() {
		// The seed count is the file length less 4, divided by 9; a 94-byte file gives 10 seeds.
		int seeds = (int) (Gdx.files.internal("data/group0.pdata").length() - 4) / 9;
		PuzzleFactory factory = new PuzzleFactory();
		Set<String> served = new HashSet<>();
		for (int i = 0; i < seeds; i++) served.add(factory.getPuzzle(Difficulty.HARD, 3, 0).getWord()); // group 0
		assertEquals(seeds, served.size());
	}
}
