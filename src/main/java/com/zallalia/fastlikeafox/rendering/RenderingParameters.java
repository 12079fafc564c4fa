package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.graphics.Color;

/**
 * This class controls how 3D rendering should be performed
 */
public class RenderingParameters {
    /** If true blending is used even where it may not be necessary */
    public boolean forceBlending;

    public float crystalZoomFactor;

    /** Coordinates of the light spot on crystals */
    public float crystalHighlightX;
    public float crystalHighlightY;
    public float crystalHighlightFactor;

    public float glitterStrength = 0.5f;

    public float glitterSharpness = 4f;

    public float glitterNoise = 0.5f;

    /**
     * This starts as opaque white, with every channel 1.0.
     */
    public Color maskColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);

    public float invFadeToBlackAmount;

    /**
     * It stays null until a caller assigns it.
     */
    public BackgroundTextureProvider backgroundTextureProvider;
}
