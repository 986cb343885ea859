package ca.lanlano.ortho.gameplay;

import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.words.EditDistanceMeasurer;
import ca.lanlano.ortho.gameplay.words.PackedTernaryTree;
import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.gameplay.words.Words;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * A row solver picks the solution to a row given a list of candidate solutions.
 * Each candidate is assigned a point value based on its score in the game, and
 * the subclass decides which of the candidates to choose.
 */
public abstract class RowSolver {

	/**
	 * Create a new row solver that rejects NoRobots words and prioritizes
	 * bonus tiles.
	 */
	public RowSolver() {
	}

	/**
	 * Create a new row solver. If {@code rejectNoRobots} is set to
	 * {@code true}, then words in the NoRobots word list are treated as
	 * illegal words for the purposes of solving the row. If
	 * {@code prioritizeBonuses} is {@code true}, then the solve methods will
	 * try to find a solution that includes bonus tiles before searching for any
	 * solution.
	 *
	 * @param rejectNoRobots
	 * treat NoRobots words as illegal for solutions?
	 * @param prioritizeBonuses
	 * attempt to use bonus tiles in a word?
	 */
	public RowSolver(boolean rejectNoRobots, boolean prioritizeBonuses) {
		this.rejectNoRobots = rejectNoRobots;
		this.prioritizeBonuses = prioritizeBonuses;
	}

	private boolean rejectNoRobots = true;

	/**
	 * Returns {@code true} if the row solver will refuse to select a word from
	 * the NoRobots word list while trying to solve a row.
	 *
	 * @return {@code true} if NoRobots words are treated as illegal solutions
	 */
	public boolean isNoRobotsWordRejected() {
		return rejectNoRobots;
	}

	/**
	 * Controls whether the solver will refuse to select a word from the NoRobots
	 * word list while trying to solve a row.
	 *
	 * @param rejectNoRobots
	 * if {@code true} then NoRobots words are treated as illegal solutions
	 */
	public void setNoRobotsWordRejected(boolean rejectNoRobots) {
		this.rejectNoRobots = rejectNoRobots;
	}
	private boolean prioritizeBonuses = true;

	/**
	 * Returns {@code true} if the row solver will try to find a solution using
	 * bonus tiles before looking for a more general solution.
	 *
	 * @return {@code true} if the solver prioritizes using bonus tiles
	 */
	public boolean isPrioritizeBonuses() {
		return prioritizeBonuses;
	}

	/**
	 * Controls whether the solver will try to find a solution using bonus tiles
	 * before looking for a more general solution.
	 *
	 * @param prioritizeBonuses
	 * {@code true} if the solver should prioritize using bonus tiles
	 */
	public void setPrioritizeBonuses(boolean prioritizeBonuses) {
		this.prioritizeBonuses = prioritizeBonuses;
	}
	/**
	 * One buffer is shared by every solver and every call, so the result of boardRowToBonuses is
	 * overwritten by the next call and must not be used across threads.
	 */
	private static final char[] bonusBuffer = new char[9];

	/**
	 * Converts a row on the board into an array of board bonus values.
	 *
	 * @param game
	 * the game object
	 * @param row
	 * the row number to convert
	 * @return an array of bonus tiles corresponding to the row; this may return
	 * the same internal array for any row
	 */
	public static char[] boardRowToBonuses(Orthografiend game, int row) {
		BoardRow boardRow = game.gameScreen.board.getRow(row);
		for (int col = 0; col < 9; ++col) {
			bonusBuffer[col] = boardRow.getBonus(col);
		}

		// for the row after the current one, the walls may be cleared
		if (row == game.gameScreen.getCurrentRow() + 1) {
			boolean coversDemo = false;
			BoardRow previousRow = game.gameScreen.board.getRow(row - 1);
			// count filled tiles in row above
			int len;
			// Counts the filled tiles, which run contiguously from column 0 up to the first space.
			for (len = 0; len < 9 && previousRow.getLetter(len) != ' '; ++len) {
			}
			// determine if a filled tile covers a '/' bonus
			for (int i = 0; i < len && !coversDemo; ++i) {
				if (previousRow.getBonus(i) == '/') {
					coversDemo = true;
				}
			}
			// If a filled tile covers a '/' bonus, columns 2 to 6 are cleared. Whenever one of
			// them held '_', every later '_' up to column 8 is cleared too, which lifts the
			// minimum-length walls.
			if (coversDemo) {
				for (int j = 2; j <= 6; ++j) {
					if (bonusBuffer[j] == '_') {
						for (int k = j + 1; k < 9; ++k) {
							if (bonusBuffer[k] == '_') {
								bonusBuffer[k] = ' ';
							}
						}
					}
					bonusBuffer[j] = ' ';
				}
			}
		}

		return bonusBuffer;
	}

