/*
 * Models a game world and its levels from paths whose leading numbers give ordinals, and builds
 * multi-level races from a fixed table for each world. A level's ordinal puts it in a band: below
 * 20 normal, 20 to 39 challenge, 40 to 59 hidden. The world answers unlock, completion and
 * achievement questions by lazily loading each level's normal-game scoreboard. A race is built by
 * createRace, started with startRace (whose initialize sums coins and target time and loads or
 * creates race scoreboards), given pending results and boards per level, and committed with
 * applyPendingResultsIfBetter or savePendingScoreboards. The world holds at most one current race
 * until endRace.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.HashMap;

public class World {

    public static final int CHALLENGE_LEVELS_START = 20;
    /**
     * Hidden levels take ordinals 40 to 59, since isHiddenLevel uses this start plus
     * CHALLENGE_LEVELS_START as its upper bound.
     */
    public static final int HIDDEN_LEVELS_START = 40;

    /**
     * A single level identified by its path; the ordinal is parsed once in the constructor and
     * decides the level's band.
     */
    public static class Level {
        public String name;
        public final String path;
        public final int ordinal;
        /**
         * Normal-game scoreboard, cached by loadScoreboard and null while none is stored.
         */
        public ScoreBoard scoreBoard;
        /**
         * Owning world; isFinalLevelInWorld returns false while this is null.
         */
        public World world;

        public Level(String path) {
            this.path = path;
            ordinal = parseOrdinal();
        }

        /**
         * True for any ordinal of 20 or more, so ordinal 45 is special and hidden but not a
         * challenge level.
         */
        public boolean isSpecialLevel() {
            return ordinal >= CHALLENGE_LEVELS_START;
        }

        public boolean isChallengeLevel() {
            return ordinal >= CHALLENGE_LEVELS_START && ordinal < HIDDEN_LEVELS_START;
        }

        public boolean isHiddenLevel() {
            return ordinal >= HIDDEN_LEVELS_START && ordinal < HIDDEN_LEVELS_START+CHALLENGE_LEVELS_START;
        }

        /**
         * Compares against the entry at normalLevelCount - 1, so it relies on the normal levels
         * being the first normalLevelCount entries of the world's list.
         */
        public boolean isFinalLevelInWorld() {
            return (world != null && !world.levels.isEmpty())
                   ? world.levels.get(world.normalLevelCount - 1).path.equals(path)
                   : false;
        }

        public boolean isFinalLevelInGame() {
            return isFinalLevelInGame(this.path);
        }

        public static boolean isFinalLevelInGame(String levelPath) {
            return levelPath.endsWith("/00_Final_Run");
        }

        /**
         * A null result from ScoreBoard.load leaves scoreBoard null, so the next call tries to
         * load again.
         */
        public boolean loadScoreboard() {
            if (scoreBoard == null) {
                scoreBoard = ScoreBoard.load(path, GameState.GameType.NORMAL);
            }
            return scoreBoard != null;
        }

        /**
         * Takes the number before the first underscore of the second path segment, e.g.
         * "10_Cloud_Temple/05_X" gives 5. Fewer than two segments, no underscore, or a leading
         * non-digit gives 0, which createRace's table matches like a real ordinal 0.
         */
        public int parseOrdinal() {
            int ret = 0;
            String[] p = path.split("/");
            if (p.length >= 2) {
                String[] s = p[1].split("_");
                if (s.length >= 2 && Character.isDigit(s[0].charAt(0))) {
                    ret = Integer.parseInt(s[0]);
                }
            }
            return ret;
        }
    }

    /**
     * One run through several levels of a world, holding per-run counters, totals computed once,
     * and per-level scoreboards and pending results. Level defines no equals or hashCode, so map
     * keys and isFirstLevel/isLastLevel compare by object identity.
     */
    public static class Race {

        public World world;
        /**
         * Zero means initialize has not yet summed totals; once nonzero, later initialize calls
         * keep the totals and target time.
         */
        public long targetTimeNs = 0;
        public ArrayList<Level> levels = new ArrayList<Level>();
        /**
         * One loaded game per race level; initialize reads coin items and target times from them.
         */
        public ArrayList<GameLoader.PendingGame> pendingGames = new ArrayList<>();

        /**
         * Race boards, loaded or created in initialize and cleared after a full save.
         */
        public HashMap<Level, ScoreBoard> scoreBoards = new HashMap<>();
        /**
         * Created on the first addPendingScoreboard and set back to null after a full save.
         */
        public HashMap<Level, ScoreBoard> pendingScoreBoards = null;
        public HashMap<Level, ScoreBoard.Result> pendingResults = null;

        public int pointsDiff;
        public int specialCoins;
        public int totalSpecialCoins;
        public int roosterCoins;
        public int totalRoosterCoins;
        public int coins;
        public int totalCoins;
        public long elapsedTime;
        public Vector2 startVelocity = new Vector2();
        public float startTargetRunSpeed;

        /**
         * Needs a non-empty levels list, since get(0) throws otherwise.
         */
        public boolean isFirstLevel(Level level) {
            return levels.get(0).equals(level);
        }
        public boolean isLastLevel(Level level) {
            return levels.get(levels.size()-1).equals(level);
        }
        /**
         * Resets per-run counters on every call, but counts items and builds the target time only
         * while targetTimeNs is 0, so restarting a race keeps those values.
         */
        public void initialize() {
            pointsDiff = 0;
            specialCoins = 0;
            roosterCoins = 0;
            coins = 0;
            elapsedTime = 0;
            startVelocity.setZero();
            startTargetRunSpeed = 0;
            if (targetTimeNs == 0) {
                totalCoins = 0;
                totalSpecialCoins = 0;
                totalRoosterCoins = 0;
                for (GameLoader.PendingGame pendingGame : pendingGames) {
                    for (int i=0; i<pendingGame.gameLevel.items.size(); i++) {
                        if (pendingGame.gameLevel.items.get(i).type == com.zallalia.fastlikeafox.Level.ItemType.COIN) {
                            totalCoins++;
                        } else if (pendingGame.gameLevel.items.get(i).type == com.zallalia.fastlikeafox.Level.ItemType.SPECIAL_COIN) {
                            totalSpecialCoins++;
                        } else if (pendingGame.gameLevel.items.get(i).type == com.zallalia.fastlikeafox.Level.ItemType.ROOSTER_COIN) {
                            totalRoosterCoins++;
                        }
                    }
                    // Three levels with 20 s targets give 63 s, that is 63,000,000,000 ns.
                    targetTimeNs += pendingGame.gameLevel.targetTimeNs + 1000000000L; // one extra second per level
                    // A level without a stored race board gets a new one built from the running
                    // totals, so the board of level k holds the coins and target time of levels 1
                    // to k, not only its own.
                    if (!loadScoreboard(pendingGame.gameLevel.worldLevel)) {
                        ScoreBoard newScoreBoard = new ScoreBoard(pendingGame.gameLevel.worldLevel.path, totalCoins, totalSpecialCoins, totalRoosterCoins, targetTimeNs, GameState.GameType.RACE);
                        scoreBoards.put(pendingGame.gameLevel.worldLevel, newScoreBoard);
                    }
                }
            }
        }
        public void addPendingResult(Level level, ScoreBoard.Result  result) {
            if (pendingResults == null) {
                pendingResults = new HashMap<>();
            }
            pendingResults.put(level, result);
        }
        /**
         * Needs the level's pending result, added first. Leaves pointsDiff unchanged when the
         * level has no scoreboard, and sets it to 0 when this character has no earlier race result.
         */
        public void setPointsDiff(Level level, GameState.Character character) {
            assert (pendingResults != null && pendingResults.containsKey(level));
            if (scoreBoards.containsKey(level)) {
                ScoreBoard levelScoreBoard = scoreBoards.get(level);
                ScoreBoard.Result currentResult = levelScoreBoard.getRaceResult(character);
                if (currentResult == null) {
                    pointsDiff = 0;
                } else {
                    // Positive when the new run beats the stored one, e.g. 1200 pending against
                    // 1000 stored gives 200.
                    pointsDiff = levelScoreBoard.totalScoreForResult(pendingResults.get(level))
                               - levelScoreBoard.totalScoreForResult(currentResult);
                }
            }
        }
        /**
         * Stores nothing and returns false for a level outside this race; a second call for the
         * same level replaces the first board.
         */
        public boolean addPendingScoreboard(ScoreBoard scoreBoard, Level level) {
            boolean ret;
            if (!levels.contains(level)) {
                ret = false;
            } else {
                if (pendingScoreBoards == null) {
                    pendingScoreBoards = new HashMap<>();
                }
                pendingScoreBoards.put(level, scoreBoard);
                ret = true;
            }
            return ret;
        }
        /**
         * All or nothing: saves only when every race level has a pending board, otherwise nothing
         * is saved and the pending boards stay.
         */
        public boolean savePendingScoreboards() {
            boolean ret = true;
            for (Level level : levels) {
                if (pendingScoreBoards == null || !pendingScoreBoards.containsKey(level)) {
                    ret = false;
                    break;
                }
            }
            if (ret) {
                // Got them all
                for (Level level : levels) {
                    pendingScoreBoards.get(level).save();
                }
                // Clearing forces the next loadScoreboard to read the saved boards back from
                // storage.
                scoreBoards.clear();
                pendingScoreBoards = null;
            }
            return ret;
        }
        /**
         * Returns true for an already cached level without reloading; a failed load leaves the
         * level uncached.
         */
        public boolean loadScoreboard(Level level) {
            boolean ret = true;
            if (!scoreBoards.containsKey(level)) {
                ScoreBoard scoreboard = ScoreBoard.load(level.path, GameState.GameType.RACE);
                if (scoreboard != null) {
                    scoreBoards.put(level, scoreboard);
                } else {
                    ret = false;
                }
            }
            return ret;
        }
        public Level getLastLevel() {
            return levels.get(levels.size() - 1);
        }
        /**
         * Decides from the last level's result alone: only a strictly higher total than the
         * character's stored race result replaces the results of every level. Needs pendingResults
         * created, and a cached board and pending result for each race level.
         */
        public boolean applyPendingResultsIfBetter() {
            boolean ret = false;
            Level lastLevel = getLastLevel();
            // Loading first puts the last level's board into scoreBoards for the lookups below.
            if (loadScoreboard(lastLevel) && pendingResults.containsKey(lastLevel)) {
                ScoreBoard.Result pendingResult = pendingResults.get(lastLevel);
                ScoreBoard scoreBoard = scoreBoards.get(lastLevel);    
                int oldPoints = scoreBoard.totalScoreForResult(scoreBoard.getRaceResult(pendingResult.character));
                int newPoints = scoreBoard.totalScoreForResult(pendingResult);            
                if (newPoints > oldPoints) {
                    for (Level level : levels) {
                        ScoreBoard _scoreBoard = scoreBoards.get(level);
                        _scoreBoard.replaceCharacterResult(pendingResults.get(level));
                    }
                    ret = true;
                }
            }
            return ret;
        }

    }

    /**
     * Keys are world paths with every slash removed; each array lists level ordinals in race
     * order.
     */
    private static final HashMap<String, int[]> sRaceLevelOrdinals = new HashMap<String, int[]>() {{
            put("10_Cloud_Temple", new int[]{1,2,3,5});
            put("20_Snow_Valley", new int[]{1,2,3,8,9});
            put("30_Gray_Mountains", new int[]{1,4,5,6,8});
            put("40_Lava_Caves", new int[]{0,1,3,5});
            put("50_Giant_Forest", new int[]{0,4,5,6,7});
            put("60_Sunset_City", new int[]{1,2,5,6,9});
            put("70_Underground", new int[]{0,2,4,5});
            put("80_Launch_Complex", new int[]{1,2,4,8,9});
            put("90_Space", new int[]{1,3,5,7,9});
            put("110_Final_Run", new int[]{0});
    }};

    public final String path;
    public final int ordinal;
    public ArrayList<Level> levels = new ArrayList<Level>();
    public int normalLevelCount = 0;
    public boolean isHidden;
    public Level islandLevel;
    public Level coverLevel;
    public String name;

    /**
     * Set by startRace, dropped by endRace; null while no race runs.
     */
    private Race mCurrentRace;

    public World(String path) {
        this.path = path;
        ordinal = parseOrdinal();
    }
        
    /**
     * E.g. "20_Snow_Valley" gives 20; a path without an underscore or not starting with a digit
     * gives 0.
     */
    public int parseOrdinal() {
        int ret = 0;
        String[] s = path.split("_");
        if (s.length >= 2 && Character.isDigit(s[0].charAt(0))) {
            ret = Integer.parseInt(s[0]);
        }
        return ret;
    }    
    
    public boolean isTutorial() {
        return path.endsWith("_Tutorial");
    }
    
    /**
     * Done when the last normal level has a stored normal-game scoreboard; false for a world with
     * no levels.
     */
    public boolean hasBeenCompleted() {
        return !levels.isEmpty() ? levels.get(normalLevelCount-1).loadScoreboard() : false;
    }
        
    /**
     * Ordinal 40 with 10 normal levels gives 12; ordinal 30 with 10 gives 10.
     */
    public int getChallengeLevelUnlockLimit() {
        return ordinal <= 30 ? normalLevelCount : normalLevelCount + 2;
    }    

    /**
     * Integer division, so 9 normal levels give 4.
     */
    public int getRaceUnlockLimit() {
        return normalLevelCount/2;
    }    

    public boolean blackDiamondFound() {
        boolean ret = false;
        // Loads boards as it goes and stops at the first match, leaving later levels unloaded.
        for (Level level : levels) {
            level.loadScoreboard();
            // Only a normal level's black diamond counts: it is the one that opens the hidden level.
            if (level.scoreBoard != null && !level.isSpecialLevel() &&
                level.scoreBoard.blackDiamondCollected())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }
        
    /**
     * On challenge levels only GOLDEN_FOX achievements count, and only when FOX or GOLDEN_FOX is
     * asked; other levels count the asked character's own. Levels without a stored board add
     * nothing.
     */
    public int getCollectedAchievementsForCharacter(GameState.Character character) {
        int ret = 0;
        for (Level level : levels) {
            level.loadScoreboard();
            if (level.scoreBoard != null) {
                if (level.isChallengeLevel()) {
                    if (character == GameState.Character.GOLDEN_FOX || character == GameState.Character.FOX) {
                        ret += level.scoreBoard.achievementCount(GameState.Character.GOLDEN_FOX);
                    }
                } else {
                    ret += level.scoreBoard.achievementCount(character);
                }
            }
        }
        return ret;
    }
        
    /**
     * Counts levels below ordinal 20 whose board loads and has results for the character.
     */
    public int normalLevelsUnlockedCount(GameState.Character character) {
        int ret = 0;
        for (Level level : levels) {
            if (level.ordinal < CHALLENGE_LEVELS_START) {
                if (level.loadScoreboard() && level.scoreBoard.hasResultsForCharacter(character)) {
                    ret++;
                }
            }
        }
        return ret;
    }

    public int hiddenLevelsCount() {
        int count=0;
        for (Level level : levels) {
            if (level.isHiddenLevel()) {
                count++;
            }            
        }
        return count;
    }

    /**
     * With 10 levels, 8 normal and 1 hidden, a fox character can reach 30 and others 27.
     */
    public int getAvailableAchievementAmountForCharacter(GameState.Character character) {
        return (character == GameState.Character.GOLDEN_FOX || character == GameState.Character.FOX)
            ? levels.size() * 3 /* Fox characters can earn achievements on every level */
            : (normalLevelCount + hiddenLevelsCount()) * 3; /* Others only on normal and hidden levels */
    }
    
    /**
     * Walks the table's ordinals in order and adds every world level with each one, so race order
     * follows the table. Returns null without a table entry or when no listed level exists.
     */
    public Race createRace() {
        Race ret = null;
        String path = this.path.replace("/", "");
        int[] levelOrdinals = sRaceLevelOrdinals.get(path);
        if (levelOrdinals != null) {
            ret = new Race();
            ret.world = this;
            for (int i = 0; i < levelOrdinals.length; i++) {
                int ordinal = levelOrdinals[i];
                for (int j = 0; j < levels.size(); j++) {
                    if (levels.get(j).ordinal == ordinal) {
                        ret.levels.add(levels.get(j));
                    }
                }
            }
            if (ret.levels.size() == 0) {
                ret = null;
            }
        }
        return ret;
    }    
    /**
     * Initialize runs on every start, but totals are computed only on the race's first start.
     */
    public void startRace(Race race) {
        mCurrentRace = race;
        mCurrentRace.initialize();
    }

    public void endRace() {
        mCurrentRace = null;
    }

    public Race getCurrentRace() {
        return mCurrentRace;
        
    }

}
