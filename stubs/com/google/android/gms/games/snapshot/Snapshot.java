// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface Snapshot {
    interface Contents {
        byte[] readFully() throws IOException;

        boolean writeBytes(byte[] data);
    }

    Contents getSnapshotContents();
}
