/*
 * Loads one game level in two phases and hands it to a Listener. The constructor shows or reuses a
 * loading spinner, makes back/escape cancel, and schedules loadLevel on the asset manager's loader
 * thread. loadLevel reads an optional level.dat float blob and reads level.json twice: once for
 * shared paged data, then for shapes, items, layers, sprites, sounds and tuning values. Along the
 * way it queues textures, atlases, sounds and music with the asset manager. When the asset manager
 * reports that loading finished, finalizeLevel swaps each queued handle for its loaded object and
 * the listener receives the Level. mListener also serves as the cancel flag: once it is null,
 * later callbacks do nothing.
 */
package com.zallalia.fastlikeafox.resources;

import android.util.JsonReader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.TimeUtils;
import com.esotericsoftware.spine.SkeletonData;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ShadowRecording;
import com.zallalia.fastlikeafox.Tutorial;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class LevelLoader {
    /**
     * Page size handed to PagedBinaryFile when the shared data file is opened in
     * setupSharedDataPages.
     */
    private static final int SHARED_DATA_PAGE_SIZE = 262144;

    /**
     * All loading work starts from here, so the Config must already name a World.Level with a
     * path. A null stage means headless loading: no spinner, no key listener, and cancellation
     * then comes only from loader errors.
     */
    public LevelLoader(Stage stage, GameSkin skin, GameAssetManager assetManager, ShaderManager shaderManager, Config config, Listener l) {
        mAssetManager = assetManager;
        mListener = l;
        mConfig = config;
        mShaderManager = shaderManager;
        // Read once here. On low-end devices loadLevel skips the blocks atlas, so meshes fall back
        // to their own texture files.
        mIsLowEndDevice = PlatformUtil.getInstance().isLowEndDevice();
        mTracing = PlatformUtil.getInstance().getTracing();
        mStartTimeMillis = TimeUtils.millis();

        if (stage != null) {
            // An explicit loadingText wins. Otherwise a localized message is built from the
            // level's name.
            String loadingText = config.loadingText;
            if (loadingText == null) {
                loadingText = I18N.__("loadingLevel", config.level.name);
            }

            mStage = stage;
            // When the caller passes in a spinner that is already showing, it is reused and
            // relabelled instead of a new one being added to the stage.
            if (config.loadingSpinner != null) {
                mSpinner = config.loadingSpinner;
                mSpinner.hideText();
                mSpinner.setText(loadingText);
                mSpinner.showText(4);
                mSpinner.showSmallSpinnerThing();

                // Clearing the field hands ownership of the spinner to this loader, so the same
                // Config cannot give that spinner to a second loader.
                config.loadingSpinner = null;
            }
            else {
                // The new spinner's cancel button leads to the same didCancelLoading path as the
                // back key.
                mSpinner = createSpinner(mStage, mConfig.level, skin, loadingText, new Spinner.Listener() {
                    @Override
                    public void canceled() {
                        didCancelLoading();
                    }
                });
            }
            if (config.loadingImage != null) {
                mSpinner.showImage(config.loadingImage, null, null, 1, 0, 0.7f, 40);
            }

            // Either BACK or ESCAPE cancels. Returning true marks the event as handled so other
            // stage listeners do not also react to the key. Other keys pass through.
            mInputListener = new InputListener() {
                public boolean keyDown(InputEvent event, int keycode) {
                    boolean handled = false;
                    if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                        didCancelLoading();
                        handled = true;
                    }
                    return handled;
                }
            };

            // Added to the stage, not to an actor, so it sees key events whatever has focus. It is
            // removed both on cancel and on finish.
            mStage.addListener(mInputListener);
        }

        mTracing.begin("levelLoader.start");
        // Only scheduling happens on the calling thread. The heavy reads run later on the loader
        // thread.
        startLoadingLevel(mConfig.level.path);
        mTracing.end();
    }

    /**
     * Adds the spinner to the given stage before returning it, so the caller only has to keep the
     * reference.
     */
    public static Spinner createSpinner(Stage uiStage,  World.Level level, GameSkin skin, String loadingText, Spinner.Listener listener) {
        Spinner spinner = new Spinner(uiStage, skin, loadingText, listener);
        uiStage.addActor(spinner);
        return spinner;
    }

    /**
     * Runs at most once, because mListener is set to null at the end; a second call, or a finish
     * callback that arrives after a cancel, finds null and does nothing. The spinner and key
     * listener are torn down before the listener is told, so the UI is released even if canceled()
     * throws.
     */
    private void didCancelLoading() {
        if (mListener != null) {
            Gdx.app.debug("LevelLoader", "Level loading cancelled for " + mConfig.level.path);
            if (mStage != null) {
                mSpinner.close();
                mStage.removeListener(mInputListener);
            }
            mListener.canceled();
            mListener = null;
        }
    }

    /**
     * The Level is created here on the calling thread, but it is filled only on the loader thread
     * and given out only through levelLoaded.
     */
    private void startLoadingLevel(String path) {
        final Level level = new Level();
        level.worldLevel = mConfig.level;
        // Attract mode is the only case that turns on mask shaders.
        level.useMaskShaders = mConfig.gameType == GameState.GameType.ATTRACT_MODE;

        // The preference defaults to true. When it reads false, nothing is scheduled and neither
        // listener callback is ever called.
        if (App.getPreferences().getBoolean("offline", true)) {
            // Resolves the level folder before the loader thread starts calling
            // mAssetManager.resolve for files under it.
            mAssetManager.resolveDirectory(path);

            mAssetManager.runOnLoaderThread(new Runnable() {
                public void run() {
                    try {
                        loadLevel(level);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        Gdx.app.postRunnable(new Runnable() {
                            public void run() {
                                didCancelLoading();
                            }
                        });
                    }
                }
            });
        }
    }

    private void loadNextArchive(final Level level, final ArrayList<String> urls) throws IOException {
        if (urls.isEmpty()) {
            loadLevel(level);
        }
        else {
            String path = urls.get(0);
            urls.remove(0);

            new ArchiveLoader(null, null, mAssetManager, path, new ArchiveLoader.Listener() {
                public void archiveLoaded(FileHandle archiveFile) {
                    if (mListener != null) {
                        try {
                            loadNextArchive(level, urls);
                        }
                        catch (IOException e) {
                            canceled();
                        }
                    }
                }

                public void canceled() {
                    Gdx.app.postRunnable(new Runnable() {
                        public void run() {
                            didCancelLoading();
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs on the loader thread. It only reads files and queues assets; objects that need the
     * loaded assets are wired up later in finalizeLevel. Every file lookup checks for null and for
     * existence, so any of these files may be absent.
     */
    private void loadLevel(Level level) throws IOException {
        mTracing.begin("loadLevel");
        String levelPath = level.worldLevel.path;

        FileHandle binaryFile = mAssetManager.resolve(levelPath + "/" + "level.dat");
        if (binaryFile != null && binaryFile.exists()) {
            // The whole blob is kept in memory. readBinaryFloats indexes it by float position when
            // no shared paged data exists.
            byte[] data = binaryFile.readBytes();
            mBinaryData = ByteBuffer.wrap(data);
            // Set before asFloatBuffer, because the float view takes its byte order from the
            // buffer at the moment it is created.
            mBinaryData.order(ByteOrder.LITTLE_ENDIAN);
            mBinaryFloatData = mBinaryData.asFloatBuffer();
        }

        level.spriteTextureAtlasHandle = mAssetManager.resolve(levelPath + "/" + "sprites.atlas");
        if (level.spriteTextureAtlasHandle != null && level.spriteTextureAtlasHandle.exists()) {
            mAssetManager.load(level.spriteTextureAtlasHandle, TextureAtlas.class);
        }

        // The same file is opened twice. The first pass must finish first: it sets
        // mSharedBinaryData, and the second pass's readBinaryFloats calls depend on it to choose
        // their source.
        FileHandle levelFile = mAssetManager.resolve(levelPath + "/" + "level.json");
        if (levelFile != null && levelFile.exists()) {
            InputStream is = levelFile.read();
            try {
                setupSharedDataPages(level, is);
            }
            finally {
                is.close();
            }

            is = levelFile.read();
            try {
                parseLevel(is, level);
            }
            finally {
                is.close();
            }
        }

        if (!mIsLowEndDevice) {
            level.blockTextureAtlasHandle = mAssetManager.resolve(levelPath + "/" + "blocks.atlas");
            if (level.blockTextureAtlasHandle != null && level.blockTextureAtlasHandle.exists()) {
                mAssetManager.load(level.blockTextureAtlasHandle, TextureAtlas.class);
            }
        }

        // Picks the shadow recording to race against. Race mode uses the current race's scoreboard
        // for this level, and gets no recording when no race is active or its scoreboard fails to
        // load.
        if (mConfig.gameType == GameState.GameType.RACE) {
            World.Race race = mConfig.level.world.getCurrentRace();
            if (race != null) {
                if (race.loadScoreboard(mConfig.level)) {
                    level.activeShadowRecording = race.scoreBoards.get(mConfig.level).loadShadowRecording(mConfig.character);
                }
            }
        }
        else {
            // Outside races the level's own scoreboard is loaded first, so the scoreBoard check
            // just below sees it.
            mConfig.level.loadScoreboard();
            // A timedemo with an explicit path replays that recording. Tutorials never get a
            // shadow, and other modes use the scoreboard's recording for the chosen character.
            if (mConfig.gameType == GameState.GameType.TIMEDEMO && mConfig.timedemoPath != null) {
                level.activeShadowRecording = ShadowRecording.load(mConfig.timedemoPath);
            }
            else if (mConfig.level.scoreBoard != null && mConfig.gameType != GameState.GameType.TUTORIAL) {
                level.activeShadowRecording = mConfig.level.scoreBoard.loadShadowRecording(mConfig.character);
            }
        }

        if (mConfig.gameType == GameState.GameType.TUTORIAL) {
            level.tutorialResources = new Tutorial.Resources();
            level.tutorialResources.spotlightTextureHandle = mAssetManager.resolve(levelPath + "/" + "spotlight.png");
            if (level.tutorialResources.spotlightTextureHandle != null && level.tutorialResources.spotlightTextureHandle.exists()) {
                mAssetManager.load(level.tutorialResources.spotlightTextureHandle, Texture.class);
            }
        }

        mTracing.begin("initializeOnBackgroundThread");
        // Called after parsing and before the finish listener is registered, so it sees every
        // parsed shape, item and mesh.
        level.initializeOnBackgroundThread(mShaderManager);
        mTracing.end();

        // Registered as the last step, after every load() call above has been queued. The callback
        // then fires for this level's full set of assets.
        mAssetManager.setLoadingListener(new GameAssetManager.LoadingListener() {
            @Override
            public void didFinishLoading() {
                mTracing.begin("levelLoader.finish");
                // A null listener means loading was cancelled meanwhile. The queued assets are
                // then left unfinalized and no Level is handed out.
                if (mListener != null) {
                    finalizeLevel(level);
                    if (mStage != null) {
                        mSpinner.close();
                        mStage.removeListener(mInputListener);
                    }
                    mTracing.end();
                    // Restarts the timer at hand-off, so it now counts from the moment the level
                    // became ready.
                    mStartTimeMillis = TimeUtils.millis();
                    mListener.levelLoaded(level);
                } else {
                    mTracing.end();
                }
            }
        });

        mTracing.end();
    }

    /**
     * Single streaming pass over the top-level object. Known keys fill the Level, and every
     * unknown key is skipped with skipValue so the reader stays in step with the JSON.
     */
    private void parseLevel(InputStream is, Level level) throws IOException {
        JsonReader json = new JsonReader(new InputStreamReader(is, "UTF-8"));
        json.beginObject();
        mTracing.begin("parseLevel");

        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("shapes")) {
                json.beginArray();
                while (json.hasNext()) {
                    // Each parse* helper consumes exactly one array element or value. A helper
                    // that read too much or too little would break every later key.
                    parseShape(json, level);
                }
                json.endArray();
            }
            else if (name.equals("items")) {
                json.beginArray();
                while (json.hasNext()) {
                    parseItem(json, level);
                }
                json.endArray();
            }
            else if (name.equals("imageLayers")) {
                json.beginArray();
                while (json.hasNext()) {
                    parseImageLayer(json, level);
                }
                json.endArray();
            }
            else if (name.equals("parallaxGroups")) {
                json.beginArray();
                while (json.hasNext()) {
                    parseParallaxGroup(json, level);
                }
                json.endArray();
            }
            else if (name.equals("sprites")) {
                json.beginObject();
                while (json.hasNext()) {
                    // Sprites and particle effects are objects keyed by name. The name becomes the
                    // base of the file name loaded for that entry.
                    String spriteName = json.nextName();
                    parseSprite(json, level, spriteName);
                }
                json.endObject();
            }
            else if (name.equals("particleEffects")) {
                json.beginObject();
                while (json.hasNext()) {
                    String effectName = json.nextName();
                    parseParticleEffect(json, level, effectName);
                }
                json.endObject();
            }
            else if (name.equals("sounds")) {
                json.beginArray();
                while (json.hasNext()) {
                    String path = json.nextString();
                    parseSound(level, path);
                }
                json.endArray();
            }
            else if (name.equals("music")) {
                // The string is read even in attract mode, where music is not loaded, because
                // leaving it unread would leave the reader positioned on the value.
                String path = json.nextString();
                if (mConfig.gameType != GameState.GameType.ATTRACT_MODE) {
                    level.musicHandle = mAssetManager.resolve(mConfig.level.path + "/" + path);
                    if (level.musicHandle != null && level.musicHandle.exists()) {
                        mAssetManager.load(level.musicHandle, Music.class);
                    }
                }
            }
            else if (name.equals("targetTime")) {
                // The JSON holds seconds as a double and the Level stores nanoseconds. For example
                // 12.5 becomes 12,500,000,000.
                level.targetTimeNs = (long)(json.nextDouble() * 1000000000.0);
            }
            else if (name.equals("crystalEffectStrength")) {
                level.crystalEffectStrength = (float)json.nextDouble();
            }
            else if (name.equals("glitterStrength")) {
                level.glitterStrength = (float)json.nextDouble();
            }
            else if (name.equals("glitterSharpness")) {
                level.glitterSharpness = (float)json.nextDouble();
            }
            else if (name.equals("glitterNoise")) {
                level.glitterNoise = (float)json.nextDouble();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();
        mTracing.end();
    }

    /**
     * First pass over level.json. Only sharedDataPages and sharedDataFile are read, and everything
     * else is skipped. The shared file name defaults to shared.dat under the level folder.
     */
    private void setupSharedDataPages(Level level, InputStream is) throws IOException {
        mTracing.begin("setupSharedDataPages");

        JsonReader json = new JsonReader(new InputStreamReader(is, "UTF-8"));
        long[] pages = null;
        String path = "shared.dat";
        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("sharedDataPages")) {
                pages = parseSharedDataPages(json);
            }
            else if (name.equals("sharedDataFile")) {
                path = json.nextString();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        // With no page list, mSharedBinaryData stays null and every binary float read falls back
        // to level.dat.
        if (pages == null) {
            mTracing.end();
            return;
        }

        FileHandle pageFile = mAssetManager.resolve(level.worldLevel.path + "/" + path);
        // A page list whose file is missing also leaves mSharedBinaryData null, so the same
        // level.dat fallback applies.
        if (pageFile != null && pageFile.exists()) {
            is = pageFile.read();
            try {
                mSharedBinaryData = new PagedBinaryFile(is, SHARED_DATA_PAGE_SIZE, pages);
            }
            finally {
                is.close();
            }
        }
        mTracing.end();
    }

    /**
     * Copies the JSON number array into a primitive array in document order. An empty array gives
     * a zero-length result, which is not null, so the shared file is still opened.
     */
    private long[] parseSharedDataPages(JsonReader json) throws IOException {
        ArrayList<Long> pages = new ArrayList<Long>();
        json.beginArray();
        while (json.hasNext()) {
            pages.add(json.nextLong());
        }
        json.endArray();

        long[] result = new long[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            result[i] = pages.get(i);
        }
        return result;
    }

    /**
     * The sprite's JSON body is consumed but not used. The skeleton is found by convention at
     * <level path>/<name>.json and queued as skeleton data.
     */
    private void parseSprite(JsonReader json, Level level, String name) throws IOException {
        Level.Sprite sprite = new Level.Sprite();

        json.beginObject();
        while (json.hasNext()) {
            json.skipValue();
        }
        json.endObject();

        sprite.skeletonDataHandle = mAssetManager.resolve(mConfig.level.path + "/" + name + ".json");
        mAssetManager.loadSkeletonData(sprite.skeletonDataHandle);

        // A duplicate sprite name replaces the earlier entry in the map. Both skeleton loads are
        // still queued.
        level.sprites.put(name, sprite);
    }

    /**
     * Only an empty ParticleEffect is stored here. finalizeLevel loads it from <name>.p once the
     * sprite atlas exists. Attract mode skips the whole value and stores nothing.
     */
    private void parseParticleEffect(JsonReader json, Level level, String effectName) throws IOException {
        if (mConfig.gameType == GameState.GameType.ATTRACT_MODE) {
            json.skipValue();
        }
        else {
            ParticleEffect effect = new ParticleEffect();

            json.beginObject();
            while (json.hasNext()) {
                json.skipValue();
            }
            json.endObject();

            level.particleEffects.put(effectName, effect);
        }
    }

    /**
     * Queues the sound and adds a null placeholder under its path. finalizeLevel walks the keys of
     * level.sounds and replaces each null with the loaded Sound. Paths that do not resolve to an
     * existing file get no entry at all.
     */
    private void parseSound(Level level, String path) throws IOException {
        if (mConfig.gameType != GameState.GameType.ATTRACT_MODE) {
            FileHandle handle = mAssetManager.resolve(mConfig.level.path + "/" + path);
            if (handle != null && handle.exists()) {
                mAssetManager.load(handle, Sound.class);
                level.soundHandles.put(path, handle);
                level.sounds.put(path, null);
            }
        }
   }

    /**
     * The group is appended only after its object closes, so groups keep their JSON order, which
     * is the order their layers are listed in.
     */
    private void parseParallaxGroup(JsonReader json, Level level) throws IOException {
        Level.ParallaxGroup parallaxGroup = new Level.ParallaxGroup();

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("meshLayers")) {
                json.beginArray();
                while (json.hasNext()) {
                    parseMeshLayer(json, parallaxGroup);
                }
                json.endArray();
            }
            else if (name.equals("parallax")) {
                parallaxGroup.parallax = (float)json.nextDouble();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        level.parallaxGroups.add(parallaxGroup);
    }

    /**
     * Reads geometry as floats and the image size as ints. Any field absent from the JSON keeps
     * the ImageLayer's default.
     */
    private void parseImageLayer(JsonReader json, Level level) throws IOException {
        Level.ImageLayer imageLayer = new Level.ImageLayer();

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("blocks")) {
                json.beginArray();
                while (json.hasNext()) {
                    parseLayerBlock(json, imageLayer);
                }
                json.endArray();
            }
            else if (name.equals("x")) {
                imageLayer.x = (float)json.nextDouble();
            }
            else if (name.equals("y")) {
                imageLayer.y = (float)json.nextDouble();
            }
            else if (name.equals("width")) {
                imageLayer.width = (float)json.nextDouble();
            }
            else if (name.equals("height")) {
                imageLayer.height = (float)json.nextDouble();
            }
            else if (name.equals("imageWidth")) {
                imageLayer.imageWidth = json.nextInt();
            }
            else if (name.equals("imageHeight")) {
                imageLayer.imageHeight = json.nextInt();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        level.imageLayers.add(imageLayer);
    }

    private void parseMeshLayer(JsonReader json, Level.ParallaxGroup parallaxGroup) throws IOException {
        Level.MeshLayer meshLayer = new Level.MeshLayer();

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("meshes")) {
                json.beginArray();
                while (json.hasNext()) {
                    parseMesh(json, meshLayer.meshes);
                }
                json.endArray();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        parallaxGroup.meshLayers.add(meshLayer);
    }

    /**
     * Each float channel comes either inline as a number array or as a "...Data" reference into
     * binary data. readBinaryFloats clears the list first, so whichever form comes later for a
     * channel replaces the earlier one.
     */
    private void parseMesh(JsonReader json, ArrayList<Level.Mesh> outputMeshes) throws IOException {
        Level.Mesh mesh = new Level.Mesh();

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("vertices")) {
                json.beginArray();
                while (json.hasNext()) {
                    mesh.vertices.add((float)json.nextDouble());
                }
                json.endArray();
            }
            else if (name.equals("verticesData")) {
                readBinaryFloats(json, mesh.vertices);
            }
            else if (name.equals("texCoords")) {
                json.beginArray();
                while (json.hasNext()) {
                    mesh.texCoords.add((float)json.nextDouble());
                }
                json.endArray();
            }
            else if (name.equals("texCoordsData")) {
                readBinaryFloats(json, mesh.texCoords);
            }
            else if (name.equals("texCoords2")) {
                json.beginArray();
                while (json.hasNext()) {
                    mesh.texCoords2.add((float)json.nextDouble());
                }
                json.endArray();
            }
            else if (name.equals("texCoords2Data")) {
                readBinaryFloats(json, mesh.texCoords2);
            }
            else if (name.equals("colors")) {
                json.beginArray();
                while (json.hasNext()) {
                    mesh.colors.add((float)json.nextDouble());
                }
                json.endArray();
            }
            else if (name.equals("colorsData")) {
                readBinaryFloats(json, mesh.colors);
            }
            else if (name.equals("texture")) {
                mesh.textureName = json.nextString();
                mesh.textureHandle = mAssetManager.resolve(mConfig.level.path + "/" + mesh.textureName);
                if (mesh.textureHandle != null && mesh.textureHandle.exists()) {
                    // Mipmaps are requested because finalizeMesh sets a mipmapped minification
                    // filter on this texture.
                    TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
                    param.genMipMaps = true;
                    mAssetManager.load(mesh.textureHandle, Texture.class, param);
                }
            }
            else if (name.equals("texture2")) {
                mesh.textureName2 = json.nextString();
                mesh.textureHandle2 = mAssetManager.resolve(mConfig.level.path + "/" + mesh.textureName2);
                if (mesh.textureHandle2 != null && mesh.textureHandle2.exists()) {
                    TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
                    param.genMipMaps = true;
                    mAssetManager.load(mesh.textureHandle2, Texture.class, param);
                }
            }
            else if (name.equals("shader")) {
                mesh.shader = json.nextString();
            }
            else if (name.equals("blending")) {
                mesh.blending = json.nextString();
            }
            else if (name.equals("textureRepeat")) {
                mesh.textureRepeat = json.nextBoolean();
            }
            else if (name.equals("textureRepeat2")) {
                mesh.textureRepeat2 = json.nextBoolean();
            }
            else if (name.equals("primitive")) {
                // Maps the name to a GL primitive constant. An unrecognized name leaves the mesh's
                // default primitive.
                String type = json.nextString();
                if (type.equals("triangle_strip")) {
                    mesh.primitive = GL20.GL_TRIANGLE_STRIP;
                }
                else if (type.equals("triangle_fan")) {
                    mesh.primitive = GL20.GL_TRIANGLE_FAN;
                }
                else if (type.equals("triangles")) {
                    mesh.primitive = GL20.GL_TRIANGLES;
                }
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        outputMeshes.add(mesh);
    }

    private void parseLayerBlock(JsonReader json, Level.ImageLayer imageLayer) throws IOException {
        Level.LayerBlock block = new Level.LayerBlock();

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("x")) {
                block.x = (float)json.nextDouble();
            }
            else if (name.equals("y")) {
                block.y = (float)json.nextDouble();
            }
            else if (name.equals("width")) {
                block.width = (float)json.nextDouble();
            }
            else if (name.equals("height")) {
                block.height = (float)json.nextDouble();
            }
            else if (name.equals("name")) {
                block.name = json.nextString();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        imageLayer.blocks.add(block);
    }

    /**
     * The JSON value is a two-number array [byteOffset, byteLength], and both are divided by 4 to
     * count floats. For example [64, 24] gives offset 16 and length 6, so float indices 16 through
     * 21 are read. Shared paged data takes precedence over level.dat whenever it was set up in the
     * first pass.
     */
    private void readBinaryFloats(JsonReader json, ArrayList<Float> outputArray) throws IOException {
        mTracing.begin("readBinaryFloats");
        json.beginArray();
        int offset = json.nextInt() / 4;
        int length = json.nextInt() / 4;
        json.endArray();

        // Clearing first means the output holds only this block, even if the list already had
        // inline values.
        outputArray.clear();
        outputArray.ensureCapacity(length);

        if (mSharedBinaryData != null) {
            mSharedBinaryData.readFloats(outputArray, offset, length);
            mTracing.end();
        }
        else {
            for (int i = 0; i < length; i++) {
                outputArray.add(mBinaryFloatData.get(offset + i));
            }
            mTracing.end();
        }
    }

    private void parseShape(JsonReader json, Level level) throws IOException {
        Level.Shape shape = new Level.Shape();

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("vertices")) {
                json.beginArray();
                while (json.hasNext()) {
                    shape.vertices.add((float)json.nextDouble());
                }
                json.endArray();
            }
            else if (name.equals("verticesData")) {
                readBinaryFloats(json, shape.vertices);
            }
            else if (name.equals("deadzone")) {
                shape.deadzone = json.nextBoolean();
            }
            else if (name.equals("pathId")) {
                shape.pathId = json.nextString();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        level.shapes.add(shape);
    }

    /**
     * Item types come as short codes. A type that matches none of the codes leaves item.type null,
     * and such items are dropped at the end.
     */
    private void parseItem(JsonReader json, Level level) throws IOException {
        Level.Item item = new Level.Item();

        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            if (name.equals("x")) {
                item.x = (float)json.nextDouble();
            }
            else if (name.equals("y")) {
                item.y = (float)json.nextDouble();
            }
            else if (name.equals("type")) {
                String type = json.nextString();
                // Exact single-character codes are tested before the prefix patterns, so "p" alone
                // is TELEPORT and "l" alone is LAMP, never START or LEVEL_POSITION.
                if (type.equals("c")) {
                    item.type = Level.ItemType.COIN;
                }
                else if (type.equals("g")) {
                    item.type = Level.ItemType.GOAL;
                }
                else if (type.equals("t")) {
                    item.type = Level.ItemType.TRAMPOLINE;
                }
                else if (type.equals("b")) {
                    item.type = Level.ItemType.BOOST;
                }
                else if (type.equals("p")) {
                    item.type = Level.ItemType.TELEPORT;
                }
                else if (type.equals("f")) {
                    item.type = Level.ItemType.FLIPPER;
                }
                else if (type.equals("$")) {
                    item.type = Level.ItemType.SPECIAL_COIN;
                }
                else if (type.equals("@") || type.equals("€")) {
                    item.type = Level.ItemType.ROOSTER_COIN;
                }
                else if (type.equals("r")) {
                    item.type = Level.ItemType.ROCK;
                }
                else if (type.equals("l")) {
                    item.type = Level.ItemType.LAMP;
                }
                else if (type.equals("x")) {
                    item.type = Level.ItemType.BLACKDIAMOND;
                }
                else if (type.toLowerCase().startsWith("p") && type.length() == 2 && Character.isDigit(type.charAt(1))) {
                    item.type = Level.ItemType.START;
                    item.id = type.charAt(1) - '0';
                }
                else if (type.toLowerCase().startsWith("l") && type.length() == 3 && Character.isDigit(type.charAt(1)) && Character.isDigit(type.charAt(2))) {
                    item.type = Level.ItemType.LEVEL_POSITION;
                    item.id = (type.charAt(1) - '0') * 10 + (type.charAt(2) - '0');
                }
            }
            else if (name.equals("id")) {
                // The type code and the "id" key both set item.id. Whichever comes later in the
                // object wins.
                item.id = json.nextInt();
            }
            else {
                json.skipValue();
            }
        }
        json.endObject();

        if (item.type != null) {
            level.items.add(item);
        }
    }

    /**
     * Runs from the asset manager's finish callback, once every queued asset is loaded. It only
     * calls get() on handles that loadLevel queued under the same null and existence checks.
     */
    private void finalizeLevel(Level level) {
        mTracing.begin("finalizeLevel");
        if (level.blockTextureAtlasHandle != null && level.blockTextureAtlasHandle.exists()) {
            level.blockTextureAtlas = mAssetManager.get(level.blockTextureAtlasHandle, TextureAtlas.class);
        }
        if (level.spriteTextureAtlasHandle != null && level.spriteTextureAtlasHandle.exists()) {
            level.spriteTextureAtlas = mAssetManager.get(level.spriteTextureAtlasHandle, TextureAtlas.class);
            // Sprite atlas pages get a mipmapped minification filter and linear magnification.
            for (Texture t: level.spriteTextureAtlas.getTextures()) {
                t.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
            }

            // Particle effects load only when a sprite atlas exists, because their images are
            // looked up in it. Without one, or without a <name>.p file, an effect stays empty.
            for (String effectName: level.particleEffects.keySet()) {
                FileHandle handle = mAssetManager.resolve(mConfig.level.path + "/" + effectName + ".p");
                if (handle.exists()) {
                    ParticleEffect effect = level.particleEffects.get(effectName);
                    effect.load(handle, level.spriteTextureAtlas);
                    // The emitters are told not to reset the blend function after drawing.
                    effect.setEmittersCleanUpBlendFunction(false);
                    effect.scaleEffect(0.005859375f);
                }
            }
        }

        // Finalize mesh textures
        for (Level.ParallaxGroup parallaxGroup : level.parallaxGroups) {
            for (Level.MeshLayer meshLayer: parallaxGroup.meshLayers) {
                for (Level.Mesh mesh: meshLayer.meshes) {
                    // A mesh whose texture cannot be found in the atlas or among loaded files gets
                    // primitive 0 instead of being removed, so the layer lists keep their size and
                    // order.
                    if (!finalizeMesh(level, mesh)) {
                        mesh.primitive = 0;
                    }
                }
            }
        }

        // Defaults to opaque black. A new Color is made so the shared BLACK constant is never
        // changed through the Level.
        if (level.backgroundColor == null) {
            level.backgroundColor = new Color(Color.BLACK);
        }
        for (String spriteName : level.sprites.keySet()) {
            Level.Sprite sprite = level.sprites.get(spriteName);
            sprite.skeletonData = mAssetManager.get(sprite.skeletonDataHandle, SkeletonData.class);
        }
        // Each key was added with its handle in parseSound, so every lookup finds the handle that
        // was queued.
        for (String soundName: level.sounds.keySet()) {
            FileHandle soundHandle = level.soundHandles.get(soundName);
            level.sounds.put(soundName, mAssetManager.get(soundHandle, Sound.class));
        }
        if (level.musicHandle != null && level.musicHandle.exists()) {
            level.music = mAssetManager.get(level.musicHandle, Music.class);
        }

        if (level.tutorialResources != null && level.tutorialResources.spotlightTextureHandle != null && level.tutorialResources.spotlightTextureHandle.exists()) {
            level.tutorialResources.spotlightTexture = mAssetManager.get(level.tutorialResources.spotlightTextureHandle, Texture.class);
        }

        mTracing.end();
    }

    /**
     * Returns the whole page texture that holds the named region, or null when there is no blocks
     * atlas (always the case on low-end devices) or no region by that name.
     */
    private Texture textureFromAtlas(Level level, String textureName) {
        Texture result = null;
        if (level.blockTextureAtlas != null) {
            TextureAtlas.AtlasRegion region = level.blockTextureAtlas.findRegion(textureName);
            if (region != null) {
                result = region.getTexture();
            }
        }
        return result;
    }

    private Color estimateColorFromTexture(Texture texture) {
        TextureData textureData = texture.getTextureData();
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }
        Pixmap pixMap = textureData.consumePixmap();
        Color avgColor = new Color(pixMap.getPixel(0, 0));
        if (textureData.disposePixmap()) {
            pixMap.dispose();
        }
        return avgColor;
    }

    /**
     * Returns false when a named texture can be found neither in the blocks atlas nor among loaded
     * files. If the first texture fails, the second is not looked at. A mesh with no texture names
     * passes and returns true.
     */
    private boolean finalizeMesh(Level level, Level.Mesh mesh) {
        if (mesh.textureName != null) {
            mesh.texture = textureFromAtlas(level, mesh.textureName);
            if (mesh.texture != null) {
                // Clearing the name records that this texture came from the atlas and not from a
                // file handle.
                mesh.textureName = null;
            }
            else {
                if (mesh.textureHandle != null && mAssetManager.isLoaded(mesh.textureHandle)) {
                    mesh.texture = mAssetManager.get(mesh.textureHandle, Texture.class);
                }
                else {
                    return false;
                }
            }
            // Repeat wrapping is set only when the flag is on. Otherwise the texture keeps its
            // current wrap mode.
            mesh.texture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
            if (mesh.textureRepeat) {
                mesh.texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            }
        }

        if (mesh.textureName2 != null) {
            mesh.texture2 = textureFromAtlas(level, mesh.textureName2);
            if (mesh.texture2 != null) {
                mesh.textureName2 = null;
            }
            else {
                if (mesh.textureHandle2 != null && mAssetManager.isLoaded(mesh.textureHandle2)) {
                    mesh.texture2 = mAssetManager.get(mesh.textureHandle2, Texture.class);
                }
                else {
                    return false;
                }
            }
            mesh.texture2.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
            if (mesh.textureRepeat2) {
                mesh.texture2.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            }
        }

        return true;
    }

    /**
     * Set from level.dat on the loader thread. mBinaryFloatData is a little-endian float view over
     * the same bytes.
     */
    ByteBuffer mBinaryData;
    FloatBuffer mBinaryFloatData;

    /**
     * Set in the first pass over level.json, before any readBinaryFloats call that relies on it.
     */
    PagedBinaryFile mSharedBinaryData;

    GameAssetManager mAssetManager;
    /**
     * Cleared by didCancelLoading. Callbacks check it for null to learn whether loading was
     * cancelled.
     */
    Listener mListener;
    Config mConfig;
    ShaderManager mShaderManager;
    boolean mIsLowEndDevice;
    Tracing mTracing;
    long mStartTimeMillis;
    Stage mStage;
    Spinner mSpinner;
    InputListener mInputListener;

    /**
     * The loader calls exactly one of these, at most once: levelLoaded after finalization, or
     * canceled. A loader scheduled while the offline preference is false calls neither.
     */
    public interface Listener {
        public void levelLoaded(Level level);
        public void canceled();
    }

    /**
     * Built by the caller before the constructor runs. level must be set, and loadingSpinner is
     * set to null by the constructor once it takes that spinner over.
     */
    public static class Config {
        public GameState.GameType gameType;
        public World.Level level;
        public GameState.Character character;
        public GameState.Character originalCharacter;
        public Stage backgroundStage;
        public Spinner loadingSpinner;
        public TextureRegion loadingImage;
        public Vector3 cameraFreezePos;
        public Level preloadedLevel;
        public String timedemoPath;
        public String loadingText;
    }
}
