// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        // Always throws; Play services returns an intent once connected.
        throw new IllegalStateException("Not signed in");
    }

    /** Dropped: no player is signed in. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
    }
}
