package ca.lanlano.gdx.stage2d.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * An action that sets the text of a target {@link Label}.
 * The action sets the text only once, when the action is first updated.
 */
public class SetTextAction extends Action {

	protected String text;

	public SetTextAction() {
	}

	public SetTextAction(String text) {
		this.text = text;
	}

	public SetTextAction(Label label, String text) {
		setTarget(label);
		this.text = text;
	}

	@Override
	public boolean act(float delta) {
		// Targets that are not labels are ignored; either way the action completes immediately.
		if (target instanceof Label) {
			((Label) target).setText(text);
		}
		return true;
	}
}
