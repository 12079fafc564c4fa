// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class Snapshots {
    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();
    }

    /** Always answers at once with a failed status and no snapshot. */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound,
                                                  int conflictPolicy) {
        return new PendingResult<OpenSnapshotResult>() {
            @Override
            public void setResultCallback(ResultCallback<OpenSnapshotResult> callback) {
                callback.onResult(new OpenSnapshotResult() {
                    @Override public Status getStatus() { return new Status(false, "not signed in"); }
                    @Override public Snapshot getSnapshot() { return null; }
                });
            }
        };
    }

    /**
     * Empty; Play services discards the snapshot's changes and closes it.
     */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    /** Stores nothing. */
    public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
    }
}
