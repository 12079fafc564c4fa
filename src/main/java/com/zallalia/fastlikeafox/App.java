/*
 * Runs the whole game app: it boots the assets, sends the player between menus, level loading and
 * play, and drives each frame's update and draw. Startup is a chain of callbacks: create fetches
 * the base archive, loadUi loads the UI level and then the saved GameState on the loader thread,
 * prepareTheSocial builds the GameLoader, loadBackground builds the menu background, and that
 * background's ready callback calls restoreState to pick the first screen. Menu and game listeners
 * mostly hand control back through Gdx.app.postRunnable, so transitions run on the main thread in
 * a later frame. Shared state includes the loading and preloaded games, the menu music, the
 * startup spinner and the unlock-check flag. Each frame, the update step advances thread-updatable
 * actors with a smoothed time step, and both stages act and draw on the main thread.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.zallalia.fastlikeafox.GameState.GameType;
import com.zallalia.fastlikeafox.cast.CastBackend;
import com.zallalia.fastlikeafox.cast.CastManager;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;
import com.zallalia.fastlikeafox.platform.SocialSupport;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.rendering.Screenshot;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.rendering.Utils;
import com.zallalia.fastlikeafox.resources.ArchiveLoader;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.resources.LevelLoader;
import com.zallalia.fastlikeafox.ui.AboutMenu;
import com.zallalia.fastlikeafox.ui.BetaMenu;
import com.zallalia.fastlikeafox.ui.CharacterChooser;
import com.zallalia.fastlikeafox.ui.ControllerNavigator;
import com.zallalia.fastlikeafox.ui.CountryChooser;
import com.zallalia.fastlikeafox.ui.DebugInfo;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.LanguageChooser;
import com.zallalia.fastlikeafox.ui.LevelChooser;
import com.zallalia.fastlikeafox.ui.LikeMenu;
import com.zallalia.fastlikeafox.ui.MainMenu;
import com.zallalia.fastlikeafox.ui.MenuBackground;
import com.zallalia.fastlikeafox.ui.MessageDialog;
import com.zallalia.fastlikeafox.ui.OptionsMenu;
import com.zallalia.fastlikeafox.ui.ReplayScreen;
import com.zallalia.fastlikeafox.ui.SkeletonDrawable;
import com.zallalia.fastlikeafox.ui.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * libGDX calls create once, then resize and render for each frame, and pause, resume and dispose
 * around backgrounding and exit; every other method here is reached from those calls or from
 * listener callbacks.
 */
public class App extends ApplicationAdapter {
    public static final boolean RELEASE_MODE = true;

    public static final String VERSION_TAG = "";
    public static final String PRODUCT_WEBSITE = "http://game.example";
    public static final String RACE_LINK = "http://game.example/race";
    public static final String PLAY_LINK = "http://game.example/play";
    /**
     * Scales each music volume this class sets: the stored musicVolume percentage is multiplied by
     * this, so 100 gives 0.7 and 50 gives 0.35.
     */
    public static final float VOLUME_FACTOR = 0.7f;
    public static final float TRANSITION_DISTANCE = 64.0f;
    /**
     * Base fade time in seconds. Restoring into a menu fades in from black over three times this
     * (0.45 s), while leaving a level fades over exactly this value.
     */
    public static final float TRANSITION_DURATION = 0.15f;
    public static final float BACKGROUND_SLOW_FADE_DURATION = 0.5f;

    /**
     * Single Preferences instance for the whole process, created lazily by getPreferences and
     * shared with any caller of that static method; mPrefs holds the same object.
     */
    static Preferences sPrefs;

    Preferences mPrefs;
    private FileHandle mBaseDir;
    /**
     * Seconds to advance this frame. mUpdateRunnable writes it and may run on the worker, while
     * both stages' act calls read it on the main thread after render's barrier wait or inline run.
     */
    private float mUpdateDelta;
    private float mDisplayDensity;
    private Stage mUiStage;
    private Stage mBackgroundStage;
    private GestureDetector mGestureDetector;
    private MenuBackground mMenuBackground;
    private DebugInfo mDebugInfo;
    private GameLoader mGameLoader;
    /**
     * Game that loadLevel has started loading; cleared when it starts or is canceled, and unloaded
     * first if another loadLevel call replaces it.
     */
    private GameLoader.PendingGame mPendingGame;
    /**
     * Game preloaded for the level after the current one. preloadNextLevel fills it, loadNextLevel
     * consumes it, startGameInternal clears it, and stopGame unloads it when play ends.
     */
    private GameLoader.PendingGame mNextPendingGame;
    private GameAssetManager mAssetManager;
    /**
     * Characters unlocked as of the last unlock check; chooseMainMenuAction compares a fresh list
     * against this one to find new unlocks.
     */
    private ArrayList<GameState.Character> mPreviouslyUnlockedCharacters;
    /**
     * Set after social sign-in, on leaving options and on a first-time level unlock;
     * chooseMainMenuAction clears it and then runs the unlock check once.
     */
    private boolean mShouldCheckNewlyUnlockedItems;
    private GameState mGameState;
    private Music mMenuMusic;
    private FileHandle mMenuMusicHandle;
    private CastManager mCastManager;
    /**
     * Shared full-screen spinner. Code that hands it to a level load sets this field to null, so
     * other code, such as the background's ready callback, does not close the spinner a second
     * time.
     */
    private Spinner mLoadingSpinner;
    private ShaderManager mShaderManager;
    private GameSkin mSkin;
    private ControllerNavigator mControllerNavigator;
    private BackgroundWorker mUpdateWorker;
    /**
     * Both in milliseconds; the rating dialog waits at least ten minutes after
     * mRatingSuggestionTimeMillis, which starts at launch and resets on "not now".
     */
    private long mStartTimeMillis;
    private long mRatingSuggestionTimeMillis;
    private SocialManager mSocialManager;
    /**
     * Non-null while video recording is on: desktop F1 toggles recording based on it, and
     * calculateTimeStep then returns a fixed 1/60 s step.
     */
    Pixmap mVideoPixmap;
    private int mVideoFrameCount;
    /**
     * Game clock and display refresh period, both in nanoseconds; a zero mDisplayInterval means
     * the period has not been queried yet.
     */
    private long mCurrentTime;
    private long mDisplayInterval;
    /**
     * Ring buffer of the last 20 raw frame durations in nanoseconds, indexed by mFrameCounter; the
     * sorted copy yields the median without disturbing the ring's order.
     */
    private long[] mFrameDurations = new long[20];
    private long[] mSortedFrameDurations = new long[20];
    private int mFrameCounter;

    Tracing mTracing;

    public App() {
        // Created at construction rather than in create; render checks its barrier from the very
        // first frame.
        mUpdateWorker = new BackgroundWorker();
    }

