/*
 * Captures a run frame by frame into chunked arrays and flattens them into a ShadowRecording. Each
 * frame, advanceTime must come first to open a slot with a timestamp. recordTransform and
 * recordAnimationUpdate then fill that same slot. Animation set/add events go into a separate
 * stream stamped with the current time. Each stream grows in 4096-entry blocks up to eight blocks.
 * After that the recorder marks itself full and ignores all further input on both streams.
 */
package com.zallalia.fastlikeafox;

import com.esotericsoftware.spine.Animation;

import java.util.ArrayList;

public class ShadowRecorder  {

	/**
	 * ShadowPlayer reads transforms with this same stride.
	 */
	public static final int FLOATS_PER_TRANSFORM = 6;
	private static final int BLOCK_SIZE = 4096;
	/**
	 * Per-frame capacity is 8 × 4096 = 32768 frames, which is about nine minutes at one frame per
	 * 1/60 s.
	 */
	private static final int MAX_BLOCKS = 8;
	
	private long mTime;
	
	/**
	 * The time, transform and speed lists always gain blocks together. mFrameBlockIndex is the
	 * fill count of the newest block in all three.
	 */
	private ArrayList<long[]> mTimeList = new ArrayList<long[]>();
	private long[] mTimeBlock;
	private int mFrameBlockIndex;
	
	private ArrayList<float[]> mTransformList = new ArrayList<float[]>();
	private float[] mTransformBlock;
	
	private ArrayList<float[]> mAnimSpeedList = new ArrayList<float[]>();
	private float[] mAnimSpeedBlock;
	
	private ArrayList<long[]> mAnimTimeList = new ArrayList<long[]>();
	private long[] mAnimTimeBlock;
	private int mAnimBlockIndex;
	
	private ArrayList<Animation[]> mAnimList = new ArrayList<Animation[]>();
	private Animation[] mAnimBlock;
	
	private ArrayList<float[]> mAnimDelayList = new ArrayList<float[]>();
	private float[] mAnimDelayBlock;
	
	/**
	 * Set by whichever stream runs out first and never cleared, so it also stops the other stream.
	 */
	private boolean mIsFull;

	public ShadowRecorder() {
		allocPerFrameBlocks();
		allocAnimBlocks();
	}

	/**
	 * Allocates the three per-frame blocks as a set so a single index addresses matching entries
	 * in each.
	 */
	private boolean allocPerFrameBlocks() {
		if (mTimeList.size() < MAX_BLOCKS) {
			mTimeBlock = new long[BLOCK_SIZE];
			mTimeList.add(mTimeBlock);

			mTransformBlock = new float[BLOCK_SIZE * FLOATS_PER_TRANSFORM];
			mTransformList.add(mTransformBlock);

			mAnimSpeedBlock = new float[BLOCK_SIZE];
			mAnimSpeedList.add(mAnimSpeedBlock);

			mFrameBlockIndex = 0;
			return true;
		}

		return false;
	}
	
	private boolean allocAnimBlocks() {
		if (mAnimTimeList.size() < MAX_BLOCKS) {
			mAnimTimeBlock = new long[BLOCK_SIZE];
			mAnimTimeList.add(mAnimTimeBlock);

			mAnimBlock = new Animation[BLOCK_SIZE];
			mAnimList.add(mAnimBlock);

			mAnimDelayBlock = new float[BLOCK_SIZE];
			mAnimDelayList.add(mAnimDelayBlock);
			
			mAnimBlockIndex = 0;
			return true;
		}
		
		return false;
	}

	public void setStartTime(long time) {
		mTime = time;
	}

	public void advanceTime(float delta) {
		if (mIsFull) {
			return;
		}
		
		mTime = (long) (mTime + delta * 1E09);

		// A new block is allocated only when the next timestamp arrives. This keeps the index used
		// by recordTransform inside the current block.
		if (mFrameBlockIndex == BLOCK_SIZE) {
			if (!allocPerFrameBlocks()) {
				mIsFull = true;
				return;
			}
		}

		// The stored time already includes this frame's delta, so the first entry is start +
		// delta, not start.
		mTimeBlock[mFrameBlockIndex++] = mTime;
	}

	/**
	 * Example: with two blocks and mFrameBlockIndex 100, the size is 4096 + 100 = 4196.
	 */
	public int size() {
		return (mTimeList.size() - 1) * BLOCK_SIZE + mFrameBlockIndex;
	}

	public int animationSize() {
		return (mAnimTimeList.size() - 1) * BLOCK_SIZE + mAnimBlockIndex;
	}
	
	public void recordTransform(float positionX, float positionY, float bodyX, float bodyY, float rotation, boolean flip, boolean hide) {
		if (mIsFull) {
			return;
		}
		
		// Writes into the slot that the last advanceTime opened. Before the first advanceTime the
		// index is -1 and the call is dropped.
		int index = mFrameBlockIndex-1;
		if (index < 0) {
			return;
		}
		
		mTransformBlock[index * FLOATS_PER_TRANSFORM + 0] = positionX;
		mTransformBlock[index * FLOATS_PER_TRANSFORM + 1] = positionY;
		mTransformBlock[index * FLOATS_PER_TRANSFORM + 2] = bodyX;
		mTransformBlock[index * FLOATS_PER_TRANSFORM + 3] = bodyY;
		mTransformBlock[index * FLOATS_PER_TRANSFORM + 4] = rotation;
		// Flags are stored as a float; ShadowPlayer casts them back to int to test the bits.
		mTransformBlock[index * FLOATS_PER_TRANSFORM + 5] = (hide ? 2 : 0) + (flip ? 1 : 0);
	}

