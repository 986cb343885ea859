package ca.lanlano.gdx;

import com.badlogic.gdx.graphics.g2d.NinePatch;

/**
 * Scales a nine patch to an absolute scale of its original sizes, so it can
 * be scaled again (for example on every resize) without the scales adding up
 * as they do with {@link NinePatch#scale(float, float)}. The patch itself is
 * changed.
 */
public class NinePatchScaler {

	private final NinePatch patch;
	private final float leftWidth, rightWidth, topHeight, bottomHeight, middleWidth, middleHeight;
	private final float padLeft, padRight, padTop, padBottom;

	/**
	 * Records the patch's current sizes as its original sizes.
	 *
	 * @param patch the patch to scale
	 */
	public NinePatchScaler(NinePatch patch) {
		// Sizes are captured once, here. If the patch was already scaled, that scale becomes the
		// base that every later call multiplies.
		this.patch = patch;
		leftWidth = patch.getLeftWidth();
		rightWidth = patch.getRightWidth();
		topHeight = patch.getTopHeight();
		bottomHeight = patch.getBottomHeight();
		middleWidth = patch.getMiddleWidth();
		middleHeight = patch.getMiddleHeight();
		padLeft = patch.getPadLeft();
		padRight = patch.getPadRight();
		padTop = patch.getPadTop();
		padBottom = patch.getPadBottom();
	}

	/**
	 * Sets the patch's sizes and padding to the original ones times the scale.
	 *
	 * @param scale the scale, for example world units per pixel
	 */
	public void scale(float scale) {
		patch.setLeftWidth(leftWidth * scale);
		patch.setRightWidth(rightWidth * scale);
		patch.setTopHeight(topHeight * scale);
		patch.setBottomHeight(bottomHeight * scale);
		patch.setMiddleWidth(middleWidth * scale);
		patch.setMiddleHeight(middleHeight * scale);
		// Each call starts from the captured values, not the current ones. With a left width of
		// 20, calling scale(0.5) twice gives 10 both times, not 5.
		patch.setPadding(padLeft * scale, padRight * scale, padTop * scale, padBottom * scale);
	}
}
