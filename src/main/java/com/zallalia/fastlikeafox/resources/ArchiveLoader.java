/*
 * Fetches a zip archive of assets, unpacks it beside its local copy and reports that directory to
 * a listener, showing a cancellable spinner when a stage is given. With the offline preference
 * set, which is its default, nothing is downloaded and the existing local directory is reported
 * from the asset loader thread. Otherwise Loader.loadBinary receives an MD5 of the local copy: new
 * data is saved, unpacked and reported, notModified reports at once, and failed becomes a cancel
 * on the application thread.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.Spinner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveLoader {
    public interface Listener {
        void canceled();
        void archiveLoaded(FileHandle path);
    }

    private final GameAssetManager mAssetManager;

    String mArchiveFileName;
    Tracing mTracing;
    final AtomicReference<Listener> mListener = new AtomicReference<>();
    Stage mStage;
    Spinner mSpinner;
    InputListener mInputListener;

    public static String archiveFileName(String url) {
        String archiveFileName;
        String prefix = "/archives/";
        int index;
        // The marker counts only after index 0, so everything after it is kept, subfolders
        // included: "x/archives/pack/a" gives "pack/a.zip", while "/archives/a" and "levels/b.zip"
        // fall to the last segment, giving "a.zip" and "b.zip".
        if ((index = url.indexOf(prefix)) > 0) {
            archiveFileName = url.substring(index + prefix.length());
        } else {
            String[] segments = url.split("/");
            archiveFileName = segments[segments.length - 1];
        }
        if (!archiveFileName.endsWith(".zip")) {
            archiveFileName = archiveFileName + ".zip";
        }
        return archiveFileName;
    }

    public ArchiveLoader(Stage stage, GameSkin skin, GameAssetManager assetManager, final String archive, final Listener listener) {
        mListener.set(listener);
        mArchiveFileName = archiveFileName(archive);
        mAssetManager = assetManager;
        mTracing = PlatformUtil.getInstance().getTracing();

        // Without a stage no spinner or key listener is made, and the later cleanup checks mStage
        // for the same reason.
        if (stage != null) {
            mStage = stage;
            mSpinner = new Spinner(mStage, skin, new Spinner.Listener() {
                @Override
                public void canceled() {
                    didCancelLoading();
                }
            });
            stage.addActor(mSpinner);
            mInputListener = new InputListener() {
                public boolean keyDown(InputEvent event, int keycode) {
                    // Escape or the Android back key cancels in the same way as the spinner's
                    // cancel control.
                    if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                        didCancelLoading();
                        return true;
                    }
                    return false;
                }
            };
            stage.addListener(mInputListener);
        }

        mTracing.begin("archiveLoader.start");
        startLoadingArchive(archive);
        mTracing.end();
    }

    /**
     * Cancel and openArchive each take mListener and clear it in one step, so only the first of
     * them reports: cancel fires at most once, and never together with archiveLoaded.
     */
    private void didCancelLoading() {
        Listener listener = mListener.getAndSet(null);
        if (listener != null) {
            if (mStage != null) {
                mSpinner.close();
                mStage.removeListener(mInputListener);
            }
            listener.canceled();
        }
    }

    private void startLoadingArchive(final String archive) {
        // Null when there is no local copy or it cannot be read; it is passed along with the
        // download request below.
        String cacheHash = computeCacheHash();

        // Offline defaults to true, so unless the preference is cleared, the archive is never
        // downloaded and the files already unpacked locally are reported.
        if (App.getPreferences().getBoolean("offline", true)) {
            mAssetManager.runOnLoaderThread(new Runnable() {
                @Override
                public void run() {
                    // openArchive calls the listener on the loader thread; any exception becomes a
                    // cancel posted to the application thread, which does nothing if the listener
                    // was already taken.
                    try {
                        openArchive();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                didCancelLoading();
                            }
                        });
                    }
                }
            });
            return;
        }

        Loader.loadBinary(archive, new Loader.BinaryParser() {
            @Override
            public void parse(InputStream is) throws IOException {
                // Overwrites the local copy; the stream is closed in finally even if reading
                // fails, and the exception then propagates out of parse.
                OutputStream os = Gdx.files.local(mArchiveFileName).write(false);
                byte[] buf = new byte[65536];

                try {
                    for (int r = 0; (r = is.read(buf)) > 0; ) {
                        os.write(buf, 0, r);
                    }
                } finally {
                    os.close();
                }

                // Unpacking comes before reporting, so the listener already finds the extracted
                // files in the directory.
                unpackArchive();
                openArchive();
            }

            @Override
            public void notModified() {
                // Nothing new was fetched, so the files already unpacked locally are reported as
                // they are.
                try {
                    openArchive();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed() {
                // Posted so the spinner and key listener are removed on the application thread.
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        didCancelLoading();
                    }

                });
            }
        }, cacheHash);
    }

    /**
     * Extracts every entry into the directory that holds the local zip, overwriting existing
     * files, e.g. "pack/a.zip" unpacks into local "pack"; the archive is closed even if an entry
     * fails.
     */
    private void unpackArchive() throws IOException {
        mTracing.begin("archiveLoader.unpack");

        FileHandle archiveFile = Gdx.files.local(mArchiveFileName);
        ZipFile archive = new ZipFile(archiveFile.file());
        FileHandle dir = archiveFile.parent();

        try {
            // get entries
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                FileHandle unpackedFile = dir.child(entry.getName());
                // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" that
                // would land outside dir aborts the whole unpack with an IOException.
                if (!isInsideDirectory(dir.file(), unpackedFile.file())) {
                    throw new IOException("Archive entry outside of target directory: " + entry.getName());
                }
                // A directory entry ("a/") is made as a directory, not written as an empty file.
                if (entry.isDirectory()) {
                    unpackedFile.mkdirs();
                    continue;
                }

                // unpack
                byte[] buf = new byte[65536];
                int br;
                InputStream is = archive.getInputStream(entry);
                // FileHandle.write creates missing parent directories, so a file entry needs no
                // preceding directory entry.
                OutputStream os = unpackedFile.write(false);
                Gdx.app.debug("ArchiveLoader", "Unpacking " + unpackedFile.path());

                try {
                    while ((br = is.read(buf)) > 0) {
                        os.write(buf, 0, br);
                    }

                } finally {
                    is.close();
                    os.close();
                }
            }
        } finally {
            archive.close();
        }

        mTracing.end();
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling like "/data/pack2" from matching dir
        // "/data/pack", and also means dir itself never matches.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return filePath.startsWith(dirPath);
    }

    /**
     * Reports the local archive's parent directory, then posts spinner and key-listener removal to
     * the application thread, because this method may run on the loader thread.
     */
    private void openArchive() throws IOException {
        mTracing.begin("archiveLoader.finished");
        // Taken and cleared at once: a cancel on the application thread may run meanwhile.
        Listener listener = mListener.getAndSet(null);
        if (listener != null) {
            // The callback runs on the calling thread, which on the offline path is the asset
            // loader thread rather than the application thread.
            listener.archiveLoaded(Gdx.files.local(mArchiveFileName).parent());
        }
        mTracing.end();
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (mStage != null) {
                    mSpinner.close();
                    mStage.removeListener(mInputListener);
                }
            }
        });
    }

    /**
     * Returns the MD5 of the whole local archive as 32 lowercase hex digits, or null when the file
     * is missing or unreadable.
     */
    private String computeCacheHash() {
        mTracing.begin("archiveLoader.computeCacheHash");
        try {
            if (!Gdx.files.local(mArchiveFileName).exists()) {
                return null;
            }
            InputStream is = Gdx.files.local(mArchiveFileName).read();
            MessageDigest md = MessageDigest.getInstance("MD5");
            int bytesRead;
            byte[] byteArray = new byte[65536];

            while ((bytesRead=is.read(byteArray)) > 0) {
                md.update(byteArray, 0, bytesRead);
            }
            is.close();

            StringBuilder result = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking turns a negative byte into 0..255 and padding makes each byte two
                // digits: byte -2 becomes 254, "fe", and 10 becomes "a", then "0a".
                String part = Integer.toHexString(b & 0xFF);
                while (part.length() < 2) {
                    part = "0" + part;
                }
                result.append(part);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            mTracing.end();
        }
    }
}
