/*
 * Starts the desktop App from launch parameters such as path=/race/10/01, path=/play/20/02, or
 * level= with play=, then steers it frame by frame with DesktopRun. Each test clears the score
 * boards it depends on and writes any earlier results it needs on the first frame. A change in
 * latestGame() marks a new level, and the player is moved next to coins, the goal or the black
 * diamond. Afterwards the saved ScoreBoards and recordings are read back. Private fields such as
 * mLevel and mElapsedTime are reached by reflection.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.MenuBackground;
import com.zallalia.fastlikeafox.ui.MessageDialog;
import com.zallalia.fastlikeafox.ui.ReplayScreen;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game's modes through the real App, each from the launch parameters that start it: a race,
 * the black diamond and the challenge, a time demo, the world unlock and the ending. The player
 * is put just before each goal instead of running the whole way.
 */
public class DesktopModesTest {
    /**
     * One second in the nanoseconds that elapsedTime uses, so 30 * SECOND is thirty seconds.
     */
    private static final long SECOND = 1000000000L;

    /**
     * Links play as the saved character, so other tests' saved state is dropped.
     */
    @Before
    public void forgetTheSession() {
        new File("game_state.json").delete();
    }

    static String levelPath(Game game) throws Exception {
        // The path comes from the game's private mLevel, read by reflection.
        return ((Level) DesktopRun.field(game, "mLevel")).worldLevel.path;
    }

    static void toTheGoal(Game game) {
        toThe(game, Level.ItemType.GOAL);
    }

    /**
     * Puts the player just before the first item of that type, running.
     */
    static void toThe(Game game, Level.ItemType type) {
        for (Item item : game.items) {
            if (item.type == type) {
                // Four units short of the item along x, with the item's y passed negated; only the
                // first matching item is used, and without one the player stays where it is.
                DesktopRun.moveTo(game.player(), item.getX() - 4, -item.getY(), 15);
                return;
            }
        }
    }

    /**
     * The race of the first world plays its four levels back to back: only the first waits for
     * the run key, the clock and coins add up over the levels, the last level saves every level's
     * race board and shows the race results, and Retry starts the race over.
     */
    @Test
    public void aRacePlaysItsLevelsBackToBackWithOneClock() throws Throwable {
        // Old race results would add to the boards checked below.
        DesktopRun.clearScores("10_Cloud_Temple");
        final ArrayList<String> levels = new ArrayList<String>();
        final ArrayList<Boolean> startedAtOnce = new ArrayList<Boolean>();
        // One slot per race level, each filled when that level's goal is reached.
        final long[] levelTimes = new long[4];
        final int[] levelCoins = new int[4];
        final World.Race[] race = new World.Race[1];
        final long[] raceTime = new long[1];
        new DesktopRun() {
            Game game;
            int gameFrame;
            boolean retried;

            @Override
            boolean frame() throws Exception {
                Game latest = latestGame();
                if (latest == null) {
                    return false;
                }
                // A new Game means the next level or a restart, so its path is recorded along with
                // whether it started without waiting. After the retry, the first new game ends the
                // run, making the retried level the fifth entry.
                if (latest != game) {
                    game = latest;
                    gameFrame = 0;
                    levels.add(levelPath(game));
                    startedAtOnce.add(game.hasStartedGame());
                    if (retried) {
                        return true;
                    }
                }
                gameFrame++;
                int index = levels.size() - 1;
                // A game that hasn't started waits for the run key, Right.
                if (!game.hasStartedGame()) {
                    press(ui, Input.Keys.RIGHT);
                } else if (gameFrame == 10) {
                    toThe(game, Level.ItemType.COIN);
                } else if (gameFrame == 40) {
                    toTheGoal(game);
                } else if (game.hasReachedGoal() && levelTimes[index] == 0) {
                    levelTimes[index] = (Long) field(game, "mElapsedTime");
                    levelCoins[index] = game.player().coins;
                    race[0] = ((Level) field(game, "mLevel")).worldLevel.world.getCurrentRace();
                } else if (game.mResultsScreen != null && !retried) {
                    // The race's own clock is kept to compare with the sum of the level times.
                    raceTime[0] = race[0].elapsedTime;
                    assertTrue((Boolean) field(game.mResultsScreen, "mWasRace"));
                    // Retry is looked for on every frame until it shows.
                    if (findButton(ui.getRoot(), I18N.__("retry")) != null) {
                        click(ui, findButton(ui.getRoot(), I18N.__("retry")));
                        retried = true;
                    }
                }
                return false;
            }
        }.run(60 * 60, "path=/race/10/01");

        String[] racePaths = {"10_Cloud_Temple/01_Temple_Gate", "10_Cloud_Temple/02_Cloud_Steps",
                "10_Cloud_Temple/03_Sky_Bridge", "10_Cloud_Temple/05_Temple_Roof"};
        assertEquals(Arrays.asList(racePaths[0], racePaths[1], racePaths[2], racePaths[3], racePaths[0]), levels);
        // Only the first level waits for the run key, and the retried race waits for it again.
        assertEquals(Arrays.asList(false, true, true, true, false), startedAtOnce);
        // Each level's board holds the race up to and including it; the last one the whole race.
        long time = 0;
        int coins = 0;
        for (int i = 0; i < racePaths.length; i++) {
            assertTrue(levelTimes[i] > 0);
            // Running sums: level times of 10 and 12 seconds would have to appear as 10 on the
            // first board and 22 on the second.
            time += levelTimes[i];
            coins += levelCoins[i];
            ScoreBoard board = ScoreBoard.load(racePaths[i], GameState.GameType.RACE);
            ScoreBoard.Result result = board.getRaceResult(GameState.Character.FOX);
            assertEquals(time, result.elapsedTime);
            assertEquals(coins, result.coins);
            // A race leaves no NORMAL board behind.
            assertNull(ScoreBoard.load(racePaths[i], GameState.GameType.NORMAL));
        }
        // The coin step must really have collected coins in the first two levels, so the coin sums
        // aren't trivially zero.
        assertTrue(levelCoins[0] > 0 && levelCoins[1] > 0);
        assertEquals(time, raceTime[0]);
    }

