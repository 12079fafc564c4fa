// Stand-in for the APK expansion downloader library, which no registry serves. The store
// delivers no expansion files here, so no download is ever required; Helpers does its real work.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // Always reports no download needed, whereas the library checks the expansion files and
        // may start the download service.
        return NO_DOWNLOAD_REQUIRED;
    }

    /** A stub with no service behind it: it connects to nothing and reports nothing. */
    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new IStub() {
            @Override public Messenger getMessenger() { return null; }
            @Override public void connect(Context context) {}
            @Override public void disconnect(Context context) {}
        };
    }
}
