/*
 * Shows the player's total points right-aligned at the top of the UI stage, with an optional
 * social button beside it. The score is worked out on the asset loader thread. It comes from the
 * current world's last-level scoreboard when that holds a fox result, and otherwise from the game
 * state's total. The label is then built back on the UI thread. After close, a pending result is
 * dropped, while setCurrentWorld closes and then rebuilds for the new world.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.ScoreBoard;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

/** Encapsulates logic to show the score labels. */
public class ScoreLabel {
    GameState mGameState;
    SocialManager mSocialManager;
    Label mScoreLabel;
    Button mSocialButton;
    /**
     * Set by close. While it is true, create and setCurrentWorld return at once, so a score that
     * finishes loading after the owner closed this object never shows.
     */
    boolean mClosed;
    /**
     * World handed to the social button. The UI thread sets it to the world whose scoreboard gave
     * the score, or to null when the fallback total is used.
     */
    World mCurrentWorld = null;
    GameAssetManager mAssetManager;
    private Stage mUiStage;
    private GameSkin mSkin;
    float mDisplayDensity;

    public ScoreLabel(
        Stage uiStage, GameSkin skin, GameState gameState, GameAssetManager assetManager,
        SocialManager socialManager, World currentWorld) {
        mUiStage = uiStage;
        mSkin = skin;
        mDisplayDensity = Gdx.graphics.getDensity();
        mGameState = gameState;
        mSocialManager = socialManager;
        mAssetManager = assetManager;
        mCurrentWorld = currentWorld;
        recomputeScore();
    }

    /**
     * The world is read here, on the UI thread, and written back only there, so a later
     * setCurrentWorld is not undone by this recompute.
     */
    private void recomputeScore() {
        // Captured before switching threads, so the loader-thread code works on the world as it
        // was when the recompute was requested.
        final World world = mCurrentWorld;
        mAssetManager.runOnLoaderThread(new Runnable() {
            public void run() {
                // The fallback below is used when there is no world, the last level's scoreboard
                // fails to load, or that scoreboard has no fox result.
                if (world != null) {
                    World.Race race = world.createRace();
                    World.Level lastLevel = race.getLastLevel();
                    if (race.loadScoreboard(lastLevel)) {
                        final ScoreBoard sb = race.scoreBoards.get(lastLevel);
                        ScoreBoard.Result result = sb.getRaceResult(GameState.Character.FOX);
                        if (result != null) {
                            final long points = sb.totalScoreForResult(result);
                            Gdx.app.postRunnable(new Runnable() {
                                public void run() {
                                    mCurrentWorld = world;
                                    // A scoreboard-based score is prefixed with the trophy glyph;
                                    // the fallback total has no prefix.
                                    create(points, "" + GameSkin.GLYPH_TROPHY);
                                }
                            });
                            return;
                        }
                    }
                }

                // Fall back computing score based on seen levels.
                final GameState.TotalScore score = mGameState.computeTotalScore();
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        mCurrentWorld = null;
                        create(score.points, "");
                    }
                });
            }
        });
    }

    private void create(final long points, String adornment) {
        if (mClosed) {
            return;
        }
        // Fades out and drops any earlier label and button before building new ones. The flag that
        // close sets is cleared right after, so later updates are not blocked.
        close();
        mClosed = false;

        // Create the social button at the top right of the screen.
        if (mSocialManager != null) {
            if (mSocialButton == null) {
                // The button sits below the top margin, with its right edge the margin plus 40 *
                // density in from the stage's right side.
                final float extraWidth = 40 * mDisplayDensity;
                final float socialButtonSize = 32 * mDisplayDensity;
                final float marginX = GameSkin.MARGIN_X * mDisplayDensity;
                final float marginY = GameSkin.MARGIN_Y * mDisplayDensity;
                mSocialButton = mSkin.createTopScoreButton(mSocialManager,
                        mUiStage.getWidth() - marginX - socialButtonSize - extraWidth,
                        mUiStage.getHeight() - marginY - socialButtonSize, mCurrentWorld);
                mUiStage.addActor(mSocialButton);
            }
        }

        // Show the score right aligned at the top of the screen.
        final float labelExtraPad = GameSkin.MARGIN_Y * mDisplayDensity;
        mScoreLabel = new Label(" ", mSkin);
        mScoreLabel.setText(adornment + I18N.__("points", points));
        mScoreLabel.setAlignment(Align.right, Align.right);
        // The label's x is 80 * density in from the right edge when the social button is shown,
        // leaving room for it, and 40 * density otherwise.
        mScoreLabel.setX(mUiStage.getWidth() -
                (mSocialButton != null ? 80 : 40) * mDisplayDensity);
        mScoreLabel.setY(mUiStage.getHeight() - labelExtraPad);
        mScoreLabel.addAction(Actions.sequence(
                Actions.alpha(0.0f),
                Actions.fadeIn(0.15f)));
        mUiStage.addActor(mScoreLabel);
    }

    public void close() {
        mClosed = true;
        if (mScoreLabel != null) {
            mScoreLabel.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.removeActor()));
            mScoreLabel = null;
        }
        if (mSocialButton != null) {
            mSocialButton.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.removeActor()));
            mSocialButton = null;
        }
    }

    /**
     * Lets the owner raise the score widgets again after other actors have been added above them.
     */
    public void bringToFront() {
        if (mScoreLabel != null) {
            mScoreLabel.toFront();
        }
        if (mSocialButton != null) {
            mSocialButton.toFront();
        }
    }

    public void setCurrentWorld(World world) {
        if (mClosed) {
            return;
        }
        mCurrentWorld = world;
        // close marks this object as closed, so the flag is cleared again before the recompute;
        // otherwise create would drop the new score.
        close();
        mClosed = false;
        recomputeScore();
    }
}
