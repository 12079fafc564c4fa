/*
 * A Robolectric shadow for libGDX's AndroidGraphics whose checkGL20 always answers true; it acts
 * only in tests that register it as a shadow.
 */
package com.zallalia.fastlikeafox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no EGL: libGDX's GL 2.0 check is answered yes, so the game view is built. Its
 * GL thread then waits for a surface that never comes, and the game's create() never runs.
 */
@Implements(com.badlogic.gdx.backends.android.AndroidGraphics.class)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
