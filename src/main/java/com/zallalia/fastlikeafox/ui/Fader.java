package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.rendering.BackgroundTextureProvider;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.rendering.Utils;

public class Fader extends Actor implements BackgroundTextureProvider {
	private float mFadeAmount;
	private Texture mBackgroundTexture;
	private FrameBuffer mFramebuffer;
	private Matrix4 mTransMatrix = new Matrix4();
	ShapeRenderer mShapeRenderer = new ShapeRenderer();
	private final boolean mPreserveBackgroundDepthInformation;
	Batch mBatch;
	private ShaderManager mShaderManager;
	double mAnimationTime; // total time accumulated in act()
	private Stage mUiStage;
	boolean mRenderingToBackground;
	boolean mBackgroundFlushed;
	int mBackgroundTextureSubscriberCount;


	public Fader(Stage uiStage, ShaderManager shaderManager, float startingFadeAmount) {
	    mPreserveBackgroundDepthInformation = false;
	    mBatch = new SpriteBatch();
	    mShaderManager = shaderManager;
	    mUiStage = uiStage;
	    setColor(0, 0, 0, startingFadeAmount);
	}

	public void beginBackground() {
	    // When inactive nothing is redirected and mRenderingToBackground stays false, so
	    // endBackground() does nothing.
	    if (isActive()) {
		    mRenderingToBackground = true;
		    mBackgroundFlushed = false;
		    updateFramebuffer();
		    if (mFramebuffer != null) {
		        if (DebugInfo.renderingStats != null) {
		            DebugInfo.renderingStats.totalFramebufferSwitches++;
		        }
		        mFramebuffer.begin();
		    }
	    }
	}

    public boolean renderingToBackground() {
        return mRenderingToBackground;
    }

    public void endBackground() {
        if (mRenderingToBackground) {
            if (mFramebuffer != null) {
                if (DebugInfo.renderingStats != null) {
                    DebugInfo.renderingStats.totalFramebufferSwitches++;
                }
                mFramebuffer.end();
                // glClear leaves the depth buffer alone while depth writes are masked, so the mask
                // is opened for the clear and then closed again.
                Gdx.gl20.glDepthMask(true);
                if (Utils.shouldClearFramebuffer()) {
                    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
                } else {
                    Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
                }
                Gdx.gl20.glDepthMask(false);
            } else if (mBackgroundTexture != null) {
                //Copy the background
                mBackgroundTexture.bind(0);
                // Copies the lower-left region of the current framebuffer, sized to the texture,
                // into the texture.
                Gdx.gl20.glCopyTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, 0, 0,
                        mBackgroundTexture.getWidth(), mBackgroundTexture.getHeight());
            }
            mRenderingToBackground = false;
        }
    }

    private void updateFramebuffer() {
        if (mFramebuffer != null && getWidth() == mFramebuffer.getWidth() && getHeight() == mFramebuffer.getHeight()) {
            // ok - the current framebuffer is just right for us!
            return;
        }

        // we need to make a new framebuffer or dispose the old one
        if (mFramebuffer != null)
            mFramebuffer.dispose();

        mFramebuffer = new FrameBuffer(App.framebufferFormat(), (int) getWidth(),
                (int) getHeight(), true /* has depth */);
        Texture texture = mFramebuffer.getColorBufferTexture();
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    private boolean isActive() {
        // Subscribers keep offscreen rendering on even when fully unfaded, because they need the
        // background texture.
        return getColor().a > 0.01f || mBackgroundTextureSubscriberCount > 0;
    }

    /**
     * The texture and framebuffer fields are nulled, so a second call does not free them again.
     * The batch and shape renderer are freed here once, when the skin goes.
     */
    public void dispose() {
        if (mBackgroundTexture != null) {
            mBackgroundTexture.dispose();
            mBackgroundTexture = null;
        }
        if (mFramebuffer != null) {
            mFramebuffer.dispose();
            mFramebuffer = null;
        }
        mShapeRenderer.dispose();
        mBatch.dispose();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The first draw after beginBackground() puts the offscreen background on screen, and
        // later draws in the same frame add only the fade overlay. Drawing nothing while inactive
        // is correct because the scene then went straight to the screen.
        if (mBackgroundFlushed) {
            // flush already done, we just draw a fade rectangle if necessary
            drawFadeRectangle(batch);
        } else if (isActive()) {
            // flush at this point: draw the background darkened by the fade amount
            mBackgroundFlushed = true;
            if (mFramebuffer != null) {
                Texture texture = mFramebuffer.getColorBufferTexture();
                // The tint darkens rather than blends: a fade of 0.25 draws the background at 0.75
                // brightness. Blending is off so the opaque copy replaces what is below.
                batch.setColor(1f - mFadeAmount, 1f - mFadeAmount, 1f - mFadeAmount, 1f);
                batch.disableBlending();
                // the framebuffer color texture is upside down, since openGL's origin is bottom left
                batch.draw(texture, 0, getHeight(), getWidth(), -getHeight());
                batch.enableBlending();
            }
        }
    }

    private void drawFadeRectangle(Batch batch) {
        // Below 0.1 the overlay is skipped entirely.
        if (mFadeAmount < 0.1)
            return; // too dim. don't bother.

        // end current batch - we need a different batch for the ShapeRenderer
        batch.end();
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        // The batch's projection follows the stage's size, which may have changed since.
        mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        mShapeRenderer.setColor(0, 0, 0, mFadeAmount);
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.rect(0, 0, getWidth(), getHeight());
        mShapeRenderer.end();
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        batch.begin();
    }

    public double animationTime() {
        return mAnimationTime;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        mAnimationTime += delta;
        // Fade changes made through setColor only take effect on the next act().
        mFadeAmount = getColor().a;
        setX(0);
        setY(0);
        // Tracking the stage size here makes updateFramebuffer() replace the framebuffer when the
        // stage is resized.
        setWidth(mUiStage.getWidth());
        setHeight(mUiStage.getHeight());
    }

    public ShaderManager shaderManager() {
        return mShaderManager;
    }

    @Override
    public void addBackgroundTextureSubscriber() {
        mBackgroundTextureSubscriberCount++;
    }

    @Override
    public void removeBackgroundTextureSubscriber() {
        // Each call must be paired with an earlier add; the assert checks this only when
        // assertions are enabled.
        mBackgroundTextureSubscriberCount--;
        assert(mBackgroundTextureSubscriberCount >= 0);
    }

    //Draws the background and returns the texture of the background if there is one available
    @Override
    public Texture flushBackground() {
        if (mRenderingToBackground) {
            endBackground();

            if (mFramebuffer != null) {
                mBatch.begin();
                // turn off depth testing so that the background is actually drawn
                Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);
                draw(mBatch, 1.0f);
                mBatch.end();
                // turn depth test back on
                Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
            }
        }
        return mBackgroundTexture != null ? mBackgroundTexture : mFramebuffer.getColorBufferTexture();
    }

    public float fadeAmount() {
        return mFadeAmount;
    }
}
