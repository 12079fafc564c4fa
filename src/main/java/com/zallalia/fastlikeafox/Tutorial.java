/*
 * Runs a scripted, skippable tutorial level on top of the game. A fixed array of small action
 * objects is stepped through by the ScriptReader actor, one entry per frame, and each entry drives
 * a shared set of UI pieces: text labels, a spotlight overlay, hand and device animations, a
 * speedometer, a skip button, the choose-controls screen and the camera distance. Delays and
 * player-position waits hold the script index in place, and several entries jump the index
 * forward. The UI pieces are built and placed on the two stages by the constructor, returned to
 * their start state by reset(), and faded out and detached by close().
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.SkeletonRendererDebug;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.ControllerUtils;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.MessageDialog;

/**
 * The tutorial scripting system.
 * <p>
 * The tutorial consists of a series of actions that are triggered by time or
 * by the player's position.
 */
public class Tutorial {

	/**
	 * Forward button in the top right corner that lets the player cut the current script delay
	 * short, either by clicking it or by pressing the A button on a game controller. Both paths
	 * check isVisible() and the pause state before calling skipForward().
	 */
	public class SkipButton {
		float mDisplayDensity;

		Stage mStage;

		Button mButton;

		ControllerListener mControllerListener;

		boolean mVisible;

		float mPositionX;

		/**
		 * Builds the button, registers a global controller listener, places the button and starts
		 * it hidden. It reads mUiStage and mSkin from the enclosing Tutorial, so those must be set
		 * before this runs.
		 */
		public SkipButton(Stage stage) {
			mDisplayDensity = Gdx.graphics.getDensity();

			mStage = stage;

			// create button
			mButton = mSkin.createCrystalIconButton("button_forward", false,
					mDisplayDensity * 32, new Runnable() {
						@Override
						public void run() {
							// Clicks while the button is faded out, or while the game is paused,
							// are ignored so an invisible button cannot advance the script.
							if (isVisible() && !mGame.isPaused()) {
								mScriptReader.skipForward();
							}
						}
					});

			// register controller listener
			Controllers.addListener(mControllerListener = new ControllerAdapter() {

				@Override
				public boolean buttonDown(Controller controller, int buttonCode) {
					boolean handled = false;
					if (isVisible() && !mGame.isPaused()) {
						// Returning true marks the A press as consumed; any other button, or a
						// press while hidden or paused, returns false so other listeners still see
						// it.
						if (ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.A) {
							mScriptReader.skipForward();
							handled = true;
						}
					}
					return handled;
				}

			});

			// put it in the top right corner
			float xMargin = GameSkin.MARGIN_X * mDisplayDensity;
			float yMargin = GameSkin.MARGIN_Y * mDisplayDensity;
			// Right-aligns the button by its nominal size: the extra width beyond 64
			// density-scaled units is subtracted, then a further 32 units. With density 1,
			// MARGIN_X 10 on an 800 wide stage and a 64 wide button this gives 800 - 10 - 0 - 32 =
			// 758.
			mButton.setX(mUiStage.getWidth() - xMargin
					- (mButton.getWidth() - 64 * mDisplayDensity)
					- mDisplayDensity * 32);
			mButton.setY(mUiStage.getHeight() - yMargin - mDisplayDensity * 32);
			// Starts fully transparent with mVisible false, so the first show() has something to
			// fade in from.
			mButton.setColor(1, 1, 1, 0);
			mVisible = false;

			// The shown x position; hide() slides 64 density-scaled units to the right of it and
			// show() slides back to it.
			mPositionX = mButton.getX();

			// commit
			mStage.addActor(mButton);

			// On platforms without touch support show() and hide() do nothing, so the button stays
			// transparent and mVisible stays false; the click and controller checks then never
			// pass.
			hide();
		}

		public void show() {
			// Fades in and slides back to mPositionX over 0.15 s, keeping the current y.
			if (PlatformUtil.getInstance().supportsTouch()) {
				mVisible = true;
				mButton.addAction(Actions.sequence(Actions.parallel(
						Actions.fadeIn(0.15f),
						Actions.moveTo(mPositionX, mButton.getY(), 0.15f))));
			}
		}

		public void hide() {
			// Sets mVisible false at once, before the 0.15 s fade and slide finish, so input is
			// ignored from this call on.
			if (PlatformUtil.getInstance().supportsTouch()) {
				mVisible = false;
				mButton.addAction(Actions.sequence(Actions.parallel(
						Actions.fadeOut(0.15f),
						Actions.moveTo(mPositionX + 64 * mDisplayDensity,
								mButton.getY(), 0.15f))));
			}
		}

		public boolean isVisible() {
			return mVisible;
		}

		/**
		 * Unlike hide(), this runs on every platform: it removes the button from its stage after
		 * the fade and unregisters the controller listener, so it must be called once the tutorial
		 * ends or that listener stays in the global Controllers list.
		 */
		public void close() {
			mButton.addAction(Actions.sequence(Actions.fadeOut(0.15f),
					Actions.removeActor()));
			mVisible = false;
			Controllers.removeListener(mControllerListener);
		}
	}

	/**
	 * Assets the level loads for the tutorial; the constructor reads spotlightTexture from
	 * level.tutorialResources.
	 */
	public static class Resources {
		public Texture spotlightTexture;

		public FileHandle spotlightTextureHandle;
	}

	/**
	 * Marker action with no data: ScriptReader.act recognises it by type alone and calls
	 * mGame.didReachGoal().
	 */
	class QuitGameAction {
	}

	class SkipToEndIfUsingTouchControls {
	}

	class SkipIfNoTouchSupport {
		/**
		 * Number of entries to jump over, counted from the entry after this one, when touch is not
		 * supported.
		 */
		public int actionsToSkip;

		public SkipIfNoTouchSupport(int actionsToSkip) {
			this.actionsToSkip = actionsToSkip;
		}
	}

	class SkipToEndIfNoTouchSupport {
	}

	class ChooseControlsAction {
	}

	class AllowSkipAction {
		/**
		 * True shows the skip button and keeps it shown on unpause; false hides it.
		 */
		public boolean allow;

		public AllowSkipAction(boolean allow) {
			this.allow = allow;
		}
	}

	/**
	 * Which extra feedback animation ScriptReader.updateAnimations plays on track 1 of the hands:
	 * none, a pulse while the player keeps running, or a pulse for each jump.
	 */
	public enum FeedbackMode {
		NONE,

		RUNNING,

		JUMPING
	}

	class SetFeedbackMode {
		public FeedbackMode mode;

		public SetFeedbackMode(FeedbackMode mode) {
			this.mode = mode;
		}
	}

	class InhibitJumpingAction {
		public boolean inhibit;

		public InhibitJumpingAction(boolean inhibit) {
			this.inhibit = inhibit;
		}
	}

	class InhibitMovementAction {
		public boolean inhibit;

		public InhibitMovementAction(boolean inhibit) {
			this.inhibit = inhibit;
		}
	}

	class SpotlightAction {
		/**
		 * Target colour alpha of the Spotlight actor. The Spotlight uses this value both for its
		 * hole radius and, inversely, for its darkness, and the script sets values above 1.
		 */
		public float alpha;