	/**
	 * Attempts to solve a row given a list of possible solutions to use. The
	 * returned solution is chosen to maximize the row's point value.
	 *
	 * @param game
	 * the current game
	 * @param level
	 * the level containing the puzzle to solve
	 * @param row
	 * the row to solve
	 * @param usedWords
	 * the words that have already been used and are therefore illegal
	 * solutions; if this is {@code null}, then the player's used words
	 * are used
	 * @param previousWord
	 * the word above the one being solved (used for novelty score)
	 * @param bonus
	 * the bonus tiles of the row, or {@code null} to read them from the board
	 * @return the selected solution, or {@code null} if no suitable solution
	 * exists
	 */
	public String solveRow(Orthografiend game, Level level, int row, Set<String> usedWords, String previousWord, char[] bonus) {
		Puzzle puzzle = level.getPuzzle();
		// lastWord is saved for mapStickySolutionToPuzzleWord, which must run after this call on
		// the same solver.
		lastWord = puzzle.getWord();

		if (bonus == null) {
			bonus = boardRowToBonuses(game, row);
		}

		if (usedWords == null) {
			usedWords = game.player.getUsedWords();
		}

		// rowLocks, rowStickies, rowMultipliers and rowHasStickies are instance state that lasts
		// until the next solveRow, so a solver is not reentrant.
		boolean rowHasLocks = false;
		rowHasStickies = false;

		int min = 0, prefMin = 0, max = 9, prefMax = 9;
		int multiplier = 1;
		for (int i = 0; i < 9; ++i) {
			rowLocks[i] = (char) 0;
			rowStickies[i] = (char) 0;
			switch (bonus[i]) {
				// prefer words that reach this column
				case '!':
				case '"':
				case '$':
				case '%':
				case '\'':
				case '*':
				case '+':
				case '.':
				case ';':
				case '=':
				case '@':
				case ']':
				case '{':
				case '~':
					// If several preference tiles appear in the row, the rightmost one wins.
					prefMin = i + 1;
					break;

				// words may not reach this column
				case '#':
					max = Math.min(max, i);
					break;

				// prefer words that stop before this column
				case '0':
				case '8':
				case '[':
				case '^':
					prefMax = Math.min(prefMax, i);
					break;

				// words must extend past this column
				case '_':
					// A '_' in column i requires a word of at least i+2 letters. The last '_' sets
					// the value, so on the default row min is 2.
					min = i + 2;
					break;

				case '2':
					// Multipliers build up from left to right. rowMultipliers[i] is the product of
					// every multiplier at or before column i, so the length of the word decides
					// which factor applies.
					multiplier *= 2;
					break;
				case '3':
					multiplier *= 3;
					break;
				case '5':
					multiplier *= 5;
					break;

				default:
					// An uppercase letter is a lock, and the word must have that letter in that
					// column. A lowercase letter is a sticky; it is stored as uppercase and counts
					// as an extra available letter.
					if (bonus[i] >= 'A' && bonus[i] <= 'Z') {
						rowLocks[i] = bonus[i];
						rowHasLocks = true;
					} else if (bonus[i] >= 'a' && bonus[i] <= 'z') {
						rowStickies[i] = (char) (bonus[i] - 'a' + 'A');
						rowHasStickies = true;
					}
					break;
			}
			rowMultipliers[i] = multiplier;
		}

		Set<String> solutions = createSolutionSet(puzzle, level.getRow(row));

		String soln;

		// Constraints are relaxed step by step: first both preferences, then only the preferred
		// maximum, then only the hard limits. If a range becomes empty, that pass finds nothing.
		if (prioritizeBonuses) {
			prefMin = Math.max(min, prefMin);
			prefMax = Math.min(max, prefMax);
			soln = solveImpl(game.player, puzzle, solutions, usedWords, previousWord, prefMin, prefMax, rowHasLocks);
			if (soln == null) {
				soln = solveImpl(game.player, puzzle, solutions, usedWords, previousWord, min, prefMax, rowHasLocks);
			}
			if (soln == null) {
				soln = solveImpl(game.player, puzzle, solutions, usedWords, previousWord, min, max, rowHasLocks);
			}
		} else {
			soln = solveImpl(game.player, puzzle, solutions, usedWords, previousWord, min, max, rowHasLocks);
		}
		return soln;
	}

