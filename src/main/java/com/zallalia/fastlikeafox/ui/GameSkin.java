/*
 * Extends the scene2d skin loaded from a JSON file with factories that build and decorate the
 * game's widgets: crystal-drawn buttons, badges, sliders, icon buttons, labels, images and
 * character drawables. The UI texture atlas and the UI level are supplied after construction and
 * must be set before the factories that read them are used. Each crystal drawable is stored in
 * mActorDrawables against its actor and registered once with the shared Fader. Every decoration
 * and each update call sweeps that map, disposing drawables whose actors are no longer on a stage.
 * dispose releases the fader, the remaining crystal drawables and the UI level.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Scaling;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.SocialManager;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.rendering.ShaderManager;

import java.util.ArrayList;

/**
 * Skin for the game's UI. Also contains many utility functions for setting up the game's user
 * interface with crystal-decorated widgets.
 */
public class GameSkin extends Skin {
    /**
     * Base padding in density-independent units around icon buttons, multiplied by the display
     * density where used; at density 2 it becomes 64 pixels.
     */
    public static final float BUTTON_PADDING = 32;

    /**
     * Screen margins in density-independent units, shared by every instance; the constructor
     * raises them by half on platforms without touch support.
     */
    public static float MARGIN_X = 20;
    public static float MARGIN_Y = 45;

    // extra glyphs in the private use area of the font

    public final static char GLYPH_CHINESE_TRADITIONAL = 0xe012;
    public final static char GLYPH_CHINESE = 0xe013;

    /**
     * First code point of the extra glyph range, equal to the first achievement glyph below.
     */
    public final static char EXTRA_GLYPH_START = 0xe000;

    public final static char GLYPH_ACHIEVEMENT_ALL_COINS = 0xe000;
    public final static char GLYPH_ACHIEVEMENT_ALL_ROOSTER_COINS = 0xe001;
    public final static char GLYPH_ACHIEVEMENT_ALL_SPECIAL_COINS = 0xe002;
    public final static char GLYPH_ACHIEVEMENT_BEAT_TARGET_TIME = 0xe003;
    public final static char GLYPH_ACHIEVEMENT_EMPTY = 0xe004;
    public final static char GLYPH_ACHIEVEMENTS_ALL_ROOSTER = 0xe005;
    public final static char GLYPH_ACHIEVEMENTS_ALL_SPECIAL = 0xe006;
    public final static char GLYPH_COLLECTED_COIN = 0xe007;
    public final static char GLYPH_COLLECTED_ROOSTER_COIN = 0xe008;
    public final static char GLYPH_COLLECTED_SPECIAL_COIN = 0xe009;

    public final static char GLYPH_TIME = 0xe00a;
    public final static char GLYPH_LOCK = 0xe00b;

    public final static char GLYPH_PLAY_LOGIN = 0xe00c;

    public final static char GLYPH_WHITE_DIAMOND = 0xe00e;
    public final static char GLYPH_BLACK_DIAMOND = 0xe00d;

    public final static char GLYPH_TROPHY = 0xe00f;
    public final static char GLYPH_PLAY_LEADERBOARD = 0xe010;
    public final static char GLYPH_PLAY_ACHIEVEMENTS = 0xe014;
    public final static char GLYPH_JAPANESE = 0xe011;

    /**
     * Stays null until setUiTextureAtlas is called; until then the border and icon factories skip
     * their decoration and return undecorated widgets.
     */
    private TextureAtlas mUiTextureAtlas;
    private final Stage mUiStage;

    private Level mUiLevel;
    private Fader mFader;

    /**
     * Owns each crystal drawable created by the decorators, keyed by the actor that shows it.
     * Every entry pairs with one fader subscription, which is released when cleanUpDrawables
     * removes that entry.
     */
    private ObjectMap<Actor, Drawable> mActorDrawables = new ObjectMap<Actor, Drawable>();
    /**
     * Scratch list reused by cleanUpDrawables, so dead actors are not removed from the map while
     * its keys are being iterated.
     */
    private ArrayList<Actor> mDeadActors= new ArrayList<Actor>();

    // display density reported by the platform
    private float mDisplayDensity;

