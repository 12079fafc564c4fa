/*
 * Checks GestureDetector against a MockInput whose Z reading the test controls, putting the real
 * input back afterwards.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertNotEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;

import org.junit.Test;

public class GestureDetectorTest {
    /**
     * In portrait a sudden jump of the Z reading is a flip, told to the listener.
     */
    @Test
    public void aTiltIsAFlip() throws Exception {
        Headless.start();
        Input input = Gdx.input;
        final float[] z = new float[1];
        Gdx.input = new MockInput() {
            @Override
            public float getAccelerometerZ() {
                return z[0];
            }
        };
        try {
            GestureDetector detector = new GestureDetector();
            final int[] flip = new int[1];
            detector.setListener(new GestureDetector.GestureListener() {
                @Override
                public void onFlip(int direction) {
                    flip[0] = direction;
                }

                @Override
                public void onTap() {
                }
            });
            // Flips wait a quarter of a second after the start.
            Thread.sleep(300);
            // From the mock's starting 0, a reading of 3 is the sudden jump.
            z[0] = 3;
            detector.update();
            // Any non-zero direction passes; its sign is not checked.
            assertNotEquals(0, flip[0]);
        } finally {
            Gdx.input = input;
        }
    }
}
