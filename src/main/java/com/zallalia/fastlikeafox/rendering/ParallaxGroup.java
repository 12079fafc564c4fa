/*
 * Wraps one level parallax group: it builds a MeshLayer for each level layer at the group's
 * parallax and a MeshGrid over those layers, with a cell size derived from the parallax.
 * prepareToDraw readies every layer and records whether any mesh uses a crystal shader. Each
 * frame, prepareToRender stores the grid's in-view answer, and render draws only when that answer
 * is true and the group is visible. beginDrawing and endDrawing add and remove a
 * background-texture subscription around drawing when any mesh uses a crystal shader.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.math.Matrix4;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.rendering.ShaderManager.ShaderType;

public class ParallaxGroup {
	
	public MeshLayer[] meshLayers;
	public MeshGrid meshGrid;
	public float parallax;
	public boolean visible = true;
	
	private boolean mShouldRender = false;
	private boolean mDependsOnBackgroundTexture = false;

    public ParallaxGroup(ShaderManager shaderManager, Level.ParallaxGroup levelGroup, boolean useMaskShaders) {
		parallax = levelGroup.parallax;
		meshLayers = new MeshLayer[levelGroup.meshLayers.size()];
		for (int i = 0; i < levelGroup.meshLayers.size(); ++i)
			meshLayers[i] = new MeshLayer(levelGroup.meshLayers.get(i), levelGroup.parallax, useMaskShaders);
		float groundParallax = -16;
		// The grid tile size grows with depth: parallax 0 gives 6, -16 gives 12 and 8 gives 3. The
		// cast truncates.
		float gridSize = (parallax + groundParallax) / groundParallax * 6;
		meshGrid = new MeshGrid(shaderManager, meshLayers, (int)gridSize, (int)gridSize);
	}
	
	/**
	 * Rescans every mesh on each call instead of using the flag set by prepareToDraw. Shader types
	 * are fixed once the layers are built, so beginDrawing and endDrawing always make matching add
	 * and remove calls.
	 */
	private boolean needsBackgroundTexture() {
		for (MeshLayer meshLayer : meshLayers) {
			for (int i = 0; i < meshLayer.meshCount(); ++i)
				if (meshLayer.meshShaderType(i) == ShaderType.CRYSTAL_TINT
						|| meshLayer.meshShaderType(i) == ShaderType.CRYSTAL_TINT_MASK)
					return true;
		}
		return false;
	}

	public void prepareToDraw() {
		// The flag is reset first so that it reflects only the current layers.
		mDependsOnBackgroundTexture = false;
		for (MeshLayer meshLayer : meshLayers) {
			meshLayer.prepareToDraw();
			if (meshLayer.dependsOnBackgroundTexture())
				mDependsOnBackgroundTexture = true;
		}
	}
	
	public void beginDrawing(BackgroundTextureProvider screen) {
		if (needsBackgroundTexture())
 			screen.addBackgroundTextureSubscriber();
	}
	
	public void endDrawing(BackgroundTextureProvider screen) {
		if (needsBackgroundTexture())
			screen.removeBackgroundTextureSubscriber();
	}

	public void dispose() {
		for (MeshLayer meshLayer : meshLayers)
			meshLayer.dispose();
	}
	
	/**
	 * The result is stored for both render and shouldRender.
	 */
	public void prepareToRender(float x, float y, float width, float height) {
		mShouldRender = meshGrid.prepareToRender(x, y, width, height);
	}
	
	public void render(RenderingState renderingState, RenderingParameters renderingParameters, Matrix4 worldViewProjMatrix) {
		if (!mShouldRender || !visible)
			return;
		meshGrid.render(renderingState, renderingParameters, worldViewProjMatrix);
	}

	public boolean shouldRender(RenderingState renderingState) {
		return mShouldRender && meshGrid.shouldRender(renderingState);
	}

	public boolean dependsOnBackgroundTexture() {
		return mDependsOnBackgroundTexture;
	}
}
