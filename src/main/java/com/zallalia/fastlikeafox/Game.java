/*
 * Runs one level. It builds a Box2D world from the level's shapes and items, steps it in fixed
 * steps on the update thread, and draws the parallax layers and sprites on the render thread.
 * Input handlers only raise atomic counters, which updateOnThread drains under mUpdateLock before
 * it steps. startLevel rebuilds the world, player and items for the first run and for each restart
 * in place. The goal, a death or the black diamond lead through the score boards to a results
 * screen, a game-over screen or a Listener handoff, and close() tears everything down once,
 * stopping the music unless it was handed over.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonWriter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.rendering.ImageLayer;
import com.zallalia.fastlikeafox.rendering.ParallaxGroup;
import com.zallalia.fastlikeafox.rendering.RenderingParameters;
import com.zallalia.fastlikeafox.rendering.RenderingState;
import com.zallalia.fastlikeafox.rendering.Screenshot;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.Loader;
import com.zallalia.fastlikeafox.ui.ControllerUtils;
import com.zallalia.fastlikeafox.ui.GameOverScreen;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.OptionsMenu;
import com.zallalia.fastlikeafox.ui.ReplayScreen;
import com.zallalia.fastlikeafox.ui.ResultsScreen;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One level being played, or shown on the menu. The Box2D world is stepped on App's update thread;
 * the actors (image layers, items, player) are acted and drawn on the render thread. Actor
 * coordinates are (x, -levelY), so the level is drawn through a perspective camera looking down -z
 * at the z = 0 plane, with each parallax group at z = parallax.
 */
public class Game extends Group implements ThreadUpdatable {
    public static final String BASE_URL = "http://localhost:8080";
    /**
     * The run's recording is posted to this path plus "/recording".
     */
    static final String SCOREBOARD_URL = BASE_URL + "/scoreboard";

    /**
     * Camera distance from the z = 0 plane while following the player.
     */
    private static final float CAMERA_DISTANCE = 20.0f;
    /**
     * Half the visible width per unit of camera distance: 18 units at distance 20. The menu's
     * islands are 18 units apart and its world buttons half a screen apart, so a scroll by one
     * button moves the camera by one island.
     */
    private static final float HALF_WIDTH_PER_DISTANCE = 0.9f;
    /**
     * How far the followed camera sits ahead of and above the player.
     */
    private static final float CAMERA_LEAD = 10.0f;
    private static final float CAMERA_RISE = 4.0f;
    /**
     * Gravity points toward +y, which is down in level coordinates.
     */
    private static final float GRAVITY = 9.8f;
    /**
     * The length of one Box2D step. updateOnThread turns each frame's delta into a count of these,
     * so a 1/30 s frame takes two steps.
     */
    private static final float STEP_SECONDS = 1 / 60.0f;
    /**
     * Parallax groups from this depth forward count as foreground, as in MenuBackground.
     */
    private static final float FOREGROUND_PARALLAX = -1.0f;
    /**
     * Game overs in a row on a level without a result before it may be skipped.
     */
    private static final int GAME_OVERS_BEFORE_SKIP = 3;

    /**
     * Callbacks to App for whatever follows this game. The Music and FileHandle pairs let the next
     * game keep the same track playing. The Runnable passed to showReplay clears this game's
     * reference to the replay screen.
     */
    public interface Listener {
        void aboutToStart(Game game);

        void gameOver();

        void restartRace(Music music, FileHandle musicHandle);

        void goToNextLevel(Music music, FileHandle musicHandle, boolean unlockedLevelForFirstTime);

        void goToChallengeLevel(Music music, FileHandle musicHandle);

        void goToHiddenLevel(Music music, FileHandle musicHandle);

        void goToTutorial();

        void preloadNextLevel();

        void showReplay(Level level, ShadowRecording recording, Runnable callback);

        void levelDiscarded(Level level);
    }

    /**
     * Replaced as a whole by each startLevel. It follows the order of the level's item list,
     * leaving out START and LEVEL_POSITION.
     */
    public Item[] items = new Item[0];
    /**
     * Non-null only while the results screen is open; resultsClosed and closeScreens set it back
     * to null.
     */
    public ResultsScreen mResultsScreen;

    /**
     * Built once per game from the level; startLevel doesn't touch them, so they are kept across
     * restarts in place.
     */
    public MultiSound coinSounds, specialCoinSounds, roosterCoinSounds, trampolineSounds, boostSounds,
            teleportSounds, flipSounds, rockBadSounds, rockGoodSounds, lampSounds, errorSounds;

    private Stage mBackgroundStage;
    private Stage mUiStage;
    private GameSkin mSkin;
    private GameState mGameState;
    private GameAssetManager mAssetManager;
    private SocialManager mSocialManager;
    private GestureDetector mGestureDetector;
    private Level mLevel;
    private GameState.GameType mGameType;
    private GameState.Character mCharacter;
    private Listener mListener;
    /**
     * Settings are read where they are used (ghost, touch controls, quick reset), so a change made
     * in the options menu counts from the next input or restart.
     */
    private Preferences mPrefs = App.getPreferences();

    private com.badlogic.gdx.physics.box2d.World mWorld;
    private Player mPlayer;
    private ShadowRecorder mShadowRecorder;
    private ShadowPlayer mShadowPlayer;
    private Tutorial mTutorial;
    /**
     * The race this level belongs to, in RACE only. Its totals carry the run across its levels.
     */
    private World.Race mRace;
    /**
     * Filled through postPhysicsUpdateRunnable and drained after every world step inside
     * mUpdateLock. startLevel drops any still queued for the old world.
     */
    private ArrayList<Runnable> mPostPhysicsRunnables = new ArrayList<Runnable>();

    /**
     * Held while the world steps on the update thread, and while the render thread replaces or
     * disposes the world. Input handlers and posted runnables can run during the step.
     */
    private final Object mUpdateLock = new Object();
    /**
     * Runs and jumps not yet applied. Input threads only increment them, and updateOnThread takes
     * and zeroes each with getAndSet, so no input is lost or applied twice.
     */
    private AtomicInteger mPendingRuns = new AtomicInteger();
    private AtomicInteger mPendingJumps = new AtomicInteger();

    /**
     * Read by both the update and render threads, hence volatile.
     */
    private volatile boolean mPaused;
    private volatile boolean mStarted;
    private volatile boolean mReachedGoal;
    /**
     * Set inside mUpdateLock in close(), so a step already running finishes before the world is
     * disposed, and the next updateOnThread returns at once.
     */
    private boolean mClosed;
    /**
     * Becomes the result's hiddenCoins: 1 if set, otherwise 0.
     */
    private boolean mBlackDiamondCollected;
    /**
     * The run's time in nanoseconds, counted on the update thread from the first run input to the
     * goal.
     */
    private volatile long mElapsedTime;
    /**
     * Not reset by retries. On a level without a saved result, the third game over in this game is
     * the first to offer the skip.
     */
    private int mGameOverCount;

