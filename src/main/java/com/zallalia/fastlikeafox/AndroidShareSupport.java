/*
 * Decides whether a few known messaging and social apps can receive shared content and starts send
 * intents to them or to the system chooser. Support is found lazily: the first supports or shareTo
 * call for a known app type queries the package manager once and caches the result in the
 * AppSupport entries. Sharing puts the link as text and, when an image path is given, attaches it
 * as a PNG file URI.
 */
package com.zallalia.fastlikeafox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zallalia.fastlikeafox.platform.ShareSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidShareSupport implements ShareSupport {

    /**
     * Pairs the package name matched for an app type with whether a matching share activity was
     * found.
     */
    private class AppSupport {
        public String packageName;
        public boolean supported;

        AppSupport(String packageName) {
            this.packageName = packageName;
            this.supported = false;
        }
    }

    boolean initialized = false;
    Activity mActivity;
    Context mContext;
    /**
     * Only the four types added in the constructor are known; any other type is reported
     * unsupported and shareTo ignores it.
     */
    private Map<AppType, AppSupport> appSupports = new HashMap<>();
    String mStoreLink;

    public AndroidShareSupport(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
        appSupports.put(AppType.WHATSAPP, new AppSupport("com.whatsapp"));
        appSupports.put(AppType.FACEBOOK, new AppSupport("com.facebook.katana"));
        appSupports.put(AppType.FACEBOOK_MESSENGER, new AppSupport("com.facebook.orca"));
        appSupports.put(AppType.TWITTER, new AppSupport("com.twitter.android"));
        // Store page address built from this app's own package name.
        mStoreLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * check via packageManager what apps are available on user device and set as 'supported' on availability
     */
    private void initializePackageSupport() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> resInfos = packageManager
                .queryIntentActivities(shareIntent, 0);
        // Support is set only from activities that accept plain-text ACTION_SEND; an app installed
        // later is not noticed because the scan runs once.
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos){
                String packageName = resInfo.activityInfo.packageName;
                for (AppType at : appSupports.keySet()) {
                    AppSupport appSupport = appSupports.get(at);
                    // Matching uses contains, so a package whose name merely includes a known name
                    // also counts; each resolved activity marks at most one app type.
                    if (packageName.contains(appSupport.packageName)) {
                        appSupport.supported = true;
                        appSupports.put(at, appSupport);
                        break;
                    }
                }
            }
        }
        initialized = true;
    }

    private void startIntent(String link, String packageName, String chooserText, String optionalImageFile) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);

        if (optionalImageFile != null) {
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + optionalImageFile));
        } else {
            sendIntent.setType("text/plain");
        }
        // A package name sends straight to that app; without one, the user picks the target from a
        // chooser titled with chooserText.
        if (packageName != null) {  // start intent to specific app
            sendIntent.setPackage(packageName);
            mActivity.startActivity(sendIntent);
        } else {    // start chooser intent (android.intent.action.CHOOSER)
            Intent openInChooser = Intent.createChooser(sendIntent, chooserText);
            mActivity.startActivity(openInChooser);
        }
    }

    @Override
    public boolean supports(AppType app) {
        if (appSupports.containsKey(app)) {
            if (!initialized) {
                initializePackageSupport();
            }
            AppSupport appSupport = appSupports.get(app);
            return appSupport.supported;
        }
        return false;
    }

    @Override
    public void shareTo(AppType app, String link, String optionalImageFile) {
        if (appSupports.containsKey(app)) {
            if (!initialized) {
                initializePackageSupport();
            }
            // The intent targets the app's package even when supports would return false for it.
            AppSupport appSupport = appSupports.get(app);
            String packageName = appSupport.packageName;
            startIntent(link, packageName, null, optionalImageFile);
        }
    }

    @Override
    public void share(String link, String chooserText, String optionalImageFile) {
        startIntent(link, null, chooserText, optionalImageFile);
    }

    @Override
    public String getStoreLink() {
        return mStoreLink;
    }
}
