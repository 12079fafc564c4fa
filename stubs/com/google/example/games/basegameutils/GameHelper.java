// Stand-in for Google Play Games services, which no registry serves. No player is ever signed
// in here: nothing is shown, unlocked, submitted or stored, and snapshots never open.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for the BaseGameUtils sign-in helper: every sign-in attempt fails. */
public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient mApiClient = new GoogleApiClient();
    private GameHelperListener mListener;

    /**
     * Both arguments are ignored here, unlike in the library helper.
     */
    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    /** The automatic sign-in attempt fails. */
    public void onStart(Activity activity) {
        if (mListener != null) {
            mListener.onSignInFailed();
        }
    }

    public void onStop() {
    }

    /**
     * The result is dropped, while the library helper uses it to finish a sign-in resolution.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }

    public void beginUserInitiatedSignIn() {
        if (mListener != null) {
            mListener.onSignInFailed();
        }
    }

    public void signOut() {
    }

    public boolean isSignedIn() {
        return false;
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }
}
