/*
 * Default platform services, reached through getInstance, which creates a plain instance lazily
 * unless a launcher installed a subclass first. Launch arguments go into a static map shared by
 * every instance, so they are kept whichever instance answers. Optional services (cast, social,
 * share, cache folder) return null here, so callers must check for null. The listener-based
 * methods here call back at once, on the calling thread.
 */
package com.zallalia.fastlikeafox.platform;

import com.zallalia.fastlikeafox.cast.CastBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.Deflater;

/**
 * Platform services. This class itself is the plain desktop platform: no touch, no social, share
 * or cast support. A launcher may install a subclass in sInstance before the game starts.
 */
public class PlatformUtil {
    /**
     * Written by a launcher's subclass; if still null at the first getInstance call, a plain
     * instance is created and kept.
     */
    protected static PlatformUtil sInstance;

    /** Program arguments of the form key=value, answered by getLaunchParameter. */
    private static final HashMap<String, String> sLaunchParameters = new HashMap<String, String>();

    /**
     * One shared no-op tracer, so callers can bracket sections without null checks.
     */
    private static final Tracing NO_TRACING = new Tracing() {
        @Override public void begin(String name) {}
        @Override public void end() {}
    };

    public interface ScreenshotPermissionsListener {
        void onPermission();

        void onNoPermission();
    }

    public interface ExpansionFileListener {
        void onExpansionFilesLoaded(String mainPath, String patchPath);

        void onExpansionFilesFailedToLoad();

        void onExpansionFileProgress(float fraction);
    }

    /**
     * Synchronized so two threads making the first call together cannot each create an instance.
     */
    public static synchronized PlatformUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PlatformUtil();
        }
        return sInstance;
    }

    /**
     * Takes the program arguments; each "key=value" becomes a launch parameter, in place of any
     * earlier ones.
     */
    public static void setLaunchArguments(String[] args) {
        // Clearing first means a later call drops keys that are absent from the new arguments.
        sLaunchParameters.clear();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // eq > 0 skips arguments without '=' and those starting with it, so no empty key is
            // stored; "level=3" maps level to "3", and "a=b=c" maps a to "b=c" because only the
            // first '=' splits.
            if (eq > 0) {
                sLaunchParameters.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
    }

    public String getAppVersion() {
        return "desktop";
    }

    /** Null: callers fall back to a local cache folder. */
    public File getCacheDir() {
        return null;
    }

    /**
     * Answers at once on the caller's thread; onNoPermission is never called here.
     */
    public void checkScreenshotPermissions(ScreenshotPermissionsListener listener) {
        listener.onPermission();
    }

    /** The desktop has no expansion files. */
    public void prepareExpansionFiles(int mainVersion, int mainSize, int patchVersion, int patchSize, ExpansionFileListener listener) {
        // Null paths tell the listener there is nothing to use; progress and failure are never
        // reported.
        listener.onExpansionFilesLoaded(null, null);
    }

    /**
     * Null means casting is unavailable, so callers must check before use.
     */
    public CastBackend getCastBackend() {
        return null;
    }

    public float getDisplayRefreshPeriod() {
        // Seconds per frame at 60 Hz: 1/60 is about 0.0167.
        return 1f / 60;
    }

    public Tracing getTracing() {
        return NO_TRACING;
    }

    public boolean isLowEndDevice() {
        return false;
    }

    public boolean isTabletDevice() {
        return false;
    }

    public void setThreadPriorityToBackground() {
        // Lowers only the calling thread, so it must be called from inside the worker itself.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Null when the key was not among the launch arguments.
     */
    public String getLaunchParameter(String key) {
        return sLaunchParameters.get(key);
    }

    /** zlib deflate at the default level, then Base64 on one line. */
    public String deflateAndBase64Encode(byte[] data) {
        // A fresh Deflater per call leaves no state shared between calls or threads.
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Each pass fills at most 8192 bytes, and the loop runs until the finished input is fully
        // flushed, so any input length works; even an empty array yields a short zlib stream.
        while (!deflater.finished()) {
            baos.write(buf, 0, deflater.deflate(buf));
        }
        // end() frees the native zlib memory at once instead of waiting for garbage collection.
        deflater.end();
        // The basic encoder pads with '=' and inserts no line breaks.
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    public SocialSupport getSocialSupport() {
        return null;
    }

    public ShareSupport getShareSupport() {
        return null;
    }

    public boolean supportsTouch() {
        return false;
    }
}
