package com.zallalia.fastlikeafox;

import com.badlogic.gdx.backends.android.AndroidApplication;

/**
 * The activity Android starts. Its start-up is written under its own issue.
 */
public class AndroidLauncher extends AndroidApplication {
}
