/*
 * Draws a Spine skeleton as a scene2d drawable and advances its animation every time it is drawn.
 * Callers queue animations through animationState and can read the posed skeleton. draw steps the
 * state by a fixed amount, applies it, then places, tints and scales the skeleton before
 * rendering.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;

/** Draws a skeletal animation on a 2D scene2d element. */
public class SkeletonDrawable extends BaseDrawable {
    private Skeleton mSkeleton;
    private SkeletonRenderer mSkeletonRenderer;
    private AnimationState mAnimationState;
    /**
     * Fixed step per draw call rather than a frame delta. At 1/60 the animation plays at normal
     * speed only when it is drawn sixty times a second.
     */
    private float mAnimationSpeed = (1f / 60f);  // update speed in seconds.
    private float mDisplayDensity = Gdx.graphics.getDensity();
    private float mScale;

    public SkeletonDrawable(SkeletonData data) {
        mSkeleton = new Skeleton(data);
        mSkeletonRenderer = new SkeletonRenderer();
        mSkeletonRenderer.setPremultipliedAlpha(true);
        // Default root-bone scale: at density 2 this is 120.
        mScale = 60f * mDisplayDensity;
        AnimationStateData animationStateData = new AnimationStateData(data);
        mAnimationState = new AnimationState(animationStateData);
    }

    /** Scales the skeletal animation to draw at this size. */
    public void setScale(float scale) {
        mScale = scale;
    }

    /** Update speed for the animation, in seconds. */
    public void setAnimationSpeed(float animationSpeed) {
        mAnimationSpeed = animationSpeed;
    }

    /** Input. */
    public AnimationState animationState() {
        return mAnimationState;
    }

    /** Output. */
    public Skeleton skeleton() {
        return mSkeleton;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        mAnimationState.update(mAnimationSpeed);
        mAnimationState.apply(mSkeleton);
        // Centres the skeleton horizontally and puts its base a quarter of the way up, plus the
        // root bone's offset times the scale. For example, x 0 and width 100 give 50 before the
        // offset.
        mSkeleton.setX(x + width / 2f + mSkeleton.getRootBone().getX() * mScale);
        mSkeleton.setY(y + height / 4f + mSkeleton.getRootBone().getY() * mScale);
        // Copies the batch colour, so tints and fades set on the actor also apply to the skeleton.
        mSkeleton.getColor().set(batch.getColor());
        mSkeleton.getRootBone().setScale(mScale);
        mSkeleton.updateWorldTransform();
        mSkeletonRenderer.draw(batch, mSkeleton);
    }
}
