/*
 * Every lifecycle and result callback lets AndroidApplication handle it first and then forwards it
 * to the platform singleton. Those forwards rely on onCreate having installed AndroidPlatformUtil
 * before any later callback arrives.
 */
package com.zallalia.fastlikeafox;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

/**
 * The activity Android starts: it sets up the Android platform, shows the game in its layout and
 * hands the activity's lifecycle and results on to AndroidPlatformUtil.
 */
public class AndroidLauncher extends AndroidApplication {
    /**
     * The cast holds only while PlatformUtil holds the instance that
     * AndroidPlatformUtil.initialize installed. Looking it up on each call means every callback
     * reaches the current instance.
     */
    private AndroidPlatformUtil platform() {
        return (AndroidPlatformUtil) PlatformUtil.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AndroidShareSupport hands the result screenshot on as a file:// URI, which Android
        // otherwise refuses for apps that target SDK 24 or later.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // One layout is handed to the platform and then given the game view, so both share the
        // container that becomes the content view.
        RelativeLayout layout = new RelativeLayout(this);
        // The platform must exist before the game creates its asset manager.
        AndroidPlatformUtil.initialize(this, layout);
        layout.addView(initializeForView(new App(), new AndroidApplicationConfiguration()));
        setContentView(layout);
        // Reads the game's preferences, so it comes after initializeForView has set Gdx.app.
        AndroidUplink.initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        platform().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        platform().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        platform().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        platform().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        platform().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The superclass sees the result first, so libGDX's own handling of it is done before the
        // platform acts.
        platform().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        platform().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** A link opened while the game runs: the "path" launch parameter reads the new one. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() would keep returning the intent the activity was launched
        // with, and the old link would be read again.
        setIntent(intent);
    }
}
