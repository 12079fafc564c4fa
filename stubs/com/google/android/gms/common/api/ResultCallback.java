// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
