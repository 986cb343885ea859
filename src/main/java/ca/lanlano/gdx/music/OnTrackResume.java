package ca.lanlano.gdx.music;

/**
 * Chooses what a fully faded-out track does: stop, or pause so playback resumes at the same
 * position.
 */
public enum OnTrackResume {

	/**
	 * The track should be stopped when fading out.
	 */
	RESTART,
	/**
	 * The track should be paused when fading out.
	 */
	RESUME
}