    /**
     * @param skinFile a json file containing all resources referenced by the skin
     * @param uiStage  stage used for UI rendering
     */
    public GameSkin(FileHandle skinFile, Stage uiStage, ShaderManager shaderManager) {
        // Loads the skin resources first; adjustFontScale below expects a font named
        // "default-font" among them.
        super(skinFile);

        // Non-touch platforms get margins 1.5 times larger (20 to 30, 45 to 67.5). The fields are
        // static, so this affects every instance and is never reverted.
        if (!PlatformUtil.getInstance().supportsTouch()) {
            MARGIN_X = 30;
            MARGIN_Y = 67.5f;
        }

        mUiStage = uiStage;
        // The fader is added to the UI stage, and every crystal drawable made later is given this
        // same fader.
        mFader = new Fader(mUiStage, shaderManager, 1);
        mUiStage.addActor(mFader);

        // The density must be stored before adjustFontScale runs, because getFontScale multiplies
        // by it; with the field still at zero the font scale would be zero.
        mDisplayDensity = Gdx.graphics.getDensity();
        adjustFontScale();
    }

    /**
     * We resize our fonts to be the correct size on different resolutions, and this will adjust all
     * of the settings for rendering the font correctly.
     */
    public void adjustFontScale() {
        BitmapFont font = getFont("default-font");

        // Scale comes from the density relative to its nearest bucket, so the font keeps a similar
        // physical size across screens.
        font.getData().setScale(getFontScale());

        // Linear filtering keeps the scaled glyphs smooth instead of blocky when the scale is not
        // a whole number.
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // numerals get a fixed width, and the period no kerning
        font.setFixedWidthGlyphs("0123456789");
        // Kerning pairs are stored on the first glyph of each pair, so clearing them on '.'
        // removes every adjustment for characters that follow a period.
        BitmapFont.Glyph glyph = font.getData().getGlyph('.');
        glyph.kerning = null;

        // With markup enabled, color tags in label text are parsed instead of drawn as plain
        // characters.
        font.getData().markupEnabled = true;
    }

    /**
     * @return the standard density bucket (in dpi) closest to the display's density
     */
    public static int getDensityBucket() {
        // Converts the density factor to dpi; a factor of 1 is 160 dpi.
        int density = (int) (Gdx.graphics.getDensity() * 160);
        int[] densities = {160, 240, 320, 480};
        int bucket = 0;
        int minDist = Integer.MAX_VALUE;

        // Picks the closest bucket with a strict comparison, so a tie keeps the smaller one. A
        // factor of 2.625 gives 420 dpi, which is 60 from 480 and 100 from 320, so 480 wins. At
        // 400 dpi, 320 and 480 are both 80 away, so 320 is kept.
        for (int i = 0; i < densities.length; ++i) {
            int dist = Math.abs(density - densities[i]);
            if (dist < minDist) {
                minDist = dist;
                bucket = densities[i];
            }
        }

        return bucket;
    }

    /**
     * Scale the font relative to the nearest density bucket.
     */
    public float getFontScale() {
        // Example: density 2.625 gives 420 / 480 = 0.875; density 2 gives 320 / 320 = 1. The
        // bucket reads the live density while the numerator uses the value cached in the
        // constructor.
        return mDisplayDensity * 160 /  getDensityBucket();
    }

    /**
     * @return a skin controlled fader, used to define transitions between screens
     */
    public Fader fader() {
        return mFader;
    }

    @Override
    public void dispose() {
        // Only ExtendedCrystalDrawables are disposed here. Other drawables in the map are just
        // dropped. The skin's own resources, such as its fonts, go with Skin.dispose.
        mFader.dispose();

        // Only drawables still in the map are reached here; ones already released by
        // cleanUpDrawables were disposed earlier.
        for (Drawable drawable : mActorDrawables.values())
            if (drawable instanceof ExtendedCrystalDrawable)
                ((ExtendedCrystalDrawable)drawable).dispose();

        mActorDrawables.clear();

        // The UI level passed to setUiLevel is owned by the skin and is disposed with it.
        if (mUiLevel != null) {
            mUiLevel.dispose();
            mUiLevel = null;
        }
        super.dispose();
    }

    /**
     * Button borders from the UI texture atlas with the default padding.
     */
    private NinePatch getButtonBorders(boolean huge) {
        // These paddings match the crystal offset that createCrystalIconButton sets.
        return getButtonBorders(20, 20, 15, 23, huge);
    }

    /**
     * Button borders from the UI texture atlas with the given padding, scaled to the display
     * density. Returns null if the atlas or the region is missing.
     */
    private NinePatch getButtonBorders(int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, boolean huge) {
        NinePatch buttonBorders = null;
        if (mUiTextureAtlas != null) {
            // Huge borders come from a separate atlas region with larger fixed left, right, top
            // and bottom split sizes.
            TextureRegion uiTextureRegion = mUiTextureAtlas.findRegion(huge ? "huge_button_borders_hollow" : "button_borders_hollow");
            if (uiTextureRegion != null) {
                if (huge) {
                    buttonBorders = new NinePatch(uiTextureRegion, 76, 76, 71, 81);
                } else {
                    buttonBorders = new NinePatch(uiTextureRegion, 60, 60, 56, 66);
                }

                // Padding is set before scaling because NinePatch.scale multiplies both the split
                // sizes and the padding. At density 3 the patch keeps its atlas size, and at
                // density 1.5 it is halved.
                buttonBorders.setPadding(paddingLeft, paddingRight, paddingTop, paddingBottom);
                buttonBorders.scale(mDisplayDensity / 3, mDisplayDensity / 3);
            }
        }

        return buttonBorders;
    }

