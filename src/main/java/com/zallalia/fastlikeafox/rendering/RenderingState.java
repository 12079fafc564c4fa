package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.graphics.Texture;

/**
 * Used to track global properties of things that have been drawn in this frame of a scene
 */
public class RenderingState {
    /**
     * reset() always starts a frame in OPAQUE.
     */
    public enum Pass {
        OPAQUE,
        TRANSPARENT
    }

    /**
     * The set of all shaders that have been used already in this frame
     */
    public int seenShaders;

    /**
     * The shader that is currently being used
     */
    public ShaderManager.ShaderType shader;

    /**
     * The texture that is currently being used
     */
    public Texture texture;
    public Texture texture2;

    /**
     * What blending function to use for subsequent draws
     */
    public int blendingFunc;

    public Pass pass;

    /**
     * Clears every field, so the first draw of a frame must set shader, textures and blending
     * itself.
     */
    public void reset() {
        seenShaders = 0;
        shader = null;
        texture = null;
        texture2 = null;
        blendingFunc = 0;
        pass = Pass.OPAQUE;
    }
}
