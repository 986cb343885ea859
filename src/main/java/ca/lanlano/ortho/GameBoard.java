/*
 * Builds the scene2d board as a fixed stack of game rows between matching top and bottom padding
 * rows, with rock actors added on top. onStartRound needs a session with a current level. It sets
 * ROWS, moves the edge row to sit just below the level, refills tiles through onPuzzleChange and
 * turns '&' tiles into rocks. Dragging and flinging with the first pointer move the whole group
 * through scrollToSolutionInTime. That method records the target in scrolledRow and owns the
 * single running scroll action.
 */
package ca.lanlano.ortho;

import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.RowLayout;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

public final class GameBoard extends Group {

	private Orthografiend game;
	Array<Rock> rocks = new Array<Rock>();
	private Array<BoardRow> topPadRows = new Array<BoardRow>();
	private Array<BoardRow> bottomPadRows = new Array<BoardRow>();
	private Array<BoardRow> rows = new Array<BoardRow>();
	private float rowHeight;
	/**
	 * Game rows in the current level, capped at GAME_BOARD_ROWS; set by onStartRound and used as
	 * the upper scroll limit.
	 */
	private int ROWS;

	public GameBoard(Orthografiend game) {
		this.game = game;

		for(int i = 0; i < Orthografiend.GAME_BOARD_ROWS; ++i) {
			BoardRow row = new BoardRow(game);
			// Game rows stack downward one unit apart from y = -2, leaving y = -1 for the top edge
			// row that updateRowPadding builds.
			row.setY(-i - 2);
			row.makeEmptyRow();
			addActor(row);
			rows.add(row);
		}
		
		addListener(new InputListener() {
			private float startY;
			private float lastY;
			private long startTime;

			private float clampY(float y) {
				return MathUtils.clamp(y, -1, ROWS);
			}

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if(pointer == 0) {
					startY = lastY = event.getStageY();
					startTime = TimeUtils.millis();
					// Jumping to the current row with zero time cancels any fling still animating.
					scrollToSolutionInTime(scrolledRow, 0f);
					return true;
				}
				return false;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				if(pointer == 0) {
					float stageY = event.getStageY();
					float moveY = stageY - lastY;
					lastY = stageY;
					// Moves by the change since the previous drag event, clamped to the range
					// -1..ROWS.
					scrollToSolutionInTime(clampY(scrolledRow + moveY), 0f);
				}
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				if(pointer == 0) {
					long elapsed = TimeUtils.millis() - startTime;

					float stageY = event.getStageY();
					float moveY = stageY - startY;

					// Speed is the whole drag's distance over its duration, in units per second.
					// For example, 3 units in 0.5 s gives 6, so the board flings a further 3 units
					// over one second. A zero elapsed time gives infinite speed, which clampY
					// bounds.
					float velocity = Math.abs(moveY / (elapsed / 1000f));
					if(velocity > 4f) {
						moveY = Math.signum(moveY) * velocity / 2f;
						scrollToSolutionInTime(clampY(scrolledRow + moveY), 1f);
					}
				}
			}
		});
	}
	
	public void updateRowPadding(float rowScaling, float stageHeight) {
		rowHeight = stageHeight / rowScaling;
		// For example, a rowHeight of 7.3 needs 9 padding rows per side; both lists grow and
		// shrink together, so their sizes stay equal.
		int rowsNeeded = MathUtils.ceilPositive(rowHeight) + 1;
		while(rowsNeeded < topPadRows.size) {
			BoardRow row = topPadRows.removeIndex(topPadRows.size - 1);
			row.remove();
			row = bottomPadRows.removeIndex(bottomPadRows.size - 1);
			row.remove();
		}
		while(rowsNeeded > topPadRows.size) {
			BoardRow row = new BoardRow(game);
			// Only the first padding row on each side is an edge row; top rows go upward from y =
			// -1 and bottom rows go downward from just below the last game row.
			if(topPadRows.size == 0) {
				row.makeBoardEdgeRow();
			} else {
				row.makePaddingRow();
			}
			row.setY(topPadRows.size - 1);
			topPadRows.add(row);
			addActor(row);

			row = new BoardRow(game);
			int rowPos = -(bottomPadRows.size + Orthografiend.GAME_BOARD_ROWS) - 2;
			if(bottomPadRows.size == 0) {
				row.makeBoardEdgeRow();
			} else {
				row.makePaddingRow();
			}
			row.setY(rowPos);
			bottomPadRows.add(row);
			addActor(row);
		}
	}

	public void onStartRound() {
		// Y is reset to 0 only when a scroll animation was in progress.
		if(scrollAction != null) {
			removeAction(scrollAction);
			scrollAction = null;
			setY(0f);
		}
		
		Level level = game.session.getCurrentLevel();
		ROWS = Math.min(level.getRowCount(), Orthografiend.GAME_BOARD_ROWS);

		int i;
		for(i = 0; i < ROWS; ++i) {
			BoardRow row = rows.get(i);
			row.clearScore();
			// Game rows are numbered from 1; other rows get -1.
			row.setRowNumber(i + 1);
			row.setRowColor(BoardRow.COLOR_GAME_ROW);
			row.setWordColor(BoardRow.COLOR_DEFAULT_WORD);
		}

		BoardRow div;
		// A shorter level turns the row just past its last game row into the edge and demotes the
		// bottom pad's edge row to padding; a full level uses that bottom pad row as the edge.
		if(ROWS < Orthografiend.GAME_BOARD_ROWS) {
			div = rows.get(ROWS);
			div.clearScore();
			div.setRowNumber(-1);
			bottomPadRows.get(0).makePaddingRow();
		} else {
			div = bottomPadRows.get(0);
		}
		div.makeBoardEdgeRow();
		div.setRowColor(BoardRow.COLOR_GAME_ROW);

		for(i = ROWS + 1; i < Orthografiend.GAME_BOARD_ROWS; ++i) {
			BoardRow row = rows.get(i);
			row.clearScore();
			row.setRowNumber(-1);
			row.makePaddingRow();
		}

		onPuzzleChange(0);

		for(i = 0; i < rocks.size; ++i) {
			Actor rock = rocks.get(i).getActor();
			removeActor(rock);
			rock.clearActions();
		}
		rocks.clear();

		// replace '&' tiles in the layout with rocks
		RowLayout row;
		for(int r = 0; r < ROWS; ++r) {
			row = level.getRow(r);
			for(int c = 0; c < 9; ++c) {
				if(row.tiles[c] == '&') {
					// The '&' is erased from the level layout itself, so later onPuzzleChange
					// calls draw a blank there and a repeat onStartRound on the same layout finds
					// no rock.
					row.tiles[c] = ' ';
					rows.get(r).setBonus(c, ' ');

					addRock(new Rock(game, 0, r, c, 9));
				}
			}
		}
	}

	void addRock(Rock rock) {
		rocks.add(rock);
		addActor(rock.getActor());
	}

	Array<Rock> getRockList() {
		return rocks;
	}

	public void onPuzzleChange(int firstRowChanged) {
		Level level = game.session.getCurrentLevel();
		// Recomputed from the level, not read from the field; rows from firstRowChanged lose their
		// letters and take the layout's bonus characters for all 9 columns.
		int ROWS = Math.min(level.getRowCount(), Orthografiend.GAME_BOARD_ROWS);
		for(int r = firstRowChanged; r < ROWS; ++r) {
			BoardRow row = rows.get(r);
			char[] bonus = level.getRow(r).tiles;
			for(int i = 0; i < 9; ++i) {
				row.setLetter(i, ' ');
				row.setBonus(i, bonus[i]);
			}
		}
	}

	/**
	 * Flatten the time bonuses on the game board, starting from column 2
	 * of each row.
	 */
	public void clearTimeBonuses(int firstRow) {
		// Scans every board row, not just the level's ROWS; other bonus characters are kept.
		for(int r = firstRow; r < Orthografiend.GAME_BOARD_ROWS; ++r) {
			BoardRow row = rows.get(r);
			for(int i = 2; i < 9; ++i) {
				switch(row.getBonus(i)) {
					case '!':
					case '"':
					case '\'':
					case '~':
						row.setBonus(i, ' ');
						break;
				}
			}
		}
	}
	
	public void scrollToSolutionInTime(float row, float timeSeconds) {
		float height = getStage().getHeight();
		// For example, stage height 10 and row 3 give max(1, 6) + 3 = 9, plus 1 because the height
		// is at least 5, so 10.
		float y = Math.max(1f, getStage().getHeight() / 2f + 1f) + row;
		if(height >= 5f) {
			y += 1f;
		}
		
		if(y != getY()) {
			if(scrollAction != null) {
				removeAction(scrollAction);
				scrollAction = null;
			}

			if(timeSeconds <= 0f) {
				setY(y);
			} else {
				scrollAction = Actions.sequence(Actions.moveTo(getX(), y, timeSeconds, Interpolation.pow2Out), scrollActionNuller);
				addAction(scrollAction);
			}
		}

		// Recorded even when y is unchanged, so drags and flings start from the last requested
		// row.
		scrolledRow = row;
	}
	
	public float getScrollPosition() {
		return scrolledRow;
	}
	
	public BoardRow getRow(int n) {
		return rows.get(n);
	}

	private Action scrollAction;
	private float scrolledRow;
	/**
	 * A single shared instance ends every scroll sequence and clears scrollAction once the move
	 * finishes.
	 */
	private Action scrollActionNuller = new Action( ) {
		@Override
		public boolean act(float delta) {
			scrollAction = null;
			return true;
		}
	};
}
