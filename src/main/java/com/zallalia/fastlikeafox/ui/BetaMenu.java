/*
 * Shows an invitation to a players program, with a title, a subtitle and a join button in a
 * full-screen scroll pane over a dimmed fader. Each row slides in slightly after the one above it.
 * The text is Brazilian Portuguese when the stored "locale" preference is pt_BR and English
 * otherwise. The Back key, Escape key and back button report canceled() and the join button
 * reports joinBetaClicked(); each path runs close() first, then nulls the listener so only one
 * callback is sent.
 */
package com.zallalia.fastlikeafox.ui;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

public class BetaMenu {
    public interface Listener {
        void canceled();

        void joinBetaClicked();
    }

    GameSkin mSkin;
    Table mBetaTable;
    Stage mStage;
    ScrollPane mScrollPane;
    float mDisplayDensity;
    Listener mListener;
    InputListener mInputListener;
    Button mBackButton;
    /**
     * Starts at 1 and rises after each added row; animateActorIn multiplies it by 0.05 seconds, so
     * the title waits 0.05, the subtitle 0.10 and the join button 0.15.
     */
    int mRowCount = 1;
    ControllerListener mControllerListener;
    Preferences mPrefs;
    String mLang;
    boolean mIsBrazilPortuguese;

    public BetaMenu(Stage stage, GameSkin skin, Listener listener) {
        mListener = listener;
        mSkin = skin;
        mBetaTable = new Table();
        mStage = stage;
        mPrefs = App.getPreferences();
        mLang = mPrefs.getString("locale", null);
        // A missing preference gives null, which falls back to English.
        mIsBrazilPortuguese = mLang != null && mLang.equals("pt_BR");
        mScrollPane = new ScrollPane(mBetaTable);
        mScrollPane.setFillParent(true);
        mDisplayDensity = Gdx.graphics.getDensity();
        // Every cell expands horizontally, with 8 density units between cells and 16 on their
        // right.
        mBetaTable.pad(mDisplayDensity * 16).defaults().expandX().space(8 * mDisplayDensity).spaceRight(mDisplayDensity * 16f);
        stage.addActor(mScrollPane);
        stage.setKeyboardFocus(mScrollPane);

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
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
        mBetaTable.clear();
        createText();
        createButtons();
        mBetaTable.layout();
        mBetaTable.setWidth(mBetaTable.getPrefWidth());
        mBetaTable.setHeight(mBetaTable.getPrefHeight());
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

        // Without touch support the on-screen back button is hidden, and the Back and Escape keys
        // remain the way out.
        if (!PlatformUtil.getInstance().supportsTouch()) {
            mBackButton.setVisible(false);
        }

        // Drops any fade still running on the shared fader before dimming it to half alpha.
        mSkin.fader().clearActions();
        mSkin.fader().addAction(alpha(0.5f, 0.15f));
    }

    private void createText() {
        addScaledText(mIsBrazilPortuguese ? "examplestudio_ programa de jogadores" : "examplestudio_ players program", 1.25f, 0);
        addScaledText(mIsBrazilPortuguese ? "Seja um dos primeiros a jogar nosso novo jogo" : "Play our new upcoming game among the first!", 0.75f, 16 * mDisplayDensity);
    }

    private void addScaledText(String text, float scale, float padTop) {
        Label label = new Label(text, mSkin);
        label.setFontScale(scale);
        label.setWidth(label.getPrefWidth());
        animateActorIn(label);
        label.setPosition(mStage.getWidth() / 2 - label.getWidth() / 2, mStage.getHeight() / 4 - label.getHeight() / 2);
        mBetaTable.add(label).center().padTop(padTop);
        mBetaTable.row();
        mRowCount++;
    }

    private void createButtons() {
        createButton(mIsBrazilPortuguese ? "Participa tai Junte-se!" : "Join", new Runnable() {
            @Override
            public void run() {
                close();
                if (mListener != null) {
                    mListener.joinBetaClicked();
                    mListener = null;
                }
            }
        }, true, 32 * mDisplayDensity);
    }

    /**
     * Slides an actor in from the right: alpha drops to 0 at once and the row delay passes. Then
     * it jumps 64 density units right and fades in while moving back over 0.15 seconds.
     */
    private void animateActorIn(Actor actor) {
        float moveAmount = -64 * mDisplayDensity;
        actor.addAction(sequence(
                alpha(0),
                delay(mRowCount * 0.05f),
                moveBy(-moveAmount, 0),
                parallel(
                        fadeIn(0.15f),
                        moveBy(moveAmount, 0, 0.15f))));
        // Transparent from the start, so it is not drawn at full opacity before the action's first
        // step.
        actor.setColor(1,1,1,0);
    }

    private TextButton createButton(String text, final Runnable callback, boolean isJoinButton) {
        return createButton(text, callback, isJoinButton, 0);
    }

    private TextButton createButton(String text, final Runnable callback, boolean isJoinButton, float paddingTop) {
        final TextButton button = new TextButton(text, mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only pointer 0 or lower runs the callback, so a tap from a second finger is
                // ignored.
                if (event.getPointer() <= 0) {
                    callback.run();
                }
            }
        });
        animateActorIn(button);
        // The join button gets a 1.2 font scale, the skin's play-button style and 32 density units
        // of padding on each side.
        if (isJoinButton) {
            button.getLabel().setFontScale(1.2f);
            mSkin.decoratePlayButton(button);
            button.padRight(mDisplayDensity * 32f).padLeft(mDisplayDensity * 32f);
        } else {
            mSkin.decorateButton(button);
        }
        // The new centred row's top padding separates the button from the text above.
        mBetaTable.row().center().padTop(paddingTop);
        mBetaTable.add(button);
        mRowCount++;
        return button;
    }

    public void close() {
        // Stripping listeners from every table child first means a tap during the fade-out cannot
        // fire a button callback again.
        for (Actor a : mBetaTable.getChildren()) {
            a.clearListeners();
        }
        // The content fades while sliding 64 density units right, the back button while sliding
        // left, and each removes itself after 0.15 seconds.
        mScrollPane.addAction(sequence(
                parallel(
                        fadeOut(0.15f),
                        moveBy(64 * mDisplayDensity, 0, 0.15f)
                ),
                Actions.removeActor()));
        mBackButton.addAction(sequence(
                parallel(
                        fadeOut(0.15f),
                        moveBy(-64 * mDisplayDensity, 0, 0.15f)
                ),
                Actions.removeActor()));
        mStage.removeListener(mInputListener);

        // postRunnable defers the controller-listener removal to the application thread's next
        // frame, outside any callback in progress.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Controllers.removeListener(mControllerListener);
            }
        });

        // Returns the shared fader to zero alpha, undoing the dim from the constructor.
        mSkin.fader().addAction(fadeOut(0.15f));
    }
}