    /**
     * Gives the play button a large crystal background with a continuing highlight animation.
     */
    public void decoratePlayButton(TextButton button) {
        NinePatch buttonBorders = getButtonBorders(true);
        if (buttonBorders != null) {
            ExtendedCrystalDrawable buttonDrawable = new ExtendedCrystalDrawable(mUiStage, mFader, buttonBorders);
            // The style is copied so that other widgets sharing the skin's named style keep their
            // original look.
            TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(button.getStyle());

            buttonDrawable.brightness = 0.65f;
            buttonDrawable.continuingHighlightAnimation = true;
            buttonDrawable.crystalDensity = 40;
            buttonDrawable.crystalRoundness = 45;
            buttonDrawable.squircle = false;

            style.up = buttonDrawable;
            button.setStyle(style);

            // The horizontal inner padding grows with density, for example 32 pixels each side at
            // density 2.
            button.padRight(16 * mDisplayDensity).padLeft(16 * mDisplayDensity);

            // The click animation flag is false here, so a click only forwards the tap point to
            // the drawable.
            finalizeButtonDecoration(button, buttonDrawable, false);
        }
    }

    /**
     * Gives a text button a crystal background.
     */
    public void decorateButton(TextButton button) {
        // Same as the play button, but with normal-size borders and the drawable's default crystal
        // settings.
        NinePatch buttonBorders = getButtonBorders(false);
        if (buttonBorders != null) {
            ExtendedCrystalDrawable buttonDrawable = new ExtendedCrystalDrawable(mUiStage, mFader, buttonBorders);
            TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(button.getStyle());

            buttonDrawable.brightness = 0.65f;
            style.up = buttonDrawable;
            button.setStyle(style);

            button.padRight(16 * mDisplayDensity).padLeft(16 * mDisplayDensity);

            finalizeButtonDecoration(button, buttonDrawable, false);
        }
    }

    /**
     * Gives a label the button borders as its background.
     */
    public void decorateLabel(Label label) {
        // The label gets a plain nine-patch background, not a crystal drawable, so nothing is
        // tracked in mActorDrawables and nothing is subscribed to the fader.
        NinePatch buttonBorders = getButtonBorders(false);
        if (buttonBorders != null) {
            Label.LabelStyle style = new Label.LabelStyle(label.getStyle());
            style.background = new NinePatchDrawable(buttonBorders);

            label.setStyle(style);
        }
    }

    /**
     * Drawables that a level button can show
     */
    public enum LevelDrawableId {
        /**
         * Each ordinal is passed to LevelDrawable by createLevelButton, so reordering these
         * constants changes which drawable a button shows.
         */
        COIN_CRYSTAL,
        SPECIAL_COIN_CRYSTAL,
        TIME_CRYSTAL,
        ROOSTER_COIN_CRYSTAL
    }

    /**
     * Gives the table a crystal background and returns it, or null if no borders are available
     */
    public ExtendedCrystalDrawable decorateLevelBadge(Table table) {
        // Uses the huge borders with a crystal density twice the play button's; callers get the
        // drawable back so they can adjust it further.
        NinePatch buttonBorders = getButtonBorders(true);
        ExtendedCrystalDrawable buttonDrawable = null;
        if (buttonBorders != null) {
            buttonDrawable = new ExtendedCrystalDrawable(mUiStage, mFader, buttonBorders);
            buttonDrawable.brightness = 0.65f;
            buttonDrawable.crystalDensity = 80;
            buttonDrawable.crystalRoundness = 45;
            buttonDrawable.squircle = false;

            table.setBackground(buttonDrawable);
            // The sweep runs before the new entry is added, so the table itself is not yet in the
            // map when dead actors are collected.
            cleanUpDrawables();
            mActorDrawables.put(table, buttonDrawable);
            mFader.addBackgroundTextureSubscriber();
        }

        return buttonDrawable;
    }

