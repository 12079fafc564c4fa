package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.ReplayScreen;

import org.junit.Test;

import java.io.File;

public class DesktopPlayTest {
    private static final String LEVEL = "10_Cloud_Temple/01_Temple_Gate";

    /**
     * Plays the first level from the launch path through the real App, GameLoader and Game, with
     * keys: the clock stops while the menu is open, a fall into the pit past the checkpoint limit
     * glides back, the goal saves the run and shows the results with the run replaying behind
     * them, Retry during the replay ends it and restarts in place with the run's ghost, and a fall
     * before any checkpoint ends in the game-over screen.
     */
    @Test
    public void aLevelPlayedThroughToItsResultsAndRetried() throws Throwable {
        new File("game_state.json").delete();
        DesktopRun.clearScores("10_Cloud_Temple");
        final long[] runTime = new long[1];
        new DesktopRun() {
            Game game;
            int phase;
            int phaseFrame;
            long pausedTime;
            Player firstPlayer;
            Item firstItem;
            Game replayGame;

            @Override
            boolean frame() throws Exception {
                if (game == null) {
                    game = latestGame();
                    return false;
                }
                Player player = game.player();
                phaseFrame++;
                switch (phase) {
                    case 0:
                        // The clock waits for the first run key.
                        assertEquals(phaseFrame > 1, game.hasStartedGame());
                        press(ui, Input.Keys.RIGHT);
                        if (phaseFrame == 30) {
                            next();
                        }
                        break;
                    case 1:
                        press(ui, Input.Keys.ESCAPE);
                        assertTrue(game.isPaused());
                        pausedTime = elapsed(game);
                        next();
                        break;
                    case 2:
                        if (phaseFrame == 30) {
                            assertEquals(pausedTime, elapsed(game));
                            press(ui, Input.Keys.ESCAPE);
                            assertFalse(game.isPaused());
                            next();
                        }
                        break;
                    case 3:
                        // Past the checkpoint limit, then stand still so checkpoints are taken.
                        if (player.body.getPosition().x < 250) {
                            press(ui, Input.Keys.RIGHT);
                        } else if (phaseFrame > 300) {
                            intoThePit(player);
                            next();
                        }
                        break;
                    case 4:
                        if (player.mDestinationCheckpoint != null) {
                            assertNull(field(game, "mGameOverScreen"));
                            next();
                        }
                        break;
                    case 5:
                        if (player.mDestinationCheckpoint == null) {
                            assertFalse(player.inDeadzone);
                            assertTrue(player.body.getPosition().x >= 240);
                            next();
                        }
                        break;
                    case 6:
                        press(ui, Input.Keys.RIGHT);
                        if (game.mResultsScreen != null) {
                            assertTrue(game.hasReachedGoal());
                            runTime[0] = elapsed(game);
                            next();
                        }
                        break;
                    case 7:
                        // The run replays in a time demo of its own, still on when Retry comes.
                        ReplayScreen replay = find(background.getRoot(), ReplayScreen.class);
                        replayGame = (Game) field(field(replay, "mReplayGame"), "mGame");
                        assertEquals(GameState.GameType.TIMEDEMO, replayGame.gameType());
                        // The results' buttons slide in first.
                        if (phaseFrame == 60) {
                            assertNotNull(findButton(ui.getRoot(), I18N.__("nextLevel")));
                            firstPlayer = player;
                            firstItem = game.items[0];
                            click(ui, findButton(ui.getRoot(), I18N.__("retry")));
                            next();
                        }
                        break;
                    case 8:
                        // A new world, player and items, the clock at zero, and the saved run
                        // as the ghost. The replay has ended with its game.
                        assertNull(game.mResultsScreen);
                        assertNull(find(background.getRoot(), ReplayScreen.class));
                        assertNull(replayGame.getStage());
                        assertNotSame(firstPlayer, player);
                        assertNotSame(firstItem, game.items[0]);
                        assertFalse(game.hasStartedGame());
                        assertEquals(0, elapsed(game));
                        assertNotNull(game.shadowPlayer());
                        if (phaseFrame == 60) {
                            intoThePit(player);
                            next();
                        }
                        break;
                    case 9:
                        if (field(game, "mGameOverScreen") != null) {
                            next();
                        }
                        break;
                    case 10:
                        if (phaseFrame == 30) {
                            click(ui, findButton(ui.getRoot(), I18N.__("retry")));
                            assertNull(field(game, "mGameOverScreen"));
                            assertFalse(game.player().inDeadzone);
                            return true;
                        }
                        break;
                }
                return false;
            }

            void next() {
                phase++;
                phaseFrame = 0;
            }
        }.run(60 * 120, "path=/play/10/01");

        ScoreBoard board = ScoreBoard.load(LEVEL, GameState.GameType.NORMAL);
        assertNotNull(board);
        assertEquals(runTime[0], board.getFastestResult(GameState.Character.FOX).elapsedTime);
        assertTrue(board.getFastestResult(GameState.Character.FOX).coins > 0);
        boolean ghostSaved = false;
        for (File file : new File(LEVEL).listFiles()) {
            ghostSaved |= file.getName().startsWith("shadow_");
        }
        assertTrue(ghostSaved);
    }

    /**
     * Into the deadzone under the first pit, touching its top edge.
     */
    private static void intoThePit(Player player) {
        DesktopRun.moveTo(player, 333, 578.5f, 0);
    }

    private static long elapsed(Game game) throws Exception {
        return (Long) DesktopRun.field(game, "mElapsedTime");
    }
}
