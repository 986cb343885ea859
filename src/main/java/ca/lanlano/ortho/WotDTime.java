package ca.lanlano.ortho;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Word of the Day clock. Plain Java, because the Android notification service uses it
 * without the rest of the game.
 * <p>
 * WotD time is UTC, and a new puzzle is launched every day at 00:00 UTC. The puzzle number is the
 * number of whole days since 1970-01-01 in WotD time, so it grows by one each day; it is also the
 * server's day index and the notification id. A puzzle is "changing soon" in the last
 * {@value #CHANGING_SOON_MINUTES} minutes before the next launch.
 */
public final class WotDTime {

	/** The time zone of the WotD clock. */
	private static final TimeZone ZONE = TimeZone.getTimeZone("UTC");

	/**
	 * This is a long, so the day count times this value is computed in long. The product passes
	 * the int range after about 25 days.
	 */
	private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

	/** How long before the next launch the puzzle number counts as changing soon. */
	private static final int CHANGING_SOON_MINUTES = 5;

	private WotDTime() {
	}

	/**
	 * Returns the number of the current Word of the Day puzzle.
	 */
	public static int getCurrentPuzzleNumber() {
		return puzzleNumberAt(System.currentTimeMillis());
	}

	/**
	 * Returns the moment the current puzzle was launched, in WotD time.
	 */
	public static Calendar getCurrentPuzzleLaunchTime() {
		// Locale.ROOT gives a Gregorian calendar; some device locales would give a different
		// calendar system.
		Calendar c = Calendar.getInstance(ZONE, Locale.ROOT);
		// The int puzzle number is widened to long by the multiplication. The result is midnight
		// UTC at the start of that day.
		c.setTimeInMillis(getCurrentPuzzleNumber() * MILLIS_PER_DAY);
		return c;
	}

	/**
	 * Returns the current time in WotD time.
	 */
	public static Calendar getNowInWotDTime() {
		return Calendar.getInstance(ZONE, Locale.ROOT);
	}

	/**
	 * Returns true if the next puzzle is launched within the next few minutes.
	 */
	public static boolean isPuzzleNumberChangingSoon() {
		long now = System.currentTimeMillis();
		// Comparing puzzle numbers works across the day boundary without any calendar fields. At
		// 23:57 UTC, five minutes on is the next day's number, so this is true.
		return puzzleNumberAt(now + CHANGING_SOON_MINUTES * 60L * 1000L) != puzzleNumberAt(now);
	}

	/**
	 * Formats a time as {@code yyyy-MM-dd HH:mm:ss (#puzzle) zone}, in the calendar's time zone.
	 *
	 * @param c the time to format, or {@code null} for the current WotD time
	 */
	public static String toString(Calendar c) {
		if (c == null) {
			c = getNowInWotDTime();
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		// A calendar in another zone prints its own local time. The puzzle number is still taken
		// from the absolute instant.
		f.setTimeZone(c.getTimeZone());
		String zone = c.getTimeZone().getDisplayName(c.getTimeZone().inDaylightTime(c.getTime()),
				TimeZone.SHORT, Locale.ROOT);
		return f.format(c.getTime()) + " (#" + puzzleNumberAt(c.getTimeInMillis()) + ") " + zone;
	}

	/** The puzzle number current at the given moment. */
	private static int puzzleNumberAt(long millis) {
		// floorDiv rounds down, so moments before 1970 get negative numbers instead of sharing day
		// 0.
		return (int) Math.floorDiv(millis, MILLIS_PER_DAY);
	}
}
