package com.elrador.constants;

/**
 * Why music playback failed. The ordinal is what crosses the service interface to the player
 * screen, so the order must not change.
 */
public enum MusicPlayerError {
    UNKNOWN_ERROR,
    RECOVERABLE_ERROR,
    NETWORK_ERROR,
    SINGLE_MEDIA_ERROR,
    SONG_DRM_ERROR,
    SONG_SERVER_OFFLINE_ERROR,
    SONG_SERVER_RECONNECTING_ERROR;

    /**
     * Inverse of ordinal(); anything outside the known range gives UNKNOWN_ERROR.
     */
    public static MusicPlayerError getError(int ordinal) {
        MusicPlayerError[] values = MusicPlayerError.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return UNKNOWN_ERROR;
    }
}
