// Stand-in for Google Play games services' SnapshotMetadata
// (com.google.android.gms.games.snapshot): the description and time of a saved game.
package com.google.android.gms.games.snapshot;

/**
 * A snapshot's description (null until one is committed) and the time of its last commit in
 * milliseconds since the epoch (0 for a snapshot never committed).
 */
public class SnapshotMetadata {
	private final String description;
	private final long lastModifiedTimestamp;

	SnapshotMetadata( String description, long lastModifiedTimestamp ) {
		this.description = description;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getDescription() {
		return description;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}
}
