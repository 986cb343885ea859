/*
 * Plays a sound once, the first time the action is acted on, then completes in that same step;
 * restart lets a reused action play again.
 */
package ca.lanlano.gdx.stage2d.actions;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * An action that plays a single sound effect when this action is first executed.
 */
public class PlaySoundAction extends Action {
	private Sound sound;
	private float volume, pitch, pan;
	/**
	 * Set after the first play and cleared only by restart.
	 */
	private boolean played;
	
	public PlaySoundAction() {
		// A null sound makes act complete without playing, so one must be set before the action
		// runs.
		this(null, 1f, 1f, 0f);
	}

	public PlaySoundAction(Sound sound) {
		this(sound, 1f, 1f, 0f);
	}
	
	public PlaySoundAction(Sound sound, float volume, float pitch, float pan) {
		this.sound = sound;
		this.volume = volume;
		this.pitch = pitch;
		this.pan = pan;
	}

	public Sound getSound() {
		return sound;
	}

	public void setSound(Sound sound) {
		this.sound = sound;
	}

	public void setSound(Sound sound, float volume, float pitch, float pan) {
		this.sound = sound;
		this.volume = volume;
		this.pitch = pitch;
		this.pan = pan;
	}
	
	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public float getPan() {
		return pan;
	}

	public void setPan(float pan) {
		this.pan = pan;
	}

	@Override
	public boolean act(float delta) {
		if (sound != null && !played) {
			// Volume and pitch default to 1 and pan to 0, as set by the shorter constructors.
			sound.play(volume, pitch, pan);
			played = true;
		}
		return true;
	}
	
	@Override
	public void restart() {
		super.restart();
		played = false;
	}
}
