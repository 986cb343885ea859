package ca.lanlano.gdx.stage2d;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Array;

/**
 * Static utility methods for common display object animation needs.
 */
public final class Animations {

	private Animations() {
	}

	/**
	 * Returns true if this actor or (if it is a group)
	 * any of its descendants have pending actions.
	 *
	 * @param	a the actor to check for pending actions
	 * @return	true if the actor or (if it is a group) any of its descendants
	 *			has pending actions; or false if the actor is null
	 */
	public static boolean hasPendingActions(Actor a) {
		if (a == null) {
			return false;
		}

		// Only a non-empty action array counts as pending; child groups are searched depth first
		// and the search stops at the first match.
		if (a.getActions().size > 0) {
			return true;
		}

		if (a instanceof Group) {
			Group g = (Group) a;
			for (Actor ch : g.getChildren()) {
				if (hasPendingActions(ch)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true if this stage's scene root actor or any of its descendants
	 * have pending actions.
	 *
	 * @param	s the stage to check for pending actions
	 * @return	true if the stage root or any of its descendants has pending
	 *			actions
	 */
	public static boolean hasPendingActions(Stage s) {
		// The stage must not be null, since its root is read directly.
		return hasPendingActions(s.getRoot());
	}

	/**
	 * A collection of actors that are currently bouncing (being scaled by
	 * a bounceButton() action).
	 */
	private static Array<Actor> bouncing = new Array<Actor>();

	/**
	 * Scales the button so that it bounces when pushed.
	 *
	 * @param button the button to be bounced
	 */
	public static void bounceButton(Actor button) {
		bounceButton(button, 0.8f, 0.15f);
	}

	/**
	 * Scales the button so that it bounces when pushed.
	 *
	 * @param button the button to be bounced
	 * @param minScale the scale to use for the bounce effect
	 * @param duration the total duration of the effect
	 */
	public static void bounceButton(Actor button, float minScale, float duration) {
		button.addAction(bounceButtonAction(button, minScale, duration));
	}

	private static SequenceAction bounceButtonAction(final Actor button, final float minScale, final float duration) {
		SequenceAction a;
		// While a bounce is already in progress, an empty sequence is returned so a second press
		// cannot capture the shrunken scale as the new original and leave the button permanently
		// smaller.
		if (bouncing.contains(button, true)) {
			a = Actions.sequence();
		} else {

			float halfDuration = duration / 2;
			float oxScale = button.getScaleX();
			float oyScale = button.getScaleY();
			float nxScale = oxScale * minScale;
			float nyScale = oyScale * minScale;
			
			// Moves by half the size lost to scaling so the button appears to shrink toward its
			// centre; for example width 100, scale 1 to 0.8 gives dx of 10.
			float dx = button.getWidth() * (oxScale - nxScale) / 2;
			float dy = button.getHeight() * (oyScale - nyScale) / 2;

			// The button stays in this list until the final action of the sequence runs or is
			// removed from the button, and that action removes it.
			bouncing.add(button);
			a = Actions.sequence(
					Actions.parallel(Actions.scaleTo(nxScale, nyScale, halfDuration, Interpolation.sine), Actions.moveBy(dx, dy, halfDuration, Interpolation.sine)),
					Actions.parallel(Actions.scaleTo(oxScale, oyScale, halfDuration, Interpolation.sine), Actions.moveBy(-dx, -dy, halfDuration, Interpolation.sine)),
					new Action() {
						@Override
						public boolean act(float delta) {
							// Runs only after both halves of the bounce have finished, so a new
							// bounce may start once the scale and position are back to their
							// original values.
							bouncing.removeValue(button, true);
							return true;
						}

						@Override
						public void setActor(Actor actor) {
							// Also cleared when the bounce's actions are cleared before it ends.
							if (actor == null) {
								bouncing.removeValue(button, true);
							}
							super.setActor(actor);
						}
					}
			);
		}
		return a;
	}
}
