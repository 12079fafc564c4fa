// Stand-in for the APK expansion downloader library, which no registry serves. The store
// delivers no expansion files here, so no download is ever required; Helpers does its real work.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
