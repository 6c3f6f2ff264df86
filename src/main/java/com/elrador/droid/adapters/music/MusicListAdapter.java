/*
 * Backs the top-level music menu list: four fixed navigation rows, then an optional metrics row
 * with song count and total duration, then an optional syncing-progress row. The constructor
 * starts a background thread that reads counts, durations and the sync flag from the service and
 * hands them to the UI thread in a runnable. That runnable stores them in the adapter's fields and
 * calls notifyDataSetChanged. getCount, getItem and isEmpty read those fields, and the metrics
 * text uses either the downloaded-only totals or the full totals, following the activity's
 * downloaded filter.
 */
package com.elrador.droid.adapters.music;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elrador.api.R;
import com.elrador.droid.activities.music.AlbumListActivity;
import com.elrador.droid.activities.music.ArtistListActivity;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.activities.music.PlayListActivity;
import com.elrador.droid.activities.music.SongListActivity;
import com.elrador.droid.utils.LocalizedFormatHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.ListProgressItemViewHolder;
import com.elrador.droid.views.holders.MusicListMetricsViewHolder;
import com.elrador.droid.views.holders.ViewHolder;

public class MusicListAdapter extends BaseAdapter {
	/**
	 * View type codes returned by getItemViewType; they must stay in the range 0 to
	 * getViewTypeCount() - 1, here 0 to 2.
	 */
	private final static int LIST_ITEM = 0;
	private final static int METRICS_ITEM = 1;
	private final static int PROGRESS_ITEM = 2;
	private static final String TAG = MusicListAdapter.class.getSimpleName();

	/**
	 * Positions index straight into this array, and getCount trims rows from the end, so the two
	 * optional rows sit last. The metrics entry holds a plurals resource id rather than a string
	 * id, and entries with a null class are made unclickable by isEnabled.
	 */
	private static final MusicListItem[] MUSIC_LIST_ENTRIES = {
		new MusicListItem(R.string.albums,
				R.drawable.ic_list_albums, AlbumListActivity.class),
		new MusicListItem(R.string.artists,
				R.drawable.ic_list_artists, ArtistListActivity.class),
		new MusicListItem(R.string.songs,
				R.drawable.ic_list_songs, SongListActivity.class),
		new MusicListItem(R.string.playlists,
				R.drawable.ic_list_playlists, PlayListActivity.class),
		new MusicListItem(R.plurals.metrics_format, 0, null, METRICS_ITEM),
		new MusicListItem(R.string.syncing_in_progress, 0, null, PROGRESS_ITEM)
	};

	/**
	 * One row description: label resource, icon resource (0 when there is none), activity class to
	 * open (null for rows that open nothing), and view type.
	 */
	private static class MusicListItem {
		int labelId;
		int imageId;
		Class<?> intentClass;
		int viewType;

		public MusicListItem(int labelId, int imageId, Class<?> intentClass) {
			this(labelId, imageId, intentClass, LIST_ITEM);
		}

		public MusicListItem(int labelId, int imageId, Class<?> intentClass, int viewType) {
			this.labelId = labelId;
			this.imageId = imageId;
			this.intentClass = intentClass;
			this.viewType = viewType;
		}
	}

	private final DownloadFilterListActivity activity;
	/**
	 * Non-null only while a refresh worker is running; refreshSongMetrics checks it so that a
	 * second worker is not started.
	 */
	private Thread mRefreshSongMetricsThread;
	private long mTotalSongs;
	private long mDuration;
	private long mDownloadedTotalSongs;
	private long mDownloadedDuration;
	/**
	 * Stays false until the first refresh succeeds; while false, the metrics row is hidden and
	 * isEmpty defers to the base class.
	 */
	private boolean mIsSongMetricsCached;
	private boolean mIsMusicSyncing;

	public MusicListAdapter(DownloadFilterListActivity a) {
		activity = a;
		mIsMusicSyncing = false;
		mIsSongMetricsCached = false;
		mTotalSongs = 0;
		mDuration = 0;
		mDownloadedTotalSongs = 0;
		mDownloadedDuration = 0;
		refreshSongMetrics();
	}

	public int getCount() {
		int count = MUSIC_LIST_ENTRIES.length;
		// Each flag that is off removes one row from the end; for example, with metrics cached and
		// no sync running, the count is 6 - 1 = 5: four navigation rows plus the metrics row.
		if (!mIsMusicSyncing) count--;
		if (!mIsSongMetricsCached) count--;
		return count;
	}

	@Override
	public int getViewTypeCount() {
		// There are 3 kind of views are used in this list
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		MusicListItem mli = MUSIC_LIST_ENTRIES[position];
		return mli.viewType;
	}

