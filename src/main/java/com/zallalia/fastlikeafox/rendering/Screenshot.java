/*
 * Captures one frame into an offscreen framebuffer and can save it as a PNG in external storage. A
 * caller brackets the frame with beginTakingScreenshot and endTakingScreenshot, using
 * isTakingScreenshot to know the frame is redirected; the colour texture can then be shown
 * directly. save reads the pixels back on the calling thread, then after a platform permission
 * check encodes the PNG on the asset manager's loader thread and reports back on the render thread
 * through Listener. mWasTaken stays set from begin until reset, which save calls after a
 * successful write or a denied permission.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Screenshot {

    private static final String FILE_NAME = "fast_like_a_fox_screenshot.png";

    GameAssetManager mAssetManager;

    FrameBuffer mFramebuffer;

    /**
     * True only between beginTakingScreenshot and endTakingScreenshot.
     */
    boolean mActive;

    /**
     * Set when capture starts and cleared only by reset.
     */
    boolean mWasTaken;

    public Screenshot(GameAssetManager assetManager, int width, int height) {
        mAssetManager = assetManager;
        // RGB565 colour with a depth buffer, so the captured frame has no alpha.
        mFramebuffer = new FrameBuffer(Pixmap.Format.RGB565, width, height, true);
        mFramebuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    public boolean wasTaken() {
        return mWasTaken;
    }

    public void reset() {
        mWasTaken = false;
    }

    /**
     * Starts rendering into the screenshot framebuffer, so the next frame drawn is used
     * as the screenshot.
     */
    public void beginTakingScreenshot() {
        Gdx.app.debug("Screenshot", "Taking screenshot");
        mWasTaken = true;
        mActive = true;
        mFramebuffer.begin();
        // The framebuffer can differ in size from the screen, so the viewport must match it while
        // it is bound.
        Gdx.gl20.glViewport(0,0,mFramebuffer.getWidth(), mFramebuffer.getHeight());
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * @return true if this frame should be rendered into the screenshot buffer
     */
    public boolean isTakingScreenshot() {
        return mActive;
    }

    /**
     * This should be called after the frame that the screenshot relates to has been drawn
     */
    public void endTakingScreenshot() {
        mFramebuffer.end();
        // Restores the viewport to the screen size; needs a preceding beginTakingScreenshot.
        Gdx.gl20.glViewport(0,0,Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        mActive = false;
    }

    public Texture screenshotTexture() {
        return mFramebuffer.getColorBufferTexture();
    }

    /**
     * Writes the current contents of the screenshot buffer to an external file,
     * reporting the result to the {@link Listener}.
     *
     * @param listener Callbacks for when asynchronous tasks have been performed
     */
    public void save(final Listener listener) {
        // Allocated here and disposed by whichever permission callback runs.
        final Pixmap pixmap = new Pixmap(mFramebuffer.getWidth(), mFramebuffer.getHeight(), App.framebufferFormat());
        ByteBuffer pixels = pixmap.getPixels();

        try {
            mFramebuffer.begin();
            // Rows are read tightly packed, without padding to 4-byte boundaries, so they fill the
            // pixmap buffer contiguously.
            Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
            Gdx.gl20.glReadPixels(0, 0, pixmap.getWidth(), pixmap.getHeight(), App.glFramebufferFormat(), App.glFramebufferType(), pixels);
        } finally {
            // Unbinds even if the read throws.
            mFramebuffer.end();
        }

        PlatformUtil.getInstance().checkScreenshotPermissions(new PlatformUtil.ScreenshotPermissionsListener() {
            @Override
            public void onPermission() {
                // PNG encoding runs off the render thread.
                mAssetManager.runOnLoaderThread(new Runnable() {
                    @Override
                    public void run() {
                        final FileHandle output = Gdx.files.external(FILE_NAME);
                        try {
                            // Initial buffer size for the encoder, 1.5 bytes per pixel.
                            PixmapIO.PNG writer = new PixmapIO.PNG((int) (pixmap.getWidth() * pixmap.getHeight() * 1.5f));
                            try {
                                // GL returns rows bottom-up, so the image is flipped to come out
                                // upright.
                                writer.setFlipY(true);
                                writer.write(output, pixmap);
                            } finally {
                                writer.dispose();
                            }
                        } catch (IOException ex) {
                            // Rethrown unchecked on the loader thread, naming the output file.
                            throw new GdxRuntimeException("Error writing PNG: " + output, ex);
                        }
                        pixmap.dispose();

                        // Back on the render thread before clearing the flag and calling the
                        // listener.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                reset();
                                listener.saved(output);
                            }
                        });
                    }
                });
            }

            @Override
            public void onNoPermission() {
                // Nothing is written, but the pixmap is freed and the flag cleared as after a
                // save.
                pixmap.dispose();
                reset();
                listener.noPermissions();
            }
        });
    }

    public void dispose() {
        if (mFramebuffer != null) {
            mFramebuffer.dispose();
        }
    }

    /**
     * Static, so the saved file can be removed without a Screenshot instance; does nothing when
     * the file is absent.
     */
    public static void deleteScreenshotFile() {
        FileHandle screenshotFile = Gdx.files.external(FILE_NAME);
        if (screenshotFile != null && screenshotFile.exists()) {
            screenshotFile.delete();
        }
    }

    public interface Listener {
        void saved(FileHandle file);
        void noPermissions();
    }
}
