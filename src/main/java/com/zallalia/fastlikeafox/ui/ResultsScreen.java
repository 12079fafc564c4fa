/*
 * Builds and animates the end-of-level results overlay on a scene2d Stage. It shows a table of
 * coin, special-coin and time figures, achievement crystals, a running score, navigation buttons,
 * an optional unlock-counter badge, a strip of world progress markers and a tilted screenshot card
 * that can be enlarged and shared. Nearly all of it is set up in the constructor, which lays out
 * and positions the table first. It then fills one long SequenceAction whose run steps, score
 * bubbles and delays replay the score count-up in a fixed order. addScreenshot and addShareButton
 * arrive later and rely on the layout flags the constructor left behind, mainly mResultsInMiddle
 * and mShouldShowScreenshot. close tears the actors down once, guarded by nulling mResultsTable,
 * and Listener receives the player's choice.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ScoreBoard;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;
import com.zallalia.fastlikeafox.rendering.GradientActor;
import com.zallalia.fastlikeafox.rendering.Screenshot;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ResultsScreen {
	/**
	 * Density factor from Gdx.graphics; every pixel size in this class is multiplied by it so the
	 * layout scales with the screen.
	 */
	private float mDisplayDensity;

	Button mBackButton;

	Screenshot mCompositeScreenshot;
	FileHandle mCompositeScreenshotFile;
	Button mShareButton;
	Group mScreenshotGroup;
	Image mScreenshotImage;
	private Group mProgressIndicator;
	Group mScreenshotOverlayGroup;
	/**
	 * Created by the last step of the count-up animation, and only for normal game types; close
	 * closes it if it exists.
	 */
	ScoreLabel mScoreLabel;

	/**
	 * Set when the results table is too wide for the right-hand column. From then on the table,
	 * the counter badge and the screenshot card use a centred, top-anchored layout instead of the
	 * left/right split.
	 */
	boolean mResultsInMiddle = false;

	GradientActor mScreenshotGradient;
	/**
	 * Horizontal slot index for extra icon buttons; addShareButton takes the current slot and
	 * advances it, so each button lands 64dp further right.
	 */
	int mExtraButtonCount = 0;
	Label mLevelNameLabel;
	private Label mUnlockedLabel;;

	InputListener mInputListener;

	/**
	 * Every floating "+n" label created, kept so close can remove bubbles that are still
	 * mid-animation.
	 */
	private ArrayList<Actor> mScoreBubbles = new ArrayList<>();

	Group mCounterBadgeGroup;
	private Label mUnlockCounterLabel;
	/**
	 * Achievements needed to unlock the challenge level; 0 means no counter badge, and every
	 * counter step below is skipped in that case.
	 */
	private int mUnlockTarget;
	/**
	 * Value shown on the badge. updateCounter advances it while the animation is being built, not
	 * while it plays.
	 */
	private int mUnlockCurrent;
	private UnlockBadgeType mUnlockCounterType;
	/**
	 * Achievement total after this run; compared with mUnlockTarget to choose between the
	 * "unlocked" sequence and hiding the badge.
	 */
	private int mUnlockTotal;

	Label mShareLabel;
	ArrayList<Button> mShareButtons = new ArrayList<>();
	/**
	 * True while the screenshot card is enlarged; toggleSharingScreen flips it, and share buttons
	 * use it to decide between opening the sharing view and actually sharing.
	 */
	boolean mShowingSharingScreen;

	Random mRandom = new Random();

	private final boolean mWasRace;
	private final ScoreBoard mPreviousScoreBoard;

	/**
	 * Score shown in the score label. It starts at the previous total (or 0 in a race), and each
	 * score bubble's run step adds its amount when it plays.
	 */
	int mCurrentScore;

	private Listener mListener;

	private Stage mStage;
	private GameSkin mSkin;

	ArrayList<TextButton> mButtons = new ArrayList<>();
	ArrayList<Button> mCrystals = new ArrayList<>();

	private Table mResultsTable;

	Sound mBoomSound;

	/**
	 * Resting Y of the bottom buttons, 1/24 of the stage height; the sharing view moves the
	 * buttons off-screen and back to this height.
	 */
	float mButtonY;

	/**
	 * Whether the screenshot card may slide in; see the constructor and the unlock-counter branch
	 * for when it becomes true.
	 */
	private boolean mShouldShowScreenshot;

	World.Level mLevel;

	GameState.Character mCharacter;

	private final ScoreBoard mNewScoreBoard;
	private boolean mIsTinyScreen;

	private GameAssetManager mAssetManager;
	private SocialManager mSocialManager;

	/**
	 * Alpha of a crystal not yet shown as earned; activateCrystal later animates an earned crystal
	 * up to full alpha.
	 */
	private final float crystalAlpha = 0.5f;

	public ResultsScreen(final Stage stage,
						 GameSkin skin,
						 final Level level,
						 final GameState gameState,
						 final GameAssetManager assetManager,
						 final SocialManager socialManager,
						 final GameState.GameType gameType,
						 final ScoreBoard newScoreBoard,
						 final ScoreBoard.Result newResult,
						 final ScoreBoard previousScoreBoard,
						 final int previouslyCollectedAchievementsForWorld,
						 final int collectedAchievementsForWorld,
						 final boolean unlockedLevelForFirstTime,
						 final boolean wasRace,
						 Listener listener) {
		this.mStage = stage;
		this.mDisplayDensity = Gdx.graphics.getDensity();
		this.mSkin = skin;
		this.mListener = listener;
		this.mLevel = level.worldLevel;
		this.mCharacter = newResult.character;
		this.mAssetManager = assetManager;
		this.mSocialManager = socialManager;

		this.mWasRace = wasRace;

		// Runs before mResultsInMiddle is known, so a badge created here is placed for the split
		// layout and moved again once the table width has been measured.
		initializeUnlockCounter(mLevel,
				unlockedLevelForFirstTime,
				previouslyCollectedAchievementsForWorld,
				collectedAchievementsForWorld);

		// With no unlock counter, the card can appear as soon as addScreenshot supplies it.
		// Otherwise the badge occupies the same left-hand spot, so the card waits until the
		// counter is hidden. If the level is unlocked, the card never slides in.
		mShouldShowScreenshot = mUnlockTarget == 0;

		mPreviousScoreBoard = previousScoreBoard;
		mNewScoreBoard = newScoreBoard;

		// The character's previous best is the baseline for every "improved" check below: crystal
		// dimming, the coin and special-coin diffs, and the time difference.
		ScoreBoard.Result previousBest = mPreviousScoreBoard.computeBestResult(mCharacter);

		// Compute previous and new total score.
		// For races compute score based on highest scoring total result
		// For normal level compute the highest score on any result
		int previousScore = mWasRace
				? mPreviousScoreBoard.totalScoreForResult(previousBest)
				: mPreviousScoreBoard.computeTotalScoreForCharacter(mCharacter);
		int newScore = mWasRace
				? mNewScoreBoard.totalScoreForResult(newResult)
				: mNewScoreBoard.computeTotalScoreForCharacter(mCharacter);
		// A race count-up starts from zero so it builds this run's whole score; a normal level
		// starts at the previous total and adds only the improvements.
		mCurrentScore = mWasRace ? 0 : previousScore;

		// The rooster collects rooster coins instead of special coins, so these three values pick
		// which counter feeds the special-coin label, crystal and bubbles.
		final int collectedSpecialCoins = mCharacter != GameState.Character.ROOSTER
				? newResult.specialCoins
				: newResult.roosterCoins;

		final int previousSpecialCoins = mCharacter != GameState.Character.ROOSTER
				? previousBest.specialCoins
				: previousBest.roosterCoins;

		final int totalSpecialCoins = mCharacter != GameState.Character.ROOSTER
				? mNewScoreBoard.totalSpecialCoins
				: mNewScoreBoard.totalRoosterCoins;

		mBoomSound = level.sounds.get("tum.ogg");


		mIsTinyScreen = App.isTinyScreen();

		// Base horizontal padding for cells. Example with density 2: 48 on tablets, 24 on ordinary
		// phones and 12 on tiny screens after the halving below.
		float pad = 24 * mDisplayDensity;

		mResultsTable = new Table();
		// Tablets get 12dp default cell padding and ordinary phones 4dp; tiny screens keep the
		// table's own default.
		if (PlatformUtil.getInstance().isTabletDevice()) {
			mResultsTable.defaults().pad(12 * mDisplayDensity);
		} else if (!mIsTinyScreen) {
			mResultsTable.defaults().pad(4 * mDisplayDensity);
		}
		stage.addActor(mResultsTable);

		if (!PlatformUtil.getInstance().isTabletDevice()) {
			pad /= 2;
			if (mIsTinyScreen) pad /= 2;
		}

		mResultsTable.row().padTop(24 * mDisplayDensity);
		mLevelNameLabel = skin.createTitleLabel();
		mLevelNameLabel.setText(level.worldLevel.name);
		stage.addActor(mLevelNameLabel);

		Button coinCrystal = null;
		Button specialCoinCrystal = null;
		Button timeCrystal = null;

		if (!mWasRace) {
			mResultsTable.row();
			coinCrystal = skin.createLevelButton(GameSkin.LevelDrawableId.COIN_CRYSTAL, 90 * mDisplayDensity);
			mCrystals.add(coinCrystal);
			// The crystal starts dimmed when the previous best had fewer coins than the level
			// holds; a crystal already earned stays at full alpha.
			if (previousBest.coins < mNewScoreBoard.totalCoins) {
				coinCrystal.setColor(1, 1, 1, crystalAlpha);
			}
			mResultsTable.add(coinCrystal).align(Align.center).padLeft(pad).padRight(pad);

			if (newResult.character != GameState.Character.ROOSTER) {
				specialCoinCrystal = skin.createLevelButton(GameSkin.LevelDrawableId.SPECIAL_COIN_CRYSTAL, 90 * mDisplayDensity);
			} else {
				specialCoinCrystal = skin.createLevelButton(GameSkin.LevelDrawableId.ROOSTER_COIN_CRYSTAL, 90 * mDisplayDensity);
			}
			mCrystals.add(specialCoinCrystal);
			// Same rule for special or rooster coins: dimmed unless the previous best already held
			// every one.
			if (previousSpecialCoins < totalSpecialCoins) {
				specialCoinCrystal.setColor(1, 1, 1, crystalAlpha);
			}
			mResultsTable.add(specialCoinCrystal).align(Align.center).padLeft(pad).padRight(pad);

			timeCrystal = skin.createLevelButton(GameSkin.LevelDrawableId.TIME_CRYSTAL, 90 * mDisplayDensity);
			mCrystals.add(timeCrystal);
			// The time crystal is dimmed when the previous best was slower than the target time.
			if (previousBest.elapsedTime > mNewScoreBoard.targetTimeNs) {
				timeCrystal.setColor(1, 1, 1, crystalAlpha);
			}
			mResultsTable.add(timeCrystal).align(Align.center).padLeft(pad).padRight(pad);
		}

		if (PlatformUtil.getInstance().isTabletDevice()) {
			mResultsTable.row().pad(12 * mDisplayDensity).padBottom(0);
		} else {
			mResultsTable.row().pad(0);
		}

		// The labels are built with their final values; the animation rewrites them from 1 upward
		// as it counts.
		Label coinLabel = new Label(GameSkin.GLYPH_COLLECTED_COIN + " " + newResult.coins + " / " + mNewScoreBoard.totalCoins, skin);

		final Label specialCoinLabel;
		if (newResult.character != GameState.Character.ROOSTER) {
			specialCoinLabel = new Label(GameSkin.GLYPH_COLLECTED_SPECIAL_COIN + " " + newResult.specialCoins + " / " + mNewScoreBoard.totalSpecialCoins, skin);
		} else {
			specialCoinLabel = new Label(GameSkin.GLYPH_COLLECTED_ROOSTER_COIN + " " + newResult.roosterCoins + " / " + mNewScoreBoard.totalRoosterCoins, skin);
		}

		final Label timeLabel = new Label(Game.timeToString(newResult.elapsedTime), skin);

		// Races have no crystal row, so each label gets a fixed 90dp width and side padding to
		// form the three columns itself.
		if (mWasRace) {
			coinLabel.setWidth(90 * mDisplayDensity);
			mResultsTable.add(coinLabel).align(Align.center).padLeft(pad).padRight(pad);
			specialCoinLabel.setWidth(90 * mDisplayDensity);
			mResultsTable.add(specialCoinLabel).align(Align.center).padLeft(pad).padRight(pad);
			timeLabel.setWidth(90 * mDisplayDensity);
			mResultsTable.add(timeLabel).align(Align.center).padLeft(pad).padRight(pad);
		} else {
			mResultsTable.add(coinLabel).align(Align.center).pad(0);
			mResultsTable.add(specialCoinLabel).align(Align.center).pad(0);
			mResultsTable.add(timeLabel).align(Align.center).pad(0);
		}

		if (PlatformUtil.getInstance().isTabletDevice()) {
			mResultsTable.row().padBottom(12 * mDisplayDensity);
		} else {
			mResultsTable.row().pad(0);
		}

		final Label scoreLabel = new Label(I18N.__("points", mCurrentScore), skin);
		scoreLabel.setAlignment(Align.center);
		mResultsTable.add(scoreLabel).align(Align.center).colspan(3);

		mResultsTable.row().padBottom(pad / 2);
		final Label pointDescriptionLabel = new Label("", skin);
		pointDescriptionLabel.setFontScale(0.5f * mSkin.getFontScale());
		pointDescriptionLabel.setAlignment(Align.top, Align.top);
		mResultsTable.add(pointDescriptionLabel).align(Align.center | Align.top).colspan(3);
		// The table fades in over 0.6s; setting alpha 0 right away keeps it invisible until the
		// action first runs.
		mResultsTable.addAction(Actions.sequence(Actions.alpha(0.f), Actions.fadeIn(0.6f)));
		mResultsTable.setColor(1, 1, 1, 0.f);
		// The table is sized to its preferred size so its width is known before it is placed. The
		// bubbles and crystals read their stage coordinates further down, so this layout and
		// placement must come before them.
		mResultsTable.layout();
		mResultsTable.setWidth(mResultsTable.getPrefWidth());
		mResultsTable.setHeight(mResultsTable.getPrefHeight());
		// Example: stage 1280 wide, table 900 and pad 12 gives 876 > 768 (60%), so the table is
		// centred and the centred layout is used.
		if (mResultsTable.getWidth() - 2 * pad > stage.getWidth() * 0.6f) {
			mResultsTable.setX(stage.getWidth() / 2 - mResultsTable.getWidth() / 2);
			mResultsInMiddle = true;
			// The counter badge was placed before this was known; it goes above the table.
			if (mCounterBadgeGroup != null) {
				mCounterBadgeGroup.setPosition(mStage.getWidth()/2 - mCounterBadgeGroup.getWidth()/2, mStage.getHeight() - mCounterBadgeGroup.getHeight() - 16 * mDisplayDensity);
			}
		} else {
			// Centres the table at 70% of the width, leaving the left quarter free for the counter
			// badge or the screenshot card.
			mResultsTable.setX(0.7f * stage.getWidth() - mResultsTable.getWidth() / 2);
		}
		mResultsTable.setY(stage.getHeight() / 2 - mResultsTable.getHeight() / 2);
		mButtonY = stage.getHeight() / 24;

		mResultsTable.layout();

		List<ScoreBoard.ScoreImprovement> improvements = previousScoreBoard.computeScoreImprovements(newResult);

		SequenceAction countAnimation = new SequenceAction();

		// The achievement notice fires at most once per results screen, even when several
		// achievement components improved.
		for (int i = 0; i < improvements.size(); ++i) {
			if (improvements.get(i).component == ScoreBoard.ScoreComponent.COIN_ACHIEVEMENT_COMPONENT ||
					improvements.get(i).component == ScoreBoard.ScoreComponent.SPECIAL_COIN_ACHIEVEMENT_COMPONENT ||
					improvements.get(i).component == ScoreBoard.ScoreComponent.TIME_ACHIEVEMENT_COMPONENT) {
				gameState.didGetAchievement();
				break;
			}
		}

		int improvementIndex = 0;

		// In normal mode the coin caption appears only when the coin count beat the previous best.
		// improvementIndex keeps the index of the coin entry, whose per-coin amount the bubbles
		// use.
		if (mWasRace || previousBest.coins < newResult.coins) {
			for (int i = 0; i < improvements.size(); ++i) {
				if (improvements.get(i).component == ScoreBoard.ScoreComponent.COIN_COMPONENT) {
					if (!mWasRace) {
						final int improvementScoreAmount = improvements.get(i).scoreAmount;
						final int collectiveDiff = newResult.coins - previousBest.coins;
						countAnimation.addAction(Actions.run(new Runnable() {
							@Override
							public void run() {
								int points = improvementScoreAmount * collectiveDiff;
								pointDescriptionLabel.setText("+" + I18N.__("coins", collectiveDiff) + " +" + I18N.__("points", points));
							}
						}));
					}
					improvementIndex = i;
					break;
				}
			}
		}

		// For each collected coin, a run step updates the label. Coins beyond the previous best,
		// or every coin in a race, also get a score bubble. The per-coin delay is 0.3 × max(0.25,
		// 1/coins): 10 coins give 0.075s each, 2 coins give 0.15s each.
		for (int n = 0; n < newResult.coins; ++n) {
			final int coins = n + 1;
			countAnimation.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					coinLabel.setText(GameSkin.GLYPH_COLLECTED_COIN + " " + coins + " / " + mNewScoreBoard.totalCoins);
				}
			}));
			if (coins > previousBest.coins || mWasRace) {
				createScoreBubble(improvements.get(improvementIndex).scoreAmount, coinLabel, countAnimation, scoreLabel,
						Math.max(0.25f, 1.f / newResult.coins), 60);
			}
			countAnimation.addAction(Actions.delay(0.3f * Math.max(0.25f, 1.f / newResult.coins)));
		}
		// On a newly earned all-coins achievement the crystal is dimmed, caption and bubble are
		// queued, activateCrystal pops it to full alpha, and a challenge counter advances by one.
		if (!mWasRace) {
			for (int i = 0; i < improvements.size(); ++i) {
				if (improvements.get(i).component == ScoreBoard.ScoreComponent.COIN_ACHIEVEMENT_COMPONENT) {
					coinCrystal.setColor(1, 1, 1, crystalAlpha);
					final int improvementScoreAmount = improvements.get(i).scoreAmount;
					countAnimation.addAction(Actions.run(new Runnable() {
						@Override
						public void run() {
							pointDescriptionLabel.setText(I18N.__("allCoins") + " +" + I18N.__("points", improvementScoreAmount));
						}
					}));
					activateCrystal(coinCrystal, countAnimation);
					createScoreBubble(improvementScoreAmount, coinCrystal, countAnimation, scoreLabel, 3, 0);
					if (mUnlockTarget > 0 && mUnlockCounterType == UnlockBadgeType.CHALLENGE) {
						updateCounter(countAnimation);
					}
					countAnimation.addAction(Actions.delay(0.6f));
					break;
				}
			}
		}
		// Same pattern as the coins, for special or rooster coins, with a 0.15s pause after the
		// caption.
		if (mWasRace || previousSpecialCoins < collectedSpecialCoins) {
			for (int i = 0; i < improvements.size(); ++i) {
				if (improvements.get(i).component == ScoreBoard.ScoreComponent.SPECIAL_COIN_COMPONENT) {
					if (!mWasRace) {
						final int improvementScoreAmount = improvements.get(i).scoreAmount;
						final int collectiveDiff = collectedSpecialCoins - previousSpecialCoins;
						countAnimation.addAction(Actions.run(new Runnable() {
							@Override
							public void run() {
								int points = improvementScoreAmount * collectiveDiff;
								pointDescriptionLabel.setText("+" + I18N.__((newResult.character != GameState.Character.ROOSTER) ? "emeralds" : "rubies", collectiveDiff) + " +" + I18N.__("points", points));
							}
						}));
						countAnimation.addAction(Actions.delay(0.15f));
					}
					improvementIndex = i;
					break;
				}
			}
		}
		// Counts special or rooster coins one by one, with the same bubble and delay rule as the
		// coin loop.
		for (int n = 0; n < collectedSpecialCoins; ++n) {
			final int specialCoins = n + 1;
			countAnimation.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					specialCoinLabel.setText("" + ((newResult.character != GameState.Character.ROOSTER) ? GameSkin.GLYPH_COLLECTED_SPECIAL_COIN : GameSkin.GLYPH_COLLECTED_ROOSTER_COIN) + " " + specialCoins + " / " + totalSpecialCoins);
				}
			}));
			if (specialCoins > previousSpecialCoins || mWasRace) {
				createScoreBubble(improvements.get(improvementIndex).scoreAmount, specialCoinLabel, countAnimation, scoreLabel,
						Math.max(0.25f, 1.f / collectedSpecialCoins), 60);
			}
			countAnimation.addAction(Actions.delay(0.3f * Math.max(0.25f, 1.f / collectedSpecialCoins)));
		}

		if (!mWasRace) {
			for (int i = 0; i < improvements.size(); ++i) {
				if (improvements.get(i).component == ScoreBoard.ScoreComponent.SPECIAL_COIN_ACHIEVEMENT_COMPONENT) {
					specialCoinCrystal.setColor(1, 1, 1, crystalAlpha);
					countAnimation.addAction(Actions.delay(0.15f));
					final int improvementScoreAmount = improvements.get(i).scoreAmount;
					countAnimation.addAction(Actions.run(new Runnable() {
						@Override
						public void run() {
							String s = (newResult.character != GameState.Character.ROOSTER) ? I18N.__("allEmeralds") : I18N.__("allRubies");
							pointDescriptionLabel.setText(s + " +" + I18N.__("points", improvementScoreAmount));
						}
					}));
					activateCrystal(specialCoinCrystal, countAnimation);
					createScoreBubble(improvementScoreAmount, specialCoinCrystal, countAnimation, scoreLabel, 3, 0);
					if (mUnlockTarget > 0 && mUnlockCounterType == UnlockBadgeType.CHALLENGE) {
						updateCounter(countAnimation);
					}
					countAnimation.addAction(Actions.delay(0.6f));
					break;
				}
			}
		}

		for (int i = 0; i < improvements.size(); ++i) {
			if (improvements.get(i).component == ScoreBoard.ScoreComponent.TIME_COMPONENT) {
				// Time saved, measured against the faster of the previous best and the target; a
				// race compares with the target only. Example: best 50s, target 45s, new 40s gives
				// min(50,45)−40 = 5s.
				final long timeUnderTargetImprovementAmount = Math.min(mWasRace ? Long.MAX_VALUE : previousBest.elapsedTime, mNewScoreBoard.targetTimeNs) - newResult.elapsedTime;
				final int improvementScoreAmount = improvements.get(i).scoreAmount;
				countAnimation.addAction(Actions.run(new Runnable() {
					@Override
					public void run() {
						String diff = getDiffForTimeLabel(timeUnderTargetImprovementAmount);
						pointDescriptionLabel.setText(I18N.__("timeImprovedBy", diff) + " +" + I18N.__("points", improvementScoreAmount));
					}
				}));
				// Counts the time label up in about ten steps of 0.03s each. The step is at least
				// 1ns so a tiny gain cannot loop forever; 5s gives steps of 0.5s.
				for (long n = 0, step = Math.max(1, timeUnderTargetImprovementAmount / 10); n < timeUnderTargetImprovementAmount; n += step) {
					final long counter = n;
					countAnimation.addAction(Actions.run(new Runnable() {
						@Override
						public void run() {
							timeLabel.setText("-" + Game.timeToString(counter));
						}
					}));
					countAnimation.addAction(Actions.delay(0.030000001f));
				}
				countAnimation.addAction(Actions.run(new Runnable() {
					@Override
					public void run() {
						// Passes the negated amount so the final label reads as a minus
						// difference, matching the counted-up "-" values.
						timeLabel.setText(getDiffForTimeLabel(-timeUnderTargetImprovementAmount));
					}
				}));
				// The time bubble rises from the time label with speed factor 4, so its rise and
				// score pulse last 0.6s.
				createScoreBubble(improvements.get(i).scoreAmount, timeLabel, countAnimation, scoreLabel, 4, 60);
				countAnimation.addAction(Actions.delay(1.5f));
				break;
			}
		}
		if (!mWasRace) {
			for (int i = 0; i < improvements.size(); ++i) {
				// The time achievement follows the same crystal, caption, bubble and counter
				// pattern as the coin achievements.
				if (improvements.get(i).component == ScoreBoard.ScoreComponent.TIME_ACHIEVEMENT_COMPONENT) {
					timeCrystal.setColor(1, 1, 1, crystalAlpha);
					countAnimation.addAction(Actions.delay(0.15f));
					final long improvementScoreAmount = improvements.get(i).scoreAmount;
					countAnimation.addAction(Actions.run(new Runnable() {
						@Override
						public void run() {
							pointDescriptionLabel.setText(I18N.__("underTargetTime") + " +" + I18N.__("points", improvementScoreAmount));
						}
					}));
					activateCrystal(timeCrystal, countAnimation);
					createScoreBubble(improvements.get(i).scoreAmount, timeCrystal, countAnimation, scoreLabel, 4, 0);
					if (mUnlockTarget > 0 && mUnlockCounterType == UnlockBadgeType.CHALLENGE) {
						updateCounter(countAnimation);
					}
					countAnimation.addAction(Actions.delay(0.6f));
					break;
				}
			}
		}

		// A RACE counter advances once here, after all components, rather than once per crystal.
		if (mUnlockTarget > 0) {
			if (mUnlockCounterType == UnlockBadgeType.RACE) {
				updateCounter(countAnimation);
			}

			// Unlock reached: a label is placed hidden under the badge. After 0.3s the table
			// slides off (down if centred, right otherwise), the badge glides to the screen centre
			// raised by half the label height, and the label fades in after the move. The null
			// checks skip this when close has already run.
			if (mUnlockTotal >= mUnlockTarget) {
				mUnlockedLabel = new Label(I18N.__("challengeUnlocked"), mSkin);
				mUnlockedLabel.setSize(mUnlockedLabel.getPrefWidth(), mUnlockedLabel.getPrefHeight());
				mUnlockedLabel.setColor(1, 1, 1, 0.f);
				mUnlockedLabel.setPosition(mStage.getWidth() / 2 - mUnlockedLabel.getWidth() / 2, mStage.getHeight() / 2 - mCounterBadgeGroup.getHeight());
				stage.addActor(mUnlockedLabel);
				countAnimation.addAction(Actions.sequence(Actions.delay(0.3f), Actions.run(new Runnable() {
					@Override
					public void run() {
						if (mResultsTable != null && mUnlockedLabel != null) {
							if (mResultsInMiddle) {
								mResultsTable.addAction(Actions.moveTo(mResultsTable.getX(), -mResultsTable.getHeight(), 0.6f, Interpolation.pow2));
							} else {
								mResultsTable.addAction(Actions.moveTo(stage.getWidth(), mResultsTable.getY(), 0.6f, Interpolation.pow2));
							}
							mCounterBadgeGroup.addAction(Actions.moveTo(mStage.getWidth() / 2 - mCounterBadgeGroup.getWidth() / 2,
									mStage.getHeight() / 2 - mCounterBadgeGroup.getHeight() / 2 + mUnlockedLabel.getHeight() / 2, 0.6f, Interpolation.pow2));
							mUnlockedLabel.addAction(Actions.sequence(Actions.delay(0.6f), Actions.fadeIn(0.15f)));
						}
					}
				})));
			} else {
				// Not unlocked yet: the badge fades out, and after the 0.6s wait the screenshot
				// card is allowed and shown in its place.
				countAnimation.addAction(Actions.sequence(Actions.delay(0.3f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								hideCounter();
							}
						}),
						Actions.delay(0.6f),
						Actions.sequence(
								Actions.run(new Runnable() {
									@Override
									public void run() {
										mShouldShowScreenshot = true;
										showScreenshot();
									}
								}))));
			}
		}

		final String finalDescription;
		// Race caption: empty when there was no previous score, otherwise the absolute score
		// difference with a sign chosen by whether it rose. Normal caption: the new record time if
		// this run was faster, else the previous best time.
		if (mWasRace) {
			if (previousScore == 0) {
				finalDescription = "";
			} else {
				finalDescription = (((newScore - previousScore) > 0) ? "+" : "-") +
						I18N.__("points",
								Math.abs(newScore - previousScore));
			}
		} else {
			if (newResult.elapsedTime < previousBest.elapsedTime) {
				finalDescription = I18N.__("newRecordTime",
						Game.timeToString(newResult.elapsedTime));
			} else {
				finalDescription = I18N.__("bestTime",
						Game.timeToString(previousBest.elapsedTime));
			}
		}

		final boolean showTimeToBeat = !newScoreBoard.hasAchievement(
				newResult.character, ScoreBoard.Achievement.BEAT_TARGET_TIME);

		// Runs after the count-up. If the target time is still unmet, the caption loops forever:
		// 2s wait, target-time hint for 7s, final caption for 3s, with 0.15s fades between (about
		// 12.6s per cycle). The time label shows the difference for 5s before reverting to this
		// run's time.
		countAnimation.addAction(Actions.run(new Runnable() {
			@Override
			public void run() {
				// Set the point description title. It periodically alternates with a message
				// about the target time achievement. Only do this if the target time has not
				// already been met.
				if (showTimeToBeat) {
					pointDescriptionLabel.addAction(Actions.forever(Actions.sequence(
							Actions.delay(2.0f),
							Actions.fadeOut(0.15f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									pointDescriptionLabel.setText(I18N.__("beatTimeForPoints",
											Game.timeToString(mNewScoreBoard.targetTimeNs)));
								}
							}),
							Actions.fadeIn(0.15f),
							Actions.delay(7f),
							Actions.fadeOut(0.15f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									pointDescriptionLabel.setText(finalDescription);
								}
							}),
							Actions.fadeIn(0.15f),
							Actions.delay(3.0f)
					)));
				} else {
					pointDescriptionLabel.addAction(Actions.run(new Runnable() {
						@Override
						public void run() {
							pointDescriptionLabel.setText(finalDescription);
						}
					}));
				}
				timeLabel.addAction(Actions.sequence(
						Actions.delay(5),
						Actions.fadeOut(0.15f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								timeLabel.setText(Game.timeToString(newResult.elapsedTime));
							}
						}),
						Actions.fadeIn(0.15f)
				));
			}
		}));

		// The game-wide score label only appears for normal game types, and only once the count-up
		// finishes.
		if (gameType == GameState.GameType.NORMAL) {
			countAnimation.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					mScoreLabel = new ScoreLabel(mStage, mSkin, gameState, assetManager, socialManager, null);
				}
			}));
		}
		// The score pulses forever if the total rose; otherwise it stays dimmed at 0.4 alpha.
		if (previousScore < newScore) {
			scoreLabel.setColor(1, 1, 1, 1);
			countAnimation.addAction(Actions.run(new Runnable() {
				@Override
				public void run() {
					scoreLabel.addAction(
							Actions.forever(Actions.sequence(
									Actions.alpha(0.75f, 0.075f),
									Actions.delay(0.3f),
									Actions.fadeIn(0.075f),
									Actions.delay(0.3f))));
				}
			}));
		} else {
			scoreLabel.setColor(1, 1, 1, 0.4f);
		}

		// Starts the count-up. It runs alongside the fade-in sequence already on the table, since
		// actions on one actor play concurrently.
		mResultsTable.addAction(countAnimation);

		float buttonFontScale = 1.0f * mSkin.getFontScale();

		TextButton button;

		// Retry is hidden only when this is the game's final level and it was just unlocked for
		// the first time.
		if (!mLevel.isFinalLevelInGame() || !unlockedLevelForFirstTime) {
			button = addButton(I18N.__("retry"), new Runnable() {
				@Override
				public void run() {
					mListener.retry();
				}
			});
			button.setSize(button.getPrefWidth(), button.getPrefHeight());
			// When retry is wider than a third of the stage, the font drops to 0.7 of the skin
			// scale; the buttons created after it reuse buttonFontScale.
			if (button.getWidth() > stage.getWidth() / 3) {
				buttonFontScale = 0.7f * mSkin.getFontScale();
				button.getLabel().setFontScale(buttonFontScale);
				button.setSize(button.getPrefWidth(), button.getPrefHeight());
			}
			button.setPosition(stage.getWidth() / 4 - button.getPrefWidth() / 2, mButtonY);
		}

		if (mWasRace) {
			// Leaderboard uses shouldClose = false so the results stay up. If the player is not
			// signed in, it signs in first and shows the board only on success.
			if (mSocialManager != null) {
				button = addButton(I18N.__("leaderboard"), new Runnable() {
					@Override
					public void run() {
						if (mSocialManager.isSignedIn()) {
							mSocialManager.showRaceLeaderboard(mLevel.world, mCharacter);
						} else {
							mSocialManager.signIn(new SocialManager.SignInListener() {
								@Override
								public void signInCompleted(boolean succeeded) {
									if (succeeded) {
										mSocialManager.showRaceLeaderboard(mLevel.world, mCharacter);
									}
								}
							});
						}
					}
				}, false);
				((ExtendedCrystalDrawable) button.getStyle().up).continuingHighlightAnimation = true;
				button.getLabel().setFontScale(buttonFontScale);
				button.setSize(button.getPrefWidth(), button.getPrefHeight());
				button.setPosition(3 * stage.getWidth() / 4 - button.getPrefWidth() / 2, mButtonY);
			}

			button = addButton(I18N.__("exit"), new Runnable() {
				@Override
				public void run() {
					mListener.canceled();
				}
			});
			button.getLabel().setFontScale(buttonFontScale);
			button.setSize(button.getPrefWidth(), button.getPrefHeight());
			button.setPosition(stage.getWidth() / 2 - button.getPrefWidth() / 2, mButtonY);
		} else if (mLevel.isSpecialLevel()) {
			button = addButton(I18N.__("exit"), new Runnable() {
				@Override
				public void run() {
					mListener.canceled();
				}
			});
			button.getLabel().setFontScale(buttonFontScale);
			button.setSize(button.getPrefWidth(), button.getPrefHeight());
			button.setPosition(3 * stage.getWidth() / 4 - button.getPrefWidth() / 2, mButtonY);
		} else if (mLevel.isFinalLevelInWorld()) {
			button = addButton(I18N.__("continue"), new Runnable() {
				@Override
				public void run() {
					mListener.goToNextLevel();
				}
			});
			button.getLabel().setFontScale(buttonFontScale);
			button.setSize(button.getPrefWidth(), button.getPrefHeight());
			button.setPosition(3 * stage.getWidth() / 4 - button.getPrefWidth() / 2, mButtonY);
		} else {
			button = addButton(I18N.__("exit"), new Runnable() {
				@Override
				public void run() {
					mListener.canceled();
				}
			});
			button.getLabel().setFontScale(buttonFontScale);
			button.setSize(button.getPrefWidth(), button.getPrefHeight());
			button.setPosition(stage.getWidth() / 2 - button.getPrefWidth() / 2, mButtonY);

			button = addButton(I18N.__("nextLevel"), new Runnable() {
				@Override
				public void run() {
					mListener.goToNextLevel();
				}
			});
			button.getLabel().setFontScale(buttonFontScale);
			button.setSize(button.getPrefWidth(), button.getPrefHeight());
			button.setPosition(3 * stage.getWidth() / 4 - button.getPrefWidth() / 2, mButtonY);
		}

		// `button` holds the last button created, so keyboard focus goes to the forward or exit
		// choice.
		stage.setKeyboardFocus(button);
		mInputListener = new InputListener() {
			@Override
			public boolean keyDown(InputEvent event, int keycode) {
				boolean handled;
				// Back or Escape closes the screen and reports canceled once; nulling mListener
				// stops later key presses or badge clicks from reporting again.
				if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
					close();
					if (mListener != null) {
						mListener.canceled();
						mListener = null;
					}
					handled = true;
				} else {
					handled = false;
				}
				return handled;
			}
		};


		// The world progress strip is shown for normal levels only.
		if (!mWasRace) {
			createProgressIndicator(mLevelNameLabel);
		}

		stage.addListener(mInputListener);
		// Darkens the shared fader to 0.8 alpha behind the overlay; close fades it out again.
		skin.fader().addAction(Actions.alpha(0.8f, 0.15f));
	}

	/**
	 * Formats a signed time; negative values get "-" with the magnitude, and zero or positive
	 * values get "+".
	 */
	private String getDiffForTimeLabel(long diff) {
		return diff < 0
				? "-" + Game.timeToString(Math.abs(diff))
				: "+" + Game.timeToString(diff);
	}

	/**
	 * Queues a floating "+amount" label and its score increment into the given sequence.
	 * speedFactor stretches the rise and the score pulse, and liftAmount is the rise in dp.
	 */
	private void createScoreBubble(final int amount,
								   final Actor location,
								   SequenceAction sequence,
								   final Label scoreLabel,
								   final float speedFactor,
								   final float liftAmount) {
		final Label label = new Label("+" + amount, mSkin);
		// The position is read now, at build time, so the location actor must already be laid out.
		// The jitter is ±width/6 across and ±width/16 up; a 90-wide label gives about ±15 and
		// ±5.6.
		Vector2 pos = location.localToStageCoordinates(new Vector2());
		label.setAlignment(Align.center, Align.center);
		label.setPosition(pos.x + location.getWidth() / 2 - label.getPrefWidth() / 2 + (mRandom.nextFloat() - 0.5f) * location.getWidth() / 3,
				pos.y + location.getHeight() / 2 - label.getPrefHeight() / 2 + (mRandom.nextFloat() - 0.5f) * location.getWidth() / 8);

		label.setColor(1, 1, 1, 0);

		// When this step plays, the score and its label update, the label snaps to 1.2× and
		// settles back to 1 over speedFactor × 0.15s (0.45s for factor 3), and the bubble appears,
		// rises, fades and removes itself.
		sequence.addAction(Actions.run(new Runnable() {
			@Override
			public void run() {
				mCurrentScore += amount;
				scoreLabel.setText(I18N.__("points", mCurrentScore));
				scoreLabel.setOrigin(scoreLabel.getWidth() / 2, scoreLabel.getHeight() / 2);
				scoreLabel.addAction(Actions.sequence(Actions.scaleTo(1.2f, 1.2f), Actions.scaleTo(1, 1, speedFactor * 0.15f)));
				label.addAction(Actions.sequence(
					Actions.alpha(1),
					Actions.moveBy(0, liftAmount * mDisplayDensity, speedFactor * 0.15f, Interpolation.pow2Out),
					Actions.delay(0.075f),
					Actions.fadeOut(0.075f),
					Actions.removeActor()));
			}
		}));

		mScoreBubbles.add(label);

		mStage.addActor(label);
	}

	/**
	 * Draws one marker per level of the current world: completed or not, coloured by level type,
	 * fading in, with the current level pulsing.
	 */
	private void createProgressIndicator(Label alignmentLabel) {
		mProgressIndicator = new Group();
		World world = mLevel.world;
		if (world != null) {
			int n = world.levels.size();

			// Markers are drawn at density/5 of their drawable size.
			float scale = mDisplayDensity / 5.0f;
			for (int i = 0; i < n; ++i) {
				World.Level level = world.levels.get(i);
				// The board is loaded first so that a null scoreBoard afterwards means the level
				// was never completed.
				level.loadScoreboard();

				Image baseImage;

				if (level.scoreBoard != null) {
					baseImage = mSkin.createImage("indicator_completed");
				} else {
					baseImage = mSkin.createImage("indicator_notcompleted");
				}

				float w = (baseImage.getWidth() + 24) * scale;
				baseImage.setWidth(baseImage.getDrawable().getMinWidth() * scale);
				baseImage.setHeight(baseImage.getDrawable().getMinHeight() * scale);
				baseImage.setOrigin(baseImage.getWidth() / 2, baseImage.getHeight() / 2);

				float x;
				float y;
				// When the level name reaches past a quarter of the stage width, the row goes just
				// below the name; otherwise it sits to the right of the name.
				if (alignmentLabel.getX() + alignmentLabel.getPrefWidth() > mStage.getWidth() / 4) {
					x = alignmentLabel.getX() + i * w + 12 * scale;
					y = alignmentLabel.getY() - alignmentLabel.getPrefHeight() / 3;
				} else {
					x = alignmentLabel.getX() + alignmentLabel.getPrefWidth() + 24 * mDisplayDensity + i * w + 12 * scale;
					y = alignmentLabel.getY() + alignmentLabel.getPrefHeight() / 2;
				}

				if (level.isChallengeLevel()) {
					// Challenge levels are tinted gold and hidden levels black. Every marker
					// starts at alpha 0 and the fade-in below brings it up.
					baseImage.setColor(0xe9 / 255.f, 0xc9 / 255.f, 0x4c / 255.f, 0.0f);
				} else if (level.isHiddenLevel()) {
					baseImage.setColor(0, 0, 0, 0.0f);
				} else {
					baseImage.setColor(1, 1, 1, 0.0f);
				}

				baseImage.setPosition(x - baseImage.getHeight() / 2, y - baseImage.getHeight() / 2);

				baseImage.addAction(Actions.sequence(Actions.alpha(0), Actions.fadeIn(0.15f)));

				// The current level is matched by path and pulses between 1.1× and 1.3× for as
				// long as the strip is shown.
				if (level.path.equals(mLevel.path)) {
					baseImage.addAction(Actions.forever(Actions.sequence(
							Actions.scaleTo(1.1f, 1.1f, 0.15f),
							Actions.delay(0.15f),
							Actions.scaleTo(1.3f, 1.3f, 0.15f),
							Actions.delay(0.15f))));
				}
				mProgressIndicator.addActor(baseImage);
			}
			mStage.addActor(mProgressIndicator);
		}
	}

	/**
	 * Queues a crystal "pop": collapse to its centre at once, play the hit sound and start the
	 * shimmer, then bounce back to full size and alpha over 0.15s, followed by a 0.3s pause.
	 */
	private void activateCrystal(final Button crystal, SequenceAction sequence) {
		final LevelDrawable drawable = mSkin.levelDrawableFromButton(crystal);
		// Rest position captured in parent coordinates at build time; both the collapse and the
		// bounce-back are absolute moves relative to it.
		final Vector2 pos = crystal.localToParentCoordinates(new Vector2());
		sequence.addAction(Actions.run(new Runnable() {
			@Override
			public void run() {
				crystal.addAction(Actions.sequence(
					Actions.parallel(
							Actions.scaleTo(0.001f, 0.001f),
							Actions.moveTo(pos.x + drawable.getMinWidth() / 2, pos.y + drawable.getMinHeight() / 2)),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							// Volume preference 0–100 is mapped to 70% of full: 100 gives 0.7 and
							// 50 gives 0.35; 0 skips the sound.
							int volume = App.getPreferences().getInteger("soundVolume", 100);
							if (mBoomSound != null && volume > 0) {
								long id = mBoomSound.play();
								mBoomSound.setVolume(id, (volume / 100.f) * 0.7f);
							}
							drawable.shimmer = true;
						}
					}),
					Actions.sequence(
							Actions.parallel(
									Actions.alpha(1, 0.075f),
									Actions.scaleTo(1, 1, 0.15f, Interpolation.bounceIn),
									Actions.moveTo(pos.x, pos.y, 0.15f, Interpolation.bounceIn)))));
			}
		}));
		sequence.addAction(Actions.delay(0.3f));
	}

	/**
	 * Default buttons close the screen before running their action.
	 */
	private TextButton addButton(String text, final Runnable runnable) {
		return addButton(text, runnable, true);
	}

	private TextButton addButton(String text, final Runnable runnable, final boolean shouldClose) {
		final TextButton button = new TextButton(text, mSkin);
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Accepts only the first touch or the mouse. A closing button drops its listeners
				// first, so a second tap during the fade-out cannot fire the action again.
				if (event.getPointer() <= 0) {
					if (shouldClose) {
						button.clearListeners();
						close(button);
					}
					runnable.run();
				}
			}
		});
		// Buttons start 64dp below their spot and transparent, then slide up while fading in over
		// 0.15s.
		button.addAction(Actions.sequence(
				Actions.alpha(0),
				Actions.moveBy(0, -64 * mDisplayDensity),
				Actions.parallel(
						Actions.fadeIn(0.15f),
						Actions.moveBy(0, 64 * mDisplayDensity, 0.15f))));
		mButtons.add(button);
		mStage.addActor(button);
		mSkin.decorateButton(button);
		return button;
	}


	/**
	 * Closes with no chosen button, so every button slides down.
	 */
	public void close() {
		close(null);
	}

	private void close(TextButton choice) {
		// Nulling mResultsTable makes close run only once; later calls from keys, buttons or the
		// badge do nothing.
		if (mResultsTable != null) {
			mResultsTable.clearActions();
			mResultsTable.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
			mResultsTable = null;

			if (mUnlockedLabel != null) {
				mUnlockedLabel.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
			}

			if (mProgressIndicator != null) {
				mProgressIndicator.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
			}

			for (Actor bubble : mScoreBubbles) {
				bubble.remove();
			}

			for (Button crystal : mCrystals) {
				LevelDrawable drawable = mSkin.levelDrawableFromButton(crystal);
				Vector2 pos = crystal.localToParentCoordinates(new Vector2());
				crystal.addAction(Actions.sequence(
						Actions.parallel(
								Actions.scaleTo(0.001f, 0.001f, 0.15f),
								Actions.moveTo(pos.x + drawable.getMinWidth() / 2, pos.y + drawable.getMinHeight() / 2, 0.15f)),
						Actions.removeActor()));
			}

			// The chosen button fades where it stands and the others also slide 64dp down.
			for (TextButton button : mButtons) {
				button.addAction(Actions.sequence(
						Actions.parallel(
								Actions.fadeOut(0.15f),
								Actions.moveBy(0, (choice == button ? 0 : -64) * mDisplayDensity, 0.15f)),
						Actions.removeActor()));
			}

			if (mShareButton != null) {
				mShareButton.addAction(Actions.sequence(
						Actions.parallel(
								Actions.fadeOut(0.15f),
								Actions.moveBy(-64 * mDisplayDensity, 0, 0.15f)
						),
						Actions.removeActor()));
			}

			if (mBackButton != null) {
				mBackButton.addAction(Actions.sequence(
						Actions.parallel(
								Actions.fadeOut(0.15f),
								Actions.moveBy(-64 * mDisplayDensity, 0, 0.15f)
						),
						Actions.removeActor()));
				mBackButton = null;
			}

			if (mScoreLabel != null) {
				mScoreLabel.close();
			}

			mSkin.fader().addAction(Actions.fadeOut(0.15f));

			if (mLevelNameLabel != null) {
				mLevelNameLabel.addAction(Actions.sequence(
						Actions.parallel(
								Actions.fadeOut(0.15f),
								Actions.moveBy(0, 64 * mDisplayDensity, 0.15f)
						),
						Actions.removeActor()));
			}

			if (mScreenshotGroup != null) {
				// The card is taken off the stage and its gradient freed in one step. An action after
				// removeActor() would never run, as a removed actor is no longer acted.
				final Group screenshotGroup = mScreenshotGroup;
				final GradientActor screenshotGradient = mScreenshotGradient;
				Runnable removeCard = new Runnable() {
					@Override
					public void run() {
						screenshotGroup.remove();
						screenshotGradient.dispose();
					}
				};
				if (mResultsInMiddle) {
					mScreenshotGroup.addAction(Actions.sequence(
							Actions.parallel(
									Actions.fadeOut(0.15f),
									Actions.moveBy(0, mScreenshotImage.getHeight(), 0.15f, Interpolation.pow2)
							),
							Actions.run(removeCard)));
				} else {
					mScreenshotGroup.addAction(Actions.sequence(
							Actions.parallel(
									Actions.fadeOut(0.15f),
									Actions.moveBy(-mScreenshotImage.getWidth(), 0, 0.15f, Interpolation.pow2)
							),
							Actions.run(removeCard)));
				}
			}

			// A composite still held from an unfinished share is freed here.
			if (mCompositeScreenshot != null) {
				mCompositeScreenshot.dispose();
				mCompositeScreenshot = null;
			}

			// Deletes the saved share image, which is kept until now because the share target may
			// still be reading it.
			if (mCompositeScreenshotFile != null) {
				mCompositeScreenshotFile.delete();
				mCompositeScreenshotFile = null;
			}

			// Also fades the counter badge if it is still up; hideCounter is a no-op when it is
			// already gone.
			hideCounter();

			mStage.removeListener(mInputListener);
		}
	}

	/**
	 * Adds a single icon button that opens the given URL. Further calls are ignored while one
	 * exists; it slides in from 64dp left.
	 */
	public void addShareButton(final String url) {
		if (mShareButton == null) {
			mShareButton = mSkin.createIconButton("button_share", false, 32 * mDisplayDensity, new Runnable() {
				@Override
				public void run() {
					Gdx.net.openURI(url);
				}
			});
			mShareButton.setPosition((GameSkin.MARGIN_X - 32 + (mExtraButtonCount++) * 64) * mDisplayDensity, (GameSkin.MARGIN_X - 32) * mDisplayDensity);
			mShareButton.addAction(Actions.sequence(
					Actions.alpha(0),
					Actions.moveBy(-64 * mDisplayDensity, 0),
					Actions.parallel(
							Actions.fadeIn(0.15f),
							Actions.moveBy(64 * mDisplayDensity, 0, 0.15f))));
			mShareButton.setColor(1, 1, 1, 0);
			mStage.addActor(mShareButton);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// "Challenge Counter" functionality                                                 {{{1 //
	////////////////////////////////////////////////////////////////////////////////////////////////

	public enum UnlockBadgeType {
		/**
		 * CHALLENGE badges use the character's achievement glyph and lead to the challenge level
		 * when clicked; RACE badges use the diamond glyph, advance once at the end of the
		 * count-up, and report canceled when clicked.
		 */
		CHALLENGE, RACE
	}

	/**
	 * Shows the counter only while the unlock is still pending before this run and this run either
	 * added achievements or crossed the limit. Example with limit 6: previous 5, now 6 shows the
	 * counter and unlocks; previous 6, now 7 shows nothing; previous 3, now 3 shows nothing.
	 */
	private void initializeUnlockCounter(World.Level level,
			boolean unlockedLevelForFirstTime,
			int previouslyCollectedAchievementsForWorld,
			int collectedAchievementsForWorld) {
		// Update the challenge/special level unlock counter if relevant.
		int challengeLevelUnlockLimit = level.world.getChallengeLevelUnlockLimit();
		boolean challengeLevelUnlocked = previouslyCollectedAchievementsForWorld < challengeLevelUnlockLimit
				&& collectedAchievementsForWorld >= challengeLevelUnlockLimit;
		boolean shouldShowChallengeLevelCounter =
				(challengeLevelUnlocked
						|| previouslyCollectedAchievementsForWorld < collectedAchievementsForWorld)
						&& previouslyCollectedAchievementsForWorld < challengeLevelUnlockLimit;
		if (shouldShowChallengeLevelCounter) {
			mUnlockCounterType = UnlockBadgeType.CHALLENGE;
			mUnlockTarget = challengeLevelUnlockLimit;
			mUnlockCurrent = previouslyCollectedAchievementsForWorld;
			mUnlockTotal = collectedAchievementsForWorld;
			showCounter((mUnlockTotal >= mUnlockTarget));
		} else {
			mUnlockTarget = 0;
		}
	}

	/**
	 * Builds the diamond-shaped badge with the count and an icon once; later calls do nothing
	 * while it exists.
	 */
	private void showCounter(boolean unlocked) {
		if (mCounterBadgeGroup == null) {
			mUnlockCounterLabel = new Label("", mSkin);
			mUnlockCounterLabel.setText(mUnlockCurrent + "/" + mUnlockTarget);
			mUnlockCounterLabel.setOrigin(mUnlockCounterLabel.getPrefHeight()/2, mUnlockCounterLabel.getPrefWidth()/2);
			mUnlockCounterLabel.setSize(mUnlockCounterLabel.getPrefWidth(), mUnlockCounterLabel.getPrefHeight());

			mCounterBadgeGroup = new Group();

			Table levelBadgeTable = new Table(mSkin);
			final ExtendedCrystalDrawable badgeBackground = mSkin.decorateLevelBadge(levelBadgeTable);
			// Badge edge is 82dp times 1.2 on tablets or 0.96 elsewhere, or the table's preferred
			// size if that is larger.
			float scale = PlatformUtil.getInstance().isTabletDevice() ? 1.2f : 0.96000004f;
			levelBadgeTable.setSize(Math.max(scale * 82 * mDisplayDensity, levelBadgeTable.getPrefWidth()), Math.max(scale * 82 * mDisplayDensity, levelBadgeTable.getPrefHeight()));
			levelBadgeTable.setTransform(true);
			levelBadgeTable.setOrigin(levelBadgeTable.getWidth()/2, levelBadgeTable.getHeight()/2);
			mCounterBadgeGroup.addActor(levelBadgeTable);

			mUnlockCounterLabel.setPosition((levelBadgeTable.getWidth()/2 - mUnlockCounterLabel.getPrefWidth()/2), (levelBadgeTable.getHeight()/2 - mUnlockCounterLabel.getPrefHeight()/2));
			mCounterBadgeGroup.addActor(mUnlockCounterLabel);

			Label iconLabel;
			if (mUnlockCounterType == UnlockBadgeType.RACE) {
				iconLabel = new Label("" + GameSkin.GLYPH_WHITE_DIAMOND, mSkin);
			} else if (mCharacter == GameState.Character.ROOSTER) {
				iconLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENTS_ALL_ROOSTER, mSkin);
			} else {
				iconLabel = new Label("" + GameSkin.GLYPH_ACHIEVEMENTS_ALL_SPECIAL, mSkin);
			}
			iconLabel.setFontScale(0.7f * mSkin.getFontScale());
			iconLabel.setSize(iconLabel.getPrefWidth(), iconLabel.getPrefHeight());
			iconLabel.setOrigin(iconLabel.getPrefWidth() / 2, iconLabel.getPrefHeight() / 2);
			iconLabel.setAlignment(Align.center);
			iconLabel.setPosition((levelBadgeTable.getWidth()/2 - iconLabel.getPrefWidth()/2), mUnlockCounterLabel.getY() + mUnlockCounterLabel.getHeight() * 0.8f);
			mCounterBadgeGroup.addActor(iconLabel);

			// Only the background table is rotated, turning the square into a diamond while the
			// count and icon stay upright.
			levelBadgeTable.setRotation(45);

			// The badge is clickable when the unlock is reached or the unlockEverything preference
			// is set; a click clears its listeners, closes the screen and then reports.
			if (unlocked || App.getPreferences().getBoolean("unlockEverything")) {
				ClickListener clickListener = new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (event.getPointer() <= 0) {
							mCounterBadgeGroup.clearListeners();
							badgeBackground.onClicked(x, y);
							close();
							if (mListener != null) {
								if (mUnlockCounterType == UnlockBadgeType.CHALLENGE) {
									mListener.goToChallengeLevel();
								} else {
									mListener.canceled();
								}
							}
						}
					}
				};
				mCounterBadgeGroup.setTouchable(Touchable.enabled);
				mCounterBadgeGroup.addListener(clickListener);
				badgeBackground.setClickListener(clickListener);
			}

			mCounterBadgeGroup.setSize(levelBadgeTable.getWidth(), levelBadgeTable.getHeight());
			mCounterBadgeGroup.setOrigin(mCounterBadgeGroup.getWidth()/2,mCounterBadgeGroup.getHeight()/2);

			// Centred layouts put the badge at the top centre; otherwise it is centred in the left
			// quarter, the same spot the screenshot card uses.
			if (mResultsInMiddle) {
				mCounterBadgeGroup.setPosition(mStage.getWidth()/2 - mCounterBadgeGroup.getWidth()/2, mStage.getHeight() - mCounterBadgeGroup.getHeight() - 16 * mDisplayDensity);
			} else {
				mCounterBadgeGroup.setPosition(mStage.getWidth()/4 - mCounterBadgeGroup.getWidth()/2, mStage.getHeight()/2 - mCounterBadgeGroup.getHeight()/2);
			}


			mStage.addActor(mCounterBadgeGroup);
		}
	}

	private void updateCounter(SequenceAction countAnimation) {
		// Advances at build time and captures the value, clamped to the target; with 4 of 6, three
		// calls queue 5, 6 and 6.
		final int counter = Math.min(mUnlockTarget, ++mUnlockCurrent);
		countAnimation.addAction(Actions.run(new Runnable() {
			@Override
			public void run() {
				mUnlockCounterLabel.setText(counter + "/" + mUnlockTarget);
				mUnlockCounterLabel.setAlignment(Align.center, Align.center);
				mUnlockCounterLabel.setOrigin(mUnlockCounterLabel.getPrefHeight()/2, mUnlockCounterLabel.getPrefWidth()/2);
			}
		}));
	}

	private void hideCounter() {
		// Nulling the field makes repeat calls harmless and marks the badge as gone for the unlock
		// animation.
		if (mCounterBadgeGroup != null) {
			mCounterBadgeGroup.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));
			mCounterBadgeGroup = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Screenshot and Sharing functionality                                              {{{1 //
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void showScreenshot() {
		// Moves the card by two stage widths in one step, from its parked spot to the resting
		// spot, then fades it in. It does nothing until the card exists and is allowed.
		if (mScreenshotGroup != null && mShouldShowScreenshot) {
			mScreenshotGroup.addAction(Actions.sequence(
					Actions.moveBy(mStage.getWidth() * 2, 0),
					Actions.fadeIn(0.15f, Interpolation.pow2)));
		}
	}

	/**
	 * Builds the screenshot card once: the image, a dark gradient strip, the share buttons and
	 * caption, and an overlay (title, points, achievements, logo) that is attached only in the
	 * sharing view.
	 */
	public void addScreenshot(final Screenshot screenshot) {
		if (mScreenshotGroup == null) {
			mScreenshotGroup = new Group();
			mScreenshotGroup.setColor(1, 1, 1, 0);
			mStage.addActor(mScreenshotGroup);

			mScreenshotImage = new Image(screenshot.screenshotTexture());

			float w;
			float x;
			float y;
			if (mResultsInMiddle) {
				// Centred layout scales the card to 1/6 of the stage height. Example: stage 720
				// and a 1280×720 texture give h = 120 and w ≈ 213.
				float h = mStage.getHeight() / 6;
				w = h / (mScreenshotImage.getHeight() / mScreenshotImage.getWidth());
				mScreenshotImage.setHeight(h);
				mScreenshotImage.setWidth(w);
				x = mStage.getWidth() / 2 - mScreenshotImage.getWidth() / 2;
				y = mStage.getHeight() - mScreenshotImage.getHeight() - 16 * mDisplayDensity;
			} else {
				w = mStage.getWidth() / 4;
				// Split layout sets the width to a quarter of the stage and keeps the aspect; the
				// card is centred in the left quarter.
				mScreenshotImage.setHeight(mScreenshotImage.getHeight() / mScreenshotImage.getWidth() * w);
				mScreenshotImage.setWidth(w);
				x = mStage.getWidth() / 4 - mScreenshotImage.getWidth() / 2;
				y = mStage.getHeight() / 2 - mScreenshotImage.getHeight() / 2;
			}
			// Ratio of the displayed size to the texture size; 213/1280 ≈ 0.167. The overlay uses
			// it so its sizes are given in texture pixels.
			float imageScale = w / mScreenshotImage.getDrawable().getMinWidth();
			// Mirrors the image vertically about its centre, so it is drawn flipped but still
			// inside its own bounds.
			mScreenshotImage.setScaleY(-1);
			mScreenshotImage.setOrigin(mScreenshotImage.getWidth() / 2, mScreenshotImage.getHeight() / 2);
			mScreenshotGroup.addActor(mScreenshotImage);
			// Parked two stage widths left of its resting spot until showScreenshot moves it in.
			mScreenshotGroup.setPosition(x - mStage.getWidth() * 2, y);
			mScreenshotGroup.setRotation(mResultsInMiddle ? 5.0f : 11.0f);

			mScreenshotGradient = new GradientActor();
			mScreenshotGradient.setSize(mScreenshotImage.getWidth(), mScreenshotImage.getHeight() / 4);
			mScreenshotGradient.setColor(0, 0, 0, 1);
			mScreenshotGroup.addActor(mScreenshotGradient);

			ShareSupport shareSupport = PlatformUtil.getInstance().getShareSupport();
			Map<ShareSupport.AppType, String> shareIcons = new HashMap<>();
			shareIcons.put(ShareSupport.AppType.FACEBOOK, "fb_logo");
			shareIcons.put(ShareSupport.AppType.WHATSAPP,"whatsapp_logo");
			shareIcons.put(ShareSupport.AppType.TWITTER,"twitter_logo");

			if (Gdx.app.getType() == Application.ApplicationType.iOS) {
				shareIcons.put(null, "share_ios");
			} else {
				shareIcons.put(null, "share_android");
			}

			float shareButtonX = 0;
			for (final ShareSupport.AppType shareType : new ShareSupport.AppType[]{
					ShareSupport.AppType.FACEBOOK,
					ShareSupport.AppType.WHATSAPP,
					ShareSupport.AppType.TWITTER,
					null}) {
				// Share buttons exist only on touch platforms. The generic (null) entry is always
				// added there, while app-specific ones need the platform share support to report
				// support.
				if (PlatformUtil.getInstance().supportsTouch() && (shareType == null || shareSupport != null && shareSupport.supports(shareType))) {
					Button button = mSkin.createIconButton(shareIcons.get(shareType), false, 0, new Runnable() {
						@Override
						public void run() {
							if (!mShowingSharingScreen) {
								toggleSharingScreen();
							} else {
								shareScreenshot(shareType);
							}
						}
					}, mDisplayDensity / (mResultsInMiddle ? 8 : 6));
					button.setX(shareButtonX);
					// Buttons form a row from the card's left edge, overlapping by one unit.
					shareButtonX += button.getWidth() - 1;
					mScreenshotGroup.addActor(button);
					mShareButtons.add(button);
				}
			}

			// Hide the share label if we're not on a platform with touch support.
			mShareLabel = new Label(I18N.__("shareResult"), mSkin);
			if (!PlatformUtil.getInstance().supportsTouch()) {
				mShareLabel.setVisible(false);
			}
			mShareLabel.setFontScale(0.5f * mSkin.getFontScale());
			mShareLabel.setPosition(0, -32 * mDisplayDensity);
			mShareLabel.setWidth(mScreenshotImage.getWidth());
			mShareLabel.setAlignment(Align.center);
			mShareLabel.setRotation(mScreenshotImage.getRotation());
			mShareLabel.setTouchable(Touchable.disabled);
			mScreenshotGroup.addActor(mShareLabel);

			mScreenshotOverlayGroup = new Group();

			float padding = 16 * imageScale;

			Label label = new Label(mWasRace ? GameSkin.GLYPH_TROPHY + " " + mLevel.world.name : mLevel.name, mSkin);
			// Scales the font so its x-height equals 24 texture pixels on the card; the title uses
			// 70% of that.
			float fontScale = 24 * imageScale / label.getStyle().font.getXHeight();
			label.setFontScale(fontScale * 0.7f);
			label.setPosition(padding, mScreenshotImage.getHeight() - 24 * imageScale - label.getHeight()/2);
			mScreenshotOverlayGroup.addActor(label);

			// The points line uses the fastest result in a race and the character's total
			// otherwise; the fastest time is appended when a fastest result exists.
			ScoreBoard.Result fastestResult = mNewScoreBoard.getFastestResult(mCharacter);

			final int points = mWasRace ? mNewScoreBoard.totalScoreForResult(fastestResult)
					: mNewScoreBoard.computeTotalScoreForCharacter(mCharacter);

			String text = "";

			// Achievement glyphs appear only for normal levels, one per achievement the character
			// holds.
			if (!mWasRace) {
				if(mNewScoreBoard.hasAchievement(mCharacter, ScoreBoard.Achievement.COLLECTED_ALL_COINS)) {
					text += GameSkin.GLYPH_ACHIEVEMENT_ALL_COINS;
				}
				if(mNewScoreBoard.hasAchievement(mCharacter, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS)) {
					text += (mCharacter != GameState.Character.ROOSTER) ? GameSkin.GLYPH_ACHIEVEMENT_ALL_SPECIAL_COINS : GameSkin.GLYPH_ACHIEVEMENT_ALL_ROOSTER_COINS;
				}
				if(mNewScoreBoard.hasAchievement(mCharacter, ScoreBoard.Achievement.BEAT_TARGET_TIME)) {
					text += GameSkin.GLYPH_ACHIEVEMENT_BEAT_TARGET_TIME;
				}
			}

			Label pointsLabel = new Label(I18N.__("points", points), mSkin);
			if (fastestResult != null) {
				pointsLabel.setText(pointsLabel.getText() + ", " + Game.timeToString(fastestResult.elapsedTime) + " s");
			}
			pointsLabel.setWidth(mScreenshotImage.getWidth());
			pointsLabel.setAlignment(Align.center);
			pointsLabel.setFontScale(fontScale);
			pointsLabel.setPosition(padding, 36 * imageScale - pointsLabel.getHeight()/2);
			pointsLabel.setTouchable(Touchable.disabled);
			mScreenshotOverlayGroup.addActor(pointsLabel);

			Label achievementsLabel = new Label(text, mSkin);
			achievementsLabel.setWidth(mScreenshotImage.getWidth());
			achievementsLabel.setAlignment(Align.center);
			achievementsLabel.setFontScale(fontScale);
			achievementsLabel.setPosition(padding, 96 * imageScale - achievementsLabel.getHeight()/2);
			achievementsLabel.setTouchable(Touchable.disabled);
			mScreenshotOverlayGroup.addActor(achievementsLabel);

			Image logo = new Image(mSkin.uiTextureAtlas().findRegion("menu_logo"));
			w = mScreenshotImage.getWidth()/3;
			logo.setHeight(logo.getHeight() * w / logo.getWidth());
			logo.setWidth(w);
			logo.setPosition(mScreenshotImage.getWidth() - logo.getWidth() - padding, mScreenshotImage.getHeight() - logo.getHeight() - padding);
			mScreenshotOverlayGroup.addActor(logo);

			// Tapping the image toggles the sharing view, again for the first touch or mouse only.
			mScreenshotImage.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (event.getPointer() <= 0) {
						toggleSharingScreen();
					}
				}
			});

			// Shows the card at once only when no counter badge is waiting for the same spot.
			if (mShouldShowScreenshot) {
				showScreenshot();
			}
		}
	}

	/**
	 * Swaps between the small tilted card and an enlarged, upright card centred on the stage,
	 * moving the table, the buttons, the share row, the overlay and the back button in the
	 * opposite direction.
	 */
	private void toggleSharingScreen() {
		if (!mShowingSharingScreen) {
			// Centred layout scales the card to half the stage height (image 120 on a 720 stage
			// gives 3×); the split layout uses 1.5×.
			final float s = mResultsInMiddle ? (mStage.getHeight()/2) / mScreenshotImage.getHeight() : 1.5f;
			mScreenshotGroup.addAction(Actions.parallel(
					Actions.moveTo(mStage.getWidth() / 2 - mScreenshotImage.getWidth() * s / 2, mStage.getHeight() / 2 - mScreenshotImage.getHeight() * s / 2, 0.3f, Interpolation.pow2),
					Actions.rotateTo(0, 0.3f, Interpolation.pow2),
					Actions.scaleTo(s, s, 0.3f, Interpolation.pow2)));
			if (mResultsInMiddle) {
				mResultsTable.addAction(Actions.moveTo(mResultsTable.getX(), -mResultsTable.getHeight(), 0.3f, Interpolation.pow2));
			} else {
				mResultsTable.addAction(Actions.moveTo(mStage.getWidth(), mResultsTable.getY(), 0.3f, Interpolation.pow2));
			}

			for (TextButton button : mButtons) {
				button.addAction(Actions.parallel(
						Actions.moveTo(button.getX(), -mStage.getHeight()/4, 0.3f, Interpolation.pow2)));
			}

			float x = 0;

			float w = mScreenshotImage.getWidth();
			// Spreads the share buttons evenly under the card; 4 buttons under a 213-wide image
			// get about 53 each, centred in their slot.
			float step = w / mShareButtons.size();
			for (final Button button : mShareButtons) {
				float buttonX = step/2 + x - button.getWidth()/2;
				float buttonY = -button.getHeight();
				button.addAction(Actions.parallel(
						Actions.moveTo(buttonX, (mResultsInMiddle ? 1.0f : 1.3f) * buttonY - 4 * mDisplayDensity, 0.3f, Interpolation.pow2),
						Actions.scaleTo(mResultsInMiddle ? 1.0f : 1.3f, mResultsInMiddle ? 1.0f : 1.3f, 0.3f, Interpolation.pow2)));
				x += step;
			}

			mShareLabel.addAction(Actions.fadeOut(0.15f));

			// The overlay is attached only while enlarged, so the small card shows the bare
			// screenshot.
			mScreenshotGroup.addActor(mScreenshotOverlayGroup);
			mScreenshotOverlayGroup.setColor(1, 1, 1, 0);
			mScreenshotOverlayGroup.addAction(Actions.fadeIn(0.3f));

			mBackButton = mSkin.createBackButton(new Runnable() {
				@Override
				public void run() {
					toggleSharingScreen();
				}
			});
			mBackButton.setPosition((GameSkin.MARGIN_X - 32) * mDisplayDensity, (GameSkin.MARGIN_X - 32) * mDisplayDensity);
			mStage.addActor(mBackButton);

			mShowingSharingScreen = true;
		} else {
			// Restores the same resting spot and tilt that addScreenshot used.
			float x;
			float y;
			if (mResultsInMiddle) {
				x = mStage.getWidth() / 2 - mScreenshotImage.getWidth() / 2;
				y = mStage.getHeight() - mScreenshotImage.getHeight() - 16 * mDisplayDensity;
			} else {
				x = mStage.getWidth() / 4 - mScreenshotImage.getWidth() / 2;
				y = mStage.getHeight() / 2 - mScreenshotImage.getHeight() / 2;
			}
			mScreenshotGroup.addAction(Actions.parallel(
					Actions.moveTo(x, y, 0.3f, Interpolation.pow2),
					Actions.rotateTo((mResultsInMiddle ? 5.0f : 11.0f), 0.3f, Interpolation.pow2),
					Actions.scaleTo(1, 1, 0.3f, Interpolation.pow2)));
			// Matches the constructor's placement: centred at half the width in the centred layout
			// and at 70% otherwise.
			mResultsTable.addAction(Actions.moveTo((mResultsInMiddle ? 0.5f : 0.7f) * mStage.getWidth() - mResultsTable.getWidth() / 2, mStage.getHeight() / 2 - mResultsTable.getHeight() / 2, 0.3f, Interpolation.pow2));

			for (TextButton button : mButtons) {
				button.addAction(Actions.moveTo(button.getX(), mButtonY, 0.3f, Interpolation.pow2));
			}

			x = 0;
			for (final Button button : mShareButtons) {
				button.addAction(Actions.parallel(
						Actions.moveTo(x, 0, 0.3f, Interpolation.pow2),
						Actions.scaleTo(1, 1, 0.3f, Interpolation.pow2)));
				x += button.getWidth() - 1;
			}

			mShareLabel.addAction(Actions.fadeIn(0.3f));

			// The overlay is removed from the group but kept in the field, so the next toggle can
			// attach it again.
			mScreenshotOverlayGroup.addAction(Actions.sequence(Actions.fadeOut(0.15f), Actions.removeActor()));

			if (mBackButton != null) {
				mBackButton.addAction(Actions.sequence(
						Actions.parallel(
								Actions.fadeOut(0.15f),
								Actions.moveBy(-64 * mDisplayDensity, 0, 0.15f)
						),
						Actions.removeActor()));
				mBackButton = null;
			}

			mShowingSharingScreen = false;
		}
	}

	/**
	 * Renders the image, gradient and overlay into an off-screen screenshot at the texture's own
	 * resolution, saves it, and hands the file to the platform share support. Only one composite
	 * exists at a time.
	 */
	private void shareScreenshot(final ShareSupport.AppType shareType) {
		if (mCompositeScreenshot == null) {
			final int w = (int) mScreenshotImage.getDrawable().getMinWidth();
			final int h = (int) mScreenshotImage.getDrawable().getMinHeight();
			mCompositeScreenshot = new Screenshot(mAssetManager, w, h);
			try {
				mCompositeScreenshot.beginTakingScreenshot();

				Camera camera = new OrthographicCamera(w, h);
				camera.position.set(w / 2, h / 2, 0);
				camera.update();

				Batch batch = mStage.getBatch();
				batch.getTransformMatrix().idt();
				// Scales the stage batch so actors sized for the screen fill the full texture;
				// 1280/213 gives about 6×.
				float scale = w / mScreenshotImage.getWidth();
				batch.getTransformMatrix().scale(scale, scale, 1);
				batch.setProjectionMatrix(camera.combined);
				batch.begin();
				mScreenshotImage.draw(batch, 1);
				mScreenshotGradient.draw(batch, 1);
				for (final Actor actor : mScreenshotOverlayGroup.getChildren()) {
					actor.draw(batch, 1);
				}
				batch.end();
			} finally {
				mCompositeScreenshot.endTakingScreenshot();
			}
			mCompositeScreenshot.save(new Screenshot.Listener() {
				@Override
				public void saved(FileHandle file) {
					ShareSupport shareSupport = PlatformUtil.getInstance().getShareSupport();
					if (shareSupport != null) {
						String screenshotPath = Gdx.files.getExternalStoragePath() + file.path();

						String path = mLevel.path;
						if (mWasRace) {
							path = mLevel.world.getCurrentRace().levels.get(0).path;
						}
						// The world name is the path up to the first "_", and the level name is
						// the part after the first "/" up to its next "_"; "w1_a/l2_b" gives "w1"
						// and "l2". A race uses the first level of the current race.
						String shareWorldName = path.split("[_]", 2)[0];
						String shareLevelName = path.split("[/]", 2)[1].split("[_]", 2)[0];
						String shareURL;

						if (mWasRace) {
							shareURL = "http://sharing.example/race/" + shareWorldName + "/" + shareLevelName;
						} else {
							shareURL = "http://sharing.example/play/" + shareWorldName + "/" + shareLevelName;
						}

						// The null type opens the generic share sheet; otherwise the chosen app is
						// targeted directly.
						if (shareType == null) {
							shareSupport.share(I18N.__("shareText", shareURL), I18N.__("shareResult"), screenshotPath);
						} else {
							shareSupport.shareTo(shareType, I18N.__("shareText", shareURL), screenshotPath);
						}
						// The file is kept for close to delete, and the composite is freed so the
						// next share renders again; the card then returns to its small form.
						mCompositeScreenshotFile = file;
						if (mCompositeScreenshot != null) {
							mCompositeScreenshot.dispose();
							mCompositeScreenshot = null;
						}

						toggleSharingScreen();
					}
				}

				@Override
				public void noPermissions() {
					// Without storage permission, the composite is dropped and the sharing view
					// closes, so a later tap can try again.
					if (mCompositeScreenshot != null) {
						mCompositeScreenshot.dispose();
						mCompositeScreenshot = null;
					}
					toggleSharingScreen();
				}
			});
		}
	}

	/**
	 * Receives the player's choice. Each of these is reached from a button, the back key or the
	 * unlock badge after the screen has begun closing.
	 */
	public interface Listener {
		void canceled();
		void retry();
		void goToNextLevel();
		void goToChallengeLevel();
	}
}