	private Set<String> createSolutionSet(Puzzle puzzle, RowLayout row) {
		if (row.solution != null) {
			// A fixed solution in the layout replaces every other candidate, but it still has to
			// pass the filters in solveImpl.
			return Collections.singleton(row.solution);
		} else if (rowHasStickies) {
			// append the sticky letters to the puzzle word and find the
			// words embedded in the result
			if (solnBuffer == null) {
				solnBuffer = new StringBuilder(18);
			} else {
				solnBuffer.setLength(0);
			}
			solnBuffer.append(puzzle.getWord());
			for (int i = 0; i < rowStickies.length; ++i) {
				if (rowStickies[i] != 0) {
					solnBuffer.append(rowStickies[i]);
				}
			}
			// Sticky letters are appended after the puzzle word, so the candidates are the words
			// embedded in the combined letters, passing 1 as the second argument.
			return Words.dict.findEmbeddedWords(solnBuffer, 1);
		}
		return puzzle.getSolutions();
	}
	private StringBuilder solnBuffer;

	private String solveImpl(PlayerState ps,
		Puzzle puzzle, Set<String> solutions,
		Set<String> usedWords, String previousWord,
		int minimumLength, int maximumLength,
		boolean rowHasLocks) {
		prepareToConsiderSolutions();
		final String puzzleWord = puzzle.getWord();

		// With an empty previousWord this object is built but never used.
		EditDistanceMeasurer edm = new EditDistanceMeasurer(previousWord);

		// for each possible solution
		solutionLoop:
		for (String s : solutions) {
			final int sLen = s.length();
			// skip words that are too long or too short
			if (sLen < minimumLength || sLen > maximumLength) {
				continue;
			}
			// skip words that have already been used
			if (usedWords.contains(s)) {
				continue;
			}
			// skip words banned by NoRobots
			if (rejectNoRobots && Words.noRobots.contains(s)) {
				continue;
			}

			int coveredLocks = 0, coveredStickies = 0;
			// if the row contains locks or stickies, validate the solution
			if (rowHasLocks || rowHasStickies) {
				int i = 0;
				// The word is checked only up to its own length, so locks or stickies past the end
				// of a shorter word do not reject it.
				for (; i < s.length(); ++i) {
					if (rowLocks[i] != 0) {
						if (rowLocks[i] == s.charAt(i)) {
							++coveredLocks;
						} else {
							break;
						}
					} else if (rowStickies[i] != 0) {
						if (rowStickies[i] == s.charAt(i)) {
							++coveredStickies;
						} else {
							break;
						}
					}
				}
				// does the solution meet all the lock conditions?
				if (i < s.length()) {
					continue solutionLoop;
				}

				// if and only if there are sticky tiles, we also need to
				// check that the solution does not use any more of the puzzle
				// word letters than it is allowed to
				if (rowHasStickies) {
					// Counts start from the puzzle word's letters. Letters placed on sticky
					// columns come from the stickies and are skipped, and any other letter that
					// drives its count below zero rejects the word.
					for (i = 0; i < counts.length; ++i) {
						counts[i] = 0;
					}
					for (i = 0; i < puzzleWord.length(); ++i) {
						// This assumes the puzzle word and candidates contain only the letters A
						// to Z.
						++counts[puzzleWord.charAt(i) - 'A'];
					}
					for (i = 0; i < s.length(); ++i) {
						if (rowStickies[i] != 0) {
							continue;
						}
						if (--counts[s.charAt(i) - 'A'] < 0) {
							break;
						}
					}
					if (i < s.length()) {
						continue solutionLoop;
					}
				}
			}

			int score;
			if (!previousWord.isEmpty()) {
				score = ps.getLengthScore(sLen) + ps.getNoveltyScore(edm.distance(s));
			} else {
				score = ps.getLengthScore(sLen);
			}
			// The multiplier used is the one at the word's last column; for example, a 5-letter
			// word over a '2' in column 1 and a '3' in column 4 is multiplied by 6.
			score *= rowMultipliers[sLen - 1];
			if (puzzle.isRareWord(s)) {
				score += NOTIONAL_RARE_WORD_VALUE;
			}
			score += coveredLocks * AVERAGE_TREASURE_VALUE;
			score += coveredStickies * STICKY_VALUE;
			considerSolution(s, score);
		}

		return chooseSolution();
	}
	private static final int NOTIONAL_RARE_WORD_VALUE = 10;
	/**
	 * Integer division gives 34 per covered lock.
	 */
	private static final int AVERAGE_TREASURE_VALUE = 2048 / 60;
	private static final int STICKY_VALUE = 5;
	private int[] rowMultipliers = new int[9];
	private boolean rowHasStickies;
	private char[] rowLocks = new char[9];
	private char[] rowStickies = new char[9];
	private int[] counts = new int[26];
	private String lastWord;

