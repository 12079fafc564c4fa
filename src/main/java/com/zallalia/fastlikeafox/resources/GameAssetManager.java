package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonDataLoader;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.BackgroundWorker;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.ui.DebugInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps a libGDX AssetManager that resolves every path through one HierarchicalFileHandleResolver,
 * so archives registered later also apply to the skeleton and zipped audio loaders. Completion
 * listeners are dispatched only from update().
 */
public class GameAssetManager {
	public static final float SKELETON_SCALE = .005f;

	public interface LoadingListener {
		void didFinishLoading();
	}

	HashMap<String, LoadingListener> mHandleLoadingListeners = new HashMap<String, LoadingListener>();
	ArrayList<LoadingListener> mLoadingListeners = new ArrayList<LoadingListener>();
	private boolean mPaused = false;
	private boolean mDidSetThreadPriority = false;

	/** Thread for loading assets via the asset manager */
	private BackgroundWorker mLoaderWorker = new BackgroundWorker();

    /** Platform-specific tracing implementation */
    Tracing mTracing = PlatformUtil.getInstance().getTracing();

	// Own file handle resolver and asset manager, shared by the custom loaders
	HierarchicalFileHandleResolver mFileHandleResolver;
    AssetManager mAssetManager;

	public GameAssetManager() {
		mFileHandleResolver = new HierarchicalFileHandleResolver();
		mAssetManager = new AssetManager(mFileHandleResolver);
		mAssetManager.setLoader(SkeletonData.class, new SkeletonDataLoader(
				mFileHandleResolver));
		mAssetManager.setLoader(Sound.class, new ZippedSoundLoader(mFileHandleResolver));
		mAssetManager.setLoader(Music.class, new ZippedMusicLoader(mFileHandleResolver));


		// Allow textures to be loaded via render thread even if loader is handled by the loader thread
		Texture.setAssetManager(mAssetManager);
	}

