/*
 * Checks the archive resources against zip files built on the spot. The zip helper writes each
 * entry's name as that entry's content, so a read can be matched against the path it came from.
 * One test lists a folder inside a zip through ArchiveFileHandle. The other has ArchiveLoader
 * unpack a zip placed in the game's local storage, then reads a file back.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.resources.ArchiveFileHandle;
import com.zallalia.fastlikeafox.resources.ArchiveLoader;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ArchiveTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the zip written
     * by the listing test never outlives that test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Writes a zip of the given entries; a file entry holds its own name. */
    static void zip(File file, String... names) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Names ending in a slash are folder entries and get no data; a file entry such as
                // w/a.txt holds the bytes of w/a.txt.
                if (!name.endsWith("/")) {
                    out.write(name.getBytes("UTF-8"));
                }
            }
        }
    }

    /**
     * A folder of the archive lists its own files and subfolders only; a name it doesn't hold is
     * no folder and has no length.
     */
    @Test
    public void folderListsItsOwnEntries() throws IOException {
        File file = temp.newFile("a.zip");
        // The entries probe the folder's edges: w/l/ has no entry of its own and is known only
        // from w/l/b.txt, w2/c.txt starts with w but lies outside w/, x/w ends in w elsewhere, and
        // w/ is the folder itself.
        zip(file, "w/", "w/a.txt", "w/l/b.txt", "w2/c.txt", "x/w");
        try (ZipFile archive = new ZipFile(file)) {
            ArchiveFileHandle folder = new ArchiveFileHandle(archive, "w");
            TreeSet<String> children = new TreeSet<String>();
            for (FileHandle child : folder.list()) {
                // Folders get a trailing slash so the expected string tells them from files; the
                // TreeSet sorts the paths, so the order list() returns them in doesn't matter.
                children.add(child.path() + (child.isDirectory() ? "/" : ""));
            }
            assertEquals("[w/a.txt, w/l/]", children.toString());
            FileHandle missing = folder.child("none.txt");
            assertFalse(missing.isDirectory());
            assertEquals(0, missing.length());
        }
    }

    /** Unpacking a downloaded archive that holds folder entries makes the folders. */
    @Test
    public void unpackingMakesFolders() throws Exception {
        // Gdx.files can only be used once a libGDX application is running.
        Headless.start();
        FileHandle dir = Gdx.files.local("unpack19");
        try {
            dir.mkdirs();
            // The zip goes inside the local folder named in the loader's URL, where the unpacked
            // files are then looked for.
            zip(dir.child("pack.zip").file(), "u/", "u/a.txt");
            ArchiveLoader loader = new ArchiveLoader(null, null, new GameAssetManager(),
                    "http://host/archives/unpack19/pack", null);
            // unpackArchive isn't public, so it is reached by reflection; setAccessible lifts the
            // access check.
            Method unpack = ArchiveLoader.class.getDeclaredMethod("unpackArchive");
            unpack.setAccessible(true);
            unpack.invoke(loader);
            // The zip helper made the file's content its own entry name.
            assertEquals("u/a.txt", dir.child("u/a.txt").readString());
        } finally {
            // Local storage outlives the test, so the folder is removed even when an assertion
            // fails.
            dir.deleteDirectory();
        }
    }
}
