package ca.lanlano.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * A bitmap font loaded by name from {@code fonts/<name>.fnt} in the internal
 * files, with its page images named inside that file.
 * <p>
 * The font is drawn at fractional positions and with linear filtering, since
 * most text is drawn scaled down in small world units. Sizes are given as
 * logical sizes (see {@link #computeLogicalSize(float, float)}).
 */
public class Font extends BitmapFont {

	/**
	 * The width of the reference screen that logical sizes are measured on.
	 */
	private static final float REFERENCE_WIDTH = 480f;

	/** The line height of the font at scale 1. */
	private final float nativeLineHeight;

	/**
	 * Loads a font.
	 *
	 * @param name the name of the font, such as {@code "Kameron"}
	 */
	public Font(String name) {
		super(Gdx.files.internal("fonts/" + name + ".fnt"));
		// Text in small world units would otherwise snap to whole units, which may each be many
		// pixels wide.
		setUseIntegerPositions(false);
		for (TextureRegion page : getRegions()) {
			page.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		// This is read before any scaling, so logical sizes are always measured against the
		// scale-1 height.
		nativeLineHeight = getData().lineHeight;
	}

	/**
	 * Returns the font scale that gives text of a logical size the same share
	 * of the width in any coordinate system. A logical size is the line height
	 * in pixels on a 480 pixel wide screen; for example, size 16 in a space 960
	 * units wide gives lines 32 units high.
	 *
	 * @param logicalWidth the width of the coordinate system the text is drawn in
	 * @param size the logical size of the text
	 * @return the font scale to use, for example with {@code Label.setFontScale}
	 */
	public float computeLogicalSize(float logicalWidth, float size) {
		// For example, width 960, size 16 and a native line height of 32 give (960 / 480) * 16 /
		// 32 = 1.0, so lines are 32 units high.
		return (logicalWidth / REFERENCE_WIDTH) * size / nativeLineHeight;
	}

	/**
	 * Returns the font scale for a logical size on a stage, measured against
	 * the stage's width.
	 *
	 * @param stage the stage the text is drawn on
	 * @param size the logical size of the text
	 * @return the font scale to use
	 * @see #computeLogicalSize(float, float)
	 */
	public float computeLogicalSize(Stage stage, float size) {
		return computeLogicalSize(stage.getWidth(), size);
	}
}
