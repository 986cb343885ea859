package ca.lanlano.gdx.stage2d.actions;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * An action that changes the font scale of a target {@link Label} over time,
 * from the scale it has when the action begins to the given scale. Targets
 * that are not labels are ignored.
 */
public class ScaleTextToAction extends TemporalAction {

	/**
	 * These are not final because they are read again at each begin(), so a restarted action
	 * starts from the label's scale at that moment.
	 */
	private float startX, startY;
	private final float endX, endY;

	public ScaleTextToAction(float scaleX, float scaleY, float duration) {
		super(duration);
		endX = scaleX;
		endY = scaleY;
	}

	public ScaleTextToAction(float scaleX, float scaleY, float duration, Interpolation interpolation) {
		super(duration, interpolation);
		endX = scaleX;
		endY = scaleY;
	}

	@Override
	protected void begin() {
		// The starting scale is read when the action begins, so it animates from whatever scale
		// the label has at that moment.
		if (target instanceof Label) {
			Label label = (Label) target;
			startX = label.getFontScaleX();
			startY = label.getFontScaleY();
		}
	}

	@Override
	protected void update(float percent) {
		// A percent of 0 gives the start scale and 1 gives the end. For example, going from 1 to 2
		// at 0.25 gives 1.25.
		if (target instanceof Label) {
			((Label) target).setFontScale(startX + (endX - startX) * percent, startY + (endY - startY) * percent);
		}
	}
}
