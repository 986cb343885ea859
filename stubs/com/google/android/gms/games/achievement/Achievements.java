// Stand-in for Google Play games services' Achievements API
// (com.google.android.gms.games.achievement): the server is not rebuilt; the local player's
// achievements are recorded in memory for the life of the process.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records each unlocked achievement id and the steps added to each incremental one (their step
 * totals are not known here, so an increment never unlocks by itself). The achievements screen is
 * an intent with its own action, which nothing here answers.
 */
public class Achievements {
	private static final Set<String> unlocked = new HashSet<>();
	private static final Map<String, Integer> steps = new HashMap<>();

	public void unlock( GoogleApiClient client, String id ) {
		synchronized( unlocked ) {
			unlocked.add( id );
		}
	}

	public void increment( GoogleApiClient client, String id, int numSteps ) {
		synchronized( steps ) {
			steps.merge( id, numSteps, Integer::sum );
		}
	}

	public Intent getAchievementsIntent( GoogleApiClient client ) {
		return new Intent( "com.google.android.gms.games.SHOW_ACHIEVEMENTS" );
	}
}
