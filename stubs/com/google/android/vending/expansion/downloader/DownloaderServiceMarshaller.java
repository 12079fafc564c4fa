// Stand-in for the APK expansion downloader library, which no registry serves. The store
// delivers no expansion files here, so no download is ever required; Helpers does its real work.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
    /** A proxy to no service: its calls go nowhere. */
    public static IDownloaderService CreateProxy(Messenger messenger) {
        return new IDownloaderService() {
            @Override public void setDownloadFlags(int flags) {}
            @Override public void onClientUpdated(Messenger clientMessenger) {}
        };
    }
}