		/**
		 * Duration in seconds of the alpha change, passed as the duration of Actions.alpha.
		 */
		public float delay;

		public SpotlightAction(float alpha, float delay) {
			this.alpha = alpha;
			this.delay = delay;
		}
	}

	class SpeedometerAction {
		public boolean visible;

		public SpeedometerAction(boolean visible) {
			this.visible = visible;
		}
	}

	class DeviceAction {
		public String animationName;

		public DeviceAction(String animationName) {
			this.animationName = animationName;
		}
	}

	class HandAction {
		public String animationName;

		public HandAction(String animationName) {
			this.animationName = animationName;
		}
	}

	class WaitForPositionAction {
		/**
		 * Threshold compared against the player's x minus 190 in ScriptReader.act; the script does
		 * not move on until that difference reaches this value.
		 */
		public float position;

		public WaitForPositionAction(float position) {
			this.position = position;
		}
	}

	class ZoomCameraAction {
		/**
		 * Camera distance the CameraController's x is moved to, over delay seconds.
		 */
		public float depth;

		public float delay;

		public ZoomCameraAction(float depth, float delay) {
			this.depth = depth;
			this.delay = delay;
		}
	}

	class DelayAction {
		public float seconds;

		public DelayAction(float seconds) {
			this.seconds = seconds;
		}
	}

	class HintTextAction {
		public String text;

		public HintTextAction(String text) {
			this.text = text;
		}
	}

	class FullscreenTextAction {
		public String text;

		public FullscreenTextAction(String text) {
			this.text = text;
		}
	}

	class TextAction {
		public String text;

		public TextAction(String text) {
			this.text = text;
		}
	}

	/**
	 * Invisible actor whose x coordinate carries the tutorial camera distance, so scene2d move
	 * actions can animate it; every frame the current x is handed to the game.
	 */
	class CameraController extends Actor {
		@Override
		public void act(float delta) {
			super.act(delta);

			// Called after super.act so the value pushed to the game already includes this frame's
			// running moveTo.
			mGame.setTutorialCameraDistance(getX());
		}
	}

	/**
	 * Full-screen darkening overlay with a round, soft hole that follows the player. The actor's
	 * colour alpha sets the hole radius and, inversely, how dark the overlay is.
	 */
	class Spotlight extends Actor {
		float mDisplayDensity;

		Texture mTexture;

		Camera mCamera;

		public Spotlight(Texture spotlightTexture) {
			mDisplayDensity = Gdx.graphics.getDensity();
			mTexture = spotlightTexture;
			// Clamp-to-edge wrapping matters because the texture coordinates computed in draw run
			// outside 0..1; the edge texels then fill the rest of the screen around the hole.
			mTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Hole radius is 0.4 of the stage height times the alpha. The floor of 0.0001 keeps x2
			// - x1 above zero so the division below cannot divide by zero when the alpha is 0.
			float r = Math.max(0.0001f, getColor().a * parentAlpha)
					* getStage().getHeight() * 0.4f;
			float x1 = getX() - r;
			float y1 = getY() - r;
			float x2 = getX() + r;
			float y2 = getY() + r;
			// Texture coordinates are chosen so the texture's 0..1 square lands exactly on the
			// hole square. Example: stage 800x480, alpha 1, actor at (200, 240) gives r = 192, x1
			// = 8, x2 = 392, s = 1/384, u1 ≈ -0.021, u2 = 1 + 408/384 ≈ 2.06, v1 = -0.125, v2 =
			// 1.125.
			float s = 1f / (x2 - x1);
			float u1 = -x1 * s;
			float v1 = -y1 * s;
			float u2 = 1 + (getStage().getWidth() - x2) * s;
			float v2 = 1 + (getStage().getHeight() - y2) * s;

			// A centred orthographic camera matching the stage size is created once, at the first
			// draw, and then reused for every later draw.
			if (mCamera == null) {
				mCamera = new OrthographicCamera(getStage().getWidth(),
						getStage().getHeight());
				mCamera.update();
			}

			// Darkness falls as the alpha grows: alpha 0 draws fully opaque, alpha 1 draws at
			// about 0.55, and any alpha of 2.2 or more, such as the script's 4, draws nothing.
			float alpha = Math.max(0, 1 - getColor().a / 2.2f);
			batch.setColor(1, 1, 1, alpha);
			batch.enableBlending();
			batch.setProjectionMatrix(mCamera.combined);
			// Drawn from -W/2,-H/2 because the camera above is centred on the origin, so the quad
			// covers the whole stage.
			batch.draw(mTexture, -getStage().getWidth() / 2,
					-getStage().getHeight() / 2, getStage().getWidth(),
					getStage().getHeight(), u1, v1, u2, v2);
		}

		public void act(float delta) {
			super.act(delta);

			// Aims a twentieth of the stage width ahead of the player's on-screen x.
			float targetX = mGame.actorPositionInViewCoords(mGame.player()).x + mUiStage.getWidth() / 20;

			// Eases 6% of the remaining gap per frame; for example from x 100 toward 300 the first
			// step lands on 112. y is left as set by reset().
			float x = getX() + (targetX - getX()) * 0.06f;
			setPosition(x, getY());
		}
	}

	/**
	 * scene2d actor that plays a Spine skeleton taken from the level's named sprites, with
	 * independent animation tracks: track 0 for the main loop, track 1 for feedback pulses.
	 */
	static class Animation extends Actor {
		Game mGame;

		com.badlogic.gdx.physics.box2d.World mWorld;

		Level mLevel;

		float mDisplayDensity;

		public Level.Sprite sprite;

		Skeleton mSkeleton;

		SkeletonRenderer mSkeletonRenderer;

		SkeletonRendererDebug mSkeletonRendererDebug;

		AnimationState mAnimationState;

		public Animation(Game game, com.badlogic.gdx.physics.box2d.World world,
				Level level, String spriteName) {
			mGame = game;
			mWorld = world;
			mLevel = level;
			mDisplayDensity = Gdx.graphics.getDensity();

			// The skeleton data comes from the level, so the level must already hold a sprite
			// under spriteName.
			sprite = mLevel.sprites.get(spriteName);
			mSkeleton = new Skeleton(sprite.skeletonData);
			mSkeletonRenderer = new SkeletonRenderer();
			// Premultiplied alpha here must match the colour set in draw, which multiplies r, g
			// and b by alpha.
			mSkeletonRenderer.setPremultipliedAlpha(true);
			mSkeletonRendererDebug = new SkeletonRendererDebug();
			AnimationStateData animationStateData = new AnimationStateData(
					sprite.skeletonData);

			mAnimationState = new AnimationState(animationStateData);
		}

		/**
		 * Animation names the skeleton does not define are ignored and leave the track as it was.
		 */
		public void startAnimation(String animationName, int track, boolean loop) {
			com.esotericsoftware.spine.Animation spineAnimation = sprite.skeletonData
					.findAnimation(animationName);
			if (spineAnimation != null) {
				mAnimationState.setAnimation(track, spineAnimation, loop);
			}
		}

		public void reset() {
			mAnimationState.clearTracks();
		}

