/*
 * Keeps one lazily created I18NBundle shared through a static instance; until load or
 * loadConfiguredLocale sets it, translate and format return the key unchanged. The static locale
 * tests look only at language and country codes.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Singleton providing localized strings.
 */
public class I18N {
	private I18NBundle mBundle;

	private static I18N sInstance;

	public static I18N getInstance() {
		if (sInstance == null) {
			sInstance = new I18N();
		}
		return sInstance;
	}

	public static String __(String key) {
		return getInstance().translate(key);
	}

	public static String __(String key, Object... args) {
		return getInstance().format(key, args);
	}

	/**
	 * A missing key gives an empty string here, unlike format, which marks it.
	 */
	public String translate(String key) {
		if (mBundle != null) {
			String value;
			try {
				value = mBundle.get(key);
			} catch (MissingResourceException e) {
				value = "";
			}
			return value;
		} else {
			return key;
		}
	}

	public String format(String key, Object... args) {
		if (mBundle != null) {
			String value;
			// A missing key returns "!!key" and arguments that don't fit the pattern return
			// "**key", so faults show on screen instead of throwing.
			try {
				value = mBundle.format(key, args);
			} 
			catch (MissingResourceException e) {
				value = "!!" + key;
			} 
			catch (IllegalArgumentException e) {
				value = "**" + key;
			}
			return value;
		} 
		else {
			return key;
		}
	}

	public void load(FileHandle baseFileHandle, String localeString) {
		if (localeString != null) {
			Locale locale;
			// For "pt_BR" this gives language "pt" and country "BR"; any part after a second
			// underscore is dropped.
			if (localeString.contains("_")) {
				String language = localeString.split("_")[0];
				String country = localeString.split("_")[1];
				locale = new Locale(language, country);
			} else {
				locale = new Locale(localeString);
			}
			mBundle = I18NBundle.createBundle(baseFileHandle, locale);
		} else {
			// With no locale string the bundle is created without an explicit locale.
			mBundle = I18NBundle.createBundle(baseFileHandle);
		}
	}

	public Locale locale() {
		return mBundle != null ? mBundle.getLocale() : null;
	}

	public static boolean isCyrillic(Locale l) {
		return l.getLanguage().equals("ru");
	}
	
	public static boolean isJapanese(Locale l) {
		return l.getLanguage().equals("ja");
	}
	
	public static boolean isChineseTraditional(Locale l) {
		return l.getLanguage().equals("zh") && (l.getCountry().equals("TW") || l.getCountry().equals("HK"));
	}
	
	/**
	 * Also true for zh_TW and zh_HK, so test isChineseTraditional first when the two must be told
	 * apart.
	 */
	public static boolean isChinese(Locale l) {
		return l.getLanguage().equals("zh");
	}
	
	public static boolean isThai(Locale l) {
		return l.getLanguage().equals("th");
	}


	/**
	 * Load localized strings according to locale set in preferences.
	 * 
	 * @param assetManager
	 *            Asset manager used for loading
	 * @param prefs
	 *            Preferences to read locale from
	 */
	public void loadConfiguredLocale(GameAssetManager assetManager,
			Preferences prefs) {
		// Only supply locale if bundle exists
		FileHandle bundleHandle = assetManager.resolve("bundle.properties");
		if (bundleHandle != null && bundleHandle.exists()) {
			// The sibling "bundle" is the base name; I18NBundle adds the locale suffix and
			// ".properties" itself, e.g. bundle_ru.properties, with bundle.properties as the
			// fallback checked above.
			FileHandle baseFileHandle = bundleHandle.sibling("bundle");
			load(baseFileHandle, prefs.getString("locale", null));
		}
	}
}
