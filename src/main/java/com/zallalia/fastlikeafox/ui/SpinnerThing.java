/*
 * Draws an animated triangle whose three edges fold over in turn like flaps, using its own
 * ShapeRenderer between an end and a restart of the stage's batch. act() advances mTime at twice
 * real time, and each 2π of it is one cycle. During a cycle the triangle grows and each flap folds
 * during one third; at the end of the cycle the palette index and the orientation change. The
 * actor's alpha times the parent alpha also sets the size, so fades shrink it. dispose() must be
 * called once it is no longer drawn.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

public class SpinnerThing extends Actor {

	/**
	 * Animation clock in radians, advanced by 2 per second, so one 2π cycle takes about 3.14 s.
	 */
	float mTime;

	ShapeRenderer mShapeRenderer = new ShapeRenderer();
	/**
	 * x,y pairs of the inner triangle's three corners, rebuilt on every draw.
	 */
	float[] mVertices = new float[2 * 3];
	/**
	 * x,y of each flap tip; flap i spans corners i and i+1.
	 */
	float[] mEdgeVertices = new float[2 * 3];

	/**
	 * Scratch color reused for each flap, so no Color is created per flap.
	 */
	Color mFlapColor = new Color();

	float mParentAlpha = 1.0f;

	Color[] mColors = new Color[] {
		new Color(0.2f, 0.25f, 0.46f, 1.0f),
		new Color(0.13f, 0.16f, 0.29f, 1.0f),
		new Color(0.95f, 0.95f, 0.95f, 1.0f),
		new Color(0.85f, 0.62f, 0.20f, 1.0f),
		new Color(0.75f, 0.37f, 0.04f, 1.0f)
	};
	float mDisplayDensity;
	private float mDisplayRefreshPeriod;
	private boolean mIsLowEndDevice;

	public SpinnerThing() {
		mDisplayDensity = Gdx.graphics.getDensity();
		setSize(50 * mDisplayDensity, 50 * mDisplayDensity);

		mDisplayRefreshPeriod = PlatformUtil.getInstance().getDisplayRefreshPeriod();
		mIsLowEndDevice = PlatformUtil.getInstance().isLowEndDevice();
	}

	/**
	 * Tests on which side of the edge from corner firstIndex to corner secondIndex the flap tip
	 * lies. The flap takes the main color on one side and a later palette entry on the other, so a
	 * folded flap shows a different face.
	 */
	private boolean isFacingFront(int firstIndex, int secondIndex, int edgeIndex) {
		return Intersector.pointLineSide(
			mVertices[firstIndex * 2 + 0], mVertices[firstIndex * 2 + 1],
			mVertices[secondIndex * 2 + 0], mVertices[secondIndex * 2 + 1],
			mEdgeVertices[edgeIndex * 2 + 0], mEdgeVertices[edgeIndex * 2 + 1]
		) == -1;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// ShapeRenderer cannot draw while the batch is between begin and end, so the batch is
		// closed here and reopened afterwards.
		batch.end();

		mParentAlpha = parentAlpha;

		float x = getX() + getWidth()/2.0f, y = getY() + getHeight()/2.0f;
		float t = mTime % MathUtils.PI2;
		// The radius grows from half the width to the full width over each cycle and is scaled by
		// sin(alpha·π/2). Example: a width of 100, t = π and alpha 1 give 50 · 1.5 · 1 = 75, while
		// alpha 0 gives 0.
		float radius = getWidth()/2.0f * (1 + t/MathUtils.PI2) * MathUtils.sin(getColor().a * parentAlpha * MathUtils.PI/2);
		// The cast binds first, so cycle n uses color 3n mod 5, giving 0, 3, 1, 4, 2 and then
		// repeating.
		int colorOffset = (int) (mTime/MathUtils.PI2) * 3 % mColors.length;
		// 3n is even exactly when n is, so the triangle flips by π every other cycle, while
		// subtracting mTime/16 adds a slow rotation.
		float offset = (((int)(mTime/MathUtils.PI2) * 3) % 2 == 0) ? MathUtils.PI : 0;
		offset -= mTime/16.0f;

		// The matrix takes effect at begin, so it is set first.
		mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		mShapeRenderer.setColor(mColors[colorOffset]);

		// The corners lie on a circle of radius/2, spaced 120° apart starting from offset.
		mVertices[0] = x + radius/2.0f * MathUtils.cos(offset);
		mVertices[1] = y + radius/2.0f * MathUtils.sin(offset);
		mVertices[2] = x + radius/2.0f * MathUtils.cos(MathUtils.PI2/3 + offset);
		mVertices[3] = y + radius/2.0f * MathUtils.sin(MathUtils.PI2/3 + offset);
		mVertices[4] = x + radius/2.0f * MathUtils.cos(MathUtils.PI2/3 * 2 + offset);
		mVertices[5] = y + radius/2.0f * MathUtils.sin(MathUtils.PI2/3 * 2 + offset);
		// The flap tips start a further 60° round, along the bisector of each edge.
		offset += MathUtils.PI/3;

		float thirdOfCycle = MathUtils.PI2/3;
		// Each flap eases from 0 to 1 as (1 - cos(π s))/2 while t is in its third of the cycle,
		// and holds at 0 before and 1 after. At t = π/3, s = 0.5, so t0 = 0.5 while t1 and t2 stay
		// 0.
		float t0 = 1 - (MathUtils.cos(MathUtils.PI * (MathUtils.clamp(t, thirdOfCycle * 0, thirdOfCycle * 1) - thirdOfCycle * 0) / thirdOfCycle) * 0.5f + 0.5f);
		float t1 = 1 - (MathUtils.cos(MathUtils.PI * (MathUtils.clamp(t, thirdOfCycle * 1, thirdOfCycle * 2) - thirdOfCycle * 1) / thirdOfCycle) * 0.5f + 0.5f);
		float t2 = 1 - (MathUtils.cos(MathUtils.PI * (MathUtils.clamp(t, thirdOfCycle * 2, thirdOfCycle * 3) - thirdOfCycle * 2) / thirdOfCycle) * 0.5f + 0.5f);

		// The tip moves from radius on the outside to radius/2 on the opposite side, folding
		// across the edge, and gets an upward bump of up to radius/4 at mid-fold.
		mEdgeVertices[0] = x + MathUtils.cos(offset) * MathUtils.lerp(radius, -radius/2, t0);
		mEdgeVertices[1] = y + MathUtils.sin(offset) * MathUtils.lerp(radius, -radius/2, t0) + MathUtils.sin(MathUtils.PI * t0) * radius/4;
		mEdgeVertices[2] = x + MathUtils.cos(MathUtils.PI2/3 + offset) * MathUtils.lerp(radius, -radius/2, t1);
		mEdgeVertices[3] = y + MathUtils.sin(MathUtils.PI2/3 + offset) * MathUtils.lerp(radius, -radius/2, t1) + MathUtils.sin(MathUtils.PI * t1) * radius/4;
		mEdgeVertices[4] = x + MathUtils.cos(MathUtils.PI2/3 * 2 + offset) * MathUtils.lerp(radius, -radius/2, t2);
		mEdgeVertices[5] = y + MathUtils.sin(MathUtils.PI2/3 * 2 + offset) * MathUtils.lerp(radius, -radius/2, t2) + MathUtils.sin(MathUtils.PI * t2) * radius/4;

		// Fill main triangle
		mShapeRenderer.triangle(
			mVertices[0+0], mVertices[0+1],
			mVertices[2+0], mVertices[2+1],
			mVertices[4+0], mVertices[4+1]
		);

		// Fill in edges
		mShapeRenderer.setColor(mFlapColor.set(isFacingFront(0, 1, 0) ? mColors[colorOffset] : mColors[(colorOffset + 1) % mColors.length]).mul(0.5f + Math.abs(t0 - 0.5f)));
		mShapeRenderer.triangle(
			mVertices[0+0], mVertices[0+1],
			mVertices[2+0], mVertices[2+1],
			mEdgeVertices[0+0], mEdgeVertices[0+1]
		);

		mShapeRenderer.setColor(mFlapColor.set(isFacingFront(1, 2, 1) ? mColors[colorOffset] : mColors[(colorOffset + 2) % mColors.length]).mul(0.5f + Math.abs(t1 - 0.5f)));
		mShapeRenderer.triangle(
			mVertices[2+0], mVertices[2+1],
			mVertices[4+0], mVertices[4+1],
			mEdgeVertices[2+0], mEdgeVertices[2+1]
		);

		mShapeRenderer.setColor(mFlapColor.set(isFacingFront(2, 0, 2) ? mColors[colorOffset] : mColors[(colorOffset + 3) % mColors.length]).mul(0.5f + Math.abs(t2 - 0.5f)));
		mShapeRenderer.triangle(
			mVertices[4+0], mVertices[4+1],
			mVertices[0+0], mVertices[0+1],
			mEdgeVertices[4+0], mEdgeVertices[4+1]
		);

		mShapeRenderer.end();

		batch.begin();
		// On low-end devices, once mTime passes 0.6 (0.3 s) and the parent is fully opaque, each
		// frame sleeps four refresh periods on the render thread; a 1/60 s period gives 66 ms.
		if(mIsLowEndDevice){
			try {
				if(mTime > 0.6f && mParentAlpha > 0.99f){
					Thread.sleep((int)(mDisplayRefreshPeriod * 1000 * 4f));
				}
			} catch (InterruptedException ignored) {
			}
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// super.act runs the fade actions first, and time then advances by twice the frame delta.
		mTime += 2.0f * delta;
	}

	/**
	 * Frees the renderer, so draw must not run after this.
	 */
	public void dispose() {
		mShapeRenderer.dispose();
	}
}
