package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameLoader;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ShadowRecording;
import com.zallalia.fastlikeafox.resources.LevelLoader;

/** Plays back a recorded race as a background actor. */
public class ReplayScreen extends Actor {
    ReplayGame mReplayGame;
    Listener mListener;
    Stage mReplayStage;
    Stage mBackgroundStage;

    public interface Listener {
        void canceled();
    }

    public ReplayScreen(final GameState gameState, final GameLoader gameLoader,
            Stage backgroundStage, Stage uiStage, final Level gameLevel,
            final ShadowRecording recording, Listener listener) {
        mListener = listener;

        // Create stage for the replay game itself, sharing the background viewport.
        mReplayStage = new Stage(backgroundStage.getViewport());

        // This actor is added to the background stage once the game is loaded.
        mBackgroundStage = backgroundStage;

        LevelLoader.Config config = new LevelLoader.Config();
        config.gameType = GameState.GameType.TIMEDEMO;
        // Falls back to FOX when no character has been chosen.
        config.character = gameState.character != null ? gameState.character : GameState.Character.FOX;
        config.level = gameLevel.worldLevel;
        config.backgroundStage = mReplayStage;
        config.preloadedLevel = gameLevel;
        gameLoader.startLoading(config, false, new GameLoader.Listener() {
            public void gameLoaded(GameLoader.PendingGame game) {
                // The recording must be attached before ReplayGame starts the game in its
                // constructor.
                game.gameLevel.activeShadowRecording = recording;
                mReplayGame = new ReplayGame(game);
                mReplayStage.addActor(mReplayGame);
                mBackgroundStage.addActor(ReplayScreen.this);
            }

            // If loading is canceled, the actor is never added and the listener is not notified.
            public void canceled() {}
        });
    }

    public void act(float delta) {
        // Step on the replay instead of the stage we normally render.
        mReplayStage.act(delta);
    }

    public void draw(Batch batch, float parentAlpha) {
        // The replay game is drawn directly, because mReplayStage itself is never drawn. It is
        // drawn over the game behind it, whose depths would hide it, so they are cleared first.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        mReplayGame.draw(batch, parentAlpha);
    }

    /**
     * Also ends the replay's game, which gives back its hold on the shared level's drawing, and
     * frees the replay's stage. The level itself stays loaded for the game that owns it.
     */
    public void close() {
        remove();
        if (mReplayGame != null) {
            mReplayGame.mGame.close(false);
        }
        mReplayStage.dispose();
    }

    /** Game that runs the replay ... */
    private class ReplayGame extends Actor {
        Game mGame;

        public ReplayGame(GameLoader.PendingGame pendingGame) {
            Game.Listener gameListener = new Game.Listener() {
                public void aboutToStart(Game game) {}

                // The end of the replay is reported as canceled after this actor has been removed.
                public void gameOver() {
                    close();
                    mListener.canceled();
                }

                public void levelDiscarded(Level level) {}

                public void goToNextLevel(Music music, FileHandle musicHandle,
                        boolean unlockedLevelForFirstTime) {
                    // A replay never navigates, so these callbacks are not expected to be reached.
                    assert false;
                }

                public void goToHiddenLevel(Music music, FileHandle musicHandle) {
                    assert false;
                }

                public void goToChallengeLevel(Music music, FileHandle musicHandle) {
                    assert false;
                }

                public void restartRace(Music music, FileHandle musicHandle) {
                    assert false;
                }

                public void showReplay(Level gameLevel, ShadowRecording shadow,
                        Runnable runnable) {
                    assert false;
                }

                public void preloadNextLevel() {
                    assert false;
                }

                public void goToTutorial() {
                    assert false;
                }
            };
            pendingGame.start(null, null, gameListener);
            mGame = pendingGame.game;
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            // Advances the game's own update before its actor actions.
            mGame.updateOnThread(delta);
            mGame.act(delta);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            mGame.setColor(getColor());
            mGame.draw(batch, parentAlpha);
        }
    }
}
