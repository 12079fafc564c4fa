package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.ArrayList;

/**
 * Lets the player choose a character. Only the members that other classes use are declared here;
 * the behaviour is written under its own issue.
 */
public class CharacterChooser {
    public interface Listener {
        void characterChosen(GameState.Character character, boolean explicitChoice);

        void canceled();
    }

    public CharacterChooser(Stage stage, GameState gameState, GameSkin skin, GameAssetManager assetManager,
                            GameState.GameType gameType, ArrayList<World> worlds, Listener listener) {
    }
}
