// Stand-in for Google Play games services' Snapshot (com.google.android.gms.games.snapshot): an
// open saved game.
package com.google.android.gms.games.snapshot;

/**
 * An open saved game: its name, its metadata as of opening and its contents.
 */
public class Snapshot {
	final String name;
	private final SnapshotMetadata metadata;
	private final SnapshotContents contents;

	Snapshot( String name, SnapshotMetadata metadata, SnapshotContents contents ) {
		this.name = name;
		this.metadata = metadata;
		this.contents = contents;
	}

	public SnapshotMetadata getMetadata() {
		return metadata;
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}
}
