// Stand-in for Google Play games services' ScoreSubmissionData
// (com.google.android.gms.games.leaderboard): what a score submission did to the player's bests.
package com.google.android.gms.games.leaderboard;

/**
 * For each time span of {@link LeaderboardVariant}, whether the submitted score is a new personal
 * best.
 */
public class ScoreSubmissionData {
	private final Result[] results;

	ScoreSubmissionData( Result[] resultsByTimeSpan ) {
		this.results = resultsByTimeSpan;
	}

	public Result getScoreResult( int timeSpan ) {
		return results[ timeSpan ];
	}

	/**
	 * The outcome for one time span.
	 */
	public static final class Result {
		public final boolean newBest;

		Result( boolean newBest ) {
			this.newBest = newBest;
		}
	}
}
