package com.zallalia.fastlikeafox;

import com.zallalia.fastlikeafox.platform.SocialSupport;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

/**
 * The game's side of the games service. Only the members that other classes use are declared
 * here; the behaviour is written under its own issue.
 */
public class SocialManager {
    public interface SignInListener {
        void signInCompleted(boolean succeeded);
    }

    public SocialManager(SocialSupport socialSupport, GameState gameState, GameAssetManager assetManager,
                         Runnable onReady) {
    }

    public boolean isSignedIn() { return false; }
    public boolean hasAcceptedToSignIn() { return false; }
    public void signIn(SignInListener listener) {}
    public void signOut(Runnable callback) {}
    public void showTopScores() {}
    public void showAchievements() {}
    public void showRaceLeaderboard(World world, GameState.Character character) {}
    public void unlockAchievement(GameState.GlobalAchievement achievement) {}
    public void worldUnlocked(World world) {}
}