		/**
		 * False when nothing is queued on the track, which ScriptReader uses to decide whether the
		 * hand or device must slide in first.
		 */
		public boolean hasAnimation(int track) {
			AnimationState.TrackEntry entry = mAnimationState
					.getCurrent(track);
			if (entry == null || entry.getAnimation() == null) {
				return false;
			}
			return true;
		}

		public void stopAnimation(int track) {
			mAnimationState.clearTrack(track);
		}

		/**
		 * Treats the given value as a frame time; 0.033 gives a time scale of about 2 and 0.008
		 * about 0.5. Does nothing when the track is empty.
		 */
		public void setAnimationSpeed(int track, float delta) {
			if (mAnimationState.getCurrent(track) != null) {
				// scale relative to a 60 fps frame
				mAnimationState.getCurrent(track).setTimeScale(
						delta / 0.016666668f);
			}
		}

		public void act(float delta) {
			super.act(delta);

			// Advances the animation state before applying it, so the pose drawn this frame
			// reflects this frame's delta.
			mAnimationState.update(delta);
			mAnimationState.apply(mSkeleton);
		}

		public void draw(Batch batch, float parentAlpha) {
			Color color = getColor();
			float alpha = color.a * parentAlpha;
			// Premultiplies the actor colour by the combined alpha, so fades from scene2d actions
			// carry over to the skeleton.
			mSkeleton.getColor().set(color.r * alpha, color.g * alpha,
					color.b * alpha, alpha);
			mSkeleton.setX(getX());
			mSkeleton.setY(getY());
			// The root bone scale is set on every draw, so the skeleton's size follows display
			// density at 80 units per skeleton unit.
			mSkeleton.getRootBone().setScale(80 * mDisplayDensity);
			mSkeleton.updateWorldTransform();

			// Update skeleton positions and draw
			mSkeletonRenderer.draw(batch, mSkeleton);
		}
	}

	/**
	 * Row of ten dots that shows the motion signal strength from the game's gesture detector while
	 * touch controls are taught. If no motion data arrives for 15 s, it ends the tutorial and
	 * tells the player.
	 */
	class Speedometer extends Table {
		private static final int DOTS = 10;

		Color mBaseColor = new Color(0.85f, 0.62f, 0.2f, 1);

		Color mGoodColor = new Color(0.25f, 0.82f, 0.46f, 1);

		Image[] mImages = new Image[DOTS];

		float mDisplayDensity;

		Image mHollowImage;

		Image mFilledImage;

		long mStartTimeMillis;

		Game mGame;

		public Speedometer(Game game, GameSkin skin) {
			mGame = game;
			mDisplayDensity = Gdx.graphics.getDensity();

			mHollowImage = skin.createImage("indicator_notcompleted");
			mFilledImage = skin.createImage("indicator_completed");

			mStartTimeMillis = TimeUtils.millis();

			// Density divided by 3 makes each 64 unit dot 64 * density / 3 wide; at density 3 that
			// is 64.
			float scale = mDisplayDensity / 3.0f;

			for (int i = 0; i < DOTS; i++) {
				// Each dot gets its own Image that shares the hollow drawable; act later swaps the
				// drawable and colour per dot.
				Image image = new Image(mHollowImage.getDrawable());
				image.setOrigin(image.getWidth() / 2, image.getHeight() / 2);
				this.add(image).width(64 * scale).height(64 * scale);

				mImages[i] = image;
			}
		}

		public void reset() {
			mStartTimeMillis = TimeUtils.millis();
		}

		public void act(float delta) {
			super.act(delta);

			GestureDetector detector = mGame.gestureDetector();

			// Updates happen only once the speedometer is fully faded in, so a hidden or fading
			// speedometer neither redraws its dots nor starts the timeout below.
			if (detector == null || getColor().a < 0.99f) {
				return;
			}

			if (!PlatformUtil.getInstance().supportsTouch()) {
				return;
			}

			float motionSignalStrength = detector.motionSignalStrength();

			Color color;
			// Above 0.7 the filled dots turn green instead of the base colour.
			if (motionSignalStrength > 0.7f) {
				color = mGoodColor;
			} else {
				color = mBaseColor;
			}

			for (int i = 0; i < DOTS; i++) {
				if (!detector.isReceivingMotionData()) {
					mImages[i].setDrawable(mHollowImage.getDrawable());
					mImages[i].setColor(1, 1, 1, 0.5f);
				} else if (i < 10.0f * motionSignalStrength) {
					mImages[i].setDrawable(mFilledImage.getDrawable());
					mImages[i].setColor(color);
				} else {
					mImages[i].setDrawable(mHollowImage.getDrawable());
					mImages[i].setColor(1, 1, 1, 1);
				}
			}

			// The 15 s timeout counts from the last reset(), which runs when
			// SpeedometerAction(true) is handled.
			if (!detector.isReceivingMotionData()
					&& TimeUtils.millis() > mStartTimeMillis + 15000) {
				// close() queues a fade-out on this speedometer; from the next frame its alpha is
				// below 0.99, so the check at the top stops this branch from creating the dialog
				// again.
				Tutorial.this.close();

				Tutorial.this.mPrefs.putBoolean("enableTouchControls", true);
				Tutorial.this.mPrefs.flush();

				// The preference change above already switches future play to tap controls;
				// acknowledging the dialog finishes the level through didReachGoal.
				MessageDialog dialog = new MessageDialog(mUiStage, mSkin,
					I18N.__("noSensor"), I18N.__("ok"), 1,
					new MessageDialog.Listener() {
						@Override
						public void acknowledged() {
							mGame.didReachGoal();
						}
			   });

				// The secondary button opens a feedback page in the browser and then also finishes
				// the level.
				dialog.addSecondaryButton(I18N.__("feedback"), new Runnable() {
					@Override
					public void run() {
						Gdx.net.openURI("http://game.example/feedback");
						mGame.didReachGoal();
					}
				});
			}
		}
	}

	/**
	 * Overlay that asks the player to pick tap or touch controls: two looping hand animations
	 * slide in from the sides, and a touch on the left or right half of the stage saves the choice
	 * to preferences and closes the overlay.
	 */
	public static class ChooseControlsScreen {
		float mDisplayDensity = Gdx.graphics.getDensity();

		Stage mStage;

		boolean mVisible;

		Animation mTapControls;

		Animation mTouchControls;

		Label mTitle;

		Label mHint;

		Label mTouchControlsLabel;

		Label mTapControlsLabel;

		Preferences mPrefs;

		InputListener mInputListener;

		public ChooseControlsScreen(Stage stage, GameSkin skin, Game game,
				com.badlogic.gdx.physics.box2d.World world, Level level) {
			mStage = stage;
			mVisible = false;

			mPrefs = App.getPreferences();

			// Both animations use the same sprite; they differ only in the animation started in
			// show().
			if (Gdx.app.getType() == Application.ApplicationType.iOS) {
				mTapControls = new Animation(game, world, level,
						"tutorial_hands_ios");
				mTouchControls = new Animation(game, world, level,
						"tutorial_hands_ios");
			} else {
				mTapControls = new Animation(game, world, level,
						"tutorial_hands");
				mTouchControls = new Animation(game, world, level,
						"tutorial_hands");
			}

			mTitle = new Label("", skin);
			mTitle.setWrap(true);

			mHint = new Label("", skin);
			mHint.setWrap(true);
			mHint.setFontScale(0.7f * skin.getFontScale());

			mTouchControlsLabel = new Label("", skin);

			mTapControlsLabel = new Label("", skin);

			// Runs hide(), which queues slide-out and remove actions on actors not yet on any
			// stage; show() clears those before displaying.
			reset();
		}

