/*
 * Builds a full-screen overlay table. The overlay fades in after half a second and shows an
 * animated SpinnerThing, a progress bar that appears on the first progress value, a wrapped label
 * with the last lines of a server log, and an optional back button. When the offline preference is
 * off, a timer task hands a log fetch to a BackgroundWorker; each successful read posts the text
 * to the render thread, which then schedules the next fetch. showImage swaps centred images with a
 * fade, hiding the spinner and the status label, and showText places that label relative to the
 * image or the stage. close() fades everything out, unhooks the stage touch listener and disposes
 * the SpinnerThing and ProgressBar once the table leaves the stage.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.BackgroundWorker;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.Loader;

import java.io.IOException;
import java.io.InputStream;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class Spinner extends Table {

	/**
	 * Told at most once when the user backs out, because close() clears the listener, so no call
	 * follows a close.
	 */
	public interface Listener {
		void canceled();
	}

	private final boolean mLogEnabled = true;
	private Stage mStage;
	private GameSkin mSkin;
	private Listener mListener;

	Timer mLogTimer;
	private BackgroundWorker mUpdateWorker;
	private Timer.Task mLogUpdaterTask;

	float mDisplayDensity;
	Button mBackButton;
	InputListener mInputListener;
	SpinnerThing mSpinnerThing;
	ProgressBar mProgressBar;
	Image mImage, mExtraImage;
	Label mLabel;

	/**
	 * Seconds that both the table and the SpinnerThing wait at zero alpha before their 0.15 s
	 * fade-in.
	 */
	private static final float SPINNER_DELAY = 0.5f;

	public Spinner(final Stage stage, GameSkin skin, Listener listener) {
		this(stage, skin, null, listener);
	}

	public Spinner(final Stage stage, final GameSkin skin, String text, Listener listener) {
		mStage = stage;
		mSkin = skin;
		mListener = listener;

		mDisplayDensity = Gdx.graphics.getDensity();

		// Tablets get a default cell padding of 24 dp on top of the per-cell padding set below.
		if (PlatformUtil.getInstance().isTabletDevice())
			defaults().pad(24 * mDisplayDensity);

		setFillParent(true);
		row();

		mSpinnerThing = new SpinnerThing();
		mSpinnerThing.addAction(sequence(alpha(0), delay(SPINNER_DELAY), fadeIn(0.15f)));
		Cell c = add(mSpinnerThing).pad(16 * Gdx.graphics.getDensity());
		if (PlatformUtil.getInstance().isTabletDevice())
			c.padTop(24 * Gdx.graphics.getDensity());

		row();
		mProgressBar = new ProgressBar();
		mProgressBar.getColor().a = 0;
		add(mProgressBar).pad(16 * Gdx.graphics.getDensity());

		// The status label is not put in a cell; showText later adds it as a free child and
		// positions it by hand.
		mLabel = new Label(text == null ? "" : text, skin);
		mLabel.setAlignment(Align.center);

		final Label serverLogLabel = new Label("", skin);
		serverLogLabel.setAlignment(Align.left, Align.left);
		serverLogLabel.setFontScale(0.4f * mSkin.getFontScale());
		serverLogLabel.setWrap(true);
		// Wrapping needs a width, and the stage width is used because layout has not run yet.
		serverLogLabel.setWidth(stage.getWidth());
		row();
		add(serverLogLabel).left().expandX().pad(8 * Gdx.graphics.getDensity());

		mUpdateWorker = new BackgroundWorker();
		mLogUpdaterTask = new Timer.Task() {

			// Reused by every run of this task, and the log is read in 4096-byte chunks.
			byte[] mBuffer = new byte[4096];

			@Override
			public void run() {
				mUpdateWorker.run(new Runnable() {
					@Override
					public void run() {
						Loader.loadBinary(Game.BASE_URL + "/api/tiptap/log", new Loader.BinaryParser() {
							@Override
							public void parse(InputStream in) throws IOException {
								// Once the spinner has left the stage, the response is dropped and
								// no next fetch is scheduled, so polling ends with the overlay.
								if (getStage() == null) return;

								String log = "";
								while (true) {
									int bytesRead = in.read(mBuffer);
									if (bytesRead <= 0) break;
									// Each chunk is decoded on its own with the platform default
									// charset.
									log += new String(mBuffer, 0, bytesRead);
								}

								// Keep only the last 10 lines
								int i = log.length() - 1;
								int lines = 0;
								// Scans backwards until ten newlines are counted; i has already
								// stepped past the tenth one, so substring(i + 1) starts at that
								// newline. Example: eleven lines joined by ten newlines yield that
								// newline followed by the last ten lines. With fewer than ten
								// newlines, i ends at -1 and the whole log is kept.
								while (i >= 0 && lines < 10) {
									if (log.charAt(i--) == '\n')
										++lines;
								}
								final String trimmedLog = log.substring(i + 1);

								// The label text is changed only on the render thread, and the
								// next fetch is queued from there, half a second after the display
								// update.
								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run() {
										serverLogLabel.setText(trimmedLog);
										mLogTimer.scheduleTask(mLogUpdaterTask, 0.5f);
									}
								});
							}

							// Neither a not-modified nor a failed response reschedules the task,
							// so either one stops the polling.
							@Override
							public void notModified() {
							}

							@Override
							public void failed() {
							}
						});
					}
				});
			}
		};

		// The preference defaults to true, so the log is polled only when offline is explicitly
		// false. mLogTimer exists only in that case, and it is also the only case in which the
		// task runs and reschedules itself.
		if (!App.getPreferences().getBoolean("offline", true)) {
			mLogTimer = new Timer();
			mLogTimer.postTask(mLogUpdaterTask);
		}

		// Back button
		if (mListener != null) {
			mBackButton = mSkin.createBackButton(2.0f, new Runnable() {
				@Override
				public void run() {
					onCanceled();
				}
			});
			addActor(mBackButton);
		}

		// The whole table starts transparent and follows the same delayed fade as the
		// SpinnerThing.
		setColor(1, 1, 1, 0);
		addAction(sequence(alpha(0), delay(SPINNER_DELAY), fadeIn(0.15f)));
	}

	/**
	 * canceled() runs before close(), while the overlay is still on the stage.
	 */
	private void onCanceled() {
		if (mListener != null) {
			Listener listener = mListener;
			mListener = null;
			listener.canceled();
		}
		close();
	}

	/**
	 * Dropping the listener first means a later back press cannot report a cancel. The stage touch
	 * listener is removed because the stage outlives this overlay. A closed spinner is not shown
	 * again: its shape renderers are freed once it has left the stage.
	 */
	public void close() {
		mListener = null;

		// The back button slides 64 dp to the left as it fades out over 0.15 s, then removes
		// itself.
		if (mBackButton != null)
			mBackButton.addAction(sequence(
					parallel(fadeOut(0.15f), Actions.moveBy(-64f * mDisplayDensity, 0, 0.15f)),
					Actions.removeActor()));

		// The status label leaves at once rather than fading.
		if (mLabel != null) {
			removeActor(mLabel);
		}

		// Taken off the stage and freed after its fade, once: an action after removeActor() would
		// never run, as a removed actor is no longer acted.
		addAction(sequence(fadeOut(0.15f), run(new Runnable() {
			@Override
			public void run() {
				// remove() returns false if the table was already detached, and in that case
				// nothing is disposed.
				if (remove()) {
					mSpinnerThing.dispose();
					mProgressBar.dispose();
				}
			}
		})));
		// The SpinnerThing fades with the table, so its radius shrinks to zero as its alpha drops,
		// and then it detaches itself.
		mSpinnerThing.addAction(sequence(fadeOut(0.15f), Actions.removeActor()));

		if (mInputListener != null) {
			mStage.removeListener(mInputListener);
			mInputListener = null;
		}
	}

	public void setText(CharSequence text) {
		setText(text, 1);
	}

	public void setText(final CharSequence text, final float scale) {
		// The label is hidden and the new text is applied on its next act
		if (!mLabel.textEquals(text)) {
			// Text equal to the current text is skipped, which leaves the label as it is. Clearing
			// drops any earlier queued text change and any running fade, so only the latest text
			// is applied. The label then stays hidden until showText or showImage with a null
			// region sets it visible.
			mLabel.clearActions();
			mLabel.setVisible(false);
			mLabel.addAction(run(new Runnable() {
				@Override
				public void run() {
					mLabel.setFontScale(scale);
					mLabel.setText(text);
				}
			}));
		}
	}

	/**
	 * The fade-in starts only when alpha is exactly 0, that is, before the first call or after
	 * clearProgress has finished fading; calls made mid-fade just update the value.
	 */
	public void setProgress(float progress) {
		if (mProgressBar.getColor().a == 0)
			mProgressBar.addAction(fadeIn(0.15f));
		mProgressBar.setProgress(progress);
	}

	/**
	 * The progress value is kept; only the bar's alpha goes to 0 over 0.15 s.
	 */
	public void clearProgress() {
		mProgressBar.addAction(fadeOut(0.15f));
	}

	public void showImage(final TextureRegion region, final TextureRegion extraRegion, final String text, final float textScale, final int alignment, final float sizeFactor, final float offset_y) {
		// With an image already shown, the old one fades for 0.5 s and then this method runs again
		// with the same arguments. mImage is null by then, so the second pass builds the new
		// image. The extra image and the label fade at the same time.
		if (mImage != null) {
			mImage.addAction(sequence(fadeOut(0.5f), run(new Runnable() {
				@Override
				public void run() {
					Image oldImage = mImage;
					mImage = null;
					oldImage.remove();
					showImage(region, extraRegion, text, textScale, alignment, sizeFactor, offset_y);
				}
			})));
			if (mExtraImage != null) {
				mExtraImage.addAction(sequence(fadeOut(0.5f), Actions.removeActor()));
				mExtraImage = null;
			}
			hideText();
			return;
		}

		// A null region with no current image brings back the status label and the SpinnerThing
		// instead.
		if (region == null) {
			mLabel.setVisible(true);
			mSpinnerThing.setVisible(true);
			return;
		}

		mLabel.setVisible(false);
		mSpinnerThing.setVisible(false);

		Image image = new Image(region);
		// Scaled so the image spans sizeFactor of the stage width: a stage width of 1000, a
		// sizeFactor of 0.5 and a preferred width of 250 give a scale of 2 and an image 500 wide.
		// offset_y is multiplied by the same scale before it shifts the image from the stage
		// centre.
		final float scale = (mStage.getWidth() * sizeFactor) / image.getPrefWidth();
		image.setScaling(Scaling.fit);
		image.setColor(1, 1, 1, 0);
		image.addAction(fadeIn(0.5f));
		image.setSize(image.getPrefWidth() * scale, image.getPrefHeight() * scale);
		image.setPosition(mStage.getWidth() / 2 - image.getWidth() / 2, mStage.getHeight() / 2 - image.getHeight() / 2 + offset_y * scale);

		addActor(image);
		image.layout();

		mImage = image;
		// Sent behind the other children, so the label and the spinner draw over it.
		mImage.toBack();
		if (extraRegion != null) {
			Image extraImage = new Image(extraRegion);
			addActor(extraImage);
			// The extra image is scaled by the drawn image width over the region's pixel width and
			// placed 28 scaled units to the right of the image.
			float extraScale = image.getWidth() / region.getRegionWidth();
			extraImage.setSize(extraImage.getWidth() * extraScale, extraImage.getHeight() * extraScale);
			extraImage.setPosition(image.getX() + image.getWidth() + 28 * scale, image.getY() + extraImage.getHeight());
			// After a 0.5 s fade-in, it blinks forever on a 0.6 s cycle: 0.1 s out, 0.2 s hidden,
			// 0.1 s in, 0.2 s shown.
			extraImage.addAction(
					sequence(
							fadeIn(0.5f),
							forever(sequence(
									fadeOut(0.1f),
									delay(0.2f),
									fadeIn(0.1f),
									delay(0.2f)
							)))
			);
			// Setting alpha to 0 after adding the action still works, because fadeIn captures its
			// start alpha on its first act.
			extraImage.setColor(1, 1, 1, 0);
			mExtraImage = extraImage;
		}

		// setText hides the label when the text changed, which lets showText run its positioning.
		if (text != null) {
			setText(text, textScale);
			showText(alignment);
		}
	}

	public void showSmallSpinnerThing() {
		// Acts only while the SpinnerThing is hidden, as it is after showImage. Removing and
		// re-adding it drops its table cell, so layout no longer overrides the size and position
		// set here.
		if (!mSpinnerThing.isVisible()) {
			removeActor(mSpinnerThing);
			addActor(mSpinnerThing);

			mSpinnerThing.setColor(1, 1, 1, 0);
			mSpinnerThing.setSize(30.0f * mDisplayDensity, 30.0f * mDisplayDensity);
			// Placed at the bottom right: at density 2 it is 60 units square, at x = stage width -
			// 120 and y = 30.
			mSpinnerThing.setPosition(mStage.getWidth() - 2.0f * mSpinnerThing.getWidth(), mSpinnerThing.getHeight() / 2.0f);
			mSpinnerThing.setVisible(true);
			mSpinnerThing.addAction(fadeIn(0.15f));
		}
	}

	public void showText(final int alignment){
		// Skipped while the label is visible; setText is what hides it.
		if (!mLabel.isVisible()) {
			mLabel.setColor(1, 1, 1, 0);
			// Positioning runs as an action queued after setText's own run action, so the new text
			// is already set when its size is measured.
			mLabel.addAction(parallel(run(new Runnable() {
				@Override
				public void run() {
					mLabel.setSize(mLabel.getMinWidth(), mLabel.getMinHeight());
					// bottomRight and topLeft place the label against mImage, so an image must be
					// showing; both then drift right by a fifteenth of the image width over 4 s.
					// The default branch centres the label a fifth of the stage height above the
					// bottom, and top mirrors that y from the top edge.
					if (alignment == Align.bottomRight) {
						mLabel.setPosition(mImage.getWidth() + mImage.getX() - mLabel.getPrefWidth() - mImage.getWidth() / 15, mImage.getY() + mImage.getPrefHeight() / 3 - mLabel.getPrefHeight() - 4 * mDisplayDensity);
						mLabel.addAction(Actions.moveBy(mImage.getWidth() / 15f, 0, 4f));
					} else if (alignment == Align.topLeft) {
						mLabel.setPosition(mImage.getX(), mImage.getY() + mImage.getHeight() + 4 * mDisplayDensity);
						mLabel.addAction(Actions.moveBy(mImage.getWidth() / 15f, 0, 4f));
					} else if (alignment == Align.top) {
						mLabel.setPosition(mStage.getWidth() / 2 - mLabel.getPrefWidth() / 2, mStage.getHeight() - (mStage.getHeight() / 5 - mLabel.getHeight() / 2));
					}  else {
						mLabel.setPosition(mStage.getWidth() / 2 - mLabel.getPrefWidth() / 2, mStage.getHeight() / 5 - mLabel.getHeight() / 2);
					}
				}
			}),fadeIn(0.5f)));

			if (!mLabel.hasParent())
				addActor(mLabel);
			mLabel.setVisible(true);
		}
	}

	/**
	 * Clears pending text changes and lowers only alpha. The visible flag stays set, so showText
	 * does nothing until setText hides the label again.
	 */
	public void hideText(){
		mLabel.clearActions();
		mLabel.addAction(fadeOut(0.5f));
	}

	/**
	 * Clearing the image's actions drops showImage's queued fade-out and replacement, so the
	 * pending image never appears; it also stops any fade-in in progress.
	 */
	public void cancelImageChange(){
		if(mImage != null){
			mImage.clearActions();
		}
	}

	public void showSmallSpinnerThingOnTouch() {
		// The listener is added only once and returns true, so the stage keeps the touch; close()
		// removes it.
		if (mInputListener == null) {
			mInputListener = new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					showSmallSpinnerThing();
					return true;
				}
			};
			mStage.addListener(mInputListener);
		}
	}
}
