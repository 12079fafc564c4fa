/*
 * Builds the main menu directly on the stage: a logo that drops in from above, a centred play
 * button, a settings button in the lower left, and, depending on touch support, either a side
 * column with a like icon or an exit button at the bottom. Positions come from stage size and
 * display density and are set after each button has taken its preferred size. Any button click
 * first strips that button's listeners and calls close(), which animates every created actor out,
 * removes it and unregisters the back-key listener; only then does the matching Listener method
 * run. Back or escape calls canceled() once, and exit closes the menu and quits the app.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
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
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

public class MainMenu {

    public interface Listener {
        void play(GameState.GameType type, GameState.Character character, World world, World.Level level);
        void chooseWorld(GameState.GameType type);
        void enterOptionsMenu();
        void enterBetaMenu();
        void likeMenuEntered();
        void canceled();
        void chooseCharacter(GameState.GameType type);
    };

    GameSkin mSkin;
    Stage mStage;
    Preferences mPrefs;
    GameState mGameState;
    Listener mListener;

    private Image mLogoImage = null;
    private TextButton mSettingsButton = null;
    private TextButton mZallaLiaPlayersProgramButton = null;
    private Table mSocialMediaButtonsTable;
    private TextButton mPlayButton = null;

    float mDisplayDensity;
    InputListener mInputListener;

    Action mZallaLiaPlayersProgramButtonBlinkAction;

    Table mExitTable;

    public MainMenu(final Stage stage, GameSkin skin, GameState gameState, GameAssetManager assetManager, Listener listener) {
        mListener = listener;
        mSkin = skin;
        mStage = stage;
        mPrefs = App.getPreferences();
        mGameState = gameState;

        mLogoImage = mSkin.getLogoImage();

        mDisplayDensity = Gdx.graphics.getDensity();

        mInputListener = new InputListener() {@Override public boolean keyDown(InputEvent event, int keycode) {
            boolean result = false;
            if(keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                result = true;
                // The menu is closed before canceled() so the exit animations are already running
                // when the owner reacts; the reference is then cleared so canceled() fires only
                // once.
                close(null);
                if(mListener != null) {
                    mListener.canceled();
                    mListener = null;
                }
            }
            return result;
            }};

        mStage.addListener(mInputListener);

        mSettingsButton = getButton(I18N.__("menuSettings"), new Runnable() { @Override public void run() {
            mListener.enterOptionsMenu();
        }}, false);

        boolean supportsBeta = false;
        if(supportsBeta) {
            mZallaLiaPlayersProgramButton = getButton("w_", new Runnable() { @Override public void run() {
                mListener.enterBetaMenu();
            }}, false);
        }

        mPlayButton = getButton(I18N.__("menuPlay"), new Runnable() { @Override public void run() {
            mListener.chooseCharacter(GameState.GameType.NORMAL);
        }}, true);
        mPlayButton.getLabel().setFontScale(1.2f);
        mStage.setKeyboardFocus(mPlayButton);

        // The play button's preferred width is read rather than its width, because getButton sized
        // it at the normal font scale and it has since been scaled to 1.2.
        float maxWidth = Math.max((supportsBeta ? mZallaLiaPlayersProgramButton.getWidth() : 0), Math.max(mSettingsButton.getWidth(), mPlayButton.getPrefWidth()));

        // The settings button is anchored 32 density units in from the bottom-left corner.
        mSettingsButton.setPosition(0 + 32 * mDisplayDensity, 32 * mDisplayDensity);
        // The button starts transparent and 64 units to the left, then fades in and slides into
        // place over 0.15 s.
        mSettingsButton.addAction(Actions.sequence(Actions.alpha(0f), Actions.moveBy(-64f * mDisplayDensity, 0f),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(64f * mDisplayDensity, 0f, 0.15f))
        ));

        if(supportsBeta) {
            mZallaLiaPlayersProgramButton.setWidth(mZallaLiaPlayersProgramButton.getWidth());
            mZallaLiaPlayersProgramButton.setPosition(mStage.getWidth() - mZallaLiaPlayersProgramButton.getWidth() - 32 * mDisplayDensity, 32 * mDisplayDensity);
            mZallaLiaPlayersProgramButton.addAction(Actions.sequence(Actions.alpha(0f), Actions.moveBy(64f * mDisplayDensity, 0f),
                    Actions.parallel(
                            Actions.fadeIn(0.15f),
                            Actions.moveBy(-64f * mDisplayDensity, 0f, 0.15f))
            ));

            final Label label = mZallaLiaPlayersProgramButton.getLabel();
            label.setAlignment(Align.left);
            mZallaLiaPlayersProgramButtonBlinkAction = Actions.forever(Actions.sequence(
                    Actions.delay(0.5f),
                    Actions.run(new Runnable() {@Override public void run() { label.setText("w "); }}),
                    Actions.delay(0.25f),
                    Actions.run(new Runnable() {@Override public void run() { label.setText("w_"); }})));
            mZallaLiaPlayersProgramButton.addAction(mZallaLiaPlayersProgramButtonBlinkAction);
        }

        // The play button is at least a quarter of the stage width. For example, on an 800-wide
        // stage with maxWidth 150 it becomes 200 wide at x = 400 - 100 = 300, vertically centred
        // on a quarter of the stage height.
        mPlayButton.setWidth(Math.max(maxWidth, mStage.getWidth() / 4f));
        mPlayButton.setPosition(mStage.getWidth() / 2f - mPlayButton.getWidth() / 2f, mStage.getHeight() / 4f - mPlayButton.getHeight() / 2f);

        // When the widest button is wider than a quarter of the stage, the play button moves up by
        // 1/16 of the stage height (30 units on a 480-high stage).
        if(maxWidth > mStage.getWidth() / 4f){
            mPlayButton.setPosition(mPlayButton.getX(), mPlayButton.getY() + mStage.getHeight() / 16f);
        }

        // The play button rises 64 units from below while fading in.
        mPlayButton.addAction(Actions.sequence(Actions.alpha(0f), Actions.moveBy(0f, -64f * mDisplayDensity),
                Actions.parallel(
                        Actions.fadeIn(0.15f),
                        Actions.moveBy(0f, 64f * mDisplayDensity, 0.15f))
        ));

        // Touch devices get the like icon column; devices without touch get the exit button
        // instead (see the check below).
        if(PlatformUtil.getInstance().supportsTouch()) {
            mSocialMediaButtonsTable = new Table();

            // The like button closes this menu and then hands control to likeMenuEntered().
            addSocialButton("fb_like", new Runnable() { @Override public void run() {
                close(null);
                mListener.likeMenuEntered();
            }});

            mStage.addActor(mSocialMediaButtonsTable);

            // The table is sized to its preferred size before placement, so it sits on the left
            // edge and is centred vertically using that height.
            mSocialMediaButtonsTable.setWidth(mSocialMediaButtonsTable.getPrefWidth());
            mSocialMediaButtonsTable.setHeight(mSocialMediaButtonsTable.getPrefHeight());
            mSocialMediaButtonsTable.setPosition(0, (mStage.getHeight() - mSocialMediaButtonsTable.getPrefHeight()) / 2);
            // The table slides in from the left without any alpha change.
            mSocialMediaButtonsTable.addAction(Actions.sequence(
                    Actions.moveBy(-64f * mDisplayDensity, 0f),
                    Actions.moveBy(64f * mDisplayDensity, 0f, 0.15f)
            ));
        }

        // This is the margin kept free on each side of the logo: 32, 96 or 64 density units for
        // tiny screens, tablets and other devices respectively.
        float maxTitleWidth = mDisplayDensity * 32f;
        if(App.isTinyScreen()) {
            maxTitleWidth *= 1;
        } else if(PlatformUtil.getInstance().isTabletDevice()) {
            maxTitleWidth *= 3;
        } else {
            maxTitleWidth *= 2;
        }

        mStage.addActor(mLogoImage);
        // The logo scale is the smaller of two fits: 40% of the stage height, or the stage width
        // minus both margins. For a 800×480 stage at density 1 on a phone (margin 64) with a
        // 400×200 logo, this gives min(192/200, 672/400) = 0.96.
        float scale = Math.min(
                (mStage.getHeight() * 0.4f) / mLogoImage.getPrefHeight(),
                (mStage.getWidth() - 2f * maxTitleWidth) / mLogoImage.getPrefWidth());
        // With the origin at its centre, scaling keeps the logo's centre fixed. Placing it by its
        // unscaled size puts that centre at half the stage width and three quarters of the stage
        // height.
        mLogoImage.setOrigin(mLogoImage.getPrefWidth() / 2f, mLogoImage.getPrefHeight() / 2f);
        mLogoImage.setScale(scale);
        mLogoImage.setPosition(
                mStage.getWidth() / 2f - mLogoImage.getPrefWidth() / 2f,
                mStage.getHeight() / 2f + ((mStage.getHeight() / 2f) - mLogoImage.getPrefHeight()) / 2f);
        showLogo(mLogoImage);

        if(!PlatformUtil.getInstance().supportsTouch()){
            mExitTable = new Table();
            mExitTable.pad(32f * mDisplayDensity).defaults().expandX().space(8f * mDisplayDensity).spaceRight(16f * mDisplayDensity);
            mStage.addActor(mExitTable);

            final TextButton exitButton = new TextButton(I18N.__("exit"), skin);
            exitButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The exit button drops its own listeners so a repeated click cannot exit
                    // twice, then starts the close animations before quitting the app.
                    if (event.getPointer() <=0) {
                        exitButton.clearListeners();
                        close(null);
                        Gdx.app.exit();
                    }
                }
            });
            mSkin.decorateButton(exitButton);
            // The exit label uses 0.7 times the skin's font scale.
            exitButton.getLabel().setFontScale(0.7f * mSkin.getFontScale());
            exitButton.setSize(exitButton.getPrefWidth(), exitButton.getPrefHeight());
            mExitTable.add(exitButton).center();
            // The table is sized first so it can be centred horizontally on the bottom edge.
            mExitTable.setWidth(mExitTable.getPrefWidth());
            mExitTable.setHeight(mExitTable.getPrefHeight());
            mExitTable.setX((mStage.getWidth() / 2f) - (mExitTable.getWidth() / 2f));
            mExitTable.setY(0);

            // The exit table slides up from just below the screen with pow2 easing.
            mExitTable.addAction(Actions.sequence(
                    Actions.moveBy(0, -mExitTable.getHeight()),
                    Actions.moveBy(0, mExitTable.getHeight(), 0.15f, Interpolation.pow2)
            ));
        }
    }

    /**
     * Creates an icon button sized to the minimum size of its background drawable, with its origin
     * centred; each button goes on its own row so the column stacks vertically.
     */
    private void addSocialButton(String icon, final Runnable callback) {
        Button skinButton = mSkin.createIconButton(icon, false, 0f, callback, mDisplayDensity * 0.3f);
        Drawable drawable = skinButton.getBackground();
        skinButton.setWidth(drawable.getMinWidth());
        skinButton.setHeight(drawable.getMinHeight());
        skinButton.setOrigin(skinButton.getWidth() / 2f, skinButton.getHeight() / 2f);
        mSocialMediaButtonsTable.row();
        mSocialMediaButtonsTable.add(skinButton);
    }

    /**
     * Creates a button that responds only to pointer 0. On click it clears its own listeners so a
     * double tap cannot fire twice, closes the whole menu, then runs the callback. The button is
     * added to the stage hidden at its preferred size; the caller positions and animates it.
     */
    private TextButton getButton(String title,
                                  final Runnable callback, boolean playbutton) {
        final TextButton button = new TextButton(title, mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() <=0) {
                    button.clearListeners();
                    close(null);
                    callback.run();
                }
            }
        });
        if(playbutton) {
            mSkin.decoratePlayButton(button);
        } else {
            mSkin.decorateButton(button);
        }
        button.setSize(button.getPrefWidth(), button.getPrefHeight());
        button.setColor(1f, 1f, 1f, 0f);
        mStage.addActor(button);

        return button;
    }

    /**
     * clearActions drops any earlier animation. The logo is moved up by one stage height, made
     * opaque, then eased down over 0.7 s to the coordinates it had when this method ran, so the
     * caller must position it first.
     */
    private void showLogo(Image logo) {
        logo.clearActions();
        logo.addAction(Actions.sequence(
                Actions.moveTo(logo.getX(), logo.getY() + mStage.getHeight()),
                Actions.alpha(1f),
                Actions.moveTo(logo.getX(), logo.getY(), 0.7f, Interpolation.pow2)
                ));
    }

    private void hideLogo(Image logo) {
        // Returns early if the logo is missing or already off the stage, so no removal is queued
        // twice.
        if(logo == null || logo.getStage() == null) return;
        // The logo rises off the top over 0.4 s while fading out over 0.2 s, then is removed.
        logo.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveBy(0, mStage.getHeight(), 0.4f, Interpolation.pow2),
                        Actions.alpha(0f, 0.2f)),
                Actions.removeActor()));
    }

    /**
     * Each actor gets a null check because some buttons, the like column and the exit table exist
     * only in certain configurations. Listeners are cleared before the fade so nothing can be
     * clicked while it is leaving; the exit button is not cleared here because it clears its own
     * listeners.
     */
    private void close(Button excluded) {
        hideLogo(mLogoImage);

        if(mSettingsButton != null) {
            mSettingsButton.clearListeners();
            mSettingsButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(mDisplayDensity * -64f, 0f, 0.15f)
                    ),
                    Actions.removeActor()));
        }
        if(mZallaLiaPlayersProgramButton != null) {
            mZallaLiaPlayersProgramButton.clearListeners();
            mZallaLiaPlayersProgramButton.removeAction(mZallaLiaPlayersProgramButtonBlinkAction);
            mZallaLiaPlayersProgramButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(64f * mDisplayDensity, 0f, 0.15f)
                    ),
                    Actions.removeActor()));
        }
        if(mPlayButton != null) {
            mPlayButton.clearListeners();
            mPlayButton.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(0f, mDisplayDensity * -64f, 0.15f)
                    ),
                    Actions.removeActor()));
        }
        if(mSocialMediaButtonsTable != null) {
            for (Actor button : mSocialMediaButtonsTable.getChildren()) {
                button.clearListeners();
            }
            mSocialMediaButtonsTable.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(mDisplayDensity * -64f, 0f, 0.15f)
                    ),
                    Actions.removeActor()));
        }
        if(mExitTable != null) {
            mExitTable.addAction(Actions.sequence(
                    Actions.moveBy(0, -mExitTable.getHeight(), 0.15f, Interpolation.pow2),
                    Actions.removeActor()));
        }
        // Once closing starts, back or escape can no longer trigger canceled().
        mStage.removeListener(mInputListener);
    }

}
