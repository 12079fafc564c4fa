/*
 * Two headless tests of asset loading. The first loads two sounds, gives each a loading listener
 * that registers yet another listener while it runs, and checks that both still run once. The
 * second makes Gdx.app report Android through a proxy and checks that ZippedSoundLoader turns a
 * read error into a GdxRuntimeException.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.ZippedSoundLoader;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

public class GameAssetManagerTest {
    /** A listener for a loaded asset may set the listener of another asset while it runs. */
    @Test
    public void assetListenerMaySetAnother() {
        Headless.start();
        final GameAssetManager assets = new GameAssetManager();
        final int[] calls = {0};
        FileHandle[] sounds = {Gdx.files.local("a19.ogg"), Gdx.files.local("b19.ogg")};
        for (FileHandle sound : sounds) {
            // Empty files are enough here, since the headless backend creates mock sounds.
            sound.writeString("", false);
            assets.load(sound, Sound.class);
        }
        // update returns true once every queued asset has loaded.
        while (!assets.update()) {
            Thread.yield();
        }
        for (FileHandle sound : sounds) {
            // Each listener registers another for a file that does not exist, so the set of
            // listeners changes while they are being called.
            assets.setLoadingListener(sound, () -> {
                calls[0]++;
                assets.setLoadingListener(Gdx.files.local("later" + calls[0] + ".ogg"), () -> { });
            });
            sound.delete();
        }
        assets.update();
        // One call for each sound, in spite of the registrations made during the calls.
        assertEquals(2, calls[0]);
    }

    /** On Android, a sound whose copy out of its archive fails is a failed load. */
    @Test
    public void soundCopyFailureFailsTheLoad() {
        Headless.start();
        final Application desktop = Gdx.app;
        // A handle that claims to exist but throws on the first byte read.
        FileHandle broken = new FileHandle("broken19.ogg") {
            @Override
            public boolean exists() {
                return true;
            }

            @Override
            public InputStream read() {
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("read error");
                    }
                };
            }
        };
        // Every call except getType is forwarded to the real headless application.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[] {Application.class}, (proxy, method, args) -> method.getName().equals("getType")
                        ? Application.ApplicationType.Android : method.invoke(desktop, args));
        try {
            // fail is reached only if loadAsync returns normally instead of throwing.
            new ZippedSoundLoader(null).loadAsync(null, broken.path(), broken, null);
            fail();
        } catch (GdxRuntimeException expected) {
        } finally {
            // Restores the real application even when the test fails, and deletes the local cache
            // folder so nothing from this attempt reaches other tests.
            Gdx.app = desktop;
            Gdx.files.local("cache").deleteDirectory();
        }
    }
}
