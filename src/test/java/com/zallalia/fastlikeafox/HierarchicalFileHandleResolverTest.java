package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.Gdx;
import com.zallalia.fastlikeafox.resources.HierarchicalFileHandleResolver;

import org.junit.Test;

public class HierarchicalFileHandleResolverTest {
    /**
     * A level file is looked up in the level folder, then in its world folder, then at the root;
     * directories nearest the file are dropped first.
     */
    @Test
    public void nearestFolderWinsThenTheWorldThenTheRoot() {
        Headless.start();
        String name = "resolverprobe.txt";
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
}
