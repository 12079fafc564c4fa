/*
 * Builds a game-over overlay on the UI stage, all in the constructor. It dims the shared fader to
 * half alpha and shows a randomly picked localized message in a wrapped, centred label. It also
 * adds a Retry button and a second button that goes to the next level, skips the level or exits
 * it. Each element starts invisible and 64 density-scaled units off its place, then fades and
 * slides in over 0.15 seconds. A first-pointer click on a button strips that button's listeners
 * and calls one Listener method. close() animates the elements out, removes them once faded and
 * fades the fader; it nulls its fields, so a second call only repeats the fader fade.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.Random;

/** UI elements that fade in over the level when the game is over. */
public class GameOverScreen {
    private GameSkin mSkin;
    private Stage mUiStage;
    private Listener mListener;
    private Label mStatusLabel;
    private TextButton mNextLevelButton;
    private TextButton mRetryButton;
    Random mRandom = new Random();
    /**
     * Scales every slide distance, so a 64-unit slide on a density-2 display moves 128 stage
     * units.
     */
    float mDisplayDensity;
    /**
     * Also decides whether the skip hint is appended to the message.
     */
    public final boolean canSkipLevel;

    public GameOverScreen(Stage uiStage, GameSkin skin, boolean canGoToNextLevel,
            boolean canSkipLevel, Listener listener) {
        mUiStage = uiStage;
        mDisplayDensity = Gdx.graphics.getDensity();

        mSkin = skin;
        mListener = listener;
        this.canSkipLevel = canSkipLevel;

        // close() later fades the fader back out over the same 0.15 seconds.
        mSkin.fader().addAction(Actions.alpha(0.5f, 0.15f));
        String[] messages = {I18N.__("gameOver1"), I18N.__("gameOver2"), I18N.__("gameOver3"),
                I18N.__("gameOver4")};
        // With four messages, nextInt(4) picks an index from 0 to 3.
        String text = messages[mRandom.nextInt(messages.length)];
        // The hint is appended whenever skipping is allowed, even if canGoToNextLevel makes the
        // second button a next-level button.
        if (canSkipLevel) {
            text = text + " " + I18N.__("skipLevelText");
        }
        setStatusText(text);

        // "Retry" button.
        mRetryButton = createRetryButton();
        // The button is placed by hand, not by a table, so it needs an explicit size.
        mRetryButton.setSize(mRetryButton.getPrefWidth(), mRetryButton.getPrefHeight());
        // Centres the button on the quarter-width mark; on an 800-wide stage a 120-wide button
        // gets x = 200 - 60 = 140, and its y is a sixth of the stage height.
        mRetryButton.setPosition(mUiStage.getWidth() / 4f - mRetryButton.getWidth() / 2,
                mUiStage.getHeight() / 6f);
        // Instantly hides the button and drops it 64 units, then fades it in while it rises back,
        // so it ends where setPosition put it.
        mRetryButton.addAction(Actions.sequence(Actions.alpha(0),
                Actions.moveBy(0, -64f * mDisplayDensity), Actions.parallel(Actions.fadeIn(.15f),
                Actions.moveBy(0, 64f * mDisplayDensity, .15f))));
        mUiStage.addActor(mRetryButton);
        // Keyboard input goes to Retry, not to the other button.
        mUiStage.setKeyboardFocus(mRetryButton);

        // "Next Level", "Skip Level" or "Exit Level" button.
        if (canGoToNextLevel) {
            mNextLevelButton = createNextLevelButton();
        } else if (canSkipLevel) {
            mNextLevelButton = createSkipLevelButton();
        } else {
            mNextLevelButton = createExitButton();
        }
        if (mNextLevelButton != null) {
            mNextLevelButton.setSize(mNextLevelButton.getPrefWidth(), mNextLevelButton.getPrefHeight());
            // Mirrors the Retry button at the three-quarter mark, at the same height, centred by
            // half of its own width.
            mNextLevelButton.setPosition(mUiStage.getWidth() / 2 + mUiStage.getWidth() / 4 -
                    mNextLevelButton.getWidth() / 2, mUiStage.getHeight() / 6f);
            mNextLevelButton.addAction(Actions.sequence(Actions.alpha(0),
                    Actions.moveBy(0, -64f * mDisplayDensity), Actions.parallel(Actions.fadeIn(.15f),
                    Actions.moveBy(0, 64f * mDisplayDensity, .15f))));
            mUiStage.addActor(mNextLevelButton);
        }
    }

