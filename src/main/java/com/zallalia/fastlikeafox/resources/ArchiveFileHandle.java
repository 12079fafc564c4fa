/*
 * Presents the entries of an open zip archive as libGDX file handles, so asset code can read, list
 * and navigate them like classpath files. Each handle looks up its entry by slash-separated name
 * when it is built. A name with no entry of its own may still exist as a directory implied by
 * longer entry names. Navigation methods return new handles that share the same ZipFile. list
 * derives direct files and implied subdirectories by scanning every entry for this handle's path
 * prefix.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveFileHandle extends FileHandle {
    /**
     * Shared by every handle made through child, sibling, parent and list; nothing in this class
     * closes it.
     */
    final ZipFile mArchive;
    /**
     * Null when the archive has no entry under this exact name; read then throws, and length and
     * lastModified return 0.
     */
    final ZipEntry mArchiveEntry;
    /**
     * True for a directory that exists only as a prefix of other entries' names.
     */
    final boolean mIsDirectory;

    /**
     * The entry is looked up by file.getPath() with slashes, as child and sibling build it with
     * the platform's separator, and this handle is never treated as a synthetic directory.
     */
    public ArchiveFileHandle(ZipFile archive, File file) {
        super(file, Files.FileType.Classpath);
        this.mArchive = archive;
        mArchiveEntry = archive.getEntry(file.getPath().replace('\\', '/'));
        mIsDirectory = false;
    }

    /**
     * Backslashes become slashes in both the handle path and the lookup, so Windows-style names
     * match zip entry names.
     */
    public ArchiveFileHandle(ZipFile archive, String fileName) {
        super(fileName.replace('\\', '/'), Files.FileType.Classpath);
        this.mArchive = archive;
        mArchiveEntry = archive.getEntry(fileName.replace('\\', '/'));
        // Must follow the mArchiveEntry assignment, because checkIfIsDirectory reads it; with no
        // exact entry it scans every entry in the archive.
        mIsDirectory = checkIfIsDirectory(fileName);
    }

    /**
     * Used by list, which already knows a name is an implied directory and so avoids the
     * per-handle scan.
     */
    public ArchiveFileHandle(ZipFile archive, String name, boolean isDirectory) {
        super(name.replace('\\', '/'), Files.FileType.Classpath);
        this.mArchive = archive;
        mArchiveEntry = archive.getEntry(name.replace('\\', '/'));
        mIsDirectory = isDirectory;
    }
    
    /**
     * With no exact entry, the name counts as a directory when a longer entry starts with it and a
     * slash, e.g. "levels" against "levels/a.json" but not "levels2.json"; the root "" holds all.
     */
    private boolean checkIfIsDirectory(String fileName) {
        if (mArchiveEntry == null) {
            String prefix = fileName.isEmpty() ? "" : fileName + "/";
            Enumeration<? extends ZipEntry> entries = mArchive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().startsWith(prefix) && entry.getName().length() > prefix.length()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public FileHandle child (String name) {
        name = name.replace('\\', '/');
        // A root handle has an empty path, so its child is the bare name rather than a File
        // resolved against an empty parent.
        if (file.getPath().length() == 0) return new ArchiveFileHandle(mArchive, new File(name));
        return new ArchiveFileHandle(mArchive, new File(file, name));
    }

    public FileHandle sibling (String name) {
        name = name.replace('\\', '/');
        // The root has no enclosing directory in which to form a sibling.
        if (file.getPath().length() == 0) throw new GdxRuntimeException("Cannot get the sibling of the root.");
        return new ArchiveFileHandle(mArchive, new File(file.getParent(), name));
    }

    public FileHandle parent () {
        File parent = file.getParentFile();
        // A top-level name has no parent File, so its parent becomes the root path.
        if (parent == null) {
            if (type == Files.FileType.Absolute)
                parent = new File("/");
            else
                parent = new File("");
        }
        return new ArchiveFileHandle(mArchive, parent);
    }

    public InputStream read () {
        // Implied directories and missing names both have no entry and land here.
        if (mArchiveEntry == null) throw new GdxRuntimeException("File not found: " + file + " (Archive)");
        try {
            return mArchive.getInputStream(mArchiveEntry);
        } catch (IOException ex) {
            throw new GdxRuntimeException("File not found: " + file + " (Archive)");
        }
    }

    public boolean exists () {
        // Implied directories count as existing even though they have no entry of their own.
        return mIsDirectory || mArchiveEntry != null;
    }

    @Override
    public long length () {
        // ZipEntry.getSize may also return -1 when the archive does not record the size.
        return mArchiveEntry != null ? mArchiveEntry.getSize() : 0;
    }

    @Override
    public long lastModified () {
        return mArchiveEntry != null ? mArchiveEntry.getTime() : 0;
    }

    @Override
    public FileHandle[] list() {
        Enumeration<? extends ZipEntry> entries = mArchive.entries();
        ArrayList<FileHandle> result = new ArrayList<FileHandle>();
        HashSet<String> seenDirectories = new HashSet<String>();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();

            // Each entry below this path yields either a direct file or its first path segment.
            // For example, path "a" and entry "a/b/c.png" give relName "b/c.png" and directory
            // "a/b"; "ab/c.png", "x/a/c.png" and "a/" itself are not below "a".
            String prefix = path().isEmpty() ? "" : path() + "/";
            if (entry.getName().startsWith(prefix) && entry.getName().length() > prefix.length()) {
                String relName = entry.getName().substring(prefix.length());

                if (relName.contains("/")) {
                    String dirName = relName.substring(0, relName.indexOf('/'));

                    // Directory handles carry the full path, so calling list on them builds the
                    // right prefix in turn.
                    if (!path().isEmpty())
                        dirName = path() + "/" + dirName;

                    // Many entries under one subdirectory yield a single handle, in the order
                    // first seen.
                    if (!seenDirectories.contains(dirName)) {
                        seenDirectories.add(dirName);

                        result.add(new ArchiveFileHandle(mArchive, dirName, true));
                    }
                } else {
                    // Files get the full entry name; the String constructor then finds an exact
                    // entry and skips its directory scan.
                    result.add(new ArchiveFileHandle(mArchive, entry.getName()));
                }
            }
        }

        return result.toArray(new FileHandle[result.size()]);
    }

    @Override
    public boolean isDirectory() {
        // Covers both implied directories and explicit entries whose names end in a slash.
        return mIsDirectory || (mArchiveEntry != null && mArchiveEntry.isDirectory());
    }
}
