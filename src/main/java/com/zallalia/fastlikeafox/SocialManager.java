/*
 * Links the game to a platform games service through SocialSupport. The constructor registers one
 * listener, and every sign-in answer passes through signInAnswered, which gives it once to the
 * pending SignInListener and to the one-time onReady. On success, queued achievements are
 * unlocked. The cloud snapshot is then loaded and merged into the local boards before anything is
 * saved back, which mSnapshotMerged enforces. submitAndSave uploads the snapshot only when the
 * total score's hash differs from the one kept in preferences. signOut resets that hash and the
 * merge flag so the next account starts unmerged.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Preferences;
import com.zallalia.fastlikeafox.platform.SocialSupport;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The game's side of the games service: sign-in with the player's consent remembered, global
 * achievements (queued in the game state while signed out), leaderboards, and a cloud copy of the
 * score boards that is merged with the local ones on sign-in.
 * The service's ids are the plain names: an achievement is its GlobalAchievement name, the top
 * scores board is TOP_SCORES and a race board is RACE_<world ordinal>_<character>.
 */
public class SocialManager {
    public interface SignInListener {
        void signInCompleted(boolean succeeded);
    }

    private static final String TOP_SCORES_LEADERBOARD = "TOP_SCORES";
    /**
     * Preference key set true on every successful sign-in, including the automatic one, and false
     * on sign-out.
     */
    private static final String ACCEPTED_TO_SIGN_IN = "socialAcceptedToSignIn";
    /**
     * Preference key holding the hash of the total score last uploaded as a snapshot; it is
     * removed on sign-out so the next account gets a save after its own merge.
     */
    private static final String SAVED_TOTAL_SCORE = "socialSavedTotalScore";

    private final SocialSupport mSocialSupport;
    private final GameState mGameState;
    private final Preferences mPrefs;
    /**
     * Cleared by the first sign-in answer, so it runs at most once.
     */
    private Runnable mOnReady;
    /**
     * Only one request waits at a time: a second signIn before an answer replaces this, and the
     * first listener never hears back.
     */
    private SignInListener mSignInListener;
    /**
     * Stays false until the current sign-in's cloud copy has been merged; while false,
     * submitAndSave submits scores but never overwrites the snapshot.
     */
    private boolean mSnapshotMerged;

    /**
     * onReady runs on the render thread once the service has given its first sign-in answer (the
     * automatic one at start), so never inside this constructor.
     */
    public SocialManager(SocialSupport socialSupport, GameState gameState, GameAssetManager assetManager,
                         Runnable onReady) {
        mSocialSupport = socialSupport;
        mGameState = gameState;
        mPrefs = App.getPreferences();
        mOnReady = onReady;
        socialSupport.initialize(new SocialSupport.Listener() {
            @Override
            public void onSignInFailed() {
                signInAnswered(false);
            }

            @Override
            public void onSignInSucceeded() {
                mPrefs.putBoolean(ACCEPTED_TO_SIGN_IN, true);
                mPrefs.flush();
                // The queue is cleared and the game state saved only when there was something to
                // unlock.
                if (!mGameState.pendingAchievements.isEmpty()) {
                    for (GameState.GlobalAchievement achievement : mGameState.pendingAchievements) {
                        mSocialSupport.unlockAchievement(achievement.name());
                    }
                    mGameState.pendingAchievements.clear();
                    mGameState.save();
                }
                // Merge comes before setting the flag and calling submitAndSave, so the first
                // snapshot saved already holds the cloud's results.
                mSocialSupport.loadSnapshot(new SocialSupport.SnapshotListener() {
                    @Override
                    public void snapshotLoaded(byte[] data) {
                        mergeSnapshot(data);
                        mSnapshotMerged = true;
                        submitAndSave();
                    }

                    /** The cloud copy stays as it is: saving now could overwrite progress. */
                    @Override
                    public void snapshotNotLoaded() {
                    }
                });
                // Called once loadSnapshot returns; the listener does not wait for the merge,
                // which may finish later.
                signInAnswered(true);
            }
        });
    }

