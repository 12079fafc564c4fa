/*
 * Holds the player's progress and the catalogue of worlds and levels. load lists asset directories
 * named with leading digits and an underscore, sorted by that number. It then reads
 * game_state.json from local storage, resolves the saved world and level paths against that
 * catalogue, and applies translated names. The worlds must exist before settings and names are
 * applied. save writes the mode, character, current world and level paths and pending achievements
 * back. The remaining methods derive score totals and unlocks from each level's scoreboard.
 */
package com.zallalia.fastlikeafox;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class GameState {
	public enum GameType {
		ATTRACT_MODE,
		NORMAL,
		RACE,
		TUTORIAL,
		TIMEDEMO
	};
	public GameType gameType;

	public enum Character {
		FOX,
		ROOSTER,
		GOLDEN_FOX
	}
	public Character character;
	
	public enum GlobalAchievement {
		FINISH_FINAL_RUN,
		FAST_LIKE_A_FOX,
		INDOMITABLE_FOX,
		NO_COINS,
		STILL_RUNNING,
		UNLOCK_CLOUD_TEMPLE,
		UNLOCK_SNOW_VALLEY,
		UNLOCK_GRAY_MOUNTAINS,
		UNLOCK_LAVA_CAVES,
		UNLOCK_GIANT_FOREST,
		UNLOCK_SUNSET_CITY,
		UNLOCK_UNDERGROUND,
		UNLOCK_LAUNCH_COMPLEX,
		UNLOCK_SPACE
	}

	public class TotalScore {
		public long points;
		public int diamonds;
		public int maxDiamonds;
		
		/**
		 * Serialises the three fields as boxed objects with Java serialization and encodes them in
		 * Base64 without padding or line breaks; on an IOException the trace is printed and
		 * whatever bytes were written are still encoded.
		 */
		public String hash() {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			try {
				ObjectOutputStream stream = new ObjectOutputStream(bs);
				stream.writeObject(points);
				stream.writeObject(diamonds);
				stream.writeObject(maxDiamonds);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return Base64.encodeToString(bs.toByteArray(), 0, bs.size(), Base64.NO_PADDING | Base64.NO_WRAP);
		}
	}

	/**
	 * Kept in directory-number order; filled only by load, so createEmpty leaves it empty.
	 */
	public ArrayList<World> worlds = new ArrayList<World>();
	public World currentWorld;
	public World.Level currentLevel;
	public HashSet<GlobalAchievement> pendingAchievements = new HashSet<GlobalAchievement>();
	/**
	 * Zero means no achievement has been recorded since this object was created.
	 */
	private long mLastAchievementTimeMillis;
	
	private Preferences mPrefs;

	/**
	 * Instances come only from load or createEmpty; the preferences supply the unlockEverything
	 * flag.
	 */
	private GameState() {
		mPrefs = App.getPreferences();
	}
	
	/**
	 * Null fields and an empty achievement set are left out; on reading, a missing key leaves the
	 * field unchanged. Enum names are written with toString so that valueOf can read them back.
	 */
	public void saveToWriter(JsonWriter writer) throws IOException {
		writer.beginObject();
		if (gameType != null) {
			writer.name("gameType");
			writer.value(gameType.toString());
		}
		if (character != null) {
			writer.name("character");
			writer.value(character.toString());
		}
		if (currentWorld != null) {
			writer.name("currentWorldPath");
			writer.value(currentWorld.path);
		}
		if (currentLevel != null) {
			writer.name("currentLevelPath");
			writer.value(currentLevel.path);
		}
		if (!pendingAchievements.isEmpty()) {
			writer.name("pendingAchievements");
			writer.beginArray();
			for (GlobalAchievement ach : pendingAchievements) {
				writer.value(ach.toString());
			}
			writer.endArray();
		}
		writer.endObject();
	}
		
	public void save() {
		// Web builds neither save nor load state.
		if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
			// No state for web version
			return;
		}

		FileHandle stateFile = Gdx.files.local("game_state.json");
		// writer(false) overwrites the file instead of appending to it.
		JsonWriter writer = new JsonWriter(stateFile.writer(false));
		try {
			try {
				saveToWriter(writer);
			} finally {
				writer.close();
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	private static boolean isSortableName(String s) {
		// One or more digits, an underscore, then anything, e.g. "12_my_level" matches but
		// "my_level" does not.
		return s.matches("[0-9]+_.*");
	}
	
	/**
	 * "12_my_level" gives 12; a digit run too large for an int throws NumberFormatException.
	 */
	private static int sortKey(String sortableName) {
		return Integer.parseInt(sortableName.split("_")[0]);
	}
	
	/**
	 * "12_my_level" gives "my level": only the first underscore splits, and the rest become
	 * spaces.
	 */
	private static String displayName(String sortableName) {
		return sortableName.split("_", 2)[1].replace('_', ' ');
	}

	/**
	 * Orders by number rather than by text, so "10_a" follows "2_b"; every name must pass
	 * isSortableName. Equal keys keep their listed order because Collections.sort is stable.
	 */
	private static void sortFiles(ArrayList<FileHandle> files) {
		Collections.sort(files, new Comparator<FileHandle>() {
			@Override
			public int compare(FileHandle a, FileHandle b) {
				int sortedValA = sortKey(a.name());
				int sortedValB = sortKey(b.name());
				return new Integer(sortedValA).compareTo(sortedValB);
			}
		});
	}
		
	/**
	 * Only top-level entries with sortable names become worlds.
	 */
	private void loadWorlds(GameAssetManager assetManager) {
		FileHandle[] unsortedWorldFiles = assetManager.list("");
		ArrayList<FileHandle> worldDirs = new ArrayList<FileHandle>();
		for (FileHandle fileHandle : unsortedWorldFiles) {
			if (isSortableName(fileHandle.name())) {
				worldDirs.add(fileHandle);
			}
		}
		sortFiles(worldDirs);
		
		for (FileHandle worldDir : worldDirs) {
			World world = loadWorld(assetManager, worldDir);
			worlds.add(world);
		}
	}
	
	private World loadWorld(GameAssetManager assetManager, FileHandle worldDir) {
		World world = new World(worldDir.path());
		
		FileHandle[] unsortedLevelFiles = assetManager.list(worldDir.path());
		ArrayList<FileHandle> levelDirs = new ArrayList<FileHandle>();
		for (FileHandle fileHandle : unsortedLevelFiles) {
			// An entry that has the world directory's own path is skipped.
			if (fileHandle.path().equals(worldDir.path())) {
				continue;
			}
			
			String name = fileHandle.name();
			// Cover and island levels are stored apart from levels, so they are not counted,
			// scored or matched by currentLevelPath.
			if (name.endsWith("_cover")) {
				world.coverLevel = loadLevel(fileHandle, world);
			} else if (name.endsWith("_island")) {
				world.islandLevel = loadLevel(fileHandle, world);
			} else if (isSortableName(name)) {
				levelDirs.add(fileHandle);
			}
		}
		sortFiles(levelDirs);
		
		for (FileHandle levelDir : levelDirs) {
			World.Level level = loadLevel(levelDir, world);
			world.levels.add(level);
			// normalLevelCount leaves out special levels.
			if (!level.isSpecialLevel()) {
				world.normalLevelCount += 1;
			}
		}
		
		return world;
	}

	private World.Level loadLevel(FileHandle levelDir, World world) {
		World.Level level = new World.Level(levelDir.path());
		level.world = world;
		return level;
	}
	
	/**
	 * Unknown keys are skipped. An unknown gameType or character is logged, and the old value is
	 * kept. An unknown achievement is logged and left out.
	 */
	public void loadSettingsFromReader(JsonReader reader) throws IOException {
		String currentWorldPath = null;
		String currentLevelPath = null;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("currentWorldPath")) {
				currentWorldPath = reader.nextString();
			} else if (name.equals("currentLevelPath")) {
				currentLevelPath = reader.nextString();
			} else if (name.equals("gameType")) {
				try {
					gameType = GameType.valueOf(reader.nextString());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} else if (name.equals("character")) {
				try {
					character = Character.valueOf(reader.nextString());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} else if (name.equals("pendingAchievements")) {
				// Saved achievements replace the current set instead of being merged into it.
				pendingAchievements.clear();
				reader.beginArray();
				while (reader.hasNext()) {
					String achName = reader.nextString();
					try {
						pendingAchievements.add(GlobalAchievement.valueOf(achName));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		// Paths are resolved only after the whole object has been read and only against the loaded
		// worlds; a path with no match leaves the current value unchanged.
		if (currentWorldPath != null) {
			for (World world : worlds) {
				if (world.path.equals(currentWorldPath)) {
					currentWorld = world;
					break;
				}
			}
		}
		if (currentLevelPath != null) {
			for (World world : worlds) {
				for (World.Level level : world.levels) {
					if (level.path.equals(currentLevelPath)) {
						currentLevel = level;
						// Only the inner loop ends here, so if two levels share a path, the last
						// match wins.
						break;
					}
				}
			}
		}
	}
	
	private void loadSettings() {
		if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
			// No state for web version
			return;
		}
		
		FileHandle stateFile = Gdx.files.local("game_state.json");
		if (stateFile.exists()) {
			JsonReader reader = new JsonReader(stateFile.reader());
			try {
				try {
					loadSettingsFromReader(reader);
				} finally {
					reader.close();
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}		
	}
	
	/**
	 * The order is fixed: settings lookup and translation both walk the worlds that loadWorlds
	 * fills.
	 */
	public static GameState load(GameAssetManager assetManager) {
		GameState state = new GameState();
		state.loadWorlds(assetManager);
		state.loadSettings();
		state.updateTranslations();
		return state;
	}

	public static GameState createEmpty() {
		return new GameState();
	}
	
	/**
	 * Tutorial worlds and levels whose scoreboard fails to load add nothing. For each of the three
	 * characters, a level adds its achievements plus one diamond if the board has any result, and
	 * adds the Achievement count plus one to maxDiamonds. With 5 achievements, each scored level
	 * raises maxDiamonds by 3 × 6 = 18.
	 */
	public TotalScore computeTotalScore() {
		TotalScore result = new TotalScore();
		for (World world : worlds) {
			if (world.isTutorial()) continue;
			
			for (World.Level level : world.levels) {
				if (level.loadScoreboard()) {
					for (Character character : Character.values()) {
						result.points += level.scoreBoard.computeTotalScoreForCharacter(character);
						result.diamonds += level.scoreBoard.allAchievements(character).size(); 
						if (level.scoreBoard.hasResults()) {
							result.diamonds += 1;
						}
						result.maxDiamonds += ScoreBoard.Achievement.values().length + 1;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * FOX is always first. Tutorial and hidden worlds are ignored. GOLDEN_FOX needs a golden fox
	 * result on every challenge level, and ROOSTER needs a fox result on every level that is not
	 * special. Either unlock counts only in NORMAL mode, unless the unlockEverything preference is
	 * set. When both are unlocked, the order is FOX, GOLDEN_FOX, ROOSTER.
	 */
	public ArrayList<Character> getUnlockedCharacters() {
		ArrayList<Character> characters = new ArrayList<Character>();
		characters.add(Character.FOX);
		
		boolean beatAllLevelsWithFox = true;
		boolean beatAllTimesWithRooster = true;
		boolean beatAllChallengeLevelsWithGoldenFox = true;
		
		for (World world : worlds) {
			if (world.isTutorial()) continue;
			if (world.isHidden) continue;
			
			for (World.Level level : world.levels) {
				if (level.isChallengeLevel()) {
					if (!level.loadScoreboard() || !level.scoreBoard.hasResults()) {
						beatAllChallengeLevelsWithGoldenFox = false;
					} else {
						if (level.scoreBoard.getFastestResult(Character.GOLDEN_FOX) == null) {
							beatAllChallengeLevelsWithGoldenFox = false;
						}
					}
				} else if (!level.isSpecialLevel()) {
					if (!level.loadScoreboard() || !level.scoreBoard.hasResults()) {
						beatAllLevelsWithFox = false;
						beatAllTimesWithRooster = false;
					} else {
						if (level.scoreBoard.getFastestResult(Character.FOX) == null) {
							beatAllLevelsWithFox = false;
						}
						if (!level.scoreBoard.hasAchievement(Character.ROOSTER, ScoreBoard.Achievement.BEAT_TARGET_TIME)) {
							beatAllTimesWithRooster = false;
						}
					}
				}
				// Once every flag is false, no further level can change the outcome, so both loops
				// stop early.
				if (!beatAllChallengeLevelsWithGoldenFox && !beatAllLevelsWithFox && !beatAllTimesWithRooster) {
					break;
				}
			}
			if (!beatAllChallengeLevelsWithGoldenFox && !beatAllLevelsWithFox && !beatAllTimesWithRooster) {
				break;
			}
		}
		
		if (mPrefs.getBoolean("unlockEverything", false) || (gameType == GameType.NORMAL && beatAllChallengeLevelsWithGoldenFox)) {
			characters.add(Character.GOLDEN_FOX);
		}
		if (mPrefs.getBoolean("unlockEverything", false) || (gameType == GameType.NORMAL && beatAllLevelsWithFox)) {
			characters.add(Character.ROOSTER);
		}
		
		return characters;
	}
	
	/**
	 * A level counts as unlocked when its scoreboard loads; the final level in the game is exempt.
	 * With no worlds the result is true.
	 */
	public boolean hasUnlockedEveryLevel() {
		for (World world : worlds) {
			if (world.isTutorial()) continue;

			for (World.Level level : world.levels) {
				if (!level.loadScoreboard() && !level.isFinalLevelInGame()) {
					return false;
				}
			}
		}
		return true;
	}

	public void didGetAchievement() {
		mLastAchievementTimeMillis = TimeUtils.millis();
	}
	
	public long timeSinceLastAchievement() {
		// With no recorded achievement this returns 0, not the time since startup.
		if (mLastAchievementTimeMillis == 0) return 0;
		return TimeUtils.millis() - mLastAchievementTimeMillis;
	}
	
	public void updateTranslations() {
		for (World world : worlds) {
			// Keys are built from ordinals, e.g. world 2 gives "world2" and its level 3 gives
			// "world2_3".
			world.name = I18N.__("world" + world.ordinal);
			for (World.Level level : world.levels) {
				level.name = I18N.__("world" + world.ordinal + "_" + level.ordinal);
			}
		}
	}
}
