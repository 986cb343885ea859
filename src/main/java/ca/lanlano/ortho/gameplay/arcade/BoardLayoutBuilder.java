package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.gameplay.words.Puzzle;

/**
 * Provides board layouts for game sessions.
 */
public interface BoardLayoutBuilder {
	/**
	 * Returns the special tiles for one row of a board layout.
	 * @param puzzle the puzzle in progress
	 * @param level the player level, counting from 1
	 * @param row the requested row
	 * @return the tile codes for the row
	 */
	public char[] getTileRow(Puzzle puzzle, int level, int row);
}
