/*
 * Shows a scrollable, right-aligned column of language buttons and a back button over a
 * half-dimmed fader. Picking a language writes the "locale" preference, or removes it for the
 * default entry, flushes it and reloads I18N through the asset manager, then reports completion.
 * The back button and the BACK or ESCAPE key close the chooser without touching the preference.
 * Each exit path calls close(), which animates the widgets out, detaches the stage key listener
 * and fades the fader. Each exit path also reports completed() only while mListener is non-null
 * and then nulls it, so completion is reported once. mRowCount staggers the entry animation of
 * each button by its row order.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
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

/** UI for allowing the user to select a language to use to play the game. */
public class LanguageChooser {
    Listener mListener;
    GameSkin mSkin;
    Table mLanguagesTable;
    Stage mStage;
    ScrollPane mScrollPane;
    Button mBackButton;
    Preferences mPrefs;
    float mDisplayDensity;
    /**
     * Starts at 1, so the first option waits 0.05 seconds before it appears; addOption increments
     * it after each row.
     */
    int mRowCount = 1;
    GameAssetManager mAssetManager;
    /**
     * Kept in a field so close() can detach this exact listener from the stage.
     */
    InputListener mInputListener;

    public LanguageChooser(Stage stage, GameSkin skin, GameAssetManager assetManager,
            Listener listener) {
        mListener = listener;
        mSkin = skin;
        mLanguagesTable = new Table();
        mStage = stage;
        mPrefs = App.getPreferences();
        mAssetManager = assetManager;

        // UI layout:
        mScrollPane = new ScrollPane(mLanguagesTable);
        mScrollPane.setFillParent(true);
        mDisplayDensity = Gdx.graphics.getDensity();
        // Pads the table by 16 units and lets cells expand horizontally, with 8-unit spacing and
        // 16 units on the right, all scaled by density.
        mLanguagesTable.pad(16 * mDisplayDensity).defaults().expandX().space(8 * mDisplayDensity)
                .spaceRight(16 * mDisplayDensity);
        stage.addActor(mScrollPane);
        stage.setKeyboardFocus(mScrollPane);
        mInputListener =  new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                // Returning true marks the key as handled; any other key is passed on with false.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    close();
                    // The null check stops a second key press, or one after a language was chosen,
                    // from reporting completion again.
                    if (mListener != null) {
                        mListener.completed();
                        mListener = null;
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
        mStage.addListener(mInputListener);

        // A null locale removes the stored preference instead of writing a value.
        addOption(I18N.__("defaultLanguage"), new Runnable() {
            @Override
            public void run() {
                setLocale(null); // use the default locale
            }
        });
        addOption("English", new Runnable() {
            @Override
            public void run() {
                setLocale("en");
            }
        });
        // Prefixing "" turns the GameSkin glyph constant into a String label.
        addOption("" + GameSkin.GLYPH_CHINESE_TRADITIONAL, new Runnable() {
            @Override
            public void run() {
                setLocale("zh_TW");
            }
        });
        addOption("" + GameSkin.GLYPH_CHINESE, new Runnable() {
            @Override
            public void run() {
                setLocale("zh_CN");
            }
        });
        addOption("Dansk", new Runnable() {
            @Override
            public void run() {
                setLocale("dk");
            }
        });
        addOption("Deutsch", new Runnable() {
            @Override
            public void run() {
                setLocale("de");
            }
        });
        addOption("Español", new Runnable() {
            @Override
            public void run() {
                setLocale("es");
            }
        });
        addOption("Français", new Runnable() {
            @Override
            public void run() {
                setLocale("fr");
            }
        });
        addOption("Italiano", new Runnable() {
            @Override
            public void run() {
                setLocale("it");
            }
        });
        addOption("Nederlands", new Runnable() {
            @Override
            public void run() {
                setLocale("nl");
            }
        });
        addOption("" + GameSkin.GLYPH_JAPANESE, new Runnable() {
            @Override
            public void run() {
                setLocale("ja");
            }
        });
        addOption("Suomi", new Runnable() {
            @Override
            public void run() {
                setLocale("fi");
            }
        });
        addOption("Oulu", new Runnable() {
            @Override
            public void run() {
                setLocale("oulu");
            }
        });
        addOption("Polski", new Runnable() {
            @Override
            public void run() {
                setLocale("pl");
            }
        });
        addOption("Português brasileiro", new Runnable() {
            @Override
            public void run() {
                setLocale("pt_BR");
            }
        });
        addOption("Rossiya", new Runnable() {
            @Override
            public void run() {
                setLocale("ru");
            }
        });
        addOption("Thai", new Runnable() {
            @Override
            public void run() {
                setLocale("th");
            }
        });

        // The back button ends the chooser the same way as the BACK and ESCAPE keys.
        mBackButton = skin.createBackButton(new Runnable() {
            @Override
            public void run() {
                close();
                if (mListener != null) {
                    mListener.completed();
                    mListener = null;
                }
            }
        });
        mStage.addActor(mBackButton);
        // close() fades the fader back out.
        mSkin.fader().addAction(Actions.alpha(0.5f, 0.15f));
    }

    /**
     * The preference is written and flushed before loadConfiguredLocale, which is passed the same
     * preferences. A tap after the chooser has completed, during its fade, changes nothing.
     */
    private void setLocale(String locale) {
        if (mListener == null) {
            return;
        }
        if (locale != null) {
            mPrefs.putString("locale", locale);
        } else {
            mPrefs.remove("locale");
        }
        mPrefs.flush();
        // completed() runs after loadConfiguredLocale, so the listener sees I18N already reloaded.
        close();
        I18N.getInstance().loadConfiguredLocale(mAssetManager, mPrefs);
        mListener.completed();
        mListener = null;
    }

    /**
     * Appends one right-aligned button row whose callback runs only for the first pointer; the
     * button fades in after a delay based on its row.
     */
    private TextButton addOption(String label, final Runnable callback) {
        final TextButton button = new TextButton(label, mSkin);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.getPointer() > 0) {
                    return; // ignore clicks from other pointers
                }
                callback.run();
            }
        });

        // SLIDE_AMOUNT is negative, so the first moveBy shifts the button 64 units right and the
        // timed moveBy slides it back left.
        float SLIDE_AMOUNT = -64f * mDisplayDensity;
        // The delay grows by 0.05 seconds per row, so the third added option (mRowCount 3) waits
        // 0.15 seconds.
        button.addAction(Actions.sequence(Actions.alpha(0),
                Actions.delay(mRowCount * 0.05f),
                Actions.moveBy(-SLIDE_AMOUNT, 0),
                Actions.parallel(
                        Actions.fadeIn(.15f),
                        Actions.moveBy(SLIDE_AMOUNT, 0, .15f))));
        // Keeps the button invisible in any draw that happens before its alpha(0) action first
        // runs.
        button.setColor(1, 1, 1, 0);
        mSkin.decorateButton(button);

        // Starts a new table row and right-aligns its cell.
        mLanguagesTable.row().right();
        mLanguagesTable.add(button);
        ++mRowCount;
        return button;
    }

    /**
     * Slides the scroll pane right and the back button left as they fade, and removes each only
     * after its fade ends. The key listener is detached at once, so BACK or ESCAPE cannot trigger
     * another close. mListener is left for the callers to null.
     */
    private void close() {
        mScrollPane.addAction(Actions.sequence(
                Actions.parallel(Actions.fadeOut(.15f),
                        Actions.moveBy(64f * mDisplayDensity, 0, .15f)),
                Actions.removeActor()));
        mBackButton.addAction(Actions.sequence(
                Actions.parallel(Actions.fadeOut(.15f),
                        Actions.moveBy(-64f * mDisplayDensity, 0, .15f)),
                Actions.removeActor()));
        mStage.removeListener(mInputListener);
        mSkin.fader().addAction(Actions.fadeOut(0.15f));
    }

    /**
     * Called once, when the chooser is done, whether a language was chosen or not.
     */
    public interface Listener {
        void completed();
    }
}
