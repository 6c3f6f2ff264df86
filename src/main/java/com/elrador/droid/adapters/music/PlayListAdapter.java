/*
 * Lists playlists from the service, each row showing the playlist name with a subtitle made of the
 * owning server's name and a song count. updatePlaylistList fetches the playlists again for the
 * current downloaded filter and notifies the list; getCount and getItem read that stored list.
 * Rows are grayed out when their server is unreachable and the downloaded filter is off, and they
 * show a checkbox while download selection mode is on.
 */
package com.elrador.droid.adapters.music;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;

import java.util.List;

public class PlayListAdapter extends
		DownloadServerBackedAdapter<ZumoIdentifiable> {
	private static final String TAG = PlayListAdapter.class.getSimpleName();
	private static final int ITEM_VIEW_TYPE_PLAYLIST = 1;
	private static final int VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_PLAYLIST + 1;
	/**
	 * Null until the first successful fetch; getCount reports 0 until then.
	 */
	private List<ZumoPlaylist> mRemotePlaylists;

	public PlayListAdapter(DownloadFilterListActivity act) {
		super(act);
		updatePlaylistList();
	}

	public synchronized void updatePlaylistList() {
		try {
			// On failure the previous list stays in place.
			mRemotePlaylists = getZumoService().getPlaylists(getDownloadedFilter());
			notifyDataSetChanged();
		} catch (Exception e) {
			Log.w(TAG, "Could not get playlists", e);
		}
	}

	@Override
	public synchronized int getCount() {
		return mRemotePlaylists == null ? 0 : mRemotePlaylists.size();
	}

	@Override
	public synchronized ZumoPlaylist getItem(int position) {
		// Returns null for positions outside the list.
		return (mRemotePlaylists != null && position >= 0 && position < mRemotePlaylists
						.size()) ? mRemotePlaylists.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public synchronized View getView(int position, View convertView,
			ViewGroup parent) {

		if (position >= mRemotePlaylists.size())
			return null;

		SubtitledListItemViewHolder holder = null;
		// Only a new holder gets the arrow; recycled views keep theirs from when they were
		// created.
		if (convertView == null) {
			holder = new SubtitledListItemViewHolder<ZumoIdentifiable>(getActivity());
			holder.showArrow();
		} else {
			holder = (SubtitledListItemViewHolder) convertView.getTag();
		}
		populateItemView(position, holder);
		return holder.getView();
	}

	@Override
	public int getViewTypeCount() {
		// There are 2 kind of views are used in this list
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses type 1, which VIEW_TYPE_COUNT of 2 keeps in range.
		return ITEM_VIEW_TYPE_PLAYLIST;
	}

	private void populateItemView(int position,
			SubtitledListItemViewHolder holder) {

		ZumoPlaylist playlist = mRemotePlaylists.get(position);
		// A playlist whose server id is not in the server map yields null, which gives default
		// styling and an empty server name.
		LocalServerStatus server = (LocalServerStatus) getServers().get(playlist.getServerId());

		holder.getImage().setImageResource(
				R.drawable.ic_single_list_generic_playlist);
		holder.getMainText().setText(playlist.getName());

		if(getDownloadSelectionMode())
		{
			holder.getCheckBox().setChecked(
					getDownloadStateForPosition(position));
			holder.showCheckBox();
		}
		else
		{
			holder.hideCheckBox();
		}

		if (server != null) {
			// Dims a row only when its server is unreachable and the downloaded filter is off.
			if (!server.isReachable() && !getDownloadedFilter()) {
				holder.getMainText()
						.setTextColor(
								getActivity().getResources().getColor(
										R.color.medium_gray));
				holder.getImage()
						.setColorFilter(
								getActivity().getResources().getColor(
										R.color.disabled_image_tint));
			} else {
				// Colors are reset explicitly because a recycled holder may still carry the gray
				// styling of another row.
				holder.getMainText().setTextColor(
						getActivity().getResources().getColor(
								R.color.opaque_black));
				holder.getImage().setColorFilter(null);
			}
			holder.getSubtitleText().setText(server.getName());
		} else {
			holder.getMainText().setTextColor(
					getActivity().getResources().getColor(R.color.opaque_black));
			holder.getImage().setColorFilter(null);
			holder.getSubtitleText().setText("");
		}

		String trackCount = getActivity()
				.getResources()
				.getQuantityString(
						R.plurals.song_count,
						playlist.getTrackCount(),
						playlist.getTrackCount());

		// Appends the song count to the server name set above; when there is no server, the
		// subtitle begins with " - ".
		holder.getSubtitleText().setText(
				holder.getSubtitleText().getText() + " - " + trackCount);
	}
}
