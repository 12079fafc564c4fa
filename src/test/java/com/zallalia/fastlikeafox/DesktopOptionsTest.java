/*
 * Drives the options menu end to end in a desktop run: DesktopRun calls frame() once per frame,
 * and frame() walks a fixed array of Step lambdas. It moves on only when the current step returns
 * true, and it always lets at least two frames pass first so fades and slide-ins can progress. The
 * steps share the anonymous class's fields (prefs, dialog, tutorial, counters), so later steps
 * check what earlier ones set. A saved game state, a German default locale and a touch-capable
 * platform are installed before the run, and the finally block undoes all three and clears the
 * preferences.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.ExtendedCrystalDrawable;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.Letterboxer;
import com.zallalia.fastlikeafox.ui.MessageDialog;
import com.zallalia.fastlikeafox.ui.PaddedSpriteDrawable;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DesktopOptionsTest {
    /**
     * The desktop platform, answering that it has a touch screen while touch is set.
     */
    static class TouchPlatform extends PlatformUtil {
        /**
         * Read by supportsTouch on every call, so changing it mid-run affects only menus built
         * afterwards; it starts false, so the first options page is the desktop one.
         */
        boolean touch;

        TouchPlatform() {
            // Installs this object as the platform instance PlatformUtil holds, until remove is
            // called in the test's finally block; constructing another would replace it.
            sInstance = this;
        }

        void remove() {
            // Drops the stub so code run after this test does not see touch support.
            sInstance = null;
        }

        @Override
        public boolean supportsTouch() {
            return touch;
        }
    }

    /**
     * One stage of the scripted walk through the menus; frame() runs the current step at most once
     * per frame and stays on it until it returns true.
     */
    interface Step {
        /**
         * @return false to be run again on a later frame
         */
        boolean run() throws Exception;
    }

    /**
     * Settings from the main menu, each row in turn through the real OptionsMenu and App: music
     * and sound off and on (the menu music follows at once, MultiSound reads the volume), ghost,
     * cheat mode (every character unlocked), the privacy address, the scrolling credits, the
     * languages of three scripts (bundle, skin and font reloaded, the choice read again as at a
     * start) and Default back to the system language; on a touch screen also tap or touch
     * controls with the offer of the tutorial, and quick reset. Back leads to the main menu with
     * the unlock the cheat brought. Play tutorial again starts the tutorial, and in its menu the
     * offer's OK starts it over. A tap during a screen's fade-out does nothing more: a language
     * after Back, a dialog's OK after Back, the like menu's Back after a page. A slow frame keeps
     * the credits' bars, a pressed icon's highlight leaves Vector3.Zero zero, and the app's end
     * frees the skin's font.
     */
    @Test
    public void everyOptionsRowTakesEffect() throws Throwable {
        // A saved state with the NORMAL game type and the FOX character, written to the working
        // directory before the run starts and deleted in the finally block.
        try (FileWriter writer = new FileWriter(new File("game_state.json"))) {
            writer.write("{\"gameType\":\"NORMAL\",\"character\":\"FOX\"}");
        }
        // The system locale is kept for the finally block; with German as the default, the Default
        // language row later lands on de, which assertLanguage("de", "latin") checks.
        final Locale systemLocale = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        final TouchPlatform platform = new TouchPlatform();
        final List<String> musicCalls = new ArrayList<String>();
        final List<String> soundCalls = new ArrayList<String>();
        final List<String> netCalls = new ArrayList<String>();
        // One-element arrays let the anonymous class hand results back to the test after run
        // returns, since captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        final BitmapFont[] font = new BitmapFont[1];
        try {
            new DesktopRun() {
                // Index into steps of the step being tried.
                int step;
                // Frames since the last step finished; frame() runs nothing until this reaches 2.
                int wait;
                float scrollY;
                // Counts calls of the dialog's OK callback; the test needs exactly 1.
                int acknowledged;
                // Frames the play-button count step waits for the main menu's fade to end.
                int waited;
                MessageDialog dialog;
                Preferences prefs;
                Game tutorial;
                final Step[] steps = {
                    () -> {
                        TextButton settings = button("menuSettings");
                        // The private menu music is read by reflection; the step retries until
                        // Settings has settled and the music exists, so there is an instance to
                        // replace.
                        Field menuMusic = App.class.getDeclaredField("mMenuMusic");
                        menuMusic.setAccessible(true);
                        if (!settled(settings) || menuMusic.get(app) == null) {
                            return false;
                        }
                        // Later volume changes then show up as strings such as setVolume[0.0].
                        menuMusic.set(app, recorder(Music.class, musicCalls));
                        prefs = App.getPreferences();
                        click(ui, settings);
                        return true;
                    },
                    () -> {
                        // Waiting for the cheat row in its off state shows the options page has
                        // been built and has finished coming in.
                        if (!settled(findButton(ui.getRoot(), I18N.__("cheatMode") + ": " + I18N.__("off")))) {
                            return false;
                        }
                        // The rows a desktop player sees.
                        for (String key : new String[]{"playTutorialAgain", "chooseLanguage", "musicVolume",
                                "soundVolume", "ghost", "privacyButton", "about"}) {
                            assertNotNull(key, button(key));
                        }
                        // With touch false, these rows are not built.
                        assertNull(button("tapControls"));
                        assertNull(button("quickReset"));
                        // Each click flips one row: music and sound from on to off, ghost off,
                        // cheat mode on.
                        click(ui, button("musicVolume"));
                        click(ui, button("soundVolume"));
                        click(ui, button("ghost"));
                        click(ui, findButton(ui.getRoot(), I18N.__("cheatMode") + ": " + I18N.__("off")));
                        // The default passed is 100, so 0 proves the toggle stored the preference,
                        // and the menu music got setVolume 0 at once.
                        assertEquals(0, prefs.getInteger("musicVolume", 100));
                        assertEquals("setVolume[0.0]", musicCalls.get(musicCalls.size() - 1));
                        // With the sound volume at 0, MultiSound makes no call at all on the
                        // recorded sound.
                        playTum();
                        assertEquals(0, soundCalls.size());
                        assertFalse(prefs.getBoolean("ghost", true));
                        assertNotNull(findButton(ui.getRoot(), I18N.__("cheatMode") + ": " + I18N.__("on")));
                        // A GameState loaded afresh from disk has every Character unlocked, so
                        // cheat mode saved its unlock.
                        assertTrue(GameState.load(new GameAssetManager()).getUnlockedCharacters().containsAll(
                                Arrays.asList(GameState.Character.values())));

                        click(ui, button("musicVolume"));
                        click(ui, button("soundVolume"));
                        // Music back on goes to 0.7; a played sound records play, whose long
                        // answer from the recorder is 1, then setVolume with that id 1 and 0.7.
                        assertEquals("setVolume[0.7]", musicCalls.get(musicCalls.size() - 1));
                        playTum();
                        assertEquals(Arrays.asList("play", "setVolume[1, 0.7]"), soundCalls);
                        // Opens the privacy dialog that the next step closes with OK.
                        click(ui, button("privacyButton"));
                        return true;
                    },
                    // The address in a dialog; its OK goes back to the options.
                    () -> tap(button("ok")),
                    () -> tap(button("about")),
                    () -> {
                        // The start position of the credits, so the next step can see them scroll.
                        scrollY = credits().getScrollY();
                        // A slow frame takes the bars past their full height; they stay.
                        find(ui.getRoot(), Letterboxer.class).act(1);
                        assertTrue(find(ui.getRoot(), Letterboxer.RectangleShape.class).getHeight() > 0);
                        return true;
                    },
                    () -> {
                        // Retries until the credits have scrolled past their start, then leaves
                        // with Escape.
                        if (credits().getScrollY() <= scrollY) {
                            return false;
                        }
                        press(ui, Input.Keys.ESCAPE);
                        return true;
                    },
                    () -> tap(button("chooseLanguage")),
                    // Back, then a language tapped during the fade: the language stays.
                    () -> {
                        if (!settled(findButton(ui.getRoot(), "Rossiya"))) {
                            return false;
                        }
                        // Escape starts the fade back; the language clicked in the same frame must
                        // not be stored, so no locale key exists.
                        press(ui, Input.Keys.ESCAPE);
                        click(ui, findButton(ui.getRoot(), "Rossiya"));
                        assertFalse(prefs.contains("locale"));
                        return true;
                    },
                    () -> tap(button("chooseLanguage")),
                    () -> tap(findButton(ui.getRoot(), "Rossiya")),
                    () -> {
                        if (!settled(button("chooseLanguage"))) {
                            return false;
                        }
                        // The chosen language's bundle and the cyrillic font are in use on the
                        // rebuilt rows.
                        assertLanguage("ru", "cyrillic");
                        // tap returns false until the rebuilt chooser row is usable, so the step
                        // retries.
                        return tap(button("chooseLanguage"));
                    },
                    () -> tap(findButton(ui.getRoot(), "Thai")),
                    () -> {
                        if (!settled(button("chooseLanguage"))) {
                            return false;
                        }
                        assertLanguage("th", "thai");
                        // A start reads the choice again.
                        assertEquals("th", prefs.getString("locale"));
                        // A new I18N loading the configured locale from the same preferences ends
                        // on th, as a restart would.
                        I18N started = new I18N();
                        started.loadConfiguredLocale(new GameAssetManager(), prefs);
                        assertEquals("th", started.locale().getLanguage());
                        return tap(button("chooseLanguage"));
                    },
                    () -> tap(button("defaultLanguage")),
                    () -> {
                        if (!settled(button("chooseLanguage"))) {
                            return false;
                        }
                        // Default removes the locale key, so the German default applies again with
                        // the latin font.
                        assertLanguage("de", "latin");
                        assertFalse(prefs.contains("locale"));
                        // From here PlatformUtil reports touch, so menus built later include the
                        // touch rows.
                        platform.touch = true;
                        // A dialog over the options, using the app's skin read by reflection; its
                        // callback only counts.
                        dialog = new MessageDialog(ui, (GameSkin) field(app, "mSkin"), "", "OK", () -> acknowledged++);
                        return true;
                    },
                    // Back leaves the options and a dialog over them; OK during the fade
                    // acknowledges nothing more.
                    () -> {
                        // Escape counts as one acknowledgement; the OK click in the same frame,
                        // during the fade, must not add a second, so the count stays 1.
                        press(ui, Input.Keys.ESCAPE);
                        click(ui, findButton(dialog, "OK"));
                        assertEquals(1, acknowledged);
                        return true;
                    },
                    // The cheat unlocked the golden fox and the rooster, shown one at a time.
                    () -> tap(button("continue")),
                    () -> tap(button("menuSettings")),
                    () -> {
                        // quickReset is built only when touch is reported, so waiting for it also
                        // proves the page was rebuilt with touch.
                        if (!settled(button("quickReset"))) {
                            return false;
                        }
                        // touchControls stores enableTouchControls true and tapControls stores it
                        // false again; the second click also brings up the tutorial offer.
                        click(ui, button("touchControls"));
                        assertTrue(prefs.getBoolean("enableTouchControls", false));
                        click(ui, button("tapControls"));
                        assertFalse(prefs.getBoolean("enableTouchControls", false));
                        return true;
                    },
                    () -> {
                        // Tap controls offer the tutorial; Skip marks it seen.
                        if (!tap(button("skip"))) {
                            return false;
                        }
                        assertTrue(prefs.getBoolean("seenTapControlsTutorial", false));
                        return true;
                    },
                    () -> {
                        // Waits until the offer has gone before using the rows under it.
                        if (button("skip") != null) {
                            return false;
                        }
                        click(ui, button("quickReset"));
                        // The default passed is true, so false proves the click stored quick reset
                        // off.
                        assertFalse(prefs.getBoolean("quickReset", true));
                        press(ui, Input.Keys.ESCAPE);
                        return true;
                    },
                    () -> settled(button("menuPlay")),
                    () -> tap(icon(PaddedSpriteDrawable.class)),
                    // In the like menu, Back held down draws its highlight, which leaves
                    // Vector3.Zero zero.
                    () -> {
                        if (!settled(button("likeFastLikeAFox"))) {
                            return false;
                        }
                        Button back = icon(ExtendedCrystalDrawable.class);
                        // Back's centre is turned into screen coordinates so touchDown goes
                        // through the stage's own hit test; the button stays pressed into the next
                        // step.
                        Vector2 point = ui.stageToScreenCoordinates(back.localToStageCoordinates(
                                new Vector2(back.getWidth() / 2, back.getHeight() / 2)));
                        ui.touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
                        return true;
                    },
                    // Let go off Back. An option opens its page; Back tapped during the fade
                    // does not return a second time.
                    () -> {
                        // Vector3.Zero is a shared mutable constant, so this fails if drawing the
                        // highlight wrote into it.
                        assertTrue(Vector3.Zero.isZero());
                        // Released at the far corner of the screen, away from Back.
                        ui.touchUp(Gdx.graphics.getWidth() - 1, Gdx.graphics.getHeight() - 1, 0, Input.Buttons.LEFT);
                        Net net = Gdx.net;
                        // Gdx.net is swapped for a recorder only around the two clicks and put
                        // back at once; one openURI call shows the page opened and the Back click
                        // in the same frame did nothing more.
                        Gdx.net = recorder(Net.class, netCalls);
                        click(ui, button("likeFastLikeAFox"));
                        click(ui, icon(ExtendedCrystalDrawable.class));
                        Gdx.net = net;
                        assertEquals(Arrays.asList("openURI[https://www.social.example/gamepage]"), netCalls);
                        return true;
                    },
                    () -> {
                        // Half a second at 60 frames lets the fade end before counting.
                        if (++waited < 30) {
                            return false;
                        }
                        // Exactly one Play button means Back during the fade did not build a
                        // second main menu.
                        int playButtons = 0;
                        for (Actor actor : ui.getActors()) {
                            playButtons += actor instanceof TextButton &&
                                    ((TextButton) actor).getText().toString().equals(I18N.__("menuPlay")) ? 1 : 0;
                        }
                        assertEquals(1, playButtons);
                        return true;
                    },
                    () -> tap(button("menuSettings")),
                    () -> tap(button("playTutorialAgain")),
                    () -> {
                        // Retries until Play tutorial again has produced a game of type TUTORIAL,
                        // kept to compare with the restart.
                        tutorial = latestGame();
                        return tutorial != null && tutorial.gameType() == GameState.GameType.TUTORIAL;
                    },
                    // In the tutorial's own menu, the offer's OK starts it over.
                    () -> {
                        // Escape opens the tutorial's own menu, which on touch shows the tap
                        // controls row.
                        press(ui, Input.Keys.ESCAPE);
                        return button("tapControls") != null;
                    },
                    () -> {
                        // Removing the seen flag makes switching to tap controls offer the
                        // tutorial again.
                        prefs.remove("seenTapControlsTutorial");
                        click(ui, button("touchControls"));
                        click(ui, button("tapControls"));
                        return true;
                    },
                    () -> tap(button("ok")),
                    () -> {
                        Game game = latestGame();
                        // A different Game of type TUTORIAL proves the offer's OK restarted it.
                        done[0] = game != tutorial && game.gameType() == GameState.GameType.TUTORIAL;
                        // The skin's font is kept so its texture can be checked after the app has
                        // ended.
                        font[0] = ((GameSkin) field(app, "mSkin")).getFont("default-font");
                        return done[0];
                    },
                };

                @Override
                boolean frame() throws Exception {
                    // Two frames per step at least, so a step after a click always sees actions
                    // that have started.
                    if (++wait < 2) {
                        return false;
                    }
                    // A passed step moves on and resets the wait; true once every step has passed
                    // ends the run.
                    if (steps[step].run()) {
                        step++;
                        wait = 0;
                    }
                    return step == steps.length;
                }

                TextButton button(String key) {
                    // Looks buttons up by translated text, so the same key follows the current
                    // language.
                    return findButton(ui.getRoot(), I18N.__(key));
                }

                boolean settled(Button button) {
                    // Settled means built with listeners and no actions still running, so not
                    // sliding or fading; null counts as not settled, which lets steps wait for
                    // buttons not yet there.
                    return button != null && button.getListeners().size > 0 && button.getActions().size == 0;
                }

                /**
                 * Clicks the button once it has come in.
                 */
                boolean tap(Button button) {
                    if (!settled(button)) {
                        return false;
                    }
                    click(ui, button);
                    return true;
                }

                /**
                 * The icon button added last whose drawable is of that type, on the stage or in a
                 * table on it.
                 */
                Button icon(Class<?> drawable) {
                    // Later matches overwrite earlier ones, so the last in stage order wins; for a
                    // table only the first Button found inside it is checked.
                    Button icon = null;
                    for (Actor actor : ui.getActors()) {
                        Actor button = actor instanceof Button ? actor : actor instanceof Table ? find((Table) actor, Button.class) : null;
                        if (button instanceof Button && drawable.isInstance(((Button) button).getStyle().up)) {
                            icon = (Button) button;
                        }
                    }
                    return icon;
                }

                void playTum() {
                    // A fresh Level holding only the recorded tum.ogg sound, which MultiSound
                    // plays under the name tum.
                    soundCalls.clear();
                    Level level = new Level();
                    level.sounds.put("tum.ogg", recorder(Sound.class, soundCalls));
                    new MultiSound(level, "tum").play();
                }

                ScrollPane credits() {
                    // The first ScrollPane on the stage is taken to be the credits.
                    for (Actor actor : ui.getActors()) {
                        if (actor instanceof ScrollPane) {
                            return (ScrollPane) actor;
                        }
                    }
                    throw new AssertionError("no credits");
                }

                /**
                 * The bundle of that language is loaded and the options rows, built again, use
                 * the font of its script, which has every letter they show.
                 */
                void assertLanguage(String language, String script) {
                    assertEquals(language, I18N.getInstance().locale().getLanguage());
                    TextButton row = button("chooseLanguage");
                    // Every letter of every row in the chooser's table must have a glyph in the
                    // row font; each child is cast to TextButton.
                    BitmapFont font = row.getStyle().font;
                    assertTrue(font.getData().fontFile.name().startsWith("default_font_" + script + "-"));
                    for (Actor actor : row.getParent().getChildren()) {
                        for (char c : ((TextButton) actor).getText().toString().toCharArray()) {
                            assertNotNull(language + " " + c, font.getData().getGlyph(c));
                        }
                    }
                }
            }.run(60 * 60);
            // Only the last step sets done, so true means every step passed within the frame
            // limit.
            assertTrue(done[0]);
            // The app's end frees the skin's font.
            assertEquals(0, font[0].getRegion().getTexture().getTextureObjectHandle());
        } finally {
            // Runs even after a failed assertion: preferences are cleared and flushed, the touch
            // stub removed, the locale restored and the state file deleted.
            App.getPreferences().clear();
            App.getPreferences().flush();
            platform.remove();
            Locale.setDefault(systemLocale);
            new File("game_state.json").delete();
        }
    }

    /**
     * Records each call as its name and arguments; answers false, 0 or null.
     */
    static <T> T recorder(Class<T> type, final List<String> calls) {
        // The handler records the method name, plus the arguments when there are any, then answers
        // false for boolean, 0 for float, 1 for long and null for anything else.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            Class<?> result = method.getReturnType();
            return result == boolean.class ? (Object) false : result == float.class ? (Object) 0f
                    : result == long.class ? (Object) 1L : null;
        }));
    }
}
