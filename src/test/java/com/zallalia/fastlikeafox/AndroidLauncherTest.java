/*
 * Robolectric tests that start the Android launcher activity and check the Android platform layer
 * behind PlatformUtil. They cover the version and device flags, incoming view links turned into
 * the path launch parameter, share intents and the store link, the storage permission flow for
 * screenshots, a failed sign-in through SocialManager, an achievement saved to game state while
 * signed out, expansion files, and the live tuning uplink against a local WebSocket server. Every
 * test begins with start, which also clears preferences; runPosted stands in for the render loop
 * by draining posted runnables.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    /**
     * Shared text and image path for the share checks; the path appears in the intents as a file
     * URI.
     */
    private static final String LINK_TEXT = "My run http://sharing.example/play/20/3";
    private static final String SHOT = "/sdcard/result.png";

    /** Creates, starts and resumes the launcher, with the game's preferences empty. */
    static ActivityController<AndroidLauncher> start(Intent intent) {
        // setup() drives create, start and resume, so Gdx.app is the launcher once this returns.
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class, intent).setup();
        // Cleared after setup, so values the launcher stored while starting are gone too before
        // the test proceeds.
        App.getPreferences().clear();
        return controller;
    }

    /** Runs what was posted to the main thread and to the render thread, which has no loop here. */
    static void runPosted() {
        Array<Runnable> runnables = ((AndroidLauncher) Gdx.app).getRunnables();
        // Loops because a runnable may post more: the main looper is idled, the pending list is
        // copied and cleared before running, so new posts land in the emptied list and the next
        // pass picks them up until none remain.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Array<Runnable> posted = new Array<Runnable>(runnables);
            runnables.clear();
            for (Runnable runnable : posted) {
                runnable.run();
            }
        } while (runnables.size > 0);
    }

    @Test
    public void launcherRunsItsLifecycleOnTheAndroidPlatform() {
        // Declared before the launcher starts, so supportsTouch sees the touchscreen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        ActivityController<AndroidLauncher> controller = start(null);
        assertSame(controller.get(), Gdx.app);

        PlatformUtil platform = PlatformUtil.getInstance();
        // The launcher installs its own platform subclass, replacing the plain desktop one.
        assertTrue(platform instanceof AndroidPlatformUtil);
        assertEquals("1.0 (1)", platform.getAppVersion());
        assertTrue(platform.supportsTouch());
        assertFalse(platform.isTabletDevice());
        // Adding the large qualifier at run time flips the answer on the same object, so
        // isTabletDevice reads the configuration on each call.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(platform.isTabletDevice());

        // Walks the rest of the lifecycle to check that teardown finishes without throwing.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void sharedLinkOpensTheLauncherWithItsPath() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sharing.example/play/20/3"));
        // Checks that the manifest routes this view link to the launcher.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(AndroidLauncher.class.getName(), target.activityInfo.name);

        ActivityController<AndroidLauncher> controller = start(link);
        // Only the URI path is kept, under the key path; no other key such as level is taken from
        // it.
        assertEquals("/play/20/3", PlatformUtil.getInstance().getLaunchParameter("path"));
        assertNull(PlatformUtil.getInstance().getLaunchParameter("level"));

        // A second link while running arrives through onNewIntent and replaces the path; the https
        // form is accepted as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sharing.example/race/10/1")));
        assertEquals("/race/10/1", PlatformUtil.getInstance().getLaunchParameter("path"));
    }

    @Test
    public void sharingStartsTheAppOrTheChooserAndRatingOpensTheStorePage() {
        Intent sendText = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers one app as able to take plain-text sends, so supports is true for its type and
        // false for an unregistered one.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(sendText, whatsApp);
        ShadowActivity launcher = shadowOf(start(null).get());
        ShareSupport share = PlatformUtil.getInstance().getShareSupport();
        assertTrue(share.supports(ShareSupport.AppType.WHATSAPP));
        assertFalse(share.supports(ShareSupport.AppType.TWITTER));

        // Expected package per AppType, indexed by ordinal, so it must follow the enum's
        // declaration order.
        String[] packages = {"com.whatsapp", "com.facebook.katana", "com.facebook.orca", "com.twitter.android"};
        for (ShareSupport.AppType app : ShareSupport.AppType.values()) {
            share.shareTo(app, LINK_TEXT, SHOT);
            // Each shareTo starts exactly one activity; getNextStartedActivity consumes it, so the
            // next pass sees the next one.
            Intent sent = launcher.getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[app.ordinal()], sent.getPackage());
            assertEquals(LINK_TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
            // With an image, the type becomes image/png and the image goes in as a file URI
            // stream.
            assertEquals("image/png", sent.getType());
            assertEquals(Uri.parse("file://" + SHOT), sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }

        share.share(LINK_TEXT, "Share your result", SHOT);
        Intent chooser = launcher.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share your result", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent, which has no package, so any app may take it.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertNull(sent.getPackage());
        assertEquals(LINK_TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + SHOT), sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // as App.maybeShowRatingDialog opens it, with a browser there
        Uri storePage = Uri.parse("https://play.google.com/store/apps/details?id=com.zallalia.fastlikeafox");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        // Gives the store page a handler, so opening it can start an activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, storePage), browser);
        // getStoreLink must equal the store page URI above for the data check below to pass.
        assertTrue(Gdx.net.openURI(share.getStoreLink()));
        Intent store = launcher.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(storePage, store.getData());
    }

    /** The player's answer, delivered the way the system's permission dialog returns it. */
    private static void answerPermissionRequest(AndroidLauncher launcher, String[] permissions, int answer) {
        // Robolectric records the permission request as an activity started for result; delivering
        // a result for it drives the launcher's permission callback.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Both entries get the same answer because the request covers two permissions.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer, answer}));
    }

    @Test
    public void screenshotAsksForStorageAndGoesOnAfterTheAnswer() {
        AndroidLauncher launcher = start(null).get();
        final List<Boolean> answers = new ArrayList<Boolean>();
        PlatformUtil.ScreenshotPermissionsListener listener = new PlatformUtil.ScreenshotPermissionsListener() {
            @Override public void onPermission() { answers.add(true); }
            @Override public void onNoPermission() { answers.add(false); }
        };
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        PlatformUtil.getInstance().checkScreenshotPermissions(listener);
        // Without granted permissions the platform asks for write and then read storage, and
        // waits.
        assertArrayEquals(storage, shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        // No answer yet: the listener is called only once the dialog result comes back.
        assertTrue(answers.isEmpty());
        answerPermissionRequest(launcher, storage, PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.singletonList(false), answers);

        // After a denial, a new check asks again instead of remembering the refusal.
        PlatformUtil.getInstance().checkScreenshotPermissions(listener);
        answerPermissionRequest(launcher, storage, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(false, true), answers);

        // With the permissions granted in advance, the check answers at once, with no dialog to
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        PlatformUtil.getInstance().checkScreenshotPermissions(listener);
        assertEquals(List.of(false, true, true), answers);
    }

    @Test
    public void signingInFailsAndTheOptionsStaySignedOut() {
        start(null);
        final List<String> calls = new ArrayList<String>();
        SocialManager social = new SocialManager(PlatformUtil.getInstance().getSocialSupport(), GameState.createEmpty(), null,
                new Runnable() {
                    @Override public void run() { calls.add("ready"); }
                });
        // Construction alone reports nothing; readiness arrives through a posted runnable.
        assertTrue(calls.isEmpty());
        runPosted();
        assertEquals(List.of("ready"), calls);

        social.signIn(new SocialManager.SignInListener() {
            @Override public void signInCompleted(boolean succeeded) { calls.add("signed in " + succeeded); }
        });
        // Here the games service sign-in fails, and that failure also comes back through a post.
        runPosted();
        assertEquals(List.of("ready", "signed in false"), calls);
        // what OptionsMenu and the leaderboard buttons ask before they offer scores
        assertFalse(social.isSignedIn());
        // A failed attempt does not count as having accepted sign-in.
        assertFalse(social.hasAcceptedToSignIn());
    }

    @Test
    public void achievementEarnedWhileSignedOutIsKeptInTheSavedGameState() throws Exception {
        start(null);
        GameState state = GameState.createEmpty();
        SocialManager social = new SocialManager(PlatformUtil.getInstance().getSocialSupport(), state, null, null);
        // The fifth argument, 60 000 000 000, is 60 s in the nanosecond units that elapsedTime
        // uses.
        ScoreBoard board = new ScoreBoard("10_Cloud_Temple/01_Start", 10, 0, 0, 60000000000L, GameState.GameType.NORMAL);
        ScoreBoard.Result noCoins = new ScoreBoard.Result();
        noCoins.character = GameState.Character.FOX;
        noCoins.elapsedTime = 30000000000L;
        // addResult returns true when it accepts the result; with nobody signed in, earned
        // achievements are queued in the game state.
        assertTrue(board.addResult(noCoins, social));

        GameState saved = GameState.createEmpty();
        // A fresh state read back from local storage shows the pending achievements were written
        // to disk, not only kept in memory.
        saved.loadSettingsFromReader(new android.util.JsonReader(Gdx.files.local("game_state.json").reader()));
        // A finished run of 30 s with no coins is also fast like a fox.
        assertEquals(EnumSet.of(GameState.GlobalAchievement.FAST_LIKE_A_FOX, GameState.GlobalAchievement.NO_COINS),
                saved.pendingAchievements);
    }

    @Test
    public void expansionFilesKeepAndLoadTheMainAndPatchFile() {
        start(null);
        // Files sit in the external storage expansion folder, named kind.version.package.obb.
        FileHandle folder = Gdx.files.absolute(Environment.getExternalStorageDirectory() + "/Android/obb/com.zallalia.fastlikeafox");
        // Version 3 in the name must match mainVersion below, as the patch's 4 matches
        // patchVersion.
        FileHandle main = folder.child("main.3.com.zallalia.fastlikeafox.obb");
        FileHandle patch = folder.child("patch.4.com.zallalia.fastlikeafox.obb");
        main.writeString("main", false);
        patch.writeString("patch", false);
        final List<String> loaded = new ArrayList<String>();
        PlatformUtil.ExpansionFileListener listener = new PlatformUtil.ExpansionFileListener() {
            @Override public void onExpansionFilesLoaded(String mainPath, String patchPath) { loaded.add(mainPath + " " + patchPath); }
            @Override public void onExpansionFilesFailedToLoad() { loaded.add("failed"); }
            @Override public void onExpansionFileProgress(float fraction) {}
        };
        // Arguments are main version, main size, patch version, patch size; sizes 4 and 5 equal
        // the byte lengths of "main" and "patch", so the files on disk are accepted as they are.
        PlatformUtil.getInstance().prepareExpansionFiles(3, 4, 4, 5, listener);
        // The result reaches the listener through a post, hence runPosted.
        runPosted();
        assertEquals(List.of(main.path() + " " + patch.path()), loaded);
        assertTrue(patch.exists());

        // no expansion files any more: the old ones are removed
        PlatformUtil.getInstance().prepareExpansionFiles(0, 0, 0, 0, listener);
        assertEquals(List.of(main.path() + " " + patch.path(), "null null"), loaded);
        assertFalse(main.exists() || patch.exists());
    }

    /**
     * Skips frames until one mentions client.register; a 5 s wait with nothing arriving ends with
     * false.
     */
    private static boolean nextClientRegistration(BlockingQueue<String> frames) throws InterruptedException {
        String frame;
        do {
            frame = frames.poll(5, TimeUnit.SECONDS);
        } while ((frame != null) && !frame.contains("client.register"));
        return frame != null;
    }

    /** A tweakable whole number; the uplink finds it here through ShadowDexFile. */
    @Uplink.Tweakable(min = 0, max = 10)
    static int sLaps = 1;

    @Test
    public void uplinkSetsTweakablesAndConnectsAgainAfterTheServerDrops() throws Exception {
        AndroidLauncher launcher = start(null).get();
        final BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, read back with getPort.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            @Override public void onMessage(WebSocket conn, String message) { frames.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) {}
            @Override public void onStart() { frames.add("started"); }
        };
        server.start();
        // Waits for onStart, so the port is bound before the client is pointed at it.
        assertEquals("started", frames.poll(5, TimeUnit.SECONDS));
        // The uplink reads its server address from preferences, so this must be set before it is
        // created.
        App.getPreferences().putString("uplinkServer", "ws://127.0.0.1:" + server.getPort() + "/").flush();
        // The constructor is not public, so reflection creates it with the launcher as Context.
        Constructor<AndroidUplink> create = AndroidUplink.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        AndroidUplink uplink = create.newInstance(launcher);
        // A registration frame shows the client connected and announced itself.
        assertTrue(nextClientRegistration(frames));

        // Names the field as Class.field; 3 lies inside the annotated 0 to 10 range.
        server.broadcast("{\"op\":\"tweakable.changed\",\"name\":\"AndroidLauncherTest.sLaps\",\"value\":3}");
        // Polls up to 50 × 100 ms = 5 s, since the change arrives asynchronously.
        for (int i = 0; i < 50 && sLaps != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, sLaps);

        // the server drops the link: until the reconnect, due on the main thread, there is no client
        shadowOf(Looper.getMainLooper()).idle();
        for (WebSocket conn : server.getConnections()) {
            conn.close();
        }
        // The next scheduled time stays zero until something is queued; polling up to 5 s waits
        // for the close to be noticed.
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(100);
        }
        uplink.setCustomTweakable("Laps", "3");
        // Advancing the main looper by 1 s runs the delayed reconnect, after which a fresh
        // registration must arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean registeredAgain = nextClientRegistration(frames);
        // The server stops before the assert, so a failure does not leave it running.
        server.stop();
        assertTrue(registeredAgain);
    }
}
