package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps the resolver provided by libGDX so that we can add support for things
 * such as expansion resources.
 *
 */
public class HierarchicalFileHandleResolver implements FileHandleResolver {
    /**
     * Directory listings from this resolver check the archives first.
     */
    ArchiveFileHandleResolver mArchiveResolver = new ArchiveFileHandleResolver();
    FileHandle[] mAssetFiles;

    /**
     * Only Android reads files.txt, one path per line. On other platforms mAssetFiles stays null
     * and list() asks the wrapped handle instead.
     */
    public HierarchicalFileHandleResolver() {
        if(Gdx.app.getType() == Application.ApplicationType.Android) {
            // Read the listing of all asset files
            FileHandle assetListingHandle = Gdx.files.internal("files.txt");
            String assets[] = assetListingHandle.readString().split("\\n");
            mAssetFiles = new FileHandle[assets.length];
            int i = 0;
            for(String asset : assets) {
                mAssetFiles[i++] = Gdx.files.internal(asset);
            }
        }
    }

	/**
	 * Both caches are cleared because a new archive can change what any path resolves to or lists.
	 */
	public void addArchive(FileHandle zipHandle) {
		mArchiveResolver.addArchive(zipHandle);
		mResolveCache.clear();
		mListCache.clear();
	}

	HashMap<String, FileHandle[]> mListCache = new HashMap<String, FileHandle[]>();
	HashMap<String, FileHandle> mResolveCache = new HashMap<String, FileHandle>();
	FileHandle mNullEntry = new FileHandle("");

    Tracing mTracing = PlatformUtil.getInstance().getTracing();

	@Override
	public FileHandle resolve(String fileName) {
		return resolve(fileName, false);
	}


	/**
	 * Convert a file name to an internal file handle. Tries the full path
	 * first, then the base name under fewer and fewer of the leading
	 * directories.
	 *
	 * @param fileName
	 *            Path of the file name to resolve
	 * @param assumeDirectory
	 *            Whether the path is expected to be a directory
	 * @return The file handle for a given filename
	 */
	public FileHandle resolve(String fileName, boolean assumeDirectory) {
        FileHandle r;
		// The cache is keyed by the raw fileName. A result stays cached until addArchive, so files
		// that appear later are not seen before then.
		FileHandle cachedResult = mResolveCache.get(fileName);
		if (cachedResult == null) {
			String[] components = fileName.split("/");
			String baseName = components[components.length - 1];
			String commonPrefix = "";

			for (int i = 0; i < components.length - 1; i++) {
				if (i != 0) {
					commonPrefix += "/";
				}
				commonPrefix += components[i];
			}
			if (Gdx.app.getType() != Application.ApplicationType.WebGL
					&& Gdx.app.getType() != Application.ApplicationType.iOS) {
			}

			// Directories nearest the file are dropped first: "a/b/c.png" tries "a/b/c.png", then
			// "a/c.png", then "c.png". The first one that exists wins and is cached.
			for (int i = components.length - 1; i >= 0; i--) {
				String filePath = "";
				for (int j = 0; j < i; j++) {
					filePath += components[j] + "/";
				}
				filePath += components[components.length - 1];
				AssetFileHandleWrapper handle = new AssetFileHandleWrapper(Gdx.files.internal(filePath));
				if (handle.exists()) {
					Gdx.app.debug("HierarchicalFileHandleResolver",
							fileName + " => " + filePath + " (internal)");
					mResolveCache.put(fileName, handle);
					return handle;
				}
			}

            // When no candidate exists, a handle for the original path is still returned and
            // cached, so callers must check exists().
            r = new AssetFileHandleWrapper(Gdx.files.internal(fileName));
            mResolveCache.put(fileName, r);
		} else {
            r = cachedResult == mNullEntry ? null : cachedResult;
        }
		return r;
	}

	/**
	 * Get a list of files at a directory.
	 *
	 * For example, if wrapped archives provide paths of data/sub/file.png and
	 * data/sub/file2.png, then this method with data/sub will return
	 * FileHandles for both file.png and file2.png.
	 *
	 * @param d
	 *            Path to the directory to get a listing of
	 * @return File handles of each file in that directory
	 */
	public FileHandle[] list(String d) {
        FileHandle[] r;
		if (mListCache.containsKey(d)) {
			r = mListCache.get(d);
		} else {
			HashMap<String, FileHandle> results = new HashMap<String, FileHandle>();
			// First list files from archive
			for (FileHandle directory : mArchiveResolver.resolveAll(d)) {
				for (FileHandle f : directory.list()) {
					if (!results.containsKey(f.path())) {
						results.put(f.path(), f);
					}
				}
			}
			// Now list files from current directory
			if (Gdx.app.getType() != Application.ApplicationType.WebGL
					&& Gdx.app.getType() != Application.ApplicationType.iOS) {
			}

            FileHandle[] handles = new AssetFileHandleWrapper(Gdx.files.internal(d)).list();
			for (FileHandle f : handles) {
				if (!results.containsKey(f.path())) {
					Gdx.app.debug("HierarchicalFileHandleResolver", "list "
							+ d + " => " + f.path());
					results.put(f.path(), f);
				}
			}
			// The order follows HashMap values and is not sorted. The array is cached per
			// directory string until addArchive.
			r = results.values().toArray(new FileHandle[results.size()]);
			mListCache.put(d, r);
		}
		return r;
	}

