/*
 * Draws a rectangle over the actor's bounds with a vertical colour gradient and ignores touch
 * input. The bottom edge uses the actor's colour faded by the parent alpha, and the top edge uses
 * mTopColor. It pauses the scene2d batch and draws with its own ShapeRenderer.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

public class GradientActor extends Actor {
    ShapeRenderer mShapeRenderer = new ShapeRenderer();
    Color mBottomColor = new Color(0,0,0,0);
    Color mTopColor = new Color(0,0,0,0);

    public GradientActor() {
        super();
        this.setTouchable(Touchable.disabled);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch is ended first because it and the ShapeRenderer cannot both be drawing. It is
        // begun again at the end so later actors can keep drawing with it.
        batch.end();
        mBottomColor.set(getColor());
        mBottomColor.a *= parentAlpha;
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        // Copying both batch matrices puts the rectangle in the same coordinate space as the rest
        // of the stage.
        mShapeRenderer.setTransformMatrix(batch.getTransformMatrix());
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.rect(getX(), getY(), getWidth(), getHeight(), mBottomColor, mBottomColor, mTopColor, mTopColor);
        mShapeRenderer.end();
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        batch.begin();
    }

    public void dispose() {
        mShapeRenderer.dispose();
    }
}
