/*
 * Draws a horizontal progress bar with its own shape renderer in the middle of the stage's batch
 * pass. A dark track and an orange fill are each split into a lower body and a lighter top strip.
 * The fill width is the bar width times the value given to setProgress. The actor owns its shape
 * renderer, so dispose has to be called when the bar is discarded.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

/** Progress bar actor. */
public class ProgressBar extends Actor {
    float mDisplayDensity;
    ShapeRenderer mShapeRenderer = new ShapeRenderer();
    /**
     * Fraction of the width to fill. It is multiplied by the width as given, so 0 draws no fill
     * and 1 fills the whole track.
     */
    float mProgress;
    Color mBgColor = new Color(0.13f, 0.16f, 0.29f, 1f);
    Color mBgHighlight = new Color(0.2f, 0.25f, 0.46f, 1f);
    Color mFgColor = new Color(0.75f, 0.37f, 0.04f, 1f);
    Color mFgHighlight = new Color(0.85f, 0.62f, 0.2f, 1f);

    public ProgressBar() {
        mDisplayDensity = Gdx.graphics.getDensity();
        setWidth(350 * mDisplayDensity);
        setHeight(4 * mDisplayDensity);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // A nearly invisible bar is skipped entirely, which also avoids ending and restarting the
        // batch.
        float alpha = getColor().a * parentAlpha;
        if (alpha < 0.01f) {
            return;
        }
        // The shape renderer can't draw while the batch is active, so end it
        // for the duration of the shape drawing.
        batch.end();
        // The batch's end turned blending off; it is needed for the faded colours.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Uses the batch's projection so the rectangles land in the same coordinates as the
        // stage's other actors.
        mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mBgColor.a = alpha;
        mBgHighlight.a = alpha;
        mFgColor.a = alpha;
        mFgHighlight.a = alpha;
        // The lower three quarters form the body and the top quarter forms the highlight. At
        // density 1 the height is 4, giving a body of 3 and a strip of 1.
        final float h = 3 * getHeight() / 4;
        mShapeRenderer.setColor(mBgColor);
        mShapeRenderer.rect(getX(), getY(), getWidth(), h);
        mShapeRenderer.setColor(mBgHighlight);
        mShapeRenderer.rect(getX(), getY() + h, getWidth(), getHeight() - h);
        mShapeRenderer.setColor(mFgColor);
        mShapeRenderer.rect(getX(), getY(), getWidth() * mProgress, h);
        mShapeRenderer.setColor(mFgHighlight);
        mShapeRenderer.rect(getX(), getY() + h,
                getWidth() * mProgress, getHeight() - h);
        mShapeRenderer.end();
        batch.begin();
    }

    public void setProgress(float progress) {
        mProgress = progress;
    }

    public void dispose() {
        mShapeRenderer.dispose();
    }
}