	/**
	 * Set handler which is to be run once all assets loaded so far have finished
	 * loading.
	 * 
	 * @param listener
	 *            Handler to set
	 */
	public void setLoadingListener(final LoadingListener listener) {
		// With nothing queued, the listener is posted rather than called directly, so it always
		// runs after the caller returns.
		if (mAssetManager.getQueuedAssets() == 0) {
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					listener.didFinishLoading();

				}

			});
		} else {
			// Pending listeners run in the order they were added, once the queue is empty.
			mLoadingListeners.add(listener);
		}
	}

	/**
	 * Set handler which is to be run once an asset finishes loading.
	 * 
	 * @param handle
	 *            Handle of the asset
	 * @param listener
	 *            Finished loading handler
	 */
	public void setLoadingListener(FileHandle handle, LoadingListener listener) {
		// Only one listener is kept per path, and a later call replaces the earlier one. It fires
		// on the next unpaused update() once the path is loaded, even if it was loaded before this
		// call.
		mHandleLoadingListeners.put(handle.path(), listener);
	}

	/**
	 * Queue all the known assets in a given directory for loading. No-op on web platform.
	 * 
	 * @param directory
	 *            Directory to preload
	 */
	public void preloadDirectory(final FileHandle directory) {
		if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
			if (directory == null) {
				Gdx.app.debug("GameAssetManager", "Warning: not preloading null directory");
				return;
			}
			FileHandle[] files = mFileHandleResolver.list(directory
					.path());
			for (FileHandle handle : files) {
				Class assetClass = getAssetClass(handle);
				// On iOS, files whose names start with Icon or Default are skipped. Files starting
				// with default_font_ are skipped on every platform.
				if (assetClass != null
						&& (Gdx.app.getType() != Application.ApplicationType.iOS 
						     || !(handle.name().startsWith("Icon")
							       || handle.name().startsWith("Default")))
							&& !handle.name().startsWith("default_font_")) {
					Gdx.app.debug("GameAssetManager",
							"Preloading " + handle.path());
					if (assetClass.equals(SkeletonData.class)) {
						loadSkeletonData(handle);
					} else if (assetClass.equals(Texture.class)) {
						TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
						// Textures preloaded from a directory get mipmaps. Textures queued through
						// load() without parameters use the loader defaults.
						param.genMipMaps = true;
						load(handle, assetClass, param);
					} else {
						load(handle, assetClass);
					}
				}
			}
		}
	}

	/**
	 * Unload the loaded assets of a specified directory from the asset manager
	 * cache.
	 * 
	 * @param directory
	 *            Directory to unload
	 */
	public void unloadDirectory(FileHandle directory) {
		if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
			// Unlike preloadDirectory, this has no null check, so directory must not be null.
			FileHandle[] files = mFileHandleResolver.list(directory.path());
			for (FileHandle handle : files) {
				Class assetClass = getAssetClass(handle);

				if (assetClass != null && mAssetManager.isLoaded(handle.path())) {
					Gdx.app.debug("GameAssetManager",
							"Unloading " + handle.path() + " ("
									+ mAssetManager.getReferenceCount(handle.path())
									+ " refs)");
					// AssetManager.unload decrements the reference count, so an asset loaded
					// several times stays cached until its count reaches zero.
					mAssetManager.unload(handle.path());
				}
			}
		}
	}


	/** Determine which asset class to use for loading a given handle. */
	private Class getAssetClass(FileHandle handle) {
		Class assetClass = null;
		// Only the text between the first and second dot is checked. "level.1.png" gives "1" and
		// is not an asset, while "x.png.bak" counts as png. Ogg files of 256 * 1024 = 262144 bytes
		// or more get no class and are never preloaded.
		String[] components = handle.name().split("[.]");
		if (components.length < 2) {
			// No extension: not an asset
		} else if (components[1].equals("png")) {
			assetClass = Texture.class;
		} else if (components[1].equals("atlas")) {
			assetClass = TextureAtlas.class;
		} else if (components[1].equals("ogg") && handle.length() < 256 * 1024) {
			// Files are to be stored at distribution with .ogg
			// extension but under some platforms
			// (e.g. iOS) may be converted to .aac
			assetClass = Sound.class;
		} else if (components[1].equals("json") && !handle.name().equals("game_state.json")) {
			assetClass = SkeletonData.class;
		}
		return assetClass;
	}

	/**
	 * Load a skeleton asset.
	 * 
	 * Skeleton loading requires a texture atlas path to be specified when
	 * loading.
	 * 
	 * @param handle
	 *            Handle for asset to load
	 */
	public void loadSkeletonData(FileHandle handle) {
		// Every ".json" in the path is replaced, e.g. "levels/forest.json" becomes
		// "levels/forest.atlas". If neither that atlas nor sprites.atlas exists, the skeleton is
		// not queued and no message is logged.
		String textureAtlasPath = handle.path().replace(".json", ".atlas");
		// Note that texture atlas may not exist for a path
		// if atlas name doesn't match level name...
		FileHandle atlasHandle = resolve(textureAtlasPath);
		if (atlasHandle == null || !atlasHandle.exists()) {
			// ... in that case assume we're using the global texture atlas
			atlasHandle = resolve("sprites.atlas");
		}
		if (atlasHandle != null && atlasHandle.exists()) {
			SkeletonDataLoader.SkeletonDataLoaderParameter parameter = new SkeletonDataLoader.SkeletonDataLoaderParameter(
					atlasHandle.path());
			parameter.scale = SKELETON_SCALE;
			load(handle, SkeletonData.class, parameter);
		}
	}

	/**
	 * Normalize a path by converting to correct file type under the current
	 * platform.
	 * 
	 * For example, mobile builds store .ogg file types but the extension may be
	 * .aac under iOS platform.
	 * 
	 * @param path
	 *            Path to convert
	 * @return Converted path
	 */
	private String normalizeAsset(String path) {
		// Every ".ogg" in the path is replaced, e.g. "sfx/jump.ogg" becomes "sfx/jump.aac".
		if (Gdx.app.getType() == Application.ApplicationType.iOS && path.endsWith(".ogg")) {
			return path.replace(".ogg", ".aac");
		} else {
			return path;
		}

	}

	/**
	 * Convert an asset filename path to a file handle.
	 * 
	 * This method does all the standard path conversion, so is preferred
	 * instead of calling the file handle resolver.
	 * 
	 * @param path
	 *            File path to convert
	 * @return File handle for the resolved path
	 */
	public FileHandle resolve(String path) {
		mTracing.begin("gameAssetManager.resolve");
		try {
			return mFileHandleResolver.resolve(normalizeAsset(path), false);
		}
		finally {
			mTracing.end();
		}
	}

	/**
	 * Convert an asset filename path to a file handle for a directory.
	 * 
	 * This method does all the standard path conversion, so is preferred
	 * instead of calling the file handle resolver.
	 * 
	 * @param path
	 *            File path to convert
	 * @return File handle for the resolved path
	 */
	public FileHandle resolveDirectory(String path) {
		mTracing.begin("gameAssetManager.resolveDirectory");
		try {
			return mFileHandleResolver.resolve(normalizeAsset(path), true);
		}
		finally {
			mTracing.end();
		}
	}

	/** Update progress of asset loading */
	public boolean update() {
		// While paused, the result comes only from getProgress() (exactly 1 counts as finished),
		// and no loading step or listener runs.
		boolean finished = (mAssetManager.getProgress() == 1);

		if (!mPaused) {

			// The flag is set before the task is posted, so the priority change is requested only
			// once per manager.
			if (!mDidSetThreadPriority
					&& Gdx.app.getType() != Application.ApplicationType.WebGL) {
				// Lower the loader thread's priority once, lazily
				mDidSetThreadPriority = true;
				runOnLoaderThread(new Runnable() {

					@Override
					public void run() {
                        PlatformUtil.getInstance().setThreadPriorityToBackground();
                    }

				});
			}

			finished = mAssetManager.update();
			if (DebugInfo.resourceStats != null) {
				DebugInfo.resourceStats.assetCount = mAssetManager.getLoadedAssets();
			}

			if (!finished) {
				long now = System.currentTimeMillis();
				// Progress is logged at most once per second.
				if (now - mLastDebugOutputTimeMs > 1000) {
					mLastDebugOutputTimeMs = now;
					Gdx.app.debug("GameAssetManager", "Loading progress: "
							+ (int) (mAssetManager.getProgress() * 100) + " ("
							+ mAssetManager.getQueuedAssets() + " queued)");
				}
				if (DebugInfo.resourceStats != null) {
					DebugInfo.resourceStats.loadingProgress = mAssetManager.getProgress();
					DebugInfo.resourceStats.resourceQueueLength = mAssetManager.getQueuedAssets();
					DebugInfo.resourceStats.resourceLoadListeners = mLoadingListeners
							.size();
				}
			}

			// Call finished handlers
			while (finished && mAssetManager.getQueuedAssets() == 0
					&& !mLoadingListeners.isEmpty()) {
				// Each listener is removed before it is called, so it fires once. The queue is
				// checked again each turn, so a listener that queues new assets holds back the
				// rest until a later update() finishes loading.
				mLoadingListeners.remove(0).didFinishLoading();
			}

			// Fire any finished listeners for individual assets
			if (!mHandleLoadingListeners.isEmpty()) {
				// The loop walks a copy of the keys, because a listener may set another listener
				// while it runs, and changing the HashMap while iterating its keySet would throw
				// ConcurrentModificationException. Fired paths are removed after the loop.
				Set<String> fired = null;
				for (String handle : new ArrayList<String>(mHandleLoadingListeners.keySet())) {
					if (handle != null && mAssetManager.isLoaded(handle)) {
						mHandleLoadingListeners.get(handle).didFinishLoading();
						if (fired == null) {
							fired = new HashSet<String>();
						}
						fired.add(handle);
					}
				}
				if (fired != null) {
					for (String handle : fired) {
						mHandleLoadingListeners.remove(handle);
					}
				}
			}
		}

		return finished;
	}

	/**
	 * Convenience wrapper for load method.
	 * 
	 * @param handle
	 *            Path of the asset to load
	 * @param type
	 *            Class of asset to be loaded
	 */
	public <T> void load(final FileHandle handle, final Class<T> type) {
		load(handle, type, null);
	}

	/**
	 * Load an asset.
	 * 
	 * @param handle
	 *            Handle of the asset to load
	 * @param type
	 *            Class of expected asset type
	 * @param parameters
	 *            Loading parameters when loading, such as automatically
	 *            generating mipmaps or texture atlas path for spine data
	 */
	public <T> void load(final FileHandle handle, final Class<T> type,
			final AssetLoaderParameters<T> parameters) {
		if (!isLoaded(handle)) {
		}
		// Queuing a path that is already loaded or queued with the same type increments its
		// reference count in AssetManager, so it takes one more unload to release.
		mAssetManager.load(handle.path(), type, parameters);
	}

	/** Unload an asset */
	public void unload(final FileHandle handle) {
		// Only loaded assets are unloaded. An asset that is still queued is left in the queue.
		if (mAssetManager.isLoaded(handle.path()))
			mAssetManager.unload(handle.path());
	}

	/**
	 * Check if a given path has been loaded already.
	 * 
	 * @param handle
	 *            Asset handle to check
	 * @return True iff handle is already loaded
	 */
	public boolean isLoaded(final FileHandle handle) {

		return mAssetManager.isLoaded(handle.path());
	}

	/** Get an asset */
	public <T> T get(final FileHandle handle, final Class<T> type) {
		return mAssetManager.get(handle.path(), type);
	}

	/**
	 * Run a runnable on loader thread.
	 * 
	 * @param r
	 *            Runnable task to run
	 */
	public void runOnLoaderThread(final Runnable r) {
		// When already on the loader thread, the task runs inline instead of being queued.
		if (mLoaderWorker.isCurrent()) {
			r.run();
		} else {
			mLoaderWorker.run(r);
		}
	}

	/**
	 * Time of the last loading progress log output
	 */
	private long mLastDebugOutputTimeMs;

	/** Dump information of the internal state of the asset handling system. */
	public void dumpDiagnostics() {
		if (!App.isReleaseMode()) {
			Gdx.app.debug("GameAssetManager", mAssetManager.getDiagnostics());
			Gdx.app.debug("GameAssetManager",
					"Queue size: " + mAssetManager.getQueuedAssets());
		}
	}

	/**
	 * Registers expansion files as archives to resolve assets from.
	 * 
	 * @param mainExpansionFilePath
	 *            Absolute path to a main expansion archive, or null
	 * @param patchExpansionFilePath
	 *            Absolute path to a patch expansion archive, or null
	 * @return True iff any expansion files were registered
	 */
	public boolean registerExpansionFiles(String mainExpansionFilePath,
			String patchExpansionFilePath) {
		boolean didMount = false;
		// Null paths and paths whose files do not exist are skipped. The result is true if at
		// least one of the two archives was added.
		for (String path : new String[] { mainExpansionFilePath,
				patchExpansionFilePath }) {
			if (path != null) {
				FileHandle handle = Gdx.files.absolute(path);
				if (handle.exists()) {
					mFileHandleResolver.addArchive(handle);
					didMount = true;
				}
			}
		}
		return didMount;
	}

	/**
	 * While paused, update() only reports progress.
	 */
	public void setPaused(boolean paused) {
		mPaused = paused;
	}

	/**
	 * Get a listing of the files at a given directory. This listing will include
	 * files delivered through expansion files.
	 * 
	 * @param directory
	 *            Path of directory to get listing of
	 * @return An array of file handles in the directory
	 */
	public FileHandle[] list(String directory) {
		return mFileHandleResolver.list(directory);
	}
}
