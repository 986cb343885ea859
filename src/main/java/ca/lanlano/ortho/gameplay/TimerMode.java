package ca.lanlano.ortho.gameplay;

/**
 * An enumeration of possible timer modes.
 */
public enum TimerMode {

	/**
	 * Timer is stopped.
	 */
	STOPPED,
	/**
	 * Timer is counting down.
	 */
	COUNTDOWN,
	/**
	 * Timer is counting up.
	 */
	TIMER;
}
