/*
 * Builds and runs a scrolling options menu on a scene2d stage. Its column of buttons and
 * checkboxes depends on whether a level is in progress, whether the platform supports touch, the
 * social sign-in state and release mode. The constructor adds the pane and a back button; outside
 * a level on touch devices it also adds a share-button column and a version label, then dims the
 * skin's fader. createOptions fills the table and is rerun whenever the sign-in state changes.
 * Each toggle writes straight to the shared Preferences and flushes, and every exit goes through
 * close, which fades out and removes each actor the constructor added and detaches the input
 * listeners.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.cast.CastBackend;
import com.zallalia.fastlikeafox.cast.CastManager;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;
import com.zallalia.fastlikeafox.resources.I18N;

public class OptionsMenu {
    /**
     * Index used for the next row's entry delay: animateActorIn multiplies it by 0.05 s, so the
     * first row waits 0.05 s and the second 0.1 s. Nothing here resets it, so rows built by a
     * later createOptions call keep counting on from the earlier build and enter later.
     */
    int mRowCount = 1;

    /**
	 * Actor representing the entire menu.
	 */
    ScrollPane mScrollPane;
    /**
     * Kept in fields so each button's own click handler can strip its listeners before closing, so
     * further clicks during the fade cannot report a second restart or exit.
     */
    TextButton mRestartGameButton;
    TextButton mExitGameButton;

    /**
	 * Game skin.
	 */
    GameSkin mSkin;

    /**
	 * Share Support class where app compatible to share
	 */

    ShareSupport mShareSupport = null;

    /**
	 * Table inside options menu.
	 */
    Table mOptionsTable;

    /**
	 * Stage where we're placed.
	 */
    Stage mStage;

    /**
	 * Our listener.
	 */
    Listener mListener;

    /**
	 * Music checkbox.
	 */
    TextButton mMusicButton;

    /**
	 * Sound checkbox
	 */
    TextButton mSoundButton;

    /**
	 * Quick reset checkbox
	 */
    TextButton mQuickResetButton;

    /**
	 * Nerd stats button.
	 */
    TextButton mNerdStatsButton;

    /**
     * Render debugging button.
     */
    TextButton mRenderDebuggingButton;

    /**
     * Enable uplink button.
     */
    TextButton mUplinkButton;

    /**
     * Offline button.
     */
    TextButton mOfflineButton;
    
    /**
     * Quick start checkbox.
     */
    TextButton mQuickStartButton;

    /**
     * Unlock Everything-button.
     */
    TextButton mUnlockButton;

    /**
	 * Ghost-button.
	 */
    TextButton mGhostButton;
    
    /**
     * Tap Controls-button.
     */
    TextButton mTapControlsButton;
    
    /**
	 * App preferences.
	 */
    Preferences mPrefs;

    /**
	 * Music object, if any.
	 */
    Music mCurrentMusic;

    /**
	 * Whether we're currently in game or not.
	 */
    boolean mIsInGame;

    /**
	 * Social manager (for log in on Android).
	 */
    SocialManager mSocialManager;

    /**
	 * Cast manager.
	 */
    CastManager mCastManager;

    /**
	 * Actor for showing back button.
	 */
    Button mBackButton;

    /**
	 * Input listener for catching back-button, etc.
	 */
    InputListener mInputListener;

    /**
	 * Controller listener.
	 */
    ControllerListener mControllerListener;

    /**
	 * Number of times the music button has been toggled.
	 */
    int mMusicToggleCount;

    /**
	 * Actor representing share buttons.
	 */
    Table mSocialMediaButtonsTable;

    /**
	 * Label showing the app version.
	 */
    Label mVersionLabel;

    /**
	 * Display density.
	 */
    float mDisplayDensity;

    /**
	 * Options menu listener.
	 */
    public interface Listener {
        /**
		 * Game was restarted.
		 */
        public void gameRestarted();

        /**
		 * The game was exited.
		 */
        public void gameExited();

        /**
		 * Tutorial started.
		 */
        public void tutorialStarted();

        /**
		 * Menu client pressed back.
		 */
        public void canceled();

        /**
		 * Like-menu entered.
		 */
        public void likeMenuEntered();

        /**
		 * Language menu entered.
		 */
        public void languageMenuEntered();

        /**
		 * About menu entered.
		 */
        public void aboutMenuEntered();

        /**
		 * Privacy policy menu entered.
		 */
        public void showPrivacyClicked();

        /**
         * Debug Trigger Button clicked.
         */
        public void debugTriggerActivated(DebugTrigger trigger);
    }

    /**
     * Values passed to Listener.debugTriggerActivated by the debug rows that createOptions adds
     * outside a level when release mode is off.
     */
    public enum DebugTrigger {
        SHOW_ENDING,
        SHOW_ROOSTER_ENDING,
        SHOW_WORLD_UNLOCK,
        SHOW_RATE_DIALOG
    }

    /**
     * The pane is added and focused before createOptions runs, and the back button, share column
     * and label are added after it, so scene2d draws them above the pane. isInGame chooses between
     * a play-style back button plus a controller listener and a plain back button with share
     * buttons and a version label.
     */
    public OptionsMenu(Stage stage, final GameSkin skin, final boolean isInGame, Music music, CastManager castManager, SocialManager socialManager, Listener listener) {
        mListener = listener;
        mSkin = skin;
        mOptionsTable = new Table();
        mStage = stage;
        mPrefs = App.getPreferences();
        mCurrentMusic = music;
        mIsInGame = isInGame;
        mSocialManager = socialManager;
        mCastManager = castManager;
        // May be null; the platform share buttons below are all inside a null check, while the
        // like button is added without one.
        mShareSupport = PlatformUtil.getInstance().getShareSupport();

        // setFillParent sizes the pane to the stage, so a table taller than the screen scrolls
        // inside it.
        mScrollPane = new ScrollPane(mOptionsTable);
        mScrollPane.setFillParent(true);

        // Every pixel size in this class is multiplied by this value; for example the 16 padding
        // becomes 32 at density 2.
        mDisplayDensity = Gdx.graphics.getDensity();

        // These defaults apply to each cell added later: horizontal expansion, 8 units of spacing
        // around each cell, widened to 16 on the right.
        mOptionsTable.pad(16 * mDisplayDensity).defaults().expandX().space(8 * mDisplayDensity).spaceRight(16 * mDisplayDensity);

        /* Add it. */
        stage.addActor(mScrollPane);
        // Key events fire at the focused actor and bubble up to the stage root, where
        // mInputListener is attached.
        stage.setKeyboardFocus(mScrollPane);

        /* Handle input. */
        mStage.addListener(mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Back and Escape behave like the back button: close, then report canceled once
                // and null the listener. Returning true marks the key event handled.
                if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
                    close();
                    if (mListener != null) {
                        mListener.canceled();
                        mListener = null;
                    }
                    return true;
                }
                return false;
            }
        });

        /* Create options. */
        createOptions(isInGame);

        /* And a back button. */
        if (isInGame) {
            // Inside a level the back control comes from createPlayButton; its action is the same
            // close-then-canceled sequence used for Back and Escape.
            mBackButton = skin.createPlayButton(new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.canceled();
                        mListener = null;
                    }
                }
            });
            // Gamepad Pause, Back or B leave the menu in a level. It is registered globally
            // through Controllers, so close must remove it again; nothing else here does.
            Controllers.addListener(mControllerListener = new ControllerAdapter() {
                @Override
                public boolean buttonDown(Controller controller, int buttonCode) {
                    // ControllerUtils maps the raw button code for the given controller; the same
                    // lookup is repeated once for each of the three buttons compared.
                    if (ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.PAUSE
                            || ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.BACK
                            || ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.B) {
                        // Unlike the key path, close runs only while mListener is still set, so a
                        // press after the menu has been left only swallows the button.
                        if (mListener != null) {
                            close();
                            mListener.canceled();
                            mListener = null;
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // Outside a level a plain back button is used with the same close-then-canceled
            // action.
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
        }
        // Only the in-game button fades in here; clearing first drops any actions the skin
        // attached before the fade starts from alpha 0.
        if (isInGame) {
            mBackButton.clearActions();
            mBackButton.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.15f)));
        }
        mStage.addActor(mBackButton);

        // Without touch input the back button stays hidden, leaving Back, Escape and the
        // controller buttons as the ways out.
        if (!PlatformUtil.getInstance().supportsTouch()) {
            mBackButton.setVisible(false);
        }

        // The share column and version label exist only outside a level on touch devices; close
        // checks both for null because of this.
        if (!isInGame && PlatformUtil.getInstance().supportsTouch()) {
            /* Social media buttons. */
            mSocialMediaButtonsTable = new Table();
            /* Facebook "like" button. */
            {
                // The like button is added whenever this block runs and, unlike the other exits,
                // leaves mListener set after notifying it.
                addSocialButton("fb_like", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        if (mListener != null)
                            mListener.likeMenuEntered();
                    }
                });
            }

            // Each platform-specific share target gets a button only when ShareSupport reports
            // support for it; the generic share button is added whenever ShareSupport exists, with
            // an iOS or Android icon.
            if (mShareSupport != null) {
                if (mShareSupport.supports(ShareSupport.AppType.FACEBOOK)) {
                    addSocialButton("fb_logo", new Runnable() {
                        @Override
                        public void run() {
                            mShareSupport.shareTo(ShareSupport.AppType.FACEBOOK
                                    , I18N.__("shareIntro", "http://game.example"), null);
                        }
                    });
                }

                if (mShareSupport.supports(ShareSupport.AppType.WHATSAPP)) {
                    addSocialButton("whatsapp_logo", new Runnable() {
                        @Override
                        public void run() {
                            mShareSupport.shareTo(ShareSupport.AppType.WHATSAPP
                                    , I18N.__("shareIntro", "http://game.example"), null);
                        }
                    });
                }

                if (mShareSupport.supports(ShareSupport.AppType.TWITTER)) {
                    addSocialButton("twitter_logo", new Runnable() {
                        @Override
                        public void run() {
                            mShareSupport.shareTo(ShareSupport.AppType.TWITTER
                                    , I18N.__("shareIntro", "http://game.example"), null);
                        }
                    });
                }

                addSocialButton(Gdx.app.getType() == Application.ApplicationType.iOS
                        ? "share_ios" : "share_android", new Runnable() {
                    @Override
                    public void run() {
                        mShareSupport.share(I18N.__("shareIntro", "http://game.example")
                                , I18N.__("chooseShareApp"), null);
                    }
                });
            }

            /* Add it to the stage. */
            stage.addActor(mSocialMediaButtonsTable);
            // The table is sized to its preferred size and placed flush left, centred vertically:
            // on a 720-high stage with a 300-high table, y = (720 − 300) / 2 = 210.
            mSocialMediaButtonsTable.setWidth(mSocialMediaButtonsTable.getPrefWidth());
            mSocialMediaButtonsTable.setHeight(mSocialMediaButtonsTable.getPrefHeight());
            mSocialMediaButtonsTable.setPosition(0, (mStage.getHeight() - mSocialMediaButtonsTable.getPrefHeight()) / 2);
            // Jumps 64·density off to the left, then slides back over 0.15 s, the same duration
            // used by the row and close animations.
            mSocialMediaButtonsTable.addAction(Actions.sequence(Actions.moveBy(-64 * mDisplayDensity, 0), Actions.moveBy(64 * mDisplayDensity, 0, 0.15f)));

            // version label: left aligned, label at top-left
            mVersionLabel = new Label("", mSkin);
            // Rendered at half the skin's font scale.
            mVersionLabel.setAlignment(Align.left, Align.topLeft);
            mVersionLabel.setFontScale(mSkin.getFontScale() * 0.5f);
            if (PlatformUtil.getInstance() != null)
                mVersionLabel.setText(PlatformUtil.getInstance().getAppVersion());
            // A trailing space is appended in every case; the text stays blank apart from that if
            // there is no PlatformUtil instance.
            mVersionLabel.setText(mVersionLabel.getText() + " ");
            // Placed 6 and 12 density units from the stage's bottom-left corner, since scene2d's y
            // axis grows upward.
            mVersionLabel.setX(6 * mDisplayDensity);
            mVersionLabel.setY(12 * mDisplayDensity);
            mStage.addActor(mVersionLabel);
        }

        // Dims the backdrop to half opacity over 0.15 s; close fades it out again.
        mSkin.fader().clearActions();
        mSkin.fader().addAction(Actions.alpha(0.5f, 0.15f));
    }

    /**
     * Rebuilds every row from scratch, so it can be rerun after sign-in, sign-out or a lost
     * session to swap the social rows. Rows come in this order: level or tutorial and language
     * rows, music and sound, tap controls, ghost, quick reset, social rows, privacy and about,
     * then debug or cheat rows. A padTop of groupPadding, or twice that for the first in-game row,
     * separates groups, and 0 keeps a row tight to the one above.
     */
    private void createOptions(final boolean isInGame) {
        float groupPadding = 16 * mDisplayDensity;
        /* Clear the table. */
        mOptionsTable.clear();
        // Clearing unfocuses a focused row, and Enter and a controller's A and B need a focus, so
        // it goes back to the pane as the constructor puts it.
        mStage.setKeyboardFocus(mScrollPane);

        if (isInGame) {
            mRestartGameButton = addOption(I18N.__("restartLevel"), new Runnable() {
                @Override
                public void run() {
                    // Strips this button's listeners before closing, so repeat clicks during the
                    // fade cannot run this again.
                    mRestartGameButton.clearListeners();
                    close();
                    if (mListener != null) {
                        mListener.gameRestarted();
                        mListener = null;
                    }
                }
            }, 2 * groupPadding);

            mExitGameButton = addOption(I18N.__("exitLevel"), new Runnable() {
                @Override
                public void run() {
                    mExitGameButton.clearListeners();
                    close();
                    if (mListener != null) {
                        mListener.gameExited();
                        mListener = null;
                    }
                }
            });
        } else {
            // Outside a level the first rows are the tutorial and language choices, both of which
            // close the menu and notify once.
            addOption(I18N.__("playTutorialAgain"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.tutorialStarted();
                        mListener = null;
                    }
                }
            }, groupPadding);

            addOption(I18N.__("chooseLanguage"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.languageMenuEntered();
                        mListener = null;
                    }
                }
            });
        }

        // The box is checked only when the stored volume is exactly 100; any other stored value
        // shows unchecked. The callback only ever writes 100 or 0 back.
        mMusicButton = addCheckboxOption(I18N.__("musicVolume"), mPrefs.getInteger("musicVolume", 100) == 100, new Runnable() {
            @Override
            public void run() {
                /* New music volume. */
                int newVolume = mMusicButton.isChecked() ? 100 : 0;

                /* Update current music volume. */
                if (mCurrentMusic != null) {
                    // The live track's volume is the stored percentage scaled by 0.7: checked
                    // gives 100 / 100 · 0.7 = 0.7 and unchecked gives 0, so the change is heard at
                    // once.
                    mCurrentMusic.setVolume(((float) newVolume / 100) * 0.7f);
                }

                /* Remember the new music volume. */
                mPrefs.putInteger("musicVolume", newVolume);
                // flush persists the value immediately rather than waiting for a later write.
                mPrefs.flush();
            }
        }, groupPadding);

        // Sound only stores the preference; no live sound object is adjusted here.
        mSoundButton = addCheckboxOption(I18N.__("soundVolume"), mPrefs.getInteger("soundVolume", 100) == 100, new Runnable() {
            @Override
            public void run() {
                int newVolume = mSoundButton.isChecked() ? 100 : 0;
                mPrefs.putInteger("soundVolume", newVolume);
                mPrefs.flush();
            }
        }, 0);
        
        // Two linked checkboxes on one row: the first, tap controls, starts checked when
        // enableTouchControls is false, and the second shows the opposite. The returned first
        // checkbox is what the callback reads.
        if (PlatformUtil.getInstance().supportsTouch()) {
            mTapControlsButton = addToggleOption(I18N.__("tapControls"), I18N.__("touchControls"), 
            		!mPrefs.getBoolean("enableTouchControls", false), new Runnable() {
               @Override
               public void run() {
                   // Stores the inverse of the tap checkbox, so tap checked means
                   // enableTouchControls false; seenTouchControls is reset to false on every
                   // change.
                   mPrefs.putBoolean("enableTouchControls", !mTapControlsButton.isChecked());
                   mPrefs.putBoolean("seenTouchControls", false);
                   mPrefs.flush();
                   if (mTapControlsButton.isChecked()) {
                	   // Choosing tap controls before the tap tutorial has been seen fades out the
                	   // menu, share column and back button and asks through a MessageDialog;
                	   // these actors stay on the stage underneath.
                	   if 	(!mPrefs.getBoolean("seenTapControlsTutorial", false)) {
			                mOptionsTable.addAction(Actions.fadeOut(0.15f));
			                if (mSocialMediaButtonsTable != null) {
			                    mSocialMediaButtonsTable.addAction(Actions.fadeOut(0.15f));
			                }
			                mBackButton.addAction(Actions.fadeOut(0.15f));
                   		
                   			// OK closes the menu and starts the tutorial through tutorialStarted;
                   			// seenTapControlsTutorial is left false on this path.
                   			final MessageDialog message = new MessageDialog(mStage, mSkin, I18N.__("wouldYouLikeTap"), I18N.__("ok"), new MessageDialog.Listener() {
			                   @Override
			                   public void acknowledged()
			                   {
			                	   close();
					               if (mListener != null) {
					                   mListener.tutorialStarted();
					                   mListener = null;
			                	   }
                   			}
                   		});
                        // Skip marks the tutorial as seen, so the prompt does not return, and
                        // fades the three hidden parts back in.
                        message.addSecondaryButton(I18N.__("skip"), new Runnable() {
						    @Override
						    public void run() {
						    	mPrefs.putBoolean("seenTapControlsTutorial", true);
						    	mPrefs.flush();
				                mOptionsTable.addAction(Actions.fadeIn(0.15f));
				                if (mSocialMediaButtonsTable != null) {
				                    mSocialMediaButtonsTable.addAction(Actions.fadeIn(0.15f));
				                }
				                mBackButton.addAction(Actions.fadeIn(0.15f));
						    }
						});
                   	}
                  }
               }
            }, groupPadding);
        }
        
        // Ghost defaults to on when the key is absent.
        mGhostButton = addCheckboxOption(I18N.__("ghost"), mPrefs.getBoolean("ghost", true), new Runnable() {
            @Override
            public void run() {
                mPrefs.putBoolean("ghost", mGhostButton.isChecked());
                mPrefs.flush();
            }
        }, groupPadding);

        // The quick reset row exists only on touch devices and defaults to on.
        if (PlatformUtil.getInstance().supportsTouch()) {
            mQuickResetButton = addCheckboxOption(I18N.__("quickReset"), mPrefs.getBoolean("quickReset", true), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("quickReset", mQuickResetButton.isChecked());
                    mPrefs.flush();
                }
            }, groupPadding);
        }

        /* Add magic social buttons. */
        if (mSocialManager != null) {
            // When signed out, non-iOS platforms get a sign-in row and iOS gets no social rows at
            // all.
            if (!mSocialManager.isSignedIn()) {
                if (Gdx.app.getType() != Application.ApplicationType.iOS) {
                    addOption(Character.toString(GameSkin.GLYPH_PLAY_LOGIN) + I18N.__("signIn"), new Runnable() {
                        @Override
                        public void run() {
                            mSocialManager.signIn(new SocialManager.SignInListener() {
                                @Override
                                public void signInCompleted(boolean success) {
                                    // Runs whatever the result, so the menu rebuilds and shows
                                    // either the signed-in rows or the sign-in row again.
                                    createOptions(isInGame);
                                }
                            });
                        }
                    }, groupPadding);
                }
            } else {
                // On iOS the glyph prefix is an empty string, leaving only the translated text.
                addOption((Gdx.app.getType() != Application.ApplicationType.iOS ? Character.toString(GameSkin.GLYPH_PLAY_LEADERBOARD) : "") + I18N.__("showTopScores"), new Runnable() {
                    @Override
                    public void run() {
                        // If the session dropped after the menu was built, a click rebuilds the
                        // rows, turning them into a sign-in row instead of opening the scores.
                        if (!mSocialManager.isSignedIn()) {
                            createOptions(isInGame);
                        } else {
                            mSocialManager.showTopScores();
                        }
                    }
                }, groupPadding);
                addOption((Gdx.app.getType() != Application.ApplicationType.iOS ? Character.toString(GameSkin.GLYPH_PLAY_ACHIEVEMENTS) : "") + I18N.__("showAchievements"), new Runnable() {
                    @Override
                    public void run() {
                        if (!mSocialManager.isSignedIn()) {
                            createOptions(isInGame);
                        } else {
                            mSocialManager.showAchievements();
                        }
                    }
                });
                if (Gdx.app.getType() != Application.ApplicationType.iOS) {
                    addOption(Character.toString(GameSkin.GLYPH_PLAY_LOGIN) + I18N.__("signOut"), new Runnable() {
                        @Override
                        public void run() {
                            // The rebuild runs from sign-out's completion callback, so the rows
                            // change only once sign-out reports back.
                            mSocialManager.signOut(new Runnable() {
                                @Override
                                public void run() {
                                    createOptions(isInGame);
                                }
                            });
                        }
                    });
                }
            }
        }

        /* Privacy policy menu. */
        if (!isInGame) {
            // The privacy and about rows exist only outside a level and, like the other exits,
            // close the menu and notify once.
            addOption(I18N.__("privacyButton"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.showPrivacyClicked();
                        mListener = null;
                    }
                }
            }, groupPadding);

            addOption(I18N.__("about"), new Runnable() {
                @Override
                public void run() {
                    close();
                    if (mListener != null) {
                        mListener.aboutMenuEntered();
                        mListener = null;
                    }
                }
            });
        }

        /* Debug buttons ahead... */
        if (!App.isReleaseMode()) {
            // Debug rows appear only when not in release mode. Offline is read with a default of
            // true, matching offlineText.
            mOfflineButton = addOption(offlineText(), new Runnable() {
                @Override
                public void run() {
                    // Each text toggle flips the stored value, flushes, then rereads it through
                    // its text helper. For example, an unset offline key reads as true, is stored
                    // as false, and the label becomes "online".
                    mPrefs.putBoolean("offline", !mPrefs.getBoolean("offline", true));
                    mPrefs.flush();
                    mOfflineButton.setText(offlineText());
                }
            }, groupPadding);

            // The only debug row built as a checkbox; padTop 0 keeps it directly under the offline
            // row.
            mQuickStartButton = addCheckboxOption("QuickStart",
                    mPrefs.getBoolean("quickStart", false),
                    new Runnable() {
                        @Override
                        public void run() {
                            mPrefs.putBoolean("quickStart", mQuickStartButton.isChecked());
                            mPrefs.flush();
                        }
                    },
                    0);

            mNerdStatsButton = addOption(nerdStatsText(), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("nerdStats", !mPrefs.getBoolean("nerdStats", false));
                    mPrefs.flush();
                    mNerdStatsButton.setText(nerdStatsText());
                }
            });

            mRenderDebuggingButton = addOption(renderDebuggingText(), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("renderDebugging", !mPrefs.getBoolean("renderDebugging", false));
                    mPrefs.flush();
                    mRenderDebuggingButton.setText(renderDebuggingText());
                }
            });

            mUplinkButton = addOption(uplinkText(), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("uplinkEnabled", !mPrefs.getBoolean("uplinkEnabled", false));
                    mPrefs.flush();
                    mUplinkButton.setText(uplinkText());
                }
            });

            // These rows close the menu and pass their DebugTrigger to mListener directly, without
            // the null check or the nulling used by the other exits.
            if (!isInGame) {
                // Debug trigger rows for showing endings, world unlock and
                // rate dialog
                addOption("Debug: show ending", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_ENDING);
                    }
                });
                addOption("Debug: show rooster ending", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_ROOSTER_ENDING);
                    }
                });

                addOption("Debug: show world unlock", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_WORLD_UNLOCK);
                    }
                });

                addOption("Debug: show rate dialog", new Runnable() {
                    @Override
                    public void run() {
                        close();
                        mListener.debugTriggerActivated(DebugTrigger.SHOW_RATE_DIALOG);
                    }
                });

                /* Crash button! */
                addOption("Debug: crash", new Runnable() {
                    @Override
                    public void run() {
                        close();

                        // Purposely trigger a crash.
                        Integer i = null;
                        i.toString();
                    }
                });
            }

            // One row per route available when the menu is built; the list is not refreshed until
            // createOptions runs again.
            if (mCastManager != null) {
                for (final CastBackend.Route route : mCastManager.availableRoutes()) {
                    addOption("Cast: " + route.name, new Runnable() {
                        @Override
                        public void run() {
                            // While connected, any route row calls update(0.0f) instead of
                            // switching routes; each row captures its own route, so selectRoute
                            // gets the one that was clicked.
                            if (mCastManager.isConnected()) {
                                mCastManager.update(0.0f);
                            } else {
                                mCastManager.selectRoute(route);
                            }
                        }
                    });
                }
            }

            // The debug unlock row toggles unlockEverything and shows it through unlockText.
            mUnlockButton = addOption(unlockText(), new Runnable() {
                @Override
                public void run() {
                    mPrefs.putBoolean("unlockEverything", !mPrefs.getBoolean("unlockEverything", false));
                    mPrefs.flush();
                    mUnlockButton.setText(unlockText());
                }
            });
        } else {
            // Release builds expose the same unlockEverything preference under the cheatMode
            // label, and only outside a level.
            if (!isInGame) {
                mUnlockButton = addOption(cheatModeText(), new Runnable(){
                    @Override
                    public void run() {
                        mPrefs.putBoolean("unlockEverything", !mPrefs.getBoolean("unlockEverything", false));
                        mPrefs.flush();
                        mUnlockButton.setText(cheatModeText());
                    }
                }, groupPadding);

            }
        }
    }

    /**
     * Rebuilt from the stored preference on each call; the default of true means an unset key
     * shows "offline".
     */
    private String offlineText() {
        String toReturn;
        if (mPrefs.getBoolean("offline", true)) {
            toReturn = I18N.__("offline");
        } else {
            toReturn = I18N.__("online");
        }
        return toReturn;
    }

    /**
     * The translated name, a colon and a space, then the translated on or off, with a missing key
     * counting as off; the following helpers use the same pattern with their own keys.
     */
    private String nerdStatsText() {
        String toReturn = I18N.__("statsForNerds") + ": ";
        if (mPrefs.getBoolean("nerdStats", false)) {
            toReturn += I18N.__("on");
        } else {
            toReturn += I18N.__("off");
        }
        return toReturn;
    }

    private String renderDebuggingText() {
        String toReturn = I18N.__("renderDebugging") + ": ";
        if (mPrefs.getBoolean("renderDebugging", false)) {
            toReturn += I18N.__("on");
        } else {
            toReturn += I18N.__("off");
        }
        return toReturn;
    }

    private String uplinkText() {
        String toReturn = I18N.__("uplink") + ": ";
        if (mPrefs.getBoolean("uplinkEnabled", false)) {
            toReturn += I18N.__("on");
        } else {
            toReturn += I18N.__("off");
        }
        return toReturn;
    }

    private String unlockText() {
        String toReturn = I18N.__("unlockEverything") + ": ";
        if (mPrefs.getBoolean("unlockEverything", false)) {
            toReturn += I18N.__("on");
        } else {
            toReturn += I18N.__("off");
        }
        return toReturn;
    }

    /**
     * Reads the same preference as unlockText and differs only in its leading label.
     */
    private String cheatModeText() {
        String toReturn = I18N.__("cheatMode") + ": ";
        if (mPrefs.getBoolean("unlockEverything", false)) {
            toReturn += I18N.__("on");
        } else {
            toReturn += I18N.__("off");
        }
        return toReturn;
    }

    /**
     * Builds a 0–100 slider in steps of 1 beside its label in a nested table and appends it as one
     * row. The slider is a third of the stage width, for example 400 on a 1200-wide stage. In a
     * level the label cell is fixed to labelWidth so several slider rows line up.
     */
    private Slider addSliderOption(Label label, float labelWidth, ChangeListener listener) {
        /* Slider table. */
        Table sliderTable = new Table();

        /* Create the slider and set a listener on it. */
        Slider slider = new Slider(0, 100, 1, false, mSkin);
        slider.addListener(listener);
        this.mSkin.decorateSlider(slider);

        /* Add label and slider. */
        Cell<Label> labelCell = sliderTable.add(label).padRight(8 * mDisplayDensity).padLeft(16 * mDisplayDensity).center().right();
        sliderTable.add(slider).width(mStage.getWidth() / 3.0f).center().padTop(3 * mDisplayDensity).padRight(4 * mDisplayDensity);

        /* Layout depends on whether we're in game. */
        if (mIsInGame) {
            labelCell.width(labelWidth);
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity);
        } else {
            mOptionsTable.row().right();
        }

        /* Decorate, layout, etc. */
        this.mSkin.decorateSliderTable(sliderTable);
        sliderTable.layout();
        sliderTable.setWidth(sliderTable.getPrefWidth());

        /* Add the slider table to the table. */
        mOptionsTable.add(sliderTable);

        /* Animate it in. */
        animateActorIn(sliderTable);
        // Incremented after animateActorIn, so this row used the previous count for its delay.
        mRowCount++;

        /* And return the slider. */
        return slider;
    }

    /**
     * Every row starts transparent, jumps 64·density away, waits mRowCount·0.05 s, then fades in
     * and slides back over 0.15 s. In a level dx is positive, so rows enter from the left; outside
     * a level it is negative, so they enter from the right, the side they are aligned to.
     */
    private void animateActorIn(Actor actor) {
        /* Animate it. */
        final float ANIM_DUR = 0.15f;
        float dx = (mIsInGame ? 64.0f : -64.0f) * mDisplayDensity;
        actor.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.delay((mRowCount) * 0.05f),
                Actions.moveBy(-dx, 0),
                Actions.parallel(
                        Actions.fadeIn(ANIM_DUR),
                        Actions.moveBy(dx, 0, ANIM_DUR)
                )));
        // Sets alpha 0 immediately as well, independent of when the action sequence first runs.
        actor.setColor(1, 1, 1, 0);

    }

    private TextButton addOption(String text, Runnable callback) {
        return addOption(text, callback, 0);
    }

    /**
     * The ClickListener runs the callback only for pointer 0 or lower, so taps from second and
     * later touch pointers are ignored. In a level rows are left-aligned with a 64·density indent;
     * otherwise they are right-aligned. padTop separates groups.
     */
    private TextButton addOption(String text, final Runnable callback, float padTop) {
        /* Create button. */
        TextButton button = new TextButton(text, mSkin);
        button.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() <= 0) {
                    callback.run();
                }
            }
        });

        animateActorIn(button);

        /* Decorate it. */
        mSkin.decorateButton(button);

        /* Add it. */
        if (mIsInGame) {
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity).padTop(padTop);
        } else {
            mOptionsTable.row().right().padTop(padTop);
        }
        mOptionsTable.add(button);
        mRowCount++;

        /* Return it for storage, if needed. */
        return button;
    }

    /**
     * Uses the same row layout as addOption but with a StrikeThroughCheckbox initialised to value;
     * updateState runs before the callback, which reads isChecked to store the preference.
     */
    private TextButton addCheckboxOption(String text, boolean value, final Runnable callback, float padTop) {
        /* Create the button. */
        final StrikeThroughCheckbox checkbox = new StrikeThroughCheckbox(text, mSkin);
        checkbox.setChecked(value);
        checkbox.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() <= 0) {
                    checkbox.updateState();
                    callback.run();
                }
            }
        });

        /* Animate it in. */
        animateActorIn(checkbox);

        /* Decorate and add it. */
        mSkin.decorateButton(checkbox);
        if (mIsInGame) {
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity).padTop(padTop);
        } else {
            mOptionsTable.row().right().padTop(padTop);
        }
        // Bumped before the add; animateActorIn has already used the previous value.
        mRowCount++;
        mOptionsTable.add(checkbox);

        /* And return it for storage. */
        return checkbox;
    }
    
    /**
     * Two checkboxes in one nested table act as a pair: clicking either sets the other to its
     * opposite, then calls the same callback. The first starts checked when value is true, and it
     * is returned so the caller reads the choice from it.
     */
    private TextButton addToggleOption(String text1, String text2, boolean value, final Runnable callback, float padTop) {
        /* Create the buttons. */
        final StrikeThroughCheckbox checkbox1 = new StrikeThroughCheckbox(text1, mSkin);
        final StrikeThroughCheckbox checkbox2 = new StrikeThroughCheckbox(text2, mSkin);
        checkbox1.setChecked(value);
        checkbox1.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() <= 0) {
                    // For example, a click that leaves the first unchecked sets the second checked
                    // before the callback reads the first.
                    checkbox2.setChecked(!checkbox1.isChecked());
                    checkbox1.updateState();
                    callback.run();
                }
            }
        });
        checkbox2.setChecked(!value);
        checkbox2.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() <= 0) {
                    checkbox1.setChecked(!checkbox2.isChecked());
                    checkbox2.updateState();
                    callback.run();
                }
            }
        });

        /* Animate it in. */
        animateActorIn(checkbox1);
        animateActorIn(checkbox2);

        /* Decorate and add it. */
        mSkin.decorateButton(checkbox1);
        mSkin.decorateButton(checkbox2);
        if (mIsInGame) {
            mOptionsTable.row().left().padLeft(64 * mDisplayDensity).padTop(padTop);
        } else {
            mOptionsTable.row().right().padTop(padTop);
        }
        mRowCount++;
        // Nesting puts both checkboxes in a single options-table cell on one row.
        Table t = new Table();
        t.add(checkbox1);
        t.add(checkbox2);
        mOptionsTable.add(t);

        /* And return it for storage. */
        return checkbox1;
    }
    
    /**
     * The icon button is sized to its background drawable's minimum size, with its origin centred
     * so scale actions pivot about the middle. Each button gets its own row, so the column stacks
     * vertically.
     */
    private void addSocialButton(String img, Runnable onClick) {
        Button button = mSkin.createIconButton(img, false, 0, onClick, mDisplayDensity * 0.3f);
        Drawable d = button.getBackground();
        button.setWidth(d.getMinWidth());
        button.setHeight(d.getMinHeight());
        button.setOrigin(button.getWidth() / 2, button.getHeight() / 2);
        mSocialMediaButtonsTable.row();
        mSocialMediaButtonsTable.add(button);
    }

    /**
     * Starts a 0.15 s fade-and-remove for each actor the constructor added and detaches the input
     * listeners. It does not touch mListener; callers notify it and null it themselves.
     */
    public void close() {
        /* Clear any listeners - we don't want to act on clicks when we're fading out. */
        for (Actor act : mOptionsTable.getChildren()) {
            // Only direct children of the options table lose their listeners, so clicks on those
            // rows do nothing during the fade.
            act.clearListeners();
        }

        /* Fade out the scroll pane; removing it. */
        mScrollPane.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy(64 * mDisplayDensity, 0, 0.15f)
                ),
                Actions.removeActor()));

        /* Social buttons table. */
        if (mSocialMediaButtonsTable != null) {
            for (Actor act : mSocialMediaButtonsTable.getChildren()) {
                act.clearListeners();
            }

            // Outside a level the share column slides 64·density left as it fades; with mIsInGame
            // set it fades in place.
            mSocialMediaButtonsTable.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.fadeOut(0.15f),
                            Actions.moveBy(mIsInGame ? 0 : -64 * mDisplayDensity, 0, 0.15f)
                    ),
                    Actions.removeActor()));
        }

        // The back button leaves the same way, ending in removeActor.
        mBackButton.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.15f),
                        Actions.moveBy(mIsInGame ? 0 : -64 * mDisplayDensity, 0, 0.15f)
                ),
                Actions.removeActor()));

        // The label exists only when the share column does, so it is checked for null the same
        // way.
        if (mVersionLabel != null) {
            mVersionLabel.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f), Actions.removeActor()));
        }

        /* Remove the input listener. */
        mStage.removeListener(mInputListener);

        /* Remove the controller listener, if any. */
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Runs later through Gdx.app.postRunnable rather than immediately, so the removal
                // happens after any controller callback currently running, including one that
                // called close.
                Controllers.removeListener(mControllerListener);
            }
        });

        /* Fade out the fader. */
        mSkin.fader().addAction(Actions.fadeOut(0.15f));
    }
}
