package com.zallalia.fastlikeafox;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.ResultsScreen;

/**
 * One running level. Only the members that other classes use are declared here; the game's
 * behaviour is written under its own issue.
 */
public class Game extends Group implements ThreadUpdatable {
    public static final String BASE_URL = "http://localhost:8080";
    public static final String SCOREBOARD_URL = BASE_URL;

    public interface Listener {
        void gameOver();

        void restartRace(Music music, FileHandle musicHandle);

        void goToNextLevel(Music music, FileHandle musicHandle, boolean b);

        void goToChallengeLevel(Music music, FileHandle musicHandle);

        void goToHiddenLevel(Music music, FileHandle musicHandle);

        void goToTutorial();

        void preloadNextLevel();

        void showReplay(Level level, ShadowRecording recording, Runnable runnable);

        void levelDiscarded(Level level);

        void aboutToStart(Game game);
    }

    public Item[] items = new Item[0];
    public ResultsScreen mResultsScreen;
    public MultiSound coinSounds, specialCoinSounds, roosterCoinSounds, trampolineSounds, boostSounds,
            teleportSounds, flipSounds, rockBadSounds, rockGoodSounds, lampSounds, errorSounds;

    public Game(Stage backgroundStage, Stage uiStage, GameSkin skin, GameState gameState,
                GameAssetManager assetManager, SocialManager socialManager, GestureDetector gestureDetector,
                Level level, GameState.GameType gameType, GameState.Character character, Music music,
                FileHandle musicHandle, Listener listener) {
    }

    public static String timeToString(long nanos) {
        return "";
    }

    public boolean isPaused() { return false; }
    public void setPaused(boolean paused) {}
    public void setTutorialCameraDistance(float distance) {}
    public Player player() { return null; }
    public ShadowPlayer shadowPlayer() { return null; }
    public Vector2 actorPositionInViewCoords(Actor actor) { return new Vector2(); }
    public GestureDetector gestureDetector() { return null; }
    public void didReachGoal() {}
    public boolean hasReachedGoal() { return false; }
    public boolean hasStartedGame() { return false; }
    public void startGameIfNeeded() {}
    public void didDie() {}
    public void blackDiamondCollected() {}
    public GameState.GameType gameType() { return null; }
    public void setCameraFreezePos(float x, float y, float z) {}
    public void prepareTransitionToAnotherLevel(Runnable runnable) {}
    public void close(boolean b) {}
    @Override public void updateOnThread(float delta) {}
    public Vector2 rootCameraTopLeft() { return new Vector2(); }
    public Vector2 rootCameraBottomRight() { return new Vector2(); }
    public void postPhysicsUpdateRunnable(Runnable runnable) {}
    public void disposeMusic() {}
    public void openMenu() {}
}
