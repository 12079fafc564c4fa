/*
 * Asset loader for music stored inside an archive. loadAsync runs on the asset manager's loader
 * thread, extracts the entry to a real file through ArchiveFileHandleResolver and creates the
 * Music from it; loadSync then hands that Music over. The Music passes between the two calls in
 * one field, so one instance carries one music at a time, and each phase is wrapped in a trace
 * section.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.MusicLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.IOException;

/**
 * Loads music by first copying the archived audio entry to a real file and creating the music
 * from that file.
 */
public class ZippedMusicLoader extends MusicLoader {
    /**
     * Taken from the platform at construction; the desktop default does nothing.
     */
    Tracing mTracing;
    /**
     * Handoff slot: filled by loadAsync, emptied by loadSync.
     */
    private Music mMusic;

    public ZippedMusicLoader(FileHandleResolver resolver) {
        super(resolver);
        mTracing = PlatformUtil.getInstance().getTracing();
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, MusicParameter parameter) {
        mTracing.begin("music.loadAsync");
        FileHandle temporaryFile;
        try {
            // The Music is created from this copy, not from the archive handle.
            temporaryFile = ArchiveFileHandleResolver.makeRealFileFromZippedAudioFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy fails the load: the asset manager reports it instead of waiting on
            // null music.
            mTracing.end();
            // The exception keeps the cause and names the asset, so the manager's error shows
            // which music failed.
            throw new GdxRuntimeException("Couldn't copy music: " + fileName, e);
        }
        // Stored, not returned: the asynchronous phase has no return value, so loadSync collects
        // it.
        mMusic = Gdx.audio.newMusic(temporaryFile);
        mTracing.end();
    }

    @Override
    public Music loadSync(AssetManager manager, String fileName, FileHandle file, MusicParameter parameter) {
        mTracing.begin("music.loadSync");
        // Reset it so the same music is never returned twice.
        Music result = mMusic;
        mMusic = null;
        mTracing.end();
        return result;
    }
}