    private TextButton createRetryButton() {
        final TextButton button = new TextButton(I18N.__("retry"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) {
                    return; // ignore clicks from other pointers
                }
                // Removes every listener on the button, including any that decorateButton added,
                // so further taps before close() runs cannot call restartGame again.
                button.clearListeners();
                mListener.restartGame();
            }
        });
        mSkin.decorateButton(button);
        return button;
    }

    /**
     * Same click handling as Retry, but it reports goToNextLevel.
     */
    private TextButton createNextLevelButton() {
        final TextButton button = new TextButton(I18N.__("nextLevel"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) {
                    return; // ignore clicks from other pointers
                }
                button.clearListeners();
                mListener.goToNextLevel();
            }
        });
        mSkin.decorateButton(button);
        return button;
    }

    /**
     * Same click handling as Retry, but it reports skipLevel.
     */
    private TextButton createSkipLevelButton() {
        final TextButton button = new TextButton(I18N.__("skipLevelButton"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) {
                    return; // ignore clicks from other pointers
                }
                button.clearListeners();
                mListener.skipLevel();
            }
        });
        mSkin.decorateButton(button);
        return button;
    }

    /**
     * Same click handling as Retry, but it reports exitLevel.
     */
    private TextButton createExitButton() {
        final TextButton button = new TextButton(I18N.__("exitLevel"), mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) {
                    return; // ignore clicks from other pointers
                }
                button.clearListeners();
                mListener.exitLevel();
            }
        });
        mSkin.decorateButton(button);
        return button;
    }

    /**
     * The label wraps at 70% of the stage width and is centred on the stage; unlike the buttons,
     * it starts 64 units above its place and slides down.
     */
    private void setStatusText(String text) {
        mStatusLabel = new Label(text, mSkin);
        mStatusLabel.setAlignment(Align.center, Align.center);
        mStatusLabel.setWrap(true);
        mStatusLabel.setWidth(0.7f * mUiStage.getWidth());
        mStatusLabel.setX(mUiStage.getWidth() / 2 - mStatusLabel.getWidth() / 2);
        mStatusLabel.setY(mUiStage.getHeight() / 2 - mStatusLabel.getHeight() / 2);
        mUiStage.addActor(mStatusLabel);
        mStatusLabel.addAction(Actions.sequence(Actions.alpha(0),
                Actions.moveBy(0, 64f * mDisplayDensity), Actions.parallel(Actions.fadeIn(.15f),
                Actions.moveBy(0, -64f * mDisplayDensity, .15f))));
    }

    /**
     * Buttons slide down and the label slides up as they fade; removeActor takes each one off the
     * stage only after its fade ends.
     */
    public void close() {
        mSkin.fader().addAction(Actions.fadeOut(0.15f));
        if (mNextLevelButton != null) {
            mNextLevelButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(.15f),
                    Actions.moveBy(0, -64f * mDisplayDensity, .15f)), Actions.removeActor()));
            mNextLevelButton = null;
        }
        if (mRetryButton != null) {
            mRetryButton.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(.15f),
                    Actions.moveBy(0, -64f * mDisplayDensity, .15f)), Actions.removeActor()));
            mRetryButton = null;
        }
        if (mStatusLabel != null) {
            mStatusLabel.addAction(Actions.sequence(Actions.parallel(Actions.fadeOut(.15f),
                    Actions.moveBy(0, 64f * mDisplayDensity, .15f)), Actions.removeActor()));
            mStatusLabel = null;
        }
    }

    /**
     * Each button's callback fires at most once, because its listeners are cleared on the first
     * click.
     */
    public static interface Listener {
        void goToNextLevel();
        void skipLevel();
        void exitLevel();
        void restartGame();
    }
}
