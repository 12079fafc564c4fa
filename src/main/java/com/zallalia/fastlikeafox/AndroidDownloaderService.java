package com.zallalia.fastlikeafox;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the expansion-file downloader is started with. Its work is written under its
 * own issue.
 */
public class AndroidDownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
