/*
 * Shows an on-screen line of rendering and resource counters while the "nerdStats" preference is
 * on. updateSettings creates or drops the two static stat holders and the label together, and adds
 * this actor to the UI stage so that the stage calls act. The holders are public and static, so
 * any code can add to them while stats are shown. act formats their values into one reused
 * builder, hands it to the label and then zeros the per-frame counters. When stats are off the
 * holders are null, so the null check also serves as the on/off flag.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.resources.Loader;

/**
 * Class that displays debugging information on the screen.
 */
public class DebugInfo extends Actor {
    /**
     * Null whenever stats are off, so code that adds counts has to check first.
     */
    public static RenderingStats renderingStats;
    public static ResourceStats resourceStats;

    private final GameSkin mSkin;
    private final Stage mUiStage;
    private Label mDebugLabel;
    /**
     * Reused each frame through setLength(0), so building the text needs no new builder.
     */
    private com.badlogic.gdx.utils.StringBuilder mDebugText = new com.badlogic.gdx.utils.StringBuilder(256);
    private float mDisplayRefreshPeriod;

    public DebugInfo(Stage uiStage, GameSkin skin) {
        mSkin = skin;
        mUiStage = uiStage;

        // Display refresh period
        mDisplayRefreshPeriod = PlatformUtil.getInstance().getDisplayRefreshPeriod();

        // Called here so the label appears at once if the preference is already on.
        updateSettings();
    }

    /**
     * Acts only on a change of state. If the preference is on and no stats exist yet, it builds
     * everything; if it is off and stats exist, it tears them down; any other call does nothing.
     * The two holders are set and cleared together, which act relies on when it reads
     * resourceStats without its own null check.
     */
    public void updateSettings() {
        boolean enabled = App.getPreferences().getBoolean("nerdStats", false);

        if (enabled && renderingStats == null) {
            renderingStats = new RenderingStats();
            resourceStats = new ResourceStats();

            mDebugLabel = new Label("", mSkin);
            // Inset by a fortieth of the stage width and a thirtieth of its height, e.g. 20 and 16
            // on an 800 by 480 stage.
            mDebugLabel.setX(mUiStage.getWidth() / 40);
            mDebugLabel.setY(mUiStage.getHeight() / 30);
            mDebugLabel.setFontScale(0.5f * mSkin.getFontScale());
            mUiStage.addActor(mDebugLabel);
            // Adding this actor is what makes act run; remove() in the other branch stops it.
            mUiStage.addActor(this);
        } else if (!enabled && renderingStats != null) {
            renderingStats = null;
            resourceStats = null;

            if (mDebugLabel != null) {
                mDebugLabel.remove();
                mDebugLabel = null;
            }
            this.remove();
        }
    }

    @Override
    public void act(float delta) {
        if (renderingStats != null) {
            // Build rendering stats debug text
            mDebugText.setLength(0);
            mDebugText.append("draw:");
            mDebugText.append(renderingStats.totalDrawCalls);
            mDebugText.append(" prim:");
            mDebugText.append(renderingStats.totalPrimitives);
            mDebugText.append(" shdr:");
            mDebugText.append(renderingStats.totalShaderSwitches);
            mDebugText.append(" fb:");
            mDebugText.append(renderingStats.totalFramebufferSwitches);
            mDebugText.append(" fps:");
            mDebugText.append(Gdx.graphics.getFramesPerSecond());
            mDebugText.append(" step:");
            // Frame time as a share of one refresh period: a delta equal to the period gives 100,
            // and a frame twice as long gives 200.
            mDebugText.append((int) (delta / mDisplayRefreshPeriod * 100));
            mDebugText.append("%");

            // Append resource stats
            mDebugText.append(" as:");
            mDebugText.append(resourceStats.assetCount);
            // The loading section is appended only while something is queued, being listened for
            // or loading by URL.
            if (resourceStats.resourceQueueLength > 0 || resourceStats.resourceLoadListeners > 0 || Loader.urlLoaderCount.get() > 0) {
                mDebugText.append(" - ");
                mDebugText.append("url:");
                mDebugText.append(Loader.urlLoaderCount.get());
                mDebugText.append(" ");
                mDebugText.append("load:");
                mDebugText.append((int)(resourceStats.loadingProgress*100));
                mDebugText.append("% resq:");
                mDebugText.append(resourceStats.resourceQueueLength);
                mDebugText.append(" list:");
                mDebugText.append(resourceStats.resourceLoadListeners);
            }

            mDebugLabel.setText(mDebugText);

            // Reset stats for next frame
            renderingStats.totalPrimitives = 0;
            renderingStats.totalDrawCalls = 0;
            renderingStats.totalShaderSwitches = 0;
            renderingStats.totalFramebufferSwitches = 0;
            resourceStats.loadingProgress = 0;
            resourceStats.resourceQueueLength = 0;
            resourceStats.resourceLoadListeners = 0;
        }
    }

    /**
     * Struct containing rendering statistics.
     */
    public static class RenderingStats {
        /**
         * Framebuffer switches per frame
         */
        public int totalFramebufferSwitches = 0;

        /**
         * Primitives rendered per frame
         */
        public int totalPrimitives = 0;

        /**
         * Draw calls per frame.
         */
        public int totalDrawCalls = 0;

        /**
         * Shader switches (shader program change) per frame.
         */
        public int totalShaderSwitches = 0;
    }

    public static class ResourceStats {
        /**
         * Loader loading progress (0-1)
         */
        public float loadingProgress = 0;
        public int assetCount = 0;
        public int resourceQueueLength = 0;
        public int resourceLoadListeners = 0;
    }
}
