/*
 * Builds and tears down a character selection overlay on a shared stage. Construction only starts
 * the work: the loader thread reads the unlocked list, then either reports the single character
 * directly or posts show to the render thread. show adds the row of buttons, a stage key listener
 * and a back button, and dims the skin's fader. Choosing and canceling both go through close,
 * which animates everything out and removes the key listener. The Listener is nulled after the
 * first report, so the overlay reports at most one outcome.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.ArrayList;

/**
 * Lets the player choose a character. The unlocked characters are read on the loader thread, as
 * App does, because that reads every scoreboard. With only one unlocked character no screen is
 * shown and that one is chosen at once (explicitChoice false), on the loader thread. Otherwise every
 * character is shown with its skeleton in a row; the locked ones are dark, carry a lock and cannot
 * be chosen.
 */
public class CharacterChooser {
    public interface Listener {
        void characterChosen(GameState.Character character, boolean explicitChoice);

        void canceled();
    }

    Stage mStage;
    GameSkin mSkin;
    GameState mGameState;
    /**
     * Nulled after the first chosen or canceled report; that null check is what makes repeat
     * clicks and back presses report nothing.
     */
    Listener mListener;
    /**
     * Null until show runs; close reads it without a check, so close needs show to have run first.
     */
    Table mCharactersTable;
    Button mBackButton;
    /**
     * Kept so close can remove exactly this listener from the shared stage.
     */
    InputListener mInputListener;
    /**
     * Screen density from Gdx.graphics, multiplied into the spacing and slide distances.
     */
    float mDisplayDensity;

