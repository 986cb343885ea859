/*
 * Keeps the game clock in seconds, which update advances each frame according to the TimerMode;
 * the ScoreTray actor shows the clock and runs the gradual bonus-time animation. Pauses nest
 * through a counter.
 */
package ca.lanlano.ortho;

import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.TimerMode;

import com.badlogic.gdx.scenes.scene2d.Action;

public final class GameTimer {
	private Orthografiend game;
	
	private TimerMode mode = TimerMode.COUNTDOWN;
	private float seconds;
	/**
	 * Pause nesting depth; it never goes below zero.
	 */
	private int paused;
	private boolean ignoreNextUpdate;

	public final ScoreTray actor;

	public GameTimer(Orthografiend game) {
		this.game = game;
		actor = new ScoreTray(game, this);
	}
	
	public void setPaused(boolean paused) {
		if(paused) {
			++this.paused;
		} else {
			if(this.paused > 0) {
				--this.paused;
			}
		}
		// Set on both pause and unpause, so every update while paused is skipped, and so is the
		// first one after the count returns to zero.
		ignoreNextUpdate = true;
	}
	
	public boolean isPaused() {
		return paused > 0;
	}
	
	public void forceUnpaused() {
		paused = 0;
	}
	
	public void addBonusTime(float secondsToAdd) {
		if(secondsToAdd < 0.5f) {
			setTime(seconds + secondsToAdd);
			if(secondsToAdd < 0f) {
				actor.pulseTimer();
			}
		} else {
			setTime(seconds + 0.25f);
			actor.flipTimer();
			actor.suppressClockTickSound = true;
			actor.addAction(new Action() {
				// After the 0.25 s added at once, each frame adds delta times the remaining total,
				// capped at what is left. For example, a 4.25 s bonus adds 0.064 s per 16 ms
				// frame, finishing in about one second.
				private float timeToAdd = secondsToAdd - 0.25f;
				private float left = timeToAdd;
				@Override
				public boolean act(float delta) {
					boolean done = false;
					float toAdd = delta * timeToAdd;
					if(toAdd > left) {
						toAdd = left;
					}
					left -= toAdd;
					setTime(seconds + toAdd);
					done = left <= 0f;
					GameTimer.this.actor.suppressClockTickSound = !done;
					return done;
				}
			});
		}
	}

	public void setTime(float seconds) {
		this.seconds = seconds;
	}

	public float getTime() {
		return seconds;
	}

	public void update(float delta) {
		if(ignoreNextUpdate) {
			if(paused <= 0) {
				ignoreNextUpdate = false;
			}
			return;
		}

		if(mode == TimerMode.COUNTDOWN) {
			seconds -= delta;
		} else if(mode == TimerMode.TIMER) {
			seconds += delta;
		}
		// Clamped at zero in every mode; the level stats advance even when the mode is STOPPED.
		if(seconds < 0.0) seconds = 0.0f;
		PlayerState.LevelStats stats = game.player.stats;
		stats.elapsedTime += delta;
		stats.gameElapsedTime += delta;
	}

	public void setTimerMode(TimerMode newMode) {
		if(newMode == null) throw new NullPointerException();
		actor.setTimerVisible(newMode != TimerMode.STOPPED);
		mode = newMode;
	}

	public TimerMode getTimerMode() {
		return mode;
	}
}
