package ca.lanlano.gdx.stage2d.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Array;

/**
 * An effect manages an animated transition of a game object or interface
 * element.
 */
public abstract class Effect {

	private boolean running;
	private EffectManager manager;
	private Array<EffectListener> listeners;

	public Effect() {
		this.manager = EffectManager.shared;
	}

	/**
	 * Create an effect as a managed by a different {@code EffectManager}.
	 *
	 * @param manager the effect manager to control this effect; can be null
	 */
	public Effect(EffectManager manager) {
		this.manager = manager;
	}

	/**
	 * Adds a listener to be notified when the effect is cancelled or finished.
	 * A listener that is already registered is not added twice.
	 *
	 * @param el the listener to add; must not be null
	 */
	public final void addListener(EffectListener el) {
		if (el == null) {
			throw new NullPointerException();
		}
		// Removing the listener first prevents it from being registered twice.
		removeListener(el);
		if (listeners == null) {
			listeners = new Array<EffectListener>(4);
		}
		listeners.add(el);
	}

	/**
	 * Removes an effect listener. If the listener is not listening for this
	 * effect, this method does nothing.
	 *
	 * @param el the listener to remove
	 */
	public void removeListener(EffectListener el) {
		if (listeners != null) {
			listeners.removeValue(el, true);
		}
	}

	/**
	 * Fires "effectFinished" event to the registered listeners.
	 */
	protected final void fireEffectFinished() {
		if (listeners != null) {
			for (int i = 0; i < listeners.size; i++) {
				listeners.get(i).effectFinished(this);
			}
		}
	}

	/**
	 * Fires "effectCancelled" event to the registered listeners.
	 */
	protected final void fireEffectCancelled() {
		if (listeners != null) {
			for (int i = 0; i < listeners.size; i++) {
				listeners.get(i).effectCancelled(this);
			}
		}
	}

	/**
	 * Creates the effect. This is called by {@link #start()} after the effect
	 * has been marked as running.
	 */
	protected abstract void createEffect();

	/**
	 * Called when the effect has completed normally (by being allowed to play
	 * to the end of its actions). By default this method is also called on
	 * cancellation; see {@link #onEffectCancelled()} for details.
	 */
	protected void onEffectFinished() {
	}

	/**
	 * Called when the effect has been cancelled, for example by calling {@link #cancel()}.
	 * The default implementation calls {@link #onEffectFinished}.
	 */
	protected void onEffectCancelled() {
		onEffectFinished();
	}

	/**
	 * Start the effect. Subclasses normally override the
	 * protected {@link #createEffect()} method instead. This method must be called before any other action is
	 * attempted with this Effect.
	 */
	public void start() {
		// The effect is marked running and registered with its manager before createEffect runs,
		// so a subclass can rely on the running state during creation.
		running = true;
		if (manager != null) {
			manager.effectStarted(this);
		}
		createEffect();
	}

	/**
	 * Cancels the effect if it is running. This calls {@link #onEffectCancelled()}, disposes of the effect,
	 * and finally fires an "effect cancelled" event to any listeners.
	 */
	public void cancel() {
		if (isRunning()) {
			// Cancellation order is the hook, then removal from the manager, then listener
			// notification; listeners therefore see an effect that is no longer running.
			onEffectCancelled();
			dispose();
			fireEffectCancelled();
		}
	}

	/**
	 * Returns true if the effect is running, and false otherwise.
	 *
	 * @return true if this effect is running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Removes the effect from its manager and marks it as no longer running.
	 */
	protected void dispose() {
		// Removing the effect from its manager is what lets EffectManager.cancelAll make progress.
		if (manager != null) {
			manager.effectFinished(this);
		}
		running = false;
	}

	/**
	 * Convenience method to provide standard finish / dispose functions for an
	 * action subclass.
	 *
	 * @return a wrapper action that starts the effect finish process
	 * @param action the action to be wrapped
	 */
	protected SequenceAction wrapAction(Action action) {
		Action finisher = new Action() {
			@Override
			public boolean act(float delta) {
				// Runs once the wrapped action has completed, finishing the effect in the same
				// order that cancel uses.
				onEffectFinished();
				dispose();
				fireEffectFinished();
				return true;
			}
		};
		SequenceAction result;
		// Only an exact SequenceAction is extended in place; subclasses are wrapped in a new
		// sequence so their own behaviour is kept.
		if (action.getClass().equals(SequenceAction.class)) {
			result = (SequenceAction) action;
			result.addAction(finisher);
		} else {
			result = Actions.sequence(action, finisher);
		}
		return result;
	}
}
