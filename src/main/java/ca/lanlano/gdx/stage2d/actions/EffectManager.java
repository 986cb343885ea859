package ca.lanlano.gdx.stage2d.actions;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

/**
 * An {@code EffectManager} manages a group of concurrent effects so that they
 * can be terminated if needed.
 */
public class EffectManager {
	/**
	 * A shared manager for when you don't care about terminating
	 * transitions.
	 */

	public final static EffectManager shared = new EffectManager();

	private Array<Effect> effects = new Array<Effect>();

	/**
	 * Only Effect calls this, through start.
	 */
	void effectStarted(Effect effect) {
		effects.add(effect);
	}

	void effectFinished(Effect effect) {
		effects.removeValue(effect, true);
	}

	/**
	 * Cancel all active effects and dispose of them. An "effect cancelled"
	 * event is fired by each cancelled effect. Exceptions thrown while
	 * cancelling an effect are logged.
	 *
	 * <p>
	 * Normally, cancelling all effects should only be done when the user
	 * interface is being completely deleted. Calling this under other
	 * circumstances will generally leave partial transitions visible.</p>
	 */
	public void cancelAll() {
		// Effects are cancelled newest first; a cancelled effect is expected to remove itself
		// through dispose.
		while (effects.size > 0) {
			int inSize = effects.size;
			Effect eff = effects.peek();
			try {
				eff.cancel();
			} catch (Throwable t) {
				Gdx.app.log("EffectManager", "Exception while cancelling effect: " + eff, t);
			}
			// If the list did not shrink, the last effect is popped so the loop still ends.
			if (inSize == effects.size) {
				// the effect did not remove itself, so drop it here
				effects.pop();
				Gdx.app.log("EffectManager", "Effect not removed correctly: " + eff);
			}
		}
	}

	/**
	 * Cancels each active effect. On desktop, each cancelled effect is
	 * also logged.
	 */
	public void killAll() {
		// Cancelling an effect removes it from the array, so a copy is walked.
		for (Effect eff : new Array<Effect>(effects)) {
			eff.cancel();
			if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
				Gdx.app.log("EffectManager.killAll", eff.toString());
			}
		}
	}

	/**
	 * Indicates if there are currently any active effects.
	 *
	 * @return true if there are active effects.
	 */
	public boolean hasActiveEffects() {
		return effects.size > 0;
	}

}
