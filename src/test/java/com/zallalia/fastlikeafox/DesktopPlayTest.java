/*
 * Plays a real level end to end under DesktopRun: each test subclass gets frame() once per frame,
 * finds the game the launch path started, and drives it with keys, moved bodies and private fields
 * read by reflection, returning true when its checks are done. The first test steps through
 * numbered phases, and next() resets the frame count, so each phase's timing counts from its own
 * start. The score board and ghost file it leaves on disk are checked after run returns. The other
 * tests build walls in the world or start extra games directly on the loader.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.resources.LevelLoader;
import com.zallalia.fastlikeafox.ui.ReplayScreen;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class DesktopPlayTest {
    /**
     * Its scores are cleared before the play test, and its score board and shadow files are read
     * after.
     */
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
        // No saved state and no scores make this the first run of the level, so the fastest saved
        // time can only be this run's.
        new File("game_state.json").delete();
        DesktopRun.clearScores("10_Cloud_Temple");
        // Written inside the anonymous class and read after run returns.
        final long[] runTime = new long[1];
        new DesktopRun() {
            Game game;
            int phase;
            // Frames since the phase began, set back to 0 by next().
            int phaseFrame;
            long pausedTime;
            Player firstPlayer;
            Item firstItem;
            Game replayGame;

            @Override
            boolean frame() throws Exception {
                // The game exists only after loading, so frames until then do nothing.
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
                        // Escape opens the pause menu; the elapsed time read now must be unchanged
                        // 30 frames later.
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
                        // A destination checkpoint means the fox is gliding back, and no game over
                        // screen may be up.
                        if (player.mDestinationCheckpoint != null) {
                            assertNull(field(game, "mGameOverScreen"));
                            next();
                        }
                        break;
                    case 5:
                        // When the glide ends the fox is out of the deadzone at x 240 or more, a
                        // checkpoint past the limit and not the start.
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
                            // The elapsed time at the goal, to compare with the saved board.
                            runTime[0] = elapsed(game);
                            next();
                        }
                        break;
                    case 7:
                        // The run replays in a time demo of its own, still on when Retry comes.
                        ReplayScreen replay = find(background.getRoot(), ReplayScreen.class);
                        // The replay's game is reached through two private fields.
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
                        // A null stage shows the replay's game has been taken down.
                        assertNull(replayGame.getStage());
                        assertNotSame(firstPlayer, player);
                        assertNotSame(firstItem, game.items[0]);
                        assertFalse(game.hasStartedGame());
                        assertEquals(0, elapsed(game));
                        assertNotNull(game.shadowPlayer());
                        // At frame 60 the fox drops into the pit before any checkpoint of this
                        // run.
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
                        // 30 frames after game over, Retry must clear its screen and the deadzone
                        // at once; true ends the run.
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

        // The FOX board for NORMAL holds exactly the elapsed time read when the results appeared,
        // and some coins.
        ScoreBoard board = ScoreBoard.load(LEVEL, GameState.GameType.NORMAL);
        assertNotNull(board);
        assertEquals(runTime[0], board.getFastestResult(GameState.Character.FOX).elapsedTime);
        assertTrue(board.getFastestResult(GameState.Character.FOX).coins > 0);
        boolean ghostSaved = false;
        // A file in the level folder whose name starts with shadow_ is the saved ghost.
        for (File file : new File(LEVEL).listFiles()) {
            ghostSaved |= file.getName().startsWith("shadow_");
        }
        assertTrue(ghostSaved);
    }

    /**
     * Standing on the ground, the fox keeps its ground normal whatever rays the world casts
     * later. Flying into a wall, it crashes only when it hits it head-on, not at a glancing angle.
     */
    @Test
    public void theFoxKeepsItsGroundAndCrashesOnlyHeadOn() throws Throwable {
        new File("game_state.json").delete();
        new DesktopRun() {
            Game game;
            Vector2 start;
            int wait;

            @Override
            boolean frame() {
                if (game == null) {
                    game = latestGame();
                    return false;
                }
                Player player = game.player();
                com.badlogic.gdx.physics.box2d.World world = player.body.getWorld();
                if (start == null) {
                    // The fox must have been on the ground for 60 frames before its ground normal
                    // is read.
                    if (!player.onGround || ++wait < 60) {
                        return false;
                    }
                    start = player.body.getPosition().cpy();
                    // Copied so later changes to the player's vector cannot alter the expected
                    // value.
                    Vector2 ground = player.groundNormal.cpy();
                    // Up through the ground and the fox, from below.
                    world.rayCast(new RayCastCallback() {
                        @Override
                        public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
                            return -1;
                        }
                    }, start.x, start.y + 3, start.x, start.y - 3);
                    // Casting the ray must leave the stored ground normal as it was.
                    assertEquals(ground, player.groundNormal);
                    wait = 0;
                    // First flight: vertical speed -15 against horizontal 20, a slanting approach.
                    flyIntoAWall(player, start.y - 6, -15);
                } else if (++wait == 10) {
                    // 10 frames on no crash is recorded; the second wall, 16 below the start with
                    // no vertical speed, is met head-on.
                    assertEquals(0, player.crashTime);
                    flyIntoAWall(player, start.y - 16, 0);
                } else if (wait == 20) {
                    // A crash time set means the head-on hit counted.
                    assertNotEquals(0, player.crashTime);
                    return true;
                }
                return false;
            }

            /**
             * A wall just right of the fox, high in the air, and the fox flying at it at 20 with
             * that vertical speed.
             */
            void flyIntoAWall(Player player, float y, float speedY) {
                BodyDef wall = new BodyDef();
                // Wall centre 3 right of the start; with the box's half width of 0.5 its near face
                // is at 2.5, one unit ahead of the fox placed at 1.5.
                wall.position.set(start.x + 3, y);
                Body body = player.body.getWorld().createBody(wall);
                PolygonShape box = new PolygonShape();
                // Half sizes 0.5 by 3 give a wall 1 wide and 6 tall on a static body; Box2D copies
                // the shape into the fixture, so it is disposed at once.
                box.setAsBox(0.5f, 3);
                body.createFixture(box, 0);
                box.dispose();
                player.body.setTransform(start.x + 1.5f, y, 0);
                player.body.setLinearVelocity(20, speedY);
                // Woken so the new transform and velocity are simulated on the next step.
                player.body.setAwake(true);
            }
        }.run(60 * 30, "path=/play/10/01");
    }

    /**
     * The game is stopped while the next game of its level fades in, and a third one starts: it
     * becomes the current game once the fades are over, and the mesh textures of the other two
     * are given back.
     */
    @Test
    public void aLevelStartedAfterAStopDuringAFadeTakesOver() throws Throwable {
        new File("game_state.json").delete();
        new DesktopRun() {
            GameLoader loader;
            AssetManager assets;
            int meshTextures;
            final ArrayList<GameLoader.PendingGame> loaded = new ArrayList<GameLoader.PendingGame>();
            int wait;

            @Override
            boolean frame() throws Exception {
                if (loader == null) {
                    // Waits for the first game and then 60 more frames.
                    if (latestGame() == null || ++wait < 60) {
                        return false;
                    }
                    loader = (GameLoader) field(app, "mGameLoader");
                    assets = (AssetManager) field(field(app, "mAssetManager"), "mAssetManager");
                    // The white.png reference count with one game running, the baseline the end
                    // must return to.
                    meshTextures = assets.getReferenceCount("white.png");
                    // Two more games of the same level for FOX in NORMAL; the listener collects
                    // each pending game and ignores cancels.
                    for (int i = 0; i < 2; i++) {
                        LevelLoader.Config config = new LevelLoader.Config();
                        config.gameType = GameState.GameType.NORMAL;
                        config.character = GameState.Character.FOX;
                        config.level = loader.currentGame().config.level;
                        loader.startLoading(config, false, new GameLoader.Listener() {
                            @Override
                            public void gameLoaded(GameLoader.PendingGame pendingGame) {
                                loaded.add(pendingGame);
                            }

                            @Override
                            public void canceled() {
                            }
                        });
                    }
                    wait = 0;
                } else if (loaded.size() < 2) {
                    return false;
                } else if (wait == 0) {
                    // The first starts, the current game is stopped while the first fades in, then
                    // the second starts.
                    loaded.get(0).start(null, null, null);
                    loader.stopCurrentGame();
                    loaded.get(1).start(null, null, null);
                    wait++;
                } else if (++wait == 60) {
                    // After 60 frames the second is current with a stage, the first has given up
                    // its game, and the white.png count is back at the baseline.
                    assertEquals(loaded.get(1), loader.currentGame());
                    assertNotNull(loaded.get(1).game.getStage());
                    assertNull(loaded.get(0).game);
                    assertEquals(meshTextures, assets.getReferenceCount("white.png"));
                    return true;
                }
                return false;
            }
        }.run(60 * 30, "path=/play/10/01");
    }

    /**
     * Into the deadzone under the first pit, touching its top edge.
     */
    private static void intoThePit(Player player) {
        DesktopRun.moveTo(player, 333, 578.5f, 0);
    }

    private static long elapsed(Game game) throws Exception {
        // The private elapsed time, read by reflection and unboxed from Long.
        return (Long) DesktopRun.field(game, "mElapsedTime");
    }
}
