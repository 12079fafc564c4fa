package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.MenuBackground;

import org.junit.Test;

import java.io.File;

public class DesktopStartTest {
    /**
     * With no saved state the program loads the islands behind the menu and plays the tutorial
     * world's first level as a tutorial, whose script ends in the main menu. Settings offer it
     * again; on a touch screen it asks for the controls first, and a touch on the right half
     * chooses touch controls. The script is skipped forward as its skip button does. A link that
     * names a world but no level starts nothing of its own.
     */
    @Test
    public void firstStartPlaysTheTutorialThenTheMainMenu() throws Throwable {
        // The relative path resolves in the working directory, so the run begins without saved
        // state.
        new File("game_state.json").delete();
        final DesktopOptionsTest.TouchPlatform platform = new DesktopOptionsTest.TouchPlatform();
        // An array, so the anonymous script can count and the assertion after run can read the
        // count.
        final int[] tutorials = new int[1];
        try {
            new DesktopRun() {
                Game tutorial;
                boolean settingsOpened, tutorialChosen, controlsChosen;
                int waited;

                @Override
                boolean frame() throws Exception {
                    Game game = latestGame();
                    // A Game not seen before is a new tutorial: the first comes at startup, the
                    // second after playTutorialAgain, which gives the count of 2 checked after the
                    // run.
                    if (game != null && game != tutorial) {
                        assertEquals(GameState.GameType.TUTORIAL, game.gameType());
                        assertEquals("0_Tutorial/01_First_Run", ((Level) field(game, "mLevel")).worldLevel.path);
                        tutorial = game;
                        tutorials[0]++;
                    }
                    if (game != null) {
                        ((Tutorial) field(game, "mTutorial")).mScriptReader.skipForward();
                        if (findLabel(ui.getRoot(), I18N.__("chooseYourControls")) &&
                                !controlsChosen && ++waited > 30) {
                            // Three quarters of the width lies in the right half, at half the
                            // height; these go straight to the UI stage as screen coordinates.
                            ui.touchDown(3 * Gdx.graphics.getWidth() / 4, Gdx.graphics.getHeight() / 2, 0, 0);
                            ui.touchUp(3 * Gdx.graphics.getWidth() / 4, Gdx.graphics.getHeight() / 2, 0, 0);
                            controlsChosen = true;
                        }
                        return false;
                    }
                    boolean menuShown = findButton(ui.getRoot(), I18N.__("menuPlay")) != null &&
                            find(background.getRoot(), MenuBackground.class) != null;
                    // Menus slide in before they take input.
                    if (++waited < 30) {
                        return false;
                    }
                    // Settings are opened only once, after the first tutorial has ended in the
                    // menu.
                    if (menuShown && tutorials[0] == 1 && !settingsOpened) {
                        click(ui, findButton(ui.getRoot(), I18N.__("menuSettings")));
                        settingsOpened = true;
                        waited = 0;
                    } else if (findButton(ui.getRoot(), I18N.__("playTutorialAgain")) != null && !tutorialChosen) {
                        // Set before the click, so the second tutorial starts as on a touch screen
                        // and asks for the controls.
                        platform.touch = true;
                        click(ui, findButton(ui.getRoot(), I18N.__("playTutorialAgain")));
                        tutorialChosen = true;
                        waited = 0;
                    }
                    // Ends the run only when the main menu is back after the controls were chosen,
                    // which happens after the second tutorial.
                    return menuShown && controlsChosen;
                }
            }.run(1800, "path=/play/10");
            assertEquals(2, tutorials[0]);
            assertTrue(App.getPreferences().getBoolean("enableTouchControls", false));
        } finally {
            // In finally, so a failed run still restores the platform and removes the preference
            // before later tests run.
            platform.remove();
            App.getPreferences().remove("enableTouchControls");
            App.getPreferences().flush();
        }
    }

    /**
     * Worlds are the numbered folders in numeric order, each with its island and its numbered
     * levels; the level's number says its kind.
     */
    @Test
    public void worldsAndLevelsComeFromTheAssetsFolder() {
        // Gives GameState.load the Gdx.files it reads the folders through.
        Headless.start();
        GameState state = GameState.load(new GameAssetManager());
        String[] paths = {"0_Tutorial", "10_Cloud_Temple", "20_Snow_Valley", "110_Final_Run"};
        int[] ordinals = {0, 10, 20, 110};
        assertEquals(paths.length, state.worlds.size());
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], state.worlds.get(i).path);
            assertEquals(ordinals[i], state.worlds.get(i).ordinal);
        }
        assertTrue(state.worlds.get(0).isTutorial());

        World cloudTemple = state.worlds.get(1);
        assertEquals("10_Cloud_Temple/00_island", cloudTemple.islandLevel.path);
        assertNull(cloudTemple.coverLevel);
        // Ordinals 1, 2, 3 and 5 are normal levels, 20 is a challenge level and 40 a hidden one,
        // so normalLevelCount is 4 and levels.get(3), ordinal 5, is the world's final level.
        int[] levelOrdinals = {1, 2, 3, 5, 20, 40};
        assertEquals(levelOrdinals.length, cloudTemple.levels.size());
        for (int i = 0; i < levelOrdinals.length; i++) {
            assertEquals(levelOrdinals[i], cloudTemple.levels.get(i).ordinal);
            assertEquals(cloudTemple, cloudTemple.levels.get(i).world);
        }
        assertEquals(4, cloudTemple.normalLevelCount);
        assertTrue(cloudTemple.levels.get(3).isFinalLevelInWorld());
        assertNotNull(cloudTemple.createRace());
        // worlds.get(3) is 110_Final_Run, the last world, whose first level ends the game.
        assertTrue(state.worlds.get(3).levels.get(0).isFinalLevelInGame());

        // Below 20 normal, 20 to 39 challenge, 40 to 59 hidden, 60 and above other special levels.
        World.Level challenge = new World.Level("10_Cloud_Temple/20_Peak");
        // 59 is the top of the hidden range and 60 the first other special level; these levels are
        // built from a path alone, outside any loaded world.
        World.Level hidden = new World.Level("10_Cloud_Temple/59_Cellar");
        World.Level other = new World.Level("10_Cloud_Temple/60_Bonus");
        assertFalse(cloudTemple.levels.get(0).isSpecialLevel());
        assertTrue(challenge.isChallengeLevel() && !challenge.isHiddenLevel());
        assertTrue(hidden.isHiddenLevel() && !hidden.isChallengeLevel());
        assertTrue(other.isSpecialLevel() && !other.isChallengeLevel() && !other.isHiddenLevel());
    }
}
