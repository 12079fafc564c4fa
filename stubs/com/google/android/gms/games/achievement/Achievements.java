// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
    public Intent getAchievementsIntent(GoogleApiClient client) {
        // Always throws; Play services returns an intent once connected.
        throw new IllegalStateException("Not signed in");
    }

    /** Dropped: no player is signed in. */
    public void unlock(GoogleApiClient client, String achievementId) {
    }
}