		/**
		 * Adds the actors to the stage and installs the touch listener. isVisible() stays true
		 * until a choice is made, and while it is true ScriptReader holds the script on the next
		 * entry.
		 */
		public void show() {
			mStage.addActor(mTapControls);
			mStage.addActor(mTouchControls);

			mVisible = true;

			// Clearing first drops any slide-out and removeActor queued by an earlier hide();
			// without it the actors would be removed again right after being shown.
			mTapControls.clearActions();
			mTouchControls.clearActions();

			// Each animation starts half a stage width outside its final spot and slides to a
			// quarter or three quarters of the width over 0.3 s.
			mTapControls.setPosition(mStage.getWidth() / 4
					- mTapControls.getWidth() / 2 - mStage.getWidth() / 2,
					mStage.getHeight() / 2 - mTapControls.getHeight() / 2);
			mTouchControls.setPosition(3 * mStage.getWidth() / 4
					- mTouchControls.getWidth() / 2 + mStage.getWidth() / 2,
					mStage.getHeight() / 2 - mTouchControls.getHeight() / 2);

			mTapControls.addAction(Actions.moveTo(mStage.getWidth() / 4
					- mTapControls.getWidth() / 2, mStage.getHeight() / 2
					- mTapControls.getHeight() / 2, 0.3f, Interpolation.pow2));
			mTouchControls.addAction(Actions.moveTo(3 * mStage.getWidth() / 4
					- mTouchControls.getWidth() / 2, mStage.getHeight() / 2
					- mTouchControls.getHeight() / 2, 0.3f, Interpolation.pow2));

			// The left animation shows the tap gesture and the right one the touch-control
			// gesture, matching the halves tested in the listener below.
			mTapControls.startAnimation("run", 0, true);
			mTouchControls.startAnimation("touchcontrol", 0, true);

			// commit
			mStage.addActor(mTitle);
			mTitle.clearActions();
			mTitle.setText(I18N.__("chooseYourControls"));
			mTitle.addAction(Actions.sequence(
				   Actions.parallel(Actions.fadeIn(0.3f))));
			mTitle.setAlignment(Align.center);
			mTitle.setPosition(mStage.getWidth() / 2 - mTitle.getWidth() / 2, mStage.getHeight() - mStage.getHeight() / 8);
			mTitle.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.3f)));

			mStage.addActor(mHint);
			mHint.clearActions();
			mHint.setText(I18N.__("youCanChange"));
			mHint.addAction(Actions.sequence(Actions.parallel(Actions
					.fadeIn(0.15f))));
			mHint.setAlignment(Align.center);
			mHint.setPosition(mStage.getWidth() / 2 - mHint.getWidth() / 2,
					mStage.getHeight() / 8);
			mHint.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.3f)));

			mStage.addActor(mTapControlsLabel);
			mTapControlsLabel.clearActions();
			mTapControlsLabel.setText(I18N.__("tapControls"));
			mTapControlsLabel.addAction(Actions.sequence(Actions.parallel(Actions
					.fadeIn(0.15f))));
			mTapControlsLabel.setAlignment(Align.center);
			mTapControlsLabel.setPosition(mStage.getWidth() / 4
					- mTapControlsLabel.getWidth() / 2, mStage.getHeight() / 4);
			mTapControlsLabel.addAction(Actions.sequence(Actions.alpha(0),
					Actions.fadeIn(0.3f)));

			mStage.addActor(mTouchControlsLabel);
			mTouchControlsLabel.clearActions();
			mTouchControlsLabel.setText(I18N.__("touchControls"));
			mTouchControlsLabel.addAction(Actions.sequence(Actions.parallel(Actions
					.fadeIn(0.15f))));
			mTouchControlsLabel.setAlignment(Align.center);
			mTouchControlsLabel.setPosition(3 * mStage.getWidth() / 4
					- mTouchControlsLabel.getWidth() / 2, mStage.getHeight() / 4);
			mTouchControlsLabel.addAction(Actions.sequence(Actions.alpha(0),
					Actions.fadeIn(0.3f)));

			// Touches already handled by another listener are left alone.
			mInputListener = new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y,
						int pointer, int button) {
					boolean handled = false;
					if (!event.isHandled()) {
						// Only the first pointer can choose; a second finger returns false.
						if (pointer > 0) {
							return false;
						}

						// Left half stores tap controls (enableTouchControls false) and right half
						// stores touch controls, flushing right away so
						// SkipToEndIfUsingTouchControls reads the new value.
						if (x < mStage.getWidth() / 2) {
							mPrefs.putBoolean("enableTouchControls", false);
							mPrefs.flush();

							close();

							handled = true;
						} else {
							mPrefs.putBoolean("enableTouchControls", true);
							mPrefs.flush();

							close();

							handled = true;
						}
					}
					return handled;
				}
			};
			mStage.addListener(mInputListener);
		}

		/**
		 * Slides both animations back off-screen, fades the labels, and removes all of them from
		 * the stage once their actions end.
		 */
		public void hide() {
			mVisible = false;

			mTapControls.clearActions();
			mTouchControls.clearActions();

			mTapControls.addAction(Actions.sequence(
					Actions.moveTo(mStage.getWidth() / 4
							- mTapControls.getWidth() / 2 - mStage.getWidth()
							/ 2, mStage.getHeight() / 2
							- mTapControls.getHeight() / 2, 0.3f,
							Interpolation.pow2), Actions.removeActor()));
			mTouchControls.addAction(Actions.sequence(
					Actions.moveTo(3 * mStage.getWidth() / 4
							- mTouchControls.getWidth() / 2 + mStage.getWidth()
							/ 2, mStage.getHeight() / 2
							- mTouchControls.getHeight() / 2, 0.3f,
							Interpolation.pow2), Actions.removeActor()));

			mTitle.addAction(Actions.sequence(
					Actions.parallel(Actions.fadeOut(0.3f),
					Actions.removeActor())));
			mHint.addAction(Actions.sequence(Actions.parallel(Actions
					.fadeOut(0.15f), Actions.removeActor())));
			mTapControlsLabel.addAction(Actions.sequence(
					Actions.parallel(Actions.fadeOut(0.15f),
					Actions.removeActor())));
			mTouchControlsLabel.addAction(Actions.sequence(
					Actions.parallel(Actions.fadeOut(0.15f),
					Actions.removeActor())));

			// The null check lets hide() run before show() has ever created a listener, as it does
			// from the constructor, and lets it run twice without error.
			if (mInputListener != null) {
				mStage.removeListener(mInputListener);
				mInputListener = null;
			}
		}

		public void reset() {
			hide();
		}

		public boolean isVisible() {
			return mVisible;
		}

		public void close() {
			hide();
		}
	}

	/**
	 * Interpreter for the action array. It is added to the UI stage so act() runs once per frame;
	 * each call either waits or runs the entry at mScriptIndex and then moves on.
	 */
	public class ScriptReader extends Actor {
		/**
		 * Index of the next entry to run; equal to mScript.length once the script is finished.
		 */
		int mScriptIndex;

		/**
		 * Seconds left before the next entry may run; skipForward() sets it to zero.
		 */
		float mNextActionDelay;

		Object[] mScript;

		float mDisplayDensity;

		long mLastSeenRunTime;

		long mLastSeenJumpTime;

		FeedbackMode mFeedbackMode;

		/**
		 * Set by skipForward() and cleared by the next text change, so the text shown right after
		 * a skip fades faster.
		 */
		boolean mSkippedForward;

		public ScriptReader(Object[] script) {
			mScriptIndex = 0;
			mNextActionDelay = 0;
			mFeedbackMode = FeedbackMode.NONE;
			mScript = script;
			mDisplayDensity = Gdx.graphics.getDensity();
		}

		/**
		 * Fades the centre label out while moving it up 32 density-scaled units, swaps the text at
		 * the midpoint, then fades and moves it back to the start position over 0.15 s each.
		 */
		public void showText(final String text) {
			mTextLabel.clearActions();
			mTextLabel.setPosition(mUiStage.getWidth() / 2 - mUiStage.getWidth() / 20,
				mUiStage.getHeight() / 2 + mUiStage.getHeight() / 6);
			mTextLabel.addAction(Actions.sequence(Actions.parallel(
					Actions.fadeOut(0.15f), Actions.moveBy(0, 32 * mDisplayDensity, 0.15f)), Actions.run(new Runnable() {
				@Override
				public void run() {
					mTextLabel.setText(text);
				}
			}),
					Actions.parallel(Actions.fadeIn(0.15f),
							Actions.moveBy(0, -32 * mDisplayDensity, 0.15f))));
			mSkippedForward = false;
		}

		/**
		 * Only shortens a running delay; a WaitForPositionAction or the choose-controls screen
		 * still blocks the script.
		 */
		public void skipForward() {
			mNextActionDelay = 0.0f;
			mSkippedForward = true;
		}

		/**
		 * Per-frame order: pause handling, feedback animations, then at most one script entry.
		 */
		public void act(float delta) {
			super.act(delta);

			// While paused the skip button and video link are hidden; once unpaused they come back
			// if the script still allows them.
			if (mGame.isPaused()) {
				// hide the skip and video buttons while the game is paused
				if (mSkipButton.isVisible()) {
					mSkipButton.hide();
				}

				if (mVideoLinkTable != null) {
					hideVideoLink();
				}
			} else if (!mGame.isPaused()) {
				if (mShowSkipButton && !mSkipButton.isVisible()) {
					mSkipButton.show();
				}
				if (mShowVideoLinkButton && mVideoLinkTable == null) {
					showVideoLink();
				}
			}

			// Dims the fullscreen text to a quarter alpha and stops here, so delays do not count
			// down while paused.
			if (mGame.isPaused()) {
				mFullscreenTable.setColor(1, 1, 1, 0.25f);
				return;
			} else {
				mFullscreenTable.setColor(1, 1, 1, 1);
			}

			// Runs before the end check, so running and jumping feedback keep working after the
			// last entry.
			updateAnimations(delta);

			if (mScriptIndex == mScript.length) {
				// section is complete
				return;
			}

			// A delay of 0.5 s at 60 fps counts down over 30 frames, and the next entry runs on
			// the frame after it reaches zero or below.
			if (mNextActionDelay > 0) {
				mNextActionDelay -= delta;
			} else {
				// While the choose-controls screen is up, the index is not advanced, so the next
				// entry waits for the player's choice.
				if (mChooseControlsScreen.isVisible()) {
					return;
				}

				Object action = mScript[mScriptIndex];
				// Every branch below falls through to the increment at the end, except
				// WaitForPositionAction while the player is short of its threshold.
				if (action instanceof DelayAction) {
					mNextActionDelay = ((DelayAction) action).seconds;
				} else if (action instanceof TextAction) {
					final TextAction textAction = (TextAction) action;
					showText(textAction.text);
				} else if (action instanceof FullscreenTextAction) {
					final FullscreenTextAction fullscreenTextAction = (FullscreenTextAction) action;
					mFullscreenTextLabel.clearActions();
					// Fades take 0.15 s each after a skip and 0.45 s otherwise.
					mFullscreenTextLabel
							.addAction(Actions.sequence(Actions.parallel(Actions
									.fadeOut((mSkippedForward ? 1 : 3) * 0.15f)), Actions
									.run(new Runnable() {

										@Override
										public void run() {
											mFullscreenTextLabel
													.setText(fullscreenTextAction.text);
										}
									}), Actions.parallel(Actions
									.fadeIn((mSkippedForward ? 1 : 3) * 0.15f))));
					mSkippedForward = false;
				} else if (action instanceof HintTextAction) {
					final HintTextAction hintTextAction = (HintTextAction) action;
					mHintTextLabel.clearActions();
					mHintTextLabel
							.addAction(Actions.sequence(Actions.parallel(Actions
									.fadeOut(0.15f)), Actions
									.run(new Runnable() {

										@Override
										public void run() {
											mHintTextLabel
												.setText(hintTextAction.text);
										}
									}), Actions.parallel(Actions
									.fadeIn(0.15f))));
					mSkippedForward = false;
				} else if (action instanceof HandAction) {
					HandAction handAction = (HandAction) action;
					if (handAction.animationName != null) {
						// Only when no hand animation is running does the group slide up from half
						// a screen below to its rest position; a new name on an already shown hand
						// just swaps the animation.
						if (!mHands.hasAnimation(0)) {
							mHandGroup
									.addAction(Actions.sequence(Actions
											.moveTo(0, -mUiStage.getHeight() / 2), Actions
											.parallel(Actions.fadeIn(0.15f),
													Actions.moveBy(0,
															mUiStage.getHeight() / 2,
															0.3f,
															Interpolation.pow2))));
						}
						mHands.startAnimation(handAction.animationName, 0, true);
					} else {
						// A null name slides the hand down and fades it out, and reset() clears
						// its tracks at once so the next named HandAction slides it in again.
						mHandGroup
								.addAction(Actions.sequence(Actions
										.parallel(Actions.fadeOut(0.15f),
												Actions.moveBy(0,
														-mUiStage.getHeight() / 2,
														0.3f,
														Interpolation.pow2))));
						mHands.reset();
					}
				} else if (action instanceof DeviceAction) {
					DeviceAction deviceAction = (DeviceAction) action;
					if (deviceAction.animationName != null) {
						if (!mDevice.hasAnimation(0)) {
							// Starts half a screen below the rest spot set in reset() and slides
							// up by half a screen; with an 800x480 stage it moves from (560, -80)
							// to (560, 160).
							mDevice.addAction(Actions.sequence(Actions.moveTo(mUiStage.getWidth() / 2 + mUiStage.getWidth() / 5,mUiStage.getHeight() / 2 - mUiStage.getHeight() / 6  - mUiStage.getHeight() / 2), Actions.parallel(Actions.fadeIn(0.15f),
											Actions.moveBy(0,
													mUiStage.getHeight() / 2,
													0.3f,
													Interpolation.pow2))));
						}
						mDevice.startAnimation(deviceAction.animationName, 0, true);
					} else {
						mDevice.addAction(Actions.sequence(Actions
										.parallel(Actions.fadeOut(0.15f),
												Actions.moveBy(0,
														-mUiStage.getHeight() / 2,
														0.3f,
														Interpolation.pow2))));
						mDevice.reset();
					}
				} else if (action instanceof SpeedometerAction) {
					SpeedometerAction speedometerAction = (SpeedometerAction) action;
					// Showing also restarts the speedometer's 15 s no-sensor timeout.
					if (speedometerAction.visible) {
						mSpeedometer.addAction(Actions.fadeIn(0.15f));
						mSpeedometer.reset();
					} else {
						mSpeedometer.addAction(Actions.fadeOut(0.15f));
					}
				} else if (action instanceof SpotlightAction) {
					SpotlightAction spotlightAction = (SpotlightAction) action;
					// Drops any running spotlight tween so the new target takes over from the
					// current alpha.
					mSpotlight.clearActions();
					mSpotlight.addAction(Actions.alpha(spotlightAction.alpha,
							spotlightAction.delay));
				} else if (action instanceof WaitForPositionAction) {
					WaitForPositionAction waitForPositionAction = (WaitForPositionAction) action;
					// Returning here skips the index increment, so this entry is checked again
					// every frame; WaitForPositionAction(15) lets the script go on once the
					// player's x reaches 205.
					if (mGame.player().getX() - 190 < waitForPositionAction.position) {
						return;
					}
				} else if (action instanceof InhibitMovementAction) {
					InhibitMovementAction inhibitMovementAction = (InhibitMovementAction) action;
					// Writes straight to the player object's movement flag.
					mGame.player().inhibitMovement = inhibitMovementAction.inhibit;
				} else if (action instanceof InhibitJumpingAction) {
					InhibitJumpingAction inhibitJumpingAction = (InhibitJumpingAction) action;
					mInhibitJumping = inhibitJumpingAction.inhibit;
				} else if (action instanceof AllowSkipAction) {
					AllowSkipAction allowSkipAction = (AllowSkipAction) action;
					// mShowSkipButton is what act() uses to restore the button after a pause.
					mShowSkipButton = allowSkipAction.allow;
					if (allowSkipAction.allow) {
						mSkipButton.show();
					} else {
						mSkipButton.hide();
					}
				} else if (action instanceof ChooseControlsAction) {
					mChooseControlsScreen.show();
				} else if (action instanceof SkipToEndIfUsingTouchControls) {
					// Jumping to length - 6 and then incrementing makes AllowSkipAction(true) the
					// next entry, followed by the outro text, its delay, the empty text and
					// QuitGameAction.
					if (mPrefs.getBoolean("enableTouchControls", false)) {
						mScriptIndex = mScript.length - 6;
					} else {
						// Only players who stay on tap controls reach this line and have the
						// tutorial marked as seen.
						mPrefs.putBoolean("seenTapControlsTutorial", true);
						mPrefs.flush();
					}
				} else if (action instanceof SkipToEndIfNoTouchSupport) {
					if (!PlatformUtil.getInstance().supportsTouch()) {
						mScriptIndex = mScript.length - 6;
					}
				} else if (action instanceof SkipIfNoTouchSupport) {
					SkipIfNoTouchSupport skipIfNoTouchSupportAction = (SkipIfNoTouchSupport) action;
					// With 3 from index 3 the index becomes 6 and then 7 after the increment, so
					// the disclaimer, its delay and the hint clear at indexes 4 to 6 are skipped.
					if (!PlatformUtil.getInstance().supportsTouch()) {
						mScriptIndex += skipIfNoTouchSupportAction.actionsToSkip;
					}
				} else if (action instanceof QuitGameAction) {
					mGame.didReachGoal();
				} else if (action instanceof SetFeedbackMode) {
					SetFeedbackMode setFeedbackModeAction = (SetFeedbackMode) action;
					mFeedbackMode = setFeedbackModeAction.mode;
					// Any pulse still playing on track 1 from the previous mode is stopped.
					mHands.stopAnimation(1);
				} else if (action instanceof ZoomCameraAction) {
					ZoomCameraAction zoomAction = (ZoomCameraAction) action;

					// The camera distance is tweened by moving the CameraController's x over the
					// given time.
					mCameraController.clearActions();
					mCameraController.addAction(Actions.moveTo(zoomAction.depth,
							0, zoomAction.delay));
				}

				mScriptIndex++;
			}
		}

		/**
		 * Rewinds to the first entry and clears the feedback state; pending delay and
		 * mSkippedForward are left as they are.
		 */
		public void reset() {
			mScriptIndex = 0;
			mLastSeenRunTime = 0;
			mLastSeenJumpTime = 0;
			mFeedbackMode = FeedbackMode.NONE;
		}

		/**
		 * Drives the track-1 pulse on the hands. Both tracks are first scaled by the frame time,
		 * and running mode then overrides the hands' track-1 speed with half the player's
		 * animation speed; 0.05 gives a time scale of 1.5.
		 */
		private void updateAnimations(float delta) {
			long lastRunTime = mGame.player().lastRunTime();
			long lastJumpTime = mGame.player().lastJumpTime();

			mHands.setAnimationSpeed(1, delta);
			mDevice.setAnimationSpeed(1, delta);

			if (mFeedbackMode == FeedbackMode.RUNNING) {
				// A looping pulse starts when a run is first seen after none was being tracked.
				if (lastRunTime != 0 && mLastSeenRunTime == 0) {
					// new run taking place
					mHands.startAnimation("pulse", 1, true);
					mLastSeenRunTime = lastRunTime;
				} else {
					long nanoTime = TimeUtils.nanoTime();
					// lastRunTime is compared with TimeUtils.nanoTime(), so it must come from the
					// same clock; one second after the recorded run the pulse stops and the next
					// run can start it again.
					if (nanoTime - lastRunTime > 1000000000L) {
						// it's been long enough since we started a run, stop showing the speed animation
						mHands.stopAnimation(1);
						mLastSeenRunTime = 0;
					}
				}
				mHands.setAnimationSpeed(1, mGame.player().animationSpeed() / 2.0f);
			} else if (mFeedbackMode == FeedbackMode.JUMPING) {
				// Every change in the last jump time plays one non-looping pulse.
				if (lastJumpTime != mLastSeenJumpTime) {
					mLastSeenJumpTime = lastJumpTime;
					mHands.startAnimation("pulse", 1, false);
				}
			}
		}
	}

	/**
	 * The tutorial script, read front to back by ScriptReader. Text is looked up through I18N when
	 * the Tutorial is created. SkipToEnd entries rely on the last six entries staying as they are,
	 * and SkipIfNoTouchSupport(3) relies on the three entries after it.
	 */
	Object[] mScript = {
			new InhibitMovementAction(true),
			new AllowSkipAction(true),
			new SpotlightAction(0, 0),
			new SkipIfNoTouchSupport(3),
			new HintTextAction(I18N.__("introDisclaimer")),
			new DelayAction(5),
			new HintTextAction(""),
			new FullscreenTextAction(I18N.__("tutorialIntro")),
			new DelayAction(7),
			new FullscreenTextAction(""),
			new AllowSkipAction(false),
			new DelayAction(1),
			new SkipToEndIfNoTouchSupport(),
			new ChooseControlsAction(),
			new SkipToEndIfUsingTouchControls(),
			new AllowSkipAction(true),
			new DeviceAction("stop"),
			new TextAction(I18N.__("tutorialTryDifferent")),
			new DelayAction(3),
			new TextAction(""),
			new DelayAction(0.25f),
			new DeviceAction("turn"),
			new TextAction(I18N.__("tutorialFirstTip")),
			new DelayAction(3),
			new TextAction(""),
			new DelayAction(0.25f),
			new AllowSkipAction(false),
			new TextAction(I18N.__("tutorialRunByTapping")),
			new DeviceAction(null),
			new HandAction("run"),
			new SpeedometerAction(true),
			new SetFeedbackMode(FeedbackMode.RUNNING),
			new InhibitMovementAction(false),
			new InhibitJumpingAction(true),
			new WaitForPositionAction(15),
			
			new SpotlightAction(1, 2),
			new WaitForPositionAction(30),
			
			new InhibitJumpingAction(false),
			new TextAction(I18N.__("tutorialUseFingers")),
			new WaitForPositionAction(125),
			new TextAction(""),
			new HandAction("run"),
			new WaitForPositionAction(205),
			new TextAction(I18N.__("tutorialPace")),
			new WaitForPositionAction(340),
			new ZoomCameraAction(30, 2),
			new TextAction(""),
			new WaitForPositionAction(380),
			new TextAction(I18N.__("tutorialJump")),
			new SetFeedbackMode(FeedbackMode.NONE),
			new HandAction("jump"),
			new WaitForPositionAction(515),
			new TextAction(""),
			new WaitForPositionAction(555),
			new SpotlightAction(4, 2),
			new HandAction(null),
			new TextAction(I18N.__("tutorialCoins")),
			new WaitForPositionAction(680),
			new TextAction(""),
			new DelayAction(1.0f),
			new TextAction(I18N.__("tutorialGreatWork")),
			new DelayAction(3),
			new SpotlightAction(0, 2),
			new TextAction(""),
			new DelayAction(2),
			new SpeedometerAction(false),
			new AllowSkipAction(true),
			new FullscreenTextAction(I18N.__("tutorialOutro")),
			new DelayAction(6),
			new FullscreenTextAction(""),
			new QuitGameAction()
	};

	/**
	 * Set by InhibitJumpingAction; while true, the stage listener turns touches into a warning
	 * when tap controls are in use.
	 */
	boolean mInhibitJumping;

	/**
	 * Whether the script currently allows the skip button; act() restores the button after a pause
	 * from this flag.
	 */
	boolean mShowSkipButton;
	
	Preferences mPrefs;

	float mDisplayDensity = Gdx.graphics.getDensity();

	GameSkin mSkin;

	Game mGame;

	Stage mUiStage;

	Stage mBackgroundStage;

	Spotlight mSpotlight;

	CameraController mCameraController;

	Group mHandGroup;

	Animation mHands;

	Animation mDevice;

	Speedometer mSpeedometer;

	ChooseControlsScreen mChooseControlsScreen;

	ScriptReader mScriptReader;

	Label mTextLabel;

	Label mFullscreenTextLabel;

	Label mHintTextLabel;

	Table mFullscreenTable;

	InputListener mInputListener;

	boolean mShowVideoLinkButton;

	Table mVideoLinkTable;

	SkipButton mSkipButton;

	/**
	 * Creates all tutorial actors, places the spotlight and camera controller on the background
	 * stage and the rest on the UI stage, installs the touch listener, and calls reset(). The
	 * stage fields must be set before SkipButton and reset() run, since both read them.
	 */
	public Tutorial(Stage backgroundStage, Stage uiStage, GameSkin skin,
			Game game, com.badlogic.gdx.physics.box2d.World world, Level level) {
		mSkin = skin;
		mGame = game;
		mUiStage = uiStage;
		mBackgroundStage = backgroundStage;
		mSpotlight = new Spotlight(level.tutorialResources.spotlightTexture);
		mCameraController = new CameraController();

		mHandGroup = new Group();
		if (Gdx.app.getType() == Application.ApplicationType.iOS) {
			mHands = new Animation(game, world, level, "tutorial_hands_ios");
			mDevice = new Animation(game, world, level, "turndevice_ios");
		} else {
			mHands = new Animation(game, world, level, "tutorial_hands");
			mDevice = new Animation(game, world, level, "turndevice");
		}

		mSpeedometer = new Speedometer(game, skin);

		mChooseControlsScreen = new ChooseControlsScreen(uiStage, skin, game,
				world, level);

		mScriptReader = new ScriptReader(mScript);

		mTextLabel = new Label("", mSkin);
		mTextLabel.setWrap(true);

		mFullscreenTextLabel = new Label("", mSkin);

		mHintTextLabel = new Label("", mSkin);

		mFullscreenTable = new Table();
		if (PlatformUtil.getInstance().isTabletDevice()) {
			mFullscreenTextLabel.setFontScale(1.3f * skin.getFontScale());
		}

		mSpotlight.setColor(1, 1, 1, 0);

		mBackgroundStage.addActor(mCameraController);
		mBackgroundStage.addActor(mSpotlight);

		mHandGroup.addActor(mHands);
		uiStage.addActor(mHandGroup);
		uiStage.addActor(mDevice);
		// ScriptReader draws nothing; adding it to the stage is what makes its act() run each
		// frame.
		uiStage.addActor(mScriptReader);
		uiStage.addActor(mFullscreenTable);
		uiStage.addActor(mTextLabel);
		uiStage.addActor(mSpeedometer);
		uiStage.addActor(mHintTextLabel);

		// The table fills the stage and centres the fullscreen label in its single cell.
		mFullscreenTable.setFillParent(true);
		mFullscreenTable.defaults().center();
		mFullscreenTable.row();
		mFullscreenTable.add(mFullscreenTextLabel);

		mPrefs = App.getPreferences();

		// With tap controls active while jumping is inhibited, a touch more than a sixteenth of
		// the stage width from the left edge plays an error sound and shows a warning; on an 800
		// wide stage that is any x above 50.
		mInputListener = new InputListener() {
			boolean didReport;

			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				boolean handled = false;
				if (!event.isHandled()) {
					// The preference is read on every touch, so a choice made on the
					// choose-controls screen takes effect at once.
					if (!mPrefs.getBoolean("enableTouchControls", false)) {
						if (mInhibitJumping && !mGame.isPaused()) {
							if (x > mUiStage.getWidth() / 16) {
								mGame.errorSounds.play();
								mScriptReader.showText(
										I18N.__("tutorialConcentrate"));
								handled = true;
							}
						}
					}
				}
				return handled;
			}
		};
		uiStage.addListener(mInputListener);

		// Created last because reset() below calls mSkipButton.hide().
		mSkipButton = new SkipButton(uiStage);

		reset();
	}

	/**
	 * Ends the tutorial: running actions are cleared, every visible piece fades out over 0.15 s
	 * and is removed from its stage, and the skip button drops its controller listener. The stage
	 * touch listener is removed directly after the video link is hidden.
	 */
	public void close() {
		// actions
		mCameraController.clearActions();
		mSpotlight.clearActions();
		mHandGroup.clearActions();
		mScriptReader.clearActions();
		mTextLabel.clearActions();
		mFullscreenTextLabel.clearActions();
		mDevice.clearActions();

		// fade out and remove
		mSpotlight.addAction(Actions.sequence(Actions.fadeOut(0.15f),
				Actions.removeActor()));
		mHandGroup.addAction(Actions.sequence(Actions.fadeOut(0.15f),
				Actions.removeActor()));
		mDevice.addAction(Actions.sequence(Actions.fadeOut(0.15f),
				Actions.removeActor()));
		mSpeedometer.addAction(Actions.sequence(Actions.fadeOut(0.15f),
				Actions.removeActor()));
		mChooseControlsScreen.close();
		// The script reader is removed right away rather than faded, so no further entries run.
		mScriptReader.remove();

		mTextLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f),
				Actions.removeActor()));
		mFullscreenTextLabel.addAction(Actions.sequence(
				Actions.fadeOut(0.15f), Actions.removeActor()));
		mHintTextLabel.addAction(Actions.sequence(
				Actions.fadeOut(0.15f), Actions.removeActor()));
		mSkipButton.close();
		hideVideoLink();

		// manual removal
		mUiStage.removeListener(mInputListener);
	}

	public void reset() {
		// clear all running actions
		mCameraController.clearActions();
		mSpotlight.clearActions();
		mHandGroup.clearActions();
		mDevice.clearActions();
		mScriptReader.clearActions();
		mTextLabel.clearActions();
		mFullscreenTextLabel.clearActions();
		mHintTextLabel.clearActions();
		// On touch platforms this also hides the skip button shown by a previous run.
		mSkipButton.hide();
		hideVideoLink();

		// reset to initial state by clear everything, then set the parameter once by one
		mHandGroup.setColor(1, 1, 1, 0);
		mHandGroup.setPosition(0, 0);
		// The hands and device share a rest spot right of centre and below the middle: (560, 160)
		// on an 800x480 stage.
		mHands.setPosition(mUiStage.getWidth() / 2 + mUiStage.getWidth() / 5,mUiStage.getHeight() / 2 - mUiStage.getHeight() / 6);
		mHands.reset();
		mDevice.setColor(1, 1, 1, 0);
		mDevice.setPosition(mUiStage.getWidth() / 2 + mUiStage.getWidth() / 5,mUiStage.getHeight() / 2 - mUiStage.getHeight() / 6);
		mDevice.reset();
		mTextLabel.setPosition(mUiStage.getWidth() / 2 - mUiStage.getWidth() / 20,
			mUiStage.getHeight() / 2 + mUiStage.getHeight() / 6);
		mTextLabel.setAlignment(Align.center);
		mTextLabel.setText("");
		mTextLabel.setWidth(mUiStage.getWidth() / 2);
		mSpeedometer.setWidth(mSpeedometer.getPrefWidth());
		mSpeedometer.setHeight(mSpeedometer.getPrefHeight());
		// Centres the speedometer horizontally on the text label and sets it 2.5 of its own
		// heights below the stage top.
		mSpeedometer.setPosition(mTextLabel.getX() + mTextLabel.getWidth() / 2 - mSpeedometer.getWidth() / 2, mUiStage.getHeight() - 2.5f * mSpeedometer.getHeight());
		mSpeedometer.setColor(1, 1, 1, 0);
		mSpeedometer.reset();
		mChooseControlsScreen.reset();
		mFullscreenTextLabel.setAlignment(Align.center);
		mFullscreenTextLabel.setText("");
		mHintTextLabel.setText("");
		mHintTextLabel.setFontScale(0.7f * mSkin.getFontScale());
		mHintTextLabel.setAlignment(Align.center, Align.center);
		mHintTextLabel.setX(mUiStage.getWidth() / 2 - mHintTextLabel.getWidth() / 2);
		mHintTextLabel.setY(mUiStage.getHeight() / 2 - mHintTextLabel.getHeight() / 2);
		mHintTextLabel.setAlignment(Align.center);
		// The spotlight starts a quarter of the width left of centre and fades out; its act() then
		// eases it toward the player.
		mSpotlight.setPosition(mUiStage.getWidth() / 2 - mUiStage.getWidth() / 4, mUiStage.getHeight() / 2);
		mSpotlight.addAction(Actions.fadeOut(0.15f));
		// Starting camera distance; ZoomCameraAction later tweens it.
		mCameraController.setPosition(12, 0);
		mScriptReader.reset();
		mInhibitJumping = false;
		// The skip button and video link flags start off until script entries turn them on.
		mShowSkipButton = false;
		mShowVideoLinkButton = false;
	}

	/**
	 * Builds a table with one button and parks it just below the bottom-left corner; after a 2 s
	 * delay it slides up by its own height over 0.15 s.
	 */
	private void showVideoLink() {
		mVideoLinkTable = new Table();
		mVideoLinkTable.pad(mDisplayDensity * 16).defaults()
			.expandX()
			.space(mDisplayDensity * 8)
			.spaceRight(mDisplayDensity * 16);
		mUiStage.addActor(mVideoLinkTable);

		TextButton videoButton = new TextButton(I18N.__("skipLevelButton"), mSkin);
		videoButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Only the first pointer, or a mouse, opens the video; the event is marked handled
				// so the stage touch listeners skip it.
				if (event.getPointer() <= 0) {
					event.handle();

					App.openVideoTutorial();
				}
			}
		});
		mSkin.decorateButton(videoButton);
		videoButton.getLabel().setFontScale(0.7f * mSkin.getFontScale());
		videoButton.setSize(
			videoButton.getPrefWidth(),
			videoButton.getPrefHeight());
		mVideoLinkTable.add(videoButton).center();
		mVideoLinkTable.setWidth(mVideoLinkTable.getPrefWidth());
		mVideoLinkTable.setHeight(mVideoLinkTable.getPrefHeight());
		mVideoLinkTable.setX(0);
		mVideoLinkTable.setY(-mVideoLinkTable.getHeight());
		mVideoLinkTable.addAction(
			Actions.sequence(
				Actions.delay(2), Actions.moveBy(
					0, mVideoLinkTable.getHeight(), 0.15f, Interpolation.pow2)));
	}

	/**
	 * Slides the table down out of view and removes it; does nothing when no table is shown.
	 */
	private void hideVideoLink() {
		if (mVideoLinkTable != null) {
			mVideoLinkTable.clearActions();
			mVideoLinkTable.addAction(
				Actions.sequence(
					Actions.moveBy(
						0, -mVideoLinkTable.getHeight(), 0.15f, Interpolation.pow2),
						Actions.removeActor()));
			// Clearing the field at once lets ScriptReader.act create a new table on the next
			// unpaused frame while the old one is still sliding out.
			mVideoLinkTable = null;
		}
	}

}