	/**
	 * Rewrites a solution found with stickies as the letters actually played from the puzzle word.
	 * Each sticky column receives the alphabetically first puzzle letter left unused, and if none
	 * is left it receives 'A' and the failure is logged.
	 */
	public String mapStickySolutionToPuzzleWord(String solution) {
		if (rowHasStickies) {
			int i;
			for (i = 0; i < counts.length; ++i) {
				counts[i] = 0;
			}

			for (i = 0; i < lastWord.length(); ++i) {
				++counts[lastWord.charAt(i) - 'A'];
			}
			char[] play = new char[solution.length()];
			for (i = 0; i < solution.length(); ++i) {
				if (rowStickies[i] != 0) {
					continue;
				}
				char ch = solution.charAt(i);
				play[i] = ch;
				--counts[ch - 'A'];
			}

			for (i = 0; i < solution.length(); ++i) {
				if (rowStickies[i] == 0) {
					continue;
				}
				int j;
				for (j = 0; j < counts.length; ++j) {
					if (counts[j] > 0) {
						play[i] = (char) (j + 'A');
						--counts[j];
						break;
					}
				}
				if (j == counts.length) {
					Gdx.app.log("RowSolver", "sticky map failure " + solution);
					play[i] = 'A';
				}
			}
			solution = new String(play);
		}
		return solution;
	}

	/**
	 * Called to initialize the solver before considering possible solutions. For
	 * instance, if the solver needs to sort the available solutions, it can
	 * prepare an empty list.
	 */
	protected abstract void prepareToConsiderSolutions();

	/**
	 * Called once for each possible solution under consideration.
	 *
	 * @param solution the solution to consider
	 * @param pointValue the point value of using this solution
	 */
	protected abstract void considerSolution(String solution, int pointValue);

	/**
	 * Called after every solution has been evaluated. This method can sift
	 * through the candidate solutions and return the best.
	 *
	 * @return the selected solution
	 */
	protected abstract String chooseSolution();

	/**
	 * A row solver that ranks all solution choices and uses the {@code quality}
	 * parameter to determine which solution to choose: the best solution, worst
	 * solution, or any degree of skill in between. Higher {@code quality}
	 * values produce better solutions.
	 */
	public static class ParametricSolver extends RowSolver {

		private float quality;
		private Array<RankedSolution> solns = new Array<>();
		private Pool<RankedSolution> pool = new Pool<RankedSolution>(100) {
			@Override
			protected RankedSolution newObject() {
				return new RankedSolution();
			}
		};

		/**
		 * Creates a new parametric solver with default settings and an initial {@code
		 * solutionQuality} setting.
		 *
		 * @param initialSolutionQuality the initial solution quality setting
		 */
		public ParametricSolver(float initialSolutionQuality) {
			this(initialSolutionQuality, true, true);
		}

		/**
		 * Creates a new parametric solver with the specified settings.
		 *
		 * @param initialSolutionQuality
		 * the initial solution quality setting
		 * @param rejectNoRobots
		 * {@code true} if the row solver will treat words in the
		 * NoRobots word list as illegal solutions
		 * @param prioritizeBonuses
		 * {@code true} if the solver should prioritize using bonus
		 * tiles
		 */
		public ParametricSolver(float initialSolutionQuality,
			boolean rejectNoRobots, boolean prioritizeBonuses) {
			super(rejectNoRobots, prioritizeBonuses);
			setSolutionQuality(initialSolutionQuality);
		}

		/**
		 * Sets the parametric solution quality. 1 indicates the best solution
		 * should always be picked, while 0 indicates the worst solution should
		 * always be picked.
		 *
		 * @param q the desired solution quality, in the range 0-1
		 */
		public final void setSolutionQuality(float q) {
			quality = MathUtils.clamp(q, 0f, 1f);
		}

