// Stand-in for Google Play games services' Leaderboards API
// (com.google.android.gms.games.leaderboard): the score server is not rebuilt; the local player's
// bests are kept in memory for the life of the process.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the local player's best score on each leaderboard for each time span: higher scores are
 * better, and a score is a new best when it is higher than the best so far in the same period (the
 * same day, the same week, or ever, by the device's calendar) or when there is none yet. The score
 * tag is accepted and not kept. Both submit calls record the score at once; the leaderboard screens
 * are intents with their own actions, which nothing here answers.
 */
public class Leaderboards {
	/** Per leaderboard id, the best for each time span (indexed by the LeaderboardVariant value). */
	private static final Map<String, Best[]> bests = new HashMap<>();

	public PendingResult<SubmitScoreResult> submitScoreImmediate( GoogleApiClient client,
			String leaderboardId, long score, String scoreTag ) {
		return new PendingResult<>( new SubmitScoreResult( record( leaderboardId, score ) ) );
	}

	public void submitScore( GoogleApiClient client, String leaderboardId, long score, String scoreTag ) {
		record( leaderboardId, score );
	}

	public Intent getAllLeaderboardsIntent( GoogleApiClient client ) {
		return new Intent( "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS" );
	}

	public Intent getLeaderboardIntent( GoogleApiClient client, String leaderboardId ) {
		return new Intent( "com.google.android.gms.games.SHOW_LEADERBOARD" )
				.putExtra( "leaderboardId", leaderboardId );
	}

	private static ScoreSubmissionData record( String leaderboardId, long score ) {
		synchronized( bests ) {
			Best[] best = bests.computeIfAbsent( leaderboardId, k -> new Best[ 3 ] );
			ScoreSubmissionData.Result[] results = new ScoreSubmissionData.Result[ 3 ];
			for( int timeSpan = 0; timeSpan < 3; ++timeSpan ) {
				int period = currentPeriod( timeSpan );
				// A lower score never counts as a best here, even on a leaderboard that Play games
				// services ranks lower-is-better.
				boolean newBest = best[ timeSpan ] == null || best[ timeSpan ].period != period
						|| score > best[ timeSpan ].score;
				if( newBest ) {
					best[ timeSpan ] = new Best( score, period );
				}
				results[ timeSpan ] = new ScoreSubmissionData.Result( newBest );
			}
			return new ScoreSubmissionData( results );
		}
	}

	/** The day, the week, or (for all time) 0 that a score submitted now falls in. */
	private static int currentPeriod( int timeSpan ) {
		Calendar now = Calendar.getInstance();
		switch( timeSpan ) {
			case LeaderboardVariant.TIME_SPAN_DAILY:
				return now.get( Calendar.YEAR ) * 1000 + now.get( Calendar.DAY_OF_YEAR );
			case LeaderboardVariant.TIME_SPAN_WEEKLY:
				return now.getWeekYear() * 100 + now.get( Calendar.WEEK_OF_YEAR );
			default:
				return 0;
		}
	}

	private static final class Best {
		final long score;
		final int period;

		Best( long score, int period ) {
			this.score = score;
			this.period = period;
		}
	}

	/**
	 * The answer to {@link #submitScoreImmediate}: always successful, with the personal-best
	 * outcome for each time span.
	 */
	public static final class SubmitScoreResult implements com.google.android.gms.common.api.Result {
		private final ScoreSubmissionData scoreData;

		SubmitScoreResult( ScoreSubmissionData scoreData ) {
			this.scoreData = scoreData;
		}

		@Override
		public Status getStatus() {
			return new Status( GamesStatusCodes.STATUS_OK );
		}

		public ScoreSubmissionData getScoreData() {
			return scoreData;
		}

		/** The result holds nothing that needs freeing. */
		public void release() {
		}
	}
}
