package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Gdx;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import org.junit.Test;

import java.util.Collections;

public class GameStateTest {
    @Test
    public void sessionSurvivesSaveAndLoad() {
        Headless.start();
        Gdx.files.local("game_state.json").delete();
        Gdx.files.local("01_Forest/01_Start").mkdirs();
        Gdx.files.local("01_Forest/02_Hill").mkdirs();
        Gdx.files.local("02_Snow/01_Cold").mkdirs();

        GameState state = GameState.load(new GameAssetManager());
        assertEquals(2, state.worlds.size());
        state.gameType = GameState.GameType.RACE;
        state.character = GameState.Character.ROOSTER;
        state.currentWorld = state.worlds.get(0);
        state.currentLevel = state.worlds.get(0).levels.get(1);
        state.pendingAchievements.add(GameState.GlobalAchievement.NO_COINS);
        state.save();

        GameState loaded = GameState.load(new GameAssetManager());
        assertEquals(GameState.GameType.RACE, loaded.gameType);
        assertEquals(GameState.Character.ROOSTER, loaded.character);
        assertSame(loaded.worlds.get(0), loaded.currentWorld);
        assertEquals("01_Forest/02_Hill", loaded.currentLevel.path);
        assertSame(loaded.worlds.get(0), loaded.currentLevel.world);
        assertEquals(Collections.singleton(GameState.GlobalAchievement.NO_COINS), loaded.pendingAchievements);
    }
}
