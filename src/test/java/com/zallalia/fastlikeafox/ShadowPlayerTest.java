/*
 * Records three animation changes with ShadowRecorder, stand and then run twice. It replays the
 * recording through a ShadowPlayer built on a Level that holds only a player sprite with empty
 * skeleton data. After each of two 0.02 s steps it checks which animation the ghost's
 * AnimationState has on track 0.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.SkeletonData;

import org.junit.Test;

public class ShadowPlayerTest {
    /**
     * A ghost plays the recorded animation changes in order, the first one included.
     */
    @Test
    public void theGhostPlaysEveryRecordedAnimation() {
        Animation stand = new Animation("stand", new Array<Animation.Timeline>(), 1);
        Animation run = new Animation("run", new Array<Animation.Timeline>(), 1);
        ShadowRecorder recorder = new ShadowRecorder();
        for (Animation animation : new Animation[]{stand, run, run}) {
            // Each recorded frame advances 0.016 s and holds one transform and one animation
            // change.
            recorder.advanceTime(0.016f);
            recorder.recordTransform(0, 0, 0, 0, 0, false, false);
            recorder.recordSetAnimation(animation, true);
        }

        Level level = new Level();
        Level.Sprite sprite = new Level.Sprite();
        sprite.skeletonData = new SkeletonData();
        level.sprites.put("player", sprite);
        ShadowPlayer ghost = new ShadowPlayer(level, GameState.Character.FOX, recorder.getRecording(),
                new AnimationStateData(sprite.skeletonData), 2, 1.7f);
        ghost.start();
        AnimationState state = ghost.animationState();
        ghost.act(0.02f);
        // The null check makes an empty track fail as a mismatch instead of a
        // NullPointerException.
        assertEquals("stand", state.getCurrent(0) == null ? null : state.getCurrent(0).getAnimation().getName());
        ghost.act(0.02f);
        assertEquals("run", state.getCurrent(0).getAnimation().getName());
    }
}
