/*
 * Base for asynchronous asset loaders whose work splits into loadSimple, run in the asset
 * manager's async step, and finishLoading, run in its sync step just before the result is
 * returned. mResult holds the value between the two steps, and no dependencies are declared.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

public abstract class SimpleAssetLoader<T> extends AsynchronousAssetLoader<T, AssetLoaderParameters<T>> {
    T mResult;

    public SimpleAssetLoader() {
        // No resolver is given; subclasses work only from the file name passed to loadSimple.
        super(null);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<T> parameter) {
        mResult = loadSimple(fileName);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, AssetLoaderParameters<T> parameter) {
        return null;
    }

    @Override
    public T loadSync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<T> parameter) {
        // finishLoading runs in the sync step on the same object that loadSimple produced.
        finishLoading(mResult);
        return mResult;
    }


    /**
     * Runs in the asset manager's async step, away from the render thread.
     */
    protected abstract T loadSimple(String fileName);
    protected abstract void finishLoading(T result);
}
