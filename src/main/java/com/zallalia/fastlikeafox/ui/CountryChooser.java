/*
 * Resolves the beta country code from stored preferences, guessing it from the current locale on
 * first use and saving the guess. Also turns a code into a display name from a fixed table,
 * falling back to "Other".
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Preferences;
import com.zallalia.fastlikeafox.resources.I18N;

import java.util.HashMap;
import java.util.Locale;

public class CountryChooser {
    /**
     * Any code not in the table, including null, resolves to the "ot" entry.
     */
    public static String getCountryNameForCode(String code) {
        HashMap<String, String> countryMap = getCountryMap();

        if (countryMap.containsKey(code)) {
            return countryMap.get(code);
        } else {
            return countryMap.get("ot");
        }
    }

    public static HashMap<String, String> getCountryMap() {
        // A new map is built on every call, so callers may change it freely.
        HashMap<String, String> toret = new HashMap<String, String>();
        // put all the beta countries here, sort by name
        toret.put("au", "Australia");
        toret.put("br", "Brazil");
        toret.put("ca", "Canada");
        toret.put("eu", "EU");
        toret.put("fi", "Finland");
        toret.put("in", "India");
        toret.put("id", "Indonesia");
        toret.put("ph", "Philippines");
        toret.put("ru", "Russia");
        toret.put("us", "USA");
        toret.put("ot", "Other");
        return toret;
    }

    public static String getBetaCountry(Preferences prefs) {
        // An empty stored value means no country has been saved yet.
        String storedCountry = prefs.getString("betaCountry", "");
        if (storedCountry.equals("")) {
            //we need to guess the country
            Locale myLocale = I18N.getInstance().locale();
            // Locale country codes are upper case, for example "FI", and are lowered to match the
            // table keys.
            String guessedCountry = myLocale.getCountry();
            if (guessedCountry.equals("")) {
                //that's a language without country, assume that's the beta country
                guessedCountry = myLocale.getLanguage().toLowerCase();
            } else {
                guessedCountry = guessedCountry.toLowerCase();
            }
            if (guessedCountry.equals("")) {
                //no country or language known, fall back to "other"
                guessedCountry = "ot";
            }
            // The guess is saved even when it is not in the table; for "de" it is stored as-is,
            // and getCountryNameForCode then returns "Other".
            updateBetaCountry(guessedCountry, prefs);
            return guessedCountry;
        } else {
            return storedCountry;
        }
    }

    public static void updateBetaCountry(String guessedCountry, Preferences prefs) {
        // Flushed right away so the value survives a restart.
        prefs.putString("betaCountry", guessedCountry);
        prefs.flush();
    }
}
