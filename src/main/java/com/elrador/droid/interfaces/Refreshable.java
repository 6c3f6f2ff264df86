package com.elrador.droid.interfaces;

import com.elrador.api.R;

/**
 * A screen whose content can be reloaded from the menu's Refresh item. The refresh type names what
 * is refreshed in the toast shown before refresh() runs.
 */
public interface Refreshable {

    /**
     * Each type carries the string resource that toast_refresh_notification takes as its format
     * argument.
     */
    public enum RefreshType {
        Files(R.string.files),
        Music(R.string.music),
        MusicPlayer(R.string.musicPlayer),
        Photos(R.string.photos),
        Videos(R.string.videos);

        private final int resourceId;

        private RefreshType(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    public void refresh();

    public RefreshType refreshType();
}
