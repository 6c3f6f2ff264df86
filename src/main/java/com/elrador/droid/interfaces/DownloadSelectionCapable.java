package com.elrador.droid.interfaces;

/**
 * A list whose items can be selected for download. The Download menu item is offered while
 * isDownloadAllowed() is true and switches the selection mode on or off.
 */
public interface DownloadSelectionCapable {
    public boolean isDownloadAllowed();

    public void toggleDownloadMode();
}
