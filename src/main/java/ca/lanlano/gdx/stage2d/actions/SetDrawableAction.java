package ca.lanlano.gdx.stage2d.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * An action that sets the drawable of a target {@link Image}.
 * The action completes immediately, each time it is run.
 */
public class SetDrawableAction extends Action {

	private final Drawable drawable;

	public SetDrawableAction(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public boolean act(float delta) {
		// Targets that are not images are ignored; either way the action completes immediately.
		if (target instanceof Image) {
			((Image) target).setDrawable(drawable);
		}
		// Returning true ends the action after this one call, whatever the target is.
		return true;
	}
}
