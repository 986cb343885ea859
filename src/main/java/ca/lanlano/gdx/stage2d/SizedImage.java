package ca.lanlano.gdx.stage2d;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * An image whose preferred size is its own current size rather than the size
 * of its drawable, so layouts and {@code pack()} keep the size it is given.
 * Without a size argument the image starts at the drawable's size (0 x 0 when
 * there is no drawable), as a plain {@link Image} would.
 */
public class SizedImage extends Image {

	public SizedImage() {
		this((Drawable) null);
	}

	public SizedImage(TextureRegion region) {
		super(region);
		// super's size is the drawable's size. This class's own getPrefWidth() would return the
		// current width, which is still 0 here.
		setSize(super.getPrefWidth(), super.getPrefHeight());
	}

	public SizedImage(Drawable drawable) {
		super(drawable);
		setSize(super.getPrefWidth(), super.getPrefHeight());
	}

	public SizedImage(TextureRegion region, float width, float height) {
		super(region);
		setSize(width, height);
	}

	public SizedImage(Drawable drawable, float width, float height) {
		super(drawable);
		setSize(width, height);
	}

	@Override
	public float getPrefWidth() {
		// A layout asks for whatever size was last set, so it never resizes the image to its
		// drawable.
		return getWidth();
	}

	@Override
	public float getPrefHeight() {
		return getHeight();
	}
}
