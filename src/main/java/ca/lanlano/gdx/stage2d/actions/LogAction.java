package ca.lanlano.gdx.stage2d.actions;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;

/**
 * Logs a message to the console from within an action sequence, which can be
 * helpful in determining what actions are being executed when.
 */
public class LogAction extends Action {
	private String message;

	public LogAction(String message) {
		this.message = message;
	}

	@Override
	public boolean act(float delta) {
		// The message is written each time the action runs, and it completes immediately.
		Gdx.app.log("LogAction", message);
		return true;
	}
	
	@Override
	public String toString() {
		return "LogAction: " + message;
	}
	
	/**
	 * Factory method that returns a new log action.
	 * @param message the string to send to the log
	 * @return a log action
	 */
	public static LogAction log(String message) {
		return new LogAction(message);
	}
	
	/**
	 * Factory method that adds a new log action to a sequence.
	 *
	 * @param actionContainer the action to be modified
	 * @param message the string to send to the log
	 *
	 * @return the actionContainer
	 */
	public static SequenceAction log(SequenceAction actionContainer, String message) {
		// The log action is appended at the end, so it runs after the actions already in the
		// sequence.
		actionContainer.addAction(new LogAction(message));
		return actionContainer;
	}
}