    /**
     * The first level's black diamond saves a result that holds it and opens the world's hidden
     * level. The first result there reaches the challenge limit, so the results' badge opens the
     * challenge level, played as the golden fox; in a window narrow enough for the results to
     * stand in the middle, the badge stands above them. The run's replay behind those results has
     * ended by itself by then. The hidden level's run then plays as a time demo from the launch
     * parameters, which ends by itself in the level chooser.
     */
    @Test
    public void theBlackDiamondOpensTheHiddenLevelWhoseRunOpensTheChallengeAndPlaysAsATimeDemo() throws Throwable {
        DesktopRun.clearScores("10_Cloud_Temple");
        final ArrayList<String> levels = new ArrayList<String>();
        new DesktopRun() {
            int resultsFrame;

            @Override
            boolean frame() throws Exception {
                if (frame == 0) {
                    // An earlier level with all three achievements; the hidden level adds two,
                    // past the limit of four, the world's normal level count.
                    finished("10_Cloud_Temple/03_Sky_Bridge");
                    // Narrow enough for the results to stand in the middle.
                    Gdx.graphics.setWindowedMode(280, 720);
                }
                Game game = latestGame();
                if (game == null) {
                    return false;
                }
                String path = levelPath(game);
                // Each level is checked once, when first seen: the golden spire is played as the
                // golden fox, every other level as the fox.
                if (!levels.contains(path)) {
                    levels.add(path);
                    assertEquals(GameState.GameType.NORMAL, game.gameType());
                    assertEquals(path.endsWith("/20_Golden_Spire") ? GameState.Character.GOLDEN_FOX :
                            GameState.Character.FOX, game.player().character());
                }
                // Reaching the challenge level ends the first run.
                if (path.endsWith("/20_Golden_Spire")) {
                    return true;
                } else if (!game.hasStartedGame()) {
                    press(ui, Input.Keys.RIGHT);
                    if (path.endsWith("/01_Temple_Gate")) {
                        for (Item item : game.items) {
                            if (item.type == Level.ItemType.BLACKDIAMOND) {
                                // On the first level, the player is put at the black diamond's own
                                // x, not four units short of it.
                                moveTo(game.player(), item.getX(), -item.getY(), 0);
                            }
                        }
                    } else {
                        toTheGoal(game);
                    }
                } else if (game.mResultsScreen != null) {
                    ReplayScreen replay = find(background.getRoot(), ReplayScreen.class);
                    Actor badge = (Actor) field(game.mResultsScreen, "mCounterBadgeGroup");
                    // resultsFrame counts frames of the results screen: on the first the replay is
                    // still there, and by 240, four seconds at 60 frames a second, it must be
                    // gone.
                    if (++resultsFrame == 1) {
                        assertNotNull(replay);
                        // The badge stands above the middle, not over the results.
                        assertEquals(ui.getWidth() / 2, badge.getX() + badge.getWidth() / 2, 1);
                    } else if (resultsFrame == 240) {
                        assertNull(replay);
                        // The badge can be tapped once its counter has reached the limit.
                        click(ui, badge);
                    }
                }
                return false;
            }
        }.run(60 * 30, "path=/play/10/01");
        assertEquals(Arrays.asList("10_Cloud_Temple/01_Temple_Gate", "10_Cloud_Temple/40_Hidden_Hall",
                "10_Cloud_Temple/20_Golden_Spire"), levels);
        assertTrue(ScoreBoard.load("10_Cloud_Temple/01_Temple_Gate", GameState.GameType.NORMAL).blackDiamondCollected());

        String recording = null;
        // The hidden level's run leaves a recording whose name starts with shadow_, and its path
        // is handed to the time demo.
        for (File file : new File("10_Cloud_Temple/40_Hidden_Hall").listFiles()) {
            if (file.getName().startsWith("shadow_")) {
                recording = "10_Cloud_Temple/40_Hidden_Hall/" + file.getName();
            }
        }
        final boolean[] demo = new boolean[2];
        new DesktopRun() {
            @Override
            boolean frame() {
                Game game = latestGame();
                if (game != null) {
                    // Every game of this run must be the time demo, already started and replaying
                    // with its shadow player.
                    assertEquals(GameState.GameType.TIMEDEMO, game.gameType());
                    assertTrue(game.hasStartedGame());
                    assertNotNull(game.shadowPlayer());
                    demo[0] = true;
                }
                // Nobody closes a time demo but the game itself; the level chooser follows.
                demo[1] = demo[0] && game == null && findLabel(ui.getRoot(), I18N.__("world10"));
                return demo[1];
            }
        }.run(60 * 30, "level=10_Cloud_Temple/40_Hidden_Hall", "play=" + recording);
        assertTrue(demo[0]);
        assertTrue(demo[1]);
    }