	/**
	 * Built with FileHandle's no-argument constructor, so only the overridden methods see the
	 * wrapped handle.
	 */
	private class AssetFileHandleWrapper extends FileHandle {
		private FileHandle mHandle;

		public AssetFileHandleWrapper(FileHandle handle) {
			this.mHandle = handle;
		}

		// Delegate all calls to wrapped handle
		@Override
		public String path() {
			return mHandle.path();
		}

		@Override
		public String name() {
			return mHandle.name();
		}

		@Override
		public String extension() {
			return mHandle.extension();
		}

		@Override
		public String nameWithoutExtension() {
			return mHandle.nameWithoutExtension();
		}

		@Override
		public String pathWithoutExtension() {
			return mHandle.pathWithoutExtension();
		}

		@Override
		public Files.FileType type() {
			return mHandle.type();
		}

		@Override
		public File file() {
			return mHandle.file();
		}

		@Override
		public InputStream read() {
			return mHandle.read();
		}

		@Override
		public BufferedInputStream read(int bufferSize) {
			return mHandle.read(bufferSize);
		}

		@Override
		public String readString(String charset) {
			return mHandle.readString(charset);
		}

		@Override
		public OutputStream write(boolean append) {
			return mHandle.write(append);
		}

		@Override
		public FileHandle[] list() {

            if(mAssetFiles == null) {
                // No asset listing available: list the wrapped handle
                FileHandle[] wrapped = mHandle.list();
                if (mHandle.path().isEmpty()) {
                    // java.io.File lists nothing for the empty path, so the root is listed as "."
                    String[] names = new File(".").list();
                    wrapped = new FileHandle[names.length];
                    for (int i = 0; i < names.length; i++) {
                        wrapped[i] = mHandle.child(names[i]);
                    }
                }
                for (int i = 0; i < wrapped.length; i++) {
                    // Children are rewrapped so their exists(), list() and isDirectory() follow
                    // the same rules.
                    wrapped[i] = new AssetFileHandleWrapper(wrapped[i]);
                }
                return wrapped;
            }

            // Emulate directory listing using the asset listing from files.txt
            ArrayList<FileHandle> result = new ArrayList<FileHandle>();
            String prefix = this.path().isEmpty() ? "" : this.path() + "/";
            for(int i = 0; i < mAssetFiles.length; i++) {
                // Only direct children match: listing "levels" keeps "levels/a.png" but not
                // "levels/x/b.png", "levels2" or "levels" itself, because the path must go on
                // past the directory prefix and its slash, with no '/' after it.
                if(mAssetFiles[i].path().length() > prefix.length() && mAssetFiles[i].path().startsWith(prefix)
                        && mAssetFiles[i].path().indexOf('/', prefix.length()) == -1) {
                    result.add(mAssetFiles[i]);
                }
            }
            FileHandle[] r = new FileHandle[result.size()];
            return result.toArray(r);
		}

		@Override
		public FileHandle[] list(FileFilter filter) {

			FileHandle[] result = mHandle.list(filter);
			for (int i = 0; i < result.length; i++) {
				result[i] = new AssetFileHandleWrapper(result[i]);
			}
			return result;
		}

		@Override
		public FileHandle[] list(FilenameFilter filter) {

			FileHandle[] result = mHandle.list(filter);
			for (int i = 0; i < result.length; i++) {
				result[i] = new AssetFileHandleWrapper(result[i]);
			}
			return result;
		}

		@Override
		public FileHandle[] list(String suffix) {
			FileHandle[] result = mHandle.list(suffix);
			for (int i = 0; i < result.length; i++) {
				result[i] = new AssetFileHandleWrapper(result[i]);
			}
			return result;
		}

		@Override
		public boolean isDirectory() {
            // Any dot in the name marks a file, so a directory named "v1.2" reports false.
            if(this.name().contains(".")) {
                // Extensions indicate a file rather than a directory
                return false;
            }
            return mHandle.isDirectory();
		}

		@Override
		public FileHandle child(String name) {
			return new AssetFileHandleWrapper(mHandle.child(name));
		}

		@Override
		public FileHandle sibling(String name) {
			return new AssetFileHandleWrapper(mHandle.sibling(name));
		}

		@Override
		public FileHandle parent() {
			return new AssetFileHandleWrapper(mHandle.parent());
		}

		@Override
		public void mkdirs() {
			mHandle.mkdirs();
		}

		@Override
		public boolean exists() {
            // Probe existence by opening a reader
            boolean r = false;
            try {
                reader().close();
                r = true;
            } catch (IOException e) {
            }
            catch(GdxRuntimeException e) {
            }
            return r;
		}

		@Override
		public boolean delete() {
			return mHandle.delete();
		}

		@Override
		public boolean deleteDirectory() {
			return mHandle.deleteDirectory();
		}

		@Override
		public void emptyDirectory(boolean preserveTree) {
			mHandle.emptyDirectory(preserveTree);
		}

		@Override
		public void copyTo(FileHandle dest) {
			mHandle.copyTo(dest);
		}

		@Override
		public void moveTo(FileHandle dest) {
			mHandle.moveTo(dest);
		}

		@Override
		public long length() {
			return mHandle.length();
		}

		@Override
		public long lastModified() {
			return mHandle.lastModified();
		}

		@Override
		public boolean equals(Object obj) {
			return mHandle.equals(obj);
		}

		@Override
		public int hashCode() {
			return mHandle.hashCode();
		}

		@Override
		public String toString() {
			return mHandle.toString();
		}

	}
}
