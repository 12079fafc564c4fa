/*
 * Checks ScoreBoard on a headless libGDX backend: that a saved board loads back and a hand-edited
 * one does not, which results addResult keeps, and how results turn into points. Every board lives
 * under the WORLD folder, which setUp deletes, so a file saved by one test never reaches another.
 * One test passes its results through a SocialManager whose games service is a proxy that answers
 * false or null to every call, so it behaves as signed out.
 */
package com.zallalia.fastlikeafox;

import static com.zallalia.fastlikeafox.GameState.Character.FOX;
import static com.zallalia.fastlikeafox.GameState.Character.GOLDEN_FOX;
import static com.zallalia.fastlikeafox.GameState.Character.ROOSTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.platform.SocialSupport;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ScoreBoardTest {
    /**
     * Nanoseconds per second. Elapsed and target times are in nanoseconds, so 45 * SECOND is a 45
     * s run.
     */
    private static final long SECOND = 1000000000L;
    private static final String WORLD = "scoreboard-test";

    @Before
    public void setUp() {
        Headless.start();
        // Runs after Headless.start(), because the delete goes through Gdx.files.
        Gdx.files.local(WORLD).deleteDirectory();
    }

    /**
     * Fills only the four fields the tests vary; every other field keeps its default.
     */
    private static ScoreBoard.Result result(GameState.Character character, int coins, int specialCoins, long elapsedTime) {
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = character;
        result.coins = coins;
        result.specialCoins = specialCoins;
        result.elapsedTime = elapsedTime;
        return result;
    }

    @Test
    public void savedBoardLoadsBackAndTamperedOneIsRefused() {
        String path = WORLD + "/01_Start";
        ScoreBoard board = new ScoreBoard(path, 20, 1, 0, 60 * SECOND, GameState.GameType.NORMAL);
        board.addResult(result(FOX, 12, 1, 45 * SECOND), null);
        board.save();

        ScoreBoard loaded = ScoreBoard.load(path, GameState.GameType.NORMAL);
        assertNotNull(loaded);
        assertEquals(path, loaded.levelPath);
        assertEquals(60 * SECOND, loaded.targetTimeNs);
        assertEquals(12, loaded.getFastestResult(FOX).coins);
        assertEquals(45 * SECOND, loaded.getFastestResult(FOX).elapsedTime);

        FileHandle file = Gdx.files.local(path + "/scores.json");
        String saved = file.readString();
        assertTrue(saved.contains("\"coins\":12"));
        // Only the coin count changes, and that alone makes load refuse the file and give null
        // rather than a board with 19 coins.
        file.writeString(saved.replace("\"coins\":12", "\"coins\":19"), false);
        assertNull(ScoreBoard.load(path, GameState.GameType.NORMAL));
    }

    @Test
    public void addResultKeepsOnlyUndominatedResults() {
        String path = WORLD + "/02_Hill";
        ScoreBoard board = new ScoreBoard(path, 20, 1, 0, 60 * SECOND, GameState.GameType.NORMAL);
        assertTrue(board.addResult(result(FOX, 5, 0, 40 * SECOND), null));
        // A fox result is kept only when no kept result matches or beats it in every field. That
        // is why 10 coins at 50 s stays beside 5 coins at 40 s: neither beats the other.
        assertFalse("an exact repeat", board.addResult(result(FOX, 5, 0, 40 * SECOND), null));
        assertFalse("worse in every field", board.addResult(result(FOX, 4, 0, 50 * SECOND), null));
        assertTrue("more coins but slower", board.addResult(result(FOX, 10, 0, 50 * SECOND), null));
        assertTrue("another character", board.addResult(result(ROOSTER, 1, 0, 90 * SECOND), null));
        assertTrue("beats both fox results", board.addResult(result(FOX, 10, 1, 30 * SECOND), null));
        board.save();

        // The dominated fox results are gone, so the first fox result is the best one.
        ScoreBoard loaded = ScoreBoard.load(path, GameState.GameType.NORMAL);
        assertEquals(30 * SECOND, loaded.getRaceResult(FOX).elapsedTime);
        assertEquals(90 * SECOND, loaded.getRaceResult(ROOSTER).elapsedTime);
    }

    /**
     * Fast like a fox is unlocked by a finished run of less than fifteen minutes, while nobody is
     * signed in to the games service.
     */
    @Test
    public void onlyARunUnderFifteenMinutesIsFastLikeAFox() {
        // Every boolean method answers false and every other method gives null. The service is
        // therefore never signed in or initialized, and void calls do nothing.
        SocialSupport signedOut = (SocialSupport) Proxy.newProxyInstance(SocialSupport.class.getClassLoader(),
                new Class<?>[]{SocialSupport.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        GameState state = GameState.createEmpty();
        SocialManager social = new SocialManager(signedOut, state, null, null);
        ScoreBoard board = new ScoreBoard(WORLD + "/05_Fast", 20, 1, 0, 60 * SECOND, GameState.GameType.NORMAL);
        // Twenty minutes is over the fifteen-minute limit, so the result is kept but nothing is
        // queued.
        assertTrue(board.addResult(result(FOX, 5, 0, 20 * 60 * SECOND), social));
        assertFalse(state.pendingAchievements.contains(GameState.GlobalAchievement.FAST_LIKE_A_FOX));
        // A 40 s run qualifies, and with nobody signed in the achievement waits in
        // pendingAchievements.
        assertTrue(board.addResult(result(FOX, 5, 0, 40 * SECOND), social));
        assertTrue(state.pendingAchievements.contains(GameState.GlobalAchievement.FAST_LIKE_A_FOX));
        // Deletes the local game_state.json so later tests don't start from it.
        Gdx.files.local("game_state.json").delete();
    }

    @Test
    public void pointsCountCoinsAchievementsAndTimeUnderTarget() {
        ScoreBoard board = new ScoreBoard(WORLD + "/03_Points", 20, 1, 0, 60 * SECOND, GameState.GameType.NORMAL);
        // 45500000000 ns is 45.5 s, which is 14500 ms under the 60 s target.
        board.addResult(result(FOX, 20, 1, 45500000000L), null);
        // 20 coins x 10, 1 special coin x 100, 14500 ms under the target, 3 achievements x 100
        assertEquals(200 + 100 + 14500 + 300, board.computeTotalScoreForCharacter(FOX));
        // The golden fox earns a point per 10 ms and 1000 per achievement.
        board.addResult(result(GOLDEN_FOX, 20, 1, 45500000000L), null);
        // The same 14500 ms gives 1450 points at one point per 10 ms.
        assertEquals(200 + 100 + 1450 + 3000, board.computeTotalScoreForCharacter(GOLDEN_FOX));
        // A run over the target earns no time points.
        assertEquals(200 + 100, board.totalScoreForResult(result(FOX, 20, 1, 61 * SECOND)));

        ScoreBoard race = new ScoreBoard(WORLD + "/04_Race", 5, 1, 0, 60 * SECOND, GameState.GameType.RACE);
        // The race pays ten times the normal rates: 5 coins at 100 and one special coin at 1000.
        // It gives no time points, because 61 s is over the target.
        assertEquals(5 * 10 * 10 + 100 * 10, race.totalScoreForResult(result(FOX, 5, 1, 61 * SECOND)));
    }
}