	public String getItem(int position) {
		MusicListItem mli = MUSIC_LIST_ENTRIES[position];
		String itemName;
		if (MUSIC_LIST_ENTRIES[position].viewType == METRICS_ITEM) {
			// Picks the totals that match the filter currently shown by the activity.
			boolean downloadedFilter = activity.getDownloadedFilter();
			long totalSongs = downloadedFilter ? mDownloadedTotalSongs
					: mTotalSongs;
			long duration = downloadedFilter ? mDownloadedDuration : mDuration;
			// The quantity that selects the plural form is the song count cast to int, so 1 song
			// picks the singular form; the format arguments are the count and the duration
			// formatted by timeStringSeconds.
			itemName = activity.getResources().getQuantityString(
					mli.labelId,
					(int) totalSongs,
					totalSongs,
					LocalizedFormatHelper.timeStringSeconds(activity, duration,
							12, 3));
		}
		else {
			itemName = activity.getResources().getString(mli.labelId);
		}
		return itemName;
	}

	public Class<?> getIntentClass(int position) {
		return MUSIC_LIST_ENTRIES[position].intentClass;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only navigation rows carry an activity class, so the metrics and progress rows are not
		// clickable.
		return (getIntentClass(position) != null);
	}

	public View getView(int position, View view, ViewGroup parent) {
		MusicListItem mli = MUSIC_LIST_ENTRIES[position];
		ViewHolder holder = null;
		// A recycled view keeps its holder in its tag; because getItemViewType separates the three
		// kinds, the recycled holder is of the kind cast to below.
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		}

		if (mli.viewType == METRICS_ITEM) {
			if (holder == null) {
				holder = new MusicListMetricsViewHolder(activity);
			}
			MusicListMetricsViewHolder metricsHolder = (MusicListMetricsViewHolder)holder;
			metricsHolder.getText().setText(getItem(position));
		}
		else if (mli.viewType == PROGRESS_ITEM) {
			if (holder == null) {
				holder = new ListProgressItemViewHolder(activity);
			}
			ListProgressItemViewHolder progressHolder = (ListProgressItemViewHolder)holder;
			progressHolder.getText().setText(getItem(position));
		}
		else {
			if (holder == null) {
				holder = new ListItemViewHolder<>(activity);
			}
			ListItemViewHolder itemHolder = (ListItemViewHolder) holder;
			itemHolder.getImage().setImageResource(mli.imageId);
			itemHolder.getMainText().setText(mli.labelId);
			itemHolder.showArrow();
		}
		return holder.getView();
	}

	@Override
	public boolean isEmpty() {
		// Reports empty once metrics are known and the current filter has no songs: with the
		// downloaded filter, zero downloaded songs; without it, zero songs and no sync running, so
		// an active sync keeps the menu visible.
		return (mIsSongMetricsCached &&
				((activity.getDownloadedFilter() && mDownloadedTotalSongs == 0) ||
				(!activity.getDownloadedFilter() && !mIsMusicSyncing && mTotalSongs == 0)))
				? true
				: super.isEmpty();
	}

	/**
	 * Being synchronized, together with the null check, limits this to one worker at a time; a
	 * call made while one is running does nothing.
	 */
	synchronized public void refreshSongMetrics() {
		if (mRefreshSongMetricsThread == null) {
			mRefreshSongMetricsThread = new Thread() {
				@Override
				public void run() {
					try {
						// Values are gathered off the UI thread, and all fields are assigned
						// together on the UI thread, so getCount and getView never see a partial
						// update.
						final class SongMetricsRunnable implements Runnable {

							long totalSongs;
							long duration;
							long downloadedTotalSongs;
							long downloadedDuration;
							boolean isSongMetricsCached;
							boolean isMusicSyncing;

							public void run() {
								mTotalSongs = totalSongs;
								mDuration = duration;
								mDownloadedTotalSongs = downloadedTotalSongs;
								mDownloadedDuration = downloadedDuration;
								mIsSongMetricsCached = isSongMetricsCached;
								mIsMusicSyncing = isMusicSyncing;
								notifyDataSetChanged();
							}
						}
						SongMetricsRunnable runnable = new SongMetricsRunnable();
						runnable.totalSongs = activity.getZumoService().getTotalSongs(false);
						runnable.duration = activity.getZumoService().getTotalSongDuration(false);
						runnable.downloadedTotalSongs = activity.getZumoService().getTotalSongs(true);
						runnable.downloadedDuration = activity.getZumoService().getTotalSongDuration(true);
						runnable.isSongMetricsCached = true;
						runnable.isMusicSyncing = activity.getZumoService().isMusicSyncDoingWork();
						// Cleared before the results are posted, so a new refresh can start even
						// before the UI thread applies these values.
						mRefreshSongMetricsThread = null;
						activity.runOnUiThread(runnable);
					}
					catch (Exception e) {
						Log.w(TAG, "Could not get song count and duration", e);
						// On failure the fields keep their previous values, so the metrics row
						// stays hidden if nothing was ever cached.
						mRefreshSongMetricsThread = null;
					}
				}
			};
			mRefreshSongMetricsThread.start();
		}
	}
}
