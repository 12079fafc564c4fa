/*
 * Contract for a games service: initialize with a Listener before signing in. Sign-in results
 * reach that Listener, snapshot loads reach their SnapshotListener, and signOut runs its callback
 * when done. Leaderboards and achievements are named by string IDs.
 */
package com.zallalia.fastlikeafox.platform;

/**
 * A games service: sign-in, leaderboards, achievements and a saved-game snapshot.
 */
public interface SocialSupport {
    interface Listener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    interface SnapshotListener {
        void snapshotLoaded(byte[] data);

        void snapshotNotLoaded();
    }

    boolean isInitialized();

    void initialize(Listener listener);

    void signIn();

    void signOut(Runnable callback);

    boolean isSignedIn();

    void showLeaderboard(String leaderboardId);

    void showAchievements();

    void submitScore(String leaderboardId, long score);

    void unlockAchievement(String achievementId);

    void loadSnapshot(SnapshotListener listener);

    void saveSnapshot(byte[] data, long progress);
}
