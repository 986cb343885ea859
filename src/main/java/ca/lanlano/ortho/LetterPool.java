/*
 * Caches one drawable per capital letter and recycles letter Image actors through two pools, one
 * for ordinary letters and one for locked letters. Each alloc call tints a pooled image and sets
 * its glyph. Each free call strips its actions and listeners, detaches it and returns it to the
 * matching pool, so allocLetter pairs with freeLetter and both lock variants pair with
 * freeLockLetter.
 */
package ca.lanlano.ortho;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Pool;

final class LetterPool {
	private TextureRegionDrawable[] letterDrawables = new TextureRegionDrawable[26];
	
	public LetterPool(Orthografiend game) {
		for(int i = 0; i < 26; ++i) {
			letterDrawables[i] = new TextureRegionDrawable(game.textures.letter( (char)(i + 'A') ));
		}
		
		lockedLetterPool = new Pool<Image>(50) {
			protected Image newObject() {
				Image im = new Image(getLetter('A'));
				// Size is set only when an image is first created; reuse does not reset size or
				// position.
				im.setSize(TextureKit.letterWScale, TextureKit.letterHScale);
				return im;
			}
		};

		letterPool = new Pool<Image>(3600) {
			protected Image newObject() {
				Image im = new Image(getLetter('A'));
				im.setSize(TextureKit.letterWScale, TextureKit.letterHScale);
				return im;
			}
		};
		
		letterTileFront = new TextureRegionDrawable(game.textures.letterTile);
		letterTileUsed = new TextureRegionDrawable(game.textures.letterTileUsed);
		letterTileBack = new TextureRegionDrawable(game.textures.letterTileBack);
	}
	
	public TextureRegionDrawable getLetter(char letter) {
		// Accepts only 'A' to 'Z': 'C' maps to index 2, and any other char falls outside the
		// 26-entry array.
		return letterDrawables[letter - 65];
	}
	
	public Image allocLetter(char letter) {
		Image im = letterPool.obtain();
		// Resetting to white clears any tint left from an earlier use of this pooled image.
		im.setColor(Color.WHITE);
		im.setDrawable(getLetter(letter));
		return im;
	}

	public Image allocLockLetter(char letter) {
		Image im = lockedLetterPool.obtain();
		im.setColor(0f, 0f, 0f, 0.67f);
		im.setDrawable(getLetter(letter));
		return im;
	}
	
	public Image allocLockSubtituteLetter(char letter) {
		Image im = lockedLetterPool.obtain();
		im.setColor(0.16f, 0.48f, 0.5f, 0.67f);
		im.setDrawable(getLetter(letter));
		return im;
	}

	public void freeLetter(Image letter) {
		letter.clear();
		letter.remove();
		letterPool.free(letter);
	}

	public void freeLockLetter(Image lockLetter) {
		lockLetter.clear();
		lockLetter.remove();
		lockedLetterPool.free(lockLetter);
	}

	private Pool<Image> lockedLetterPool;
	private Pool<Image> letterPool;
	public final TextureRegionDrawable letterTileFront;
	public final TextureRegionDrawable letterTileUsed;
	public final TextureRegionDrawable letterTileBack;
}