    public CharacterChooser(Stage stage, GameState gameState, GameSkin skin, GameAssetManager assetManager,
                            GameState.GameType gameType, ArrayList<World> worlds, Listener listener) {
        mStage = stage;
        mGameState = gameState;
        mSkin = skin;
        mListener = listener;
        mDisplayDensity = Gdx.graphics.getDensity();

        // Nothing is built when the constructor returns; the overlay appears later, after the
        // loader thread finishes and the posted runnable runs.
        assetManager.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                // Final so the posted runnable below can capture it.
                final ArrayList<GameState.Character> unlocked = mGameState.getUnlockedCharacters();
                if (unlocked.size() == 1) {
                    // Called on the loader thread, so the listener must hand any stage work back
                    // to the render thread itself.
                    mListener.characterChosen(unlocked.get(0), false);
                    return;
                }
                // postRunnable moves show onto the render thread, where scene2d actors are
                // changed.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        show(unlocked);
                    }
                });
            }
        });
    }

    private void show(ArrayList<GameState.Character> unlocked) {
        mCharactersTable = new Table();
        mCharactersTable.setFillParent(true);
        // Gap between buttons is 16 times density, e.g. 32 px at density 2.
        mCharactersTable.defaults().space(16 * mDisplayDensity);

        // The last played character has the focus if it is unlocked, else the first unlocked one.
        Button focusedButton = null;
        GameState.Character[] characters = GameState.Character.values();
        for (int i = 0; i < characters.length; i++) {
            boolean locked = !unlocked.contains(characters[i]);
            Button button = createCharacterButton(characters[i], locked, i);
            // Trace for characters A, B, C with A and C unlocked and C last played: A takes the
            // focus first (focusedButton still null), B is skipped as locked, and C replaces A
            // because it matches mGameState.character. If B were last played, A would keep the
            // focus.
            if (!locked && (focusedButton == null || characters[i] == mGameState.character)) {
                focusedButton = button;
            }
            mCharactersTable.add(button);
        }
        mStage.addActor(mCharactersTable);
        // With an empty unlocked list every button is locked, focusedButton stays null and
        // keyboard focus is cleared.
        mStage.setKeyboardFocus(focusedButton);

        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                // BACK is the device back key and ESCAPE the keyboard one; returning true marks
                // the event handled.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    cancel();
                    return true;
                }
                return false;
            }
        };
        // Added to the stage itself, so the keys work whichever actor has focus.
        mStage.addListener(mInputListener);

        // The back button and the keys both end in cancel.
        mBackButton = mSkin.createBackButton(new Runnable() {
            @Override
            public void run() {
                cancel();
            }
        });
        mStage.addActor(mBackButton);

        // Dims the background behind the characters. close() fades the fader back out.
        mSkin.fader().addAction(Actions.alpha(0.5f, 0.15f));
    }

    private Button createCharacterButton(final GameState.Character character, boolean locked, int index) {
        // A fresh drawable per button, so each character has its own animation state.
        SkeletonDrawable drawable = mSkin.createCharacterDrawable(character);
        // Minimum size is a quarter of the stage width by half its height, e.g. 320 by 360 on a
        // 1280 by 720 stage.
        drawable.setMinWidth(mStage.getWidth() / 4f);
        drawable.setMinHeight(mStage.getHeight() / 2f);
        Image image = new Image(drawable);

        Stack stack = new Stack(image);
        if (locked) {
            // A locked character stands still as a dark shape behind the lock glyph.
            image.setColor(0.15f, 0.15f, 0.15f, 1f);
            // Concatenating with "" turns the glyph constant into label text.
            Label lockLabel = new Label("" + GameSkin.GLYPH_LOCK, mSkin);
            // Twice the skin's font scale, so the lock reads clearly over the figure.
            lockLabel.setFontScale(2f * mSkin.getFontScale());
            lockLabel.setAlignment(Align.center);
            stack.add(lockLabel);
        } else {
            // Track 0, looping, so an unlocked character keeps running while shown.
            drawable.animationState().setAnimation(0, "run", true);
        }

        final Button button = new Button(stack, mSkin);
        // A locked character takes no touches, which also keeps it out of the ControllerNavigator's
        // focus.
        if (locked) {
            button.setTouchable(Touchable.disabled);
        } else {
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Accepts pointer 0 and negative pointers, so a second finger (pointer 1 and
                    // up) cannot choose.
                    if (event.getPointer() <= 0) {
                        // close runs before the listener is told, so the overlay is already
                        // leaving when the listener reacts.
                        close();
                        if (mListener != null) {
                            mListener.characterChosen(character, true);
                            // Also keeps a later back press from reporting canceled after a
                            // choice.
                            mListener = null;
                        }
                    }
                }
            });
        }

        // Each character rises into place a little after the one on its left.
        button.addAction(Actions.sequence(Actions.alpha(0f),
                Actions.moveBy(0f, -64f * mDisplayDensity),
                Actions.delay(index * 0.05f),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(0f, 64f * mDisplayDensity, 0.15f))));
        // Alpha 0 from the start, matching the sequence's first step. With index 3 the button
        // waits 3 × 0.05 = 0.15 s, then fades in and rises 64 × density over 0.15 s back to where
        // the table laid it out.
        button.setColor(1f, 1f, 1f, 0f);
        return button;
    }

    private void cancel() {
        close();
        // Back key and back button may both fire; the listener hears of it once.
        if (mListener != null) {
            mListener.canceled();
            mListener = null;
        }
    }

    /** The characters sink and the back button slides left, then both remove themselves. */
    private void close() {
        // Clearing each button's listeners stops clicks during the 0.15 s fade-out.
        for (int i = 0; i < mCharactersTable.getChildren().size; i++) {
            mCharactersTable.getChildren().get(i).clearListeners();
        }
        // Moves 64 × density down while fading over 0.15 s, then removeActor takes the table off
        // the stage.
        mCharactersTable.addAction(Actions.sequence(
                Actions.parallel(Actions.fadeOut(0.15f),
                        Actions.moveBy(0f, -64f * mDisplayDensity, 0.15f)),
                Actions.removeActor()));
        mBackButton.addAction(Actions.sequence(
                Actions.parallel(Actions.fadeOut(0.15f),
                        Actions.moveBy(-64f * mDisplayDensity, 0f, 0.15f)),
                Actions.removeActor()));
        // Removed now, so back presses during the fade-out go to the stage's other listeners, not
        // to this overlay.
        mStage.removeListener(mInputListener);
        // Undoes the 0.5 dim that show applied, over the same 0.15 s.
        mSkin.fader().addAction(Actions.fadeOut(0.15f));
    }
}
