package com.elrador.configuration;

import android.content.Context;

/**
 * Base of the settings classes. They are static-only and share one preferences file, which init
 * opens; until then prefs is null and the settings read as their defaults.
 */
public abstract class Settings {
    /** Name of the shared preferences file that holds all settings. */
    private static final String PREFS_NAME = "com.elrador.settings";

    protected static PrefBridge prefs;

    /**
     * Opens the settings file for the application of the given context. Calling it again (for a
     * new application instance) reopens it.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        prefs = new PrefBridge(appContext != null ? appContext : context, PREFS_NAME);
    }

    /**
     * Writes pending changes. Every put already applies itself, so this only matters after
     * changes made through the shared editor without a put.
     */
    public static void savePrefs() {
        if (prefs != null) {
            prefs.save();
        }
    }
}
