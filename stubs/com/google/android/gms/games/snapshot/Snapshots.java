// Stand-in for Google Play games services' Snapshots API (com.google.android.gms.games.snapshot):
// the saved-game server is not rebuilt; saved games are kept in memory for the life of the process.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved games by name. Opening gives the bytes and metadata last committed under the name, or an
 * empty snapshot when nothing was committed yet (the stand-in always creates a missing one).
 * Committing stores the snapshot's bytes, the change's description and the time. With one process
 * and one player no conflict arises, so {@link #resolveConflict} just hands back the snapshot it
 * is given, open.
 */
public class Snapshots {
	private static final Map<String, byte[]> savedBytes = new HashMap<>();
	private static final Map<String, SnapshotMetadata> savedMetadata = new HashMap<>();

	/**
	 * createIfNotFound is ignored here, so a missing name always opens empty; the real API instead
	 * reports not found when it is false.
	 */
	public PendingResult<OpenSnapshotResult> open( GoogleApiClient client, String fileName,
			boolean createIfNotFound ) {
		synchronized( savedBytes ) {
			byte[] bytes = savedBytes.get( fileName );
			SnapshotMetadata metadata = savedMetadata.get( fileName );
			Snapshot snapshot = new Snapshot( fileName,
					metadata == null ? new SnapshotMetadata( null, 0 ) : metadata,
					new SnapshotContents( bytes == null ? new byte[ 0 ] : bytes.clone() ) );
			return new PendingResult<>( new OpenSnapshotResult( snapshot ) );
		}
	}

	public PendingResult<OpenSnapshotResult> resolveConflict( GoogleApiClient client,
			String conflictId, Snapshot snapshot ) {
		return new PendingResult<>( new OpenSnapshotResult( snapshot ) );
	}

	public PendingResult<CommitSnapshotResult> commitAndClose( GoogleApiClient client,
			Snapshot snapshot, SnapshotMetadataChange metadataChange ) {
		synchronized( savedBytes ) {
			String description = metadataChange.description != null
					? metadataChange.description : snapshot.getMetadata().getDescription();
			savedBytes.put( snapshot.name, snapshot.getSnapshotContents().readFully() );
			savedMetadata.put( snapshot.name, new SnapshotMetadata( description, System.currentTimeMillis() ) );
		}
		return new PendingResult<>( new CommitSnapshotResult() );
	}

	/**
	 * A successful open: there is never a conflict, so the conflict id and the conflicting
	 * snapshot are null.
	 */
	public static final class OpenSnapshotResult implements Result {
		private final Snapshot snapshot;

		OpenSnapshotResult( Snapshot snapshot ) {
			this.snapshot = snapshot;
		}

		@Override
		public Status getStatus() {
			return new Status( GamesStatusCodes.STATUS_OK );
		}

		public String getConflictId() {
			return null;
		}

		public Snapshot getConflictingSnapshot() {
			return null;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}
	}

	/**
	 * A successful commit.
	 */
	public static final class CommitSnapshotResult implements Result {
		@Override
		public Status getStatus() {
			return new Status( GamesStatusCodes.STATUS_OK );
		}
	}
}
