/*
 * An Android service that nothing can bind to: onBind returns null, so a client may start it but
 * never gets a binder.
 */
package com.zallalia.fastlikeafox;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the expansion-file downloader is started with. The downloader stand-in in
 * stubs/ never needs a download, so it is declared in the manifest but never bound.
 */
public class AndroidDownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
