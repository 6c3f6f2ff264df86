/*
 * Adapts a paged music list to rows of songs, drawing them from either a playlist or an
 * artist/album filter on the music service. When a playlist is set, paging, counting and full
 * loads go through its track ids, and refreshPlaylist swaps it under the same lock that the
 * readers take. Otherwise every query passes the artist, album and downloaded-only filters to the
 * service. For a single artist with no album, updateSections builds album sections, which
 * getSections and getSectionCounts prefer over the service's title index. getView recycles two
 * holder kinds and cancels stale thumbnail requests, and populateItemView fills the header, title,
 * subtitle, checkbox and greyed state.
 */
package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends MusicPagingAdapter {
    private static final String TAG = SongListAdapter.class.getSimpleName();

    /**
     * A null artist or album means no filter on that field, and which of the two are set picks the
     * holder kind, subtitle and sections.
     */
    private final String mArtistName;
    private final String mAlbumName;
    /**
     * Replaced only by refreshPlaylist, which is synchronized on the adapter, so readers lock on
     * this before touching it.
     */
    private ZumoPlaylist mPlaylist;
    private ThumbnailManager<ZumoSong> thumbnailRequests;

    /**
     * Set only by updateSections for an artist-only list, and left null otherwise so the section
     * lookups fall back.
     */
    private String[] mSectionHeaders;

    private long[] mSectionCounts;

    public SongListAdapter(DownloadFilterListActivity dfla, String artistName, String albumName, 
            ZumoPlaylist playlist) {
        super(dfla);

        mArtistName = artistName;
        mAlbumName = albumName;
        mPlaylist = playlist;
        thumbnailRequests = new ThumbnailManager<ZumoSong>(dfla);

        updateSongList(true);
    }

    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow the row rather than the song.
        return (long)position;
    }

    /**
     * A failed service call is logged and the old playlist is kept.
     */
    public synchronized void refreshPlaylist() {
        if (mPlaylist != null) {
            try {
                Log.w(TAG, "Refreshing playlist");
                mPlaylist = getZumoService().getPlaylistWithTracksById(
                        mPlaylist.getServerId(), mPlaylist.getPlaylistId(),
                        getDownloadedFilter());
            } catch (Exception e) {
                Log.e(TAG, "Failed to refresh playlist", e);
            }
        }
    }

    @Override
    protected List<ZumoSong> getSongPage(int pageSize, int offset) throws RemoteException {
        List<ZumoSong> songs;
        if (mPlaylist != null) {
            long tracks[] = new long[pageSize];
            String serverId;
            // Copies the ids under the lock so that a concurrent refresh can't swap the playlist
            // mid-copy, then calls the service outside the lock. The copy stops at pageSize or at
            // the end of the track list, whichever comes first; with offset 40, pageSize 20 and 50
            // tracks, it copies tracks 40 to 49.
            synchronized (this) {
                serverId = mPlaylist.getServerId();
                for (int i = 0; i < pageSize && (i + offset) < mPlaylist.getTracks().size(); i++) {
                    tracks[i] = mPlaylist.getTracks().get(i + offset);
                }
            }
            songs = getZumoService().getSongsByIds(serverId, tracks);
        } else {
            songs = getZumoService().getSongs(mArtistName, mAlbumName,
                                              getDownloadedFilter(), pageSize, offset);
        }
        return songs;
    }

    @Override
    protected List<ZumoSong> getAllSongs() throws RemoteException {
        List<ZumoSong> songs;
        if (mPlaylist != null) {
            songs = getZumoService().getPlaylistSongs(mPlaylist, getDownloadedFilter());
        } else {
            // Passes -1 for both page size and offset instead of a real page.
            songs = getZumoService().getSongs(mArtistName, mAlbumName,
                                              getDownloadedFilter(), -1, -1);
        }
        return songs;
    }

    @Override
    protected void updateSections() {
        // Cleared first so that any other filter combination falls back to the service's
        // title-index counts and the superclass sections.
        mSectionHeaders = null;
        mSectionCounts = null;
        if(mArtistName != null && mAlbumName == null) { // the set of songs by album for one artist
            List<String> sectionHeaders = new ArrayList<String>();
            // A one-space placeholder sits at index 0 and has no count of its own;
            // populateItemView never shows a header with that text. For albums A, A, B, the
            // headers become [" ", "A", "B"] and the counts become [2, 1].
            sectionHeaders.add(" ");
            List<Long> sectionCounts = new ArrayList<Long>();
            long curSectionCount = 1;
            int numSongs = getCount() - getInitialOffset();
            if(numSongs == 0) {
                return;
            }
            String curHeader = SongTextHelper.getAlbumText(getActivity(), getItem(0));
            for(int i = 1; i < numSongs; i++) {
                String nextHeader = SongTextHelper.getAlbumText(getActivity(), getItem(i));
                if(!curHeader.equals(nextHeader)) {
                    sectionHeaders.add(curHeader);
                    sectionCounts.add(Long.valueOf(curSectionCount));
                    curHeader = nextHeader;
                    // The loop increment that follows counts the first song of the new album, so
                    // the count restarts at 0 here and becomes 1.
                    curSectionCount = 0;
                }
                curSectionCount++;
            }
            sectionHeaders.add(curHeader);
            sectionCounts.add(Long.valueOf(curSectionCount));

            mSectionHeaders = sectionHeaders.toArray(new String[sectionHeaders.size()]);
            mSectionCounts = new long[sectionCounts.size()];
            for(int i = 0; i < mSectionCounts.length; i++) {
                mSectionCounts[i] = sectionCounts.get(i);
            }
        }
    }

    @Override
    protected long[] getSectionCounts() throws RemoteException {
        // Locally built album counts win over the service's counts per title index.
        return mSectionCounts != null ? mSectionCounts :
            getZumoService().getSongCountsByTitleIndex(mArtistName, mAlbumName,
                                                       getDownloadedFilter());
    }

    @Override
    public Object[] getSections() {
        // Uses the album headers if they were built. Otherwise the superclass's sections apply
        // only to the unfiltered all-songs list, and filtered lists return null, which gives no
        // section index.
        return mSectionHeaders != null ? mSectionHeaders :
            mPlaylist == null && mArtistName == null && mAlbumName == null ?
            super.getSections() : null;
    }
    
    @Override
    protected int getSongCount() throws RemoteException {
        int songCount;
        if (mPlaylist != null) {
            synchronized (this) {
                songCount = mPlaylist.getTrackCount();
            }
        } else {
            songCount = (int) getZumoService().getSongCount(mArtistName, mAlbumName,
                    getDownloadedFilter());
        }
        return songCount;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 (a plain holder) is used only when both artist and album are set, the same test
        // getView uses to choose the holder, so a recycled view always carries the matching holder
        // kind.
        return (mArtistName != null && mAlbumName != null) ? 0 : 1;
    }
    
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        ListItemViewHolder<ZumoSong> viewHolder;

        // Returns null for positions past the end instead of binding a row.
        if (position >= getCount()) {
            return null;
        }

        if (convertView == null) {
            if(mArtistName != null && mAlbumName != null) {
                viewHolder = new ListItemViewHolder<ZumoSong>(getActivity());
            } else {
                viewHolder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
            }
        } else {
            ZumoSong item = getItem(position);
            viewHolder = (ListItemViewHolder<ZumoSong>) convertView.getTag();
            Object viewHolderItem = viewHolder.getImage().getFile();
            // The recycled row may still be waiting on a thumbnail for the song it showed before,
            // so that request is cancelled unless the row is showing the same song.
            if (item == null || !item.equals(viewHolderItem)) {
                thumbnailRequests.cancelRequest(viewHolder.getImage());
            }
        }

        populateItemView(position, viewHolder);
        return viewHolder.getView();
    }


    /** 
     * @param position position of the song in the list
     * @param viewHolder holder of the view to populate
     */
    private void populateItemView(int position, ListItemViewHolder<ZumoSong> viewHolder) {
        ZumoSong song = getItem(position, viewHolder);

        // Sets section header.
        Object[] sections = getSections(); 
        if (sections != null) {
            int section = getSectionForPosition(position);
            int sectionPosition = getPositionForSection(section);
            String sectionText = sections[section].toString();
            // A header appears only on the first row of its section, and never for the one-space
            // placeholder.
            if(sectionPosition == position && 
                    (sectionText.length() != 1 || sectionText.charAt(0) != ' ')) // it's the header
            {
                viewHolder.showHeader();
                viewHolder.getHeaderText().setText(sections[section].toString());
            }
            else {
                viewHolder.hideHeader();
            }
        }
        else {
            viewHolder.hideHeader();
        }

        // Sets thumbnail image.
        viewHolder.getImage().setImageResource(R.drawable.ic_single_list_generic_song);
        // The color, filter and image are reset on every bind because recycled rows may still be
        // greyed from an earlier song.
        viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.opaque_black));
        viewHolder.getImage().setColorFilter(null);
        thumbnailRequests.requestThumbnail(song, viewHolder.getImage());

        if (song == null) {
            viewHolder.getMainText().setText("");
            viewHolder.hideCheckBox();
            viewHolder.hideCheckmark();
            viewHolder.hideDownloadedIcon();
            if(viewHolder instanceof SubtitledListItemViewHolder<?>) {
                SubtitledListItemViewHolder<ZumoSong> subViewHolder = (SubtitledListItemViewHolder<ZumoSong>)viewHolder;
                subViewHolder.getSubtitleText().setText("");
            }
        } else {
            viewHolder.getMainText().setText(SongTextHelper.getTitleText(getActivity(), song));
            if (getDownloadSelectionMode()) {
                if (isItemDownloadable(song)) {
                    viewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
                    viewHolder.showCheckBox();
                } else {
                    // INVISIBLE rather than hidden, so the row is greyed like the unavailable rows
                    // while the checkbox is not shown.
                    viewHolder.getCheckBox().setVisibility(View.INVISIBLE);
                    viewHolder.getMainText().setTextColor(
                            getActivity().getResources().getColor(R.color.medium_gray));
                    viewHolder.getImage().setColorFilter(
                            getActivity().getResources().getColor(R.color.disabled_image_tint));
                }
            } else {
                viewHolder.hideCheckBox();
            }
            if(viewHolder instanceof SubtitledListItemViewHolder<?>) {
                SubtitledListItemViewHolder<ZumoSong> subViewHolder = (SubtitledListItemViewHolder<ZumoSong>)viewHolder;
                String tmpAlbumName = SongTextHelper.getAlbumText(getActivity(), song);
                String tmpArtistName = SongTextHelper.getArtistText(getActivity(), song);
                // The subtitle shows only what the filter leaves open: artist and album when there
                // is no filter, the artist when only the album is fixed, the album when only the
                // artist is fixed, and nothing when both are fixed.
                if(mArtistName == null && mAlbumName == null)
                    subViewHolder.getSubtitleText().setText(tmpArtistName + " - " + tmpAlbumName);
                else if(mArtistName == null)
                    subViewHolder.getSubtitleText().setText(tmpArtistName);
                else if(mAlbumName == null)
                    subViewHolder.getSubtitleText().setText(tmpAlbumName);
                else // a specific album: no subtitle
                    subViewHolder.getSubtitleText().setText("");
            }
            // The downloaded icon needs the file to be cached locally and also marked as a user
            // download.
            if (song.isFileCached() && song.isUserDownload()) {
                viewHolder.showDownloadedIcon();
            } else {
                viewHolder.hideDownloadedIcon();
            }
            if (song.isDrmProtected()) {
                viewHolder.getMainText().setTextColor(
                        getActivity().getResources().getColor(R.color.medium_gray));
                viewHolder.getImage().setColorFilter(
                        getActivity().getResources().getColor(R.color.disabled_image_tint));
            } else if (!getDownloadedFilter()) {
                // In the all-songs view, a song is greyed when its server is known and unreachable
                // and no local copy exists; a server missing from the map leaves the row ungreyed.
                LocalServerStatus server = getServers().get(song.getServerId());
                if (server != null && !server.isReachable() && !song.isFileCached()) {
                    viewHolder.getMainText().setTextColor(
                            getActivity().getResources().getColor(R.color.medium_gray));
                    viewHolder.getImage().setColorFilter(
                            getActivity().getResources().getColor(R.color.disabled_image_tint));
                }
            }
        }
    }

    @Override
    public boolean isItemDownloadable(int position) {
        return isItemDownloadable(getItem(position, null));
    }

    public boolean isItemDownloadable(ZumoSong song) {
        // A song already marked as a user download, or a missing row, can't be picked for
        // download.
        return song != null && !song.isUserDownload();
    }
    
    
    @Override
    public void finalize() throws Throwable {
    	// Stops any thumbnail loads still pending when the adapter is collected.
    	if (thumbnailRequests != null) {
			thumbnailRequests.stopAllThumbnailRequests();
    	}
    	super.finalize();
    }
}
