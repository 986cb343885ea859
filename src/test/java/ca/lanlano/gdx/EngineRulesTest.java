/*
 * Checks four engine behaviours through small scenarios: a Soundtrack fading a track in and
 * playing it again after a stop, a button bounce restarting after its actions were cleared, a
 * CompoundEffect running two one-second effects in turn, and an EffectManager cancelling its
 * active effects. DeviceMusic records play state and volume so the assertions can read them. Time
 * is advanced by calling update or act directly, never by real waiting.
 */
package ca.lanlano.gdx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.lanlano.gdx.music.Soundtrack;
import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.gdx.stage2d.actions.CompoundEffect;
import ca.lanlano.gdx.stage2d.actions.Effect;
import ca.lanlano.gdx.stage2d.actions.EffectManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.mock.audio.MockMusic;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** The engine's music transitions, button bounces and effects, which every screen rests on. */
public class EngineRulesTest {
	/** Music that keeps its play state and volume, as a device's does. */
	static class DeviceMusic extends MockMusic {
		boolean playing;
		float volume;
		@Override public void play() { playing = true; }
		@Override public void pause() { playing = false; }
		@Override public void stop() { playing = false; }
		@Override public boolean isPlaying() { return playing; }
		@Override public void setVolume(float volume) { this.volume = volume; }
	}

	@Test
	public void aTrackFadesInFromSilenceAndPlaysAgainAfterAStop() {
		DeviceMusic music = new DeviceMusic();
		Soundtrack soundtrack = new Soundtrack();
		soundtrack.add(music);
		soundtrack.play(0);
		soundtrack.update(0.1f);
		// After 0.1 s the track already plays, but its volume is still below half, which shows the
		// fade starts from silence.
		assertTrue(music.playing && music.volume < 0.5f);
		soundtrack.update(5f);
		soundtrack.stop();
		soundtrack.update(5f);
		assertFalse(music.playing);
		soundtrack.play(0);
		soundtrack.update(5f);
		assertTrue(music.playing);
	}

	@Test
	public void aButtonBouncesAgainAfterItsActionsWereCleared() {
		Actor button = new Actor();
		Animations.bounceButton(button);
		button.act(0.01f);
		button.clearActions();
		// Resetting the scale to 1 makes the check below meaningful: after 0.05 s of the second
		// bounce the scale must have dropped below 1, so the bounce ran again.
		button.setScale(1f);
		Animations.bounceButton(button);
		button.act(0.05f);
		assertTrue(button.getScaleX() < 1f);
	}

	/** An effect that finishes one second after it starts. */
	static Effect oneSecond(final Actor actor) {
		return new Effect() {
			@Override
			protected void createEffect() {
				// The effect lasts as long as this wrapped one-second delay.
				actor.addAction(wrapAction(Actions.delay(1f)));
			}
		};
	}

	@Test
	public void aCompoundEffectRunsEachChildInTurnAndThenFinishes() {
		Actor actor = new Actor();
		Effect first = oneSecond(actor), second = oneSecond(actor);
		CompoundEffect compound = new CompoundEffect(first, second);
		compound.start();
		assertFalse(second.isRunning());
		// Three frames of 0.6 s make 1.8 s, past the first child's 1 s, so by now the second child
		// has started.
		for (int frame = 0; frame < 3; frame++) actor.act(0.6f);
		assertTrue(second.isRunning());
		// Another 1.8 s, 3.6 s in all, takes the second child past its own second, so the compound
		// has finished.
		for (int frame = 0; frame < 3; frame++) actor.act(0.6f);
		assertFalse(compound.isRunning());
	}

	@Test
	public void killAllCancelsEveryActiveEffect() {
		Application app = Gdx.app;
		// The proxy answers every Application method with ApplicationType.Android.
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] { Application.class },
				(proxy, method, args) -> Application.ApplicationType.Android);
		EffectManager manager = new EffectManager();
		for (int i = 0; i < 3; i++) {
			new Effect(manager) {
				@Override
				protected void createEffect() {
				}
			}.start();
		}
		manager.killAll();
		// Gdx.app is restored before the assertion, so a failing assertion still leaves the
		// original application in place.
		Gdx.app = app;
		assertFalse(manager.hasActiveEffects());
	}
}