    /**
     * Crystal background for a generic button, with the same settings and click handling as
     * decorateButton.
     */
    public void decorateIconButton(Button button) {
        NinePatch buttonBorders = getButtonBorders(false);
        if (buttonBorders != null) {
            ExtendedCrystalDrawable buttonDrawable = new ExtendedCrystalDrawable(mUiStage, mFader, buttonBorders);
            Button.ButtonStyle style = new Button.ButtonStyle(button.getStyle());

            buttonDrawable.brightness = 0.65f;
            style.up = buttonDrawable;
            button.setStyle(style);

            button.padRight(16 * mDisplayDensity).padLeft(16 * mDisplayDensity);

            finalizeButtonDecoration(button, buttonDrawable, false);
        }
    }

    /**
     * Reads the atlas directly, so setUiTextureAtlas must have been called first; the 12-texel
     * left and right splits keep the bar's ends from stretching.
     */
    public NinePatch horizontalBar() {
        return new NinePatch(mUiTextureAtlas.findRegion("thin_bar"), 12, 12, 0, 0);
    }

    /**
     * Gives the slider a crystal knob and a thin bar as track. Touch-downs on the slider are
     * stopped from propagating further.
     */
    public void decorateSlider(Slider slider) {
        // stop touch-downs from reaching other listeners
        slider.addListener(new InputListener() {
            // The slider's own listener, added when the slider was built, runs before this one, so
            // dragging still works. event.stop then keeps the touch from reaching the slider's
            // ancestors, and returning false keeps this listener from getting the later drag and
            // up events.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.stop();

                return false;
            }
        });

        NinePatch track = horizontalBar();
        // The knob is a crystal drawable built on the normal button borders.
        ExtendedCrystalDrawable buttonDrawable = new ExtendedCrystalDrawable(mUiStage, mFader, getButtonBorders(false));
        Drawable sliderBackgroundDrawable = new NinePatchDrawable(track);
        Slider.SliderStyle sliderStyle = new Slider.SliderStyle(slider.getStyle());

        sliderStyle.knob = buttonDrawable;
        sliderStyle.background = sliderBackgroundDrawable;
        slider.setStyle(sliderStyle);

