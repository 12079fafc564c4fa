/*
 * Holds everything loaded for one level and manages its lifetime. That covers collision shapes,
 * items, image layers and parallax mesh groups, plus the loaded atlases, sprites, sounds, music
 * and effects, each kept with the FileHandle it came from. initializeOnBackgroundThread builds one
 * rendering ParallaxGroup per source group. prepareToDraw then runs once, and
 * beginDrawing/endDrawing bracket each frame, all iterating that array in index order. That array
 * is null until initializeOnBackgroundThread runs, so that call must come first. dispose frees the
 * scene model and rendering groups, while unload hands the stored handles back to the
 * GameAssetManager.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.esotericsoftware.spine.SkeletonData;
import com.zallalia.fastlikeafox.rendering.BackgroundTextureProvider;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.ArrayList;
import java.util.HashMap;

public class Level {
	public World.Level worldLevel;
	public Color backgroundColor;
	public ArrayList<Shape> shapes = new ArrayList<Shape>();
	public ArrayList<Item> items = new ArrayList<Item>();
	public ArrayList<ImageLayer> imageLayers = new ArrayList<ImageLayer>();
	public ArrayList<ParallaxGroup> parallaxGroups = new ArrayList<ParallaxGroup>();

	/**
	 * Keyed by sprite name; unload calls exists() on each skeletonDataHandle without a null check,
	 * so every entry needs a handle.
	 */
	public HashMap<String, Sprite> sprites = new HashMap<String, Sprite>();

	public TextureAtlas blockTextureAtlas;
	public FileHandle blockTextureAtlasHandle;

	public TextureAtlas spriteTextureAtlas;
	public FileHandle spriteTextureAtlasHandle;

	/**
	 * unload releases every handle here without an exists() check. MultiSound looks up the sounds
	 * map by base name plus an optional number and ".ogg".
	 */
	public HashMap<String, FileHandle> soundHandles = new HashMap<String, FileHandle>();
	public HashMap<String, Sound> sounds = new HashMap<String, Sound>();
	public Music music;
	public FileHandle musicHandle;

	public HashMap<String, ParticleEffect> particleEffects = new HashMap<String, ParticleEffect>();

	public Model sceneModel;
	public Environment environment = null;

	public Tutorial.Resources tutorialResources = null;

	public ShadowRecording activeShadowRecording = null;
	public long targetTimeNs;

	// rendering stuff
	public float crystalEffectStrength = 0.1f;
	public float glitterStrength = 0.5f;
	public float glitterSharpness = 4.0f;
	public float glitterNoise = 0.5f;

	/**
	 * Passed to each rendering ParallaxGroup's constructor, so it must be set before
	 * initializeOnBackgroundThread to have any effect.
	 */
	public boolean useMaskShaders = false;

	/**
	 * Index i is built from parallaxGroups.get(i); with zero source groups the array is empty and
	 * the drawing and dispose loops do nothing.
	 */
	public com.zallalia.fastlikeafox.rendering.ParallaxGroup[] renderingParallaxGroups;

	public static enum ItemType {
		START, COIN, GOAL, TRAMPOLINE, BOOST, TELEPORT, FLIPPER, SPECIAL_COIN, ROOSTER_COIN, ROCK, ROCK_PIECE, LAMP, LEVEL_POSITION, BLACKDIAMOND, ;
	}

	public static class Shape {
		public ArrayList<Float> vertices = new ArrayList<Float>();
		public String pathId;
		public boolean deadzone;
	}

	public static class Item {
		public ItemType type;
		public float x;
		public float y;
		public int id;
	}

	public static class Sprite {
		public FileHandle skeletonDataHandle;
		public SkeletonData skeletonData;
	}

	public static class LayerBlock {
		public String name;
		public float x;
		public float y;
		public float width;
		public float height;
	}

	public static class ImageLayer {
		public int imageWidth;
		public int imageHeight;
		public float x;
		public float y;
		public float width;
		public float height;
		public ArrayList<LayerBlock> blocks = new ArrayList<LayerBlock>();
	}

	public static class Mesh {
		public Texture texture;
		public Texture texture2;
		public FileHandle textureHandle;
		public FileHandle textureHandle2;
		public String textureName;
		public String textureName2;
		public boolean textureRepeat;
		public boolean textureRepeat2;
		public ArrayList<Float> vertices = new ArrayList<Float>();
		public ArrayList<Float> texCoords = new ArrayList<Float>();
		public ArrayList<Float> texCoords2 = new ArrayList<Float>();
		public ArrayList<Float> colors = new ArrayList<Float>();
		public int primitive;
		public String shader;
		public String blending;
	}

	public static class MeshLayer {
		public ArrayList<Mesh> meshes = new ArrayList<Mesh>();
	}

	public static class ParallaxGroup {
		public float parallax;
		public ArrayList<MeshLayer> meshLayers = new ArrayList<MeshLayer>();
	}

	/**
	 * Each existing handle is checked with exists() before it is passed to the asset manager. Only
	 * the two atlas handles are nulled afterwards, so a second call skips them but repeats the
	 * other unloads. worldLevel must be non-null here.
	 */
	public void unload(GameAssetManager assetManager) {
		for (Sprite sprite : sprites.values()) {
			if (sprite.skeletonDataHandle.exists()) {
				assetManager.unload(sprite.skeletonDataHandle);
			}
		}

		if (blockTextureAtlasHandle != null && blockTextureAtlasHandle.exists()) {
			assetManager.unload(blockTextureAtlasHandle);
			blockTextureAtlasHandle = null;
		}

		if (spriteTextureAtlasHandle != null && spriteTextureAtlasHandle.exists()) {
			assetManager.unload(spriteTextureAtlasHandle);
			spriteTextureAtlasHandle = null;
		}

		// Mesh textures are reached through the source groups, not the rendering groups, and
		// either of a mesh's two handles may be null.
		for (ParallaxGroup parallaxGroup : parallaxGroups) {
			for (MeshLayer meshLayer : parallaxGroup.meshLayers) {
				for (Mesh mesh : meshLayer.meshes) {
					if (mesh.textureHandle != null && mesh.textureHandle.exists()) {
						assetManager.unload(mesh.textureHandle);
					}
					if (mesh.textureHandle2 != null && mesh.textureHandle2.exists()) {
						assetManager.unload(mesh.textureHandle2);
					}
				}
			}
		}

		for (FileHandle soundHandle : soundHandles.values()) {
			assetManager.unload(soundHandle);
		}

		if (musicHandle != null && musicHandle.exists()) {
			assetManager.unload(musicHandle);
		}
		// Shadow recordings belong to the world level's score board and are released through it
		// rather than through the asset manager.
		if (worldLevel.scoreBoard != null) {
			worldLevel.scoreBoard.unloadShadowRecordings();
		}

		// The spotlight handle is unloaded only when its texture was loaded, judged by the texture
		// field rather than the handle.
		if (tutorialResources != null && tutorialResources.spotlightTexture != null) {
			assetManager.unload(tutorialResources.spotlightTextureHandle);
		}
	}

	// create the rendering objects for each parallax group
	public void initializeOnBackgroundThread(ShaderManager shaderManager) {
		// Array length equals parallaxGroups.size(), keeping the two lists index-aligned.
		renderingParallaxGroups = new com.zallalia.fastlikeafox.rendering.ParallaxGroup[parallaxGroups.size()];

		for (int i = 0; i < renderingParallaxGroups.length; i++)
			renderingParallaxGroups[i] = new com.zallalia.fastlikeafox.rendering.ParallaxGroup(shaderManager, parallaxGroups.get(i), useMaskShaders);
	}

	/**
	 * Makes prepareToDraw run its work only once per Level, however often it is called.
	 */
	private boolean mReadyToDraw = false;

	public void prepareToDraw() {
		if (!mReadyToDraw) {
			mReadyToDraw = true;
			for (int i = 0; i < renderingParallaxGroups.length; i++)
				renderingParallaxGroups[i].prepareToDraw();

			// The source groups are kept: unload() finds the mesh textures through them.
		}
	}

	/**
	 * Every group gets the same background provider; endDrawing must follow with the same
	 * provider.
	 */
	public void beginDrawing(BackgroundTextureProvider backgroundTextureProvider) {
		for (int i = 0; i < renderingParallaxGroups.length; i++)
			renderingParallaxGroups[i].beginDrawing(backgroundTextureProvider);
	}

	public void endDrawing(BackgroundTextureProvider backgroundTextureProvider) {
		for (int i = 0; i < renderingParallaxGroups.length; i++)
			renderingParallaxGroups[i].endDrawing(backgroundTextureProvider);
	}

	/**
	 * Releases only GPU-side objects built here; assets held by the asset manager stay loaded
	 * until unload is called.
	 */
	public void dispose() {
		if (sceneModel != null) {
			sceneModel.dispose();
		}

		for (int i = 0; i < renderingParallaxGroups.length; i++)
			renderingParallaxGroups[i].dispose();
	}

}
