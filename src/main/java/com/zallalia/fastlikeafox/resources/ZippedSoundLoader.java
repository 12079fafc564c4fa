/*
 * Loads sounds by passing each file handle to
 * ArchiveFileHandleResolver.makeRealFileFromZippedAudioFile and building the Sound from the
 * returned handle, all in the async step. loadSync only hands over that Sound. The Sound waits in
 * mSound between the two steps, so the async and sync calls for one asset must pair up on the same
 * loader.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SoundLoader;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.IOException;

public class ZippedSoundLoader extends SoundLoader {
    Tracing mTracing;
    private Sound mSound;

    public ZippedSoundLoader(FileHandleResolver resolver) {
        super(resolver);
        mTracing = PlatformUtil.getInstance().getTracing();
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, SoundParameter parameter) {
        mTracing.begin("sound.loadAsync");
        FileHandle temporaryFile;
        try {
            // The audio backend is given the returned handle, not the original file; an
            // IOException stops the load before any Sound is created.
            temporaryFile = ArchiveFileHandleResolver.makeRealFileFromZippedAudioFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy fails the load: the asset manager reports it instead of waiting on a
            // null sound.
            mTracing.end();
            throw new GdxRuntimeException("Couldn't copy sound: " + fileName, e);
        }
        // Sound creation happens here in the async step, so loadSync has no work left but
        // returning it.
        mSound = Gdx.audio.newSound(temporaryFile);
        mTracing.end();
    }

    @Override
    public Sound loadSync(AssetManager manager, String fileName, FileHandle file, SoundParameter parameter) {
        mTracing.begin("sound.loadSync");
        // Reset it so the same sound is never returned twice.
        Sound result = mSound;
        mSound = null;
        mTracing.end();
        return result;
    }
}
