/*
 * Adds an empty margin around a sprite drawable. The minimum size becomes the scaled sprite plus
 * twice the padding. Drawing shrinks the given bounds by the padding on each side and paints the
 * sprite, unrotated at scale one, in the inner rectangle.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;

public class PaddedSpriteDrawable extends SpriteDrawable {
    private final float padding;

    public PaddedSpriteDrawable(Sprite sprite, float padding, float scale) {
        super(sprite);
        this.padding = padding;
        // For example, a sprite with minimum height 20, scale 2 and padding 4 gives 20 * 2 + 4 * 2
        // = 48.
        setMinHeight(getMinHeight() * scale + padding * 2);
        setMinWidth(getMinWidth() * scale + padding * 2);
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        final float paddedX = x + padding;
        final float paddedY = y + padding;
        final float paddedWidth = width - padding * 2;
        final float paddedHeight = height - padding * 2;
        draw(batch, paddedX, paddedY, paddedWidth / 2, paddedHeight / 2,
                paddedWidth, paddedHeight, 1, 1, 0);
    }
}
