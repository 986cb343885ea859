// Stand-in for Google Play games services' SnapshotMetadataChange
// (com.google.android.gms.games.snapshot): the metadata to change when a saved game is committed.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * A change of description (null: keep the stored one). Nothing in the game reads a cover image
 * back, so the builder accepts one and does not keep it.
 */
public class SnapshotMetadataChange {
	final String description;

	private SnapshotMetadataChange( String description ) {
		this.description = description;
	}

	public static final class Builder {
		private String description;

		public Builder setDescription( String description ) {
			this.description = description;
			return this;
		}

		public Builder setCoverImage( Bitmap coverImage ) {
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange( description );
		}
	}
}
