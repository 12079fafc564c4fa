package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.MenuBackground;

import org.junit.Test;

import java.io.File;

public class DesktopStartTest {
    /**
     * With no saved state the program loads the islands behind the menu and shows the main menu.
     */
    @Test
    public void firstStartReachesTheMainMenu() throws Throwable {
        new File("game_state.json").delete();
        final boolean[] shown = new boolean[1];
        new DesktopRun() {
            @Override
            boolean frame() {
                shown[0] = findButton(ui.getRoot(), I18N.__("menuPlay")) != null &&
                        findButton(ui.getRoot(), I18N.__("exit")) != null &&
                        background.getActors().size > 0 && background.getActors().get(0) instanceof MenuBackground;
                return shown[0];
            }
        }.run(1800, "path=");
        assertTrue(shown[0]);
    }

    /**
     * Worlds are the numbered folders in numeric order, each with its island and its numbered
     * levels; the level's number says its kind.
     */
    @Test
    public void worldsAndLevelsComeFromTheAssetsFolder() {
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
        int[] levelOrdinals = {1, 2, 3, 5};
        assertEquals(levelOrdinals.length, cloudTemple.levels.size());
        for (int i = 0; i < levelOrdinals.length; i++) {
            assertEquals(levelOrdinals[i], cloudTemple.levels.get(i).ordinal);
            assertEquals(cloudTemple, cloudTemple.levels.get(i).world);
        }
        assertEquals(4, cloudTemple.normalLevelCount);
        assertTrue(cloudTemple.levels.get(3).isFinalLevelInWorld());
        assertNotNull(cloudTemple.createRace());
        assertTrue(state.worlds.get(3).levels.get(0).isFinalLevelInGame());

        // Below 20 normal, 20 to 39 challenge, 40 to 59 hidden, 60 and above other special levels.
        World.Level challenge = new World.Level("10_Cloud_Temple/20_Peak");
        World.Level hidden = new World.Level("10_Cloud_Temple/59_Cellar");
        World.Level other = new World.Level("10_Cloud_Temple/60_Bonus");
        assertFalse(cloudTemple.levels.get(0).isSpecialLevel());
        assertTrue(challenge.isChallengeLevel() && !challenge.isHiddenLevel());
        assertTrue(hidden.isHiddenLevel() && !hidden.isChallengeLevel());
        assertTrue(other.isSpecialLevel() && !other.isChallengeLevel() && !other.isHiddenLevel());
    }
}
