/*
 * Tracks which list items the user has picked for download while the adapter is in a selection
 * mode. Turning the mode on creates an id-to-flag map and turning it off discards it, so
 * selections are lost on leaving the mode, and every switch refreshes the list. Clicks go through
 * onItemClick, which toggles an item's entry and its row check box only while the mode is on, and
 * subclasses can refuse items through isItemDownloadable.
 */
package com.elrador.droid.adapters;

import android.view.View;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.views.holders.ListItemViewHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class DownloadSelectionModeAdapter<T extends ZumoIdentifiable> extends ServerBackedAdapter {
	/**
	 * Holds a key only for selected items, since deselecting removes the key, so the key set is
	 * exactly the selection; null whenever the mode is off.
	 */
	private Map<Long, Boolean> mDownloadStates;
	private boolean mDownloadSelectionMode = false;

	protected DownloadSelectionModeAdapter(ZumoListActivity activity) {
		super(activity);
	}

	protected DownloadSelectionModeAdapter(ZumoListActivity activity, boolean refreshServers) {
		super(activity, refreshServers);
	}

	public boolean getDownloadSelectionMode() {
		return mDownloadSelectionMode;
	}

	public void setDownloadSelectionMode(boolean downloadSelectionMode) {
		mDownloadSelectionMode = downloadSelectionMode;

		if (downloadSelectionMode && mDownloadStates == null) {
			mDownloadStates = new HashMap<Long, Boolean>();
		}

		if (!downloadSelectionMode) {
			mDownloadStates = null;
		}

		notifyDataSetChanged();
	}

	/**
	 * @return True if the list item click was handled somewhere.
	 */
	public boolean onItemClick(View view, int position, long id) {
		boolean listItemSelectionHandled = false;

		// Outside selection mode the click is reported as unhandled and left to the caller.
		if (mDownloadSelectionMode) {
			setItemSelectedForDownload(view, position, id);
			listItemSelectionHandled = true;
		}

		return listItemSelectionHandled;
	}

	/**
	 * Looks the value up in the id-keyed map, so it matches only when item ids equal positions,
	 * and a missing key reads as unselected. Call it only with the mode on, because the map is
	 * null otherwise.
	 */
	protected boolean getDownloadStateForPosition(long position) {
		Boolean isChecked = mDownloadStates.get(position);
		if (isChecked == null) {
			return false;
		} else {
			return isChecked;
		}
	}

	/**
	 * Toggles the download selection of the item with the given id and updates its check box.
	 *
	 * @param view
	 *            View of the item, holding a {@link ListItemViewHolder} as its tag
	 */
	public void setItemSelectedForDownload(View view, int position, long id) {
		// Does nothing outside selection mode, for a null view, or for an item the subclass
		// rejects; the id is narrowed to int for that check.
		if (mDownloadStates != null && (view != null) && isItemDownloadable((int) id)) {
			Boolean isChecked = mDownloadStates.get(id);

			if (isChecked == null) {
				mDownloadStates.put(id, true);
				isChecked = true;
			} else {
				isChecked = false;
				mDownloadStates.remove(id);
			}

			ListItemViewHolder<T> holder = (ListItemViewHolder<T>) view.getTag();
			holder.getCheckBox().setChecked(isChecked);
		}
	}

	public Set<Long> getItemIdsSelectedForDownload() {
		// Returns the map's live key set, or null when the mode is off.
		return mDownloadStates == null ? null : mDownloadStates.keySet();
	}

	public boolean isItemDownloadable(@SuppressWarnings("unused") int position) {
		return true;
	}
}