    private Music mMusic;
    private FileHandle mMusicHandle;
    /**
     * Set once the music has been passed on through a listener call, so close() leaves it playing.
     */
    private boolean mMusicHandedOver;

    private PerspectiveCamera mCamera = new PerspectiveCamera();
    /**
     * While frozen, updateCamera keeps mCameraX, mCameraY and mCameraZ as setCameraFreezePos left
     * them. While mCameraPlaced is false, the next update jumps straight to the target instead of
     * easing; startLevel clears it.
     */
    private boolean mCameraFrozen;
    private boolean mCameraPlaced;
    private float mCameraX, mCameraY, mCameraZ = CAMERA_DISTANCE;
    /**
     * A value of zero or less leaves the tutorial at CAMERA_DISTANCE.
     */
    private float mTutorialCameraDistance;
    /**
     * The rectangle seen on the z = 0 plane, refreshed by every updateCamera. Callers get these
     * objects by reference, so they must not change them.
     */
    private Vector2 mRootCameraTopLeft = new Vector2();
    private Vector2 mRootCameraBottomRight = new Vector2();
    private RenderingParameters mRenderingParameters = new RenderingParameters();
    private RenderingState mRenderingState = new RenderingState();
    /**
     * A scratch copy of the batch's own projection, put back after the sprites are drawn.
     */
    private Matrix4 mBatchProjection = new Matrix4();

    private InputListener mInputListener;
    private ControllerAdapter mControllerListener;
    private OptionsMenu mOptionsMenu;
    private GameOverScreen mGameOverScreen;
    private ReplayScreen mReplayScreen;
    private Screenshot mScreenshot;
    private Label mHudLabel;

    public Game(Stage backgroundStage, Stage uiStage, GameSkin skin, GameState gameState,
            GameAssetManager assetManager, SocialManager socialManager, GestureDetector gestureDetector,
            Level level, GameState.GameType gameType, GameState.Character character, Music music,
            FileHandle musicHandle, Listener listener) {
        mBackgroundStage = backgroundStage;
        mUiStage = uiStage;
        mSkin = skin;
        mGameState = gameState;
        mAssetManager = assetManager;
        mSocialManager = socialManager;
        mGestureDetector = gestureDetector;
        mLevel = level;
        // App starts a requested level without a type; that is a normal game. The type is set
        // before the Player is created, because its constructor reads it.
        mGameType = gameType != null ? gameType : GameState.GameType.NORMAL;
        mCharacter = character;
        mListener = listener;
        // Read only when the game is built, so the world's current race must already be set before
        // a RACE game is created.
        mRace = mGameType == GameState.GameType.RACE ? level.worldLevel.world.getCurrentRace() : null;
        // Must run before startLevel creates the first Box2D world.
        Box2D.init();

        // Children are in level units, so the stage never hit-tests them.
        setTouchable(Touchable.disabled);
        // Without a transform, children draw in the parent's coordinates; draw supplies the camera
        // projection itself.
        setTransform(false);
        backgroundStage.addActor(this);

        coinSounds = new MultiSound(level, "coin");
        specialCoinSounds = new MultiSound(level, "specialcoin");
        roosterCoinSounds = new MultiSound(level, "roostercoin");
        trampolineSounds = new MultiSound(level, "trampoline");
        boostSounds = new MultiSound(level, "boost");
        teleportSounds = new MultiSound(level, "teleport");
        flipSounds = new MultiSound(level, "flip");
        rockBadSounds = new MultiSound(level, "rockbad");
        rockGoodSounds = new MultiSound(level, "rockgood");
        lampSounds = new MultiSound(level, "lamp");
        errorSounds = new MultiSound(level, "error");

        // Image layers sit behind the items and the player. Without a sprite atlas there are no
        // regions to show.
        if (level.spriteTextureAtlas != null) {
            for (Level.ImageLayer layerData : level.imageLayers) {
                addActor(new ImageLayer(level.spriteTextureAtlas, layerData));
            }
        }

        // A replay sets the recording on the level just before the game is created, so it is read
        // here rather than kept from loading.
        startLevel(mGameType == GameState.GameType.TUTORIAL ? null : level.activeShadowRecording);

        // Both are subscriptions held for the game's lifetime, and a level shared with an earlier
        // game was already prepared.
        level.prepareToDraw();
        level.beginDrawing(skin.fader());

        if (isPlayable()) {
            // Music handed over from the previous level keeps playing; otherwise the level's own.
            if (music != null) {
                mMusic = music;
                mMusicHandle = musicHandle;
            } else if (level.music != null) {
                mMusic = level.music;
                mMusicHandle = level.musicHandle;
                mMusic.setLooping(true);
                // The preference runs from 0 to 100: a value of 80 gives 0.8 times
                // App.VOLUME_FACTOR.
                mMusic.setVolume(mPrefs.getInteger("musicVolume", 100) * 1.0f / 100 * App.VOLUME_FACTOR);
            }
            // Handed-over music that is already playing isn't restarted, so it continues without a
            // gap.
            if (mMusic != null && !mMusic.isPlaying()) {
                mMusic.play();
            }
            // The tutorial's touch listener comes before the game's, which leaves the touches
            // that the tutorial takes alone.
            if (mGameType == GameState.GameType.TUTORIAL) {
                mTutorial = new Tutorial(backgroundStage, uiStage, skin, this, mWorld, level);
            }
            // Only playable games get listeners, so close() checks mInputListener before removing
            // them.
            addControls();
        }

        // A time demo plays at once, with the player taking the recorded run's place. The game
        // loader starts it without the fade that uncovers other games, so it uncovers itself.
        // Later race levels start at once too, as the player arrives running from the level before.
        if (mGameType == GameState.GameType.TIMEDEMO) {
            if (mShadowPlayer != null) {
                mShadowPlayer.setIsMirroredToRealPlayer(true);
            }
            startGameIfNeeded();
            // A replay behind the results screen leaves the screen's dimming alone.
            if (skin.fader().getColor().a > 0.99f) {
                skin.fader().addAction(Actions.fadeOut(0.3f));
            }
        } else if (mRace != null && !mRace.isFirstLevel(level.worldLevel)) {
            startGameIfNeeded();
        }

        // Places the camera before the first frame, so the first draw and the rootCamera corners
        // already match the player's position.
        updateCamera(0);
        // Called last, once the world, player, music and camera are all set.
        listener.aboutToStart(this);
    }

