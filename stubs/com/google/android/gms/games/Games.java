// Stand-in for Google Play games services' entry point (com.google.android.gms.games.Games): the
// game server is not rebuilt; each API below answers in memory for the one local player.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * The games APIs the game calls, one object each, and the extra that carries the chosen player
 * ids back from the select-opponents screen.
 */
public final class Games {
	public static final String EXTRA_PLAYER_IDS = "players";

	public static final Achievements Achievements = new Achievements();
	public static final Invitations Invitations = new Invitations();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Players Players = new Players();
	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
	public static final Snapshots Snapshots = new Snapshots();

	private Games() {
	}
}