    /**
     * The first result of the second world's last level unlocks the last world: a dialog tells
     * so and the world chooser turns to it. Its only level, the final run, ends the story: the
     * ending, the credits, a word on the levels still locked, then the main menu.
     */
    @Test
    public void theSecondWorldOpensTheLastWhoseEndShowsTheEnding() throws Throwable {
        // Both worlds start without results, so this run's result is the first.
        DesktopRun.clearScores("20_Snow_Valley");
        DesktopRun.clearScores("110_Final_Run");
        final ArrayList<String> seen = new ArrayList<String>();
        new DesktopRun() {
            int waited;

            @Override
            boolean frame() throws Exception {
                if (frame == 0) {
                    // The first world finished: the world chooser opens the last world only when
                    // every world before it is completed.
                    finished("10_Cloud_Temple/05_Temple_Roof");
                }
                // Screens slide in before they take input.
                if (++waited < 45) {
                    return false;
                }
                // Every check is followed by another 45 frames of waiting.
                waited = 0;
                Game game = latestGame();
                MessageDialog dialog = find(ui.getRoot(), MessageDialog.class);
                MenuBackground menu = find(background.getRoot(), MenuBackground.class);
                // The dialog is checked before the game or menu behind it.
                if (dialog != null) {
                    seen.add(((Label) field(dialog, "mLabel")).getText().toString());
                    click(ui, findButton(dialog, I18N.__("continue")));
                } else if (game != null && !game.hasStartedGame()) {
                    seen.add(levelPath(game));
                    press(ui, Input.Keys.RIGHT);
                    toTheGoal(game);
                } else if (game != null && game.mResultsScreen != null) {
                    seen.add("results");
                    click(ui, findButton(ui.getRoot(), I18N.__("continue")));
                } else if (findLabel(ui.getRoot(), I18N.__("thanksForPlaying"))) {
                    seen.add("credits");
                    press(ui, Input.Keys.ESCAPE);
                } else if (findButton(ui.getRoot(), I18N.__("menuPlay")) != null) {
                    seen.add("main menu");
                    return true;
                } else if (game == null && menu != null && field(menu, "mWorldListener") != null) {
                    seen.add("worlds at " + menu.currentWorld().path);
                    press(ui, Input.Keys.ENTER);
                } else if (game == null && findLabel(ui.getRoot(), I18N.__("world110"))) {
                    seen.add("levels");
                    press(ui, Input.Keys.ENTER);
                }
                return false;
            }
        }.run(60 * 60, "path=/play/20/02");
        assertEquals(Arrays.asList("20_Snow_Valley/02_Pine_Slope", "results",
                I18N.__("youUnlockedWorld", I18N.__("world110")), "worlds at 110_Final_Run", "levels",
                "110_Final_Run/00_Final_Run", "results", I18N.__("storyEnding"), "credits",
                I18N.__("stillLevelsToUnlock"), "main menu"), seen);
    }

    /**
     * Saves a result of the fox on the level, with no coins and inside the target time.
     */
    static void finished(String levelPath) {
        // A target of 30 seconds and a time of 20 seconds, so the run counts as inside the target.
        ScoreBoard board = new ScoreBoard(levelPath, 0, 0, 0, 30 * SECOND, GameState.GameType.NORMAL);
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = GameState.Character.FOX;
        result.elapsedTime = 20 * SECOND;
        board.addResult(result, null);
        board.save();
    }
}