    /**
     * The game types that take input, keep score and show screens on the UI stage.
     */
    private boolean isPlayable() {
        return mGameType == GameState.GameType.NORMAL || mGameType == GameState.GameType.RACE ||
                mGameType == GameState.GameType.TUTORIAL;
    }

    /**
     * Builds a new Box2D world with the level's terrain, a new player and new items, and resets
     * the run. Used at the start and for every restart in place, because the Player and the items
     * are bound to their world.
     */
    private void startLevel(ShadowRecording recording) {
        if (mWorld != null) {
            // Disposing the world also frees its bodies, so the old player and items are removed
            // right after it. retryLevel calls this inside mUpdateLock, so no step runs while the
            // world is replaced.
            mWorld.dispose();
        }
        mWorld = new com.badlogic.gdx.physics.box2d.World(new Vector2(0, GRAVITY), true);
        createTerrain();

        // Items and rock pieces of an earlier run go with its world.
        if (mPlayer != null) {
            mPlayer.remove();
            mPlayer.dispose();
        }
        // toArray copies the children, so removing items inside the loop is allowed. Image layers
        // are kept, since only Item actors are removed.
        for (Actor child : getChildren().toArray()) {
            if (child instanceof Item) {
                child.remove();
            }
        }

        mPlayer = new Player(this, mWorld, mLevel, mCharacter);
        // The first START item, if any, replaces the player's default start.
        for (Level.Item item : mLevel.items) {
            if (item.type == Level.ItemType.START) {
                mPlayer.startPosition.set(item.x, item.y);
                break;
            }
        }
        // Only playable types record. didReachGoal and finishRaceLevel read this recorder only for
        // NORMAL and RACE games, which always have one.
        mShadowRecorder = isPlayable() ? new ShadowRecorder() : null;
        mPlayer.reset(mShadowRecorder);

        // Items come after the terrain, because some drop onto it in init. START and
        // LEVEL_POSITION only mark places.
        ArrayList<Item> newItems = new ArrayList<Item>();
        for (Level.Item item : mLevel.items) {
            if (item.type == Level.ItemType.START || item.type == Level.ItemType.LEVEL_POSITION) {
                continue;
            }
            Item gameItem = new Item(this, mLevel, mPlayer, item.x, item.y, item.type, item.id);
            gameItem.init(mWorld);
            addActor(gameItem);
            newItems.add(gameItem);
        }
        items = newItems.toArray(new Item[newItems.size()]);
        // Added last, so the player draws over the image layers and the items.
        addActor(mPlayer);

        // The ghost is not a child: it advances on the update thread with the physics, so a replay
        // that acts the game twice per frame still plays it at the right speed.
        mShadowPlayer = null;
        // A recording with no times array, or fewer than two times, leaves the run without a
        // ghost.
        if (recording != null && recording.times != null && recording.times.length > 1) {
            recording.prepareToPlay(mPlayer.sprite.skeletonData);
            mShadowPlayer = new ShadowPlayer(mLevel, mCharacter, recording, mPlayer.animationStateData, 2, 1.7f);
            // The ghost preference defaults to shown; a hidden ghost still exists and still
            // advances.
            mShadowPlayer.setPermanentlyHidden(!mPrefs.getBoolean("ghost", true));
        }

        // Reset after the new world and player exist. Inputs and runnables queued for the old run
        // would otherwise act on the new one.
        mPostPhysicsRunnables.clear();
        mPendingRuns.set(0);
        mPendingJumps.set(0);
        mStarted = false;
        mReachedGoal = false;
        mBlackDiamondCollected = false;
        mElapsedTime = 0;
        mCameraPlaced = false;
    }

    /**
     * Each shape is a closed chain on one static body. Deadzones are sensors that the Player
     * recognises by the shape in the body's user data. Shapes with a path id only mark the island
     * path, so they don't collide.
     */
    private void createTerrain() {
        for (Level.Shape shape : mLevel.shapes) {
            int count = shape.vertices.size();
            // vertices holds x, y pairs, so fewer than 6 floats means fewer than three points: 6
            // floats make a triangle, the smallest loop allowed.
            if (shape.pathId != null || count < 6) {
                continue;
            }
            float[] vertices = new float[count];
            for (int i = 0; i < count; i++) {
                vertices[i] = shape.vertices.get(i);
            }
            ChainShape chain = new ChainShape();
            // createLoop joins the last point back to the first, so the shape needs no repeated
            // closing vertex.
            chain.createLoop(vertices);
            FixtureDef fixtureDef = new FixtureDef();
            fixtureDef.shape = chain;
            fixtureDef.isSensor = shape.deadzone;
            Body body = mWorld.createBody(new BodyDef());
            body.createFixture(fixtureDef);
            body.setUserData(shape);
            // createFixture keeps its own copy of the shape, so the ChainShape can be freed at
            // once.
            chain.dispose();
        }
    }

