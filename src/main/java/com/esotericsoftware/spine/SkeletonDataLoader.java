/*
 * Loads skeleton data for libGDX's AssetManager in three calls. getDependencies asks for the
 * atlas, loadAsync parses the JSON off the GL thread with that atlas, and loadSync hands the
 * parsed result back. The two load calls pass the result through one field, so each loadAsync must
 * be followed by its own loadSync before this loader starts another asset.
 */
package com.esotericsoftware.spine;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

/**
 * Loads a Spine JSON skeleton through an AssetManager. The texture atlas named by the parameter
 * is loaded first, as a dependency, and the skeleton is read at the parameter's scale.
 */
public class SkeletonDataLoader extends AsynchronousAssetLoader<SkeletonData, SkeletonDataLoader.SkeletonDataLoaderParameter> {
    /**
     * Holds the parsed skeleton between loadAsync and loadSync, so one loader instance carries
     * only one pending result at a time.
     */
    private SkeletonData mSkeletonData;

    public static class SkeletonDataLoaderParameter extends AssetLoaderParameters<SkeletonData> {
        public final String atlasPath;
        public float scale = 1;

        public SkeletonDataLoaderParameter(String atlasPath) {
            this.atlasPath = atlasPath;
        }
    }

    public SkeletonDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, SkeletonDataLoaderParameter parameter) {
        Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
        // A load without a SkeletonDataLoaderParameter fails here, since the atlas path is read
        // from it. The manager finishes this dependency before it calls loadAsync, which is why
        // manager.get can return the atlas there.
        dependencies.add(new AssetDescriptor<TextureAtlas>(parameter.atlasPath, TextureAtlas.class));
        return dependencies;
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, SkeletonDataLoaderParameter parameter) {
        SkeletonJson json = new SkeletonJson(manager.get(parameter.atlasPath, TextureAtlas.class));
        json.setScale(parameter.scale);
        mSkeletonData = json.readSkeletonData(file);
    }

    @Override
    public SkeletonData loadSync(AssetManager manager, String fileName, FileHandle file, SkeletonDataLoaderParameter parameter) {
        SkeletonData result = mSkeletonData;
        // Cleared after the handover, so the loader no longer holds the data once the manager has
        // it.
        mSkeletonData = null;
        return result;
    }
}