	public void recordAnimationUpdate(float animSpeed) {
		if (mIsFull) {
			return;
		}
		
		int index = mFrameBlockIndex-1;
		if (index < 0) {
			return;
		}
		
		mAnimSpeedBlock[index] = animSpeed;
	}
	
	public void recordSetAnimation(Animation animation, boolean loop) {
		if (mIsFull) {
			return;
		}

		if (animation == null) {
			return;
		}

		if (mAnimBlockIndex == BLOCK_SIZE) {
			if (!allocAnimBlocks()) {
				mIsFull = true;
				return;
			}
		}

		// The loop flag goes into the lowest bit of the nanosecond time, which costs at most 1 ns
		// of precision. Example: time 1000001 with loop false is stored as 1000000.
		mAnimTimeBlock[mAnimBlockIndex] = (mTime & 0xfffffffffffffffeL) | (loop ? 1 : 0);
		mAnimBlock[mAnimBlockIndex] = animation;
		// A zero delay is what marks this entry as a set rather than an add during playback.
		mAnimDelayBlock[mAnimBlockIndex] = 0;
		++mAnimBlockIndex;
	}

	public void recordAddAnimation(Animation animation, boolean loop, float delay) {
		if (mIsFull) {
			return;
		}

		if (animation == null) {
			return;
		}

		if (mAnimBlockIndex == BLOCK_SIZE) {
			if (!allocAnimBlocks()) {
				mIsFull = true;
				return;
			}
		}

		mAnimTimeBlock[mAnimBlockIndex] = (mTime & 0xfffffffffffffffeL) | (loop ? 1 : 0);
		mAnimBlock[mAnimBlockIndex] = animation;
		// The delay is pushed away from zero so an add never looks like a set. 0 becomes 0.001,
		// -0.0 also becomes 0.001, and -0.5 stays -0.5.
		if (delay < 0) {
			mAnimDelayBlock[mAnimBlockIndex] = Math.min(delay, -0.001f);
		} else {
			mAnimDelayBlock[mAnimBlockIndex] = Math.max(delay, 0.001f);
		}
		++mAnimBlockIndex;
	}

	/**
	 * Copies only the filled entries: full blocks in whole and the last block up to its fill
	 * index. The recorder is not reset, so this can be called again. The Animation references are
	 * shared, not copied.
	 */
	public ShadowRecording getRecording() {
		ShadowRecording ret = new ShadowRecording();
		int index;
		int end;
		
		ret.times = new long[size()];
		index = 0;
		for (int i = 0; i < mTimeList.size(); ++i) {
			end = (i == mTimeList.size()-1) ? mFrameBlockIndex : BLOCK_SIZE;
			for (int j = 0; j < end; ++j) {
				ret.times[index++] = mTimeList.get(i)[j];
			}
		}
		
		ret.transforms = new float[size() * FLOATS_PER_TRANSFORM];
		index = 0;
		for (int i = 0; i < mTransformList.size(); ++i) {
			end = (i == mTransformList.size()-1) ? mFrameBlockIndex : BLOCK_SIZE;
			for (int j = 0; j < end; ++j) {
				for (int k = 0; k < FLOATS_PER_TRANSFORM; ++k) {
					ret.transforms[index++] = mTransformList.get(i)[j * FLOATS_PER_TRANSFORM + k];
				}
			}
		}

		ret.animationSpeeds = new float[size()];
		index = 0;
		for (int i = 0; i < mAnimSpeedList.size(); ++i) {
			end = (i == mAnimSpeedList.size()-1) ? mFrameBlockIndex : BLOCK_SIZE;
			for (int j = 0; j < end; ++j) {
				ret.animationSpeeds[index++] = mAnimSpeedList.get(i)[j];
			}
		}

		ret.animationTimes = new long[animationSize()];
		index = 0;
		for (int i = 0; i < mAnimTimeList.size(); ++i) {
			end = (i == mAnimTimeList.size()-1) ? mAnimBlockIndex : BLOCK_SIZE;
			for (int j = 0; j < end; ++j) {
				ret.animationTimes[index++] = mAnimTimeList.get(i)[j];
			}
		}

		ret.animations = new Animation[animationSize()];
		index = 0;
		for (int i = 0; i < mAnimList.size(); ++i) {
			end = (i == mAnimList.size()-1) ? mAnimBlockIndex : BLOCK_SIZE;
			for (int j = 0; j < end; ++j) {
				ret.animations[index++] = mAnimList.get(i)[j];
			}
		}

		ret.animationDelays = new float[animationSize()];
		index = 0;
		for (int i = 0; i < mAnimDelayList.size(); ++i) {
			end = (i == mAnimDelayList.size()-1) ? mAnimBlockIndex : BLOCK_SIZE;
			for (int j = 0; j < end; ++j) {
				ret.animationDelays[index++] = mAnimDelayList.get(i)[j];
			}
		}
		
		return ret;
	}

}
