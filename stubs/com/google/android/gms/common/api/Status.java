// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.android.gms.common.api;

public class Status {
    private final boolean mSuccess;
    private final String mMessage;

    public Status(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        // Play services derives this from a status code instead.
        return mSuccess;
    }

    @Override
    public String toString() {
        return "Status{" + mMessage + "}";
    }
}
