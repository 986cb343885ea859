package ca.lanlano.ortho;

import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.ortho.ui.PushButton;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * A letter tray showing a group of {@link LetterTile letter tiles} along with
 * a submit button and backspace button.
 */
public final class LetterTray extends Group {
	public final static float TRAY_BACKGROUND_ALPHA = 0.9f;
	
	/** The game instance. */
	private final Orthografiend game;
	
	private final TrayButton submit, backspace;
	private final LetterTile[] letters;
	
	/**
	 * A new letter tray.
	 */
	public LetterTray(Orthografiend game) {
		this.game = game;
		
		// The tray is 11 units wide: backspace in slot 0, nine tiles in slots 1 to 9, and submit
		// in slot 10.
		setBounds(0, 0, Orthografiend.ROW_WIDTH, 1);
		
		// tray background
		Image back = new Image(game.textures.retroTray);
		// The background is 1.2 units high, taller than the tray's 1-unit bounds.
		back.setBounds(0, 0, Orthografiend.ROW_WIDTH, 1.2f);
		addActor(back);

		// submit button
		submit = new TrayButton(true);
		submit.setBounds(10, 0.1f, 0.8f, 0.8f);
		addActor(submit);
		
		// backspace button
		backspace = new TrayButton(false);
		backspace.setBounds(0.2f, 0.1f, 0.8f, 0.8f);
		addActor(backspace);
		
		// tiles
		letters = new LetterTile[9];
		for (int i=0; i < letters.length; ++i) {
			letters[i] = new LetterTile(game);
			letters[i].setBounds(i+1, 0, 1, 1);
			addActor(letters[i]);
		}
	}
	
	/**
	 * Returns the index of an available letter tile in the tray. A letter tile
	 * is available if it visible and not currently being used to form a word.
	 * If there are several matching tiles in the tray, the first tile to match
	 * will be returned.
	 * 
	 * @param letter the letter to find
	 * @return the index of the tile in the tray that matches {@code letter}, or
	 * {@code -1} if no such letter is available
	 */
	public int findAvailableLetterTile(char letter) {
		int i = 0;
		// Blank tiles hold a space, so searching for a space can match a visible blank tile.
		for(; i<9; ++i) {
			LetterTile t = getLetterTile(i);
			if (!t.isLetterUsed() && t.isVisible() && t.getLetter() == letter) break;
		}
		return i < 9 ? i : -1;
	}
	
	/**
	 * Repair any damaged tile positions by moving them into their correct
	 * positions in the tray.
	 */
	public void fixLetterTilePositions() {
		// Flip animations move and scale tiles; this restores the layout set in the constructor.
		for(int i=0; i<letters.length; ++i) {
			letters[i].setBounds(i+1, 0, 1, 1);
		}
	}
	
	/**
	 * Sets the current word in the letter tray. Only exactly the tiles required
	 * to form the word will be shown; the remainder will be hidden. The tiles
	 * that do show will not be marked as used.
	 * @param word the word to show in the tray
	 */
	public void setWord(String word) {
		final int len = word.length();
		// Only the first nine characters are shown; a longer word is cut off. Slots past the word
		// are hidden and marked used so searches skip them.
		for(int i = 0; i < 9; ++i) {
			final boolean exists = i < len;
			char ch = exists ? word.charAt(i) : ' ';
			letters[i].setLetter(ch);
			letters[i].setVisible(exists);
			letters[i].setLetterUsed(!exists);
		}
	}
	
	/**
	 * Mark all visible tiles in the tray as unused and available for use to
	 * form a word.
	 */
	public void resetLetterTiles() {
		for (int i=0; i<9; ++i) {
			if (letters[i].isVisible()) letters[i].setLetterUsed(false);
		}
	}
	
	/**
	 * Returns the tile at slot {@code i} in the tray. The returned tile is
	 * never {@code null}.
	 * @param i the slot whose tile you want; this value must be 0-8 inclusive
	 * @return the letter tile at position {@code i}
	 * @throws ArrayIndexOutOfBoundsException if {@code i} is out of bounds
	 * @see #resetLetterTiles()
	 * @see #setWord(java.lang.String)
	 */
	public LetterTile getLetterTile(int i) {
		return letters[i];
	}
	
	/**
	 * Activates the submit button and triggers its associated action.
	 */
	public void pushSubmit() {
		submit.press();
	}
	/**
	 * Activates the backspace button and triggers its associated action.
	 */
	public void pushBackspace() {
		backspace.press();
	}

	/**
	 * Triggers a submit button bouncing animation rather than
	 * the usual pressing action.
	 */
	public void animateSubmit() {
		Animations.bounceButton(submit);
	}

	@Override
    public void draw(Batch batch, float parentAlpha) {
		// The faded shader is applied only when no screen-wide shader is active, and is cleared
		// after drawing so later actors draw normally.
		if (!game.gameScreen.isLocalPlayersTurn() && game.gameScreen.getShader() == null) {
			game.batch.setShader(game.gameScreen.game.shaders.faded());
			super.draw(batch, parentAlpha);
			game.batch.setShader(null);
		} else {
			super.draw(batch, parentAlpha);
		}
	}
	
	private class TrayButton extends PushButton {
		public TrayButton(boolean submit) {
			// The backspace button is the red one; press uses isRed to tell the two buttons apart.
			super(game, !submit, submit?game.textures.submit:game.textures.backspace);
			sound(null);
		}
		@Override
		public void press() {
			// Presses while input is off or on another player's turn do nothing, including calls
			// through pushSubmit and pushBackspace.
			if (game.gameScreen.isPlayerInputEnabled() && game.gameScreen.isLocalPlayersTurn()) {
				super.press();
				if (isRed()) {
					game.gameScreen.onDelete(true);
				} else {
					game.gameScreen.onSubmit();
				}
			}
		}
	}
}
