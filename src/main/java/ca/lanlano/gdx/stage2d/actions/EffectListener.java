/*
 * Callbacks an Effect fires to its listeners on cancel or finish.
 */
package ca.lanlano.gdx.stage2d.actions;

public interface EffectListener {

	void effectCancelled(Effect effect);

	void effectFinished(Effect effect);
}
