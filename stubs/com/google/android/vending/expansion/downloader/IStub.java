// Stand-in for the APK expansion downloader library, which no registry serves. The store
// delivers no expansion files here, so no download is ever required; Helpers does its real work.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}
