package ca.lanlano.ortho;

/**
 * Schedules the daily Word of the Day reminder. This base class is the default for platforms
 * without notifications: it reports no support, never has a reminder set, and ignores requests.
 * Platforms that can notify extend it.
 */
public class WotDNotificationManager {

	/**
	 * Platforms without notifications can use this class as it is.
	 */
	public WotDNotificationManager() {
	}

	/**
	 * Returns true if this platform can show the reminder; the settings menu offers the reminder
	 * toggle only then.
	 */
	public boolean isSupported() {
		return false;
	}

	/**
	 * Returns true if the daily reminder is currently scheduled.
	 */
	public boolean isSet() {
		// set() does nothing here, so this stays false and matches the missing support.
		return false;
	}

	/**
	 * Schedules the daily reminder.
	 */
	public void set() {
	}

	/**
	 * Cancels the daily reminder.
	 */
	public void clear() {
	}
}
