/*
 * Subscribers register and unregister in pairs, and flushBackground hands back the rendered
 * background texture.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.graphics.Texture;

/**
 * Renders the background into a texture that subscribers can sample.
 */
public interface BackgroundTextureProvider {
    void addBackgroundTextureSubscriber();

    void removeBackgroundTextureSubscriber();

    Texture flushBackground();
}
