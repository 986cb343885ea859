/*
 * Effect that finishes at once: start notifies listeners without running or registering.
 */
package ca.lanlano.gdx.stage2d.actions;

/**
 * A null effect.
 */
public final class NullEffect extends Effect {
	@Override
	protected void createEffect() {
	}

	@Override
	public void start() {
		fireEffectFinished();
	}
}
