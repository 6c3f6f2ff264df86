/*
 * Field ids are bit flags stored in a server's sync-status bitmask; the zero value sets no bit.
 */
package com.elrador.sync.rms;

public enum SyncType {
    SYNC_NOT_IN_PROGRESS_TYPE(0),

    SYNC_MUSIC_TYPE(1), SYNC_PHOTOS_TYPE(2), SYNC_VIDEOS_TYPE(1 << 2), SYNC_PLAYLIST_TYPE(
            1 << 3), SYNC_PHOTO_VIDEO_ALBUMS_TYPE(1 << 4);

    private int mFieldId;

    SyncType(int fieldId) {
        this.mFieldId = fieldId;
    }

    int fieldId() {
        return mFieldId;
    }
}
