/*
 * Shows a scrollable, right-aligned list of two buttons that each open an external page, plus a
 * back button, and dims the skin's shared fader to half opacity behind them. Every way out (the
 * back or escape key, the back button, or picking an option) goes through close(), which strips
 * the option listeners, animates the pane and back button off and removes them, unregisters the
 * key listener and fades the fader out. The caller's completed() is then called, and the reference
 * is cleared so that only the first of these paths reports. Options slide in one after another,
 * with a delay that grows with each row added.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

public class LikeMenu {

    public interface Listener {
        void completed();
    }

    GameAssetManager mAssetManager;
    GameSkin mSkin;
    Stage mStage;
    Table mLikeTable;
    ScrollPane mScrollPane;
    /**
     * Starts at 1 and is incremented by addOption, so the entrance delays are staggered: the first
     * option waits 0.05 s and the second 0.10 s.
     */
    int mRowCount = 1;
    Preferences mPrefs;
    InputListener mInputListener;
    Listener mListener;
    float mDisplayDensity;
    Button mBackButton;

    public LikeMenu(final Stage stage, GameSkin skin, GameAssetManager assetManager, Listener listener) {

        mListener = listener;
        mSkin = skin;
        mLikeTable = new Table();
        mStage = stage;
        mPrefs = App.getPreferences();
        mAssetManager = assetManager;

        mScrollPane = new ScrollPane(mLikeTable);
        mScrollPane.setFillParent(true);

        mDisplayDensity = Gdx.graphics.getDensity();

        // Padding and spacing are multiplied by display density so the gaps keep the same physical
        // size across screens; at density 2 the table gets 32 px of padding.
        mLikeTable.pad(mDisplayDensity * 16f).defaults().expandX().space(8f * mDisplayDensity).spaceRight(mDisplayDensity * 16f);

        stage.addActor(mScrollPane);
        stage.setKeyboardFocus(mScrollPane);

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                boolean result = false;
                // BACK covers the Android back key and ESCAPE covers the desktop; returning true
                // marks the event as handled.
                if(keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    result = true;

                    close();
                    // The null check and the reset keep completed() from being called a second
                    // time by the back button or an option while the menu fades out.
                    if(mListener != null) {
                        mListener.completed();
                        mListener = null;
                    }
                }
                return result;
            }
        };

        mStage.addListener(mInputListener);

        addOption(I18N.__("likeFastLikeAFox"), new Runnable() { @Override public void run() {
            openPage("https://www.social.example/gamepage");
        }});

        addOption(I18N.__("likeZallaLia"), new Runnable() { @Override public void run() {
            openPage("https://www.social.example/studiopage");
        }});

        mBackButton = skin.createBackButton(new Runnable() { @Override public void run() {
            close();
            if(mListener != null) {
                mListener.completed();
                mListener = null;
            }
        }});
        mStage.addActor(mBackButton);

        // The fader goes to half alpha over 0.15 s; close() later fades it out fully.
        mSkin.fader().addAction(Actions.alpha(0.5f, 0.15f));
    }

    private void openPage(String url) {
        Gdx.net.openURI(url);
        close();
        // Cleared as on the other ways out, so the back button during the fade does not call
        // completed() again.
        if(mListener != null) {
            mListener.completed();
            mListener = null;
        }
    }

    private TextButton addOption(String title, final Runnable callback) {
        final TextButton button = new TextButton(title, mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only pointer 0 (the first touch or the mouse) triggers the callback, so a second
                // finger does not.
                if (event.getPointer() <=0) {
                    callback.run();
                }
            }
        });
        // MOVE is negative. The button starts transparent, waits its row's delay, jumps 64 density
        // units right, then fades in while sliding back left over 0.15 s; at density 1 the second
        // option waits 0.10 s and moves +64 then -64.
        float MOVE = -64f * mDisplayDensity;
        button.addAction(Actions.sequence(Actions.alpha(0f),
                Actions.delay(mRowCount * 0.05f),
                Actions.moveBy(-MOVE, 0f),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(MOVE, 0f, 0.15f))
        ));
        // Alpha is zeroed right away so the button stays hidden until its action begins fading it
        // in.
        button.setColor(1f, 1f, 1f, 0f);
        mSkin.decorateButton(button);

        mLikeTable.row().right();
        mLikeTable.add(button);
        mRowCount++;

        return button;
    }

    private void close() {

        // Clearing the listeners stops a tap during the fade-out from running an option callback
        // again.
        for (Actor button : mLikeTable.getChildren()) {
            button.clearListeners();
        }

        // The pane slides right and the back button slides left as they fade; removeActor detaches
        // each one only after its animation ends.
        mScrollPane.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy(64f * mDisplayDensity, 0f, 0.15f)
                ),
                Actions.removeActor()));

        mBackButton.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy(-64f * mDisplayDensity, 0f, 0.15f)
                ),
                Actions.removeActor()));

        // The key listener is removed at once so that pressing back during the fade does not reach
        // this menu.
        mStage.removeListener(mInputListener);

        mSkin.fader().addAction(Actions.fadeOut(0.15f));

    }

}
