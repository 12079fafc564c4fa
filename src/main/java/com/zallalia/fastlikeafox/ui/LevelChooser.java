/*
 * Builds a horizontally scrolling menu of level buttons for one world on a scene2d stage, and
 * reports the player's choice through a Listener. The constructor puts a scroll pane, title,
 * spinner, back button, results toggle and a per-frame ScrollListener on the stage, then calls
 * updateLevels. updateLevels rebuilds every button and places them along the island's path or,
 * without one, in a staggered two-row grid. Overscrolling past either end asks the listener for
 * the neighbouring world, a click picks a level or the race, and back or escape cancels. Each exit
 * goes through close, which animates the actors off the stage; mListener is then set to null, so
 * later callbacks do nothing.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameState.Character;
import com.zallalia.fastlikeafox.GameState.GameType;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ScoreBoard;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.rendering.Path;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import static com.badlogic.gdx.math.Interpolation.pow2;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;
import static com.zallalia.fastlikeafox.resources.I18N.__;

public class LevelChooser
{
    /**
     * Edge length of a round button before the phone and density multipliers; the detailed view
     * uses the two extended sizes below instead.
     */
    private static final float BUTTON_SIZE = 82;
    private static final float BUTTON_WIDTH_EXTENDED = 320;
    private static final float BUTTON_HEIGHT_EXTENDED = 92;
    /**
     * Base delay in seconds for the entrance animation of a slow (non-fast) build; the path fades
     * in after twice this delay.
     */
    private static final float APPEAR_DELAY = 0.3f;
    /**
     * Button groups from the last updateLevels, in creation order. The rooster's skipped challenge
     * level has no entry, so an index here can differ from the level index.
     */
    ArrayList<Group> mLevelButtonGroups = new ArrayList<>();
    /**
     * False shows compact badges on the island path; true shows wide badges with points and times.
     * toggleResults flips it and rebuilds.
     */
    private boolean mDetailedView = false;
    /**
     * Set to null once the chooser closes or is cancelled; every callback checks it first, so at
     * most one outcome is reported.
     */
    Listener mListener;
    /**
     * Lets only the first fast build slide the pane up from below the stage.
     */
    private boolean mFirstLoad = true;

    // The xy coordinates of the island level are used to determine the level's on screen position
    // If the island has no path, the icons are placed in a grid
    class WorldPathData
    {
        /**
         * Level centres in stage pixels, ordered by ascending item id, so index i is the position
         * of button i.
         */
        public ArrayList<Vector2> levelPositions;
        /**
         * Path polyline in the same stage-pixel space as levelPositions, ready to hand to the Path
         * actor.
         */
        public ArrayList<Vector2> pathVertices;
    }

    GameSkin mSkin;
    ScrollPane mScrollPane;
    Table mLevelTable;
    Group mLevelGroup;
    Spinner mSpinner;
    InputListener mInputListener;
    Button mBackButton;
    Button mToggleResultsButton;
    Stage mStage;
    World mWorld;
    Level mIsland;
    World.Level mLastLevel;
    GameType mGameType;
    Character mCharacter;
    Preferences mPrefs;
    float mDisplayDensity;
    Label mTitleLabel;
    GameAssetManager mAssetManager;
    private boolean mWorldUnlocked;
    Path mPathActor;
    ScreenParticleEffect mScreenParticleEffect;
    Table mPathTable;
    ScrollListener mScrollListener;

    /**
     * Invisible actor added to the stage only so that its act runs every frame; it reports the
     * scroll offset and turns an overscroll at the start of a fling into a world change.
     */
    class ScrollListener extends Actor
    {
        /**
         * Overscroll distance in density-independent units. With density 2, the pane must be more
         * than 10 pixels past an edge.
         */
        private static final int THRESHOLD = 5;
        /**
         * Tracks whether the previous frame was flinging, so the edge test runs only on the first
         * frame of each fling.
         */
        boolean isFlinging = false;

        @Override
        public void act(float delta)
        {
            super.act(delta);

            if (mListener == null)
            {
                return;
            }

            // Reported every frame, before the edge check, so the listener can follow the visual
            // scroll position.
            mListener.didScrollToOffset(mScrollPane.getVisualScrollX());

            if (mScrollPane.isFlinging())
            {
                if (!isFlinging)
                {
                    // A negative scroll x is only possible inside the overscroll area set up in
                    // the constructor. The speed bound below 50 ignores fast flings that only
                    // bounce off the edge.
                    if (mScrollPane.getScrollX() < -THRESHOLD * mDisplayDensity &&
                            Math.abs(mScrollPane.getVelocityX()) < 50)
                    {
                        // Scrolled past start, go to the previous world
                        if (mListener.goToPreviousWorld())
                        {
                            // Closing first strips the button listeners and removes the key
                            // listener and this actor, so no second world change can start.
                            close(null);

                            mListener = null;

                            // Dropping pending actions, such as a slide-in, keeps them from
                            // fighting the slide-out below.
                            mScrollPane.clearActions();

                            // Slide out and remove
                            mScrollPane.addAction(sequence(Actions.moveBy(mStage.getWidth(), 0, 0.3f, pow2), removeActor()));
                        }
                    }
                    else if (mScrollPane.getScrollX() > mScrollPane.getMaxX() + THRESHOLD * mDisplayDensity &&
                            Math.abs(mScrollPane.getVelocityX()) < 50)
                    {
                        // Scrolled past end, go to the next world
                        if (mListener.goToNextWorld())
                        {
                            close(null);

                            mListener = null;

                            mScrollPane.clearActions();

                            // Slide out and remove
                            mScrollPane.addAction(sequence(Actions.moveBy(-mStage.getWidth(), 0, 0.3f, pow2), removeActor()));
                        }
                    }
                }

                isFlinging = true;
            }
            else
            {
                isFlinging = false;
            }
        }
    }

    public LevelChooser(Stage stage,
                        GameSkin skin,
                        GameAssetManager assetManager,
                        GameType gameType,
                        Character character,
                        World world,
                        World.Level lastLevel,
                        Level island,
                        boolean animateLevels,
                        boolean worldUnlocked,
                        Listener listener)
    {
        mListener = listener;
        mSkin = skin;
        mLevelTable = new Table();
        mLevelGroup = new Group();
        mPathTable = new Table();
        mStage = stage;
        mWorld = world;
        mIsland = island;
        mLastLevel = lastLevel;
        mGameType = gameType;
        mCharacter = character;
        mPrefs = App.getPreferences();
        mDisplayDensity = Gdx.graphics.getDensity();
        mTitleLabel = mSkin.createMenuTitleLabel();
        mAssetManager = assetManager;
        mWorldUnlocked = worldUnlocked;

        // The pane first wraps the bare level group; updateLevels later swaps in the path table or
        // the grid table as its widget.
        mScrollPane = new ScrollPane(mLevelGroup);
        mScrollPane.setFillParent(true);
        // Overscroll distance of 100 density units gives the ScrollListener room to see a scroll
        // past either edge.
        mScrollPane.setupOverscroll(100 * mDisplayDensity, 20 * mDisplayDensity, 200 * mDisplayDensity);
        mLevelTable.pad(16 * mDisplayDensity);

        mSpinner = new Spinner(mStage, mSkin, __("loadingLevels"), new Spinner.Listener()
        {
            @Override
            public void canceled()
            {
                didCancelLoading();
            }
        });

        stage.addActor(mScrollPane);
        stage.addActor(mTitleLabel);
        stage.addActor(mSpinner);
        // Initial keyboard focus; updateLevels sets it back to the pane after clearing buttons
        // that may have held it.
        stage.setKeyboardFocus(mScrollPane);

        // Listens on the stage itself, so escape and the Android back key cancel no matter which
        // actor has focus.
        mInputListener = new InputListener()
        {
            @Override
            public boolean keyDown(InputEvent event, int keycode)
            {
                // Consuming the key stops it from reaching other stage listeners.
                if (keycode == Keys.ESCAPE || keycode == Keys.BACK)
                {
                    didCancelLoading();

                    return true;
                }

                return false;
            }
        };
        // Removed again in didCancelLoading and close; otherwise it would outlive the chooser.
        mStage.addListener(mInputListener);

        // Add the results toggle button
        addToggleResultsButton();

        // Add the back button
        mBackButton = skin.createBackButton(new Runnable()
        {
            @Override
            public void run()
            {
                // Back button pressed
                didCancelLoading();
            }
        });
        mStage.addActor(mBackButton);

        mScrollListener = new ScrollListener();
        mStage.addActor(mScrollListener);

        mTitleLabel.setText(mWorld.name);
        // The alpha(0) step hides the label on the first frame before it fades in over 0.15
        // seconds.
        mTitleLabel.addAction(sequence(alpha(0), fadeIn(0.15f)));

        // A slow level animation is requested with animateLevels true, which becomes
        // fastTransition false.
        startLoadingLevelList(Game.BASE_URL + "/api/tiptap/worlds/" + mWorld.path, !animateLevels);
    }

    /**
     * Shared by the back button, the escape and back keys, and the spinner's cancel. The null
     * check makes the first of these win, and the rest do nothing.
     */
    private void didCancelLoading()
    {
        if (mListener != null)
        {
            // Passing the back button makes close send the pane toward the island's exit rather
            // than straight down.
            close(mBackButton);

            mSpinner.close();

            mStage.removeListener(mInputListener);

            // The listener is told before being cleared, so canceled is its last callback.
            mListener.canceled();

            mListener = null;
        }
    }

    /*
     * Public interface
     */
    public interface Listener
    {
        void didScrollToOffset(float scrollX);
        boolean goToNextWorld();
        boolean goToPreviousWorld();
        void didShowDialog(boolean showing);
        void levelChosen(World.Level level);
        void startRace(World.Race race);
        void canceled();
    }

    /*
     * Build the list of levels (only in offline mode)
     */
    private void startLoadingLevelList(String url, boolean fastTransition)
    {
        // The levels are built directly from the world data only while the "offline" preference is
        // true, which is its default. Otherwise this method builds nothing.
        if (App.getPreferences().getBoolean("offline", true))
        {
            updateLevels(fastTransition);
        }
    }

    /**
     * Returns null when there is no island, or when no island shape has a path id with vertices;
     * updateLevels then uses the grid.
     */
    private WorldPathData getWorldPathData(float xscale)
    {
        // Build the path from the island level
        if (mIsland != null)
        {
            final WorldPathData result = new WorldPathData();

            // Sort all level positions by id so we can order them properly
            ArrayList<Level.Item> items = new ArrayList<>();
            // Only LEVEL_POSITION items mark where buttons go; every other item type is ignored.
            for (Level.Item item : mIsland.items)
            {
                if (item.type == Level.ItemType.LEVEL_POSITION)
                {
                    items.add(item);
                }
            }
            Collections.sort(items, new Comparator<Level.Item>()
            {
                @Override
                public int compare(Level.Item lhs, Level.Item rhs)
                {
                    // Ascending id order. Equal ids compare as 0, and the sort is stable, so such
                    // items keep the island's order.
                    return lhs.id < rhs.id ? -1 : (lhs.id > rhs.id ? 1 : 0);
                }
            });

            // Take the path vertices from the first shape that has a path id
            result.pathVertices = new ArrayList<>();
            for (Level.Shape shape : mIsland.shapes)
            {
                if (shape.pathId == null)
                {
                    continue;
                }

                // Shape vertices are a flat list of x, y pairs, so the loop steps by two. The y
                // value is negated to turn the island's downward y into the stage's upward y.
                for (int i = 0; i < shape.vertices.size(); i+=2)
                {
                    Vector2 v = new Vector2(shape.vertices.get(i), shape.vertices.get(i+1));
                    v.y = -v.y;
                    v.x *= xscale;
                    result.pathVertices.add(v);
                }

                // Only the first shape with a path id is used.
                break;
            }

            // Bounds are taken from the level positions only; the path vertices are shifted by
            // these same bounds so both stay aligned.
            Vector2 min = new Vector2(Float.MAX_VALUE, Float.MAX_VALUE);
            Vector2 max = new Vector2(-Float.MAX_VALUE, -Float.MAX_VALUE);

            result.levelPositions = new ArrayList<>();
            for (int i = 0; i < items.size(); i++)
            {
                Vector2 v = new Vector2(items.get(i).x, items.get(i).y);
                v.y = -v.y;
                v.x *= xscale;
                min.x = Math.min(min.x, v.x);
                min.y = Math.min(min.y, v.y);
                max.x = Math.max(max.x, v.x);
                max.y = Math.max(max.y, v.y);
                result.levelPositions.add(v);
            }

            // Scale relative to the stage height
            float scale = mStage.getHeight() / 10.0f;
            if (!PlatformUtil.getInstance().isTabletDevice())
            {
                scale = mStage.getHeight() / 8.0f;
            }

            // Move to the origin, center vertically and scale all path vertices and level positions
            float height = max.y - min.y;

            for (int i = 0; i < result.pathVertices.size(); i++)
            {
                result.pathVertices.get(i).sub(min.x, min.y);
                result.pathVertices.get(i).sub(0, height / 2);
                result.pathVertices.get(i).scl(scale);
                result.pathVertices.get(i).add(0, mStage.getHeight() / 2);
            }

            for (int i = 0; i < result.levelPositions.size(); i++)
            {
                result.levelPositions.get(i).sub(min.x, min.y);
                result.levelPositions.get(i).sub(0, height / 2);
                result.levelPositions.get(i).scl(scale);
                result.levelPositions.get(i).add(0, mStage.getHeight() / 2);
            }

            // Checked after the transform, so an island with level positions but no path still
            // falls back to the grid.
            if (result.pathVertices.isEmpty())
            {
                return null;
            }

            return result;
        }

        return null;
    }

    private void updateLevels(boolean fastTransition)
    {
        // Runs on the first build and on every toggle, so everything from the previous build is
        // cleared first.
        mSpinner.close();

        mLevelButtonGroups.clear();
        mLevelGroup.clear();
        mLevelTable.clear();
        mPathTable.clear();
        // Clearing does not unfocus the removed buttons, so the focus goes back to the pane.
        mStage.setKeyboardFocus(mScrollPane);

        // The particle effect and path belong to the old buttons; both are disposed before new
        // ones are made.
        if (mScreenParticleEffect != null)
        {
            mScreenParticleEffect.dispose();
            mScreenParticleEffect = null;
        }

        if (mPathActor != null)
        {
            mPathActor.dispose();
            mPathActor = null;
        }

        WorldPathData pathData = null;
        Group levelButtonToFocus = null;

        if (!mDetailedView)
        {
            // getWorldPathData relies on mDetailedView
            pathData = getWorldPathData(mDetailedView ? 2.0f : 1.0f);
        }

        if (pathData != null)
        {
            mPathActor = new Path(pathData.pathVertices, mSkin.uiTextureAtlas().findRegion("bar"));
            mPathActor.setSize(mStage.getWidth(), mStage.getHeight());
            mPathActor.setColor(1,1,1,0);

            if (fastTransition)
            {
                mPathActor.addAction(fadeIn(0.15f));
            }
            else
            {
                mPathActor.addAction(sequence(delay(APPEAR_DELAY * 2.0f), fadeIn(APPEAR_DELAY)));
            }

            mLevelGroup.addActor(mPathActor);
        }

        // A local copy of the world's unlock state. The loop switches it off after the first level
        // without results, which locks the levels that follow.
        ArrayList<World.Level> levels = mWorld.levels;
        boolean unlocked = mWorldUnlocked;

        // When the world has a race, it gets an extra button after the last level.
        World.Race race = mWorld.createRace();

        int levelCount;

        if (race != null)
        {
            levelCount = levels.size() + 1;
        }
        else
        {
            levelCount = levels.size();
        }

        boolean foundLastInCompleteLevel = false;
        boolean hasLockedLevel = false;

        // True if any normal level (neither special nor challenge) fails to load a scoreboard.
        // That makes focus follow the unlock progress instead of the last played level.
        for (int i = 0; i < levels.size(); i++)
        {
            World.Level level = levels.get(i);

            if (!level.isSpecialLevel() && !level.isChallengeLevel() && level.loadScoreboard() != true)
            {
                hasLockedLevel = true;
                break;
            }
        }

        for (int i = 0; i < levelCount; i++)
        {
            // Add level icons
            boolean isRace = race != null && (i == levelCount - 1);

            World.Level level;

            if (isRace)
            {
                // A placeholder level carries the world's name so the shared label and size code
                // works for the race button.
                level = new World.Level("");
                level.name = mWorld.name;
            }
            else
            {
                level = levels.get(i);
            }

            boolean levelUnlocked = unlocked;
            // The race is drawn as a special level: larger, rotated 45 degrees and brighter.
            boolean isSpecialLevel = isRace || level.isSpecialLevel();

            if (level.isChallengeLevel())
            {
                // Skip the challenge level for roosters
                if (mCharacter == Character.ROOSTER)
                    continue;

                // Unlock once enough achievements have been collected
                if (mCharacter == Character.GOLDEN_FOX)
                {
                    // The golden fox always has the challenge level unlocked, whatever the
                    // achievement count.
                    levelUnlocked = true;
                }
                else
                {
                    int collectedDiamonds = mWorld.getCollectedAchievementsForCharacter(mCharacter);
                    // Example: 7 achievements with a limit of 9 keep it locked, and the label
                    // shows "7/9".
                    levelUnlocked = collectedDiamonds >= mWorld.getChallengeLevelUnlockLimit();
                }
            }
            else if (level.isHiddenLevel())
            {
                // Hidden levels unlock once the black diamond has been found
                levelUnlocked = mWorld.blackDiamondFound();
            }
            else if (isRace)
            {
                // The race unlocks once enough normal levels are unlocked for this character. Like
                // the challenge level, it ignores the running unlock flag.
                levelUnlocked = mWorld.normalLevelsUnlockedCount(mCharacter) >= mWorld.getRaceUnlockLimit();
            }

            ScoreBoard board = null;

            if (isRace)
            {
                // The race's results live on the scoreboard of its last level.
                if (race.loadScoreboard(race.getLastLevel()))
                {
                    board = race.scoreBoards.get(race.getLastLevel());
                }
            }
            else
            {
                level.loadScoreboard();
                board = level.scoreBoard;
            }

            boolean levelCompleted;

            if (isRace)
            {
                // Completion is judged by fox results for the race and normal levels, and by
                // golden fox results for the challenge level.
                levelCompleted = board != null && board.hasResultsForCharacter(Character.FOX);
            }
            else
            {
                levelCompleted = board != null && board.hasResultsForCharacter(level.isChallengeLevel() ? Character.GOLDEN_FOX : Character.FOX);
            }

            Group buttonGroup = new Group();

            // Phones draw buttons, labels and diamonds at 80 percent.
            float buttonMultiplier = 1.0f;
            if (!PlatformUtil.getInstance().isTabletDevice())
            {
                buttonMultiplier = 0.8f;
            }

            String levelName;

            if (level.isChallengeLevel())
            {
                if (!levelUnlocked)
                {
                    // Show achievements
                    levelName = mWorld.getCollectedAchievementsForCharacter(mCharacter) + "/" + mWorld.getChallengeLevelUnlockLimit();
                }
                else
                {
                    levelName = "I";

                    if (mDetailedView)
                    {
                        levelName += " " + level.name;
                    }
                }
            }
            else if (level.isHiddenLevel())
            {
                if (!levelUnlocked)
                {
                    levelName = "0/1";
                }
                else
                {
                    levelName = "" + GameSkin.GLYPH_BLACK_DIAMOND;

                    if (mDetailedView)
                    {
                        levelName += " " + level.name;
                    }
                }
            }
            else if (isRace)
            {
                if (!levelUnlocked)
                {
                    // Show achievements
                    levelName = mWorld.normalLevelsUnlockedCount(mCharacter) + "/" + mWorld.getRaceUnlockLimit();
                }
                else
                {
                    levelName = "" + GameSkin.GLYPH_TROPHY;

                    if (mDetailedView)
                    {
                        levelName += " " + level.name;
                    }
                }
            }
            else
            {
                if (!levelUnlocked)
                {
                    levelName = "" + GameSkin.GLYPH_LOCK;
                }
                else
                {
                    // Example: the third level shows "3" in compact view and "3. Name" in detailed
                    // view.
                    levelName = mDetailedView ? (i + 1 + ". " + level.name) : "" + (i + 1);
                }
            }

            Table table = new Table(mSkin);

            Label label = new Label(levelName, mSkin);

            if (!levelUnlocked)
            {
                label.setColor(0.85f,0.85f,0.85f,1);
            }

            if (!PlatformUtil.getInstance().isTabletDevice() && !mDetailedView)
            {
                // Phone compact view only. An unlocked normal level uses 1.0, an unlocked hidden
                // level or race uses 1.5 (the glyph), and any locked button uses 1.2; each is then
                // times 0.8 and the skin scale, so a locked one gets 0.96.
                label.setFontScale((levelUnlocked ? ((!level.isHiddenLevel() && !isRace) ? 1.0f : 1.5f) : 1.2f) * buttonMultiplier * mSkin.getFontScale());
            }

            label.setAlignment(Align.center, Align.center);
            label.setSize(label.getPrefWidth(), label.getPrefHeight());

            // In compact view the label is not put in the table; it is added to the group on top
            // of it further down.
            if (mDetailedView)
            {
                if (levelCompleted)
                {
                    ScoreBoard.Result result = null;
                    if (board != null)
                    {
                        // Both lines are shown only if a result exists and its score is positive;
                        // otherwise the name stands alone.
                        result = isRace ? board.getRaceResult(mCharacter) : board.getFastestResult(mCharacter);
                    }
                    int score = 0;
                    if (board != null)
                        score = isRace ? board.totalScoreForResult(result) : board.computeTotalScoreForCharacter(mCharacter);

                    if (score > 0 && result != null)
                    {
                        // The name spans both columns of the row below, which holds the points and
                        // the time.
                        table.add(label).colspan(2);
                        table.row();

                        Label pointLabel = new Label(I18N.__("points", score), mSkin);
                        pointLabel.setFontScale(0.7f * mSkin.getFontScale());
                        table.add(pointLabel).padLeft(16 * mDisplayDensity);

                        Label timeLabel = new Label(GameSkin.GLYPH_TIME + Game.timeToString(result.elapsedTime), mSkin);
                        timeLabel.setFontScale(0.7f * mSkin.getFontScale());
                        table.add(timeLabel).padLeft(16 * mDisplayDensity);
                    }
                    else
                    {
                        table.add(label);
                    }
                }
                else
                {
                    table.add(label);
                }
            }

            // The returned drawable is kept for brightness, highlight and the click effect below.
            final ExtendedCrystalDrawable drawable = mSkin.decorateLevelBadge(table);

            if (mDetailedView)
            {
                // Detailed badges are at least 320 by 92 density units (256 by 73.6 on a phone),
                // and grow if their contents need more.
                table.setSize(
                        Math.max(BUTTON_WIDTH_EXTENDED * buttonMultiplier * mDisplayDensity, table.getPrefWidth()),
                        Math.max(BUTTON_HEIGHT_EXTENDED * buttonMultiplier * mDisplayDensity, table.getPrefHeight()));
            }
            else
            {
                float multiplier;

                // Special levels, the race and the game's final level are drawn 20 percent larger,
                // for example 82 × 1.2 × 0.8 ≈ 78.7 units on a phone.
                if (isSpecialLevel || level.isFinalLevelInGame())
                {
                    multiplier = 1.2f * buttonMultiplier;
                }
                else
                {
                    multiplier = buttonMultiplier;
                }

                table.setSize(
                        Math.max(BUTTON_SIZE * multiplier * mDisplayDensity, table.getPrefWidth()),
                        Math.max(BUTTON_SIZE * multiplier * mDisplayDensity, table.getPrefHeight()));

                if (isSpecialLevel)
                {
                    // Transform mode with a centred origin is needed for the 45-degree rotation
                    // applied below.
                    table.setTransform(true);
                    table.setOrigin(table.getWidth() / 2, table.getHeight() / 2);
                }
            }

            // Only one effect per build: it is attached to the first challenge button in compact
            // view.
            if (level.isChallengeLevel() && mScreenParticleEffect == null && !mDetailedView)
            {
                mScreenParticleEffect = new ScreenParticleEffect("goldensparkle.p", mSkin, 0.3f, mAssetManager, new ScreenParticleEffect.Listener()
                {
                    @Override
                    public void particleEffectLoaded(ParticleEffect particleEffect)
                    {
                        // The effect may load after close or a rebuild has disposed it and set the
                        // field to null, so the callback checks first.
                        if (mScreenParticleEffect != null)
                        {
                            // Show the particles
                            mScreenParticleEffect.addAction(fadeIn(0.15f));
                            mScreenParticleEffect.start();
                        }
                    }
                });
                buttonGroup.addActor(mScreenParticleEffect);
            }

            buttonGroup.addActor(table);

            if (!mDetailedView)
            {
                // The label is a separate actor centred over the table, so it stays upright while
                // the table is rotated.
                label.setPosition(
                        (table.getWidth() / 2) - (label.getPrefWidth() / 2),
                        (table.getHeight() / 2) - (label.getPrefHeight() / 2));

                buttonGroup.addActor(label);

                if (isSpecialLevel)
                {
                    if (levelUnlocked)
                    {
                        // Unlocked special badges are drawn at brightness 0.8.
                        drawable.brightness = 0.8f;
                    }
                    else
                    {
                        Label diamondLabel;

                        if (isRace)
                        {
                            diamondLabel = new Label("" + GameSkin.GLYPH_WHITE_DIAMOND, mSkin);
                        }
                        else if (level.isHiddenLevel())
                        {
                            diamondLabel = new Label("" + GameSkin.GLYPH_BLACK_DIAMOND, mSkin);
                        }
                        else
                        {
                            if (mCharacter == Character.ROOSTER)
                            {
                                diamondLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENTS_ALL_ROOSTER, mSkin);
                            }
                            else
                            {
                                diamondLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENTS_ALL_SPECIAL, mSkin);
                            }
                        }

                        diamondLabel.setFontScale(0.7f * mSkin.getFontScale());
                        diamondLabel.setSize(diamondLabel.getPrefWidth(), diamondLabel.getPrefHeight());
                        diamondLabel.setOrigin(diamondLabel.getPrefWidth() / 2, diamondLabel.getPrefHeight() / 2);

                        // The glyph saying what unlocks the level sits just above the label's
                        // text, at 80 percent of its height.
                        diamondLabel.setPosition(
                                (table.getWidth() / 2) - (diamondLabel.getPrefWidth() / 2),
                                label.getY() + (label.getHeight() * 0.8f));

                        buttonGroup.addActor(diamondLabel);
                    }

                    if (level.isChallengeLevel() && mScreenParticleEffect != null)
                    {
                        mScreenParticleEffect.setPosition(table.getWidth() / 2, table.getHeight() / 2);
                    }

                    // Turns the square special badge into a diamond shape.
                    table.setRotation(45);
                }
            }

            // Show achievement diamonds for unlocked levels, or for all levels in the detailed view
            if (!isRace && (levelUnlocked || mDetailedView))
            {
                // Add the achievement diamonds
                ArrayList<Label> diamonds = new ArrayList<>();

                Character character;

                // Challenge level achievements are read for the golden fox, others for the chosen
                // character.
                if (level.isChallengeLevel())
                {
                    character = Character.GOLDEN_FOX;
                }
                else
                {
                    character = mCharacter;
                }

                Label coinsLabel;

                // There are always three slots in a fixed order: all coins, all special coins,
                // target time. An empty glyph fills each one that is missing or has no scoreboard.
                if (board != null &&
                        board.hasAchievement(character, ScoreBoard.Achievement.COLLECTED_ALL_COINS))
                {
                    coinsLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENT_ALL_COINS, mSkin);
                }
                else
                {
                    coinsLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENT_EMPTY, mSkin);
                }

                diamonds.add(coinsLabel);

                Label specialCoinsLabel;

                if (board != null &&
                        board.hasAchievement(character, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS))
                {
                    // The rooster has its own glyph for the special coins achievement.
                    specialCoinsLabel = new Label("" + (character == Character.ROOSTER ? GameSkin.GLYPH_ACHIEVEMENT_ALL_ROOSTER_COINS : GameSkin.GLYPH_ACHIEVEMENT_ALL_SPECIAL_COINS), mSkin);
                }
                else
                {
                    specialCoinsLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENT_EMPTY, mSkin);
                }

                diamonds.add(specialCoinsLabel);

                Label targetTimeLabel;

                if (board != null &&
                        board.hasAchievement(character, ScoreBoard.Achievement.BEAT_TARGET_TIME))
                {
                    targetTimeLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENT_BEAT_TARGET_TIME, mSkin);
                }
                else
                {
                    targetTimeLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENT_EMPTY, mSkin);
                }

                diamonds.add(targetTimeLabel);

                for (int j = 0; j < diamonds.size(); j++)
                {
                    Label diamond = diamonds.get(j);
                    diamond.setFontScale(1.1f * buttonMultiplier * mSkin.getFontScale());
                    diamond.setSize(diamond.getPrefWidth(), diamond.getPrefHeight());
                    diamond.setOrigin(diamond.getWidth() / 2, diamond.getHeight() / 2);

                    Container<Label> holder = new Container<>(diamond);
                    holder.setSize(diamond.getWidth(), diamond.getHeight());
                    holder.setOrigin(holder.getWidth() / 2, holder.getHeight() / 2);
                    // Transform mode lets the holder rotate its label around its centre in compact
                    // view.
                    holder.setTransform(true);

                    if (mDetailedView)
                    {
                        // Detailed view puts the three in a straight row centred on the badge: j -
                        // 1 runs from -1 to 1, so the middle one is centred and the others sit one
                        // width plus 6 units to each side.
                        holder.setX(table.getWidth() / 2 +
                                (j - 1) * (holder.getWidth() + 6 * mDisplayDensity) -
                                holder.getWidth() / 2);

                        holder.setY(table.getHeight() - (holder.getPrefHeight() / 1.75f));
                    }
                    else
                    {
                        // Outer diamonds tilt 20 degrees outward and the middle one stays upright.
                        holder.setRotation((j - 1) * -20);

                        // Arrange the diamonds along an arc
                        holder.setX(table.getWidth() / 2 +
                                (j - 1) * (holder.getWidth() + 1 * mDisplayDensity) -
                                holder.getWidth() / 2);

                        // The divisor is 1.5 for the middle one and 1.05 for the outer ones, so
                        // the middle one sits lower down from the top edge than the outer ones,
                        // forming an arc.
                        holder.setY(table.getHeight() - (holder.getPrefHeight() / (1.5f - (Math.abs(j - 1) * 0.45f))));
                    }

                    buttonGroup.addActor(holder);
                }
            }

            ClickListener listener;

            // The "unlockEverything" preference makes every button clickable. A locked race gets
            // no listener at all.
            if (!levelUnlocked && !App.getPreferences().getBoolean("unlockEverything"))
            {
                if (!isRace)
                {
                    // Clicking a locked level slides the level chooser up and shows a message
                    listener = new ClickListener()
                    {
                        @Override
                        public void clicked(InputEvent event, float x, float y)
                        {
                            // Only the first pointer counts, so a second finger does not trigger
                            // the button.
                            if (event.getPointer() > 0)
                            {
                                return;
                            }

                            // Lifting the pane by a stage height and fading the top bar clears the
                            // screen for the dialog; acknowledged reverses all four animations.
                            mScrollPane.addAction(moveTo(0, mStage.getHeight(), 0.3f, pow2));
                            mToggleResultsButton.addAction(fadeOut(0.15f));
                            mTitleLabel.addAction(fadeOut(0.15f));
                            mBackButton.addAction(fadeOut(0.15f));

                            if (mListener != null)
                            {
                                mListener.didShowDialog(true);
                            }

                            new MessageDialog(mStage, mSkin,
                                    level.isChallengeLevel() ? __("challengeNotCompleted") : __("sorryLevelIsLocked"),
                                        __("continue"), new MessageDialog.Listener()
                                {
                                    @Override
                                    public void acknowledged()
                                    {
                                        mScrollPane.addAction(moveTo(0, 0, 0.3f, pow2));
                                        mToggleResultsButton.addAction(fadeIn(0.15f));
                                        mTitleLabel.addAction(fadeIn(0.15f));
                                        mBackButton.addAction(fadeIn(0.15f));

                                        if (mListener != null)
                                        {
                                            mListener.didShowDialog(false);
                                        }
                                    }
                                });
                        }
                    };

                    buttonGroup.setTouchable(Touchable.enabled);
                    buttonGroup.addListener(listener);
                }
            }
            else
            {
                if (isRace)
                {
                    listener = new ClickListener()
                    {
                        @Override
                        public void clicked(InputEvent event, float x, float y)
                        {
                            if (event.getPointer() > 0)
                            {
                                return;
                            }

                            // Clearing listeners first stops a second click from reporting twice
                            // while close animates.
                            buttonGroup.clearListeners();

                            drawable.onClicked(x, y);

                            close(null);

                            if (mListener != null)
                            {
                                mListener.startRace(race);
                            }
                        }
                    };
                }
                else
                {
                    listener = new ClickListener()
                    {
                        @Override
                        public void clicked(InputEvent event, float x, float y)
                        {
                            if (event.getPointer() > 0)
                            {
                                return;
                            }

                            buttonGroup.clearListeners();

                            drawable.onClicked(x, y);

                            close(null);

                            if (mListener != null)
                            {
                                mListener.levelChosen(level);
                            }
                        }
                    };
                }

                // Unlocked buttons pass the same listener to the drawable as well as the group.
                buttonGroup.setTouchable(Touchable.enabled);
                buttonGroup.addListener(listener);
                drawable.setClickListener(listener);
            }

            buttonGroup.setSize(table.getWidth(), table.getHeight());
            buttonGroup.setOrigin(buttonGroup.getWidth() / 2, buttonGroup.getHeight() / 2);

            if (fastTransition)
            {
                // Staggered entrance: with 5 buttons in a fast build, button 4 appears after 0.12
                // seconds. A slow build first waits 0.3 seconds and then up to 0.3 more.
                buttonGroup.addAction(sequence(alpha(0), delay(0.15f * i / levelCount), alpha(1)));
            }
            else
            {
                buttonGroup.addAction(sequence(alpha(0), delay(APPEAR_DELAY * 1), delay(APPEAR_DELAY * i / levelCount), alpha(1)));
            }
            // Hidden right away so the button does not flash before its first alpha(0) action
            // runs.
            buttonGroup.setColor(1,1,1,0);

            if (!levelUnlocked)
            {
                table.setColor(0.85f,0.85f,0.85f,1);
            }

            // Highlights the first normal level whose scoreboard does not load. The index check
            // keeps the race out of this test.
            if (i < mWorld.levels.size() && !level.isChallengeLevel() && !level.isSpecialLevel() && !level.loadScoreboard() && !foundLastInCompleteLevel)
            {
                // Highlight level until the level is completed
                drawable.continuingHighlightAnimation = true;

                drawable.brightness = 0.75f;

                levelButtonToFocus = buttonGroup;

                foundLastInCompleteLevel = true;
            }

            mLevelButtonGroups.add(buttonGroup);

            // Without a last played level, or while some normal level is unfinished, focus moves
            // on to each button while the unlock flag still holds. It ends on the first level
            // without results, or on the last button.
            if (hasLockedLevel || mLastLevel == null)
            {
                if (unlocked)
                    levelButtonToFocus = buttonGroup;
            }
            else if (mLastLevel.equals(level))
            {
                drawable.continuingHighlightAnimation = true;

                drawable.brightness = 0.75f;

                levelButtonToFocus = buttonGroup;
            }

            // A missing scoreboard locks every level after this one for the rest of the loop,
            // unless "unlockEverything" is set.
            if (board == null)
            {
                // Lock the following levels if this level has no results
                if (!mPrefs.getBoolean("unlockEverything", false))
                {
                    unlocked = false;
                }
            }
        }

        float xOffset = 0;
        if (pathData != null && pathData.levelPositions.size() > 0)
        {
            float maxX = 0;

            for (int i = 0; i < mLevelButtonGroups.size(); i++)
            {
                Group group = mLevelButtonGroups.get(i);

                // Buttons beyond the number of positions share the last one. With 3 positions and
                // 5 buttons, buttons 3 and 4 are both placed at position 2.
                int index = Math.min(pathData.levelPositions.size()-1, i);

                mLevelGroup.addActor(group);

                group.setPosition(
                        pathData.levelPositions.get(index).x - (group.getWidth() / 2),
                        pathData.levelPositions.get(index).y - (group.getHeight() / 2));

                // maxX ends as the right-most button centre, which sets the width of the path
                // area.
                maxX = Math.max(maxX, group.getX() + group.getWidth() / 2);
            }

            // Empty cells of this width on both sides keep the first and last buttons away from
            // the screen edges.
            xOffset = mDetailedView ? 192 * mDisplayDensity : 96 * mDisplayDensity;
            mPathTable.add().width(xOffset);
            mPathTable.add(mLevelGroup).width(maxX).height(mStage.getHeight());
            mPathTable.add().width(xOffset);

            // The path table, not the bare group, becomes the scrolled widget so the padding cells
            // scroll with it.
            mScrollPane.setWidget(mPathTable);
        }
        else
        {
            // Grid fallback with two staggered rows. Even indices fill the first row, then the
            // loop resets and fills the second row with odd indices. For example, with 5 buttons
            // the order is 0, 2, 4, then a row break, then 1, 3. The rooster's skipped challenge
            // level has no button, so the count is that of the buttons, not of levelCount.
            for (int i = 0; i < mLevelButtonGroups.size(); i += 2)
            {
                Group buttonGroup = mLevelButtonGroups.get(i);

                // Even indices go to the first row, odd indices to the second
                if (i % 2 == 0)
                {
                    mLevelTable.add(buttonGroup).padRight(mStage.getWidth() / 16).padBottom(16 * mDisplayDensity);
                }
                else
                {
                    mLevelTable.add(buttonGroup).padLeft(mStage.getWidth() / 16).padTop(16 * mDisplayDensity);
                }

                // Wrap the row and continue with the odd indices
                if (i == ((mLevelButtonGroups.size()-1) & ~(1)))
                {
                    mLevelTable.row();
                    // The loop's i += 2 turns -1 into 1, the first odd index.
                    i = -1;
                }
            }

            // Layout comes first so the preferred size is known; the table is then sized to it and
            // centred vertically.
            mLevelTable.layout();
            mLevelTable.setWidth(mLevelTable.getPrefWidth());
            mLevelTable.setHeight(mLevelTable.getPrefHeight());
            mLevelTable.setY((mStage.getHeight() / 2) - (mLevelTable.getHeight() / 2));

            mScrollPane.setWidget(mLevelTable);
        }

        // Laid out now so the scroll limits are known before setScrollX below.
        mScrollPane.layout();

        if (fastTransition && mFirstLoad)
        {
            mFirstLoad = false;

            // The first fast build slides the pane up from one stage height below its place.
            mScrollPane.addAction(sequence(moveTo(0, -mStage.getHeight()), moveTo(0, 0, 0.3f, pow2)));
        }

        // When every button stayed unlocked and no level was played last, the view stays at the
        // start.
        if (levelButtonToFocus != null && (!unlocked || mLastLevel != null))
        {
            // Centres the focused button. The path table's left padding is added because button x
            // positions are inside the level group.
            mScrollPane.setScrollX(xOffset + levelButtonToFocus.getX() +
                    levelButtonToFocus.getWidth() / 2 -
                    mStage.getWidth() / 2);
        }
    }

    private void addToggleResultsButton()
    {
        mToggleResultsButton = mSkin.createCrystalIconButton("button_more", false, 32.0f * mDisplayDensity, new Runnable()
        {
            @Override
            public void run()
            {
                toggleResults();
            }
        });

        // Sits MARGIN_X minus 32 units from both the left and bottom edges.
        mToggleResultsButton.setPosition(
                (GameSkin.MARGIN_X - 32) * mDisplayDensity,
                (GameSkin.MARGIN_X - 32) * mDisplayDensity);

        // Starts 64 units to the left and slides into place while fading in over 0.15 seconds;
        // close reverses this.
        mToggleResultsButton.addAction(sequence(alpha(0), moveBy(-64 * mDisplayDensity, 0),
                parallel(
                    fadeIn(0.15f),
                    moveBy(64 * mDisplayDensity, 0, 0.15f))));

        // Invisible until its first action runs.
        mToggleResultsButton.setColor(1,1,1,0);

        mStage.addActor(mToggleResultsButton);
    }

    private void toggleResults()
    {
        // Ignored while the skin's fader or the pane is still animating, so a second tap cannot
        // start a rebuild during a slide.
        if (mSkin.fader().getActions().size > 0 || mScrollPane.getActions().size > 0)
            return;

        if (mListener == null)
        {
            // Too late
            return;
        }

        mDetailedView = !mDetailedView;

        // The rebuild runs while the pane is off the top of the screen, between sliding up and
        // sliding back down.
        mScrollPane.addAction(
                sequence(moveTo(0, mStage.getHeight(), 0.3f, pow2),
                        run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Update all buttons
                                updateLevels(true);
                            }
                        }),
                        moveTo(0, 0, 0.3f, pow2)));
    }

    /**
     * Pass mBackButton for a cancel and null for a level, race or world change; the two cases
     * animate the pane off differently.
     */
    private void close(Button choice)
    {
        // Disposed at once rather than faded, and the field is set to null so a later load
        // callback does not start it.
        if (mScreenParticleEffect != null)
        {
            mScreenParticleEffect.dispose();
            mScreenParticleEffect = null;
        }

        if (choice == mBackButton)
        {
            // Best to send the window in the direction of the exit
            boolean up = true;

            if (mIsland != null)
            {
                // The first GOAL item found decides. Its raw y above 567 sends the pane down,
                // otherwise up; with no island or goal it goes up.
                for (Level.Item item : mIsland.items)
                {
                    if (item.type == Level.ItemType.GOAL)
                    {
                        up = item.y > 567 ? false : true;
                        break;
                    }
                }
            }

            // Moves a third of the stage width to the right while leaving vertically, then removes
            // the pane.
            mScrollPane.addAction(sequence(moveTo(mStage.getWidth() / 3, up ? mStage.getHeight() : -mStage.getHeight(), 0.3f, pow2), removeActor()));
        }
        else
        {
            mScrollPane.addAction(sequence(moveTo(0, -mStage.getHeight(), 0.3f, pow2), removeActor()));
        }

        // offset counts down from the number of buttons to 1, so delays run from 0.3 seconds down
        // to 0.15 plus 0.15 / n. The last button fades first.
        int offset = mLevelButtonGroups.size();

        for (Group button : mLevelButtonGroups)
        {
            // Listeners are cleared at once so no button can be clicked while it fades.
            button.clearListeners();
            button.addAction(sequence(delay(0.15f), delay(offset * 0.15f / mLevelButtonGroups.size()), alpha(0), removeActor()));

            offset--;
        }

        if (mBackButton != null)
        {
            mBackButton.addAction(sequence(parallel(
                    fadeOut(0.15f),
                    moveBy(-64 * mDisplayDensity, 0, 0.15f)), removeActor()));
        }

        if (mToggleResultsButton != null)
        {
            mToggleResultsButton.addAction(sequence(parallel(
                    fadeOut(0.15f),
                    moveBy(-64 * mDisplayDensity, 0, 0.15f)), removeActor()));
        }

        if (mPathActor != null)
        {
            // Taken off the stage and freed after its fade. An action after removeActor() would
            // never run, as a removed actor is no longer acted.
            final Path pathActor = mPathActor;
            mPathActor = null;
            pathActor.addAction(sequence(fadeOut(0.15f), run(new Runnable()
            {
                @Override
                public void run()
                {
                    pathActor.remove();
                    pathActor.dispose();
                }
            })));
        }

        // The title is removed after its fade, as the constructor added it to the stage itself.
        mTitleLabel.addAction(sequence(fadeOut(0.15f), removeActor()));

        mStage.removeListener(mInputListener);
        // Removing the ScrollListener stops its per-frame scroll reports and edge checks.
        mScrollListener.remove();
    }
}
