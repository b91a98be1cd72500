/*
 * Gives static read and write access to app settings. Most values live in the default
 * SharedPreferences, while a session token goes into a separate encrypted preferences file named
 * "serialized_session". Every method reads the static context, so setAppContext must run first.
 * Writes use apply(), which updates the in-memory copy at once and saves to disk in the
 * background. The encrypted file is reopened on each session call. If opening fails, the session
 * setter and remover do nothing and the getter returns null.
 */
package net.bririvex.nomad.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

import net.bririvex.measuring.unitsettings.Unit;
import net.bririvex.measuring.unitsettings.UnitSettings;

public class PreferencesConstants
{
    /**
     * Shared by every accessor below; it stays unset until setAppContext is called.
     */
    private static Context fContext;

    public static void setAppContext(Context context) {
        fContext = context;
    }

    // Session prefs
    private static String PREFS_SESSION = "session";

    /**
     * Stores the token under the key "session" in the encrypted file. If that file cannot be
     * opened, the token is dropped without any signal to the caller.
     */
    public static void setSessionPrivateMode(String token) {
        SharedPreferences prefs = getEncryptedSharedPreferences("serialized_session");
        if (prefs == null) {
            return;
        }
        prefs
            .edit()
            .putString(PREFS_SESSION, token)
            .apply();
    }

    /**
     * Returns null both when no token is stored and when the encrypted file could not be opened,
     * so callers cannot tell these two cases apart.
     */
    public static String getSessionPrivateMode() {
        SharedPreferences prefs = getEncryptedSharedPreferences("serialized_session");
        if (prefs == null) {
            return null;
        }
        return prefs
                .getString(PREFS_SESSION, null);
    }

    /**
     * Removes only the session key; a failure to open the file leaves any stored token in place.
     */
    public static void removeSessionPrivateMode() {
        SharedPreferences prefs = getEncryptedSharedPreferences("serialized_session");
        if (prefs == null) {
            return;
        }
        prefs
                .edit()
                .remove(PREFS_SESSION)
                .apply();
    }

    // Environment prefs
    private static String PREFS_ENVIRONMENT = "environment";

    /**
     * Read-only here: nothing in this class writes this key, and null is returned when it is
     * absent.
     */
    public static String getSavedEnvironment() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        return prefs.getString(PREFS_ENVIRONMENT, null);
    }

    private static String PREFS_RASTERIZE_TEXT = "RasterText";

    /**
     * Returns false when the key has never been written.
     */
    public static boolean getRasterizeText() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        return prefs.getBoolean(PREFS_RASTERIZE_TEXT, false);
    }

    private static String PREFS_IS_PHOTOGRAMMETRY_TOUR_SHOWN = "hasBeenPhtogrammetryTourShown";

    /**
     * Reads false until setIsPhotogrammetryTourShown has stored a value.
     */
    public static boolean getIsPhotogrammetryTourShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        return prefs.getBoolean(PREFS_IS_PHOTOGRAMMETRY_TOUR_SHOWN, false);
    }

    public static void setIsPhotogrammetryTourShown(boolean isShown) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREFS_IS_PHOTOGRAMMETRY_TOUR_SHOWN, isShown);
        editor.apply();
    }

    private static String PREFS_IS_IN_LIST_MODE = "isInListMode";
    /**
     * Reads false until setIsInListMode has stored a value.
     */
    public static boolean getIsInListMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        return prefs.getBoolean(PREFS_IS_IN_LIST_MODE, false);
    }

    public static void setIsInListMode(boolean isListMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREFS_IS_IN_LIST_MODE, isListMode);
        editor.apply();
    }

    private static String PREFS_MEASUREMENT_UNIT = "measurementUnit";
    /**
     * When nothing is stored, this falls back to the Settings companion's default unit. valueOf needs the
     * stored string to be an exact constant name, otherwise it throws IllegalArgumentException.
     */
    public static Unit getMeasurementUnit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        return Unit.valueOf(prefs.
                getString(PREFS_MEASUREMENT_UNIT, UnitSettings.Settings.getUnitDefault().toString()));
    }

    public static void setMeasurementUnit(Unit unit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        SharedPreferences.Editor editor = prefs.edit();

        // Stores unit.toString(), and getMeasurementUnit reads it back through valueOf. The value
        // survives that round trip only while Unit's toString returns the constant's name.
        editor.putString(PREFS_MEASUREMENT_UNIT, unit.toString());
        editor.apply();
    }

    private static String PREFS_SAMPLE_FILES_SHARED_LINK = "samplesDatabaseSharedLink";
    /**
     * Returns null when no value has been stored.
     */
    public static String getSampleFilesSharedLink() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        return prefs.getString(PREFS_SAMPLE_FILES_SHARED_LINK, null);
    }

    public static void setSampleFilesSharedLink(String sampleFilesSharedLink) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREFS_SAMPLE_FILES_SHARED_LINK, sampleFilesSharedLink);
        editor.apply();
    }

    private static String PREFS_ARE_LINKS_MIGRATED = "areLinksMigrated";
    /**
     * Reads false until setAreLinksMigrated has stored a value.
     */
    public static boolean getAreLinksMigrated() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        return prefs.getBoolean(PREFS_ARE_LINKS_MIGRATED, false);
    }

    public static void setAreLinksMigrated(boolean areLinksMigrated) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREFS_ARE_LINKS_MIGRATED, areLinksMigrated);
        editor.apply();
    }

    /**
     * Gets or creates an AES-256-GCM master key in the Android Keystore. It then opens the named
     * file with preference keys encrypted by AES-256-SIV and values by AES-256-GCM. A
     * GeneralSecurityException or IOException is printed and null is returned, which each session
     * method checks before touching the preferences.
     */
    private static SharedPreferences getEncryptedSharedPreferences(String preferencesName) {
        SharedPreferences encryptedSharedPreferences = null;
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                    preferencesName,
                    masterKeyAlias,
                    fContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch(GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return encryptedSharedPreferences;
    }
}
