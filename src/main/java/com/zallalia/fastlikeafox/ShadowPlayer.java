/*
 * Replays a recorded run as a translucent ghost actor. act advances a nanosecond clock and finds
 * the pair of recorded frames around it. It interpolates the actor position and body point between
 * those frames and replays recorded animation events on a Spine skeleton, which draw renders at
 * 40% of the actor's alpha. Nothing moves until start is called, and reset rewinds everything and
 * pauses again. Transform data is read using the six-float layout written by ShadowRecorder.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;

public class ShadowPlayer extends Actor {

	private ShadowRecording mRecording;
	private Skeleton mSkeleton;
	private AnimationState mAnimationState;
	private SkeletonRenderer mSkeletonRenderer;
	
	private long mTime;
	private int mTimeIndex;
	private int mAnimTimeIndex;
	private boolean mHide;
	private boolean mFlipX;
	private boolean mPaused = true;
	private boolean mIsMirroredToRealPlayer;
	private boolean mPermanentlyHidden;
	private float mBodyX;
	private float mBodyY;

	/**
	 * Prefers a character-specific sprite and falls back to "player". If no sprite is found, the
	 * skeleton, renderer, animation state, recording and size are all left unset.
	 */
	public ShadowPlayer(Level level, GameState.Character character, ShadowRecording recording, AnimationStateData animStates, float width, float height) {
		Level.Sprite baseSprite = null;
		if (character == GameState.Character.ROOSTER) {
			baseSprite = level.sprites.get("player_rooster");
		} else if (character == GameState.Character.GOLDEN_FOX) {
			baseSprite = level.sprites.get("player_golden");
		}
		if (baseSprite == null) {
			baseSprite = level.sprites.get("player");
		}
		if (baseSprite != null) {
			mSkeleton = new Skeleton(baseSprite.skeletonData);
			mSkeletonRenderer = new SkeletonRenderer();
			mSkeletonRenderer.setPremultipliedAlpha(true);
			mAnimationState = new AnimationState(animStates);
			setWidth(width);
			setHeight(height);

			mRecording = recording;
		}
	}

	public AnimationState animationState() {
		return mAnimationState;
	}

	public boolean isHidden() {
		return mHide;
	}

	public void start() {
		mPaused = false;
	}

	/**
	 * mTime is compared directly with recorded timestamps, which are nanosecond values built from
	 * the recorder's own start time.
	 */
	public void setStartTime(long time) {
		mTime = time;
	}

	/**
	 * Clearing the animation tracks and the event index lets a replay start again from event 0.
	 * Flip and body coordinates keep their last values until the next act.
	 */
	public void reset() {
		mTime = 0;
		mTimeIndex = 0;
		mAnimTimeIndex = 0;
		mAnimationState.clearTracks();
		mHide = false;

		mPaused = true;
	}

	public void setIsMirroredToRealPlayer(boolean isMirrored) {
		mIsMirroredToRealPlayer = isMirrored;
	}

	public void setPermanentlyHidden(boolean hide) {
		mPermanentlyHidden = hide;
	}
	/**
	 * delta is in seconds and is scaled to nanoseconds. The frame index only moves forward and
	 * stops at times.length-1.
	 */
	private void advanceTime(float delta) {
		mTime = (long) (mTime + delta * 1E09);

		// Stops on the last frame whose successor is not earlier than mTime. Example: with times
		// {0, 16e6, 33e6} and mTime 20e6, the index moves to 1 and stops because 33e6 is not below
		// 20e6.
		while (mTimeIndex < mRecording.times.length-1 && mRecording.times[mTimeIndex+1] < mTime) {
			++mTimeIndex;
		}

		// Each recorded animation event is applied once, as the index passes it. Several events
		// falling in one step are applied in recorded order.
		// mAnimTimeIndex is the next event to apply.
		while (mAnimTimeIndex < mRecording.animationTimes.length && mRecording.animationTimes[mAnimTimeIndex] < mTime) {
			// The lowest bit of the recorded time carries the loop flag
			boolean loop = (mRecording.animationTimes[mAnimTimeIndex] & 1) > 0;
			float delay = mRecording.animationDelays[mAnimTimeIndex];
			Animation anim = mRecording.animations[mAnimTimeIndex];

			// A nonzero delay marks an event recorded through recordAddAnimation, so it is queued
			// after the current animation. A zero delay replaces the current animation at once.
			if (delay != 0) {
				mAnimationState.addAnimation(0, anim, loop, delay);
			} else {
				mAnimationState.setAnimation(0, anim, loop);
			}
			++mAnimTimeIndex;
		}
	}

	/**
	 * t = 0 gives start and t = 1 gives end.
	 */
	private static float lerp(float start, float end, float t) {
		return start + t * (end - start);
	}
	
	public boolean flip() {
		return mFlipX;
	}

	@Override
	public void act(float delta) {
		if (mPaused) {
			return;
		}

		advanceTime(delta);

		// Once the index reaches the last frame no updates happen, so the ghost keeps its last
		// pose.
		if (mTimeIndex < mRecording.times.length-1) {
			float timePassed = mTime - mRecording.times[mTimeIndex];
			long totalTime = mRecording.times[mTimeIndex+1] - mRecording.times[mTimeIndex];

			try {
				// Because times[mTimeIndex+1] is not below mTime, t is at most 1. Example: 4e6 ns
				// into a 16e6 ns gap gives t = 0.25.
				float t = timePassed / totalTime;

				// Per frame, slots 0–1 hold the actor position, 2–3 the body point, 4 the rotation
				// and 5 the flag bits (1 = flip, 2 = hide).
				float startX = mRecording.transforms[mTimeIndex * ShadowRecorder.FLOATS_PER_TRANSFORM + 0];
				float startY = mRecording.transforms[mTimeIndex * ShadowRecorder.FLOATS_PER_TRANSFORM + 1];
				float endX = mRecording.transforms[(mTimeIndex + 1) * ShadowRecorder.FLOATS_PER_TRANSFORM + 0];
				float endY = mRecording.transforms[(mTimeIndex + 1) * ShadowRecorder.FLOATS_PER_TRANSFORM + 1];
				// Rotation and flags come from the earlier frame and are not interpolated.
				float rot = mRecording.transforms[mTimeIndex * ShadowRecorder.FLOATS_PER_TRANSFORM + 4];
				int state = (int)mRecording.transforms[mTimeIndex * ShadowRecorder.FLOATS_PER_TRANSFORM + 5];

				mFlipX = (state & 1) != 0;
				mHide = (state & 2) != 0;

				setPosition(lerp(startX, endX, t), lerp(startY, endY, t));
				setRotation(rot);

				mSkeleton.setFlipX(mFlipX);

				startX = mRecording.transforms[mTimeIndex * ShadowRecorder.FLOATS_PER_TRANSFORM + 2];
				startY = mRecording.transforms[mTimeIndex * ShadowRecorder.FLOATS_PER_TRANSFORM + 3];
				endX = mRecording.transforms[(mTimeIndex + 1) * ShadowRecorder.FLOATS_PER_TRANSFORM + 2];
				endY = mRecording.transforms[(mTimeIndex + 1) * ShadowRecorder.FLOATS_PER_TRANSFORM + 3];

				mBodyX = lerp(startX, endX, t);
				mBodyY = lerp(startY, endY, t);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				aioobe.printStackTrace();

				// Moving the index past the end makes later act and advanceTime calls skip all
				// work. isFinished still returns false, because it checks for exactly length-1.
				mTimeIndex = mRecording.times.length;
				return;
			}

			// The recorded per-frame animation delta is used instead of the real frame delta, so
			// the ghost's animation advances exactly as it did when recorded.
			mAnimationState.update(mRecording.animationSpeeds[mTimeIndex]);
			mAnimationState.apply(mSkeleton);
		}
	}

	public boolean isFinished() {
		return mTimeIndex == mRecording.times.length-1;
	}

	public float bodyX() {
		return mBodyX;
	}

	public float bodyY() {
		return mBodyY;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (mHide || mPaused || mIsMirroredToRealPlayer || mPermanentlyHidden) {
			return;
		}

		Color c = getColor();
		// The skeleton x is shifted by half the width because the actor's x is its left edge.
		mSkeleton.getColor().set(c.r, c.g, c.b, c.a * parentAlpha * 0.4f);
		mSkeleton.setX(getX() + getWidth() / 2f);
		mSkeleton.setY(getY());
		mSkeleton.getRootBone().setRotation(getRotation());
		mSkeleton.updateWorldTransform();
		mSkeletonRenderer.draw(batch, mSkeleton);
	}
}
