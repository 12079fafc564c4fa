package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Black bars at the top and bottom of the UI stage that ease in and out. They only animate when
 * act() runs.
 */
public class Letterboxer extends Actor {
    public static class RectangleShape extends Actor {
        private ShapeRenderer mShapeRenderer;

        public RectangleShape() {
            mShapeRenderer = new ShapeRenderer();
            setWidth(0);
            setColor(Color.BLACK);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Zero width means hidden, so nothing is drawn and the batch is left running.
            if (getWidth() != 0) {
                // Draw a rectangle.
                batch.end();
                mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
                mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                mShapeRenderer.setColor(getColor());
                mShapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
                mShapeRenderer.end();
                batch.begin();
            }
        }
    }

    private Stage mUiStage;
    private RectangleShape mTopBar;
    private RectangleShape mBottomBar;
    private float mTargetSize; // how many pixels high is each letterbox when fully active
    private float mEdgeBarTime; // value goes from 0 (inactive) to 1 (active)
    private boolean mEdgeBarsVisible;

    private float mDisplayDensity;

    public Letterboxer(Stage uiStage) {
        // Default bar height is 55, scaled by display density.
        this(uiStage, 55);
    }

    public Letterboxer(Stage uiStage, float targetSize) {
        mUiStage = uiStage;
        mDisplayDensity = Gdx.graphics.getDensity();
        mTargetSize = mDisplayDensity * targetSize;

        mTopBar = new RectangleShape();
        mUiStage.addActor(mTopBar);

        mBottomBar = new RectangleShape();
        mUiStage.addActor(mBottomBar);
    }

    /**
     * Also frees the bars' renderers. remove() answers false once the bars are gone, so a second
     * close frees nothing again.
     */
    public void close() {
        if (mTopBar.remove()) {
            mTopBar.mShapeRenderer.dispose();
        }
        if (mBottomBar.remove()) {
            mBottomBar.mShapeRenderer.dispose();
        }
    }

    @Override
    public void act(float delta) {
        // The actions run too, such as the delayed close that the owner adds.
        super.act(delta);
        // Progress moves 3 units per second, so a full show or hide takes about a third of a
        // second.
        if (!mEdgeBarsVisible && mEdgeBarTime > 0) {
            mEdgeBarTime -= 3 * delta;
        } else if (mEdgeBarsVisible && mEdgeBarTime < 1) {
            mEdgeBarTime += 3 * delta;
        }
        // A long frame would carry the progress past either end, where the eased size below
        // turns negative.
        mEdgeBarTime = MathUtils.clamp(mEdgeBarTime, 0, 1);

        // Quadratic ease-out: the bars move fast at first and slow near full height. At time 0.5
        // with a 55-pixel target: (1 - 0.25) * 55 = 41.25.
        float edgeSize = (1.f - (1.f - mEdgeBarTime) * (1.f - mEdgeBarTime)) * mTargetSize;

        if (edgeSize > 0) {
            mTopBar.setX(0);
            mTopBar.setY(mUiStage.getHeight() - edgeSize);
            mTopBar.setWidth(mUiStage.getWidth());
            mTopBar.setHeight(edgeSize);

            mBottomBar.setX(0);
            mBottomBar.setY(0);
            mBottomBar.setWidth(mUiStage.getWidth());
            mBottomBar.setHeight(edgeSize);
        } else {
            mTopBar.setWidth(0);
            mTopBar.setHeight(0);

            mBottomBar.setWidth(0);
            mBottomBar.setHeight(0);
        }
    }

    /**
     * Returns the raw linear progress, not the eased bar height.
     */
    public float cropAmount() {
        return mEdgeBarTime;
    }

    public void enable() {
        mEdgeBarsVisible = true;
    }

    public void disable() {
        mEdgeBarsVisible = false;
    }
}
