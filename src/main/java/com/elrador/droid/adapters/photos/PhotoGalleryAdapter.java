package com.elrador.droid.adapters.photos;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.views.holders.PhotoGalleryViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.widgets.ZDGallery;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages of the full-screen photo gallery: the photos of one folder, of one album, or of every
 * album. Each page shows a spinner until the service delivers the full-size image of its photo.
 */
public class PhotoGalleryAdapter extends BaseAdapter {

    private static final String TAG = PhotoGalleryAdapter.class.getSimpleName();

    private final PhotoGalleryActivity activity;
    private final ThumbnailManager<ZumoFile> mImageRequests;

    private List<ZumoFile> mPhotos = new ArrayList<ZumoFile>();

    public PhotoGalleryAdapter(PhotoGalleryActivity activity) {
        this.activity = activity;

        // Full-size images, not list thumbnails.
        mImageRequests = new ThumbnailManager<ZumoFile>(activity, false);
        mImageRequests.setOnImageLoadedDelegate(mImageRequests.new OnImageLoadedDelegate() {
            @Override
            @SuppressWarnings("unchecked")
            public void onImageLoaded(ZumoFile file, FlexImageView<ZumoFile> imageView, Uri path) {
                PhotoGalleryViewHolder<ZumoFile> holder = (PhotoGalleryViewHolder<ZumoFile>) imageView.getTag();
                if (holder != null) {
                    holder.hideProgressBar();
                    holder.showImage();
                }
            }
        });
    }

    /**
     * Shows the photos of a folder, starting at the photo with file id startFileId.
     */
    public void setPhotoAlbum(long folderId, long startFileId, String serverId) {
        final RemoteFile folder = RemoteFile.getByFileId(folderId, serverId);
        List<RemoteFile> photos;
        if (folder == null) {
            Log.w(TAG, "No folder " + folderId + " on server " + serverId);
            photos = Collections.emptyList();
        } else {
            photos = folder.getChildrenOfType(FileCategory.Photo);
        }
        showPhotos(photos, startFileId, serverId);
    }

    /**
     * Shows the photos of an album, or of every album when photoAlbumId is null, starting at the
     * photo whose file id is photoId (a decimal string).
     */
    public void setPhotoAlbum(String photoAlbumId, String photoId, String serverId) {
        List<RemoteFile> photos;
        if (photoAlbumId == null) {
            photos = new ArrayList<RemoteFile>();
            for (PhotoAlbum photoAlbum : PhotoAlbum.getPhotoAlbums()) {
                photos.addAll(photoAlbum.getPhotoFiles());
            }
        } else {
            final PhotoAlbum photoAlbum = PhotoAlbum.getByFileId(photoAlbumId, serverId);
            if (photoAlbum == null) {
                Log.w(TAG, "No photo album " + photoAlbumId + " on server " + serverId);
                photos = Collections.emptyList();
            } else {
                photos = photoAlbum.getPhotoFiles();
            }
        }

        long startFileId = Long.MIN_VALUE;
        if (photoId != null) {
            try {
                startFileId = Long.parseLong(photoId);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid photo id: " + photoId);
            }
        }
        showPhotos(photos, startFileId, serverId);
    }

    /**
     * Replaces the photos. The first load opens at the start photo; a reload stays on the photo
     * being shown when it is still there.
     */
    private void showPhotos(List<RemoteFile> photos, long startFileId, String startServerId) {
        final ZDGallery gallery = activity.getGallery();

        ZumoFile shown = null;
        if (!mPhotos.isEmpty() && gallery.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            shown = getItem(gallery.getSelectedItemPosition());
        }

        List<ZumoFile> zumoPhotos = new ArrayList<ZumoFile>(photos.size());
        for (RemoteFile photo : photos) {
            zumoPhotos.add(photo.asZumoFile());
        }
        mPhotos = zumoPhotos;
        notifyDataSetChanged();

        int position = (shown != null) ? indexOf(shown.getFileId(), shown.getServerId()) : -1;
        if (position < 0) {
            position = indexOf(startFileId, startServerId);
        }

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCountTitle(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                updateCountTitle(AdapterView.INVALID_POSITION);
            }
        });

        if (!mPhotos.isEmpty()) {
            gallery.setSelection(Math.max(position, 0));
        }
        updateCountTitle(mPhotos.isEmpty() ? AdapterView.INVALID_POSITION : Math.max(position, 0));
    }

    /**
     * Position of the photo with this file id, on serverId unless that is null; -1 if absent.
     */
    private int indexOf(long fileId, String serverId) {
        for (int i = 0; i < mPhotos.size(); i++) {
            ZumoFile photo = mPhotos.get(i);
            if (photo.getFileId() == fileId && (serverId == null || serverId.equals(photo.getServerId()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * "3 / 12" for the third of twelve photos, empty without a photo.
     */
    private void updateCountTitle(int position) {
        if (position == AdapterView.INVALID_POSITION || mPhotos.isEmpty()) {
            activity.setGalleryCountTitle("");
        } else {
            activity.setGalleryCountTitle(String.format("%d / %d", position + 1, mPhotos.size()));
        }
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    /**
     * Null for a position outside the photos.
     */
    @Override
    public ZumoFile getItem(int position) {
        if (position >= 0 && position < mPhotos.size()) {
            return mPhotos.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoGalleryViewHolder<ZumoFile> holder;
        if (convertView == null) {
            holder = new PhotoGalleryViewHolder<ZumoFile>(activity);
            // Lets the image-loaded delegate find the page of an image.
            holder.getImage().setTag(holder);
        } else {
            holder = (PhotoGalleryViewHolder<ZumoFile>) convertView.getTag();
        }

        final ZumoFile photo = getItem(position);
        final FlexImageView<ZumoFile> image = holder.getImage();
        if (photo != null && image.getFile() != photo) {
            mImageRequests.cancelRequest(image);
            image.setImageDrawable(null);
            holder.hideImage();
            holder.showProgressBar();
            mImageRequests.requestThumbnail(photo, image);
        }
        return holder.getView();
    }
}
