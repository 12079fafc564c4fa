/*
 * Loads levels and swaps the running game behind a full-screen fade. startLoading creates a
 * PendingGame, which either takes a preloaded level at once or asks a LevelLoader and passes the
 * result to the caller's Listener on the render thread. Once the caller calls start on that
 * PendingGame, startGame either builds the Game right away or fades to black, closes the current
 * game and creates the new one mid-fade. mCurrentGame holds the game on screen, and mStartingGame
 * holds one whose switch is still in progress.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.LevelLoader;
import com.zallalia.fastlikeafox.ui.GameSkin;

public class GameLoader {
	Stage mUiStage;
	Stage mBackgroundStage;
	GameState mGameState;
	GameAssetManager mAssetManager;
	SocialManager mSocialManager;
	GameSkin mSkin;
	ShaderManager mShaderManager;
	GestureDetector mGestureDetector;
	
	/**
	 * Set when a fade to a new game begins and cleared inside the fade callback, just before that
	 * game becomes mCurrentGame.
	 */
	PendingGame mStartingGame;
	PendingGame mCurrentGame;
	
	public interface Listener {
		void gameLoaded(PendingGame pendingGame);
		void canceled();
	}
	
	public class PendingGame {
		public Game game;
		public LevelLoader.Config config;
		public Level gameLevel;
		private LevelLoader mLevelLoader;
		private Listener mListener;
		private Game.Listener mGameListener;
		Music mMusic;
		FileHandle mMusicHandle;
		
		boolean mIsReady = false;
		/**
		 * Set by unload; if the level arrives after that, the posted runnable unloads it again so
		 * the late level's assets are released.
		 */
		boolean mUnloaded = false;
		
		PendingGame(Listener listener) {
			mListener = listener;
		}
		
		/**
		 * May run before loading has finished; mUnloaded then makes the later levelLoaded callback
		 * free the level it brings.
		 */
		void unload() {
			if (gameLevel != null) {
				gameLevel.unload(mAssetManager);
				gameLevel.dispose();
				gameLevel = null;
			}
			if (mMusicHandle != null && mMusicHandle.exists()) {
				mAssetManager.unload(mMusicHandle);
			}
			mUnloaded = true;
		}
		
		void startLoading(LevelLoader.Config config, boolean showSpinner) {
			Stage spinnerStage = (showSpinner) ? mUiStage : null;
			this.config = config;
			
			// With a preloaded level the listener is called synchronously, before
			// GameLoader.startLoading has returned this PendingGame.
			if (config.preloadedLevel != null) {
				gameLevel = config.preloadedLevel;
				
				mIsReady = true;
				mListener.gameLoaded(PendingGame.this);
			} else {
				mLevelLoader = new LevelLoader(spinnerStage, mSkin, mAssetManager, mShaderManager, config,
				new LevelLoader.Listener() {
					@Override
					public void levelLoaded(final Level level) {
						gameLevel = level;
						
						// The loader's result is handled on the application thread via
						// postRunnable, so the listener and the unload check run there.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								if (mUnloaded) {
									unload();
								} else {
									// After setListener(null) the level is kept but the game is
									// never marked ready.
									if (mListener != null) {
										mIsReady = true;
										mListener.gameLoaded(PendingGame.this);
									}
								}
							}
						});
					}
					
					@Override
					public void canceled() {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								if (mListener != null) {
									mListener.canceled();
								}
							}
						});
					}
				});
			}
		}
		
		public boolean isReady() {
			return mIsReady;
		}

		public void setListener(Listener listener) {
			mListener = listener;
		}

		public boolean start(Music music, FileHandle musicHandle, Game.Listener gameListener) {
			// A cleared listener makes start fail, and no game is created.
			if (mListener == null) return false;
			
			// The stub's navigation callbacks all assert false, so with it only levelDiscarded,
			// which unloads and disposes the level, and aboutToStart are expected to be called.
			if (gameListener == null) {
				gameListener = new Game.Listener() {
					@Override
					public void gameOver() { assert(false); }
					@Override
					public void restartRace(Music music, FileHandle musicHandle) { assert(false); }
					@Override
					public void goToNextLevel(Music music, FileHandle musicHandle, boolean unlockedLevelForFirstTime) { assert(false); }
					@Override
					public void goToChallengeLevel(Music music, FileHandle musicHandle) { assert(false); }
					@Override
					public void goToHiddenLevel(Music music, FileHandle musicHandle) { assert(false); }
					@Override
					public void goToTutorial() { assert(false); }
					@Override
					public void preloadNextLevel() { assert(false); }
					@Override
					public void showReplay(Level level, ShadowRecording recording, Runnable readyCallback) { assert(false); }
					@Override
					public void levelDiscarded(Level level) {
						level.unload(mAssetManager);
						level.dispose();
					}
					@Override
					public void aboutToStart(Game game) {}
				};
			}
			
			mMusic = music;
			mMusicHandle = musicHandle;
			mGameListener = gameListener;
			return startGame(this);
		}
		
		void createGame() {
			if (mListener != null) {
				GestureDetector gestureDetector = null;
				// Only attract mode and timedemo games get a null gesture detector and so take no
				// touch input.
				if (config.gameType != GameState.GameType.ATTRACT_MODE && config.gameType != GameState.GameType.TIMEDEMO) {
					gestureDetector = mGestureDetector;
				}
				// config.backgroundStage, when set, replaces the loader's shared background stage.
				game = new Game(
					(config.backgroundStage != null) ? config.backgroundStage : mBackgroundStage,
					mUiStage,
					mSkin,
					mGameState,
					mAssetManager,
					mSocialManager,
					gestureDetector,
					gameLevel,
					config.gameType,
					config.character,
					mMusic,
					mMusicHandle,
					mGameListener);
				
				if (config.cameraFreezePos != null) {
					game.setCameraFreezePos(config.cameraFreezePos.x, config.cameraFreezePos.y, config.cameraFreezePos.z);
				}
			}
		}
	}
	
	public GameLoader(
		Stage uiStage,
		Stage backgroundStage,
		GameState gameState,
		GameAssetManager assetManager,
		SocialManager socialManager,
		GameSkin skin,
	    ShaderManager shaderManager,
		GestureDetector gestureDetector)
	{
		mUiStage = uiStage;
		mBackgroundStage = backgroundStage;
		mGameState = gameState;
		mAssetManager = assetManager;
		mSocialManager = socialManager;
		mSkin = skin;
		mShaderManager = shaderManager;
		mGestureDetector = gestureDetector;
	
	}

	public PendingGame startLoading(LevelLoader.Config config, boolean showSpinner, Listener listener) {
		PendingGame pendingGame = new PendingGame(listener);
		pendingGame.startLoading(config, showSpinner);
		return pendingGame;
	}

	/**
	 * Attract mode and timedemo games are created at once, with no fade, and are not stored in
	 * mCurrentGame, so they neither replace nor block the tracked game. Otherwise the active game
	 * is mCurrentGame, or mStartingGame while nothing is current.
	 */
	private boolean startGame(final PendingGame pendingGame) {
		if (pendingGame.config.gameType == GameState.GameType.ATTRACT_MODE || pendingGame.config.gameType == GameState.GameType.TIMEDEMO) {
			pendingGame.createGame();
			return true;
		}
		
		PendingGame activeGame;
		if (mCurrentGame != null) {
			activeGame = mCurrentGame;
		} else {
			activeGame = mStartingGame;
		}
		
		// With no active game, the fader is forced to opaque black, the game is built behind it
		// and then revealed over 0.3 seconds.
		if (activeGame == null) {
			mSkin.fader().clearActions();
			mSkin.fader().setColor(0f, 0f, 0f, 1f);

			mCurrentGame = pendingGame;
			mCurrentGame.createGame();
			System.gc();
			
			mSkin.fader().addAction(Actions.fadeOut(0.3f));
			return true;
		} else if (activeGame == pendingGame) {
			return true;
		} else {
			// Switching to attract mode while the old game still has a stage waits for that game's
			// transition callback. A game still fading in has no game yet.
			if (activeGame.game != null && activeGame.game.getStage() != null && pendingGame.config.gameType == GameState.GameType.ATTRACT_MODE) {
				activeGame.game.prepareTransitionToAnotherLevel(new Runnable() {
					@Override
					public void run() {
						startPendingGame(pendingGame);
					}
				});
			} else {
				startPendingGame(pendingGame);
			}
			return true;
		}
	}

	/**
	 * Fades to black over 0.3 seconds, then, at full black, closes the current game's Game, makes
	 * pendingGame current and creates its Game, then fades back out over 0.3 seconds.
	 * mStartingGame is set for the length of the fade-in so startGame can see the switch in
	 * progress.
	 */
	private void startPendingGame(final PendingGame pendingGame) {
		mStartingGame = pendingGame;
		mSkin.fader().addAction(Actions.sequence(Actions.fadeIn(0.3f), Actions.run(new Runnable() {
			@Override
			public void run() {
				if (mCurrentGame != null) {
					mCurrentGame.game.close(false);
					mCurrentGame.game = null;
				}
				mStartingGame = null;

				mCurrentGame = pendingGame;
				mCurrentGame.createGame();
				System.gc();
			}
		}),Actions.fadeOut(0.3f)));
	}

	/**
	 * Leaves mStartingGame untouched, so a fade already queued by startPendingGame still creates
	 * its game afterwards.
	 */
	public void stopCurrentGame() {
		if (mCurrentGame != null) {
			if (mCurrentGame.game != null) {
				mCurrentGame.game.close(false);
				mCurrentGame.game = null;
			}
			mCurrentGame = null;
		}
	}
	
	public PendingGame currentGame() {
		return mCurrentGame;
	}
}
