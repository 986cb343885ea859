package ca.lanlano.ortho;

import ca.lanlano.gdx.stage2d.actions.Effect;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * A letter tile for the Orthografiend game. The face of the tile shows a
 * letter from A to Z, or nothing if the tile is blank.
 */
public final class LetterTile extends Group {
	/**
	 * Every part of the tile draws its images from this game's letter pool, so the game must
	 * already hold that pool when a tile is built.
	 */
	private Orthografiend game;
	
	private Image tile, face;
	private char letter;
	private boolean flipped, used, newFlippedState;
	private Effect flipInProgress;
	
    /**
     * Initializes a new touchable letter tile. It will start as a blank tile
     * that is not flipped over.
     */
    public LetterTile(Orthografiend game) {
    	this(game, true, 1f);
    }
    
	/**
	 * Initialize a new letter tile. It will start as a blank tile that is not
	 * flipped over.
	 * @param touchable {@code true} if the tile should respond to touch gestures
	 * @param size the scale applied to the tile's parts
	 */
	public LetterTile(Orthografiend game, boolean touchable, float size) {
		this.game = game;
		
		tile = new Image(game.letterPool.letterTileFront);
		tile.setFillParent(false);
		tile.setBounds(size * 0.05f, size * 0.075f, size * 0.9f, size * 0.9f);
		addActor(tile);
		
		face = new Image();
		face.setFillParent(false);
		// The face sits inside the tile border; at size 1 it spans 0.175 to about 0.837 across and
		// 0.14 to 0.7475 up.
		face.setBounds(size * 0.17500001f, size * 0.14f, size * 0.6615f, size * 0.6075f);
		addActor(face);
		
		// The letter field starts as the zero character, so this call differs from it and sets the
		// blank state through the same path as any later change.
		setLetter(' ');
		
		if (touchable) {
			addListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					// Touches on a face-down tile are consumed without acting; on a face-up tile
					// only the left button is claimed, and other buttons return false so they pass
					// on.
					if (!flipped) {
						if (button == Input.Buttons.LEFT) {
							// Even when input is off or it is not this player's turn, the touch
							// still returns true and so is consumed.
							if (game.gameScreen.isPlayerInputEnabled() && game.gameScreen.isLocalPlayersTurn()) {
								game.gameScreen.onLetterTouch(LetterTile.this, true);
							}
						} else return false;
					}
					return true;
				}
			});			
		} else {
			setTouchable(Touchable.disabled);
		}
	}
	
	/**
	 * Sets the letter shown on the face of the tile. Invalid letters display
	 * as a blank tile.
	 * @param c the new tile letter
	 */
	public void setLetter(char c) {
		// Repeating the current letter changes nothing; any character outside A to Z is stored as
		// a space, so getLetter never returns other characters.
		if (this.letter != c) {
			if (c >= 'A' && c <= 'Z') {
				face.setDrawable(game.letterPool.getLetter(c));
				this.letter = c;
				updateTileTexture();
			} else {
				// The face drawable is left as it was, but the face is hidden because the letter
				// is now a space.
				letter = ' ';
				updateTileTexture();
			}
		}
	}
	
	/**
	 * Returns the tile's letter. Note that the tile keeps its letter
	 * even while it is flipped over.
	 * @return the current letter
	 */
	public char getLetter() {
		return letter;
	}
	
	/**
	 * Sets whether the letter tile is used in order to make a word.
	 * @param used {@code true} if the tile should show as a used-tile image
	 */
	public void setLetterUsed(boolean used) {
		if (this.used != used) {
			this.used = used;
			updateTileTexture();
		}
	}
	
	/**
	 * Returns whether this letter tile is marked as used to make a word.
	 * @return whether the tile is shown as used
	 */
	public boolean isLetterUsed() {
		return used;
	}
	
	/**
	 * Sets whether the letter tile should be displayed face down.
	 * Any flip animation in progress is cancelled.
	 * @param flip {@code true} if the tile is flipped over
	 * @see #flipOver()
	 */
	public void setFlippedOver(boolean flip) {
		if (flipInProgress != null) {
			flipInProgress.cancel();
			flipInProgress = null;
		}
		setFlippedOverImpl(flip);
	}
	/**
	 * Sets the state without cancelling a running flip, so the flip animation can call it at its
	 * midpoint.
	 */
	public void setFlippedOverImpl(boolean flip) {
		if (flipped != flip) {
			flipped = flip;
			updateTileTexture();
		}
	}
	
	/**
	 * Returns whether the tile is currently face down or not.
	 * @return {@code true} if the tile is face down
	 */
	public boolean isFlippedOver() {
		return flipped;
	}

	/**
	 * Triggers an animation that turns the tile over.
	 * @see #setFlippedOver(boolean)
	 */
	public void flipOver() {
		if (flipInProgress != null) {
			flipInProgress.cancel();
			flipInProgress = null;
		}
		// The position is captured once a running flip has put the tile back, so the animation and
		// its cleanup return the tile to where it stood at the start.
		final float x = getX(), y = getY();
		// The target is fixed now, so a flip started mid-flip goes toward the opposite of the
		// state shown at that moment.
		newFlippedState = !flipped;
		flipInProgress = new Effect() {
			private Action act;
			
			@Override
			protected void createEffect() {
				// The tile squeezes to 1% width while moving right to stay near its centre, swaps
				// faces at the midpoint, then widens back over 0.12 seconds in all.
				act = wrapAction(Actions.sequence(
					Actions.parallel(Actions.scaleTo(0.01f, 1, 0.06f), Actions.moveTo(x + 0.44099998f, y, 0.06f)),
					new Action() {
						@Override
						public boolean act(float delta) {
							setFlippedOverImpl(newFlippedState);
							return true;
						}
					},
					Actions.parallel(Actions.scaleTo(1, 1, 0.06f), Actions.moveTo(x, y, 0.06f))
				));
				addAction(act);
			}

			@Override
			protected void onEffectFinished() {
				// Cleanup also runs when cancelled, so scale, position and the target face are
				// forced to their final values here.
				removeAction(act);
				setScaleX(1f);
				setPosition(x, y);
				setFlippedOverImpl(newFlippedState);
				flipInProgress = null;
			}
		};
		flipInProgress.start();
	}
	
	private void updateTileTexture() {
		// A face-down tile shows the back image and hides the letter whether or not it is used.
		if (flipped) {
			tile.setDrawable(game.letterPool.letterTileBack);
			face.setVisible(false);
		} else {
			tile.setDrawable(used ? game.letterPool.letterTileUsed : game.letterPool.letterTileFront);
			face.setVisible(letter != ' ');
		}
	}
}
