/*
 * Builds scene2d color actions that set red, green, blue and alpha to one shared value, so fading
 * toward 0 also darkens toward black and fading to 1 restores white.
 */
package com.zallalia.fastlikeafox.ui;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.color;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.ColorAction;

public class AlphaActions {
    /**
     * Without a duration the color is applied at once.
     */
    static public ColorAction alpha (float a) {
        return color(new Color(a, a, a, a));
    }

    static public ColorAction alpha (float a, float duration) {
        return color(new Color(a, a, a, a), duration, null);
    }

    static public ColorAction alpha (float a, float duration, Interpolation interpolation) {
        return color(new Color(a, a, a, a), duration, interpolation);
    }

    /**
     * Ends with every channel at 0, fully black and transparent.
     */
    static public ColorAction fadeOut (float duration) {
        return alpha(0, duration, null);
    }

    static public ColorAction fadeOut (float duration, Interpolation interpolation) {
        return alpha(0, duration, interpolation);
    }

    static public ColorAction fadeIn (float duration) {
        return alpha(1, duration, null);
    }

    static public ColorAction fadeIn (float duration, Interpolation interpolation) {
        return alpha(1, duration, interpolation);
    }
}
