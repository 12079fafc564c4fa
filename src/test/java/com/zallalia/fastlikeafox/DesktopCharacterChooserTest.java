/*
 * Plays the real desktop App through its menus with DesktopRun, whose frame() is called once per
 * frame and ends the run by returning true. The session in game_state.json and every scores.json
 * under the working directory are rewritten first, because both decide which characters and levels
 * the menus offer. Screens are told apart by what the stage holds, such as the Play button or a
 * focused character button. Keys and clicks are sent through the stage. Private meshes, ribbons
 * and listeners are read by reflection, and released() checks libGDX's own list of live meshes.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.ui.MenuBackground;
import com.zallalia.fastlikeafox.ui.ScreenParticleEffect;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

public class DesktopCharacterChooserTest {
    /**
     * With a saved NORMAL game, no results and every challenge level won by the golden fox, Play
     * offers the fox and the golden fox and shows the rooster locked: a tap on the rooster does
     * nothing and the focus skips it. Back returns to the main menu. A chosen character leads to
     * the world chooser, whose Back returns to the chooser, and then plays the level. In the level
     * chooser the keys still work after the results toggle has rebuilt the level buttons, and
     * the challenge level's sparkle keeps its size when started again. The map's path is freed
     * when the toggle or the level's start discards it, and so are the golden fox's ribbons when
     * the level restarts from its menu.
     */
    @Test
    public void playChoosesAnUnlockedCharacterOrGoesBack() throws Throwable {
        // Results left by any earlier run could unlock the rooster or change the levels shown, so
        // every scores.json below the working directory is removed.
        try (Stream<Path> files = Files.walk(Paths.get("."))) {
            files.filter(path -> path.endsWith("scores.json")).forEach(path -> path.toFile().delete());
        }
        try (FileWriter writer = new FileWriter(new File("game_state.json"))) {
            writer.write("{\"gameType\":\"NORMAL\",\"character\":\"FOX\"}");
        }
        // Written inside the anonymous run and checked after it: slot 0 holds the player of the
        // first level played, slot 1 the player after the restart.
        final Player[] player = new Player[2];
        new DesktopRun() {
            // phase is the step the walk has reached, and phaseFrame counts frames since that step
            // began; pathMesh carries the map path's mesh from the step that takes it to the step
            // that checks it was freed.
            int phase;
            int phaseFrame;
            Object pathMesh;

            @Override
            boolean frame() throws Exception {
                if (frame == 0) {
                    // On the first frame every challenge level gets a finished result by the
                    // golden fox, so the chooser offers the golden fox while the rooster stays
                    // locked.
                    for (World world : GameState.load(new GameAssetManager()).worlds) {
                        for (World.Level level : world.levels) {
                            if (level.isChallengeLevel()) {
                                ScoreBoard board = new ScoreBoard(level.path, 0, 0, 0, 1, GameState.GameType.NORMAL);
                                ScoreBoard.Result result = new ScoreBoard.Result();
                                result.character = GameState.Character.GOLDEN_FOX;
                                // A result without a time is not a finished run.
                                result.elapsedTime = 1;
                                board.addResult(result, null);
                                board.save();
                            }
                        }
                    }
                }
                // Each step waits half a second for the screen before it to settle.
                if (++phaseFrame < 30) {
                    return false;
                }
                TextButton play = findButton(ui.getRoot(), I18N.__("menuPlay"));
                // Play must also have listeners; finding the button alone isn't taken as being in
                // the main menu.
                boolean inMainMenu = play != null && play.getListeners().size > 0;
                Actor focus = ui.getKeyboardFocus();
                // Character buttons are recognised as focused, listening buttons whose first child
                // is a Stack.
                boolean inChooser = focus instanceof Button && focus.getListeners().size > 0 &&
                        ((Button) focus).getChildren().first() instanceof Stack;
                // A step that waits for a screen doesn't call next, so phaseFrame stays past 30
                // and the same step is tried again every frame until the screen shows.
                switch (phase) {
                    // Phases 0 and 3 press Enter on Play; 1 and 2 check the locked rooster and go
                    // back; 4 to 6 pick the golden fox and visit the world chooser; 7 to 11 walk
                    // the worlds and levels; 12 and the last step play and restart the level.
                    case 0:
                    case 3:
                        if (inMainMenu) {
                            next(Input.Keys.ENTER);
                        }
                        break;
                    case 1:
                        if (inChooser) {
                            Actor[] characters = focus.getParent().getChildren().toArray();
                            assertEquals(GameState.Character.values().length, characters.length);
                            // The focus starts on the saved character, FOX.
                            assertEquals(characters[GameState.Character.FOX.ordinal()], focus);
                            Actor rooster = characters[GameState.Character.ROOSTER.ordinal()];
                            assertEquals(Touchable.disabled, rooster.getTouchable());
                            // The rooster is clicked anyway; phase 2 checks that the chooser is
                            // still showing.
                            click(ui, rooster);
                            next(Input.Keys.RIGHT);
                            assertEquals(characters[GameState.Character.GOLDEN_FOX.ordinal()], ui.getKeyboardFocus());
                        }
                        break;
                    case 2:
                        // The tap on the locked rooster chose nothing.
                        assertTrue(inChooser);
                        next(Input.Keys.ESCAPE);
                        break;
                    case 4:
                    case 6:
                        if (inChooser) {
                            // Right then Enter picks the golden fox, since phase 1 showed that
                            // Right moves the focus there.
                            next(Input.Keys.RIGHT, Input.Keys.ENTER);
                        }
                        break;
                    case 5:
                        // The world chooser, whose Back goes to the chooser after an explicit choice.
                        if (!inChooser && !inMainMenu) {
                            next(Input.Keys.ESCAPE);
                        }
                        break;
                    case 7:
                    case 10:
                    case 11:
                        if (phase == 11) {
                            // Taken in the level chooser before Enter starts the level; phase 12
                            // expects the start to have freed it.
                            pathMesh = field(find(ui.getRoot(), com.zallalia.fastlikeafox.rendering.Path.class), "mMesh");
                        }
                        // The first world, then again after the toggle, then its first level.
                        assertEquals("phase " + phase, phase != 11, field(find(background.getRoot(), MenuBackground.class), "mWorldListener") != null);
                        next(Input.Keys.ENTER);
                        break;
                    case 8:
                        // Taken before the toggle; phase 9 expects the rebuild to have freed it.
                        pathMesh = field(find(ui.getRoot(), com.zallalia.fastlikeafox.rendering.Path.class), "mMesh");
                        // The challenge level's sparkle keeps its size when started again.
                        ScreenParticleEffect sparkle = find(ui.getRoot(), ScreenParticleEffect.class);
                        ParticleEmitter emitter = ((ParticleEffect) field(sparkle, "mParticleEffect")).getEmitters().first();
                        float size = emitter.getXScale().getHighMax();
                        // Starting the effect a second time must not scale its emitter again, so
                        // the highest x scale is compared before and after.
                        sparkle.start();
                        assertEquals(size, emitter.getXScale().getHighMax(), 0);
                        // The results toggle, clicked while a level button has the focus.
                        for (Actor actor : ui.getActors()) {
                            // The toggle is found as a button without text in the lower half of
                            // the stage.
                            if (actor instanceof Button && !(actor instanceof TextButton) && actor.getY() < ui.getHeight() / 2) {
                                click(ui, actor);
                            }
                        }
                        // With no keys, next only moves the phase on, leaving the rebuild 30
                        // frames to happen.
                        next();
                        break;
                    case 9:
                        assertTrue(released(pathMesh));
                        next(Input.Keys.ESCAPE);
                        break;
                    case 12:
                        Game game = latestGame();
                        // The step waits until the level's game exists; its player is kept to
                        // compare with the one after the restart.
                        if (game != null && game.gameType() == GameState.GameType.NORMAL) {
                            player[0] = game.player();
                            assertTrue(released(pathMesh));
                            next(Input.Keys.ESCAPE);
                        }
                        break;
                    default:
                        // A restart builds a new Game with a new player, and the old player's
                        // ribbons must have had their meshes freed by then.
                        click(ui, findButton(ui.getRoot(), I18N.__("restartLevel")));
                        player[1] = latestGame().player();
                        assertNotSame(player[0], player[1]);
                        for (Object ribbon : (Object[]) field(player[0], "mRibbons")) {
                            assertTrue(released(field(ribbon, "mMesh")));
                        }
                        return true;
                }
                return false;
            }

            void next(int... keys) {
                for (int key : keys) {
                    press(ui, key);
                }
                phase++;
                phaseFrame = 0;
            }
        }.run(60 * 60);
        // A missing player means the walk never reached the level within the frame budget.
        assertNotNull(player[0]);
        assertEquals(GameState.Character.GOLDEN_FOX, player[0].character());
        assertNotNull(player[1]);
    }

    /**
     * Whether libGDX has let go of the mesh, as disposing it does.
     */
    @SuppressWarnings("unchecked")
    static boolean released(Object mesh) throws Exception {
        // libGDX keeps each application's managed meshes in Mesh's private static map meshes, and
        // disposing a mesh removes it from there; the lookup is by identity.
        Field meshes = Mesh.class.getDeclaredField("meshes");
        meshes.setAccessible(true);
        return !((Map<Application, Array<Mesh>>) meshes.get(null)).get(Gdx.app).contains((Mesh) mesh, true);
    }

    /**
     * The rooster's level chooser, restored from the session, in its results view: a grid with
     * every level but the challenge, and the race.
     */
    @Test
    public void theRoostersResultsShowEveryLevel() throws Throwable {
        try (FileWriter writer = new FileWriter(new File("game_state.json"))) {
            // currentWorldPath makes the restored session open straight onto that world's level
            // chooser, with the rooster.
            writer.write("{\"gameType\":\"NORMAL\",\"character\":\"ROOSTER\",\"currentWorldPath\":\"10_Cloud_Temple\"}");
        }
        final int[] levels = new int[1];
        new DesktopRun() {
            @Override
            boolean frame() {
                // By frame 60 the chooser has settled; clicking the lower, text-less button
                // switches it to the results view.
                if (frame == 60) {
                    for (Actor actor : ui.getActors()) {
                        if (actor instanceof Button && !(actor instanceof TextButton) && actor.getY() < ui.getHeight() / 2) {
                            click(ui, actor);
                        }
                    }
                }
                for (Actor actor : ui.getActors()) {
                    // Thirty frames later, the grid inside the scroll pane is counted.
                    if (frame == 90 && actor instanceof ScrollPane) {
                        levels[0] = ((Group) ((ScrollPane) actor).getActor()).getChildren().size;
                    }
                }
                return frame == 90;
            }
        }.run(120);
        assertEquals(6, levels[0]);
    }
}
