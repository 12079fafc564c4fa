/*
 * A Robolectric shadow for DexFile whose entries() always lists one class, AndroidLauncherTest,
 * whatever file it was opened on.
 */
package com.zallalia.fastlikeafox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Enumeration;

/** Robolectric has no dex file: the app's classes list only the test that holds a tweakable. */
@Implements(dalvik.system.DexFile.class)
public class ShadowDexFile {
    @Implementation
    protected Enumeration<String> entries() {
        return Collections.enumeration(Collections.singletonList(AndroidLauncherTest.class.getName()));
    }
}
