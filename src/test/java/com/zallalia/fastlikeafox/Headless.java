/*
 * Starts one shared headless application at most once per JVM; synchronized, so two test threads
 * cannot both create one.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

/** One windowless libGDX application for the tests that need Gdx.app and Gdx.files. */
final class Headless {
    static synchronized void start() {
        if (Gdx.app == null) {
            new HeadlessApplication(new ApplicationAdapter() {});
        }
    }
}
