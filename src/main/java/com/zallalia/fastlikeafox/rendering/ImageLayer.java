/*
 * Draws one level image layer as a set of atlas regions. Each region is scaled from the layer's
 * source-image pixel space into the layer's world size. The constructor resolves every block once
 * and caches its offset and size. Draw then only loops over the first mRegionCount resolved
 * entries.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zallalia.fastlikeafox.Level;

public class ImageLayer extends Actor {
    Vector2[] mOffsets;
    Vector2[] mSizes;
    TextureRegion[] mRegions;
    int mRegionCount = 0;

    public ImageLayer(TextureAtlas atlas, Level.ImageLayer layerData) {
        mRegions = new TextureRegion[layerData.blocks.size()];
        mOffsets = new Vector2[layerData.blocks.size()];
        mSizes = new Vector2[layerData.blocks.size()];
        for(Level.LayerBlock block : layerData.blocks) {
            mRegions[mRegionCount] = atlas.findRegion(block.name);
            // A missing region is logged and skipped without advancing mRegionCount. The next
            // block reuses that slot, so the arrays may keep unused entries at the end.
            if(mRegions[mRegionCount] == null) {
                Gdx.app.error("Game", "Unable to find layer block: " + block.name );
                continue;
            }
            float w = layerData.imageWidth;
            float h = layerData.imageHeight;
            mSizes[mRegionCount] = new Vector2(layerData.width * block.width / w,
                    layerData.height * block.height / h);
            // Block y counts downward from the image top, so it is negated and the block height is
            // subtracted to reach the bottom edge. For example, a layer height of 100, an image
            // height of 50, block y 5 and a block height of 10 give a size of 20 and an offset y
            // of -30.
            mOffsets[mRegionCount] = new Vector2(layerData.width * block.x / w, -layerData.height * block.y / h - mSizes[mRegionCount].y);
            mRegionCount++;
        }
        // The layer's y is negated too, so the actor's y is the layer top and the blocks hang
        // below it.
        setPosition(layerData.x, -layerData.y);
        setSize(layerData.width, layerData.height);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        for(int i = 0; i < mRegionCount; i++) {
            TextureRegion region = mRegions[i];
            Vector2 offset = mOffsets[i];
            Vector2 size = mSizes[i];
            batch.draw(region,getX() + offset.x, getY() + offset.y, size.x, size.y);
        }
    }
}
