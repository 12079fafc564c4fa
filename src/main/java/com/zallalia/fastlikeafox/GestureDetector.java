/*
 * Turns accelerometer readings into two gestures: flips, which are quick changes on one axis, and
 * taps, which are sharp spikes on the Z axis once gravity is filtered out. update() is meant to be
 * called once per frame and runs FlipDetector and then TapDetector. Both detectors share the
 * timestamps held by the outer class, which count nanoseconds since construction. A tap recorded
 * in mLastTapTime blocks flips for the next 50 ms. Results reach the single registered
 * GestureListener: onFlip is called directly inside update(), while onTap is queued with
 * Gdx.app.postRunnable.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.TimeUtils;

public class GestureDetector {

    /**
     * onFlip receives +1 or -1, and the sign depends on both the axis change and the landscape
     * setting; onTap carries no data.
     */
    public interface GestureListener {
        void onFlip(int direction);
        void onTap();
    }

    private boolean mLandscape = false;
    private long mStartTime;
    private long mLastFlipTime;
    /**
     * Written by TapDetector and read by FlipDetector, so a tap briefly blocks flips;
     * setSimulatedTappingRate sets it back to zero.
     */
    private long mLastTapTime;
    private long mLastJoltTime;
    private TapDetector mTapDetector;
    private FlipDetector mFlipDetector;
    private GestureListener mListener;

    public GestureDetector() {
        mTapDetector = new TapDetector();
        mFlipDetector = new FlipDetector();
        // Every later time is measured from this point, so the stored times start near zero rather
        // than at the raw nanoTime value.
        mStartTime = TimeUtils.nanoTime();
    }

    public void update() {
        // Flips are looked for first, so the tap that the same jolt makes doesn't hide the flip.
        mFlipDetector.update();
        mTapDetector.update();
    }

    public void setListener(GestureListener listener) {
        mListener = listener;
    }

    public void setIsLandscape(boolean landscape) {
        mLandscape = landscape;
    }

    public boolean isReceivingMotionData() {
        return mTapDetector.isReceivingMotionData();
    }

    public float motionSignalStrength() {
        return mTapDetector.motionSignalStrength();
    }

    public void setSimulatedTappingEnabled(boolean enable) {
        mTapDetector.setSimulatedTappingEnabled(enable);
    }

    public void setSimulatedTappingRate(float rate) {
        mTapDetector.setSimulatedTappingRate(rate);
    }

    private class FlipDetector {
        private int mSamplePos;
        /**
         * Two-slot ring buffer, holding only the current reading and the one before it.
         */
        private float[] mSamples = new float[2];

        public void update() {
            // Landscape uses the X axis and portrait uses the Z axis; the axis is picked again on
            // every update, so a mode change takes effect at once.
            float val = mLandscape ? Gdx.input.getAccelerometerX() : Gdx.input.getAccelerometerZ();
            mSamples[mSamplePos] = val;
            mSamplePos = (mSamplePos + 1) % mSamples.length;

            detectFlip();
        }

        float getSample(int age) {
            // Because mSamplePos already points past the newest write, age 0 gives the previous
            // reading and age 1 gives the newest one in this two-slot buffer.
            return mSamples[(mSamplePos + mSamples.length - age) % mSamples.length];
        }

        void detectFlip() {
            long time = TimeUtils.nanoTime() - mStartTime;
            // This is the previous reading minus the current one. For example, a portrait Z value
            // going from 9.0 to 7.5 gives +1.5.
            float flipSignal = getSample(0) - getSample(1);
            if (time - mLastFlipTime <= 250000000) {
                // debounce
                return;
            }
            if (time - mLastTapTime <= 50000000) {
                // ignore flips right after a tap
                return;
            }
            // Landscape needs a smaller change, 0.6, than portrait, 1.0. The sign mapping is
            // reversed between modes: a +1.5 portrait signal gives onFlip(-1), but the same signal
            // in landscape gives onFlip(+1).
            float thresh = mLandscape ? 0.6f : 1f;
            if (flipSignal > thresh) {
                mLastFlipTime = time;
                if (mListener != null) {
                    mListener.onFlip(mLandscape ? +1 : -1);
                }
            } else if (flipSignal < -thresh) {
                mLastFlipTime = time;
                if (mListener != null) {
                    mListener.onFlip(mLandscape ? -1 : +1);
                }
            }
        }
    }

    private class TapDetector {
        /**
         * Low-pass estimate of gravity on each axis; only the Z component is used for tap values.
         */
        private float[] mGravity = new float[3];
        private float mPrevValue;
        private int mValueChangeCount;
        private float[] mSamples = new float[8];
        private int mSamplePos;
        private long mLastSampleTime = 0;
        /**
         * Running estimate of the time between updates, in nanoseconds; zero means no usable
         * estimate yet.
         */
        private long mAveragePeriod = 0;
        private float mMax = 0, mMin = 0;
        private float mSmoothedMin = 0;
        private float mSmoothedMax = 0;

        private boolean mSimulatedTappingEnabled;
        private float mSimulatedTappingRate;

        public void update() {
            float x = Gdx.input.getAccelerometerX();
            float y = Gdx.input.getAccelerometerY();
            float z = Gdx.input.getAccelerometerZ();
            // One-pole low-pass filter with weights 0.8 and about 0.2. A steady Z of 9.8 makes
            // mGravity[2] approach 9.8, so the tap value z - mGravity[2] falls toward zero.
            mGravity[0] = 0.8f * mGravity[0] + 0.19999999f * x;
            mGravity[1] = 0.8f * mGravity[1] + 0.19999999f * y;
            mGravity[2] = 0.8f * mGravity[2] + 0.19999999f * z;

            long time = TimeUtils.nanoTime() - mStartTime;
            long period = time - mLastSampleTime;
            // Gaps of 200 ms or more are left out of the average. Each kept gap moves the average
            // halfway toward itself: starting from 0, two 16 ms gaps give 8 ms and then 12 ms.
            if (period < 200000000) {
                // only track real samples (rejecting glitches)
                mAveragePeriod = (long) (mAveragePeriod + (period - mAveragePeriod) * 0.5f);
            }

            mLastSampleTime = time;

            float val = z - mGravity[2];
            if (mPrevValue != val) { // count changes just to know if we have received data
                mPrevValue = val;
                ++mValueChangeCount;
            }

            float recentHistoryInfluence = 0.4f;
            if (mAveragePeriod > 0) {
                // The peak decay factor scales with the sampling period, capped at 0.4 once
                // periods reach 100 ms. At a 16 ms average it is 0.4 × 0.16 = 0.064, so peaks fade
                // within a few samples at high rates.
                recentHistoryInfluence *= Math.min(1f, mAveragePeriod / 100000000f);
            }

            // compute min and max as smoothed one-pole horizontally asymmetric peak trackers
            mMax *= recentHistoryInfluence;
            mMin *= recentHistoryInfluence;
            // Since the starting value is 0 and the decay factor is positive, mMax never drops
            // below 0 and mMin never rises above 0.
            mMax = Math.max(mMax, val);
            mMin = Math.min(mMin, val);

            // also compute smoothed min and max
            mSmoothedMin += (mMin - mSmoothedMin) * recentHistoryInfluence;
            mSmoothedMax += (mMax - mSmoothedMax) * recentHistoryInfluence;

            mSamples[mSamplePos] = val;
            mSamplePos = (mSamplePos + 1) % mSamples.length;
            detectTap(time);
        }

        float getSample(int age) {
            return mSamples[(mSamplePos + mSamples.length - age) % mSamples.length];
        }

        public void setSimulatedTappingEnabled(boolean enable) {
            mSimulatedTappingEnabled = enable;
        }

        public void setSimulatedTappingRate(float rate) {
            mSimulatedTappingRate = rate;
            // A zero last-tap time lets the next simulated tap fire on the first update that
            // passes the rate check.
            mLastTapTime = 0;
        }

        void detectTap(final long time) {
            // mAveragePeriod stays zero until a gap under 200 ms has been measured.
            if (mAveragePeriod == 0) {
                return; // no way to measure time, no way to detect taps
            }

            if (mSimulatedTappingEnabled) {
                // The minimum interval goes from 500 ms at rate 0 down to 50 ms at rate 1. A rate
                // of 0.5 gives 275 ms, about 3.6 taps per second.
                if (mSimulatedTappingRate > 0.0f && time - mLastTapTime >=
                    MathUtils.lerp(500000000, 50000000, mSimulatedTappingRate)) {
                    // cap the rate at 20 taps/s
                    mLastTapTime = time;

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onTap();
                            }
                        }
                    });
                }
            }
            else {
                // A tap needs the peak-to-peak span since the last reset to exceed 0.5, plus at
                // least 50 ms since the previous tap. Zeroing the trackers makes the next tap
                // build a new span from scratch.
                if (mMax - mMin > 0.5f && time - mLastTapTime >= 50000000) {
                    mMin = 0; mMax = 0;
                    mLastTapTime = time;

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onTap();
                            }
                        }
                    });
                }
            }
        }

        void detectJolt(long time) {
            float sum = 0;
            for (int i = 0; i < mSamples.length; i++) {
                sum += getSample(i);
            }
            if (sum > 30 && time - mLastJoltTime >= 200000000) {
                mLastJoltTime = time;
            }
        }

        boolean isReceivingMotionData() {
            // Becomes true only after more than 60 changes in the filtered value, so a sensor that
            // reports a constant never counts as live.
            return mValueChangeCount > 60;
        }

        float motionSignalStrength() {
            // The smoothed span divided by 0.5 and capped at 1, so a span of 0.25 gives 0.5.
            // Because max is never below 0 and min never above 0, the result stays in the range 0
            // to 1.
            return Math.min(1.f, (mSmoothedMax - mSmoothedMin) / 0.5f);
        }
    }
}
