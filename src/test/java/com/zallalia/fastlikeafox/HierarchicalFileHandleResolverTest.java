/*
 * Tests HierarchicalFileHandleResolver in two ways. Lookup goes through real local files: the
 * level, world and root copies are deleted one after another to show each fallback. Listing
 * replaces the private mAssetFiles array by reflection with handles that stand for files.txt, then
 * checks that only the direct children of a folder come back.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.resources.HierarchicalFileHandleResolver;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.TreeSet;

public class HierarchicalFileHandleResolverTest {
    /**
     * A level file is looked up in the level folder, then in its world folder, then at the root;
     * directories nearest the file are dropped first.
     */
    @Test
    public void nearestFolderWinsThenTheWorldThenTheRoot() {
        Headless.start();
        String name = "resolverprobe.txt";
        // Each copy holds different text, so readString tells which one was resolved.
        Gdx.files.local("w/l/" + name).writeString("level", false);
        Gdx.files.local("w/" + name).writeString("world", false);
        Gdx.files.local(name).writeString("root", false);

        // Each case gets a new resolver, because a resolver caches its answers.
        assertEquals("level", new HierarchicalFileHandleResolver().resolve("w/l/" + name).readString());
        Gdx.files.local("w/l/" + name).delete();
        assertEquals("world", new HierarchicalFileHandleResolver().resolve("w/l/" + name).readString());
        Gdx.files.local("w/" + name).delete();
        assertEquals("root", new HierarchicalFileHandleResolver().resolve("w/l/" + name).readString());
        Gdx.files.local(name).delete();

        // Nothing found: the handle of the path asked for, which doesn't exist.
        HierarchicalFileHandleResolver resolver = new HierarchicalFileHandleResolver();
        assertEquals("w/l/" + name, resolver.resolve("w/l/" + name).path());
        assertFalse(resolver.resolve("w/l/" + name).exists());
    }

    /**
     * On Android a folder's listing comes from files.txt: its direct children alone, not the
     * folder itself, nor a sibling whose name starts with the folder's.
     */
    @Test
    public void androidListingHoldsOnlyTheFolderChildren() throws Exception {
        Headless.start();
        HierarchicalFileHandleResolver resolver = new HierarchicalFileHandleResolver();
        FileHandle[] listed = new FileHandle[6];
        // "w" itself, the grandchild w/l/b.png and the prefix siblings w2 and wx.png must all be
        // left out, leaving only w/a.png and w/l.
        String[] paths = {"w", "w/a.png", "w/l", "w/l/b.png", "w2", "wx.png"};
        for (int i = 0; i < paths.length; i++) {
            listed[i] = Gdx.files.internal(paths[i]);
        }
        Field assetFiles = HierarchicalFileHandleResolver.class.getDeclaredField("mAssetFiles");
        assetFiles.setAccessible(true);
        assetFiles.set(resolver, listed);
        // A TreeSet sorts the paths, so the order list returns them in does not matter.
        TreeSet<String> children = new TreeSet<String>();
        for (FileHandle child : resolver.list("w")) {
            children.add(child.path());
        }
        assertEquals("[w/a.png, w/l]", children.toString());
    }
}
