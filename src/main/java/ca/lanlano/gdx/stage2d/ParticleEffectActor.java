package ca.lanlano.gdx.stage2d;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * An actor that plays a particle effect once.
 */
public class ParticleEffectActor extends Actor {
	private boolean started;
	private boolean completedCalled;
	private float lastX, lastY;
	private ParticleEffect effect;

	public ParticleEffectActor(ParticleEffect effect) {
		this.effect = effect;

		float width = 0, height = 0;
		// The actor's size is the largest spawn width and height over all emitters, each taken as
		// the larger of the low and high maximums.
		for (ParticleEmitter em : effect.getEmitters()) {
			width = max(width, em.getSpawnWidth());
			height = max(height, em.getSpawnHeight());
		}
		setSize(width, height);
	}

	private static float max(float current, ParticleEmitter.ScaledNumericValue value) {
		float m = Math.max(value.getLowMax(), value.getHighMax());
		return Math.max(current, m);
	}

	/**
	 * Returns the effect connected to this effect actor.
	 * @return the effect being drawn by this actor
	 */
	public ParticleEffect getEffect() {
		return effect;
	}

	/**
	 * Re-starts the particle effect if it has already been started.
	 */
	public void restart() {
		// Has no effect before the first act call, because the effect has not been started yet.
		if (effect != null && started) {
			completedCalled = false;
			effect.reset();
		}
	}

	/**
	 * Called when the particle effect is complete. This method is designed to
	 * be overridden by subclasses.
	 */
	protected void onParticleEffectCompleted() {
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (effect != null && started) {
			// The effect is only moved when the actor's position changes, so a stationary actor
			// does not reposition its emitters every frame.
			if (lastX!=getX() || lastY!=getY()) {
				lastX = getX();
				lastY = getY();
				effect.setPosition(lastX, lastY);
			}
			effect.draw(batch);
			// The completion hook fires once per run; restart clears the flag so it can fire
			// again.
			if (!completedCalled && effect.isComplete()) {
				completedCalled = true;
				onParticleEffectCompleted();
			}
		}
	}

	/**
	 * Starts the effect on the first frame.
	 * @param delta the frame delta
	 */
	@Override
	public void act(float delta) {
		super.act(delta);

		if (effect != null) {
			// The effect is started on the first act call rather than in the constructor, so it
			// starts from the position the actor has by then.
			if (!started) {
				started = true;
				lastX = getX();
				lastY = getY();
				effect.setPosition(lastX, lastY);
				effect.start();
			}

			effect.update(delta);
		}
	}
}
