/*
 * Runs SocialManager against SignedInService, a fake games service whose sign-in succeeds at once.
 * It logs every show, submit, unlock and save as a string in calls, and it serves a snapshot that
 * the test sets. setUp gives the GameState one world, 10_Cloud_Temple, with the two normal levels
 * LEVEL and RACE_LEVEL, and the world-unlock and race-leaderboard ids come from that world. The
 * tests check the calls list and pendingAchievements before and after signIn.
 */
package com.zallalia.fastlikeafox;

import static com.zallalia.fastlikeafox.GameState.Character.FOX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonWriter;

import com.zallalia.fastlikeafox.platform.SocialSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** SocialManager's rules against a games service that signs in and keeps one snapshot. */
@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {
    private static final long SECOND = 1000000000L;
    private static final String LEVEL = "10_Cloud_Temple/01_Start";
    private static final String RACE_LEVEL = "10_Cloud_Temple/05_End";

    private static class SignedInService implements SocialSupport {
        Listener listener;
        boolean signedIn;
        byte[] snapshot;
        byte[] savedSnapshot;
        List<String> calls = new ArrayList<String>();

        @Override public boolean isInitialized() { return listener != null; }
        @Override public void initialize(Listener l) { listener = l; }
        /**
         * Calls the listener before returning, so whatever SocialManager does on sign-in has
         * finished when signIn returns. That lets the tests assert right after it.
         */
        @Override public void signIn() { signedIn = true; listener.onSignInSucceeded(); }
        /**
         * Runs the callback at once, which lets the sign-out test check it straight after the
         * call.
         */
        @Override public void signOut(Runnable callback) { signedIn = false; callback.run(); }
        @Override public boolean isSignedIn() { return signedIn; }
        @Override public void showLeaderboard(String id) { calls.add("show " + id); }
        @Override public void showAchievements() { calls.add("show achievements"); }
        @Override public void submitScore(String id, long score) { calls.add("submit " + id + " " + score); }
        @Override public void unlockAchievement(String id) { calls.add("unlock " + id); }
        /**
         * Answers synchronously; with no snapshot set it reports that none was loaded.
         */
        @Override public void loadSnapshot(SnapshotListener l) {
            if (snapshot == null) {
                l.snapshotNotLoaded();
            } else {
                l.snapshotLoaded(snapshot);
            }
        }
        /**
         * Keeps the bytes for the test to read and logs the progress value.
         */
        @Override public void saveSnapshot(byte[] data, long progress) { savedSnapshot = data; calls.add("save " + progress); }
    }

    private final SignedInService service = new SignedInService();
    private GameState state;
    private SocialManager social;

    @Before
    public void setUp() {
        AndroidLauncherTest.start(null);
        state = GameState.createEmpty();
        World world = new World("10_Cloud_Temple");
        for (String path : new String[]{LEVEL, RACE_LEVEL}) {
            World.Level level = new World.Level(path);
            level.world = world;
            world.levels.add(level);
        }
        // Set by hand, because the loop above does not count normal levels.
        world.normalLevelCount = 2;
        state.worlds.add(world);
        social = new SocialManager(service, state, null, null);
    }

    private static ScoreBoard board(String path, GameState.GameType type, int coins, long elapsedTime) {
        // Ten coins on the board and a 60 s target; the result has no special coins.
        ScoreBoard board = new ScoreBoard(path, 10, 0, 0, 60 * SECOND, type);
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = FOX;
        result.coins = coins;
        result.elapsedTime = elapsedTime;
        board.addResult(result, null);
        return board;
    }

    private static final SocialManager.SignInListener IGNORED = new SocialManager.SignInListener() {
        @Override public void signInCompleted(boolean succeeded) {}
    };

    @Test
    public void achievementsWaitForSignInAndThenGoStraightToTheService() {
        // Nobody is signed in yet, so both unlocks are only queued in pendingAchievements.
        social.unlockAchievement(GameState.GlobalAchievement.NO_COINS);
        social.worldUnlocked(state.worlds.get(0));
        // Unlocking 110_Final_Run queues nothing, which is why the count below is 2.
        social.worldUnlocked(new World("110_Final_Run"));
        assertEquals(2, state.pendingAchievements.size());
        assertTrue(service.calls.isEmpty());

        social.signIn(IGNORED);
        // Signing in flushes the queue to the service and empties it.
        assertTrue(service.calls.containsAll(List.of("unlock NO_COINS", "unlock UNLOCK_CLOUD_TEMPLE")));
        assertTrue(state.pendingAchievements.isEmpty());

        service.calls.clear();
        social.unlockAchievement(GameState.GlobalAchievement.FINISH_FINAL_RUN);
        // Once the player is signed in, an unlock goes straight to the service without being
        // queued.
        assertEquals(List.of("unlock FINISH_FINAL_RUN"), service.calls);
        assertTrue(state.pendingAchievements.isEmpty());
    }

    @Test
    public void consentLastsFromSignInToSignOutAndBoardsShowOnlyWhenSignedIn() {
        social.showTopScores();
        social.showAchievements();
        social.showRaceLeaderboard(state.worlds.get(0), FOX);
        assertTrue(service.calls.isEmpty());
        assertFalse(social.hasAcceptedToSignIn());

        final List<Boolean> answers = new ArrayList<Boolean>();
        social.signIn(new SocialManager.SignInListener() {
            @Override public void signInCompleted(boolean succeeded) { answers.add(succeeded); }
        });
        assertEquals(List.of(true), answers);
        assertTrue(social.hasAcceptedToSignIn());

        service.calls.clear();
        social.showAchievements();
        social.showRaceLeaderboard(state.worlds.get(0), FOX);
        // The race board id is built from the world's 10 and the character, giving RACE_10_FOX.
        assertEquals(List.of("show achievements", "show RACE_10_FOX"), service.calls);

        final List<String> signedOut = new ArrayList<String>();
        social.signOut(new Runnable() {
            @Override public void run() { signedOut.add("signed out"); }
        });
        assertEquals(List.of("signed out"), signedOut);
        assertFalse(social.hasAcceptedToSignIn());
    }

    @Test
    public void loadedSnapshotIsMergedIntoTheLocalBoardsAndSavedBack() throws Exception {
        // Local boards: LEVEL has 5 coins in 40 s, and RACE_LEVEL has only a race board with 2
        // coins in 50 s.
        board(LEVEL, GameState.GameType.NORMAL, 5, 40 * SECOND).save();
        board(RACE_LEVEL, GameState.GameType.RACE, 2, 50 * SECOND).save();
        // The cloud save is one JSON object whose keys are the boards' local file paths and whose
        // values are what saveToWriter writes.
        StringWriter cloud = new StringWriter();
        JsonWriter writer = new JsonWriter(cloud);
        writer.beginObject();
        writer.name(LEVEL + "/scores.json");
        // 10 coins in 50 s: every coin on the board, but slower than the local 40 s.
        board(LEVEL, GameState.GameType.NORMAL, 10, 50 * SECOND).saveToWriter(writer);
        writer.name(RACE_LEVEL + "/scores.json");
        // A normal board under RACE_LEVEL, where the local side has none. Normal boards go in
        // scores.json and race boards in race.json.
        board(RACE_LEVEL, GameState.GameType.NORMAL, 7, 45 * SECOND).saveToWriter(writer);
        writer.name(RACE_LEVEL + "/race.json");
        board(RACE_LEVEL, GameState.GameType.RACE, 9, 45 * SECOND).saveToWriter(writer);
        writer.name("99_Unknown/01_Level/scores.json");
        board("99_Unknown/01_Level", GameState.GameType.NORMAL, 1, 1).saveToWriter(writer);
        writer.endObject();
        writer.close();
        service.snapshot = cloud.toString().getBytes(StandardCharsets.UTF_8);

        // The snapshot is loaded and merged inside this call.
        social.signIn(IGNORED);

        // the local best time and the cloud's coins both stay
        ScoreBoard merged = ScoreBoard.load(LEVEL, GameState.GameType.NORMAL);
        assertEquals(40 * SECOND, merged.getFastestResult(FOX).elapsedTime);
        assertNotNull(merged.getFastestResultWithAllCoins(FOX));
        // Taken whole from the cloud, since there was no local normal board.
        assertEquals(7, ScoreBoard.load(RACE_LEVEL, GameState.GameType.NORMAL).getFastestResult(FOX).coins);
        // 9 coins in 45 s beats the local 2 coins in 50 s.
        assertEquals(9, ScoreBoard.load(RACE_LEVEL, GameState.GameType.RACE).getRaceResult(FOX).coins);
        // A level that is in none of the state's worlds gets no board written.
        assertNull(ScoreBoard.load("99_Unknown/01_Level", GameState.GameType.NORMAL));

        long points = state.computeTotalScore().points;
        // The merged total goes to the TOP_SCORES board and is also the snapshot's progress value.
        assertTrue(service.calls.contains("submit TOP_SCORES " + points));
        assertTrue(service.calls.contains("save " + points));
        String saved = new String(service.savedSnapshot, StandardCharsets.UTF_8);
        assertTrue(saved.contains(LEVEL + "/scores.json") && saved.contains(RACE_LEVEL + "/race.json"));

        // unchanged scores are not saved again
        service.calls.clear();
        // showTopScores submits the total again before showing the board. The log holding only
        // these two calls shows that no second save happened.
        social.showTopScores();
        assertEquals(List.of("submit TOP_SCORES " + points, "show TOP_SCORES"), service.calls);
    }
}