    /**
     * Touches, keys, controller buttons and accelerometer taps only queue runs and jumps. The
     * update thread applies them before its next step, because they arrive while it may be
     * stepping.
     */
    private void addControls() {
        mInputListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A touch already taken by a button or the tutorial is left alone.
                if (event.isHandled() || !acceptsInput()) {
                    return false;
                }
                // Touch controls run on the left half of the screen and jump on the right. Tap
                // controls run by tapping the device, so every touch jumps.
                if (mPrefs.getBoolean("enableTouchControls", false) && x < mUiStage.getWidth() / 2) {
                    mPendingRuns.incrementAndGet();
                } else {
                    mPendingJumps.incrementAndGet();
                }
                // Left unhandled: the tutorial's controls chooser listens after the game. The
                // tutorial holds the player still meanwhile.
                return false;
            }

            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (!acceptsInput()) {
                    return false;
                }
                switch (keycode) {
                    case Input.Keys.BACK:
                    case Input.Keys.ESCAPE:
                        openMenu();
                        return true;
                    case Input.Keys.RIGHT:
                    case Input.Keys.D:
                        mPendingRuns.incrementAndGet();
                        return true;
                    case Input.Keys.UP:
                    case Input.Keys.W:
                    case Input.Keys.SPACE:
                        mPendingJumps.incrementAndGet();
                        return true;
                    default:
                        return false;
                }
            }
        };
        // Registered on the UI stage, because this group takes no touches itself. close() removes
        // it again.
        mUiStage.addListener(mInputListener);

        // A runs, B jumps, and PAUSE or BACK opens the menu. The open menu closes itself on those.
        mControllerListener = new ControllerAdapter() {
            @Override
            public boolean buttonDown(Controller controller, int buttonCode) {
                if (!acceptsInput()) {
                    return false;
                }
                ControllerUtils.Button button = ControllerUtils.getButton(controller, buttonCode);
                if (button == ControllerUtils.Button.A) {
                    mPendingRuns.incrementAndGet();
                } else if (button == ControllerUtils.Button.B) {
                    mPendingJumps.incrementAndGet();
                } else if (button == ControllerUtils.Button.PAUSE || button == ControllerUtils.Button.BACK) {
                    openMenu();
                } else {
                    return false;
                }
                return true;
            }
        };
        // The Controllers listener list is global, so close() must remove this listener or it
        // would keep queuing input for a closed game.
        Controllers.addListener(mControllerListener);

        if (mGestureDetector != null) {
            mGestureDetector.setListener(new GestureDetector.GestureListener() {
                @Override
                public void onFlip(int direction) {
                }

                @Override
                public void onTap() {
                    // With touch controls on, the left half of the screen runs instead, so taps
                    // are ignored to keep a run from counting twice.
                    if (acceptsInput() && !mPrefs.getBoolean("enableTouchControls", false)) {
                        mPendingRuns.incrementAndGet();
                    }
                }
            });
        }

        // Without this, controller A would also press the focused menu button during play.
        ControllerUtils.setInhibitMenuNavigation(true);

        // Its text and position are set each frame in act().
        mHudLabel = new Label("", mSkin);
        mUiStage.addActor(mHudLabel);
    }

    private boolean acceptsInput() {
        // Checked as each event arrives on the input side; updateOnThread makes its own check
        // before it applies the queued counts.
        return !mClosed && !mPaused && !mReachedGoal && mGameOverScreen == null;
    }

    @Override
    public void updateOnThread(float delta) {
        synchronized (mUpdateLock) {
            // Returning early leaves queued runs and jumps in their counters. They are applied at
            // the first step after the pause or the game-over screen ends, unless startLevel
            // clears them first.
            if (mClosed || mPaused || mGameOverScreen != null) {
                return;
            }
            for (int i = mPendingRuns.getAndSet(0); i > 0; i--) {
                mPlayer.run();
            }
            // The tutorial holds jumps back until it has taught running.
            Tutorial tutorial = mTutorial;
            for (int i = mPendingJumps.getAndSet(0); i > 0; i--) {
                if (tutorial == null || !tutorial.mInhibitJumping) {
                    mPlayer.jump();
                }
            }

            // The player updates once per frame, before the world steps.
            mPlayer.update(delta);
            // Fixed 1/60 s steps, as many as the Player counts for its speed.
            int steps = Math.max(1, Math.round(delta / STEP_SECONDS));
            for (int i = 0; i < steps; i++) {
                mWorld.step(STEP_SECONDS, 6, 2);
                // Items ask for bodies to be created after the step, when Box2D allows it.
                for (int j = 0; j < mPostPhysicsRunnables.size(); j++) {
                    mPostPhysicsRunnables.get(j).run();
                }
                mPostPhysicsRunnables.clear();
            }

            // The clock counts the same span as the recorder: from the start to the goal.
            if (mStarted && !mReachedGoal) {
                // Seconds to nanoseconds: a 1/60 s frame adds about 16,666,666 ns.
                mElapsedTime += (long) (delta * 1000000000.0);
            }
            if (mShadowPlayer != null) {
                // The ghost gets the same delta as the physics, so it keeps pace with the player.
                mShadowPlayer.act(delta);
            }
        }
    }

    @Override
    public void act(float delta) {
        // A time demo ends by itself with its recording. Nobody else would remove it, and a
        // replay screen waits for the game over.
        if (mGameType == GameState.GameType.TIMEDEMO && !mClosed &&
                (mShadowPlayer == null || mShadowPlayer.isFinished())) {
            // Closed before gameOver is called, so the listener sees a game that is already torn
            // down.
            close(false);
            mListener.gameOver();
            return;
        }
        // While paused nothing moves, so the recorder and the checkpoints don't see the pause.
        if (!mPaused && (mGameOverScreen == null)) {
            // Acts the children: the image layers, the items and the player.
            super.act(delta);
            updateCamera(delta);
        }
        if (mHudLabel != null) {
            // The results screen shows the run's own numbers in the HUD's place. A race shows
            // its totals over its levels so far: one clock for the whole race.
            mHudLabel.setVisible(!mReachedGoal);
            int raceCoins = mRace != null ? mRace.coins : 0;
            long raceTime = mRace != null ? mRace.elapsedTime : 0;
            mHudLabel.setText(GameSkin.GLYPH_COLLECTED_COIN + " " + (raceCoins + mPlayer.coins) + "   " +
                    timeToString(raceTime + mElapsedTime));
            // The label sits 16 density units from the left and 8 from the top. Stage y grows
            // upward, so the top edge is the stage height minus the label's height.
            mHudLabel.setPosition(16 * Gdx.graphics.getDensity(),
                    mUiStage.getHeight() - mHudLabel.getPrefHeight() - 8 * Gdx.graphics.getDensity());
        }
    }

    /**
     * Places the camera at the freeze position, or ahead of and above the player, easing
     * vertically. The visible width at any depth is fixed by HALF_WIDTH_PER_DISTANCE.
     */
    private void updateCamera(float delta) {
        if (!mCameraFrozen) {
            Vector2 center = mPlayer.body.getWorldCenter();
            // Actor y is the negated level y. A body at level y = 12 gives the camera a target of
            // -12 + 4 = -8.
            float targetY = -center.y + CAMERA_RISE;
            mCameraX = center.x + CAMERA_LEAD;
            // Each frame closes min(1, 4 × delta) of the gap: at 1/60 s that is about 6.7 % of the
            // distance left, and a delta of 0.25 s or more snaps to the target.
            mCameraY = mCameraPlaced ? mCameraY + (targetY - mCameraY) * Math.min(1, delta * 4) : targetY;
            mCameraZ = (mGameType == GameState.GameType.TUTORIAL && mTutorialCameraDistance > 0) ?
                    mTutorialCameraDistance : CAMERA_DISTANCE;
            mCameraPlaced = true;
        }
        // Math.max keeps a zero-height window from dividing by zero.
        float aspect = Gdx.graphics.getWidth() / (float) Math.max(1, Gdx.graphics.getHeight());
        mCamera.viewportWidth = Gdx.graphics.getWidth();
        mCamera.viewportHeight = Gdx.graphics.getHeight();
        // libGDX's fieldOfView is vertical, and half-height per unit of distance is 0.9 / aspect.
        // At 16:9 and distance 20 the view is 36 by about 20.25 units.
        mCamera.fieldOfView = 2 * MathUtils.atan2(HALF_WIDTH_PER_DISTANCE, aspect) * MathUtils.radDeg;
        mCamera.near = 1.0f;
        mCamera.far = 1000.0f;
        mCamera.position.set(mCameraX, mCameraY, mCameraZ);
        mCamera.update();

        float halfWidth = HALF_WIDTH_PER_DISTANCE * mCameraZ;
        // Actor y grows upward, so the top edge is the camera y plus the half height.
        mRootCameraTopLeft.set(mCameraX - halfWidth, mCameraY + halfWidth / aspect);
        mRootCameraBottomRight.set(mCameraX + halfWidth, mCameraY - halfWidth / aspect);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The level is drawn with its own shaders outside the batch, then the sprites with the
        // batch through the same camera. Everything the batch had is restored at the end, because
        // the menu draws several games and other actors with it.
        batch.end();

        Color color = getColor();
        float alpha = color.a * parentAlpha;
        mRenderingParameters.backgroundTextureProvider = mSkin.fader();
        mRenderingParameters.glitterStrength = mLevel.glitterStrength;
        mRenderingParameters.glitterSharpness = mLevel.glitterSharpness;
        mRenderingParameters.glitterNoise = mLevel.glitterNoise;
        mRenderingParameters.crystalZoomFactor = mLevel.crystalEffectStrength;
        // Both the fade amount and the mask alpha come from the same product of the group's alpha
        // and parentAlpha.
        mRenderingParameters.invFadeToBlackAmount = alpha;
        // The menu fades and darkens islands only through this colour.
        mRenderingParameters.maskColor.set(color.r, color.g, color.b, alpha);
        // Below full opacity, blending is forced so that the faded island shows what lies behind
        // it.
        mRenderingParameters.forceBlending = alpha < 0.99f;

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // LEQUAL lets a layer drawn at the same depth as an earlier one still pass the depth test.
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthMask(true);
        mRenderingState.reset();

        // Each group is queried with the rectangle visible at its own depth.
        ParallaxGroup[] groups = mLevel.renderingParallaxGroups;
        float aspect = mCamera.viewportWidth / Math.max(1, mCamera.viewportHeight);
        // With no groups at all, the sprites are always drawn.
        boolean foregroundVisible = groups.length == 0;
        for (ParallaxGroup group : groups) {
            // A group at parallax p sits at z = p, so its distance from the camera is z − p. At
            // camera z 20, a group at p = -10 is queried over a rectangle 2 × 0.9 × 30 = 54 units
            // wide.
            float halfWidth = HALF_WIDTH_PER_DISTANCE * (mCamera.position.z - group.parallax);
            float halfHeight = halfWidth / aspect;
            group.prepareToRender(mCamera.position.x - halfWidth, mCamera.position.y - halfHeight,
                    2 * halfWidth, 2 * halfHeight);
            group.render(mRenderingState, mRenderingParameters, mCamera.combined);
            // A group counts as foreground if it is visible and its parallax is at least -1.
            foregroundVisible |= group.visible && group.parallax >= FOREGROUND_PARALLAX;
        }
        // Translucent layers behind the sprites come before them, and the ones in front after.
        renderTransparentGroups(groups, false);

        // Sprites belong to the foreground: a draw that shows only background groups leaves them
        // out, so the menu's two passes draw them once.
        if (foregroundVisible) {
            // The batch's projection and blend function are saved here and put back after the
            // sprites, so the batch leaves as it came for the actors drawn after this one.
            mBatchProjection.set(batch.getProjectionMatrix());
            int blendSrc = batch.getBlendSrcFunc();
            int blendDst = batch.getBlendDstFunc();
            batch.setProjectionMatrix(mCamera.combined);
            batch.begin();
            if (mShadowPlayer != null) {
                // The ghost is drawn before the children, so the player and items draw over it.
                mShadowPlayer.draw(batch, alpha);
            }
            drawChildren(batch, parentAlpha);
            batch.end();
            batch.setProjectionMatrix(mBatchProjection);
            batch.setBlendFunction(blendSrc, blendDst);
            batch.setColor(Color.WHITE);
            // The batch changed the shader, textures and blending behind the rendering state.
            mRenderingState.shader = null;
            mRenderingState.texture = null;
            mRenderingState.texture2 = null;
            mRenderingState.blendingFunc = -1;
        }
        // Translucent groups at parallax 0 or more draw after the sprites, over them.
        renderTransparentGroups(groups, true);

        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // Reopens the batch, which the caller expects to find open after draw returns.
        batch.begin();
    }

    private void renderTransparentGroups(ParallaxGroup[] groups, boolean foreground) {
        // Groups at or beyond parallax 0 draw in the call made after the sprites; the rest draw in
        // the call made before them.
        mRenderingState.pass = RenderingState.Pass.TRANSPARENT;
        for (ParallaxGroup group : groups) {
            if ((group.parallax >= 0) == foreground) {
                group.render(mRenderingState, mRenderingParameters, mCamera.combined);
            }
        }
    }

    public void didReachGoal() {
        // Goal items and the tutorial may both report the goal, so only the first call counts. From
        // here the clock and the recorder stop, and the Player runs on by itself. A time demo only
        // follows its recording, which ends it.
        if (mReachedGoal || mClosed || mGameType == GameState.GameType.TIMEDEMO) {
            return;
        }
        mReachedGoal = true;
        if (mGameType == GameState.GameType.TUTORIAL) {
            // The end of the script: the main menu follows, with this level's music.
            mTutorial.close();
            // Pausing stops the updates and act(), so nothing moves while the main menu loads.
            mPaused = true;
            ControllerUtils.setInhibitMenuNavigation(false);
            mMusicHandedOver = true;
            mListener.goToNextLevel(mMusic, mMusicHandle, false);
            return;
        }
        if (mGameType == GameState.GameType.RACE) {
            finishRaceLevel();
            return;
        }
        if (mGameType != GameState.GameType.NORMAL) {
            return;
        }
        ControllerUtils.setInhibitMenuNavigation(false);
        mListener.preloadNextLevel();

        World.Level worldLevel = mLevel.worldLevel;
        World world = worldLevel.world;
        // loadScoreboard is asked before the new board is built. False means the level had no
        // saved board yet, so this is its first result.
        final boolean unlockedLevelForFirstTime = !worldLevel.loadScoreboard();
        ScoreBoard scoreBoard = levelScoreBoard();
        // The results screen compares against the board as it was before this result.
        ScoreBoard previousScoreBoard = scoreBoard.copy();
        // Counted before the result is added, so the results screen can show what this run gained.
        int previousAchievements = world.getCollectedAchievementsForCharacter(mCharacter);

        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = mCharacter;
        result.coins = mPlayer.coins;
        result.specialCoins = mPlayer.specialCoins;
        result.roosterCoins = mPlayer.roosterCoins;
        result.hiddenCoins = mBlackDiamondCollected ? 1 : 0;
        result.elapsedTime = mElapsedTime;
        result.recording = mShadowRecorder.getRecording();
        // The result is added to the loaded board or to a new one built by levelScoreBoard.
        scoreBoard.addResult(result, mSocialManager);
        // The world counts achievements through the level's board, so it is set before counting.
        worldLevel.scoreBoard = scoreBoard;
        int achievements = world.getCollectedAchievementsForCharacter(mCharacter);
        // Saved only after the achievements are counted from the updated board.
        scoreBoard.save();

        showResults(scoreBoard, result, previousScoreBoard, previousAchievements, achievements,
                unlockedLevelForFirstTime);
    }

    /**
     * A race level's goal adds the level to the race's totals and keeps the result up to here as
     * pending. The next level follows at once; after the last one the whole race is saved if it
     * beat the best race, and its results are shown.
     */
    private void finishRaceLevel() {
        World.Level worldLevel = mLevel.worldLevel;
        // The totals add up in the race object, which outlives this game: 30 coins from earlier
        // levels plus 12 here give a pending result of 42.
        mRace.coins += mPlayer.coins;
        mRace.specialCoins += mPlayer.specialCoins;
        mRace.roosterCoins += mPlayer.roosterCoins;
        mRace.elapsedTime += mElapsedTime;

        // Each level's race board holds the totals up to and including that level.
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = mCharacter;
        result.coins = mRace.coins;
        result.specialCoins = mRace.specialCoins;
        result.roosterCoins = mRace.roosterCoins;
        result.elapsedTime = mRace.elapsedTime;
        result.recording = mShadowRecorder.getRecording();
        mRace.addPendingResult(worldLevel, result);
        // A restarted race finds its boards cleared after a save, so they are loaded again.
        mRace.loadScoreboard(worldLevel);

        if (!mRace.isLastLevel(worldLevel)) {
            // App reads the player's speed for the next level, so the player is still running.
            mListener.preloadNextLevel();
            mMusicHandedOver = true;
            mListener.goToNextLevel(mMusic, mMusicHandle, false);
            return;
        }

        ControllerUtils.setInhibitMenuNavigation(false);
        ScoreBoard scoreBoard = mRace.scoreBoards.get(worldLevel);
        ScoreBoard previousScoreBoard = scoreBoard.copy();
        // The boards are saved only if the whole race beat the best race; otherwise the pending
        // results are left unsaved.
        if (mRace.applyPendingResultsIfBetter()) {
            for (World.Level level : mRace.levels) {
                mRace.addPendingScoreboard(mRace.scoreBoards.get(level), level);
            }
            mRace.savePendingScoreboards();
        }
        int achievements = worldLevel.world.getCollectedAchievementsForCharacter(mCharacter);
        // The same count is passed as both the previous and the new achievements, so the race
        // results show no achievement change.
        showResults(scoreBoard, result, previousScoreBoard, achievements, achievements, false);
    }

    private void showResults(ScoreBoard scoreBoard, ScoreBoard.Result result, ScoreBoard previousScoreBoard,
            int previousAchievements, int achievements, final boolean unlockedLevelForFirstTime) {
        // Every choice on the screen first closes the screens, then restarts the run, ends the
        // game or hands the music to the next level.
        mResultsScreen = new ResultsScreen(mUiStage, mSkin, mLevel, mGameState, mAssetManager, mSocialManager,
                mGameType, scoreBoard, result, previousScoreBoard, previousAchievements, achievements,
                unlockedLevelForFirstTime, mRace != null, new ResultsScreen.Listener() {
            @Override
            public void canceled() {
                resultsClosed();
                mListener.gameOver();
            }

            @Override
            public void retry() {
                resultsClosed();
                retryLevel();
            }

            @Override
            public void goToNextLevel() {
                resultsClosed();
                mMusicHandedOver = true;
                mListener.goToNextLevel(mMusic, mMusicHandle, unlockedLevelForFirstTime);
            }

            @Override
            public void goToChallengeLevel() {
                resultsClosed();
                mMusicHandedOver = true;
                mListener.goToChallengeLevel(mMusic, mMusicHandle);
            }
        });
        // Draws only this game, not the UI stage, so the results screen itself doesn't appear in
        // the image.
        takeScreenshot();
        mResultsScreen.addScreenshot(mScreenshot);
        // Runs in the background through Loader.post, so the results screen is shown without
        // waiting for the reply.
        uploadRecording(result);
        showReplay(result.recording);
    }

    /**
     * The run replays behind the results screen and ends by itself with its recording. App adds
     * the replay to this game's stage at once, as the level is loaded already. The replay sets
     * the recording on the level it shares, which a restarted race reads again, so the level's
     * own is put back.
     */
    private void showReplay(ShadowRecording recording) {
        ShadowRecording levelRecording = mLevel.activeShadowRecording;
        mListener.showReplay(mLevel, recording, new Runnable() {
            @Override
            public void run() {
                mReplayScreen = null;
            }
        });
        mLevel.activeShadowRecording = levelRecording;
        // The replay is found by type among the stage's top-level actors; if there are several,
        // the last one is kept.
        for (Actor actor : mBackgroundStage.getActors()) {
            if (actor instanceof ReplayScreen) {
                mReplayScreen = (ReplayScreen) actor;
            }
        }
    }

    /**
     * The results screen closed itself on a choice. Its replay ends at once: it would draw over
     * what comes next, and the level it shares may be unloaded after this.
     */
    private void resultsClosed() {
        mResultsScreen = null;
        closeScreens();
    }

    /**
     * The level's saved board, or a new empty one with the level's totals.
     */
    private ScoreBoard levelScoreBoard() {
        World.Level worldLevel = mLevel.worldLevel;
        // True leaves the saved board in worldLevel.scoreBoard.
        if (worldLevel.loadScoreboard()) {
            return worldLevel.scoreBoard;
        }
        // A new board's totals are counted from the level's items, e.g. 40 COIN, 3 SPECIAL_COIN
        // and 1 ROOSTER_COIN items give 40, 3 and 1.
        int coins = 0, specialCoins = 0, roosterCoins = 0;
        for (Level.Item item : mLevel.items) {
            if (item.type == Level.ItemType.COIN) {
                coins++;
            } else if (item.type == Level.ItemType.SPECIAL_COIN) {
                specialCoins++;
            } else if (item.type == Level.ItemType.ROOSTER_COIN) {
                roosterCoins++;
            }
        }
        return new ScoreBoard(worldLevel.path, coins, specialCoins, roosterCoins, mLevel.targetTimeNs,
                GameState.GameType.NORMAL);
    }

    /**
     * Saves a result without a time. It is not a finished run, so it counts for none of the global
     * achievements.
     */
    private void saveUnfinishedResult(int hiddenCoins) {
        ScoreBoard scoreBoard = levelScoreBoard();
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = mCharacter;
        result.hiddenCoins = hiddenCoins;
        scoreBoard.addResult(result, null);
        // Stored on the world level as didReachGoal does, so retryLevel and later loadScoreboard
        // calls find this board.
        mLevel.worldLevel.scoreBoard = scoreBoard;
        scoreBoard.save();
    }

    /**
     * Draws the scene once into a half-size framebuffer for the results screen's share card. This
     * runs from a posted runnable, outside the frame's drawing.
     */
    private void takeScreenshot() {
        // Only the newest screenshot is kept; an earlier one is freed first.
        if (mScreenshot != null) {
            mScreenshot.dispose();
        }
        // Half the back buffer in each direction: a 1920×1080 buffer gives 960×540.
        mScreenshot = new Screenshot(mAssetManager, Gdx.graphics.getBackBufferWidth() / 2,
                Gdx.graphics.getBackBufferHeight() / 2);
        Batch batch = mBackgroundStage.getBatch();
        mScreenshot.beginTakingScreenshot();
        batch.begin();
        // Drawn at full alpha, whatever fading the game shows at that moment.
        draw(batch, 1.0f);
        batch.end();
        mScreenshot.endTakingScreenshot();
    }

    /**
     * Sends the run's recording, deflated and Base64-encoded, to the scoreboard server. A reply
     * with an id adds a share button to the results; in offline mode the post fails at once.
     */
    private void uploadRecording(ScoreBoard.Result result) {
        StringWriter json = new StringWriter();
        try {
            JsonWriter writer = new JsonWriter(json);
            result.recording.save(writer);
            writer.flush();
        } catch (IOException e) {
            // If the recording can't be written, nothing is uploaded and the results stay without
            // a share button.
            return;
        }
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("level", mLevel.worldLevel.path);
        form.put("character", mCharacter.toString());
        form.put("time", Long.toString(result.elapsedTime));
        // The JSON text is turned into bytes with the platform's default charset before it is
        // deflated.
        form.put("recording", PlatformUtil.getInstance().deflateAndBase64Encode(json.toString().getBytes()));
        Loader.post(SCOREBOARD_URL + "/recording", form, new RecordingUploadParser(this));
    }

    public void didDie() {
        // Deaths after the goal, after close, or in non-playable types such as a time demo are
        // ignored.
        if (mReachedGoal || mClosed || !isPlayable()) {
            return;
        }
        // A race can't restart one level, so it always glides back to a checkpoint when it can.
        // Elsewhere the quick reset preference decides.
        synchronized (mUpdateLock) {
            if (mPlayer.canRestoreCheckpoint() && (mGameType == GameState.GameType.RACE ||
                    mPrefs.getBoolean("quickReset", true))) {
                mPlayer.restoreCheckpoint();
                return;
            }
        }

        mGameOverCount++;
        ControllerUtils.setInhibitMenuNavigation(false);
        // A saved result means the next level is already open, so it is offered directly.
        final boolean canGoToNextLevel = hasNextNormalLevel() && mLevel.worldLevel.loadScoreboard();
        // Offered only when the next level isn't open yet: the first two game overs show restart
        // and exit only, and the third adds the skip.
        final boolean canSkipLevel = hasNextNormalLevel() && !canGoToNextLevel &&
                mGameOverCount >= GAME_OVERS_BEFORE_SKIP;
        mGameOverScreen = new GameOverScreen(mUiStage, mSkin, canGoToNextLevel, canSkipLevel,
                new GameOverScreen.Listener() {
            @Override
            public void restartGame() {
                closeScreens();
                retryLevel();
            }

            @Override
            public void goToNextLevel() {
                closeScreens();
                mMusicHandedOver = true;
                mListener.goToNextLevel(mMusic, mMusicHandle, false);
            }

            @Override
            public void skipLevel() {
                closeScreens();
                // A result without a time unlocks the next level, as a finished run would.
                saveUnfinishedResult(0);
                mMusicHandedOver = true;
                mListener.goToNextLevel(mMusic, mMusicHandle, true);
            }

            @Override
            public void exitLevel() {
                closeScreens();
                mListener.gameOver();
            }
        });
    }

    /**
     * A race goes on only through its goals, so the game-over screen offers no level after it.
     */
    private boolean hasNextNormalLevel() {
        World world = mLevel.worldLevel.world;
        int index = world.levels.indexOf(mLevel.worldLevel);
        // With normalLevelCount 10, only indexes 0 to 8 have a next normal level. A level missing
        // from the list gives -1 and has none.
        return mRace == null && index >= 0 && index < world.normalLevelCount - 1;
    }

    /**
     * Retry and restart: a race starts over from its first level, any other game restarts in place
     * with the ghost of the best saved run.
     */
    private void retryLevel() {
        if (mGameType == GameState.GameType.RACE) {
            mMusicHandedOver = true;
            // A race restart is left entirely to the listener; nothing in this game is rebuilt.
            mListener.restartRace(mMusic, mMusicHandle);
            return;
        }
        closeScreens();
        ShadowRecording recording = null;
        // Without a saved board the restart has no ghost, and the tutorial never gets one.
        if (mGameType != GameState.GameType.TUTORIAL && mLevel.worldLevel.scoreBoard != null) {
            recording = mLevel.worldLevel.scoreBoard.loadShadowRecording(mCharacter);
        }
        synchronized (mUpdateLock) {
            startLevel(recording);
        }
        if (mTutorial != null) {
            mTutorial.reset();
        }
        // Unpaused only after the new world exists, so the update thread doesn't step a half-built
        // run.
        mPaused = false;
        ControllerUtils.setInhibitMenuNavigation(true);
    }

    /**
     * Each screen is closed and then cleared, so a second call does nothing.
     */
    private void closeScreens() {
        if (mResultsScreen != null) {
            mResultsScreen.close();
            mResultsScreen = null;
        }
        if (mGameOverScreen != null) {
            mGameOverScreen.close();
            mGameOverScreen = null;
        }
        if (mOptionsMenu != null) {
            mOptionsMenu.close();
            mOptionsMenu = null;
        }
        if (mReplayScreen != null) {
            mReplayScreen.close();
            mReplayScreen = null;
        }
    }

    /**
     * The black diamond of a normal level leads to the world's hidden level at once. A result that
     * holds only the diamond is saved first, so the hidden level stays unlocked in the level
     * chooser.
     */
    public void blackDiamondCollected() {
        // Set even when the shortcut isn't taken, so a run finished later in a normal game still
        // records the diamond.
        mBlackDiamondCollected = true;
        // Only a normal level that isn't itself special and still takes input leads to the hidden
        // level.
        if (mGameType != GameState.GameType.NORMAL || mLevel.worldLevel.isSpecialLevel() || !acceptsInput()) {
            return;
        }
        saveUnfinishedResult(1);
        mPaused = true;
        ControllerUtils.setInhibitMenuNavigation(false);
        mMusicHandedOver = true;
        mListener.goToHiddenLevel(mMusic, mMusicHandle);
    }

    /**
     * Pauses and opens the in-game options menu, unless the run is already over or paused.
     */
    public void openMenu() {
        if (!isPlayable() || !acceptsInput()) {
            return;
        }
        mPaused = true;
        ControllerUtils.setInhibitMenuNavigation(false);
        mOptionsMenu = new OptionsMenu(mUiStage, mSkin, true, mMusic, null, mSocialManager,
                new OptionsMenu.Listener() {
            @Override
            public void canceled() {
                mOptionsMenu = null;
                // Resuming clears mOptionsMenu first, so acceptsInput is true again for the next
                // input.
                mPaused = false;
                ControllerUtils.setInhibitMenuNavigation(true);
            }

            @Override
            public void gameRestarted() {
                mOptionsMenu = null;
                retryLevel();
            }

            @Override
            public void gameExited() {
                mOptionsMenu = null;
                mListener.gameOver();
            }

            @Override
            public void tutorialStarted() {
                mOptionsMenu = null;
                mListener.goToTutorial();
            }

            @Override
            public void likeMenuEntered() {
            }

            @Override
            public void languageMenuEntered() {
            }

            @Override
            public void aboutMenuEntered() {
            }

            @Override
            public void showPrivacyClicked() {
            }

            @Override
            public void debugTriggerActivated(OptionsMenu.DebugTrigger trigger) {
            }
        });
    }

    public void startGameIfNeeded() {
        // Attract mode never starts, so its clock stays at zero and its ghost never starts.
        if (!mStarted && mGameType != GameState.GameType.ATTRACT_MODE) {
            mStarted = true;
            if (mShadowPlayer != null) {
                mShadowPlayer.start();
            }
        }
    }

    public void close(boolean unused) {
        // A second call does nothing, so the time demo's own close and the listener's may both
        // happen.
        if (mClosed) {
            return;
        }
        // Pausing first makes acceptsInput false, so no new input is queued while the game is torn
        // down.
        mPaused = true;
        closeScreens();
        // A tutorial that reached the goal was already closed in didReachGoal.
        if (mTutorial != null && !mReachedGoal) {
            mTutorial.close();
        }
        // mInputListener is set only by addControls, so non-playable games skip removing listeners
        // they never added.
        if (mInputListener != null) {
            mUiStage.removeListener(mInputListener);
            Controllers.removeListener(mControllerListener);
            if (mGestureDetector != null) {
                mGestureDetector.setListener(null);
            }
            ControllerUtils.setInhibitMenuNavigation(false);
            mHudLabel.remove();
        }
        // Music passed on to the next level or the menu keeps playing.
        if (mMusic != null && !mMusicHandedOver) {
            mMusic.stop();
        }
        mLevel.endDrawing(mSkin.fader());
        synchronized (mUpdateLock) {
            // Set inside the lock, so a step in progress ends before the world is freed and every
            // later update returns at once.
            mClosed = true;
            mWorld.dispose();
        }
        // The player is disposed after the world it was built in.
        mPlayer.dispose();
        if (mScreenshot != null) {
            mScreenshot.dispose();
        }
        remove();
        // Reported last, after this game has left the stage and freed its world.
        mListener.levelDiscarded(mLevel);
    }

    public void disposeMusic() {
        if (mMusic != null) {
            // The reference is dropped as well, so a later close() has no music left to stop.
            mMusic.stop();
            mMusic = null;
        }
    }

    public void prepareTransitionToAnotherLevel(Runnable runnable) {
        // Runs the transition at once; nothing is waited for first.
        runnable.run();
    }

    public void setCameraFreezePos(float x, float y, float z) {
        // Level coordinates: y grows downward.
        mCameraFrozen = true;
        mCameraX = x;
        mCameraY = -y;
        mCameraZ = z;
        // Applies the frozen position at once rather than on the next act().
        updateCamera(0);
    }

    public void setTutorialCameraDistance(float distance) {
        // Read by updateCamera only in the tutorial, and only while the value is above zero.
        mTutorialCameraDistance = distance;
    }

    /**
     * The actor's position on the UI stage, whose units are screen pixels.
     */
    public Vector2 actorPositionInViewCoords(Actor actor) {
        // Projects into a viewport the size of the UI stage with y growing upward, which matches
        // the stage's own coordinates.
        Vector3 position = mCamera.project(new Vector3(actor.getX(), actor.getY(), 0), 0, 0,
                mUiStage.getWidth(), mUiStage.getHeight());
        return new Vector2(position.x, position.y);
    }

    public void postPhysicsUpdateRunnable(Runnable runnable) {
        // Queued runnables run on the update thread after the next world step; startLevel drops
        // any not yet run.
        mPostPhysicsRunnables.add(runnable);
    }

    public Vector2 rootCameraTopLeft() {
        return mRootCameraTopLeft;
    }

    public Vector2 rootCameraBottomRight() {
        return mRootCameraBottomRight;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void setPaused(boolean paused) {
        // Sets only the flag; unlike openMenu, it leaves menu navigation and the screens as they
        // are.
        mPaused = paused;
    }

    public boolean hasStartedGame() {
        return mStarted;
    }

    public boolean hasReachedGoal() {
        return mReachedGoal;
    }

    public Player player() {
        return mPlayer;
    }

    public ShadowPlayer shadowPlayer() {
        return mShadowPlayer;
    }

    public GameState.GameType gameType() {
        return mGameType;
    }

    public GestureDetector gestureDetector() {
        return mGestureDetector;
    }

    /**
     * Seconds with two decimals, truncated, without sign or unit: 45500000000 gives "45.50".
     * Long.MAX_VALUE means no time.
     */
    public static String timeToString(long nanos) {
        if (nanos == Long.MAX_VALUE) {
            return "--";
        }
        // Integer division truncates: 45,509,999,999 ns gives 4550 hundredths, which still reads
        // "45.50".
        long hundredths = nanos / 10000000L;
        return String.format(Locale.US, "%d.%02d", hundredths / 100, hundredths % 100);
    }
}
