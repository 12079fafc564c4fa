/*
 * Headless tests of GameState over world and level folders made in the local directory. The first
 * saves a session and loads it back, then again with an unknown achievement name edited into the
 * saved JSON. The second writes results to scores.json through ScoreBoard and checks
 * getUnlockedCharacters after each step, under NORMAL, RACE and the unlockEverything preference.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static com.zallalia.fastlikeafox.GameState.Character.FOX;
import static com.zallalia.fastlikeafox.GameState.Character.GOLDEN_FOX;
import static com.zallalia.fastlikeafox.GameState.Character.ROOSTER;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class GameStateTest {
    @Test
    public void sessionSurvivesSaveAndLoad() {
        Headless.start();
        // Removes any earlier saved state, so the first load starts fresh.
        Gdx.files.local("game_state.json").delete();
        // Empty folders named like worlds and levels are enough for load to find them.
        Gdx.files.local("01_Forest/01_Start").mkdirs();
        Gdx.files.local("01_Forest/02_Hill").mkdirs();
        Gdx.files.local("02_Snow/01_Cold").mkdirs();

        GameState state = GameState.load(new GameAssetManager());
        assertEquals(2, state.worlds.size());
        state.gameType = GameState.GameType.RACE;
        state.character = GameState.Character.ROOSTER;
        state.currentWorld = state.worlds.get(0);
        // The second level of 01_Forest, 02_Hill, as the path check after loading confirms.
        state.currentLevel = state.worlds.get(0).levels.get(1);
        state.pendingAchievements.add(GameState.GlobalAchievement.NO_COINS);
        state.save();

        GameState loaded = GameState.load(new GameAssetManager());
        assertEquals(GameState.GameType.RACE, loaded.gameType);
        assertEquals(GameState.Character.ROOSTER, loaded.character);
        // assertSame: the restored current world must be the very object in the worlds list, and
        // the level must point back to it.
        assertSame(loaded.worlds.get(0), loaded.currentWorld);
        assertEquals("01_Forest/02_Hill", loaded.currentLevel.path);
        assertSame(loaded.worlds.get(0), loaded.currentLevel.world);
        assertEquals(Collections.singleton(GameState.GlobalAchievement.NO_COINS), loaded.pendingAchievements);

        // An achievement this version doesn't know is left out, and the rest still load.
        FileHandle file = Gdx.files.local("game_state.json");
        // Edits the saved text directly, placing an unknown name before the known one.
        file.writeString(file.readString().replace("[\"NO_COINS\"]", "[\"RETIRED\",\"NO_COINS\"]"), false);
        loaded = GameState.load(new GameAssetManager());
        assertEquals(Collections.singleton(GameState.GlobalAchievement.NO_COINS), loaded.pendingAchievements);
        assertEquals("01_Forest/02_Hill", loaded.currentLevel.path);
        file.delete();
    }

    private static void beat(String levelPath, GameState.Character character) {
        ScoreBoard board = ScoreBoard.load(levelPath, GameState.GameType.NORMAL);
        if (board == null) {
            // A new board when this level has no saved one yet.
            board = new ScoreBoard(levelPath, 10, 0, 0, 60000000000L, GameState.GameType.NORMAL);
        }
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = character;
        // Nanoseconds, as timeToString reads them: 50 seconds.
        result.elapsedTime = 50000000000L;
        board.addResult(result, null);
        // Written to the level's scores.json, where the next load and the cleanup steps find it.
        board.save();
    }

    private static GameState loadWithSavedType(GameState.GameType gameType) {
        GameState state = GameState.load(new GameAssetManager());
        // Overwritten after load, standing in for the game type that was saved.
        state.gameType = gameType;
        return state;
    }

    @Test
    public void roosterAndGoldenFoxUnlockInNormalModeOrWithCheatMode() {
        Headless.start();
        String[] levels = {"01_Forest/01_Start", "01_Forest/02_Hill", "01_Forest/20_Bonus", "02_Snow/01_Cold"};
        for (String level : levels) {
            Gdx.files.local(level).mkdirs();
            // Clears results from earlier runs, so nothing is unlocked at the start.
            Gdx.files.local(level + "/scores.json").delete();
        }
        GameState.GameType normal = GameState.GameType.NORMAL;
        assertEquals(Arrays.asList(FOX), loadWithSavedType(normal).getUnlockedCharacters());

        // A normal level beaten only by the rooster does not count for the fox.
        beat("01_Forest/01_Start", FOX);
        beat("01_Forest/02_Hill", ROOSTER);
        // The fox has now beaten 01_Start and 01_Cold but not 02_Hill, so the rooster stays
        // locked; beating 02_Hill with the fox next completes all three normal levels.
        beat("02_Snow/01_Cold", FOX);
        assertEquals(Arrays.asList(FOX), loadWithSavedType(normal).getUnlockedCharacters());
        beat("01_Forest/02_Hill", FOX);
        assertEquals(Arrays.asList(FOX, ROOSTER), loadWithSavedType(normal).getUnlockedCharacters());

        // Every challenge level beaten by the golden fox unlocks it, but only with NORMAL saved.
        beat("01_Forest/20_Bonus", GOLDEN_FOX);
        assertEquals(Arrays.asList(FOX, GOLDEN_FOX, ROOSTER), loadWithSavedType(normal).getUnlockedCharacters());
        // Same results on disk, but with RACE saved only the fox is unlocked.
        assertEquals(Arrays.asList(FOX), loadWithSavedType(GameState.GameType.RACE).getUnlockedCharacters());

        // Cheat mode unlocks both without any result.
        for (String level : levels) {
            Gdx.files.local(level + "/scores.json").delete();
        }
        // Set only for the try block and removed in finally, so later tests never see it.
        App.getPreferences().putBoolean("unlockEverything", true);
        try {
            assertEquals(Arrays.asList(FOX, GOLDEN_FOX, ROOSTER),
                    loadWithSavedType(GameState.GameType.RACE).getUnlockedCharacters());
        } finally {
            App.getPreferences().remove("unlockEverything");
        }
    }
}