        // track the knob so it is disposed along with the slider
        mActorDrawables.put(slider, buttonDrawable);
        mFader.addBackgroundTextureSubscriber();
    }

    /**
     * Gives a table holding sliders a crystal background
     */
    public void decorateSliderTable(Table table) {
        // Tracked and subscribed like the other crystal backgrounds, so it is released once the
        // table leaves its stage.
        ExtendedCrystalDrawable buttonDrawable = new ExtendedCrystalDrawable(mUiStage, mFader, getButtonBorders(false));

        buttonDrawable.setFillWithPoints(false);
        buttonDrawable.brightness = 0.65f;
        table.setBackground(buttonDrawable);
        cleanUpDrawables();
        mActorDrawables.put(table, buttonDrawable);
        mFader.addBackgroundTextureSubscriber();
    }

    /**
     * Hooks up click handling and tracks the drawable so it is disposed once the button leaves
     * the stage
     */
    private void finalizeButtonDecoration(final Button button,
                                          final ExtendedCrystalDrawable buttonDrawable,
                                          final boolean clickAnimation) {
        // A single listener serves two roles: it is added to the button to receive clicks, and it
        // is handed to the drawable through setClickListener.
        ClickListener clickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // pointer greater then zero is multi-touch
                if (event.getPointer() <= 0 && !button.isDisabled()) {
                    // When the flag is set, the button dips to 90% of its current scale and then
                    // grows to 150% of it; both targets are taken from the scale at the moment of
                    // the click.
                    if (clickAnimation) {
                        button.addAction(
                            Actions.sequence(
                                Actions.scaleTo(button.getScaleX() * 0.9f, button.getScaleY() * 0.9f, 0.0375f),
                                Actions.scaleTo(button.getScaleX()*1.5f, button.getScaleY()*1.5f, 0.15f)));
                    }

                    buttonDrawable.onClicked(x, y);
                }
            }
        };

        button.addListener(clickListener);
        buttonDrawable.setClickListener(clickListener);
        // Sweeping before the put keeps the map limited to live actors. It also means a decorated
        // button must be on a stage before the next sweep, which runs on the next decoration or
        // update call, or its drawable is disposed.
        cleanUpDrawables();
        mActorDrawables.put(button, buttonDrawable);
        mFader.addBackgroundTextureSubscriber();
    }

    /**
     * Disposes the drawables of actors that are no longer on a stage
     */
    private void cleanUpDrawables() {
        // Any actor without a stage is treated as dead, including one that was decorated but not
        // yet added to a stage.
        for (Actor actor : mActorDrawables.keys())
            if (actor.getStage() == null)
                mDeadActors.add(actor);

        if (!mDeadActors.isEmpty()) {
            for (Actor deadActor: mDeadActors) {
                Drawable drawable = mActorDrawables.get(deadActor);
                // Each removal releases one fader subscription, matching the one taken when the
                // entry was added.
                if (drawable instanceof ExtendedCrystalDrawable)
                    ((ExtendedCrystalDrawable)drawable).dispose();
                mActorDrawables.remove(deadActor);
                mFader.removeBackgroundTextureSubscriber();
            }

            mDeadActors.clear();
        }
    }

    /**
     * Creates a button that shows the given drawable of the UI level
     */
    public Button createLevelButton(LevelDrawableId levelDrawableId, float size) {
        Button button = new Button(this);
        Button.ButtonStyle style = new Button.ButtonStyle(button.getStyle());

        // The drawable id's ordinal is passed twice, alongside the literal 0 and 1 arguments; the
        // button draws from the UI level set through setUiLevel.
        LevelDrawable levelDrawable = new LevelDrawable(mFader, mUiLevel, levelDrawableId.ordinal(), 0, levelDrawableId.ordinal(), 1);

        // stretch it to the specified size constraint
        levelDrawable.setMinWidth(size);
        levelDrawable.setMinHeight(size);

        style.up = levelDrawable;
        button.setStyle(style);
        // Transform is enabled so scale actions on this button take effect around the origin set
        // below.
        button.setTransform(true);

        button.setOrigin(button.getWidth() / 2, button.getHeight() / 2);

        // clear any left over listeners
        button.clearListeners();

        return button;
    }

    /**
     * Returns the button's up drawable when it is a LevelDrawable, and null for any other style.
     */
    LevelDrawable levelDrawableFromButton(Button button) {
        LevelDrawable levelDrawable = null;
        if (button instanceof Button) {
            if (button.getStyle().up instanceof LevelDrawable) {
                levelDrawable = ((LevelDrawable) button.getStyle().up);
            }
        }

        return levelDrawable;
    }

    /**
     * Sets the level whose sprites are used in the UI
     */
    public void setUiLevel(Level uiLevel) {
        // must prepare
        uiLevel.prepareToDraw();
        mUiLevel = uiLevel;
    }

    public Level uiLevel() {
        return mUiLevel;
    }

    public void setUiTextureAtlas(TextureAtlas uiTextureAtlas) {
        // use linear magnification on all of the atlas textures
        for (Texture texture : uiTextureAtlas.getTextures())
            texture.setFilter(texture.getMinFilter(), Texture.TextureFilter.Linear);

        mUiTextureAtlas = uiTextureAtlas;
    }

    public TextureAtlas uiTextureAtlas() {
        return mUiTextureAtlas;
    }

    /**
     * Back button in the top-left corner, hidden on platforms without touch support
     */
    public Button createBackButton(Runnable runnable) {
        return createBackButton(0, runnable);
    }

    /**
     * Back button in the top-left corner that slides in after the given delay, hidden on platforms
     * without touch support
     */
    public Button createBackButton(float delay, Runnable runnable) {
        // The button starts hidden and slides in from the left after the delay, as described in
        // createTopLeftActionButton.
        Button backButton = createTopLeftActionButton("button_back", delay, runnable);

        if (!PlatformUtil.getInstance().supportsTouch()) {
            backButton.setVisible(false);
        }

        return backButton;
    }

    public Button createPlayButton(Runnable runnable) {
        return createTopLeftActionButton("button_play", 0, runnable);
    }

    public Button createTopLeftActionButton(String iconName, float delay, Runnable runnable) {
        // The trailing padding is kept equal to the primary padding; both are added to the slide
        // distance.
        float primaryPadding = BUTTON_PADDING * mDisplayDensity;
        float trailingPrimaryPadding = primaryPadding;
        float marginX = MARGIN_X * mDisplayDensity;
        float marginY = MARGIN_Y * mDisplayDensity;

        Button actionButton = createCrystalIconButton(iconName, true, primaryPadding, runnable);

        // place it in the top-left corner, compensating for the padding
        actionButton.setX(marginX - primaryPadding);
        actionButton.setY(mUiStage.getHeight() - marginY - primaryPadding);

        // animate it coming from the left while fading in
        actionButton.addAction(
            Actions.sequence(Actions.alpha(0),
                Actions.moveBy(-64 * mDisplayDensity - trailingPrimaryPadding, 0),
                Actions.delay(delay),
                Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(64 * mDisplayDensity + trailingPrimaryPadding, 0, 0.15f))
            )
        );

        // Alpha is also zeroed here, so the button stays invisible before the first act runs the
        // action sequence.
        actionButton.setColor(1, 1, 1 , 0);

        return actionButton;
    }

    /**
     * Button showing an icon from the UI atlas, scaled to the display density
     */
    public Button createIconButton(String iconButtonName, boolean clickListenerOneShot, float padding, Runnable runnable) {
        // Scale is density / 3, so the atlas art is drawn at full size at density 3.
        return createIconButton(iconButtonName, clickListenerOneShot, padding, runnable, mDisplayDensity / 3);
    }

    /**
     * Button showing an icon from the UI atlas with the given padding and scale
     */
    public Button createIconButton(String iconButtonName, boolean clickListenerOneShot, float padding, Runnable runnable, float scale) {
        Button button = new Button(this);

        if (mUiTextureAtlas != null) {
            TextureAtlas.AtlasRegion atlasRegion = mUiTextureAtlas.findRegion(iconButtonName);
            if (atlasRegion != null) {

                // The drawable is not a crystal drawable, so it is not stored in mActorDrawables
                // and needs no fader subscription.
                PaddedSpriteDrawable buttonDrawable = new PaddedSpriteDrawable(new TextureAtlas.AtlasSprite(atlasRegion), padding, scale);

                Button.ButtonStyle style = new Button.ButtonStyle(button.getStyle());
                style.up = buttonDrawable;
                button.setStyle(style);

                // set the default size based on the padded sprite drawable
                button.setWidth(buttonDrawable.getMinWidth());
                button.setHeight(buttonDrawable.getMinHeight());

                button.setTransform(true);
                button.setOrigin(button.getWidth() / 2, button.getHeight() / 2);

                // With a null runnable the button shows its icon but has no click handling.
                if (runnable != null) {
                    final ClickListener clickListener = getClickListenerForIconButton(button, runnable, clickListenerOneShot, null);

                    button.addListener(clickListener);
                }
            }
        }

        return button;
    }

    /**
     * Icon button drawn with crystals, scaled to the display density
     */
    public Button createCrystalIconButton(String iconButtonName, boolean clickListenerOneShot, float padding, Runnable runnable) {
        return createCrystalIconButton(iconButtonName, clickListenerOneShot, padding, runnable, mDisplayDensity / 3);
    }

    /**
     * Icon button drawn with crystals, with the given padding and scale
     */
    public Button createCrystalIconButton(String iconButtonName, boolean clickListenerOneShot, float padding, Runnable runnable, float scale) {
        Button button = new Button(this);

        if (mUiTextureAtlas != null) {
            TextureAtlas.AtlasRegion atlasRegion = mUiTextureAtlas.findRegion(iconButtonName);
            if (atlasRegion != null) {

                Sprite iconSprite = new TextureAtlas.AtlasSprite(atlasRegion);
                // The crystals are built from the icon sprite itself, not from nine-patch borders,
                // and the transparent flag is set on this drawable.
                ExtendedCrystalDrawable buttonDrawable = new ExtendedCrystalDrawable(mUiStage, mFader, iconSprite);
                buttonDrawable.setPadding(padding);
                buttonDrawable.setScale(scale);
                buttonDrawable.transparent = true;
                // The offset values equal the default button border padding used by
                // getButtonBorders.
                buttonDrawable.setCrystalOffset(20, 20, 15, 23);
                buttonDrawable.brightness = 0.7f;
                buttonDrawable.crystalRoundness = 12;

                Button.ButtonStyle style = new Button.ButtonStyle(button.getStyle());
                style.up = buttonDrawable;
                button.setStyle(style);

                // set the default size based on the padded sprite drawable
                button.setWidth(buttonDrawable.getMinWidth());
                button.setHeight(buttonDrawable.getMinHeight());
                button.setTransform(true);
                button.setOrigin(button.getWidth() / 2, button.getHeight() / 2);

                if (runnable != null) {
                    final ClickListener clickListener = getClickListenerForIconButton(button, runnable, clickListenerOneShot, buttonDrawable);

                    buttonDrawable.setClickListener(clickListener);
                    button.addListener(clickListener);
                }

                // Tracked only when the atlas region exists; a missing atlas or region yields an
                // empty, undecorated button that is not in the map.
                cleanUpDrawables();
                mActorDrawables.put(button, buttonDrawable);
                mFader.addBackgroundTextureSubscriber();
            }
        }

        return button;
    }

    private ClickListener getClickListenerForIconButton(final Button button, final Runnable runnable, final boolean clickListenerOneShot, final ExtendedCrystalDrawable buttonDrawable) {
        ClickListener clickListener = new ClickListener() {
            // Holds the button's scale from before the first press, so the press and release
            // animations always return to it.
            float mOrigScale;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // pointer greater then zero is multi-touch
                if (event.getPointer() <= 0 && !button.isDisabled()) {
                    // one-shot buttons ignore any further input
                    if (clickListenerOneShot) {
                        // This clears every listener, this one included. The scale-back in touchUp
                        // is queued before the call to super.touchUp that triggers clicked, so the
                        // button still regains its size.
                        button.clearListeners();
                    }

                    // Plain icon buttons and the leaderboard text button pass null here, so only
                    // crystal buttons forward the tap point.
                    if (buttonDrawable != null) {
                        buttonDrawable.onClicked(x, y);
                    }

                    runnable.run();
                }
            }

            float origScale() {
                // Zero means not captured yet, so the first call records the current scale; a
                // button whose scale is really zero would be re-read on every call.
                if (mOrigScale == 0) {
                    mOrigScale = button.getScaleX();
                }

                return mOrigScale;
            }

            /**
             * Shrink the button while it is pressed, so the user knows when it has been tapped
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button2) {
                boolean handled = false;
                // The button shrinks only when the base listener accepts the touch, which it does
                // for the first pointer pressed on the button.
                if (super.touchDown(event, x, y, pointer, button2)) {
                    if (!button.isDisabled())
                        button.addAction(Actions.scaleTo(origScale() * 0.85f, origScale() * 0.85f, 0.0375f));

                    handled = true;
                }

                return handled;
            }

            /**
             * When we drag off the button, it should also bounce back
             */
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                super.touchDragged(event, x, y, pointer);
                // Once the pointer leaves the tap square, the press no longer counts as a click,
                // so the button returns to its captured scale.
                if (!inTapSquare() && !button.isDisabled()) {
                    button.addAction(Actions.scaleTo(origScale(), origScale(), 0.0375f));
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button2) {
                if (!button.isDisabled()) {
                    button.addAction(Actions.scaleTo(origScale(), origScale(), 0.0375f));
                }

                super.touchUp(event, x, y, pointer, button2);
            }
        };

        // A side of 65 density-independent units, 130 pixels at density 2, decides how far a drag
        // may go before the press stops being a tap.
        clickListener.setTapSquareSize(65 * mDisplayDensity);

        return clickListener;
    }

    /**
     * A label made of an image followed by text
     */
    public ImageTextButton createImageTextLabel(String iconName) {
        // A single space is used as the text, and callers set the real text later.
        ImageTextButton button = new ImageTextButton(" ", this);

        if (mUiTextureAtlas != null) {
            TextureAtlas.AtlasRegion atlasRegion = mUiTextureAtlas.findRegion(iconName);
            if (atlasRegion != null) {

                SpriteDrawable backDrawable = new SpriteDrawable(new TextureAtlas.AtlasSprite(atlasRegion));

                ImageTextButton.ImageTextButtonStyle style = new ImageTextButton.ImageTextButtonStyle(button.getStyle());
                style.imageUp = backDrawable;
                button.setStyle(style);

                // The icon's minimum size follows the same density / 3 scale as the icon buttons.
                button.getImageCell().minWidth(backDrawable.getMinWidth() * mDisplayDensity / 3);
                button.getImageCell().minHeight(backDrawable.getMinHeight() * mDisplayDensity / 3);
            }
        }

        return button;
    }

    public Image createImage(String name) {
        Image image = new Image();

        if (mUiTextureAtlas != null) {
            TextureAtlas.AtlasRegion atlasRegion = mUiTextureAtlas.findRegion(name);
            if (atlasRegion != null) {

                SpriteDrawable backDrawable = new SpriteDrawable(new TextureAtlas.AtlasSprite(atlasRegion));
                image.setDrawable(backDrawable);
                // Scaling.fit keeps the image's aspect ratio when it is laid out at another size.
                image.setScaling(Scaling.fit);

                image.setWidth(backDrawable.getMinWidth());
                image.setHeight(backDrawable.getMinHeight());
            }
        }

        return image;
    }

    /**
     * Gets the title label for various UI screens
     */
    public Label createTitleLabel() {
        // Placed at the top-left margin; its y is the stage height minus the scaled vertical
        // margin, for example 90 pixels below the top at density 2.
        Label titleLabel = new Label(" ", this);

        float marginY = MARGIN_Y * mDisplayDensity;

        titleLabel.setAlignment(Align.left, Align.left);
        titleLabel.setX(MARGIN_X * mDisplayDensity);
        titleLabel.setY(mUiStage.getHeight() - marginY);

        return titleLabel;
    }

    public Label createMenuTitleLabel() {
        Label titleLabel = new Label(" ", this);
        float marginY = MARGIN_Y * mDisplayDensity;

        titleLabel.setAlignment(Align.left, Align.left);
        // Menu titles use a fixed indent of 70 density-independent units instead of MARGIN_X, but
        // the same vertical margin.
        titleLabel.setX(70 * mDisplayDensity);
        titleLabel.setY(mUiStage.getHeight() - marginY);

        return titleLabel;
    }

    public SkeletonDrawable createCharacterDrawable(GameState.Character character) {
        // Checked only when assertions are enabled; it matches the three cases handled by the
        // switch below.
        assert GameState.Character.values().length == 3;

        Level.Sprite sprite;
        switch (character) {
            case GOLDEN_FOX:
                // Reads sprites from the UI level, so setUiLevel must have been called first.
                sprite = uiLevel().sprites.get("player_golden");
                break;
            case FOX:
                sprite = uiLevel().sprites.get("player");
                break;
            case ROOSTER:
                sprite = uiLevel().sprites.get("player_rooster");
                break;
            default:
                return null;
        }

        SkeletonDrawable skeletonDrawable = new SkeletonDrawable(sprite.skeletonData);
        // The root bone's scale decides the drawn size of the whole skeleton: 60 per density unit,
        // 120 at density 2.
        skeletonDrawable.skeleton().getRootBone().setScale(60 * mDisplayDensity);

        return skeletonDrawable;
    }

    public Image getLogoImage() {
        // Reads the atlas directly, so setUiTextureAtlas must have been called first.
        return new Image(mUiTextureAtlas.findRegion("menu_logo"));
    }

    public Image getImage(String imageName) {
        return new Image(mUiTextureAtlas.findRegion(imageName));
    }

    /**
     * Button that shows the leaderboard, signing in first if needed
     */
    public Button createTopScoreButton(final SocialManager socialManager, float x, float y, final World world) {
        final Runnable showLeaderBoardRunnable = new Runnable() {
            @Override
            public void run() {
                // A signed-in player sees the leaderboard at once: the race board for the fox when
                // a world is given, otherwise the top scores.
                if (socialManager.isSignedIn()) {
                    if (world != null) {
                        socialManager.showRaceLeaderboard(world, GameState.Character.FOX);
                    }
                    else {
                        socialManager.showTopScores();
                    }
                } else {
                    // Otherwise the player signs in first, and the same choice of board is made
                    // only if sign-in succeeds; a failed sign-in shows nothing.
                    socialManager.signIn(new SocialManager.SignInListener() {
                        @Override
                        public void signInCompleted(boolean succeeded) {
                            if (succeeded) {
                                if (world != null) {
                                    socialManager.showRaceLeaderboard(world, GameState.Character.FOX);
                                }
                                else {
                                    socialManager.showTopScores();
                                }
                            }
                        }
                    });
                }
            }
        };

        Button leadersButton;
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            // On Android the button is a text button showing a font glyph, chosen once from the
            // sign-in state at the moment it is built.
            leadersButton = new TextButton("" + ((socialManager.isSignedIn()) ? GLYPH_PLAY_LEADERBOARD : GLYPH_PLAY_LOGIN), this);
            ((TextButton) leadersButton).getLabel().setFontScale(1.25f * getFontScale());
            // Size at density 2 is 178 by 184 pixels; the same listener as the icon buttons gives
            // it the press and release scaling.
            leadersButton.setWidth(25 * mDisplayDensity + 64 * mDisplayDensity);
            leadersButton.setHeight(28 * mDisplayDensity + 64 * mDisplayDensity);
            leadersButton.setTransform(true);

            leadersButton.setOrigin(leadersButton.getWidth() / 2, leadersButton.getHeight() / 2);

            // Not one-shot, so the button stays usable after showing the board.
            final ClickListener clickListener = getClickListenerForIconButton(leadersButton, showLeaderBoardRunnable, false, null);

            leadersButton.addListener(clickListener);
        } else {
            // Elsewhere it is a crystal icon button, which is tracked and swept like the other
            // crystal widgets.
            leadersButton = createCrystalIconButton("button_leaderboard", false, BUTTON_PADDING * mDisplayDensity, showLeaderBoardRunnable);
        }

        leadersButton.setPosition(x, y);

        // slide in from the nearer side of the stage
        float fromXDelta = ((x < mUiStage.getWidth() / 2) ? -64 : 64) * mDisplayDensity;
        leadersButton.addAction(Actions.sequence(Actions.alpha(0), Actions.moveBy(fromXDelta, 0), Actions.parallel(Actions.fadeIn(0.15f), Actions.moveBy(-fromXDelta, 0, 0.15f))));
        leadersButton.setColor(1, 1, 1 , 0);

        return leadersButton;
    }

    public void update() {
        // Lets the owner release drawables of actors that have left their stage without decorating
        // anything new.
        cleanUpDrawables();
    }
}
