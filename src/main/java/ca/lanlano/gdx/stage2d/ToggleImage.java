/*
 * Draws two same-sized texture regions over each other and cross-fades them by a toggle state from
 * 0 to 1, which draw turns into opposite alpha weights; ToggleStateAction tweens that state over
 * time through the enclosing class's private field.
 */
package ca.lanlano.gdx.stage2d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable;

/**
 * An image that can mix between two states.
 * Note that both images must have the same size (width and height).
 */
public class ToggleImage extends Image {
	/**
	 * Weight of the first image; at 0 only the second image is visible, at 1 only the first.
	 */
	private float state = 0f;
	private Drawable d1, d2;

	public ToggleImage(TextureRegion image1, TextureRegion image2) {
		super(image1);
		// Regions are compared in pixels so both drawables fit the one layout computed for the
		// first.
		if (image1.getRegionWidth() != image2.getRegionWidth())
			throw new IllegalArgumentException("widths must match");
		if (image1.getRegionHeight() != image2.getRegionHeight()) {
			throw new IllegalArgumentException("heights must match");
		}

		d1 = getDrawable();
		d2 = new TextureRegionDrawable(image2);
	}

	public void setToggleState(float state) {
		this.state = MathUtils.clamp(state, 0f, 1f);
	}

	public float getToggleState() {
		return state;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Layout must be current so the image bounds read below match the actor's size.
		validate();
		float x = getX();
		float y = getY();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		float ix = getImageX();
		float iy = getImageY();
		float iw = getImageWidth();
		float ih = getImageHeight();
		Color color = getColor();
		// The two alphas sum to the actor's alpha: with state 0.25 the first image gets a quarter
		// of it and the second three quarters.
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha * state);
		drawImpl(batch, d1, x, y, scaleX, scaleY, ix, iy, iw, ih);
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha * (1 - state));
		drawImpl(batch, d2, x, y, scaleX, scaleY, ix, iy, iw, ih);
	}

	private void drawImpl(Batch batch, Drawable drawable, float x, float y, float scaleX, float scaleY,
		float imageX, float imageY, float imageWidth, float imageHeight) {
		if (drawable instanceof TransformDrawable) {
			float rotation = getRotation();
			// Only scaled or rotated drawing needs the transform path; otherwise the scale is
			// applied to the size directly.
			if (scaleX != 1 || scaleY != 1 || rotation != 0) {
				((TransformDrawable) drawable).draw(batch, x + imageX, y + imageY, getOriginX() - imageX, getOriginY()
					- imageY, imageWidth, imageHeight, scaleX, scaleY, rotation);
				return;
			}
		}
		if (drawable != null) {
			drawable.draw(batch, x + imageX, y + imageY, imageWidth * scaleX, imageHeight * scaleY);
		}
	}

	/**
	 * Interpolate between two toggle states.
	 */
	public static class ToggleStateAction extends TemporalAction {

		private float start, end;

		public ToggleStateAction(float newState, float duration) {
			super(duration);
			this.end = MathUtils.clamp(newState, 0f, 1f);
		}

		@Override
		protected void begin() {
			// The start value is read when the action begins, not when it is built, so the tween
			// continues from wherever the state is then; the actor must be a ToggleImage.
			start = ((ToggleImage) actor).state;
		}

		@Override
		protected void update(float percent) {
			((ToggleImage) actor).state = start + (end - start) * percent;
		}

		/**
		 * Return the state indicated by this action's state transition.
		 * @return the state value
		 */
		public float getState() {
			return end;
		}

		/**
		 * Set the state indicated by the state transition.
		 * @param alpha the new toggle state
		 */
		public void setState(float alpha) {
			this.end = alpha;
		}

	}
}