		/**
		 * Returns the current solution quality setting.
		 *
		 * @return the current solution quality, in the range 0-1
		 */
		public final float getSolutionQuality() {
			return quality;
		}

		@Override
		protected void prepareToConsiderSolutions() {
			// The previous candidates go back to the pool before the list is emptied, so
			// RankedSolution objects are reused between calls.
			pool.freeAll(solns);
			solns.clear();
		}

		@Override
		protected void considerSolution(String solution, int pointValue) {
			RankedSolution soln = pool.obtain();
			soln.solution = solution;
			soln.pointValue = pointValue;
			solns.add(soln);
		}

		@Override
		protected String chooseSolution() {
			// sort the solutions to rank them by point value;
			// a failed sort is ignored
			try {
				// This sorts in ascending order of points, so index 0 is the worst solution and
				// the last index is the best.
				Arrays.sort(solns.items, 0, solns.size);
			} catch (Throwable any) {
			}

			// now pick one of them
			return getSolutionForQuality(quality);
		}

		/**
		 * Gets the solution for a given quality value.
		 *
		 * @param quality the desired quality, in the range 0-1
		 * @return the best matching solution, or {@code null} if there is no
		 * solution data available
		 */
		public String getSolutionForQuality(float quality) {
			if (solns.size == 0) {
				return null;
			}
			// Quality is mapped linearly onto the ranking and the fraction is truncated; for
			// example, with 5 solutions and quality 0.6, lerp gives 2.4 and index 2 is chosen.
			int i = (int) MathUtils.clamp(MathUtils.lerp(0, solns.size - 1, quality), 0, solns.size - 1);
			return solns.get(i).solution;
		}

		/**
		 * Given a solution to this row, returns the quality setting that most closely
		 * matches the requested solution.
		 *
		 * @param solution the solution to check
		 * @return the desired row quality setting, in the range 0-1, or -1 if
		 * the solution is not one of the candidates
		 */
		public float getQualityOfSolution(String solution) {
			for (int i = 0; i < solns.size; ++i) {
				if (solution.contentEquals(solns.get(i).solution)) {
					// A single candidate is both the best and the worst, so it matches quality 1.
					return solns.size == 1 ? 1f : (float) i / (solns.size - 1);
				}
			}
			return -1f;
		}

		/**
		 * Gets a common (non-rare) solution near the requested quality value.
		 * Lower ranked solutions are searched first, then higher ranked ones;
		 * if no common word is found, the solution for the quality is returned.
		 *
		 * @param quality the desired quality, in the range 0-1
		 * @return the matching solution, or {@code null} if there is no
		 * solution data available
		 */
		public String getCommonSolutionNearQuality(float quality) {
			if (solns.size == 0) {
				return null;
			}
			int i = (int) MathUtils.clamp(MathUtils.lerp(0, solns.size - 1, quality), 0, solns.size - 1);
			int p;
			// The search goes downward from i first, so a worse common word is preferred to a
			// better one.
			for (p = i; p >= 0; --p) {
				if (Words.dict.getWordRarity(solns.get(p).solution) == PackedTernaryTree.RARITY_COMMON) {
					return solns.get(p).solution;
				}
			}
			for (p = i + 1; p >= 0 && p < solns.size; ++p) {
				if (Words.dict.getWordRarity(solns.get(p).solution) == PackedTernaryTree.RARITY_COMMON) {
					return solns.get(p).solution;
				}
			}
			return solns.get(i).solution;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < solns.size; ++i) {
				b.append(solns.get(i).solution).append(": ").append(solns.get(i).pointValue).append('\n');
			}
			return b.toString();
		}
	}

	private static class RankedSolution implements Comparable<RankedSolution> {

		private String solution;
		private int pointValue;

		@Override
		public int compareTo(RankedSolution o) {
			// Subtraction could overflow only for extreme scores; real scores stay small.
			return this.pointValue - o.pointValue;
		}
	}
	/**
	 * A global instance of the parametric solver for use by the robot.
	 */
	public static final ParametricSolver ROBOT_SOLVER = new ParametricSolver(1, true, true);

	/**
	 * A global, shared instance of the parametric solver.
	 */
	public static final ParametricSolver SHARED_SOLVER = new ParametricSolver(1, true, true);
}