    /**
     * Called for every answer, but it reaches each listener and onReady only once because both
     * fields are cleared.
     */
    private void signInAnswered(boolean succeeded) {
        // Both are taken first: onReady may start a new sign-in with its own listener.
        SignInListener listener = mSignInListener;
        Runnable onReady = mOnReady;
        mSignInListener = null;
        mOnReady = null;
        if (listener != null) {
            listener.signInCompleted(succeeded);
        }
        if (onReady != null) {
            onReady.run();
        }
    }

    public boolean isSignedIn() {
        return mSocialSupport.isSignedIn();
    }

    /** True once the player has signed in, until they sign out. */
    public boolean hasAcceptedToSignIn() {
        // Defaults to false when the key has never been written.
        return mPrefs.getBoolean(ACCEPTED_TO_SIGN_IN, false);
    }

    /** The listener hears the answer on the render thread. */
    public void signIn(SignInListener listener) {
        // Overwrites any listener still waiting for an answer.
        mSignInListener = listener;
        mSocialSupport.signIn();
    }

    public void signOut(Runnable callback) {
        mPrefs.putBoolean(ACCEPTED_TO_SIGN_IN, false);
        // The next account's cloud copy is merged before anything is saved to it.
        mSnapshotMerged = false;
        mPrefs.remove(SAVED_TOTAL_SCORE);
        mPrefs.flush();
        // The callback is handed to the service unchanged; preferences are already reset before it
        // runs.
        mSocialSupport.signOut(callback);
    }

    public void showTopScores() {
        if (isSignedIn()) {
            // Submits first so the board shows the current total.
            submitAndSave();
            mSocialSupport.showLeaderboard(TOP_SCORES_LEADERBOARD);
        }
    }

    public void showAchievements() {
        if (isSignedIn()) {
            mSocialSupport.showAchievements();
        }
    }

    /** Submits the world's race result for the character (its last race level's board) first. */
    public void showRaceLeaderboard(World world, GameState.Character character) {
        if (isSignedIn()) {
            // For example, world.ordinal 3 and a character whose name() is X give "RACE_3_X".
            String leaderboardId = "RACE_" + world.ordinal + "_" + character.name();
            World.Race race = world.createRace();
            // If there is no race, no saved board or no result for the character, nothing is
            // submitted, but the board is still shown.
            ScoreBoard board = (race != null) ? ScoreBoard.load(race.getLastLevel().path, GameState.GameType.RACE) : null;
            ScoreBoard.Result result = (board != null) ? board.getRaceResult(character) : null;
            if (result != null) {
                mSocialSupport.submitScore(leaderboardId, board.totalScoreForResult(result));
            }
            mSocialSupport.showLeaderboard(leaderboardId);
        }
    }

    /** Unlocked at once when signed in; otherwise kept in the saved game state until sign-in. */
    public void unlockAchievement(GameState.GlobalAchievement achievement) {
        if (isSignedIn()) {
            mSocialSupport.unlockAchievement(achievement.name());
        } else if (mGameState.pendingAchievements.add(achievement)) {
            mGameState.save();
        }
    }

