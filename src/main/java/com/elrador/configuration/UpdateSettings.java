package com.elrador.configuration;

import com.elrador.api.parcelable.UpdateInfo;

/**
 * The last client update information fetched from the account service, kept until the next
 * fetch or until the user data is cleared.
 */
public class UpdateSettings extends Settings {
    private static final String LATEST_VERSION_KEY = "update.latest_version";
    private static final String UPDATE_URL_KEY = "update.update_url";
    private static final String REQUIRED_KEY = "update.required";

    /**
     * @return the stored update information, or null when none is stored
     */
    public static synchronized UpdateInfo getUpdateInfo() {
        if (prefs == null || !prefs.keys().contains(REQUIRED_KEY)) {
            return null;
        }
        return new UpdateInfo(prefs.get(LATEST_VERSION_KEY, null), prefs.get(UPDATE_URL_KEY, null),
            prefs.getBoolean(REQUIRED_KEY, false));
    }

    /**
     * Stores the update information in place of what was stored; null clears it.
     */
    public static synchronized void setUpdateInfo(UpdateInfo info) {
        if (prefs == null) return;
        if (info == null) {
            clearUpdateSettings();
            return;
        }
        // A null version or url removes its key; the flag is always written and marks the record.
        prefs.put(LATEST_VERSION_KEY, info.getLatestVersion());
        prefs.put(UPDATE_URL_KEY, info.getUpdateUrl());
        prefs.putBoolean(REQUIRED_KEY, info.updateRequired());
    }

    public static synchronized void clearUpdateSettings() {
        if (prefs == null) return;
        prefs.remove(LATEST_VERSION_KEY);
        prefs.remove(UPDATE_URL_KEY);
        prefs.remove(REQUIRED_KEY);
    }
}
