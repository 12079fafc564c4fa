/*
 * Resolves asset names against a list of zip archives, searching the most recently added first, so
 * a later archive overrides same-named entries in earlier ones. resolve returns the first handle
 * that exists, or null; resolveAll returns every match in the same priority order. A static helper
 * copies a handle's bytes to a real file in a cache directory when running on Android.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipFile;

public class ArchiveFileHandleResolver implements FileHandleResolver {
    private final ArrayList<ZipFile> mArchives = new ArrayList<ZipFile>();

    Tracing mTracing;

    public ArchiveFileHandleResolver () {
        mTracing = PlatformUtil.getInstance().getTracing();
    }

    public void addArchive(FileHandle handle) {
        try {
            // Inserted at index 0 so the newest archive is searched first; an archive that cannot
            // be opened is skipped after its error is printed.
            mArchives.add(0, new ZipFile(handle.file()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FileHandle resolve(String fileName) {
        for (ZipFile f : mArchives) {
            try {
                // Begin sits inside the loop and end sits in finally, so each archive probe is one
                // traced span, closed even on the early return.
                mTracing.begin("ArchiveFileHandleResolver.resolve");
                ArchiveFileHandle resolved = new ArchiveFileHandle(f, fileName);
                if (resolved.exists()) {
                    return resolved;
                }
            } finally {
                mTracing.end();
            }
        }
        // Null means no archive holds the name as an entry or as an implied directory.
        return null;
    }

    public FileHandle[] resolveAll(String fileName) {
        ArrayList<FileHandle> results = new ArrayList<FileHandle>();
        for (ZipFile f : mArchives) {
            ArchiveFileHandle resolved = new ArchiveFileHandle(f, fileName);
            if (resolved.exists()) {
                results.add(resolved);
            }
        }
        return results.toArray(new FileHandle[results.size()]);
    }

    /**
     * On Android it returns null for a missing handle, the handle itself when a file already
     * exists at its path, a cached copy of equal length when one exists, and otherwise a fresh
     * copy; other platforms get the handle back unchanged.
     */
    public static FileHandle makeRealFileFromZippedAudioFile(FileHandle f) throws IOException {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            if (!f.exists()) {
                return null;
            }
            FileHandle rf = new FileHandle(f.path());
            if (!rf.exists()) {
                File cacheDir = PlatformUtil.getInstance().getCacheDir();
                if (cacheDir == null) {
                    cacheDir = new File(Gdx.files.local("cache").path());
                }
                FileHandle out = Gdx.files.absolute(cacheDir.getAbsolutePath() + "/" + f.name()); // use filename
                // Equal length is the only freshness test, so a cached file with the same name and
                // size is reused without comparing contents.
                if (out.exists() && out.length() == f.length()) {
                    // setReadable(true, false) grants read access to all users, not only the
                    // owner, so other processes can open the cached file.
                    out.file().setReadable(true, false);
                    return out;
                }
                OutputStream os = out.write(false);
                InputStream is = f.read();
                byte[] buf = new byte[65536];
                int br;
                while ((br = is.read(buf)) > 0) {
                    os.write(buf, 0, br);
                }
                os.close();
                is.close();
                out.file().setReadable(true, false);
                return out;
            }
        }
        return f;
    }
}
