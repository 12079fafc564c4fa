package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

/** Encapsulates logic to throw a dialog on the screen with a text message and a button to dismiss. */
public class MessageDialog extends Table {
    private Stage mStage;
    private GameSkin mSkin;
    private Listener mListener;
    float mDisplayDensity;
    ScrollPane mScrollPane;
    Image mImage;
    Label mLabel;
    float mPrevFaderAlpha;
    int mSecondaryButtonCount;
    InputListener mInputListener;

    public interface Listener {
        public void acknowledged();
    }

    /**
     * Uses a fader alpha of 0.5 behind the dialog.
     */
    public MessageDialog(Stage stage, final GameSkin skin, String message,
            String okButtonText, Listener listener) {
        this(stage, skin, message, okButtonText, 0.5f, listener);
    }

    /**
     * The dialog is added to the stage and fades in as soon as it is constructed.
     * faderColorPercentage is the alpha the skin fader animates to, and close() returns the fader
     * to its earlier alpha.
     */
    public MessageDialog(Stage stage, final GameSkin skin, String message,
            String okButtonText, float faderColorPercentage, Listener listener) {
        // Initialize more or less.
        mStage = stage;
        mSkin = skin;
        mListener = listener;
        mDisplayDensity = Gdx.graphics.getDensity();
        // The table is wrapped in a scroll pane that fills the stage, so content taller than the
        // stage can still be scrolled.
        mScrollPane = new ScrollPane(this);
        mScrollPane.setFillParent(true);
        // Key events fire at the scroll pane and bubble up to the stage root, where mInputListener
        // handles BACK and ESCAPE.
        stage.setKeyboardFocus(mScrollPane);

        // Make a fake button covering the background so clicks don't go
        // through.
        Button fakeButton = new TextButton("", mSkin);
        // Added with addActor rather than add(), so the table layout does not move or resize this
        // stage-sized button.
        fakeButton.setSize(mStage.getWidth(), mStage.getHeight());
        addActor(fakeButton);
        row();

        // Add message to the center.
        mImage = new Image();
        // Starts as an empty cell; addImage() fills and sizes it later.
        add(mImage);
        mLabel = new Label(message, skin);
        mLabel.setAlignment(Align.center);
        mLabel.setWrap(true);
        // Example: at density 2 the label is 800 px wide and at least 70% of the stage height
        // tall.
        add(mLabel).center().
                width(400 * mDisplayDensity).
                minHeight(mStage.getHeight() * 0.7f);

        // Add Ok button to bottom.
        row().expandY().bottom().padBottom(32 * mDisplayDensity);
        // The empty cell sits under the image column, so the Ok button lines up under the label.
        add();
        final TextButton button = new TextButton(okButtonText, skin);
        mSkin.decorateButton(button);
        // Manually size the button from its preferred size.
        button.setSize(button.getPrefWidth(), button.getPrefHeight());
        add(button).bottom();

        // If the height of the contents is bigger than the screen height, scale font down.
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                if (getPrefHeight() > mStage.getHeight()) {
                    mLabel.setFontScale(0.8f * mSkin.getFontScale());
                }
            }
        });

        // When button is clicked, fade out the dialog and call the listener.
        button.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Accepts only pointer 0 or below, so extra touches on a multi-touch screen are
                // ignored.
                if (event.getPointer() <= 0 /* ignore other pointers but left */) {
                    // Without this, a second click during the 0.15 s fade-out would call
                    // acknowledged() again.
                    button.clearListeners();  // Prevent clicking the button again.
                    close();
                    // Back, or a secondary button, may have closed the dialog already.
                    if (mListener != null) {
                        mListener.acknowledged();
                        mListener = null;
                    }
                }
            }
        });

        // Fade in.
        if (mSkin.fader().getActions().size > 0) {
            // If there's an action that is fading, make sure we end up with
            // a non transparent fader.
            mPrevFaderAlpha = 0;
        } else {
            // Save where the fader is right now, so we return to this value after Ok.
            mPrevFaderAlpha = mSkin.fader().getColor().a;
        }
        // Stops any fade already running, so it cannot fight the new one.
        mSkin.fader().clearActions();
        mSkin.fader().addAction(Actions.alpha(faderColorPercentage, 0.15f));
        // The dialog starts fully transparent and fades in over the same 0.15 s as the fader.
        addAction(Actions.sequence(
                Actions.alpha(0.0f),
                Actions.fadeIn(0.15f)));
        mStage.addActor(mScrollPane);

        mInputListener = new InputListener() {
            public boolean keyDown(InputEvent event, int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    close();
                    // Clearing the listener makes a second key press unable to acknowledge twice.
                    if (mListener != null) {
                        mListener.acknowledged();
                        mListener = null;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
        mStage.addListener(mInputListener);
    }

    /**
     * Each secondary button is added to the bottom row, to the right of the earlier buttons.
     */
    public void addSecondaryButton(String text, final Runnable callback) {
        final TextButton secondaryButton = new TextButton(text, mSkin);
        mSkin.decorateButton(secondaryButton);
        // Manually size the button from its preferred size.
        secondaryButton.setSize(secondaryButton.getPrefWidth(), secondaryButton.getPrefHeight());
        add(secondaryButton).bottom();

        // When button is clicked, fade out the dialog and run the callback.
        secondaryButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() <= 0 /* ignore other pointers but left */) {
                    secondaryButton.clearListeners();
                    close();
                    // One action per dialog: none after Back or another button, and Ok during
                    // the fade-out acknowledges nothing.
                    if (mListener != null) {
                        mListener = null;
                        callback.run();
                    }
                }
            }
        });
        // Widens the label to span the extra bottom-row cell. Example: after the first secondary
        // button the bottom row has three cells, so the label takes colspan 2 next to the image.
        getCell(mLabel).colspan(++mSecondaryButtonCount + 1);
    }

    /**
     * Sizes the image cell to the drawable's preferred size and lays the table out again straight
     * away.
     */
    public void addImage(Drawable tex) {
        mImage.setDrawable(tex);
        mImage.invalidateHierarchy();
        getCell(mImage).width(mImage.getPrefWidth());
        getCell(mImage).height(mImage.getPrefHeight());
        layout();
    }

    /** Closes this dialog, restoring the fader (if any) to its previous state. */
    public void close() {
        // The scroll pane, and the dialog inside it, is removed only after the 0.15 s fade-out.
        // This method does not call the listener.
        mScrollPane.addAction(Actions.sequence(
                Actions.fadeOut(0.15f),
                Actions.removeActor()));
        mSkin.fader().addAction(Actions.alpha(mPrevFaderAlpha, 0.15f));
        mStage.removeListener(mInputListener);
    }
}