    /**
     * One update step: computes the frame's time step and advances each background-stage actor
     * that implements ThreadUpdatable. render runs it inline or hands it to mUpdateWorker.
     * Exceptions are caught and printed so they do not escape into the worker or render, and the
     * finally block keeps every tracing begin matched by an end.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mTracing.begin("thread update");

                // Called once per update here because calculateTimeStep advances a running clock
                // and a frame history that must move forward exactly once per frame.
                mUpdateDelta = calculateTimeStep();

                // Update actors that do their work on the update thread.
                for (Actor actor : mBackgroundStage.getActors()) {
                    if (actor instanceof ThreadUpdatable) {
                        ((ThreadUpdatable) actor).updateOnThread(mUpdateDelta);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mTracing.end();
            }
        }
    };

    @Override
    public void create() {
        Gdx.app.log("App", "Hi there! This is Fast like a Fox " + PlatformUtil.getInstance().getAppVersion());
        // Both times start at launch, so the earliest rating suggestion comes ten minutes after
        // startup.
        mRatingSuggestionTimeMillis = mStartTimeMillis = TimeUtils.millis();
        Gdx.app.setLogLevel(Application.LOG_DEBUG);

        mPrefs = getPreferences();

        mAssetManager = new GameAssetManager();
        // The locale must be loaded before initializeSkin, because the skin file is chosen from
        // the locale's script.
        I18N.getInstance().loadConfiguredLocale(mAssetManager, mPrefs);
        mGestureDetector = new GestureDetector();
        mDisplayDensity = Gdx.graphics.getDensity();

        // Set up the rendering contexts and the matrices for drawing.
        mShaderManager = new ShaderManager();
        // The background stage holds the game and menu world, and the UI stage draws over it; each
        // uses a ScreenViewport, so one world unit is one pixel.
        mBackgroundStage = new Stage(new ScreenViewport());
        mUiStage = new Stage(new ScreenViewport());
        mUiStage.setDebugAll(mPrefs.getBoolean("renderDebugging", false));
        // Premultiplied-alpha blending (source weighted by one) to match the SPRITE_PREMUL shader
        // set on the same batch.
        mUiStage.getBatch().setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        mUiStage.getBatch().setShader(mShaderManager.getShader(ShaderManager.ShaderType.SPRITE_PREMUL));

        // The UI stage is added first, so it sees each input event before the background stage and
        // can consume it.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(mUiStage);
        multiplexer.addProcessor(mBackgroundStage);
        Gdx.input.setInputProcessor(multiplexer);
        // Keeps the Android back key from closing the app, so the menus get to handle it.
        Gdx.input.setCatchBackKey(true);

        initializeSkin();

        mGestureDetector = new GestureDetector();

        // Shown at once while the base archive loads; later it is either closed by the
        // background's ready callback or handed over to a level load.
        mLoadingSpinner = new Spinner(mUiStage, mSkin, I18N.__("loading"), null);
        mUiStage.addActor(mLoadingSpinner);

        // Casting is optional: with no backend mCastManager stays null, and pause, resume and the
        // options menu receive or check that null.
        CastBackend castBackend = PlatformUtil.getInstance().getCastBackend();
        if (castBackend != null) {
            mCastManager = new CastManager(castBackend);
            mCastManager.start();
        }

        mTracing = PlatformUtil.getInstance().getTracing();

        // Desktop-only F1 toggles video recording depending on whether mVideoPixmap is set;
        // returning true consumes the key so no later listener sees it.
        mUiStage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                    if (keyCode == Input.Keys.F1) {
                        if (mVideoPixmap == null) {
                            startRecordingVideo();
                        } else {
                            stopRecordingVideo();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Starts the asynchronous startup chain; create returns before any of it finishes.
        loadBase();
    }

    /**
     * Picks the UI skin JSON for the current locale's script and the density bucket, then builds
     * or reloads mSkin. The checks run in a fixed order, so a locale passing several tests takes
     * the first: Cyrillic, Japanese, traditional Chinese, Chinese, Thai, then the default file.
     * Reloading into the existing GameSkin keeps the object that menus and mControllerNavigator
     * already hold, and adjustFontScale is reapplied after the new fonts load.
     */
    private void initializeSkin() {
        final Locale locale = I18N.getInstance().locale();
        // A null locale fails every test and gets the default skin.
        final boolean useCyrillic = (locale != null && I18N.isCyrillic(locale));
        final boolean useJapanese = (locale != null && I18N.isJapanese(locale));
        final boolean useChineseTraditional = (locale != null && I18N.isChineseTraditional(locale));
        final boolean useChinese = (locale != null && I18N.isChinese(locale));
        final boolean useThai = (locale != null && I18N.isThai(locale));

        FileHandle skinHandle;
        if (useCyrillic) {
            skinHandle = mAssetManager.resolve("uiskin-cyrillic-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (useJapanese) {
            skinHandle = mAssetManager.resolve("uiskin-japanese-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (useChineseTraditional) {
            skinHandle = mAssetManager.resolve("uiskin-chinese-trad-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (useChinese) {
            skinHandle = mAssetManager.resolve("uiskin-chinese-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (useThai) {
            skinHandle = mAssetManager.resolve("uiskin-thai-" + GameSkin.getDensityBucket() + "dpi.json");
        } else {
            skinHandle = mAssetManager.resolve("uiskin-" + GameSkin.getDensityBucket() + "dpi.json");
        }
        if (mSkin == null) {
            mSkin = new GameSkin(skinHandle, mUiStage, mShaderManager);
        } else {
            mSkin.load(skinHandle);
            mSkin.adjustFontScale();
        }
    }

    /**
     * Runs a timed intro on the loading spinner: the first pair of atlas images with the "aGameBy"
     * text at once, the menu logo with the text hidden after 3 s, then the small spinner after 4
     * s. The action sits on the UI stage, not the spinner, so each delayed step rechecks
     * mLoadingSpinner in case restoreState or the ready callback closed or handed it off
     * meanwhile.
     */
    private void showLogos() {
        if (mLoadingSpinner != null) {
            mLoadingSpinner.showSmallSpinnerThingOnTouch();
            mLoadingSpinner.showImage(mSkin.uiTextureAtlas().findRegion("zallalia"),
                    mSkin.uiTextureAtlas().findRegion("zallalia_us"),
                    I18N.__("aGameBy"), 0.75f, 10, 0.5f, 0.0f);
            mUiStage.addAction(sequence(
                    delay(3.0f),
                    run(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingSpinner != null) {
                                mLoadingSpinner.showImage(mSkin.uiTextureAtlas().findRegion("menu_logo"),
                                        null, null, 1.0f, 0, 0.7f, 40.0f);
                                mLoadingSpinner.hideText();
                            }
                        }
                    }),
                    delay(1.0f),
                    run(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingSpinner != null) {
                                mLoadingSpinner.showSmallSpinnerThing();
                            }
                        }
                    })
                    ));
        }
    }

    /**
     * Fetches the base archive from the game server, then loads the sprite atlas and resolves the
     * menu music before moving on to loadUi. A canceled archive load exits the app.
     */
    private void loadBase() {
        Gdx.app.debug("App", "Loading base");
        String url = Game.BASE_URL + "/api/tiptap/base";
        new ArchiveLoader(null, null, mAssetManager, url, new ArchiveLoader.Listener() {
            @Override
            public void archiveLoaded(FileHandle dir) {
                mBaseDir = dir;
                final FileHandle spriteAtlasHandle = mAssetManager.resolve("sprites.atlas");
                // If the archive has no sprite atlas, the skin's UI atlas and mControllerNavigator
                // are not set up and the logos are not shown.
                if (spriteAtlasHandle != null && spriteAtlasHandle.exists()) {
                    mAssetManager.load(spriteAtlasHandle, TextureAtlas.class);
                    mAssetManager.setLoadingListener(spriteAtlasHandle, new GameAssetManager.LoadingListener() {
                        @Override
                        public void didFinishLoading() {
                            TextureAtlas spriteAtlas = mAssetManager.get(spriteAtlasHandle, TextureAtlas.class);
                            mSkin.setUiTextureAtlas(spriteAtlas);
                            mControllerNavigator = new ControllerNavigator(mUiStage, mSkin);
                            showLogos();
                        }
                    });
                }

                // Only resolved here; the track itself is loaded on first entry into the menu by
                // enterMenuWithMusic.
                mMenuMusicHandle = mAssetManager.resolve("menutheme.ogg");

                Screenshot.deleteScreenshotFile();

                // Posted rather than called, so loadUi runs on the main thread in a later frame.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loadUi();
                    }
                });
            }

            @Override
            public void canceled() {
                Gdx.app.exit();
            }
        });
    }

    /**
     * Loads the level named "ui" in attract mode and makes it the skin's UI level. The saved
     * GameState is then read on the asset loader thread, and prepareTheSocial is posted back to
     * the main thread; a canceled load exits the app.
     */
    private void loadUi() {
        Gdx.app.debug("App", "Loading ui");
        mDebugInfo = new DebugInfo(mUiStage, mSkin);

        LevelLoader.Config config = new LevelLoader.Config();
        config.gameType = GameState.GameType.ATTRACT_MODE;
        config.level = new World.Level("ui");
        new LevelLoader(null, null, mAssetManager, mShaderManager, config, new LevelLoader.Listener() {
            @Override
            public void levelLoaded(Level gameLevel) {
                mSkin.setUiLevel(gameLevel);

                mAssetManager.runOnLoaderThread(new Runnable() {
                    @Override
                    public void run() {
                        mGameState = GameState.load(mAssetManager);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                prepareTheSocial();
                            }
                        });
                        mPreviouslyUnlockedCharacters = mGameState.getUnlockedCharacters();
                    }
                });
            }

            @Override
            public void canceled() {
                Gdx.app.exit();
            }
        });
    }

    /**
     * Builds the optional SocialManager, then the GameLoader, then the menu background. The
     * SocialManager's runnable signs in only when the player is not signed in but has accepted
     * sign-in, and both success and failure set the unlock-check flag, since signInCompleted
     * ignores its argument.
     */
    private void prepareTheSocial() {
        Gdx.app.debug("App", "Preparing the social");
        SocialSupport socialSupport = PlatformUtil.getInstance().getSocialSupport();
        if (socialSupport != null) {
            mSocialManager = new SocialManager(socialSupport, mGameState, mAssetManager, new Runnable() {
                @Override
                public void run() {
                    if (!mSocialManager.isSignedIn() && mSocialManager.hasAcceptedToSignIn()) {
                        mSocialManager.signIn(new SocialManager.SignInListener() {
                            @Override
                            public void signInCompleted(boolean succeeded) {
                                mShouldCheckNewlyUnlockedItems = true;
                            }
                        });
                    }
                }
            });
        }

        // Create the game loader and then load the menu background.
        mPreviouslyUnlockedCharacters = mGameState.getUnlockedCharacters();
        // mSocialManager may still be null here; it is passed on as is to GameLoader and later to
        // MenuBackground.
        mGameLoader = new GameLoader(mUiStage, mBackgroundStage, mGameState, mAssetManager, mSocialManager,
                mSkin, mShaderManager, mGestureDetector);
        loadBackground();
    }

    /**
     * Decides the first screen after startup. Launch parameters win: a timedemo first, then a
     * requested /play/ or /race/ path. Otherwise a save with no character, or with a game type
     * other than normal, race or tutorial, counts as a first run and starts the tutorial's first
     * level; any other save resumes according to its game type below.
     */
    private void restoreState() {
        Gdx.app.debug("App", "Restoring state");

        if (startTimeDemoPlayback()) {
            return;
        }
        if (startRequestedLevel()) {
            return;
        }

        if ((mGameState.gameType != GameType.NORMAL && mGameState.gameType != GameType.RACE &&
                mGameState.gameType != GameType.TUTORIAL) || mGameState.character == null) {
            // With no worlds, or an empty first world, there is no tutorial to start, so the main
            // menu appears instead.
            if (mGameState.worlds.isEmpty() || mGameState.worlds.get(0).levels.isEmpty()) {
                enterMenu();
                chooseMainMenuAction();
                return;
            }

            LevelLoader.Config config = new LevelLoader.Config();
            config.gameType = GameType.TUTORIAL;
            config.character = GameState.Character.FOX;
            config.level = mGameState.worlds.get(0).levels.get(0);
            // The loading screen shows the menu logo with no text, carrying on from showLogos;
            // cancelImageChange stops the spinner's pending image switch, and nulling the field
            // before loadLevel keeps the background's ready callback from closing the handed-off
            // spinner.
            config.loadingText = "";
            config.loadingImage = mSkin.uiTextureAtlas().findRegion("menu_logo");
            if (mLoadingSpinner != null) {
                mLoadingSpinner.cancelImageChange();
                config.loadingSpinner = mLoadingSpinner;
                mLoadingSpinner = null;
            }
            loadLevel(config, null, null);
        } else {
            if (mGameState.gameType == GameType.TUTORIAL) {
                // User was in the middle of the tutorial when left the game - no need to go all the
                // way to level loading, just show the menu.
                enterMenu();
                chooseMainMenuAction();
                mMenuBackground.warpCamera();
                // Starts fully black and fades in over 0.45 s, three transition durations.
                mSkin.fader().addAction(sequence(alpha(1.0f), fadeOut(
                        TRANSITION_DURATION * 3)));
            } else if (mPrefs.getBoolean("quickStart", false) && mGameState.currentLevel != null) {
                LevelLoader.Config config = new LevelLoader.Config();
                config.gameType = mGameState.gameType;
                config.character = mGameState.character;
                config.level = mGameState.currentLevel;

                if (mLoadingSpinner != null) {
                    config.loadingSpinner = mLoadingSpinner;
                    mLoadingSpinner = null;
                }
                loadLevel(config, null, null);
            } else if (mGameState.currentWorld != null) {
                enterMenu();
                mSkin.fader().addAction(sequence(alpha(1.0f), fadeOut(TRANSITION_DURATION * 3)));
                chooseLevel(mGameState.gameType, mGameState.character, mGameState.currentWorld, false,
                        true);
            } else {
                enterMenu();
                chooseMainMenuAction();
                mMenuBackground.warpCamera();
                mSkin.fader().addAction(sequence(alpha(1.0f), fadeOut(TRANSITION_DURATION * 3)));
            }
        }
    }

    /**
     * Updates the in-memory state at once and writes it out on the loader thread, so the caller
     * does not wait on file IO; main-thread readers see the new fields even before the save ends.
     */
    private void saveState(GameState.GameType gameType, GameState.Character character,
            World currentWorld, World.Level currentLevel) {
        mGameState.gameType = gameType;
        mGameState.character = character;
        mGameState.currentWorld = currentWorld;
        mGameState.currentLevel = currentLevel;

        mAssetManager.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                mGameState.save();
            }
        });
    }

    private void enterMenu() {
        enterMenuWithMusic(null, null);
    }

    /**
     * Shows the menu background and settles the menu music. Passing both a Music and its handle
     * adopts them as the menu music without stopping the current game or restarting playback, so a
     * track already playing carries on into the menu. Otherwise, when a menu music handle exists,
     * the current game is stopped, an opaque idle fader fades out, and the menu track is loaded on
     * first use or resumed.
     */
    private void enterMenuWithMusic(Music music, FileHandle musicHandle) {
        mAssetManager.dumpDiagnostics();
        mMenuBackground.show();

        if (music != null && musicHandle != null) {
            mMenuMusic = music;
            mMenuMusicHandle = musicHandle;
        } else if (mMenuMusicHandle != null) {
            mGameLoader.stopCurrentGame();
            // Fades only when the fader is opaque and has no running actions, so a fade that a
            // caller queued just before, as loadNextLevel does, is left alone.
            if (mSkin.fader().getColor().a > 0.99f && mSkin.fader().getActions().size == 0) {
                mSkin.fader().addAction(Actions.fadeOut(TRANSITION_DURATION));
            }

            if (mMenuMusic == null) {
                mAssetManager.load(mMenuMusicHandle, Music.class);
                mAssetManager.setLoadingListener(mMenuMusicHandle, new GameAssetManager.LoadingListener() {
                    @Override
                    public void didFinishLoading() {
                        mMenuMusic = mAssetManager.get(mMenuMusicHandle, Music.class);
                        mMenuMusic.setLooping(true);
                        // Example: a stored musicVolume of 80 gives 80 / 100 * 0.7 = 0.56.
                        mMenuMusic.setVolume(mPrefs.getInteger("musicVolume", 100) * 1.0f / 100 * VOLUME_FACTOR);
                        mMenuMusic.play();
                    }
                });
            } else {
                mMenuMusic.setVolume(mPrefs.getInteger("musicVolume", 100) * 1.0f / 100 * VOLUME_FACTOR);
                mMenuMusic.play();
            }
        }
    }

    /**
     * Stops the menu music rather than disposing it, so the next menu entry replays the same
     * instance.
     */
    private void exitMenu() {
        if (mMenuMusic != null) {
            mMenuMusic.stop();
        }
        mMenuBackground.hide();
    }

    /**
     * Enters the main menu, first checking for newly unlocked characters when the flag is set. The
     * check reads the unlock list on the loader thread and compares it on the main thread; without
     * the flag the menu opens at once.
     */
    private void chooseMainMenuAction() {
        mMenuBackground.enterMainMenu();

        if (!mShouldCheckNewlyUnlockedItems) {
            chooseMainMenuActionInternal();
            return;
        }
        mShouldCheckNewlyUnlockedItems = false;
        mAssetManager.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<GameState.Character> characters = mGameState.getUnlockedCharacters();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Walks the fresh list in order. The first new ROOSTER or GOLDEN_FOX gets
                        // a dialog, and the main menu waits for Continue; any further new
                        // character only re-arms the flag. A first new character of any other kind
                        // opens the main menu directly and ends the walk. Example: going from
                        // [FOX] to [FOX, ROOSTER] shows the secret-character dialog, then the
                        // menu.
                        if (characters.size() > mPreviouslyUnlockedCharacters.size()) {
                            // character unlock - show a dialog and don't show the main menu yet
                            boolean alreadyOneCharacterUnlocked = false;
                            for (GameState.Character character : characters) {
                                if (!mPreviouslyUnlockedCharacters.contains(character)) {
                                    if (alreadyOneCharacterUnlocked) {
                                        // Show the other character on a later check
                                        mShouldCheckNewlyUnlockedItems = true;
                                    } else if (character == GameState.Character.ROOSTER ||
                                               character == GameState.Character.GOLDEN_FOX) {
                                        new MessageDialog(mUiStage, mSkin,
                                                character == GameState.Character.ROOSTER ?
                                                        I18N.__("youUnlockedSecretCharacter") :
                                                        I18N.__("youUnlockedGoldenFox"),
                                                I18N.__("continue"), new MessageDialog.Listener() {
                                            @Override
                                            public void acknowledged() {
                                                chooseMainMenuActionInternal();
                                            }
                                        });
                                        alreadyOneCharacterUnlocked = true;
                                    } else {
                                        chooseMainMenuActionInternal();
                                        break;
                                    }
                                }
                            }
                            // The baseline moves to the fresh list in every unlock case, so the
                            // same characters are not reported again.
                            mPreviouslyUnlockedCharacters = characters;
                        } else {
                            chooseMainMenuActionInternal();
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates the main menu and maps each of its callbacks to a screen; all except canceled post
     * their work to run on the main thread in a later frame, and canceling the main menu exits the
     * app.
     */
    private void chooseMainMenuActionInternal() {
        mAssetManager.dumpDiagnostics();
        new MainMenu(mUiStage, mSkin, mGameState, mAssetManager, new MainMenu.Listener() {
            @Override
            public void play(final GameState.GameType gameType, final GameState.Character character,
                    final World world, final World.Level level) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // A play request with no character goes to the character chooser and
                        // carries the requested level, so choosing a character then loads it
                        // directly.
                        if (character != null) {
                            LevelLoader.Config config = new LevelLoader.Config();
                            config.gameType = gameType;
                            config.character = character;
                            config.level = level;
                            loadLevel(config, null, null);
                        } else {
                            App.this.chooseCharacter(gameType, level);
                        }
                    }
                });
            }

            @Override
            public void chooseCharacter(final GameState.GameType gameType) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        App.this.chooseCharacter(gameType, null);
                    }
                });
            }

            @Override
            public void chooseWorld(final GameState.GameType gameType) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // World selection uses the character stored in GameState, which is null
                        // until one has been saved.
                        App.this.chooseWorld(gameType, mGameState.character, false, null);
                    }
                });
            }

            @Override
            public void canceled() {
                Gdx.app.exit();
            }

            @Override
            public void enterOptionsMenu() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        chooseOptionsMenuAction();
                    }
                });
            }

            @Override
            public void enterBetaMenu() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        chooseBetaMenuAction();
                    }
                });
            }

            @Override
            public void likeMenuEntered() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showLikeMenu(true);
                    }
                });
            }
        });
    }

    /**
     * Opens the options menu as a sub-menu of the background; every screen it leads to returns
     * here, and canceling returns to the main menu.
     */
    private void chooseOptionsMenuAction() {
        mMenuBackground.enterSubMenu();
        new OptionsMenu(mUiStage, mSkin, false, mMenuMusic, mCastManager, mSocialManager, new OptionsMenu.Listener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Leaving options refreshes what the menu can change: debug display
                        // settings, render debugging and translated texts, and it forces an unlock
                        // check before the main menu reappears.
                        mDebugInfo.updateSettings();
                        mUiStage.setDebugAll(mPrefs.getBoolean("renderDebugging", false));
                        mShouldCheckNewlyUnlockedItems = true;
                        mGameState.updateTranslations();
                        chooseMainMenuAction();
                    }
                });
            }

            @Override
            public void gameExited() {
                // These callbacks only apply to an in-game options menu; when Java assertions are
                // disabled they do nothing.
                assert false;
            }

            @Override
            public void gameRestarted() {
                assert false;
            }

            @Override
            public void aboutMenuEntered() {
                showAboutScreen();
            }

            @Override
            public void tutorialStarted() {
                startTutorial();
            }

            @Override
            public void likeMenuEntered() {
                showLikeMenu(false);
            }

            @Override
            public void languageMenuEntered() {
                chooseLanguage();
            }

            @Override
            public void showPrivacyClicked() {
                showPrivacyMessage();
            }

            @Override
            public void debugTriggerActivated(OptionsMenu.DebugTrigger trigger) {
                // Debug shortcuts. SHOW_WORLD_UNLOCK needs at least four worlds, since it shows
                // the unlock message for the world at index 3; SHOW_RATE_DIALOG forces the rating
                // dialog and returns to this menu afterwards, though non-touch platforms still
                // skip the dialog.
                switch (trigger) {
                    case SHOW_ENDING:
                        showEnding(GameState.Character.FOX);
                        break;
                    case SHOW_ROOSTER_ENDING:
                        showEnding(GameState.Character.ROOSTER);
                        break;
                    case SHOW_WORLD_UNLOCK:
                        chooseWorld(GameType.NORMAL, GameState.Character.FOX, false,
                                mGameState.worlds.get(3));
                        break;
                    case SHOW_RATE_DIALOG:
                        maybeShowRatingDialog(null, true, new Runnable() {
                            @Override
                            public void run() {
                                chooseOptionsMenuAction();
                            }
                        });
                        break;
                }
            }
        });
    }

    private void chooseBetaMenuAction() {
        mMenuBackground.enterSubMenu();
        new BetaMenu(mUiStage, mSkin, new BetaMenu.Listener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        chooseMainMenuAction();
                    }
                });
            }

            @Override
            public void joinBetaClicked() {
                joinBetaAction();
            }
        });
    }

    /**
     * Records the locale before the chooser opens so completion can tell whether the script family
     * changed. The skin reloads only when one of the five script tests flips: a change between two
     * locales that pass none of the tests keeps the current skin, while a change into or out of a
     * locale passing isThai loads another skin file.
     */
    private void chooseLanguage() {
        mMenuBackground.enterSubMenu();
        final Locale previousLocale = I18N.getInstance().locale();
        new LanguageChooser(mUiStage, mSkin, mAssetManager, new LanguageChooser.Listener() {
            @Override
            public void completed() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        final Locale newLocale = I18N.getInstance().locale();
                        final boolean wasCyrillic = (previousLocale != null && I18N.isCyrillic(previousLocale));
                        final boolean isCyrillic = (newLocale != null && I18N.isCyrillic(newLocale));
                        final boolean wasJapanese = (previousLocale != null && I18N.isJapanese(previousLocale));
                        final boolean isJapanese = (newLocale != null && I18N.isJapanese(newLocale));
                        final boolean wasChinese = (previousLocale != null && I18N.isChinese(previousLocale));
                        final boolean isChinese = (newLocale != null && I18N.isChinese(newLocale));
                        final boolean wasChineseTraditional = (previousLocale != null && I18N.isChineseTraditional(previousLocale));
                        final boolean isChineseTraditional = (newLocale != null && I18N.isChineseTraditional(newLocale));
                        final boolean wasThai = (previousLocale != null && I18N.isThai(previousLocale));
                        final boolean isThai = (newLocale != null && I18N.isThai(newLocale));
                        if (wasCyrillic != isCyrillic || isJapanese != wasJapanese ||
                                isChinese != wasChinese || isChineseTraditional != wasChineseTraditional ||
                                isThai != wasThai) {
                            initializeSkin();
                        }
                        chooseOptionsMenuAction();
                    }
                });
            }
        });
    }

    /**
     * The flag picks where completion returns: true for the main menu, false for the options menu.
     */
    private void showLikeMenu(final boolean returnToMainMenu) {
        mMenuBackground.enterSubMenu();
        new LikeMenu(mUiStage, mSkin, mAssetManager, new LikeMenu.Listener() {
            @Override
            public void completed() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (returnToMainMenu) {
                            chooseMainMenuAction();
                        } else {
                            chooseOptionsMenuAction();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens an external sign-up form in the browser and returns to the beta menu. A stored pt_BR
     * locale gets its own pre-filled form; any other locale, including none, gets the default
     * form, with a country field appended only when CountryChooser gives a non-empty name for the
     * stored beta country.
     */
    private void joinBetaAction() {
        String locale = mPrefs.getString("locale", null);
        if (locale != null && locale.equals("pt_BR")) {
            Gdx.net.openURI("https://docs.google.com/forms/d/e/FORM_ID_PT_BR/viewform?usp=pp_url&entry.877086558=N%C3%A3o");
        } else {
            String countryName = CountryChooser.getCountryNameForCode(
                    CountryChooser.getBetaCountry(mPrefs));
            String countryParameter = "";
            if (!countryName.equals("")) {
                countryParameter = "&entry.1002269291=" + countryName;
            }
            Gdx.net.openURI("https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=pp_url&entry.877086558=No" +
                    countryParameter);
        }
        chooseBetaMenuAction();
    }

    /**
     * The about screen always returns to the options menu when canceled.
     */
    private void showAboutScreen() {
        new AboutMenu(mUiStage, mSkin, mShaderManager, new AboutMenu.Listener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        chooseOptionsMenuAction();
                    }
                });
            }
        });
    }

    /**
     * Loads the first level of the first world as a FOX tutorial; with no worlds or an empty first
     * world it does nothing and the current screen stays.
     */
    private void startTutorial() {
        World firstWorld = mGameState.worlds.isEmpty() ? null : mGameState.worlds.get(0);
        if (firstWorld != null && firstWorld.levels.size() > 0) {
            LevelLoader.Config config = new LevelLoader.Config();
            config.gameType = GameType.TUTORIAL;
            config.character = GameState.Character.FOX;
            config.level = firstWorld.levels.get(0);
            loadLevel(config, null, null);
        }
    }

    private void showPrivacyMessage() {
        // Touch platforms open the policy page and return to options at once; other platforms show
        // the address in a dialog and return after it is acknowledged.
        if (PlatformUtil.getInstance().supportsTouch()) {
            Gdx.net.openURI(PRODUCT_WEBSITE + "/privacy");
            chooseOptionsMenuAction();
        } else {
            new MessageDialog(mUiStage, mSkin, I18N.__("privacyPolicyButton") +
                        ": " + PRODUCT_WEBSITE + "/privacy", I18N.__("ok"), new MessageDialog.Listener() {
                @Override
                public void acknowledged() {
                    chooseOptionsMenuAction();
                }
            });
        }
    }

    /**
     * Races start by loading their levels one after another; see loadNextLevelInRace.
     */
    private void startRace(final World.Race race, final Music music, final FileHandle musicHandle) {
        loadNextLevelInRace(race, music, musicHandle);
    }

    /**
     * Releases all preloaded race games and tells the world the race is over. The world comes from
     * the first race level, so the race needs at least one level. Music is disposed for each
     * pending game that has a game object, then each pending game is unloaded.
     */
    private void endRace(World.Race race) {
        World world = race.levels.get(0).world;
        for (int i = 0; i < race.pendingGames.size(); i++) {
            if (race.pendingGames.get(i).game != null) {
                race.pendingGames.get(i).game.disposeMusic();
            }
            race.pendingGames.get(i).unload();
        }
        race.pendingGames.clear();
        world.endRace();
    }

    /**
     * Loads a race's levels one at a time by calling itself from each gameLoaded callback, then
     * starts the first level once all are ready. Example: for a three-level race, pendingGames
     * grows 0, 1, 2, 3; at three it matches the level count, so the spinner closes, the world
     * starts the race, the menu exits and pendingGames[0] starts.
     */
    private void loadNextLevelInRace(final World.Race race, final Music music,
            final FileHandle musicHandle) {
        if (race.pendingGames.size() == race.levels.size()) {
            if (mLoadingSpinner != null) {
                mLoadingSpinner.close();
                mLoadingSpinner = null;
            }
            // All games have been loaded! Start the first one.
            World world = race.levels.get(0).world;
            world.startRace(race);
            exitMenu();
            startGame(race.pendingGames.get(0), music, musicHandle);
        } else {
            // Recreated when the startup spinner was already closed or handed off, so loading each
            // race level shows progress.
            if (mLoadingSpinner == null) {
                mLoadingSpinner = new Spinner(mUiStage, mSkin, I18N.__("loading"), null);
                mUiStage.addActor(mLoadingSpinner);
            }

            LevelLoader.Config config = new LevelLoader.Config();
            config.gameType = GameType.RACE;
            config.character = GameState.Character.FOX;
            // The next index is the number of games loaded so far; every race level loads in RACE
            // mode as FOX, whatever character was chosen.
            int i = race.pendingGames.size();
            config.level = race.levels.get(i);
            mGameLoader.startLoading(config, false, new GameLoader.Listener() {
                @Override
                public void gameLoaded(GameLoader.PendingGame pendingGame) {
                    race.pendingGames.add(pendingGame);
                    loadNextLevelInRace(race, music, musicHandle);
                }

                @Override
                public void canceled() {
                    // Canceling any level unloads all games loaded so far, stops the passed music
                    // and unloads its asset when the file exists, then returns to the main menu.
                    for (int i = 0; i < race.pendingGames.size(); i++) {
                        race.pendingGames.get(i).unload();
                    }
                    race.pendingGames.clear();
                    if (mLoadingSpinner != null) {
                        mLoadingSpinner.close();
                        mLoadingSpinner = null;
                    }
                    if (music != null) {
                        music.stop();
                        if (musicHandle != null && musicHandle.exists()) {
                            mAssetManager.unload(musicHandle);
                        }
                    }
                    chooseMainMenuAction();
                }
            });
        }
    }

    /**
     * After a choice, a known level loads directly; otherwise the world chooser opens and is told
     * whether the choice was explicit, so canceling it can come back here.
     */
    private void chooseCharacter(GameState.GameType gameType, final World.Level level) {
        mMenuBackground.enterSubMenu();
        new CharacterChooser(mUiStage, mGameState, mSkin, mAssetManager, gameType, mGameState.worlds,
                new CharacterChooser.Listener() {
            @Override
            public void characterChosen(final GameState.Character character, boolean explicitChoice) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (level != null) {
                            LevelLoader.Config config = new LevelLoader.Config();
                            config.gameType = gameType;
                            config.character = character;
                            config.level = level;
                            loadLevel(config, null, null);
                        } else {
                            chooseWorld(gameType, character, explicitChoice, null);
                        }
                    }
                });
            }

            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        chooseMainMenuAction();
                    }
                });
            }
        });
    }

    /**
     * Shows the world chooser, or first a "world unlocked" dialog when unlockedWorld is given.
     * After the dialog, the background moves to the unlocked world and this method calls itself
     * with no world, which shows the ordinary chooser. Canceling the chooser returns to the
     * character chooser only if the character was chosen explicitly on the way here, and to the
     * main menu otherwise.
     */
    private void chooseWorld(final GameState.GameType gameType, final GameState.Character character,
            final boolean didChooseCharacter, final World unlockedWorld) {
        if (gameType == GameState.GameType.TUTORIAL) {
            // Shouldn't happen!
            chooseMainMenuAction();
            return;
        }

        if (unlockedWorld != null) {
            Gdx.app.debug("App", "Yay, unlocked world " + unlockedWorld.name + " #" + unlockedWorld.ordinal);
            if (mMenuBackground.currentWorld() != null) {
                // Show the world chooser screen (to transition it back to the main menu mode) before
                // we show the "world unlocked" message.
                mMenuBackground.enterWorld(mMenuBackground.currentWorld());
            }
            // Social support is optional, so the unlock is reported only when a SocialManager
            // exists.
            if (mSocialManager != null) {
                mSocialManager.worldUnlocked(unlockedWorld);
            }
            new MessageDialog(mUiStage, mSkin, I18N.__("youUnlockedWorld", unlockedWorld.name),
                    I18N.__("continue"), new MessageDialog.Listener() {
                @Override
                public void acknowledged() {
                    mMenuBackground.enterWorld(unlockedWorld);
                    mMenuBackground.scrollToCurrentWorld();
                    chooseWorld(gameType, character, didChooseCharacter, null);
                }
            });
        } else {
            mMenuBackground.chooseWorld(character, new MenuBackground.WorldChooserListener() {
                @Override
                public void worldChosen(final World world) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            chooseLevel(gameType, character, world, didChooseCharacter, true);
                        }
                    });
                }

                @Override
                public void canceled() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (didChooseCharacter) {
                                chooseCharacter(gameType, null);
                            } else {
                                chooseMainMenuAction();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void resize(int w, int h) {
        // Both viewports are updated with a centered camera; only width greater than height counts
        // as landscape, so a square window is portrait.
        mUiStage.getViewport().update(w, h, true);
        mBackgroundStage.getViewport().update(w, h, true);
        mGestureDetector.setIsLandscape(w > h);
    }

    /**
     * Returns the seconds to advance this frame, from a median of recent raw frame times and the
     * display refresh period. A game clock in nanoseconds advances each call.
     */
    private float calculateTimeStep() {
        // For videos, we pretend that we are running the game at exactly 60fps. This makes the
        // recording perfectly smooth.
        if (mVideoPixmap != null) {
            final float kDelta60fps = 1.0f / 60.0f;
            return kDelta60fps;
        }

        // Advance time by exactly one display refresh period per frame, unless frames are taking
        // noticeably longer than that, in which case the smoothed delta time is used instead.

        final int kNumFrames = mFrameDurations.length;

        // Track how long it takes to render frames, median-filtered.
        mFrameDurations[mFrameCounter] = (long)(Gdx.graphics.getRawDeltaTime() * 1000000000.0f);
        mFrameCounter = (mFrameCounter + 1) % kNumFrames;
        System.arraycopy(mFrameDurations, 0, mSortedFrameDurations, 0, mFrameDurations.length);
        Arrays.sort(mSortedFrameDurations);
        // Upper median of 20 entries, index 10 after sorting. Until ten nonzero durations are
        // recorded at least eleven zeros remain, so the median is 0 and the first frames never
        // count as lagging.
        long medianFrameDuration = mSortedFrameDurations[mSortedFrameDurations.length / 2];

        // Have we set up our display interval for this device?
        if (mDisplayInterval == 0) {
            // Query the platform for the refresh period.
            mDisplayInterval = (long) (PlatformUtil.getInstance().getDisplayRefreshPeriod() *
                    1000000000.0f);
        }

        final float kOvershootAllowanceFactor = 1.3f;

        // If the median frame duration is close to the display refresh period, assume we're not lagging.
        boolean lagging = medianFrameDuration > kOvershootAllowanceFactor * mDisplayInterval;

        long expectedCurrentTime;
        if (lagging) {
            // We're lagging - use the smoothed frame time.
            expectedCurrentTime = mCurrentTime + (long) (Gdx.graphics.getDeltaTime() * 1000000000.0f);
        } else {
            // We're not lagging - advance by exactly one display refresh period.
            expectedCurrentTime = mCurrentTime + mDisplayInterval;
        }
        // Equals the chosen increment; the clock below advances by this unclamped value even
        // though the returned step is clamped.
        long timeStepInNanos = expectedCurrentTime - mCurrentTime;

        // Keep the time step between one and four display refresh periods.
        timeStepInNanos = Math.max(mDisplayInterval, timeStepInNanos);
        // Example at 60 Hz: a smoothed delta of 100 ms is cut to about 66.7 ms, and one of 10 ms
        // is raised to about 16.67 ms.
        timeStepInNanos = Math.min(mDisplayInterval * 4, timeStepInNanos);
        mCurrentTime = expectedCurrentTime;

        return timeStepInNanos / 1000000000.0f;
    }

    private void startRecordingVideo() {}
    private void stopRecordingVideo() {}
    private void grabVideoFrame() {}

    /**
     * Runs one frame. After the first frame, the update for this frame was handed to mUpdateWorker
     * at the end of the previous render, so non-WebGL frames wait on the worker's barrier instead
     * of running it; the first frame and every WebGL frame run the update inline. Then both stages
     * act with mUpdateDelta, the background draws inside the fader's background bracket, the next
     * update goes to the worker, and the UI draws last.
     */
    @Override
    public void render() {

        // Update the physical model.
        if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
            if (mUpdateWorker.barrierEnabled()) {
                mTracing.begin("thread update wait");
                mUpdateWorker.waitForBarrier();
                mTracing.end();
            } else {
                mUpdateRunnable.run();
            }
        } else {
            mUpdateRunnable.run();
        }

        mTracing.begin("ui update");
        mUiStage.act(mUpdateDelta);
        mTracing.end();

        mTracing.begin("bg update");
        mBackgroundStage.act(mUpdateDelta);
        mTracing.end();

        // Rendering always happens on the main thread.
        mTracing.begin("game render");

        if (mSkin != null) {
            mSkin.update();
            mSkin.fader().beginBackground();
        }

        // The colour buffer is cleared when Utils asks for it or when the background stage has no
        // actors; otherwise only depth is cleared and the background draw paints over the previous
        // colour contents.
        if (Utils.shouldClearFramebuffer() || mBackgroundStage.getActors().size == 0) {
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        } else {
            Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        }

        mBackgroundStage.draw();

        if (mSkin != null) {
            mSkin.fader().endBackground();
        }
        mTracing.end();

        // Schedule next update.
        if (mUpdateWorker.barrierEnabled() == false) {
            mUpdateWorker.enableBarrier();
        }
        if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
            mUpdateWorker.run(mUpdateRunnable);
        }

        mTracing.begin("ui render");
        mUiStage.draw();
        mTracing.end();

        // Draw calls from both stages are added into one running total when DebugInfo collects
        // statistics.
        updateStatistics(mBackgroundStage);
        updateStatistics(mUiStage);

        mTracing.begin("misc update");
        mAssetManager.update();
        mGestureDetector.update();
        mTracing.end();

        grabVideoFrame();
    }

    /**
     * Casts the stage's batch to SpriteBatch, which the Stage(viewport) constructor creates;
     * renderCalls counts the calls of the batch's last begin-end pass and is added to the shared
     * total.
     */
    private void updateStatistics(Stage stage) {
        if (DebugInfo.renderingStats != null) {
            DebugInfo.RenderingStats stats = DebugInfo.renderingStats;
            stats.totalDrawCalls += ((SpriteBatch) stage.getBatch()).renderCalls;
        }
    }

    /**
     * Stops casting and, on platforms without touch, opens the running game's menu unless the game
     * is already paused, so coming back lands in that menu.
     */
    @Override
    public void pause() {
        if (mCastManager != null) {
            mCastManager.stop();
        }
        if (!PlatformUtil.getInstance().supportsTouch()) {
            if (mGameLoader != null && mGameLoader.currentGame() != null &&
                    mGameLoader.currentGame().game != null &&
                    !mGameLoader.currentGame().game.isPaused()) {
                mGameLoader.currentGame().game.openMenu();
            }
        }
    }

    @Override
    public void resume() {
        // Casting restarts on resume only when a cast backend existed at startup.
        if (mCastManager != null) {
            mCastManager.start();
        }
    }

    @Override
    public void dispose() {
        // Releases the stages, shaders and skin, and deletes the screenshot file that loadBase
        // also clears on startup.
        mUiStage.dispose();
        mBackgroundStage.dispose();
        mShaderManager.dispose();
        if (mSkin != null) {
            mSkin.dispose();
        }
        Screenshot.deleteScreenshotFile();
    }

    /**
     * True on non-tablets when height times density is at most 970; for example, 800 pixels at
     * density 1.0 gives 800, which is tiny.
     */
    public static boolean isTinyScreen() {
        return !PlatformUtil.getInstance().isTabletDevice() &&
               Gdx.graphics.getHeight() * Gdx.graphics.getDensity() <= 970;
    }

    /**
     * Also true for any non-tablet with height times density up to 2400; 1920 pixels at density
     * 2.0 gives 3840, which is neither tiny nor medium.
     */
    public static boolean isMediumScreenOrSmaller() {
        return !PlatformUtil.getInstance().isTabletDevice() &&
               (isTinyScreen() || Gdx.graphics.getHeight() * Gdx.graphics.getDensity() <= 2400);
    }

    /**
     * Synchronized, so concurrent first calls from different threads still create only one
     * instance.
     */
    public static synchronized Preferences getPreferences() {
        if (sPrefs == null) {
            sPrefs = Gdx.app.getPreferences("fastlikeafox");
        }
        return sPrefs;
    }

    public static boolean isReleaseMode() {
        return RELEASE_MODE;
    }

    /**
     * These three methods must agree: desktop uses RGBA with unsigned bytes, other platforms use
     * RGB with packed 5-6-5 shorts.
     */
    public static Pixmap.Format framebufferFormat() {
        // Returns the framebuffer pixel format to use on this platform.
        return Gdx.app.getType() == Application.ApplicationType.Desktop ?
                Pixmap.Format.RGBA8888 : Pixmap.Format.RGB565;
    }

    public static int glFramebufferFormat() {
        // Returns the framebuffer GL format to use on this platform.
        return Gdx.app.getType() == Application.ApplicationType.Desktop ?
                GL20.GL_RGBA : GL20.GL_RGB;
    }

    public static int glFramebufferType() {
        // Returns the framebuffer GL pixel type to use on this platform.
        return Gdx.app.getType() == Application.ApplicationType.Desktop ?
                GL20.GL_UNSIGNED_BYTE : GL20.GL_UNSIGNED_SHORT_5_6_5;
    }

    /**
     * Returning from play reopens the chooser without level animation and with no explicit
     * character choice, so canceling it later leads to the main menu.
     */
    private void chooseLevelAfterPlaying(
            final GameState.GameType gameType, final GameState.Character character,
            final World world) {
        chooseLevel(gameType, character, world, false, false);
    }

    /**
     * Opens the level chooser for one world and keeps the background in step with it. The world's
     * asset directory is preloaded here and unloaded when the player switches world or cancels, so
     * each exit from the chooser releases the world it opened.
     */
    private void chooseLevel(final GameState.GameType gameType, final GameState.Character character,
            final World world, final boolean didChooseCharacter, final boolean animateLevels) {
        if (gameType == GameState.GameType.TUTORIAL) {
            // Shouldn't happen!
            chooseMainMenuAction();
            return;
        }

        // Unlock rule: worlds with ordinal up to 10 are open, and a later world is open when the
        // world before it in mGameState.worlds is completed; unlockEverything opens all. Example:
        // the world at index 5 with ordinal 50 opens when worlds[4].hasBeenCompleted() is true. A
        // later world that is first in the list, or missing from it, keeps the preference value.
        boolean worldUnlocked = mPrefs.getBoolean("unlockEverything", false);

        if (world.ordinal <= 10) {
            // Always unlocked
            worldUnlocked = true;
        } else {
            // Unlocked if the previous world has been completed
            World lastWorld = null;
            for (int i = 0; i < mGameState.worlds.size(); i++) {
                if (mGameState.worlds.get(i).path.equals(world.path)) {
                    // got it!
                    if (lastWorld != null && lastWorld.hasBeenCompleted()) {
                        worldUnlocked = true;
                    }
                    break;
                } else {
                    lastWorld = mGameState.worlds.get(i);
                }
            }
        }

        mAssetManager.preloadDirectory(mAssetManager.resolveDirectory(world.path));
        mMenuBackground.enterWorld(world);
        Level currentIsland = mMenuBackground.currentIsland();
        final LevelChooser chooser = new LevelChooser(mUiStage, mSkin, mAssetManager, gameType, character,
                world, mGameState.currentLevel, currentIsland, animateLevels, worldUnlocked,
                new LevelChooser.Listener() {
                @Override
                public void levelChosen(final World.Level level) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            LevelLoader.Config config = new LevelLoader.Config();
                            config.gameType = gameType;
                            config.character = character;
                            config.level = level;
                            loadLevel(config, null, null);
                        }
                    });
                }

                @Override
                public void didShowDialog(boolean dialogShown) {
                    if (dialogShown) {
                        mMenuBackground.hideScore();
                    } else {
                        mMenuBackground.showScore(null);
                    }
                }

                @Override
                public void didScrollToOffset(float offset) {
                    // Maps chooser scroll pixels to background offset by dividing by density and
                    // scaling by 0.015; for example, 200 pixels at density 2.0 gives 1.5.
                    mMenuBackground.setHorizontalOffset(offset / mDisplayDensity * 0.015f);
                }

                @Override
                public boolean goToPreviousWorld() {
                    // The background moves first; only when that succeeds is the old world's
                    // directory unloaded and the chooser rebuilt for the background's new current
                    // world. Returning false leaves the chooser where it is.
                    if (mMenuBackground.goToPreviousWorld()) {
                        mAssetManager.unloadDirectory(mAssetManager.resolveDirectory(world.path));
                        chooseLevel(gameType, character, mMenuBackground.currentWorld(), didChooseCharacter,
                                true);
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean goToNextWorld() {
                    if (mMenuBackground.goToNextWorld()) {
                        mAssetManager.unloadDirectory(mAssetManager.resolveDirectory(world.path));
                        chooseLevel(gameType, character, mMenuBackground.currentWorld(), didChooseCharacter,
                                true);
                        return true;
                    }
                    return false;
                }

                @Override
                public void startRace(World.Race race) {
                    App.this.startRace(race, null, null);
                }

                @Override
                public void canceled() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            mAssetManager.unloadDirectory(mAssetManager.resolveDirectory(world.path));
                            chooseWorld(gameType, character, didChooseCharacter, null);
                        }
                    });
                }
            });
        // Called after the chooser is built, so the background switches to level selection with
        // the chooser already on the stage.
        mMenuBackground.enterLevelSelection();
    }

    /**
     * Starts loading one level, replacing and unloading any load still pending, and starts the
     * game when it is ready. Canceling returns to the level chooser of the level's world with the
     * menu restored.
     */
    private void loadLevel(LevelLoader.Config config, final Music music, final FileHandle musicHandle) {
        mMenuBackground.startLoadingLevel();
        if (mPendingGame != null) {
            mPendingGame.unload();
            mPendingGame = null;
        }
        // Challenge levels always play as GOLDEN_FOX; the chosen character is kept in
        // originalCharacter so saving and returning to menus use it. Example: FOX on a challenge
        // level loads GOLDEN_FOX with originalCharacter FOX.
        if (config.level.isChallengeLevel()) {
            config.originalCharacter = config.character;
            config.character = GameState.Character.GOLDEN_FOX;
        }

        mPendingGame = mGameLoader.startLoading(config, true, new GameLoader.Listener() {
            @Override
            public void gameLoaded(GameLoader.PendingGame pendingGame) {
                exitMenu();
                // Starts the game held in mPendingGame, the value startLoading returned, then
                // clears the field so a later loadLevel does not unload a running game.
                startGame(mPendingGame, music, musicHandle);
                mPendingGame = null;
            }

            @Override
            public void canceled() {
                mMenuBackground.cancelLoadingLevel();
                mPendingGame = null;
                if (music != null) {
                    music.stop();
                }
                enterMenu();
                chooseLevelAfterPlaying(config.gameType, config.character, config.level.world);
            }
        });
    }

    /**
     * Builds the menu background; its ready callback finishes startup.
     */
    private void loadBackground() {
        Gdx.app.debug("App", "Loading menu background");
        mMenuBackground = new MenuBackground(mGameLoader, mGameState, mBackgroundStage, mUiStage,
                mAssetManager, mShaderManager, mSocialManager, mSkin, new MenuBackground.Listener() {
            @Override
            public void ready() {
                Gdx.app.debug("App", "Menu background loaded");

                // The base directory is preloaded only once the background is ready, and
                // restoreState runs before the spinner check so a spinner handed to a level load
                // is not closed here.
                mAssetManager.preloadDirectory(mBaseDir);
                restoreState();

                if (mLoadingSpinner != null) {
                    mLoadingSpinner.close();
                    mLoadingSpinner = null;
                }
            }
        });
    }

    /**
     * Every game start passes through the rating gate; startGameInternal runs either at once or
     * after the dialog is answered.
     */
    private void startGame(final GameLoader.PendingGame pendingGame, final Music music,
            final FileHandle musicHandle) {
        if (pendingGame.config.gameType == GameState.GameType.RACE) {
            pendingGame.config.level.world.getCurrentRace();
        }
        maybeShowRatingDialog(pendingGame.gameLevel.worldLevel, false,
                new Runnable() {
            @Override
            public void run() {
                startGameInternal(pendingGame, music, musicHandle);
            }
        });
    }

    /**
     * Shows the rating dialog or runs the callback straight away. Unless forced, it needs share
     * support, the askAboutRating preference, a level outside the tutorial, ten minutes since the
     * last suggestion, and either an achievement in the last two minutes or a world ordinal of at
     * least 40. Non-touch platforms never show it. Example: a level in world 45, twelve minutes
     * after launch, shows it; one in world 20 with no recent achievement does not.
     */
    private void maybeShowRatingDialog(final World.Level level, boolean forceShow,
            final Runnable callback) {
        final ShareSupport shareSupport = PlatformUtil.getInstance().getShareSupport();
        boolean isTutorialLevel = (level != null && level.ordinal == 0);
        boolean isTutorialWorld = (level != null && level.world.ordinal == 0);
        boolean timePassedSinceLastSuggestion = TimeUtils.millis() - mRatingSuggestionTimeMillis >=
                10 * 60 * 1000L;
        boolean playedFarEnough = (level != null && level.world.ordinal >= 40);
        // A zero time since the last achievement counts as no achievement yet.
        boolean madeAchievementRecently = (mGameState.timeSinceLastAchievement() != 0 &&
                mGameState.timeSinceLastAchievement() < 2 * 60 * 1000L);

        boolean show = true;
        if (!forceShow) {
            if (shareSupport == null || !mPrefs.getBoolean("askAboutRating", true) ||
                    isTutorialLevel || isTutorialWorld) {
                show = false;
            } else if (!timePassedSinceLastSuggestion) {
                show = false;
            } else if (!madeAchievementRecently && !playedFarEnough) {
                show = false;
            }
        }
        if (!PlatformUtil.getInstance().supportsTouch()) {
            // Don't show the rating message on non-touch platforms
            show = false;
        }
        if (!show) {
            callback.run();
            return;
        } else {
            // Every button runs the callback. OK opens the store link and stops future prompts,
            // "not now" restarts the ten-minute wait, and "never" only stops future prompts.
            final MessageDialog message = new MessageDialog(mUiStage, mSkin, I18N.__("rateThisGame"), I18N.__("ok"),
                    new MessageDialog.Listener() {
                        @Override
                        public void acknowledged() {
                            mPrefs.putBoolean("askAboutRating", false);
                            mPrefs.flush();
                            Gdx.net.openURI(
                                    shareSupport.getStoreLink());
                            callback.run();
                        }
                    });
            message.addSecondaryButton(I18N.__("notNowButton"), new Runnable() {
                @Override
                public void run() {
                    mRatingSuggestionTimeMillis = TimeUtils.millis();
                    callback.run();
                }
            });
            message.addSecondaryButton(I18N.__("neverButton"), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("askAboutRating", false);
                    mPrefs.flush();
                    callback.run();
                }
            });
        }
    }

    /**
     * Saves progress, then starts the pending game and answers each game event by loading another
     * level, showing a replay or returning to the menus.
     */
    private void startGameInternal(final GameLoader.PendingGame pendingGame, final Music music,
            final FileHandle musicHandle) {
        mNextPendingGame = null;

        // Races are never saved, so a restore after a race resumes the last state saved outside
        // it.
        if (pendingGame.config.gameType != GameType.RACE) {
            // For challenge levels, save the originalCharacter rather than the character we're
            // using.
            GameState.Character characterToSave = pendingGame.config.originalCharacter != null ?
                    pendingGame.config.originalCharacter : pendingGame.config.character;
            saveState(pendingGame.config.gameType, characterToSave, pendingGame.config.level.world,
                    pendingGame.config.level);
        }

        pendingGame.start(music, musicHandle, new Game.Listener() {
            @Override
            public void aboutToStart(Game game) {
                mMenuBackground.hide();
                if (pendingGame.config.gameType == GameType.RACE) {
                    // In a race, start with the velocity and run speed stored in the race.
                    final World.Race race = pendingGame.config.level.world.getCurrentRace();
                    game.player().body.setLinearVelocity(race.startVelocity);
                    game.player().targetRunSpeed = race.startTargetRunSpeed;
                }
            }

            @Override
            public void gameOver() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The menu state after game over uses the chosen character, not the
                        // challenge-level GOLDEN_FOX.
                        GameState.Character character = pendingGame.config.originalCharacter != null ?
                                pendingGame.config.originalCharacter : pendingGame.config.character;
                        stopGame(pendingGame.config.gameType, character,
                                pendingGame.config.level.world);
                    }
                });
            }

            @Override
            public void restartRace(final Music music, final FileHandle musicHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Restarting a race stops the current game and reloads every race level
                        // from the start with the passed music.
                        mGameLoader.stopCurrentGame();
                        World.Race race = pendingGame.config.level.world.getCurrentRace();
                        startRace(race, music, musicHandle);
                    }
                });
            }

            @Override
            public void goToTutorial() {
                startTutorial();
            }

            @Override
            public void preloadNextLevel() {
                // Preloading is skipped on WebGL and on low-end devices, and happens at most once
                // per level, since the field is cleared only when a game starts.
                if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
                    if (mNextPendingGame == null && !PlatformUtil.getInstance().isLowEndDevice()) {
                        mNextPendingGame = App.this.preloadNextLevel(pendingGame.config.gameType,
                                pendingGame.config.character, pendingGame.config.level.world,
                                pendingGame.gameLevel);
                    }
                }
            }

            @Override
            public void goToNextLevel(final Music music, final FileHandle musicHandle,
                    final boolean unlockedLevelForFirstTime) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GameState.Character character = pendingGame.config.originalCharacter != null ?
                                pendingGame.config.originalCharacter : pendingGame.config.character;
                        // Only horizontal speed carries into the next race level; the vertical
                        // component is set to zero.
                        if (pendingGame.config.gameType == GameType.RACE) {
                            World.Race race = pendingGame.config.level.world.getCurrentRace();
                            race.startVelocity.set(pendingGame.game.player().body.getLinearVelocity().x,
                                    0.0f);
                                race.startTargetRunSpeed = pendingGame.game.player().targetRunSpeed;
                        }
                        loadNextLevel(pendingGame.config.gameType, character,
                                pendingGame.config.level.world, pendingGame.gameLevel, music, musicHandle,
                                unlockedLevelForFirstTime);
                    }
                });
            }

            @Override
            public void goToChallengeLevel(final Music music, final FileHandle musicHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GameState.Character character = pendingGame.config.originalCharacter != null ?
                                pendingGame.config.originalCharacter : pendingGame.config.character;
                        // Loads the first challenge level in world order as a NORMAL game; if the
                        // world has none, the game stops as on game over.
                        for (World.Level level : pendingGame.config.level.world.levels) {
                            if (!level.isChallengeLevel()) {
                                continue;
                            }

                            LevelLoader.Config config = new LevelLoader.Config();
                            config.gameType = GameState.GameType.NORMAL;
                            config.character = character;
                            config.level = level;
                            loadLevel(config, music, mMenuMusicHandle);
                            return;
                        }

                        stopGame(pendingGame.config.gameType, character,
                                pendingGame.config.level.world);
                    }
                });
            }

            @Override
            public void goToHiddenLevel(final Music music, final FileHandle musicHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GameState.Character character = pendingGame.config.originalCharacter != null ?
                                pendingGame.config.originalCharacter : pendingGame.config.character;
                        // The same search for the first hidden level; without one, the game stops.
                        for (World.Level level : pendingGame.config.level.world.levels) {
                            if (!level.isHiddenLevel()) {
                                continue;
                            }
                            LevelLoader.Config config = new LevelLoader.Config();
                            config.gameType = GameState.GameType.NORMAL;
                            config.character = character;
                            config.level = level;
                            loadLevel(config, music, mMenuMusicHandle);
                            return;
                        }

                        stopGame(pendingGame.config.gameType, character,
                                pendingGame.config.level.world);
                    }
                });
            }

            @Override
            public void showReplay(Level level, ShadowRecording recording, final Runnable callback) {
                new ReplayScreen(mGameState, mGameLoader, mBackgroundStage, mUiStage, level, recording,
                        new ReplayScreen.Listener() {
                    @Override
                    public void canceled() {
                        callback.run();
                    }
                });
            }

            @Override
            public void levelDiscarded(Level level) {
                if (pendingGame.config.gameType != GameState.GameType.RACE) {
                    // Unload non-race levels to free up resources; race levels stay loaded
                    // for the rest of the race.
                    level.unload(mAssetManager);
                    level.dispose();
                }
            }
        });
    }

    /**
     * Begins loading the level that follows currentLevel and returns its pending game, or returns
     * null when there is none. Tutorials continue as NORMAL games. A canceled preload returns to
     * the level chooser.
     */
    private GameLoader.PendingGame preloadNextLevel(final GameState.GameType gameType,
            final GameState.Character character, final World world, final Level currentLevel) {
        GameState.GameType nextGameType = gameType == GameState.GameType.TUTORIAL ?
                GameState.GameType.NORMAL : gameType;

        if (nextGameType == GameState.GameType.RACE) {
            World.Race race = world.getCurrentRace();
            // The loop stops one short of the last level, so finishing the last race level returns
            // null, which loadNextLevel treats as the end of the race. Example: in a three-level
            // race, finishing level 0 returns pendingGames[1].
            for (int i = 0; i < race.levels.size() - 1; i++) {
                if (race.levels.get(i).equals(currentLevel.worldLevel)) {
                    return race.pendingGames.get(i + 1);
                }
            }
        } else {
            // Only the first normalLevelCount levels form the chain; levels at or past that index
            // are never preloaded. Example: with normalLevelCount 8, finishing level 3 starts
            // loading level 4, while finishing level 7 breaks out and returns null unless in the
            // tutorial.
            for (int i = 0; i < world.normalLevelCount; i++) {
                if (world.levels.get(i).path.equals(currentLevel.worldLevel.path)) {
                    if (i >= world.normalLevelCount - 1) {
                        break;
                    }

                    LevelLoader.Config config = new LevelLoader.Config();
                    config.gameType = nextGameType;
                    config.character = character;
                    config.level = world.levels.get(i + 1);
                    GameLoader.PendingGame game = mGameLoader.startLoading(config, false,
                            new GameLoader.Listener() {
                        @Override
                        public void gameLoaded(GameLoader.PendingGame pendingGame) {
                        }

                        @Override
                        public void canceled() {
                            enterMenu();
                            chooseLevelAfterPlaying(gameType, character, world);
                        }
                    });
                    return game;
                }
            }

            if (gameType == GameState.GameType.TUTORIAL) {
                // Last level in the tutorial - preload the first level of the first real world
                World firstWorld = mGameState.worlds.get(1);
                if (firstWorld != null && !firstWorld.levels.isEmpty()) {
                    LevelLoader.Config config = new LevelLoader.Config();
                    config.gameType = nextGameType;
                    config.character = character;
                    config.level = firstWorld.levels.get(0);
                    GameLoader.PendingGame game = mGameLoader.startLoading(config, false,
                            new GameLoader.Listener() {
                        @Override
                        public void gameLoaded(GameLoader.PendingGame pendingGame) {
                        }

                        @Override
                        public void canceled() {
                            enterMenu();
                            chooseLevelAfterPlaying(gameType, character, firstWorld);
                        }
                    });
                    return game;
                }

            }
        }

        return null;
    }

    /**
     * Decides what follows a finished level. The tutorial returns to the main menu and special
     * levels to the level chooser, both keeping the game's music; otherwise the next preloaded
     * level starts, or the race or world ends.
     */
    private void loadNextLevel(final GameState.GameType givenGameType, final GameState.Character character,
            final World world, final Level currentLevel, final Music music,
            final FileHandle musicHandle, final boolean unlockedLevelForFirstTime) {
        // Or-ed in, so an earlier request for an unlock check is not cleared.
        mShouldCheckNewlyUnlockedItems |= unlockedLevelForFirstTime;

        GameState.GameType nextGameType = givenGameType == GameState.GameType.TUTORIAL ?
                GameState.GameType.NORMAL : givenGameType;

        if (givenGameType == GameState.GameType.TUTORIAL) {
            mSkin.fader().addAction(sequence(alpha(1.0f), fadeOut(
                    TRANSITION_DURATION)));
            enterMenuWithMusic(music, musicHandle);
            chooseMainMenuAction();
            mMenuBackground.warpCamera();
        } else if (currentLevel.worldLevel.isSpecialLevel()) {
            // for challenge levels and hidden levels, go back to the level chooser but don't
            // auto-start the next level
            mSkin.fader().addAction(sequence(alpha(1.0f), fadeOut(TRANSITION_DURATION)));
            enterMenuWithMusic(music, musicHandle);
            chooseLevelAfterPlaying(givenGameType, character, world);
            mMenuBackground.warpCamera();
        } else {
            // Start the next level, preloading it first if needed
            final Music nextMusic = music;
            final FileHandle nextMusicHandle = musicHandle;
            if (mNextPendingGame == null) {
                mNextPendingGame = preloadNextLevel(givenGameType, character, world, currentLevel);
            }
            if (mNextPendingGame != null) {
                // A preloaded game that is still loading gets a spinner named after the level, and
                // its listener starts the game when loading ends.
                if (mNextPendingGame.isReady()) {
                    startGame(mNextPendingGame, nextMusic, nextMusicHandle);
                } else {
                    final Spinner spinner = LevelLoader.createSpinner(mUiStage,
                            mNextPendingGame.config.level, mSkin,
                            I18N.__("loadingLevel", mNextPendingGame.config.level.name),
                            new Spinner.Listener() {
                                @Override
                                public void canceled() {
                                    enterMenu();
                                    chooseLevelAfterPlaying(givenGameType, character,
                                            mNextPendingGame.config.level.world);
                                }
                            });
                    mNextPendingGame.setListener(new GameLoader.Listener() {
                        @Override
                        public void gameLoaded(GameLoader.PendingGame pendingGame) {
                            spinner.close();
                            startGame(mNextPendingGame, nextMusic, nextMusicHandle);
                        }

                        @Override
                        public void canceled() {
                            spinner.close();
                        }
                    });
                }
            } else {
                // No next level: the game's music is stopped, and its asset is unloaded when the
                // file exists.
                if (nextMusic != null) {
                    nextMusic.stop();
                    if (nextMusicHandle != null && nextMusicHandle.exists()) {
                        mAssetManager.unload(nextMusicHandle);
                    }
                }

                // mNextPendingGame is already null on this path, so every race ends here: the race
                // is released and the chooser reopens in NORMAL mode.
                if (givenGameType == GameState.GameType.RACE && mNextPendingGame == null) {
                    mSkin.fader().addAction(sequence(alpha(1.0f), fadeOut(
                            TRANSITION_DURATION)));
                    enterMenu();

                    // End the race before returning to the level chooser.
                    World.Race race = world.getCurrentRace();
                    endRace(race);
                    chooseLevelAfterPlaying(GameState.GameType.NORMAL, character, world);
                    mMenuBackground.warpCamera();
                    return;
                }

                // World finished: its assets are unloaded and the world chooser opens for the next
                // world in the list, flagged as unlocked on a first-time unlock. Example:
                // finishing worlds[2] of five opens the chooser with worlds[3]; finishing the last
                // world shows the ending.
                mAssetManager.unloadDirectory(mAssetManager.resolveDirectory(world.path));
                // Ended world
                for (int i = 0; i < mGameState.worlds.size(); i++) {
                    if (mGameState.worlds.get(i).path.equals(world.path)) {
                        if (i >= mGameState.worlds.size() - 1) {
                            break;
                        }

                        // Go to the world chooser for the next world.
                        World nextWorld = mGameState.worlds.get(i + 1);
                        enterMenu();
                        chooseWorld(nextGameType, character, false,
                                unlockedLevelForFirstTime ? nextWorld : null);
                        return;
                    }
                }

                // Story ending.
                showEnding(character);
            }
        }
    }

    /**
     * Shows the story ending text for the character, then the about screen, then the main menu.
     * Unless the character is ROOSTER or ROOSTER is unlocked, a "still levels to unlock" message
     * comes before the main menu.
     */
    private void showEnding(final GameState.Character character) {
        mMenuBackground.enterWorld(mGameState.worlds.get(0));
        enterMenu();
        String text = I18N.__("storyEnding");
        if (character == GameState.Character.ROOSTER) {
            text = I18N.__("storyEndingRooster");
        } else if (character == GameState.Character.GOLDEN_FOX) {
            text = I18N.__("storyEndingGoldenFox");
        }
        MessageDialog dialog = new MessageDialog(mUiStage, mSkin, text,
                I18N.__("continue"), 1.0f, new MessageDialog.Listener() {
            @Override
            public void acknowledged() {
                new AboutMenu(mUiStage, mSkin, mShaderManager, new AboutMenu.Listener() {
                    @Override
                    public void canceled() {
                        if (character == GameState.Character.ROOSTER ||
                                mGameState.getUnlockedCharacters().contains(GameState.Character.ROOSTER)) {
                            chooseMainMenuAction();
                        } else {
                            new MessageDialog(mUiStage, mSkin,
                                    I18N.__("stillLevelsToUnlock"),
                                    I18N.__("continue"),
                                    new MessageDialog.Listener() {
                                        @Override
                                        public void acknowledged() {
                                            chooseMainMenuAction();
                                        }
                                    });
                        }
                    }
                });
            }
        });
        // The character's looping victory animation is added to the dialog, scaled by density and
        // sized to a quarter of the stage width and three quarters of its height.
        SkeletonDrawable characterDrawable = mSkin.createCharacterDrawable(character);
        characterDrawable.animationState().addAnimation(0, "victory", true, 0.0f);
        characterDrawable.setScale(50.0f * mDisplayDensity);
        characterDrawable.setMinWidth(mUiStage.getWidth() / 4);
        characterDrawable.setMinHeight(3 * mUiStage.getHeight() / 4);
        dialog.addImage(characterDrawable);
    }

    /**
     * Returns from a game to the menus. Races are ended first, and any preloaded next game is
     * unloaded. Races return to the chooser in NORMAL mode, tutorials go to the main menu, and
     * other types return to the chooser of the same type.
     */
    private void stopGame(final GameState.GameType gameType, final GameState.Character character,
            final World world) {
        if (gameType == GameState.GameType.RACE) {
            endRace(world.getCurrentRace());
            mNextPendingGame = null;
        }

        if (mNextPendingGame != null) {
            mNextPendingGame.unload();
            mNextPendingGame = null;
        }

        enterMenu();
        mMenuBackground.enterWorld(world);
        if (gameType == GameState.GameType.RACE) {
            chooseLevelAfterPlaying(GameState.GameType.NORMAL, character, world);
        } else if (gameType == GameState.GameType.TUTORIAL) {
            chooseMainMenuAction();
        } else {
            chooseLevelAfterPlaying(gameType, character, world);
        }
        mMenuBackground.warpCamera();
    }

    /**
     * Starts a recorded timedemo when both the level and play launch parameters are set, and
     * returns whether it did. The world is found by the part of the level path before the first
     * slash, and the level by the full path. Example: level "w1/l2" looks up world "w1", then the
     * level whose path is exactly "w1/l2". An unknown character name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private boolean startTimeDemoPlayback() {
        final String levelArg = PlatformUtil.getInstance().getLaunchParameter("level");
        PlatformUtil.getInstance().getLaunchParameter("player");
        final String characterArg = PlatformUtil.getInstance().getLaunchParameter("character");
        final String playRecordingPath = PlatformUtil.getInstance().getLaunchParameter("play");

        if (levelArg == null || playRecordingPath == null) {
            Gdx.app.debug("App", "Timedemo failed: missing parameters");
            return false;
        }

        final String worldPath = levelArg.split("/", 2)[0];
        World world = null;
        for (int i = 0; i < mGameState.worlds.size(); i++) {
            if (mGameState.worlds.get(i).path.equals(worldPath)) {
                world = mGameState.worlds.get(i);
                break;
            }
        }

        if (world == null) {
            Gdx.app.debug("App", "Timedemo failed: world not found");
            return false;
        }

        World.Level level = null;

        for (int i = 0; i < world.levels.size(); i++) {
            if (world.levels.get(i).path.equals(levelArg)) {
                level = world.levels.get(i);
                break;
            }
        }

        if (level == null) {
            Gdx.app.debug("App", "Timedemo failed: level not found");
            return false;
        }

        LevelLoader.Config config = new LevelLoader.Config();
        config.gameType = GameState.GameType.TIMEDEMO;
        config.character = characterArg != null ? GameState.Character.valueOf(characterArg) :
                GameState.Character.FOX;
        config.level = level;
        config.timedemoPath = playRecordingPath;
        Gdx.app.debug("App", "Preparing timedemo from " + config.timedemoPath);
        loadLevel(config, null, null);
        return true;
    }

    /**
     * Starts a level or race named by a /play/ or /race/ launch path and returns whether it did.
     * Both prefixes are six characters long, so one substring call strips either.
     */
    private boolean startRequestedLevel() {
        final String path = PlatformUtil.getInstance().getLaunchParameter("path");
        if (path == null || (!path.startsWith("/play/") && !path.startsWith("/race/"))) {
            return false;
        }

        GameState.GameType gameType = path.startsWith("/race/") ? GameState.GameType.RACE :
                                                                  GameState.GameType.NORMAL;
        String levelRequest = path.substring("/play/".length());
        Gdx.app.debug("App", "Trying to start level: " + levelRequest);
        // Example: "/play/w1/l2" gives the request "w1/l2" and world name "w1"; the first
        // non-tutorial world whose path starts with "w1" matches, and the search stops early at
        // the first world with no levels.
        String worldName = levelRequest.split("/", 2)[0];
        World world = null;
        for (int i = 0; i < mGameState.worlds.size(); i++) {
            World candWorld = mGameState.worlds.get(i);
            if (candWorld.isTutorial()) {
                continue;
            }
            if (candWorld.path.startsWith(worldName)) {
                world = candWorld;
                break;
            }

            // Stop at a world whose levels aren't known yet.
            if (candWorld.levels.size() == 0) {
                break;
            }
        }
        if (world == null) {
            Gdx.app.debug("App", "Not starting requested level: world not found");
            return false;
        }

        World.Level level = null;
        String[] levelRequestParts = levelRequest.split("/", 2);
        // A path that names only the world has no level part.
        if (levelRequestParts.length < 2) {
            Gdx.app.debug("App", "Not starting requested level: level not found");
            return false;
        }
        String levelName = levelRequestParts[1];
        for (int i = 0; i < world.levels.size(); i++) {
            World.Level candLevel = world.levels.get(i);
            // Levels match by prefix, so "l2" also matches a level whose path begins "w1/l2"
            // followed by more text; the first match wins.
            if (candLevel.path.startsWith(world.path + "/" + levelName)) {
                level = candLevel;
                break;
            }
        }
        if (level == null) {
            Gdx.app.debug("App", "Not starting requested level: level not found");
            return false;
        }

        // A race is built from the whole world, so the level found above only has to exist.
        if (gameType == GameState.GameType.RACE) {
            World.Race race = world.createRace();
            startRace(race, null, null);
        } else {
            LevelLoader.Config config = new LevelLoader.Config();
            config.gameType = gameType;
            config.character = mGameState.character != null ? mGameState.character :
                    GameState.Character.FOX;
            config.level = level;
            loadLevel(config, null, null);
        }
        return true;
    }

    /**
     * Asks the tutorial redirect address with redirects turned off and opens the Location header
     * it returns; with no header, or when the request fails, the built-in video link opens
     * instead, and a cancel opens nothing.
     */
    public static void openVideoTutorial() {
        final Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
        String videoRedirectUrl = "http://game.example/tutorial";
        httpRequest.setUrl(videoRedirectUrl);
        httpRequest.setFollowRedirects(false);
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                String redirect = httpResponse.getHeader("Location");
                if (redirect != null) {
                    Gdx.net.openURI(redirect);
                } else {
                    openDefaultVideoLink();
                }
            }

            @Override
            public void failed(Throwable t) {
                openDefaultVideoLink();
            }

            @Override
            public void cancelled() {
            }
        });
    }

    private static void openDefaultVideoLink() {
        Gdx.net.openURI("https://www.youtube.com/watch?v=VIDEO_ID");
    }
}
