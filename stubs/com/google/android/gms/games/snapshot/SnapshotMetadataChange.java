// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.android.gms.games.snapshot;

/** Metadata for a commit; nothing is ever committed here. */
public class SnapshotMetadataChange {
    public static class Builder {
        public Builder setProgressValue(long progressValue) {
            // The value is dropped; Play services records it.
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
