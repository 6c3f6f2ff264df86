package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

import java.util.List;

public class AlbumListAdapter extends MusicPagingAdapter {
	private ThumbnailManager<ZumoSong> thumbnailRequests;

    /**
     * Null lists albums of all artists. A name restricts the list to that artist and also removes
     * subtitles from every row.
     */
    private String mArtistName;

    public AlbumListAdapter(DownloadFilterListActivity activity, String artistName) {
		super(activity, false);
		thumbnailRequests = new ThumbnailManager<ZumoSong>(activity);

        // If we're listing only the albums for a particular artist, then
        // put this here.
        mArtistName = artistName;

		// Loads only after mArtistName and thumbnailRequests are assigned, because the fetch
		// methods read mArtistName.
		updateSongList(true);
	}

    @Override
    protected long[] getSectionCounts() throws RemoteException {
        return getZumoService().getAlbumCountsByTitleIndex(mArtistName,
                getDownloadedFilter());
    }
    
    @Override
    protected List<ZumoSong> getAllSongs() throws RemoteException {
        // Passes -1 for both page size and offset, where getSongPage passes real values.
        return getZumoService().getAlbumInfos(mArtistName,
                getDownloadedFilter(), -1, -1);
    }
    
    @Override
    protected List<ZumoSong> getSongPage(int pageSize, int offset) throws RemoteException {
        return getZumoService().getAlbumInfos(mArtistName,
                getDownloadedFilter(), pageSize, offset);
    }
    
    @Override
    protected int getSongCount() throws RemoteException {
    		// The service's long total is narrowed to int.
    		return (int) getZumoService().getTotalAlbums(mArtistName,
    				getDownloadedFilter());
    }
    
    public long getItemId(int position) {
    		return position;
    }
    
    /**
     * Position 0 is reserved for the "all songs" row, so album data begins at 1.
     */
    protected int getInitialOffset() {
        return 1;
    }

    public ZumoSong getItem(int position, Object holder) {
        return position == 0 ? new ZumoSong(-1, null, null, null, null) :
                super.getItem(position, holder);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the holder choice in getView: position 0 and all rows of a single artist
        // use the plain holder, while other rows are subtitled.
        return (position == 0 || mArtistName != null) ? 0 : 1;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     *
     * @param position The position of the item within the adapter's data set of the item whose view
     *                we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null
     * and of an appropriate type before using. If it is not possible to convert this view to display
     * the correct data, this method can create a new view.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        if (position >= getCount())
            return null;

        ListItemViewHolder<ZumoSong> viewHolder;
        View row = convertView;

        if (row == null) {
            if (position != 0 && mArtistName == null) {
                viewHolder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
            } else {
                viewHolder = new ListItemViewHolder<ZumoSong>(getActivity());
            }

            viewHolder.getImage().setDefaultImageId(R.drawable.ic_single_list_generic_album);
			viewHolder.showArrow();
        } else {
            ZumoSong song = getItem(position);
            viewHolder = (ListItemViewHolder<ZumoSong>) row.getTag();

            // Cancels a pending thumbnail when the recycled row showed a different album.
            if (song == null || !song.equals(viewHolder.getImage().getFile())) {
                thumbnailRequests.cancelRequest(viewHolder.getImage());
            }
        }

        populateItemView(position, viewHolder);
        return viewHolder.getView();
    }

	/*
	 * Fills the row with its section header, checkbox, thumbnail and album text;
	 * position 0 is the "all songs" entry.
	 */
    private void populateItemView(int position, ListItemViewHolder<ZumoSong> viewHolder) {
        // Can be null when the album is not yet available. That case shows a blank row.
        ZumoSong album = getItem(position, viewHolder);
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

        if (position == 0) {
            viewHolder.hideImage();
            viewHolder.hideCheckBox();
            viewHolder.getMainText().setText(getActivity().getResources().getString(R.string.all_songs));
		} else if (album == null) {
            viewHolder.hideCheckBox();
            // Clears the old image so a recycled row does not keep the previous album's art.
            viewHolder.getImage().clearThumbnail();
			viewHolder.showImage();
			viewHolder.getMainText().setText("");

            if (viewHolder instanceof SubtitledListItemViewHolder<?>) {
                SubtitledListItemViewHolder<ZumoSong> subViewHolder =
                    (SubtitledListItemViewHolder<ZumoSong>) viewHolder;
                subViewHolder.getSubtitleText().setText("");
            }
		} else {
            if (getDownloadSelectionMode()) {
                viewHolder.getCheckBox().setTag(viewHolder.getView());
                viewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
                viewHolder.getCheckBox().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getCheckBox().setVisibility(View.GONE);
            }

            thumbnailRequests.requestThumbnail(album, viewHolder.getImage());
			viewHolder.showImage();
			viewHolder.getMainText().setText(SongTextHelper.getAlbumText(getActivity(), album));

            if (viewHolder instanceof SubtitledListItemViewHolder<?>) {
                SubtitledListItemViewHolder<ZumoSong> subViewHolder =
                    (SubtitledListItemViewHolder<ZumoSong>) viewHolder;
                subViewHolder.getSubtitleText().setText(SongTextHelper.getAlbumArtistText(getActivity(), album));
            }
        }
    }

	@Override
	public void finalize() throws Throwable {
		if (thumbnailRequests != null) {
			thumbnailRequests.stopAllThumbnailRequests();
		}

		super.finalize();
	}
}
