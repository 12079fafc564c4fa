/*
 * Draws a range of a level's parallax groups inside a scene2d widget. It ends the batch, renders
 * the groups from mParallaxGroupIndex for mParallaxGroupCount entries in a solid pass and then a
 * transparent pass, and restarts the batch. The matrix built from the batch transform maps one
 * level unit to the widget's width. Batch alpha and fadeAmount control the fade to black and the
 * crystal zoom, and shimmer sweeps a highlight across the widget. GL blending is switched on only
 * while either alpha is below 0.99.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.rendering.ParallaxGroup;
import com.zallalia.fastlikeafox.rendering.RenderingParameters;
import com.zallalia.fastlikeafox.rendering.RenderingState;

/** A drawable for the map level. Knows how to draw the level with Parallax effect and fading. */
public class LevelDrawable extends BaseDrawable {
    private Matrix4 mTmpMatrix = new Matrix4();
    private Matrix4 mWorldViewProjMatrix = new Matrix4();
    RenderingParameters mParams = new RenderingParameters();
    RenderingState mRenderingState = new RenderingState();
    private Level mLevel;
    private Fader mFader;
    private float mOffsetX;
    private float mOffsetY;
    private int mParallaxGroupIndex;
    private int mParallaxGroupCount;
    public boolean shimmer = false;
    public float fadeAmount = 1f;

    public LevelDrawable(Fader fader, Level level, float offsetX, float offsetY,
            int parallaxGroupIndex, int parallaxGroupCount) {
        super();

        mLevel = level;
        mFader = fader;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mParallaxGroupIndex = parallaxGroupIndex;
        mParallaxGroupCount = parallaxGroupCount;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        float origX = x;
        float origY = y;
        // mFader.getWidth() * scale equals width, so the offsets below are in units of the
        // drawable's width; for example, offsetX 0.5 on a 200-wide drawable shifts x left by 100.
        float scale = width / mFader.getWidth();
        x = x - mOffsetX * mFader.getWidth() * scale;
        // Adding height moves the origin to the drawable's top edge.
        y = y - mOffsetY * mFader.getWidth() * scale + height;
        // The parallax groups draw through their own GL calls, so the batch must be ended first
        // and begun again at the end.
        batch.end();

        // Set up the rendering parameters.
        mParams.backgroundTextureProvider = mFader;
        mParams.invFadeToBlackAmount = fadeAmount * batch.getColor().a;
        mParams.crystalZoomFactor = 0.75f * batch.getColor().a;
        mParams.forceBlending = true;
        if (shimmer) {
            mParams.crystalHighlightFactor = 1.5f;
            // The highlight circles the drawable's centre with an amplitude of half its size, and
            // is divided by the fader's size to give a fraction of the screen.
            mParams.crystalHighlightX = (width / 2 * MathUtils.sin(3f * (float)mFader.animationTime()) + (width / 2 + origX)) / mFader.getWidth();
            mParams.crystalHighlightY = (height / 2 * MathUtils.cos(2f * (float)mFader.animationTime()) + (height / 2 + origY)) / mFader.getHeight();
        } else {
            mParams.crystalHighlightFactor = 0;
            // Coordinates this far off place the unused highlight well away from any visible
            // point.
            mParams.crystalHighlightX = -1000000000f;
            mParams.crystalHighlightY = -1000000000f;
        }
        mTmpMatrix.set(batch.getTransformMatrix());
        mTmpMatrix.translate(x, y, 0);
        mTmpMatrix.scale(mFader.getWidth() * scale, mFader.getWidth() * scale, 1);
        mWorldViewProjMatrix.set(batch.getProjectionMatrix()).mul(mTmpMatrix);
        if (batch.getColor().a < 0.99f || fadeAmount < 0.99f) {
            Gdx.gl20.glEnable(GL20.GL_BLEND);
        }
        // Reset once per draw; the transparent loop then reuses this state with only its pass
        // changed.
        mRenderingState.reset();

        // Render all solid visual layers.
        for (int i = mParallaxGroupIndex; i < mParallaxGroupIndex + mParallaxGroupCount; ++i) {
            ParallaxGroup parallaxGroup = mLevel.renderingParallaxGroups[i];
            // Each group is prepared only in the solid loop, and the transparent loop reuses that
            // preparation.
            parallaxGroup.prepareToRender(mOffsetX, mOffsetY, mOffsetX + width, mOffsetY + height);
            parallaxGroup.render(mRenderingState, mParams, mWorldViewProjMatrix);
        }

        // Render transparent pass of visual layers.
        mRenderingState.pass = RenderingState.Pass.TRANSPARENT;
        for (int i = mParallaxGroupIndex; i < mParallaxGroupIndex + mParallaxGroupCount; ++i) {
            ParallaxGroup parallaxGroup = mLevel.renderingParallaxGroups[i];
            parallaxGroup.render(mRenderingState, mParams, mWorldViewProjMatrix);
        }
        if (batch.getColor().a < 0.99f || fadeAmount < 0.99f) {
            Gdx.gl20.glDisable(GL20.GL_BLEND);
        }
        batch.begin();
    }
}
