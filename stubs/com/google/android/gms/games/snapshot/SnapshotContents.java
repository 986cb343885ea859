// Stand-in for Google Play games services' SnapshotContents
// (com.google.android.gms.games.snapshot): the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

/**
 * The bytes of an open snapshot, kept in memory until the snapshot is committed.
 */
public class SnapshotContents {
	private byte[] bytes;

	SnapshotContents( byte[] bytes ) {
		this.bytes = bytes;
	}

	/** Replaces the contents with a copy of {@code content}. */
	public boolean writeBytes( byte[] content ) {
		bytes = content.clone();
		return true;
	}

	/** Returns a copy of the contents; a new snapshot has none (an empty array). */
	public byte[] readFully() {
		return bytes.clone();
	}
}
