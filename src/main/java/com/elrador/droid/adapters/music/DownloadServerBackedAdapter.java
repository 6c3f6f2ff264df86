/*
 * Narrows DownloadSelectionModeAdapter to a DownloadFilterListActivity, so subclasses can read
 * that activity's downloaded-only flag through getDownloadedFilter.
 */
package com.elrador.droid.adapters.music;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.adapters.DownloadSelectionModeAdapter;

/**
 * Download selection adapter whose activity supplies the downloaded-only filter.
 */
public abstract class DownloadServerBackedAdapter<T extends ZumoIdentifiable>
        extends DownloadSelectionModeAdapter<T> {

    protected DownloadServerBackedAdapter(DownloadFilterListActivity activity) {
        super(activity);
    }

    protected DownloadServerBackedAdapter(DownloadFilterListActivity activity, boolean refreshServers) {
        super(activity, refreshServers);
    }

    @Override
    protected DownloadFilterListActivity getActivity() {
        // The cast relies on both constructors accepting only a DownloadFilterListActivity.
        return (DownloadFilterListActivity) super.getActivity();
    }

    public boolean getDownloadedFilter() {
        // Read from the activity on every call rather than cached, so each query uses the current
        // filter.
        return getActivity().getDownloadedFilter();
    }
}
