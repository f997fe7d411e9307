/*
 * Reads boolean settings from the default SharedPreferences file; each call to getPreferences
 * builds a new wrapper, and nothing here is cached or written.
 */
package com.meltaria.zmailcore.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, in the default SharedPreferences beside Email's own keys.
 */
public final class Preferences {

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call returns a new object; the SharedPreferences it wraps come from the platform.
     */
    public static Preferences getPreferences(Context context) {
        return new Preferences(context);
    }

    /**
     * Each getter reads one key and returns false when that key has never been stored, so an empty
     * preferences file turns every option off.
     */
    public boolean getInhibitGraphicsAcceleration() {
        return preferences.getBoolean("InhibitGraphicsAccelerationPreference", false);
    }

    public boolean getEnableStrictMode() {
        return preferences.getBoolean("EnableStrictModePreference", false);
    }

    public boolean getEnableDebugLogging() {
        return preferences.getBoolean("EnableDebugLoggingPreference", false);
    }

    public boolean getEnableExchangeLogging() {
        return preferences.getBoolean("EnableExchangeLoggingPreference", false);
    }

    public boolean getEnableExchangeFileLogging() {
        return preferences.getBoolean("EnableExchangeFileLoggingPreference", false);
    }
}
