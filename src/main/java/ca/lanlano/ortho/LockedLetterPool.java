/*
 * Pool of reusable letter images, each new one showing the 'A' letter texture at letter scale,
 * tinted black at 0.67 alpha; the initial capacity is 8.
 */
package ca.lanlano.ortho;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Pool;

final class LockedLetterPool extends Pool<Image> {
	private Orthografiend game;
	
	public LockedLetterPool(Orthografiend game) {
		super(8);
		this.game = game;
	}
	
	@Override
	protected Image newObject() {
		Image im = new Image(game.textures.letter('A'));
		im.setSize(TextureKit.letterWScale, TextureKit.letterHScale);
		im.setColor(0f, 0f, 0f, 0.67f);
		return im;
	}
}
