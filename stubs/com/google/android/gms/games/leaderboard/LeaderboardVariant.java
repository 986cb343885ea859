// Stand-in for Google Play games services' LeaderboardVariant
// (com.google.android.gms.games.leaderboard): the time spans of a leaderboard.
package com.google.android.gms.games.leaderboard;

/**
 * The time spans over which a leaderboard keeps a personal best.
 */
public final class LeaderboardVariant {
	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int TIME_SPAN_ALL_TIME = 2;

	private LeaderboardVariant() {
	}
}
