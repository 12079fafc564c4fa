/*
 * Loads a particle effect on the asset loader thread, scaled for the display density, then hands
 * it to the UI thread, where the listener is told. Until then, start, act, draw and dispose do
 * nothing, so calling start before the listener fires has no effect. Once loaded, act advances the
 * effect and moves it to the actor's position, and draw paints it with the stage's batch.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.Random;

/**
 * This actor is used to represent a (non game space, visible all over
 * the screen) particle effect.
 */
public class ScreenParticleEffect extends Actor {
    private ParticleEffect mParticleEffect;
    private Vector3 mTranslation;
    private Random mRandom = new Random();
    private final float mDisplayDensity = Gdx.graphics.getDensity();
    private final float mScale;
    Listener mListener;

    /** Listens for data. Called on main thread. */
    public interface Listener {
        public void particleEffectLoaded(ParticleEffect effect);
    }

    public ScreenParticleEffect(final String effectName, final GameSkin skin, float scale,
            final GameAssetManager assetManager, Listener listener) {
        mScale = scale;
        mListener = listener;
        // Resolving and parsing the effect file and looking up its images in the UI atlas all run
        // off the UI thread. Only storing the result and notifying the listener are posted back.
        assetManager.runOnLoaderThread(new Runnable() {
            public void run() {
                final FileHandle data = assetManager.resolve(effectName);
                final ParticleEffect effect = new ParticleEffect();
                effect.load(data, skin.uiTextureAtlas());
                // The scale is multiplied by the display density, so the effect keeps the same
                // on-screen size across densities. It is applied once here, as each call scales
                // the effect again.
                effect.scaleEffect(mScale * mDisplayDensity);
                // Emitters leave their blend function on the batch after drawing; draw puts the
                // batch's blend function back itself.
                effect.setEmittersCleanUpBlendFunction(false);
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        mParticleEffect = effect;
                        if (mListener != null) {
                            mListener.particleEffectLoaded(mParticleEffect);
                        }
                    }
                });
            }
        });
    }

    public void start() {
        if (mParticleEffect == null) {
            return;
        }
        final ParticleEmitter emitter = mParticleEffect.getEmitters().get(0);
        // Only the first emitter is checked and started explicitly. If it is additive,
        // premultiplied alpha is switched off for it before the whole effect starts.
        if (emitter.isAdditive()) {
            emitter.setPremultipliedAlpha(false);
        }
        mParticleEffect.getEmitters().get(0).start();
        mParticleEffect.start();
    }

    public void dispose() {
        if (mParticleEffect != null) {
            mParticleEffect.dispose();
        }
    }

    @Override
    public void act(float delta) {
        if (mParticleEffect != null) {
            mParticleEffect.update(delta);
            mParticleEffect.setPosition(getX(), getY());
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (mParticleEffect != null) {
            mParticleEffect.draw(batch);
            // Sets the batch to premultiplied-alpha blending for the actors drawn afterwards,
            // because emitter cleanup is turned off.
            batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }
}
