/*
 * Shows a credits screen that scrolls upward on its own over a dimmed background. The constructor
 * builds a tall table of centred labels, with empty cells above and below, and places it in a
 * scroll pane. It also dims the skin's fader and adds a letterbox overlay, a back button and an
 * AutoScroller actor that moves the pane every frame. The Back key, the Escape key and the back
 * button each call close() and then send canceled() once, clearing the listener afterwards.
 */
package com.zallalia.fastlikeafox.ui;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.resources.I18N;

public class AboutMenu {
    /**
     * Callback for leaving the screen; canceled() arrives at most once because the reference is
     * nulled after the call.
     */
    public interface Listener {
        void canceled();
    }

    GameSkin mSkin;
    Table mAboutTable;
    Stage mStage;
    ScrollPane mScrollPane;
    /**
     * Screen density, multiplied into every padding, spacer and scroll speed so they keep the same
     * physical size across screens.
     */
    float mDisplayDensity;
    Listener mListener;
    InputListener mInputListener;
    Letterboxer mLetterBoxer;
    AutoScroller mAutoScroller;
    Button mBackButton;

    public AboutMenu(Stage stage, GameSkin skin, ShaderManager shaderManager, Listener listener) {
        mListener = listener;
        mSkin = skin;
        mAboutTable = new Table();
        mStage = stage;
        mScrollPane = new ScrollPane(mAboutTable);
        mDisplayDensity = Gdx.graphics.getDensity();

        // Outer padding is 16 density units, while defaults().pad(0f) leaves cells unpadded so
        // only row-level padTop calls separate sections.
        mAboutTable.pad(mDisplayDensity * 16).defaults().pad(0f);
        stage.addActor(mScrollPane);
        stage.setKeyboardFocus(mScrollPane);

        Image logoImage = mSkin.getLogoImage();
        // Scale that makes the logo half the stage width; an 800-wide stage and a 200-wide logo
        // give 400 / 200 = 2.
        float scale = ((mStage.getWidth() / 2) / logoImage.getPrefWidth());

        // The origin comes from the unscaled preferred size, because it is set before the drawable
        // sizes change below.
        logoImage.setOrigin(logoImage.getPrefWidth() / 2, logoImage.getPrefHeight() / 2);
        // Raising the drawable's minimum size is what enlarges the image, since an Image reports
        // that minimum as its preferred size; setWidth and setHeight below read the scaled values.
        logoImage.getDrawable().setMinWidth(logoImage.getPrefWidth() * scale);
        logoImage.getDrawable().setMinHeight(logoImage.getPrefHeight() * scale);
        logoImage.setWidth(logoImage.getPrefWidth());
        logoImage.setHeight(logoImage.getPrefHeight());

        // Empty space so the credits start below the visible area
        mAboutTable.add().height(mStage.getHeight());
        mAboutTable.row();

        mAboutTable.add(logoImage).pad(0f).center();
        mAboutTable.row();

        mAboutTable.add(getScaledLabel("a game by Example Studio", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Copyright (C) 2019", 0.75f)).center();
        // padTop on the new row puts a 16-density gap before the next credit section, and the same
        // pattern separates each group below.
        mAboutTable.row().padTop(mDisplayDensity * 16);

        mAboutTable.add(getScaledLabel("Alex Morgan", 1.25f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("programming", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("game design, graphics", 0.75f)).center();
        mAboutTable.row().padTop(mDisplayDensity * 16);

        mAboutTable.add(getScaledLabel("Jordan Lee", 1.25f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("game, level and character design, graphics", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("music and sounds", 0.75f)).center();
        mAboutTable.row().padTop(mDisplayDensity * 16);

        mAboutTable.add(getScaledLabel("Casey Brooks", 1.25f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("graphics, ui programming", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("game design", 0.75f)).center();
        mAboutTable.row().padTop(mDisplayDensity * 16);

        mAboutTable.add(getScaledLabel("Special Thanks", 1.25f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Robin Hale", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Drew Morgan", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Secret Character", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Friends and Families", 0.75f)).center();
        mAboutTable.row().padTop(mDisplayDensity * 16);

        mAboutTable.add(getScaledLabel("Made With", 1.25f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("libGDX 1.9.10", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Spine", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Box2D", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Inkscape", 0.75f)).center();
        mAboutTable.row().padTop(mDisplayDensity * 16);

        mAboutTable.add(getScaledLabel("Originally published by Example Publishing", 1.25f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Sam Carter", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Jamie Walsh", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Chris Dale", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Pat Quinn", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Max Ellis", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Kim Rowe", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Eli Hart", 0.75f)).center();
        mAboutTable.row();
        mAboutTable.add(getScaledLabel("Noel Grant", 0.75f)).center();
        mAboutTable.row();

        mAboutTable.add().height(mStage.getHeight() / 2f);
        mAboutTable.row();

        mAboutTable.add(getScaledLabel(I18N.__("thanksForPlaying"), 1.25f)).center();
        mAboutTable.row();

        mAboutTable.row();
        // At full scroll the pane shows the table's last stage-height, so this spacer leaves the
        // thanks label's lower edge 32 density units below the screen's middle; with height 720
        // and density 1 it rests 328 pixels above the bottom.
        mAboutTable.add().height(mStage.getHeight() / 2f - 32f * mDisplayDensity);
        mAboutTable.row();

        // Forces layout so the preferred size is known, then sizes the table to it; the scroll
        // pane below copies this width to centre itself.
        mAboutTable.layout();
        mAboutTable.setWidth(mAboutTable.getPrefWidth());
        mAboutTable.setHeight(mAboutTable.getPrefHeight());

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                // Returning true consumes the key so no other stage listener reacts to it as well.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    close();
                    if (mListener != null) {
                        mListener.canceled();
                        mListener = null;
                    }
                    return true;
                }
                return false;
            }
        };

        mStage.addListener(mInputListener);
        mScrollPane.setWidth(mAboutTable.getWidth());
        // The pane is one screen tall but its content is much taller, which gives it room to
        // scroll.
        mScrollPane.setHeight(mStage.getHeight());
        mScrollPane.setX(mStage.getWidth() / 2 - mScrollPane.getWidth() / 2);

        // Starts fully transparent so the 0.15 second fade-in never shows a frame at full opacity.
        mScrollPane.setColor(1,1,1,0);
        mScrollPane.addAction(fadeIn(0.15f));
        // Fades the skin's shared fader to half alpha to dim what lies behind the credits; close()
        // fades it back to zero.
        mSkin.fader().addAction(alpha(0.5f, 0.15f));
        mLetterBoxer = new Letterboxer(mStage);
        mStage.addActor(mLetterBoxer);
        mLetterBoxer.enable();

        mAutoScroller = new AutoScroller();
        mStage.addActor(mAutoScroller);

        mBackButton = skin.createBackButton(new Runnable() {
            @Override
            public void run() {
                close();
                if (mListener != null) {
                    mListener.canceled();
                    mListener = null;
                }
            }
        });
        mStage.addActor(mBackButton);
    }

    private Label getScaledLabel(String text, float scale) {
        Label label = new Label(text, mSkin);
        label.setFontScale(scale);
        label.setWidth(label.getPrefWidth());
        return label;
    }

    /**
     * Fades the scroll pane and back button over 0.15 seconds, after which they remove themselves,
     * and returns the fader to zero alpha. It also detaches the key listener so later keys no
     * longer reach this menu. It does not notify the listener; the callers do.
     */
    private void close() {
        mScrollPane.addAction(sequence(
                parallel(
                        fadeOut(0.15f)
                ),
                Actions.removeActor()));
        mBackButton.addAction(sequence(
                parallel(
                        fadeOut(0.15f)
                ),
                Actions.removeActor()));
        mStage.removeListener(mInputListener);
        mSkin.fader().addAction(fadeOut(0.15f));
        mLetterBoxer.disable();
        // The letterbox overlay is closed only after the same 0.15 seconds the other fades take,
        // then removed from the stage.
        mLetterBoxer.addAction(
                sequence(
                        delay(0.15f),
                        run(new Runnable() {
                            @Override
                            public void run() {
                                mLetterBoxer.close();
                            }
                        }),
                        Actions.removeActor()));
        // Removed at once so no later frame pushes the scroll position while the pane fades out.
        mAutoScroller.remove();
    }

    /**
     * Moves the credits a little every frame, easing in from a standstill and yielding whenever
     * the user drags, flings or pans the pane.
     */
    class AutoScroller extends Actor {
        /**
         * Position this actor drives; it can grow past the end, because setScrollY clamps the
         * pane's scroll and not this value.
         */
        float mPosition;
        float mSpeed;

        @Override
        public void act(float delta) {
            // While the user moves the pane, follow its position and drop speed to zero, so
            // automatic scrolling resumes from there and accelerates again.
            if (mScrollPane.isDragging() || mScrollPane.isFlinging() || mScrollPane.isPanning()) {
                mPosition = mScrollPane.getScrollY();
                mSpeed = 0;
            } else {
                // Speed gains 5 density units per second until it reaches one unit per frame,
                // checked before adding so it may overshoot by a step; at 60 fps and density 1
                // that is 0.083 per frame, reaching 1 after about 12 frames.
                if (mSpeed < 1 * mDisplayDensity) {
                    mSpeed += 5 * delta * mDisplayDensity;
                }
                // The step is per frame, not scaled by delta, so the steady speed depends on the
                // frame rate.
                mPosition += mSpeed;
                mScrollPane.setScrollY(mPosition);
            }
        }
    }
}
