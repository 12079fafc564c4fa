/*
 * The launch arguments are stored before the application is created, so they are already set when
 * the game first asks for a parameter. The Lwjgl3Application constructor runs the main loop and
 * returns only after the window closes, which is why the exit call comes after it.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

/**
 * Starts the game in a desktop window. It must run with the assets folder as the working
 * directory, where internal files are read and local files (saves) are written. Program arguments
 * of the form key=value answer PlatformUtil.getLaunchParameter, e.g. path=/play/10/01.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        PlatformUtil.setLaunchArguments(args);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("fastlikeafox");
        config.setWindowedMode(1280, 720);
        config.setForegroundFPS(60);
        new Lwjgl3Application(new App(), config);
        // The game's worker threads never end on their own; on Android the system ends the process.
        System.exit(0);
    }
}
