/*
 * Drives a full desktop instance of the game from a test. run wraps App in an Lwjgl3Application,
 * finds the UI and background stages through the input multiplexer that App installs, and adds an
 * invisible actor to the UI stage whose act calls the subclass's frame script. A throwable from
 * the script is kept and rethrown by run once the application loop has returned, so an assertion
 * inside frame fails the test. The static helpers search the actor tree, send key and touch
 * events, place the player's body, read private fields and delete saved results between runs.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Runs the real App on the desktop backend, as DesktopLauncher does, with a script called once a
 * frame until it reports done. The script runs in the UI stage's act, where the update thread is
 * idle. The working directory is the fresh copy of the assets folder that the build makes for
 * the desktop tests.
 */
abstract class DesktopRun {
    /**
     * Set in create and read by the script; frame counts the script calls that did not end the
     * run.
     */
    App app;
    Stage ui, background;
    int frame;
    /**
     * The first throwable from the script, rethrown by run on the test thread.
     */
    private Throwable mFailure;
    /**
     * Once true, the script is never called again, even if the backend draws more frames before
     * exiting.
     */
    private boolean mDone;

    /**
     * @return true when the run is over
     */
    abstract boolean frame() throws Exception;

    void run(int maxFrames, String... launchArguments) throws Throwable {
        // Stored before App is constructed and started, so they are already in place during its
        // startup.
        PlatformUtil.setLaunchArguments(launchArguments);
        app = new App();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.setForegroundFPS(60);
        config.disableAudio(true);
        // This constructor runs the window's loop and returns only after the application exits,
        // which is why the failure check below sees the script's outcome.
        new Lwjgl3Application(new ApplicationListener() {
            @Override
            public void create() {
                app.create();
                // App puts its UI stage first and its background stage second.
                InputMultiplexer input = (InputMultiplexer) Gdx.input.getInputProcessor();
                // The casts throw ClassCastException if App ever puts something other than stages
                // in these two slots.
                ui = (Stage) input.getProcessors().get(0);
                background = (Stage) input.getProcessors().get(1);
                // Added after app.create, so the stages and first screen exist; the actor has no
                // size and draws nothing, and only its act matters.
                ui.addActor(new Actor() {
                    @Override
                    public void act(float delta) {
                        if (mDone) {
                            return;
                        }
                        try {
                            // The || short-circuits, so frame is counted only when the script
                            // returned false; with maxFrames 1800 the run gives up when the 1801st
                            // such call pushes frame to 1801.
                            mDone = frame() || ++frame > maxFrames;
                        } catch (Throwable t) {
                            // Catching Throwable keeps AssertionError too, which would otherwise
                            // escape the render loop instead of failing the test cleanly.
                            mFailure = t;
                            mDone = true;
                        }
                        if (mDone) {
                            // Asks the backend to leave its loop; the check on mDone above stops
                            // the script if act runs again before then.
                            Gdx.app.exit();
                        }
                    }
                });
            }

            @Override
            public void resize(int width, int height) {
                app.resize(width, height);
            }

            @Override
            public void render() {
                app.render();
            }

            @Override
            public void pause() {
                app.pause();
            }

            @Override
            public void resume() {
                app.resume();
            }

            @Override
            public void dispose() {
                app.dispose();
            }
        }, config);
        // Back on the test thread, so JUnit reports the script's own exception and message.
        if (mFailure != null) {
            throw mFailure;
        }
    }

    /**
     * The first text button showing this text anywhere under the group, or null.
     */
    static TextButton findButton(Group group, String text) {
        // Depth-first in child order; the text must match exactly, and a matching button is
        // returned before its own children are searched.
        for (Actor actor : group.getChildren()) {
            if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text)) {
                return (TextButton) actor;
            }
            if (actor instanceof Group) {
                TextButton button = findButton((Group) actor, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * The first actor of that type anywhere under the group, or null.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(Group group, Class<T> type) {
        // Same order as findButton; type may be Group itself, in which case a matching group is
        // returned before its descendants are looked at.
        for (Actor actor : group.getChildren()) {
            if (type.isInstance(actor)) {
                return (T) actor;
            }
            if (actor instanceof Group) {
                T found = find((Group) actor, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Whether a label showing this text stands anywhere under the group.
     */
    static boolean findLabel(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            // && binds tighter than ||, so an actor counts when it is a label with that exact text
            // or a group holding one at any depth.
            if (actor instanceof Label && ((Label) actor).getText().toString().equals(text) ||
                    actor instanceof Group && findLabel((Group) actor, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The game added last to the background stage, or null.
     */
    Game latestGame() {
        Game game = null;
        // Only top-level actors are checked, and the last match in stage order wins, so a newly
        // added Game replaces an older one still on the stage.
        for (Actor actor : background.getActors()) {
            if (actor instanceof Game) {
                game = (Game) actor;
            }
        }
        return game;
    }

    static void press(Stage stage, int key) {
        // Down and up in one call, so the stage sees a whole press with no frame between.
        stage.keyDown(key);
        stage.keyUp(key);
    }

    /**
     * A touch down and up at the actor's centre.
     */
    static void click(Stage stage, Actor actor) {
        // The centre in the actor's own coordinates goes to stage coordinates, then to screen
        // coordinates, because Stage.touchDown and touchUp take screen coordinates with y pointing
        // down.
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        stage.stageToScreenCoordinates(point);
        stage.touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
        stage.touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
    }

    /**
     * Puts the player's body there with that speed. A player standing still has gone to sleep,
     * and a sleeping body touches nothing.
     */
    static void moveTo(Player player, float x, float y, float speed) {
        // Angle 0, and the speed is set along x only, so any vertical motion is cleared.
        player.body.setTransform(x, y, 0);
        player.body.setLinearVelocity(speed, 0);
        player.body.setAwake(true);
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks at the runtime class only, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Deletes the saved results and ghosts of every level of the world.
     */
    static void clearScores(String worldPath) {
        // listFiles returns null when worldPath is not a directory, and the loop then throws
        // NullPointerException; files directly in the world folder are left alone, and failed
        // deletes are ignored.
        for (File level : new File(worldPath).listFiles()) {
            if (level.isDirectory()) {
                for (File file : level.listFiles()) {
                    String name = file.getName();
                    if (name.equals("scores.json") || name.equals("race.json") || name.startsWith("shadow_")) {
                        file.delete();
                    }
                }
            }
        }
    }
}
