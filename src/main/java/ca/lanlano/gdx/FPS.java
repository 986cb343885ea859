package ca.lanlano.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.BitmapFontData;

/**
 * Draws the current frames per second as text, such as {@code "60 FPS"}, in
 * the font's colour. The font may be shared: its scale and colour are
 * restored after drawing.
 */
public class FPS {

	private final BitmapFont font;
	private final float scale, x, y;
	private final StringBuilder text = new StringBuilder(8);
	private final Color savedColor = new Color();
	private int shown = -1;

	/**
	 * @param font the font to draw with
	 * @param scale the font scale to draw at
	 * @param x the left edge of the text, in the batch's coordinates
	 * @param y the top of the text, in the batch's coordinates
	 */
	public FPS(BitmapFont font, float scale, float x, float y) {
		this.font = font;
		this.scale = scale;
		this.x = x;
		this.y = y;
	}

	/**
	 * Draws the rate. Call between the batch's {@code begin()} and {@code end()}.
	 *
	 * @param batch the batch to draw with
	 */
	public void draw(Batch batch) {
		// The text is rebuilt only when the rate changes.
		int fps = Gdx.graphics.getFramesPerSecond();
		// shown starts at -1, so the first call builds the text for any rate of 0 or more. After
		// that, frames with an unchanged rate reuse the text.
		if (fps != shown) {
			shown = fps;
			text.setLength(0);
			text.append(fps).append(" FPS");
		}

		BitmapFontData data = font.getData();
		float oldScaleX = data.scaleX;
		float oldScaleY = data.scaleY;
		// getColor() gives the font's own live Color, so it is copied. A plain reference would
		// follow any change made during drawing and restore nothing.
		savedColor.set(font.getColor());
		data.setScale(scale);
		font.draw(batch, text, x, y);
		// Both scales are put back, so other users of a shared font keep theirs.
		data.setScale(oldScaleX, oldScaleY);
		font.setColor(savedColor);
	}
}
