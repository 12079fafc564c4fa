/*
 * Rendering helpers: a check of whether to clear the framebuffer, cached after its first answer
 * and decided by platform and GL capabilities, and a smoothstep easing curve.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

public class Utils {
    private static Boolean sShouldClear = null;

    public static boolean shouldClearFramebuffer() {
        if (sShouldClear == null) {
            // WebGL returns true without storing it, so this branch runs again on each call there.
            if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
                return true;
            }

            sShouldClear = Gdx.graphics.isGL30Available() ||
                    Gdx.graphics.supportsExtension("GL_EXT_discard_framebuffer") ||
                    Gdx.graphics.supportsExtension("GL_QCOM_tiled_rendering");
        }
        return sShouldClear;
    }

    /**
     * Example: edge0 0, edge1 2, x 1 gives t 0.5, then 0.25 * 2 = 0.5; equal edges never divide.
     */
    public static float smoothstep(float edge0, float edge1, float x) {
        // Scale, bias and saturate x to 0..1 range
        x = x < edge0 ? 0 : (x >= edge1 ? 1 : (x - edge0) / (edge1 - edge0)); 
        // Evaluate polynomial
        return x * x * (3 - 2 * x);
    }
}