    /** "20_Snow_Valley" unlocks UNLOCK_SNOW_VALLEY; a world with no such achievement, nothing. */
    public void worldUnlocked(World world) {
        // Trace for "20_Snow_Valley": indexOf('_') is 2, substring(3) is "Snow_Valley", and
        // uppercasing gives "UNLOCK_SNOW_VALLEY". A path with no '_' keeps its whole text.
        // Locale.ROOT keeps the case mapping the same on every device locale.
        String name = "UNLOCK_" + world.path.substring(world.path.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        // Matching by name, unlike valueOf, does nothing when no achievement has that name instead
        // of throwing.
        for (GameState.GlobalAchievement achievement : GameState.GlobalAchievement.values()) {
            if (achievement.name().equals(name)) {
                unlockAchievement(achievement);
            }
        }
    }

    /**
     * Submits the total score to the top scores board. Once the cloud copy has been merged, and
     * when the total differs from the one last saved, also saves every score board as the
     * snapshot, with the points as its progress.
     */
    private void submitAndSave() {
        GameState.TotalScore total = mGameState.computeTotalScore();
        mSocialSupport.submitScore(TOP_SCORES_LEADERBOARD, total.points);
        // Same hash as the last upload means nothing changed since then, so no snapshot is
        // written.
        if (mSnapshotMerged && !total.hash().equals(mPrefs.getString(SAVED_TOTAL_SCORE, ""))) {
            mSocialSupport.saveSnapshot(snapshotData(), total.points);
            // Recorded only after saveSnapshot has been called, never for a skipped save.
            mPrefs.putString(SAVED_TOTAL_SCORE, total.hash());
            mPrefs.flush();
        }
    }

    /** One JSON object: each board's file path (as under local storage) to its contents. */
    private byte[] snapshotData() {
        StringWriter sw = new StringWriter();
        try {
            JsonWriter writer = new JsonWriter(sw);
            writer.beginObject();
            for (World.Level level : allLevels()) {
                // Only levels whose local board loads get a "scores.json" entry; a path "p" gives
                // "p/scores.json", which mergeSnapshot cuts back to "p".
                if (level.loadScoreboard()) {
                    writer.name(level.path + "/scores.json");
                    level.scoreBoard.saveToWriter(writer);
                }
                // Race boards are looked up for every level; levels without one add no entry.
                ScoreBoard raceBoard = ScoreBoard.load(level.path, GameState.GameType.RACE);
                if (raceBoard != null) {
                    writer.name(level.path + "/race.json");
                    raceBoard.saveToWriter(writer);
                }
            }
            writer.endObject();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Adds the cloud's results to the local boards of the known levels: mergeFrom for a level's
     * board, the race rules for a race board. A board that exists only in the cloud is copied.
     */
    private void mergeSnapshot(byte[] data) {
        // An empty byte array is ignored, so no local board changes.
        if (data.length == 0) {
            // a snapshot the service has just created
            return;
        }
        // Built once and reused for every entry in the snapshot.
        ArrayList<World.Level> levels = allLevels();
        try {
            JsonReader reader = new JsonReader(new StringReader(new String(data, StandardCharsets.UTF_8)));
            reader.beginObject();
            while (reader.hasNext()) {
                String file = reader.nextName();
                // Only the text before the last '/' is kept. mergeBoard chooses the race rules
                // from cloudBoard.scoreBoardGameType, which is NORMAL unless loadFromReader
                // changes it.
                String levelPath = file.substring(0, file.lastIndexOf('/'));
                ScoreBoard cloudBoard = new ScoreBoard(levelPath, 0, 0, 0, 0, GameState.GameType.NORMAL);
                // The board is read even when no known level matches, which keeps the reader
                // positioned at the next name.
                cloudBoard.loadFromReader(reader);
                // Entries for levels that are not in any of mGameState.worlds are read and then
                // dropped.
                for (World.Level level : levels) {
                    if (level.path.equals(levelPath)) {
                        mergeBoard(level, cloudBoard);
                    }
                }
            }
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void mergeBoard(World.Level level, ScoreBoard cloudBoard) {
        if (cloudBoard.scoreBoardGameType == GameState.GameType.RACE) {
            ScoreBoard localBoard = ScoreBoard.load(level.path, GameState.GameType.RACE);
            if (localBoard == null) {
                cloudBoard.save();
            } else {
                // Only the characters returned here take the cloud's results; an empty list leaves
                // the local race board unsaved.
                ArrayList<GameState.Character> characters = localBoard.getCharactersToMergeForRace(cloudBoard);
                if (!characters.isEmpty()) {
                    localBoard.replaceCharacterResultsForRace(cloudBoard, characters);
                    localBoard.save();
                }
            }
        } else if (!level.loadScoreboard()) {
            cloudBoard.save();
            level.scoreBoard = cloudBoard;
        } else if (level.scoreBoard.mergeFrom(cloudBoard)) {
            level.scoreBoard.save();
        }
    }

    private ArrayList<World.Level> allLevels() {
        // Levels are collected in world order and then in each world's level order.
        ArrayList<World.Level> levels = new ArrayList<World.Level>();
        for (World world : mGameState.worlds) {
            levels.addAll(world.levels);
        }
        return levels;
    }
}
