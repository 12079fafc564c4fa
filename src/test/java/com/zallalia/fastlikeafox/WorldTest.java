/*
 * Builds Worlds in memory, saves one-result boards for chosen levels to local storage, and checks
 * what World derives from them. Those answers are completion, the black diamond, unlock counts,
 * collected achievements and races. deleteBoards runs before and after each test, so every test
 * starts with no saved boards. played drops the level's held board after saving, so later checks
 * are not answered from a board held from before the save.
 */
package com.zallalia.fastlikeafox;

import static com.zallalia.fastlikeafox.GameState.Character.FOX;
import static com.zallalia.fastlikeafox.GameState.Character.GOLDEN_FOX;
import static com.zallalia.fastlikeafox.GameState.Character.ROOSTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The unlock rules that the level chooser, the world chooser and the results screen read from a
 * world's saved boards.
 */
public class WorldTest {
    private static final long SECOND = 1000000000L;

    @Before
    @After
    public void deleteBoards() {
        // Starts the headless backend that Gdx.files needs for the delete below.
        Headless.start();
        // Named as the race table names worlds; other tests list the folder as worlds.
        Gdx.files.local("10_Cloud_Temple").deleteDirectory();
    }

    /**
     * Levels are named world/level in the given order. normalLevelCount counts only levels that
     * are not special, so 20_Spire and 40_Hall below are left out.
     */
    private static World world(String path, String... levels) {
        World world = new World(path);
        for (String name : levels) {
            World.Level level = new World.Level(path + "/" + name);
            level.world = world;
            world.levels.add(level);
            if (!level.isSpecialLevel()) {
                world.normalLevelCount++;
            }
        }
        return world;
    }

    /**
     * Saves a board for the level holding one result: every coin of a board of three, inside
     * the target time, and the black diamond if asked.
     */
    private static void played(World.Level level, GameState.Character character, int hiddenCoins) {
        ScoreBoard board = new ScoreBoard(level.path, 3, 0, 0, 30 * SECOND, GameState.GameType.NORMAL);
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = character;
        result.coins = 3;
        result.hiddenCoins = hiddenCoins;
        result.elapsedTime = 20 * SECOND;
        board.addResult(result, null);
        board.save();
        // Clears the board the level may hold, so later checks are not answered from a board held
        // before this save.
        level.scoreBoard = null;
    }

    @Test
    public void unlocksFollowTheNormalLevelsResults() {
        // Indexes 0 to 2 are the normal levels 01_Gate, 02_Steps and 03_Bridge; indexes 3 and 4
        // are the special 20_Spire and 40_Hall.
        World world = world("10_Cloud_Temple", "01_Gate", "02_Steps", "03_Bridge", "20_Spire", "40_Hall");
        assertEquals(3, world.normalLevelCount);
        assertFalse(world.hasBeenCompleted());
        assertEquals(1, world.getRaceUnlockLimit());
        // Worlds up to ordinal 30 open their challenge after as many achievements as normal levels.
        assertEquals(3, world.getChallengeLevelUnlockLimit());
        // Ordinal 40 is past 30, so this world's limit is not its normal level count of 3.
        assertEquals(5, world("40_Lava_Caves", "01_Heat", "02_Flow", "03_Core").getChallengeLevelUnlockLimit());

        // A diamond on a special level doesn't count; on a normal level it opens the hidden level.
        played(world.levels.get(4), FOX, 1);
        assertFalse(world.blackDiamondFound());
        played(world.levels.get(1), ROOSTER, 1);
        assertTrue(world.blackDiamondFound());

        // The race counts the character's own results on normal levels.
        assertEquals(0, world.normalLevelsUnlockedCount(FOX));
        // The fox's only board so far is on 40_Hall, a special level, hence 0 above; the rooster
        // has 02_Steps.
        assertEquals(1, world.normalLevelsUnlockedCount(ROOSTER));

        // The last normal level completes the world, whatever special levels follow it.
        played(world.levels.get(2), FOX, 0);
        // Playing 03_Bridge, index 2, is enough, although 01_Gate has no board at all.
        assertTrue(world.hasBeenCompleted());
        assertEquals(1, world.normalLevelsUnlockedCount(FOX));
        assertFalse(world("20_Snow_Valley").hasBeenCompleted());

        // Challenge achievements are the golden fox's, and count for both foxes but not the
        // rooster.
        played(world.levels.get(3), GOLDEN_FOX, 0);
        // The fox counts three boards at 3 each: its own on 40_Hall and 03_Bridge, and the golden
        // fox's on 20_Spire. The rooster has only 02_Steps.
        assertEquals(3 + 3 + 3, world.getCollectedAchievementsForCharacter(FOX));
        assertEquals(3, world.getCollectedAchievementsForCharacter(GOLDEN_FOX));
        assertEquals(3, world.getCollectedAchievementsForCharacter(ROOSTER));
    }

    @Test
    public void aRaceTakesItsTablesLevelsAndSavesOnlyABetterRun() {
        // 05_Roof ends this world's race: the race takes the three levels up to it and leaves
        // 20_Spire out.
        World world = world("10_Cloud_Temple", "01_Gate", "02_Steps", "05_Roof", "20_Spire");
        World.Race race = world.createRace();
        assertEquals(3, race.levels.size());
        assertEquals("10_Cloud_Temple/05_Roof", race.getLastLevel().path);
        assertNull(world("20_Snow_Valley", "04_Ice", "05_Pine").createRace());
        assertNull(world("15_Nowhere", "01_Gate").createRace());

        for (int pass = 0; pass < 3; pass++) {
            // Runs of 10 s, then 50 s, then 5 s at every level.
            long time = new long[]{10, 50, 5}[pass] * SECOND;
            for (World.Level level : race.levels) {
                // On the first pass no race board is saved, so a new one is put in its place.
                if (!race.loadScoreboard(level)) {
                    race.scoreBoards.put(level, new ScoreBoard(level.path, 3, 0, 0, 60 * SECOND,
                            GameState.GameType.RACE));
                }
                ScoreBoard.Result result = new ScoreBoard.Result();
                result.character = FOX;
                result.elapsedTime = time;
                race.addPendingResult(level, result);
            }
            // Pass 0 is the first run and pass 2 beats 10 s with 5 s, so both count as better;
            // pass 1, at 50 s, does not.
            boolean better = race.applyPendingResultsIfBetter();
            assertEquals(pass != 1, better);
            if (better) {
                for (World.Level level : race.levels) {
                    assertTrue(race.addPendingScoreboard(race.scoreBoards.get(level), level));
                }
                assertTrue(race.savePendingScoreboards());
            }
            // Boards are saved only for a better run, so after pass 1 every level still holds the
            // 10 s result.
            for (World.Level level : race.levels) {
                assertEquals(new long[]{10, 10, 5}[pass] * SECOND,
                        ScoreBoard.load(level.path, GameState.GameType.RACE).getRaceResult(FOX).elapsedTime);
            }
        }
        assertFalse(race.addPendingScoreboard(null, world.levels.get(3)));
    }
}
