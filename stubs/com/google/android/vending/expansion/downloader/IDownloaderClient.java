// Stand-in for the APK expansion downloader library, which no registry serves. The store
// delivers no expansion files here, so no download is ever required; Helpers does its real work.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /** States of 13 and above are failures. */
    int STATE_COMPLETED = 5;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
