/*
 * Contract for sharing: supports asks whether one app can take a share, shareTo targets it, share
 * goes through a titled chooser.
 */
package com.zallalia.fastlikeafox.platform;

/**
 * Shares a link, optionally with an image file, to one app or through the system chooser.
 */
public interface ShareSupport {
    enum AppType {
        WHATSAPP,
        FACEBOOK,
        FACEBOOK_MESSENGER,
        TWITTER
    }

    boolean supports(AppType app);

    void shareTo(AppType app, String link, String optionalImageFile);

    void share(String link, String chooserText, String optionalImageFile);

    String getStoreLink();
}
