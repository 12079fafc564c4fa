/*
 * Shows the game's world islands as a live, animated menu background and runs the horizontal world
 * chooser on top of it. At construction it loads each world's island level one after another as an
 * attract-mode game, wraps each in a WorldItem and spaces the items ITEM_DISTANCE apart on a
 * private stage; the Listener is told when the last one is ready. Each act eases a shared camera
 * toward a target set by the menu-state methods or by the chooser's scroll position, and keeps
 * only the current and neighbouring games running. Drawing layers those two worlds' background and
 * foreground layers, blending them by how far the scroll sits between them.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Array;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameLoader;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ShadowRecording;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.rendering.Utils;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.LevelLoader;

import java.util.ArrayList;

public class MenuBackground extends Actor {
    /**
     * Callback for the end of construction-time loading; ready() is posted to run once every
     * island level has been loaded.
     */
    public interface Listener {
        public void ready();
    }
    
    /**
     * Receives the outcome of chooseWorld; at most one of the two methods is called per choice,
     * after the chooser has been torn down.
     */
    public interface WorldChooserListener {
        public void worldChosen(World world);
        public void canceled();
    }

    /**
     * Horizontal spacing between world items in camera units; item i sits at x = i * 18 and the
     * camera X target is expressed in the same units.
     */
    private static final float ITEM_DISTANCE = 18;
    
    /**
     * Fraction of the UI stage width taken by each world button in the chooser table; with an 800
     * px stage each button is 400 px wide.
     */
    private static final float BUTTON_WIDTH_RATIO = 0.5f;
    
    /**
     * An Actor that manages and renders a Game instance
     */
    private static class WorldItem extends Actor {
        public Game game;
        public Level level;
        
        /**
         * Starts the loaded game at once and hides every parallax layer, so nothing shows until
         * MenuBackground.draw picks which layers to reveal.
         */
        public WorldItem(GameLoader.PendingGame pendingGame)
        {
            // The attract-mode game is not expected to navigate, so every navigation callback
            // asserts false; with assertions enabled any such call fails fast, while the two
            // lifecycle callbacks are accepted and ignored.
            Game.Listener gameListener = new Game.Listener() {
                @Override
                public void goToNextLevel(Music music, FileHandle musicPath, boolean unlockedLevelForFirstTime)
                {
                    assert(false);
                }
                
                @Override
                public void goToTutorial()
                {
                    assert(false);
                }

                @Override
                public void goToChallengeLevel(Music music, FileHandle musicPath)
                {
                    assert(false);
                }

                @Override
                public void goToHiddenLevel(Music music, FileHandle musicPath)
                {
                    assert(false);
                }
                
                @Override
                public void preloadNextLevel()
                {
                    assert(false);
                }

                @Override
                public void restartRace(Music music, FileHandle musicPath)
                {
                    assert(false);
                }

                @Override
                public void gameOver()
                {
                    assert(false);
                }

                @Override
                public void showReplay(Level level, ShadowRecording shadowRecording, final Runnable finishedCallback)
                {
                    assert(false);
                }

                @Override
                public void aboutToStart(Game game)
                {
                }
                
                @Override 
                public void levelDiscarded(Level level)
                {
                }
            };
            
            // The pending game must be started before its game and gameLevel fields are read
            // below.
            pendingGame.start(null, null, gameListener);
            game = pendingGame.game;
            level = pendingGame.gameLevel;
            hideAllLayers();
        }
        
        public void hideAllLayers()
        {
            for (int i = 0; i < level.renderingParallaxGroups.length; i++) {
                level.renderingParallaxGroups[i].visible = false;
            }
        }
        
        public void showAllLayers()
        {
            for (int i = 0; i < level.renderingParallaxGroups.length; i++) {
                level.renderingParallaxGroups[i].visible = true;
            }
        }
        
        /**
         * Shows only layers whose parallax is below FOREGROUND_THRESHOLD and leaves others as they
         * were, so callers hide all layers first to get a background-only pass.
         */
        public void showBackgroundLayers()
        {
            for (int i = 0; i < level.renderingParallaxGroups.length; i++) {
                if (level.renderingParallaxGroups[i].parallax < FOREGROUND_THRESHOLD) {
                    level.renderingParallaxGroups[i].visible = true;
                }
            }
        }
        
        /**
         * Counterpart of showBackgroundLayers; after showAllLayers it leaves just the foreground
         * layers (parallax of -1 or more) visible.
         */
        public void hideBackgroundLayers()
        {
            for (int i = 0; i < level.renderingParallaxGroups.length; i++) {
                if (level.renderingParallaxGroups[i].parallax < FOREGROUND_THRESHOLD) {
                    level.renderingParallaxGroups[i].visible = false;
                }
            }
        }
        
        /**
         * Converts the shared menu camera into this game's own frame by subtracting the item's
         * position; e.g. camera X 18 for the item placed at x 18 gives a freeze X of 190, the same
         * as camera X 0 gives the item at 0.
         */
        public void updateCamera(float cameraX, float cameraY, float cameraZ)
        {
            game.setCameraFreezePos(190.0f + cameraX - getX(), 563.0f + cameraY - getY(), 20.0f + cameraZ);
        }
        
        /**
         * Advances the wrapped game each frame; MenuBackground.act pauses all but the current and
         * neighbouring games, so this only moves those two.
         */
        public void act(float delta) {
            super.act(delta);
            game.updateOnThread(delta);
        }
        
        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Forwards this actor's colour so the tint and alpha chosen in MenuBackground.draw
            // reach the game's rendering.
            game.setColor(getColor());
            game.draw(batch, parentAlpha);
        }
        
        /**
         * Layers with parallax strictly below -1 count as background; everything at -1 or above is
         * drawn in the foreground pass.
         */
        private final static float FOREGROUND_THRESHOLD = -1.0f;
    }
    
    public MenuBackground(GameLoader gameLoader, GameState gameState, Stage backgroundStage, Stage uiStage, GameAssetManager assetManager,
            ShaderManager shaderManager, SocialManager socialManager, GameSkin skin, Listener listener)
    {
        mGameLoader = gameLoader;
        mListener = listener;

        mAssetManager = assetManager;
        mShaderManager = shaderManager;
        
        mSocialManager = socialManager;
        
        mUiStage = uiStage;

        mBackgroundStage = backgroundStage;
        // World items get their own stage sharing the background viewport; this actor acts that
        // stage in act but draws the items itself in draw.
        mWorldStage = new Stage(backgroundStage.getViewport());
        
        mSkin = skin;
        
        mGameState = gameState;
        
        // Loading starts immediately, so mWorldItems fills in asynchronously and the menu-state
        // methods should only be used after Listener.ready.
        startLoading(mGameState);
    }

    /**
     * Start choosing a world.
     * 
     * @param character The current character - needed for displaying appropriate score meters
     * @param worldChooserListener Notified when a world is chosen or the choice is canceled
     */
    public void chooseWorld(GameState.Character character, WorldChooserListener worldChooserListener)
    {
        // The listener is kept in a field because finishChoosingWorld clears it, which is also how
        // draw knows the chooser is closed.
        mWorldListener = worldChooserListener;
        
        mWorldTable = new Table();
        mScrollPane = new ScrollPane(mWorldTable);
        mScrollPane.setFillParent(true);
        mUiStage.addActor(mScrollPane);
        
        // BACK and ESCAPE cancel the choice; the listener is copied first because
        // finishChoosingWorld sets mWorldListener to null before canceled is called.
        mInputListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                boolean handled = false;
                if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
                    WorldChooserListener worldChooserListener = mWorldListener; // backup
                    // Snaps the scroll and camera back to the current world so the cancel leaves
                    // no half-finished scroll animation.
                    scrollToCurrentWorldImmediately();
                    finishChoosingWorld();
                    if (worldChooserListener != null) {
                        worldChooserListener.canceled();
                    }
                    handled = true;
                }
                return handled;
            }

        };
        mUiStage.addListener(mInputListener);
        
        // The table must be built before scrollToCurrentWorldImmediately, which reads its cells to
        // compute the scroll offset.
        createScrollableWorlds(character);
        
        mBackButton = mSkin.createBackButton(new Runnable() {
            @Override
            public void run() {
                // Same snapshot as the key handler; the null check also stops a second press
                // during the fade-out from calling canceled twice.
                WorldChooserListener worldChooserListener = mWorldListener; // backup
                if (worldChooserListener != null) {
                    finishChoosingWorld();
                    worldChooserListener.canceled();
                }
            }
        });
        mUiStage.addActor(mBackButton);
        
        mCameraTargetY = 0.0f;
        mCameraTargetZ = 0.0f;
        // Jumps the scroll pane to the current world without animation and aims the camera at its
        // item, so the chooser opens already centred.
        scrollToCurrentWorldImmediately();
        
        showScore(null);
    }
    
    /**
     * Creates the score label on first use and afterwards only moves it to the front and updates
     * its world, so repeated calls never stack labels.
     */
    public void showScore(World currentWorld)
    {
        if (mScoreLabel == null) {
            mScoreLabel = new ScoreLabel(mUiStage, mSkin, mGameState, mAssetManager, mSocialManager, currentWorld);
        } else {
            mScoreLabel.bringToFront();
            mScoreLabel.setCurrentWorld(currentWorld);
        }
    }
    
    /**
     * Closes and drops the label so the next showScore builds a fresh one.
     */
    public void hideScore()
    {
        if (mScoreLabel != null) {
            mScoreLabel.close();
            mScoreLabel = null;
        }
    }

    /**
     * Aims the camera 150 units left of the current world's item with Z target 5; only the targets
     * change and act eases toward them.
     */
    public void enterMainMenu()
    {
        mCameraTargetX = mWorldItems.get(mCurrentIndex).getX() - 150.0f;
        mCameraTargetY = 0.0f;
        mCameraTargetZ = 5.0f;
        hideScore();
    }
    
    /**
     * Same framing as enterMainMenu but with Z target -5 instead of 5.
     */
    public void enterSubMenu()
    {
        mCameraTargetX = mWorldItems.get(mCurrentIndex).getX() - 150.0f;
        mCameraTargetY = 0.0f;
        mCameraTargetZ = -5.0f;
        hideScore();
    }
    
    /**
     * Frames the current world's goal item if one exists, using the first GOAL found; otherwise X
     * stays at its previous target and only Y and Z move.
     */
    public void enterLevelSelection()
    {
        WorldItem currentWorld = mWorldItems.get(mCurrentIndex);
        mCameraTargetY = -10.0f;
        mCameraTargetZ = -13.0f;
        for (Level.Item item : currentWorld.level.items) {
            if (item.type == Level.ItemType.GOAL) {
                // Goal coordinates are in the island level's space, so the item's own position is
                // added to reach the shared camera frame.
                mCameraTargetX = item.x - 190.0f + currentWorld.getX();
                mCameraTargetY = item.y - 567.0f + currentWorld.getY();
                break;
            }
        }
        showScore(currentWorld.level.worldLevel.world);
    }
    
    public void startLoadingLevel()
    {
        // Fades in the skin's fader over 0.15 s while the level loads; cancelLoadingLevel fades it
        // back out.
        mSkin.fader().addAction(Actions.fadeIn(0.15f));
        hideScore();
    }
    
    public void cancelLoadingLevel()
    {
        mSkin.fader().addAction(Actions.fadeOut(0.15f));
    }
    
    /**
     * Slides the button left by 64 display-density units while fading over 0.15 s, then removes it
     * from the stage; the distance scales with screen density.
     */
    private void removeBackButton()
    {
        if (mBackButton != null) {
            mBackButton.addAction(
                    Actions.sequence(
                            Actions.parallel(
                                    Actions.fadeOut(0.15f),
                                    Actions.moveBy(-64.0f * mDisplayDensity, 0, 0.15f)
                            ),
                            Actions.removeActor()
                    )
            );
        }
    }
    
    /**
     * Sets an animated scroll target that act eases toward; cell 0 is leading padding, so cell 1's
     * width is one world's width and the target is index * width, e.g. index 2 with 400 px cells
     * gives 800.
     */
    public void scrollToCurrentWorld()
    {
        if (mScrollPane == null) return;
        
        Array<Cell> cells = mWorldTable.getCells();
        if (mCurrentIndex >= 0 && cells.size > 1) {
            float w = cells.get(1).getMinWidth();
            mScrollTargetX = mCurrentIndex * w;
        }
    }
    
    /**
     * Unlike scrollToCurrentWorld this applies the offset at once: layout first so the pane knows
     * its scroll range before setScrollX, then updateVisualScroll so the pane's smoothing is
     * skipped.
     */
    private void scrollToCurrentWorldImmediately()
    {
        if (mScrollPane == null) return;
        
        Array<Cell> cells = mWorldTable.getCells();
        if (mCurrentIndex >= 0 && cells.size > 1) {
            float w = cells.get(1).getMinWidth();
            
            mScrollPane.layout();
            mScrollPane.setScrollX(mCurrentIndex * w);
            mScrollPane.updateVisualScroll();
            
            // Item X equals index * ITEM_DISTANCE, so this matches the value act derives from the
            // scroll position with zero progress.
            mCameraTargetX = mWorldItems.get(mCurrentIndex).getX();
        }
    }
    
    /**
     * Tears the chooser down; clearing the buttons' listeners stops further clicks or focus
     * changes during the fade-out.
     */
    private void finishChoosingWorld()
    {
        mWorldListener = null;
        
        for (Actor child: mWorldTable.getChildren()) {
            child.clearListeners();
        }
        mUiStage.removeListener(mInputListener);
        
        if (mScrollPane != null) {
            mScrollPane.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.removeActor()));
            // The field is cleared at once, before the fade finishes, so act and draw treat the
            // chooser as closed from this frame on.
            mScrollPane = null;
        }
        
        removeBackButton();
    }
    
    /**
     * Builds one table row: a leading spacer, one button per world that has levels, then a
     * trailing spacer; world index i therefore maps to cell i + 1 only while every world has
     * levels.
     */
    private void createScrollableWorlds(GameState.Character character)
    {
        // Padding so that the first world can be centered
        {
            // Leading spacer width is half the stage minus half a button, e.g. 800 px stage gives
            // 400 - 200 = 200, so the first button can sit centred.
            float worldWidth = mUiStage.getWidth() * BUTTON_WIDTH_RATIO;
            mWorldTable.add().width(mUiStage.getWidth() / 2 - worldWidth / 2);
        }
        
        boolean unlocked = true;
        for (int i = 0; i < mWorldItems.size(); i++) {
            WorldItem item = mWorldItems.get(i);
            World world = item.level.worldLevel.world;

            // Once an earlier world is incomplete, the last world can't be opened
            final boolean canOpen = unlocked || i < mWorldItems.size() - 1;
            // Locked buttons show only the lock glyph instead of the world name and get no
            // listeners.
            String labelStr = canOpen ? world.name : ("" + GameSkin.GLYPH_LOCK);
            
            final TextButton worldLabel = new TextButton(labelStr, mSkin);
            
            final int worldIndex = i;
            final TextButton worldButton = new TextButton("", mSkin);
            if (canOpen) {
                worldButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Only the first pointer (or a non-touch click) reacts; the first click on
                        // another world selects and scrolls to it, a click on the already current
                        // world chooses it.
                        if (event.getPointer() <= 0) {
                            if (mCurrentIndex != worldIndex) {
                                mCurrentIndex = worldIndex;
                                scrollToCurrentWorld();
                            } else {
                                // Listeners are removed before the callback so a repeated click
                                // cannot choose the world twice.
                                worldButton.clearListeners();
                                WorldChooserListener worldChooserListener = mWorldListener;
                                finishChoosingWorld();
                                worldChooserListener.worldChosen(world);
                            }
                        }
                    }
                });
                
                // Keyboard or controller focus moving onto a button selects and scrolls to that
                // world, mirroring a first click.
                worldButton.addListener(new FocusListener() {
                    @Override
                    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                        super.keyboardFocusChanged(event, actor, focused);
                        if (focused) {
                            if (mCurrentIndex != worldIndex) {
                                mCurrentIndex = worldIndex;
                                scrollToCurrentWorld();
                            }
                        }
                    }
                });
            }
            
            // Makes the empty text cell three quarters of the stage height, leaving room above the
            // name and completion rows added beneath it.
            worldButton.getLabelCell().height(3*mUiStage.getHeight()/4);
            worldButton.row();
            worldButton.add(worldLabel);
            
            worldLabel.addAction(Actions.sequence(Actions.alpha(0.0f), Actions.fadeIn(0.6f)));
            
            mSkin.decorateButton(worldLabel);
            
            worldLabel.setSize(worldLabel.getPrefWidth(), worldLabel.getPrefHeight());
            
            // Worlds without levels get no table cell and do not affect the lock state.
            if (!world.levels.isEmpty()) {
                // Any incomplete world ends unlocking for the rest of the loop unless the
                // unlockEverything preference is set.
                if (!world.hasBeenCompleted() && !mPrefs.getBoolean("unlockEverything", false)) {
                    unlocked = false;
                }
                // Completion is collected over available achievements for the character, rounded
                // to a whole percent, e.g. 3 of 12 gives "25 %"; the glyph prefix depends on
                // whether the character is ROOSTER.
                String completionStr = "" + ((character == GameState.Character.ROOSTER) ? GameSkin.GLYPH_ACHIEVEMENTS_ALL_ROOSTER : GameSkin.GLYPH_ACHIEVEMENTS_ALL_SPECIAL) +
                        Math.round((float) world.getCollectedAchievementsForCharacter(character) / world.getAvailableAchievementAmountForCharacter(character) * 100.0f) + " %";
                final Label worldCompletionLabel = new Label(completionStr, mSkin);

                worldCompletionLabel.setFontScale(mSkin.getFontScale() * 0.7f);
                worldCompletionLabel.addAction(Actions.sequence(Actions.alpha(0.0f), Actions.fadeIn(0.6f)));
                
                worldButton.row();
                worldButton.add(worldCompletionLabel);
                
                float worldWidth = mUiStage.getWidth() * BUTTON_WIDTH_RATIO;
                mWorldTable.add(worldButton).width(worldWidth);

                // Gives keyboard focus to the label of the current world so keys and controllers
                // start from it.
                if (i == mCurrentIndex) {
                    mUiStage.setKeyboardFocus(worldLabel);
                }
                
                // Once locked, the loop stops after adding the second-to-last world, so the last
                // world gets no cell at all.
                if (!unlocked) {
                    if (i == mWorldItems.size() - 2) break;
                }
            }
        }
        // Trailing spacer is half the stage minus one eighth, e.g. 800 px gives 300, letting the
        // last button scroll toward the centre.
        mWorldTable.add().width(mUiStage.getWidth() / 2 - mUiStage.getWidth() / 8);
    }
    
    /**
     * Collects every world that has an island level, in gameState.worlds order, which becomes the
     * index order of mWorldItems.
     */
    private void startLoading(GameState gameState)
    {
        for (World world : gameState.worlds) {
            if (world.islandLevel != null) {
                mLevelsToLoad.add(world.islandLevel);
            }
        }
        
        Gdx.app.debug("MenuBackground", "Loading levels: " + mLevelsToLoad.size());
        
        loadNextLevel();
    }

    /**
     * Loads one level at a time: each gameLoaded callback adds its item and calls this again, so
     * items are created strictly in list order until the list is empty.
     */
    private void loadNextLevel() {
        if (mLevelsToLoad.isEmpty()) {
            // Make sure that the callback occurs on GL thread
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    mListener.ready();
                }
            });
        } else {
            World.Level level = mLevelsToLoad.remove(0);
            
            LevelLoader.Config config = new LevelLoader.Config();
            config.gameType = GameState.GameType.ATTRACT_MODE;
            // Falls back to FOX when no character has been chosen yet.
            config.character = mGameState.character != null ? mGameState.character : GameState.Character.FOX;
            config.level = level;
            config.backgroundStage = mWorldStage;
            
            mGameLoader.startLoading(config, false, new GameLoader.Listener() {
                @Override
                public void gameLoaded(GameLoader.PendingGame pendingGame) {
                    Gdx.app.debug("MenuBackground", "World level loaded");
                    
                    WorldItem worldItem = new WorldItem(pendingGame);
                    // Position is taken from the count before adding, so the first item sits at 0,
                    // the second at 18, and so on.
                    worldItem.setPosition(mWorldItems.size() * ITEM_DISTANCE, 0.0f);
                    // Syncs the new item with the current camera at once so it is not drawn with a
                    // stale position before the next act.
                    worldItem.updateCamera(mCameraX, mCameraY, mCameraZ);
                    
                    mWorldItems.add(worldItem);
                    mWorldStage.addActor(worldItem);

                    loadNextLevel();
                }
                
                @Override
                public void canceled() {
                }
            });
        }
    }

    /**
     * Finds the loaded island whose level path matches the world's island level and makes it
     * current; worlds with no island or no loaded match leave the selection unchanged.
     */
    public void enterWorld(World world)
    {
        if (world.islandLevel != null) {
            int indexInWorldList = -1;
            for (int i = 0; i < mWorldItems.size(); i++) {
                if (mWorldItems.get(i).level.worldLevel.path.equals(world.islandLevel.path)) {
                    indexInWorldList = i;
                    break;
                }
            }
            if (indexInWorldList >= 0) {
                enterWorldByIndex(indexInWorldList);
            }
        }
    }
    
    /**
     * Returns null while the index is outside the loaded items, e.g. before any island has
     * finished loading.
     */
    public World currentWorld()
    {
        return mCurrentIndex >= 0 && mCurrentIndex < mWorldItems.size() ? 
                mWorldItems.get(mCurrentIndex).level.worldLevel.world : null;
    }

    public Level currentIsland()
    {
        return mCurrentIndex >= 0 && mCurrentIndex < mWorldItems.size() ?
                mWorldItems.get(mCurrentIndex).level : null;
    }

    /**
     * Jumps the camera straight to its targets, skipping the easing in act.
     */
    public void warpCamera()
    {
        mCameraX = mCameraTargetX;
        mCameraY = mCameraTargetY;
        mCameraZ = mCameraTargetZ;
    }
    
    /**
     * Out-of-range indexes are ignored; a valid one becomes current and the camera X target moves
     * to that item.
     */
    private void enterWorldByIndex(int indexInWorldList)
    {
        if (indexInWorldList >= 0 && indexInWorldList < mWorldItems.size()) {
            mCurrentIndex = indexInWorldList;
            WorldItem currentWorld = mWorldItems.get(mCurrentIndex);
            
            mCameraTargetX = currentWorld.getX();
        }
    }
    
    /**
     * Closes the score label and detaches this actor; show can add it back later.
     */
    public void hide() {
        hideScore();
        remove();
    }
    
    /**
     * Only adds the actor when it is not already on a stage, so repeated calls never add it twice.
     */
    public void show() {
        if (getStage() == null) {
            mBackgroundStage.addActor(this);
        }
    }
    
    /**
     * The offset is added to the camera X each frame and decays by 10% per act while the chooser
     * is open, e.g. 100 becomes 90, then 81.
     */
    public void setHorizontalOffset(float offsetX)
    {
        mOffsetX = offsetX;
    }

    /**
     * Returns false at index 0; otherwise moves one world left and returns true.
     */
    public boolean goToPreviousWorld()
    {
        boolean moved = false;
        if (mCurrentIndex != 0) {
            enterWorldByIndex(mCurrentIndex - 1);
            moved = true;
        }
        return moved;
    }
    
    public boolean goToNextWorld()
    {
        boolean moved = false;
        if (mCurrentIndex != mWorldItems.size() - 1) {
            // Mirrors the table's lock: moving from the second-to-last world onto the last needs
            // every earlier world with levels completed, or unlockEverything.
            boolean completed = true;
            for (int i = 0; i < mWorldItems.size() - 1; i++) {
                World world = mWorldItems.get(i).level.worldLevel.world;
                completed &= world.levels.isEmpty() || world.hasBeenCompleted();
            }
            if (completed || (mCurrentIndex != mWorldItems.size() - 2) || mPrefs.getBoolean("unlockEverything", false)) {
                enterWorldByIndex(mCurrentIndex + 1);
                moved = true;
            }
        }
        return moved;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Normalises easing to a 60 fps frame: delta 1/60 gives scale 1, delta 1/30 gives 2, so
        // the 6% step becomes 12%.
        float scale = delta / 0.016666668f;
        
        // Chooser mode: the camera follows the scroll pane rather than the other way round.
        if (mScrollPane != null && mWorldTable != null) {
            // Eases the scroll toward its target by 6% of the remaining distance per 60 fps frame
            // and drops the target (-1) once within 10 px.
            if (mScrollTargetX != -1) {
                float x = mScrollPane.getVisualScrollX();
                float leftToGo = mScrollTargetX - x;
                x += leftToGo * (0.06f * scale);
                mScrollPane.setScrollX(x);
                mScrollPane.updateVisualScroll();

                if (Math.abs(leftToGo) <= 10) {
                    mScrollTargetX = -1;
                }
            }
            
            // Walks the cells left to right from the scrolled origin to find the cell whose centre
            // is nearest the stage centre; scrollProgress is its signed offset in cell widths,
            // e.g. width 400 and d = -100 gives 0.25.
            float x = -mScrollPane.getVisualScrollX(); 
            
            float min = Float.MAX_VALUE;
            float scrollProgress = 0;
            int closestIndex = -1;
            Array<Cell> cells = mWorldTable.getCells();
            for (int i = 0; i < cells.size; i++) {
                float w = cells.get(i).getMinWidth();
                float d = (x + w / 2.0f) - mUiStage.getWidth() / 2.0f;
                if (Math.abs(d) < min) {
                    min = Math.abs(d);
                    scrollProgress = -d / w;
                    closestIndex = i;
                }
                x += cells.get(i).getMinWidth();
            }
            
            // Index 0 is the leading spacer, so cell k maps to world k - 1; a spacer winning
            // leaves the selection unchanged.
            if (closestIndex >= 1) {
                enterWorldByIndex(closestIndex - 1);
            }
            
            // Fractional progress lets the camera sit between items while scrolling, e.g. index 1
            // and progress 0.25 gives 1.25 * 18 = 22.5.
            mCameraTargetX = (mCurrentIndex + scrollProgress) * ITEM_DISTANCE;
            
            // While the user drags, pans or flings, the camera tracks the finger exactly and any
            // pending scroll animation is dropped.
            if (mScrollPane.isDragging() || mScrollPane.isPanning() || mScrollPane.isFlinging()) {
                mCameraX = mCameraTargetX;
                mScrollTargetX = -1;
            }
            
            // The neighbour being scrolled toward is one step left for negative progress and one
            // step right otherwise; it is only stored when in range, so at the ends the previous
            // neighbour stays.
            int tempCurrentOtherIndex = mCurrentIndex;
            if (scrollProgress < 0) {
                tempCurrentOtherIndex--;
            } else {
                tempCurrentOtherIndex++;
            }
            
            if (tempCurrentOtherIndex >= 0 && tempCurrentOtherIndex < mWorldItems.size()) {
                if (mCurrentOtherIndex != tempCurrentOtherIndex) {
                    mCurrentOtherIndex = tempCurrentOtherIndex;
                }
            }

            // Current world opacity depends on how centred it is: input 1 - |progress| is 1 when
            // centred and 0.5 halfway to a neighbour, with smoothstep edges at 0.3 and 0.7.
            mCurrentOpacity = Utils.smoothstep(0.3f, 0.7f, 1.0f - 1.0f * Math.abs(scrollProgress));
            
            mOffsetX *= 0.9f;
        } else {
            mCurrentOpacity = 1.0f;
            mCurrentOtherIndex = -1;
        }
        
        // Per-axis exponential easing toward the targets: X and Y close 6% and Z 3% of the gap per
        // 60 fps frame, so depth changes settle more slowly.
        boolean isWarping = false;
        float dx = mCameraTargetX - mCameraX;
        float dy = mCameraTargetY - mCameraY;
        float dz = mCameraTargetZ - mCameraZ;
        final float alpha = isWarping ? 1 : 0.06f * scale;
        final float alphaY = isWarping ? 1 : 0.06f * scale;
        final float alphaZ = isWarping ? 1 : 0.03f * scale;
        mCameraX += dx * alpha;
        mCameraY += dy * alphaY;
        mCameraZ += dz * alphaZ;
        
        // Every item gets the new camera, but only the current and neighbouring games keep
        // running; the rest are paused.
        for (int i = 0; i < mWorldItems.size(); i++) {
            WorldItem item = mWorldItems.get(i);
            item.updateCamera(mCameraX + mOffsetX, mCameraY, mCameraZ);
            item.game.setPaused(!(i == mCurrentIndex || i == mCurrentOtherIndex));
        }
        
        mWorldStage.act(delta);
    }
    
    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Pass 1: the neighbour's background layers, fully opaque, so the current world can fade
        // out over it.
        if (mCurrentOtherIndex >= 0) {
            WorldItem other = mWorldItems.get(mCurrentOtherIndex);
            other.hideAllLayers();
            other.showBackgroundLayers();
            other.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            other.draw(batch, parentAlpha);
        }
        
        // The depth buffer is cleared between passes so the current world's background is not
        // hidden by the neighbour's depth values; the depth mask must be on for the clear to take
        // effect.
        Gdx.gl20.glDepthMask(true); // Need this to allow clearing Z buffer.
        Gdx.gl20.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        
        // Pass 2: the current world's background layers with alpha from the scroll-based opacity.
        if (mCurrentIndex >= 0 && mCurrentIndex < mWorldItems.size()) {
            WorldItem currentWorld = mWorldItems.get(mCurrentIndex);
            currentWorld.hideAllLayers();
            currentWorld.showBackgroundLayers();
            currentWorld.setColor(1.0f, 1.0f, 1.0f, mCurrentOpacity);
            currentWorld.draw(batch, parentAlpha);
        }

        // Pass 3: foreground layers of the current world and its immediate neighbours; rgb darkens
        // with opacity and alpha runs from 0.5 to 1, e.g. opacity 0.2 gives rgb 0.2 and alpha 0.6.
        for (int i = 0; i < mWorldItems.size(); i++) {
            float t = Math.abs(i - mCurrentIndex);
            if (t <= 1) {
                WorldItem item = mWorldItems.get(i);
                
                item.showAllLayers();
                item.hideBackgroundLayers();
                
                if (i == mCurrentIndex) {
                    float opacity = mCurrentOpacity;
                    float darkOpacity = MathUtils.lerp(0.5f, 1.0f, opacity);
                    item.setColor(opacity, opacity, opacity, darkOpacity);
                } else if (i == mCurrentOtherIndex) {
                    float opacity = 1.0f - mCurrentOpacity;
                    float darkOpacity = MathUtils.lerp(0.5f, 1.0f, opacity);
                    item.setColor(opacity, opacity, opacity, darkOpacity);
                } else {
                    item.setColor(0.0f, 0.0f, 0.0f, 0.5f);
                }
                
                // Outside the chooser only the current world's foreground is drawn; neighbours
                // appear only while a world is being chosen.
                if (i == mCurrentIndex || mWorldListener != null) {
                    item.draw(batch, parentAlpha);
                }
            }
        }
    }
    
    /**
     * Filled in load order; index i holds the island item placed at x = i * ITEM_DISTANCE.
     */
    private ArrayList<WorldItem> mWorldItems = new ArrayList<WorldItem>();
    private ArrayList<World.Level> mLevelsToLoad = new ArrayList<World.Level>();
    
    private int mCurrentIndex = 0;
    /**
     * Neighbour being scrolled toward; -1 means none and skips the first draw pass.
     */
    private int mCurrentOtherIndex = -1;
    /**
     * Pending animated scroll position in pixels; -1 means no animation is running.
     */
    private float mScrollTargetX = -1;
    Table mWorldTable;
    ScrollPane mScrollPane;
    ScoreLabel mScoreLabel;

    InputListener mInputListener;
    WorldChooserListener mWorldListener;

    Button mBackButton;

    Preferences mPrefs = App.getPreferences();
    private GameLoader mGameLoader;
    private Listener mListener;
    float mDisplayDensity = Gdx.graphics.getDensity();
    private GameAssetManager mAssetManager;
    private ShaderManager mShaderManager;
    private SocialManager mSocialManager;
    private Stage mUiStage;
    private Stage mBackgroundStage;
    private Stage mWorldStage;
    private GameSkin mSkin;
    
    private float mCameraX, mCameraTargetX;
    private float mCameraY, mCameraTargetY;
    private float mCameraZ, mCameraTargetZ;
    private float mCurrentOpacity;
    private float mOffsetX;

    GameState mGameState;
    
}
