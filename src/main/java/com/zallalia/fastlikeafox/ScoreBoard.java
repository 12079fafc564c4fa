/*
 * Keeps the run results for one level, one list shared by every character, and decides which new
 * runs are worth keeping. It also turns results into achievements, scores and per-run score gains.
 * addResult rejects runs that are exact repeats or beaten everywhere, and marks older runs that
 * the new one matches or beats in redundantResults; those are only dropped from mResults when
 * save() runs. save() and load() move the board to and from an encoded JSON file in local storage,
 * using race.json for race boards and scores.json otherwise. Shadow recordings go to separate
 * files whose names are built from each result's numbers. Race boards are read through the first
 * result stored per character, while other boards use the fastest or per-field best run.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScoreBoard {
    /**
     * One finished run by one character; elapsedTime is in nanoseconds, as its comparisons with
     * targetTimeNs and the division by 1e9 in dumpResult show, and recording is only held in
     * memory.
     */
    public static class Result {
        public GameState.Character character;
        public int coins;
        public int specialCoins;
        public int roosterCoins;
        public int hiddenCoins;
        public long elapsedTime;
        public ShadowRecording recording;

        /**
         * Long.MAX_VALUE stands for "no time recorded"; getFastestResult skips such results, and
         * loadResult starts from this value, so a stored result without elapsedTime keeps it.
         */
        public Result() {
            elapsedTime = Long.MAX_VALUE;
            recording = null;
        }

        /**
         * Compares only the five numeric fields, not character or recording, so callers must match
         * characters themselves, as addResult does.
         */
        public boolean equalsIgnoringRecording(Result r) {
            if (r == null) {
                return false;
            }
            return (coins == r.coins) &&
                (specialCoins == r.specialCoins) &&
                (roosterCoins == r.roosterCoins) &&
                (hiddenCoins == r.hiddenCoins) &&
                (elapsedTime == r.elapsedTime);
        }
    }

    /**
     * Labels for the entries of computeScoreImprovements; rooster-coin gains are reported under
     * SPECIAL_COIN_COMPONENT as well.
     */
    public enum ScoreComponent {
        COIN_COMPONENT,
        COIN_ACHIEVEMENT_COMPONENT,
        SPECIAL_COIN_COMPONENT,
        SPECIAL_COIN_ACHIEVEMENT_COMPONENT,
        TIME_COMPONENT,
        TIME_ACHIEVEMENT_COMPONENT,
    };

    /**
     * One line of the score breakdown: which component improved and how many points it is worth.
     */
    public static class ScoreImprovement {
        public ScoreComponent component;
        public int scoreAmount;

        public ScoreImprovement(ScoreComponent component, int scoreAmount) {
            this.component = component;
            this.scoreAmount = scoreAmount;
        }
    }

    /**
     * The three per-character goals tested by resultHasAchievement; a character has one as soon as
     * any stored result meets it.
     */
    public enum Achievement {
        COLLECTED_ALL_COINS,
        COLLECTED_ALL_SPECIAL_COINS,
        BEAT_TARGET_TIME,
    };

    /**
     * Coin values are per item; in race boards the coin, special-coin and rooster-coin values are
     * multiplied by RACE_MULTIPLIER, e.g. 5 coins and 1 special coin give 5*10*10 + 1*100*10 =
     * 1500.
     */
    private static final int COIN_SCORE = 10;
    private static final int ACHIEVEMENT_SCORE = 100;
    private static final int SPECIAL_COIN_SCORE = 100;
    private static final int ROOSTER_COIN_SCORE = 100;
    private static final int GOLDEN_FOX_ACHIEVEMENT_SCORE = 1000;
    private static final int RACE_MULTIPLIER = 10;

    public String levelPath;
    public int totalCoins;
    public int totalSpecialCoins;
    public int totalRoosterCoins;
    public long targetTimeNs;
    public GameState.GameType scoreBoardGameType = GameState.GameType.NORMAL;
    /**
     * Older results that a later added result matched or beat in every field; addResult collects
     * them and save() removes them before writing.
     */
    private ArrayList<Result> redundantResults = new ArrayList<Result>();
    private ArrayList<Result> mResults = new ArrayList<Result>();

    /**
     * Only used by load(), which then fills every field from the JSON and the given level path.
     */
    private ScoreBoard() {
    }

    public ScoreBoard(String _levelPath,
                      int _totalCoins,
                      int _totalSpecialCoins,
                      int _totalRoosterCoins,
                      long targetTime, 
                      GameState.GameType scoreBoardGameType) {
        levelPath = _levelPath;
        totalCoins = _totalCoins;
        totalSpecialCoins = _totalSpecialCoins;
        totalRoosterCoins = _totalRoosterCoins;
        this.scoreBoardGameType = scoreBoardGameType;
        targetTimeNs = targetTime;
    }

    /**
     * The copy gets its own list, but the Result objects in it are shared, so setting a recording
     * on one is seen through both boards; redundantResults is not copied.
     */
    public ScoreBoard copy() {
        ScoreBoard s = new ScoreBoard(levelPath, totalCoins, totalSpecialCoins, totalRoosterCoins, targetTimeNs, scoreBoardGameType);
        for (Result result : mResults) {
            s.mResults.add(result);
        }
        return s;
    }

    /**
     * Removal uses identity. The new result is appended before the old ones are removed, so if the
     * same object is already in the list, remove drops its earlier entry and the appended one
     * stays.
     */
    public void replaceCharacterResult(Result result) {
        ArrayList<Result> resultsToRemove = new ArrayList<Result>();
        for (Result existingResult : mResults) {
            if (existingResult.character.equals(result.character)) {
                resultsToRemove.add(existingResult);
            }
        }
        mResults.add(result);
        removeResultsInArray(resultsToRemove);
    }

    /**
     * The new run is kept when there is no earlier run for its character, or when it beats at
     * least one earlier run in at least one field. For example, with runs (60 s, 10 coins) and (80
     * s, 20 coins), a run of (70 s, 15 coins) is faster than the second and is kept. Returns
     * whether it was added; achievements are only unlocked when a social manager is given.
     */
    public boolean addResult(Result result, SocialManager socialManager) {
        dump("Existing results");
        dumpResult(result, "New result");
        boolean foundResultToCompareTo = false;
        boolean newResultIsBetter = false;
        for (Result existingResult : mResults) {
            if (existingResult.character != result.character) {
                continue;
            }

            // An exact repeat is rejected before any dominance check. The check does not compare
            // character, which is why characters are matched first.
            if (result.equalsIgnoringRecording(existingResult)) {
                return false;
            }

            foundResultToCompareTo = true;

            if (result.elapsedTime < existingResult.elapsedTime) {
                newResultIsBetter = true;
            }
            if (result.coins > existingResult.coins) {
                newResultIsBetter = true;
            }
            if (result.specialCoins > existingResult.specialCoins) {
                newResultIsBetter = true;
            }
            if (result.roosterCoins > existingResult.roosterCoins) {
                newResultIsBetter = true;
            }
            if (result.hiddenCoins > existingResult.hiddenCoins) {
                newResultIsBetter = true;
            }

            // Every field of the existing run is matched or beaten; exact equality already
            // returned above, so at least one field is strictly better and the new run will be
            // added.
            if (existingResult.elapsedTime >= result.elapsedTime &&
                existingResult.coins <= result.coins &&
                existingResult.specialCoins <= result.specialCoins &&
                existingResult.roosterCoins <= result.roosterCoins &&
                existingResult.hiddenCoins <= result.hiddenCoins) {
                redundantResults.add(existingResult);
            }
        }
        boolean didAddResult = false;
        if (foundResultToCompareTo && !newResultIsBetter) {
            Gdx.app.debug("ScoreBoard", "Discarding new result");
        } else {
            mResults.add(result);
            dump("Final results");
            didAddResult = true;
            if (socialManager != null) {
                if (World.Level.isFinalLevelInGame(levelPath)) {
                    socialManager.unlockAchievement(GameState.GlobalAchievement.FINISH_FINAL_RUN);
                }
                // 900000000000 ns is 900 seconds.
                if (result.elapsedTime < 900000000000l) {
                    socialManager.unlockAchievement(GameState.GlobalAchievement.FAST_LIKE_A_FOX);
                }
                if (result.coins == 0) {
                    socialManager.unlockAchievement(GameState.GlobalAchievement.NO_COINS);
                }
            }
        }
        return didAddResult;
    }

    /**
     * Logs the time in seconds by dividing nanoseconds by 1e9.
     */
    private void dumpResult(Result result, String heading) {
        Gdx.app.debug("ScoreBoard",
                      heading + ": " +
                      "character: " + result.character.toString() +
                      ", coins: " + result.coins +
                      ", specialCoins: " + result.specialCoins +
                      ", roosterCoins: " + result.roosterCoins +
                      ", hiddenCoins: " + result.hiddenCoins +
                      ", elapsedTime: " + result.elapsedTime / 1e9f);
    }

    private void dump(String title) {
        Gdx.app.log("ScoreBoard", "-------- " + title);
        for (Result result : mResults) {
            dumpResult(result, "Result");
        }
    }

    /**
     * Counts from 0 to 3, one for each Achievement the character holds through any stored result.
     */
    public int achievementCount(GameState.Character character) {
        int result = 0;
        for (Achievement a : Achievement.values()) {
            if (hasAchievement(character, a)) {
                ++result;
            }
        }
        return result;
    }

    /**
     * True if any result of any character found a hidden coin.
     */
    public boolean blackDiamondCollected() {
        for (Result result : mResults) {
            if (result.hiddenCoins > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAchievement(GameState.Character character, Achievement achievement) {
        return (resultForAchievement(character, achievement) != null);
    }

    public boolean hasResults() {
        return mResults.size() > 0;
    }

    public boolean hasResultsForCharacter(GameState.Character character) {
        for (Result result : mResults) {
            if (result.character == character) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as achievementCount, but returns which achievements are held rather than how many.
     */
    public Set<Achievement> allAchievements(GameState.Character character) {
        Set<Achievement> result = new HashSet<Achievement>();
        for (Achievement a : Achievement.values()) {
            if (hasAchievement(character, a)) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Special coins are counted as specialCoins for FOX and GOLDEN_FOX and as roosterCoins for
     * ROOSTER; any other character can never get COLLECTED_ALL_SPECIAL_COINS. The target time
     * counts as beaten when the run equals it. Results of other characters always give false.
     */
    public boolean resultHasAchievement(GameState.Character character,
                                        Achievement achievement,
                                        Result result) {
        if (result.character == character) {
            if (achievement == Achievement.COLLECTED_ALL_COINS && result.coins >= totalCoins) {
                return true;
            } else if (achievement == Achievement.COLLECTED_ALL_SPECIAL_COINS) {
                if (character == GameState.Character.FOX ||
                    character == GameState.Character.GOLDEN_FOX) {
                    if (result.specialCoins >= totalSpecialCoins) {
                        return true;
                    }
                } else if (character == GameState.Character.ROOSTER) {
                    if (result.roosterCoins >= totalRoosterCoins) {
                        return true;
                    }
                }
            } else if (achievement == Achievement.BEAT_TARGET_TIME &&
                       result.elapsedTime <= targetTimeNs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first qualifying result in list order, or null if none does.
     */
    public Result resultForAchievement(GameState.Character character, Achievement achievement) {
        for (Result result : mResults) {
            if (resultHasAchievement(character, achievement, result)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Ties keep the earlier result, because only a strictly smaller time replaces the current
     * pick.
     */
    public Result getFastestResult(GameState.Character character) {
        Result fastestResult = null;
        for (Result result : mResults) {
            if (result.character == character && result.elapsedTime != Long.MAX_VALUE) {
                if (fastestResult == null) {
                    fastestResult = result;
                } else if (result.elapsedTime < fastestResult.elapsedTime) {
                    fastestResult = result;
                }
            }
        }
        return fastestResult;
    }

    /**
     * As getFastestResult, but only runs whose coin count reaches totalCoins qualify.
     */
    public Result getFastestResultWithAllCoins(GameState.Character character) {
        Result fastestResult = null;
        for (Result result : mResults) {
            if (result.character == character &&
                result.elapsedTime != Long.MAX_VALUE &&
                result.coins >= totalCoins) {
                if (fastestResult == null) {
                    fastestResult = result;
                } else if (result.elapsedTime < fastestResult.elapsedTime) {
                    fastestResult = result;
                }
            }
        }
        return fastestResult;
    }

    /**
     * levelPath and the recordings are not written; load() sets the path from its argument. The
     * key names must stay in step with loadFromReader and loadResult.
     */
    public void saveToWriter(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("totalCoins");
        writer.value(totalCoins);
        writer.name("totalSpecialCoins");
        writer.value(totalSpecialCoins);
        writer.name("totalRoosterCoins");
        writer.value(totalRoosterCoins);
        writer.name("targetTime");
        writer.value(targetTimeNs);
        writer.name("scoreBoardGameType");
        writer.value(scoreBoardGameType.toString());
        writer.name("results");
        writer.beginArray();
        for (Result result : mResults) {
            saveResult(writer, result);
        }
        writer.endArray();
        writer.endObject();
    }

    private void saveResult(JsonWriter writer, Result result) throws IOException {
        writer.beginObject();
        writer.name("character");
        writer.value(result.character.toString());
        writer.name("coins");
        writer.value(result.coins);
        writer.name("specialCoins");
        writer.value(result.specialCoins);
        writer.name("roosterCoins");
        writer.value(result.roosterCoins);
        writer.name("hiddenCoins");
        writer.value(result.hiddenCoins);
        writer.name("elapsedTime");
        writer.value(result.elapsedTime);
        writer.endObject();
    }

    /**
     * Unknown keys are skipped and missing keys keep their current values; an unknown game type
     * string falls back to NORMAL. Loaded results are appended to mResults.
     */
    public void loadFromReader(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("totalCoins")) {
                totalCoins = reader.nextInt();
            } else if (name.equals("totalSpecialCoins")) {
                totalSpecialCoins = reader.nextInt();
            } else if (name.equals("totalRoosterCoins")) {
                totalRoosterCoins = reader.nextInt();
            } else if (name.equals("targetTime")) {
                targetTimeNs = reader.nextLong();
            } else if (name.equals("scoreBoardGameType")) {
                try {
                    scoreBoardGameType = GameState.GameType.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    scoreBoardGameType = GameState.GameType.NORMAL;
                }
            } else if (name.equals("results")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Result result = loadResult(reader);
                    if (result != null) {
                        mResults.add(result);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Once the character name fails to parse, every later value is still skipped, so the whole
     * object is read and the reader stays aligned for the next array element; the caller then
     * drops the null.
     */
    private Result loadResult(JsonReader reader) throws IOException {
        Result result = new Result();
        boolean success = true;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!success) {
                reader.skipValue();
            } else if (name.equals("character")) {
                try {
                    result.character = GameState.Character.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else if (name.equals("coins")) {
                result.coins = reader.nextInt();
            } else if (name.equals("specialCoins")) {
                result.specialCoins = reader.nextInt();
            } else if (name.equals("roosterCoins")) {
                result.roosterCoins = reader.nextInt();
            } else if (name.equals("hiddenCoins")) {
                result.hiddenCoins = reader.nextInt();
            } else if (name.equals("elapsedTime")) {
                result.elapsedTime = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return success ? result : null;
    }

    /**
     * Names the file by character ordinal and the run's numbers, e.g. level "L", ordinal 0, 12
     * coins, 1 special, 0 rooster, time 5000 gives "L/shadow_c0c12s1r0t5000.json". Race boards add
     * an "r" before ".json". Reordering the Character enum changes these names.
     */
    private String shadowRecordingPathForResult(Result result) {
        return levelPath + "/shadow_c" +
            result.character.ordinal() +
            "c" + result.coins +
            "s" + result.specialCoins +
            "r" + result.roosterCoins +
            "t" + result.elapsedTime +
            ((scoreBoardGameType == GameState.GameType.RACE) ? "r" : "") +
            ".json";
    }

    /**
     * Each call removes at most one entry per listed object, matched by identity since Result
     * keeps Object.equals.
     */
    private void removeResultsInArray(ArrayList<Result> resultsToRemove) {
        for (Result result : resultsToRemove) {
            mResults.remove(result);
        }
    }

    public void save() {
        // If this is the HTML5 platform, we can't save anything.
        if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
            return;
        }
        
        // Dominated results are dropped first so they are neither written to the score file nor
        // given a recording file below.
        removeResultsInArray(redundantResults);
        try {
            StringWriter sw = new StringWriter();
            JsonWriter writer = new JsonWriter(sw);
            saveToWriter(writer);
            writer.flush();
            
            FileHandle scoreFile = Gdx.files.local(levelPath +
                                                   ((scoreBoardGameType == GameState.GameType.RACE) ?
                                                    "/race.json" : "/scores.json"));
            // write(false) replaces the file instead of appending to it.
            OutputStream out = scoreFile.write(false);
            // The JSON text is passed through LolCrypto.encode, and load() undoes it with
            // LolCrypto.decode, so both must stay paired.
            byte[] d = LolCrypto.encode(sw.toString());
            out.write(d);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A recording is only written when its file does not exist yet; since the name encodes the
        // run's numbers, an existing file already belongs to an identical run.
        for (Result result : mResults) {
            if (result.recording != null) {
                String path = shadowRecordingPathForResult(result);
                FileHandle file = Gdx.files.absolute(path);
                if (!file.exists()) {
                    result.recording.save(path);
                }
            }
        }
    }

    /**
     * Returns the characters whose results on the other board score higher than at least one of
     * ours, or for which we have no result; if the other board holds several results for a
     * character, the character can be listed more than once. Boards with different totals or
     * target time give an empty list.
     */
    public ArrayList<GameState.Character> getCharactersToMergeForRace(ScoreBoard otherBoard) {
        ArrayList<GameState.Character> mergeCharacters = new ArrayList<GameState.Character>();
        if (otherBoard.totalCoins != totalCoins ||
            otherBoard.totalSpecialCoins != totalSpecialCoins ||
            otherBoard.totalRoosterCoins != totalRoosterCoins ||
            otherBoard.targetTimeNs != targetTimeNs) {
            // Don't attempt to merge score boards with different totals.
        } else {
            for (Result otherResult : otherBoard.mResults) {
                boolean foundOurResult = false;
                for (Result ourResult : mResults) {
                    if (otherResult.character.equals(ourResult.character)) {
                        foundOurResult = true;
                        // Both scores are computed with this board's game type and target time.
                        int theirTotalScore = totalScoreForResult(otherResult);
                        int ourTotalScore = totalScoreForResult(ourResult);
                        if (theirTotalScore > ourTotalScore) {
                            mergeCharacters.add(otherResult.character);
                        }
                    }
                }
                if (!foundOurResult) {
                    mergeCharacters.add(otherResult.character);
                }
            }
        }
        return mergeCharacters;
    }

    /**
     * Uses the list from getCharactersToMergeForRace; if the other board has several results for
     * one listed character, only the last one handled is left, because each replacement removes
     * the previous ones.
     */
    public void replaceCharacterResultsForRace(ScoreBoard otherBoard, ArrayList<GameState.Character> mergeCharacters) {
        for (Result otherResult : otherBoard.mResults) {
            if (mergeCharacters.contains(otherResult.character)) {
                replaceCharacterResult(otherResult);
            }
        }
    }

    /**
     * Each foreign result goes through addResult with no social manager, so merging never unlocks
     * achievements; it returns true if any result was added.
     */
    public boolean mergeFrom(ScoreBoard otherBoard) {
        if (otherBoard.totalCoins != totalCoins ||
            otherBoard.totalSpecialCoins != totalSpecialCoins ||
            otherBoard.totalRoosterCoins != totalRoosterCoins ||
            otherBoard.targetTimeNs != targetTimeNs) {
            // Don't attempt to merge score boards with different totals.
            return false;
        } else {
            boolean didModifyBoard = false;
            for (Result otherResult : otherBoard.mResults) {
                didModifyBoard |= addResult(otherResult, null);
            }
            return didModifyBoard;
        }
    }

    /**
     * Returns null on WebGL, when the file is missing, or when the bytes do not decode. The
     * argument only picks the file; the board's own game type comes from the stored JSON.
     */
    public static ScoreBoard load(String levelPath, GameState.GameType scoreBoardTypeToLoad) {
        // If this is the HTML5 platform, we can't load anything.
        if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
            return null;
        }
        
        ScoreBoard loadedScoreBoard = null;

        try {
            FileHandle scoreFile = Gdx.files.local(levelPath +
                                                   ((scoreBoardTypeToLoad == GameState.GameType.RACE) ? 
                                                    "/race.json" : "/scores.json"));
            if (!scoreFile.exists()) {
                return null;
            }
            byte[] d = scoreFile.readBytes();
            String unencoded = LolCrypto.decode(d);
            if (unencoded != null) {
                StringReader strm = new StringReader(unencoded);
                loadedScoreBoard = new ScoreBoard();
                JsonReader json = new JsonReader(strm);
                loadedScoreBoard.loadFromReader(json);
                // The path is not stored in the JSON, so it is set here from the argument.
                loadedScoreBoard.levelPath = levelPath;
                strm.close();
            } else {
                Gdx.app.debug("ScoreBoard", "Score board corrupted");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return loadedScoreBoard;
    }

    /**
     * Race boards use the first stored result for the character, other boards the fastest. The
     * loaded recording is cached on that result until unloadShadowRecordings clears it.
     */
    public ShadowRecording loadShadowRecording(GameState.Character character) {
        Result bestResult = null;
        if (scoreBoardGameType == GameState.GameType.RACE) {
            bestResult = getRaceResult(character);
        } else {
            bestResult = getFastestResult(character);
        }

        if (bestResult == null) {
            return null;
        } else {
            if (bestResult.recording != null) {
                return bestResult.recording;
            } else {
                bestResult.recording =
                    ShadowRecording.load(shadowRecordingPathForResult(bestResult));
                return bestResult.recording;
            }
        }
    }

    public void unloadShadowRecordings() {
        for (Result result : mResults) {
            result.recording = null;
        }
    }

    /**
     * Takes each field's best value separately, so the result can mix runs: (10 coins, 70 s) and
     * (15 coins, 90 s) give 15 coins in 70 s. hiddenCoins is not carried over, and with no runs
     * the fields stay at zero with time Long.MAX_VALUE.
     */
    public Result computeBestResult(GameState.Character character) {
        Result best = new Result();
        best.character = character;
        best.elapsedTime = Long.MAX_VALUE;
        for (Result result : mResults) {
            if (result.character == character) {
                best.coins = Math.max(best.coins, result.coins);
                best.specialCoins = Math.max(best.specialCoins, result.specialCoins);
                best.roosterCoins = Math.max(best.roosterCoins, result.roosterCoins);
                best.elapsedTime = Math.min(best.elapsedTime, result.elapsedTime);
            }
        }
        return best;
    }

    /**
     * Returns the first result stored for the character, which is the one a race board reads.
     */
    public Result getRaceResult(GameState.Character character) {
        for (Result result : mResults) {
            if (result.character == character) {
                return result;
            }
        }
        return null;
    }

    /**
     * Adds the per-field best score to the achievement bonus, e.g. a fox with all three
     * achievements gets 300 extra points.
     */
    public int computeTotalScoreForCharacter(GameState.Character char_) {
        Result best = computeBestResult(char_);
        Set<Achievement> achievements = allAchievements(char_);
        return totalScoreForResult(best) + pointsForAchievements(char_, achievements.size());
    }

    /**
     * Time points are only added within the target time and are not multiplied for races. For
     * example, on a normal board a fox with 12 coins and 1 special coin finishing in 58.5 s
     * against a 60 s target scores 120 + 100 + 1500 = 1720.
     */
    public int totalScoreForResult(Result result) {
        if (result == null) {
            return 0;
        } else {
            int raceMultiplier =
                scoreBoardGameType == GameState.GameType.RACE ? RACE_MULTIPLIER : 1;

            int totalScore =
                result.coins * COIN_SCORE * raceMultiplier +
                result.specialCoins * SPECIAL_COIN_SCORE * raceMultiplier +
                result.roosterCoins * ROOSTER_COIN_SCORE * raceMultiplier;
            if (result.elapsedTime <= targetTimeNs) {
                totalScore += pointsForTime(result.character, result.elapsedTime);
            }
            return totalScore;
        }
    }

    /**
     * Golden fox achievements are worth 1000 points each, all others 100.
     */
    private int pointsForAchievements(GameState.Character character, int achievementCount) {
        if (character == GameState.Character.GOLDEN_FOX) {
            return achievementCount * GOLDEN_FOX_ACHIEVEMENT_SCORE;
        } else {
            return achievementCount * ACHIEVEMENT_SCORE;
        }
    }

    // One point per millisecond under the target time (per 10 ms for the golden fox).
    private int pointsForTime(GameState.Character character, long runTime) {
        // A time of Long.MAX_VALUE, meaning no time, is above the target here and gives 0. For
        // example, 58.5 s against 60 s leaves 1.5e9 ns, which is 1500 points, or 150 for the
        // golden fox.
        if (runTime > targetTimeNs) {
            return 0;
        } else if (character == GameState.Character.GOLDEN_FOX) {
            return (int)((targetTimeNs - runTime) / 10000000L);
        } else {
            return (int)((targetTimeNs - runTime) / 1000000L);
        }
    }

    /**
     * Must be called before res is added, since gains are measured against the results already
     * stored. Race boards list fixed per-item values for coins and special coins and measure time
     * points against zero.
     */
    public List<ScoreImprovement> computeScoreImprovements(Result res) {
        List<ScoreImprovement> improvements = new ArrayList<ScoreImprovement>();

        int oldPointsForTime = 0;
        if (scoreBoardGameType == GameState.GameType.RACE) {
            improvements.add(new ScoreImprovement(ScoreComponent.COIN_COMPONENT,
                                                  COIN_SCORE * RACE_MULTIPLIER));
            improvements.add(new ScoreImprovement(ScoreComponent.SPECIAL_COIN_COMPONENT,
                                                  SPECIAL_COIN_SCORE * RACE_MULTIPLIER));
        } else {
            // With no earlier runs this has zero counts and time Long.MAX_VALUE, so every nonzero
            // count and any time within the target counts as a gain.
            Result oldBestResult = computeBestResult(res.character);
            if (oldBestResult.coins < res.coins) {
                improvements.add(new ScoreImprovement(ScoreComponent.COIN_COMPONENT,
                                                      COIN_SCORE));
            }
            if (oldBestResult.specialCoins < res.specialCoins) {
                improvements.add(new ScoreImprovement(ScoreComponent.SPECIAL_COIN_COMPONENT,
                                                      SPECIAL_COIN_SCORE));
            }
            if (oldBestResult.roosterCoins < res.roosterCoins) {
                improvements.add(new ScoreImprovement(ScoreComponent.SPECIAL_COIN_COMPONENT,
                                                      ROOSTER_COIN_SCORE));
            }
            for (Achievement achievement : Achievement.values()) {
                // Only achievements the character does not hold yet but this run earns are listed,
                // each at the single-achievement bonus.
                if (!hasAchievement(res.character, achievement) && resultHasAchievement(res.character, achievement, res)) {
                    switch (achievement) {
                    case COLLECTED_ALL_COINS:
                        improvements.add(new ScoreImprovement(ScoreComponent.COIN_ACHIEVEMENT_COMPONENT, pointsForAchievements(res.character, 1)));
                        break;
                    case COLLECTED_ALL_SPECIAL_COINS:
                        improvements.add(new ScoreImprovement(ScoreComponent.SPECIAL_COIN_ACHIEVEMENT_COMPONENT, pointsForAchievements(res.character, 1)));
                        break;
                    case BEAT_TARGET_TIME:
                        improvements.add(new ScoreImprovement(ScoreComponent.TIME_ACHIEVEMENT_COMPONENT, pointsForAchievements(res.character, 1)));
                        break;
                    }
                }
            }
            // computeBestResult sets the character to res.character, so the golden fox divisor
            // also applies to the old time.
            oldPointsForTime = pointsForTime(oldBestResult.character, oldBestResult.elapsedTime);
        }
        int newPointsForTime = pointsForTime(res.character, res.elapsedTime);
        // Only the difference is reported, e.g. an old best worth 1200 time points and a new run
        // worth 1500 add a TIME_COMPONENT entry of 300.
        if (newPointsForTime > oldPointsForTime) {
            improvements.add(new ScoreImprovement(ScoreComponent.TIME_COMPONENT,
                                                  newPointsForTime - oldPointsForTime));
        }
        return improvements;
    }
}
