package ca.lanlano.gdx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

/**
 * A sprite batch that fits plain rectangle draws to the screen's pixel grid,
 * so that images laid side by side meet without seams.
 * <p>
 * The adjustment is the size of one screen pixel in world units. With an
 * adjustment set, {@link #draw(TextureRegion, float, float, float, float)} and
 * {@link #draw(Texture, float, float, float, float)} round the position to the
 * nearest whole pixel and round the size up to whole pixels; neighbours may
 * overlap by a pixel but never leave a gap. Other draws (rotated or scaled
 * images, nine patches, text), and draws while the transform matrix rotates or
 * scales, are left alone. An adjustment of 0 turns the rounding off.
 */
public class RoundingBatch extends SpriteBatch {

	/**
	 * How far below a whole number of pixels a size may be and still count as
	 * that number, so float error does not add a pixel.
	 */
	private static final float TOLERANCE = 0.001f;

	/**
	 * This is 0 until set, so a new batch draws without rounding.
	 */
	private float pixel;

	/**
	 * Sets the size of one screen pixel in world units.
	 *
	 * @param worldUnitsPerPixel the pixel size, or 0 to turn rounding off
	 */
	public void setPixelCeilingAdjustment(float worldUnitsPerPixel) {
		pixel = worldUnitsPerPixel;
	}

	/**
	 * Sets the pixel size from a width known both in screen pixels and in world
	 * units.
	 *
	 * @param screenPixels the width in screen pixels
	 * @param worldUnits the same width in world units
	 */
	public void setPixelCeilingAdjustment(float screenPixels, float worldUnits) {
		// For example, 480 world units across 960 screen pixels gives 0.5 units per pixel.
		setPixelCeilingAdjustment(worldUnits / screenPixels);
	}

	@Override
	public void draw(TextureRegion region, float x, float y, float width, float height) {
		if (isRounding()) {
			super.draw(region, round(x), round(y), ceil(width), ceil(height));
		} else {
			super.draw(region, x, y, width, height);
		}
	}

	@Override
	public void draw(Texture texture, float x, float y, float width, float height) {
		if (isRounding()) {
			super.draw(texture, round(x), round(y), ceil(width), ceil(height));
		} else {
			super.draw(texture, x, y, width, height);
		}
	}

	/**
	 * Rounding applies when an adjustment is set and the transform matrix only
	 * moves things, so a unit of the coordinates is still a unit of the world.
	 */
	private boolean isRounding() {
		float[] m = getTransformMatrix().val;
		// The compares are exact, so any rotation or scale, however slight, turns rounding off for
		// that draw. Translation is allowed.
		return pixel > 0f && m[Matrix4.M00] == 1f && m[Matrix4.M11] == 1f
			&& m[Matrix4.M01] == 0f && m[Matrix4.M10] == 0f;
	}

	private float round(float v) {
		// With pixel 0.5, x = 3.3 becomes 6.6 pixels, which rounds to 7 and gives 3.5.
		return Math.round(v / pixel) * pixel;
	}

	private float ceil(float v) {
		// With pixel 0.5, a width of 2.1 is 4.2 pixels and rises to 5, giving 2.5. A width of
		// 2.0003 is 4.0006 pixels; minus the tolerance it ceils to 4, giving 2.0, not 2.5.
		return (float) Math.ceil(v / pixel - TOLERANCE) * pixel;
	}
}
