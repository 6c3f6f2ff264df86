package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

import java.util.List;

public class ArtistListAdapter extends MusicPagingAdapter {
    private ThumbnailManager<ZumoSong> thumbnailRequests;

    public ArtistListAdapter(DownloadFilterListActivity activity) {
        super(activity, false);
        thumbnailRequests = new ThumbnailManager<ZumoSong>(activity);
        // Loads after thumbnailRequests is assigned.
        updateSongList(true);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    protected long[] getSectionCounts() throws RemoteException {
        return getZumoService().getArtistCountsByTitleIndex(getDownloadedFilter());
    }

    @Override
    protected List<ZumoSong> getAllSongs() throws RemoteException {
        // Passes -1 for both page size and offset, where getSongPage passes real values.
        return getZumoService().getArtistInfos(getDownloadedFilter(),
                -1, -1);
    }

    @Override
    protected List<ZumoSong> getSongPage(int pageSize, int offset) throws RemoteException {
        return getZumoService().getArtistInfos(getDownloadedFilter(),
                pageSize, offset);
    }

    @Override
    protected int getSongCount() throws RemoteException {
        // The service's long total is narrowed to int.
        return (int) getZumoService().getTotalArtists(getDownloadedFilter());
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     *
     * @param position The position of the item within the adapter's data set of the item whose view
     *                 we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible
     *                    to convert this view to display the correct data, this method can create a
     *                    new view.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        if (position >= getCount())
            return null;

        SubtitledListItemViewHolder<ZumoSong> viewHolder;
        View row = convertView;

        if (row == null) {
            viewHolder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
            viewHolder.getImage().setDefaultImageId(R.drawable.ic_single_list_generic_artist);
            viewHolder.showArrow();
        } else {
            ZumoSong artist = getItem(position);
            viewHolder = (SubtitledListItemViewHolder<ZumoSong>) row.getTag();

            // Cancels a pending thumbnail when the recycled row showed a different artist.
            if (artist == null || !artist.equals(viewHolder.getImage().getFile())) {
                thumbnailRequests.cancelRequest(viewHolder.getImage());
            }
        }

        populateItemView(position, viewHolder);
        return viewHolder.getView();
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses SubtitledListItemViewHolder, which the cast in getView relies on.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /*
     * Fills the row with its section header, checkbox, thumbnail, artist name
     * and album/song counts.
     */
    private void populateItemView(int position, SubtitledListItemViewHolder<ZumoSong> viewHolder) {
        ZumoSong artist = getItem(position, viewHolder);
        Object[] sectionHeaders = getSections();

        if (sectionHeaders != null) {
            int section = getSectionForPosition(position);
            int sectionPos = getPositionForSection(section);
            String header = sectionHeaders[section].toString();

            // The header shows only on a section's first row, and never for a header that is a
            // single space.
            if (sectionPos == position && (header.length() != 1 || header.charAt(0) != ' ')) {
                viewHolder.showHeader();
                viewHolder.getHeaderText().setText(sectionHeaders[section].toString());
            } else {
                viewHolder.hideHeader();
            }
        } else {
            viewHolder.hideHeader();
        }

        // An artist that is not yet available gets a blank row with no checkbox or image.
        if (artist == null) {
            viewHolder.hideCheckBox();
            viewHolder.getMainText().setText("");
            viewHolder.getSubtitleText().setText("");
            viewHolder.getImage().clearThumbnail();
        } else {
            if (getDownloadSelectionMode()) {
                viewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
                viewHolder.showCheckBox();
            } else {
                viewHolder.hideCheckBox();
            }

            // Each count picks its own plural form. For example, 2 albums and 15 songs give the
            // two plural strings for 2 and 15, joined by ", ".
            String albumText = String.format("%s, %s",
                    getActivity().getResources().getQuantityString(
                            R.plurals.album_count, artist.getArtistAlbumCount(),
                            artist.getArtistAlbumCount()),
                    getActivity().getResources().getQuantityString(
                            R.plurals.song_count, artist.getArtistSongCount(),
                            artist.getArtistSongCount()));

            thumbnailRequests.requestThumbnail(artist, viewHolder.getImage());
            viewHolder.getMainText().setText(SongTextHelper.getArtistText(getActivity(), artist));
            viewHolder.getSubtitleText().setText(albumText);
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (thumbnailRequests != null) {
            // The null check covers an instance whose construction failed before this field was
            // assigned.
            thumbnailRequests.stopAllThumbnailRequests();
        }

        super.finalize();
    }
}
