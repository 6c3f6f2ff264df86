/*
 * Lists photo albums as rows, with one fixed "photo library" row at position 0 in front of the
 * albums loaded by PhotoAlbum.getPhotoAlbums(). Album positions are offset by FIXED_ITEMS_COUNT,
 * so row n shows album n-1. The library row uses one view built in the constructor, while album
 * rows inflate or recycle a layout whose tag holds a PhotoAlbumViewHolder. populateItemView sets
 * the name and count, then shows a thumbnail from the shared SoftDrawableCache or a progress bar.
 * ImageRequestHandler decodes a cached thumbnail file off the UI thread, stores it in that cache
 * and posts the image update to the UI thread.
 */
package com.elrador.droid.adapters.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.constants.ZDConstants;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.utils.SoftDrawableCache;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for Photo Albums Over the air.
 */
public class PhotoAlbumListAdapter extends BaseAdapter {

    private static String TAG = "PhotoAlbumListAdapter";

    private static final int ITEM_VIEW_TYPE_PHOTO_LIBRARY = 0;
    private static final int ITEM_VIEW_TYPE_PHOTO_ALBUM = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    /**
     * Position 0 is always the library row, and the albums follow it.
     */
    public static final int PHOTO_LIBRARY_ITEM_INDEX = 0;
    public static final int FIXED_ITEMS_COUNT = 1;

    private ZumoListActivity activity;

    private LayoutInflater mLayoutInflater;

    private List<PhotoAlbum> mRemotePhotoAlbums;
    private SoftDrawableCache mDrawableCache;

    /**
     * The library row is inflated once and handed back for position 0 every time, never recycled
     * through convertView.
     */
    private View mPhotoLibraryItemView;
    private ImageView mPhotoLibraryItemImage;
    private TextView mPhotoLibraryItemNameText;

    public PhotoAlbumListAdapter(ZumoListActivity activity) {
        this.activity = activity;
        mLayoutInflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDrawableCache = SoftDrawableCache.getInstance();
        
        mPhotoLibraryItemView = mLayoutInflater.inflate(R.layout.photo_album_list_item, null);
        mPhotoLibraryItemImage =
            ((ImageView) mPhotoLibraryItemView.findViewById(R.id.photo_album_image));
        mPhotoLibraryItemNameText =
            ((TextView) mPhotoLibraryItemView.findViewById(R.id.photo_album_name_text));
        mPhotoLibraryItemImage.setImageResource(R.drawable.photo_library);
        
        // Each single list call is synchronized, because the handler and the UI thread may both
        // touch the adapter.
        mRemotePhotoAlbums = Collections.synchronizedList(new ArrayList<PhotoAlbum>());

        updatePhotoAlbumList();
    }

    public void updatePhotoAlbumList() {
        // Reloads the whole album list and then notifies the list view, so the count and rows are
        // read again.
        mRemotePhotoAlbums.clear();
        mRemotePhotoAlbums.addAll(PhotoAlbum.getPhotoAlbums());
        notifyDataSetChanged();
    }


    public int getCount() {
        // The albums plus the fixed library row: 3 albums give 4 rows.
        return mRemotePhotoAlbums.size() + FIXED_ITEMS_COUNT;
    }

    public PhotoAlbum getItem(int position) {
        // Returns null for the library row and for any position outside the albums, so callers
        // must check the result.
        if (position != PHOTO_LIBRARY_ITEM_INDEX
                && mRemotePhotoAlbums != null
                && position >= FIXED_ITEMS_COUNT
                && position < mRemotePhotoAlbums.size() + FIXED_ITEMS_COUNT) {
            return mRemotePhotoAlbums.get(position - FIXED_ITEMS_COUNT);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = null;
        if (position == PHOTO_LIBRARY_ITEM_INDEX) {
            mPhotoLibraryItemNameText
                    .setText(activity.getResources().getString(R.string.photo_library));
            currentView = mPhotoLibraryItemView;
            
        } else if (position >= mRemotePhotoAlbums.size() + FIXED_ITEMS_COUNT) {
            Log.e(TAG, "Impossible event: position >= photo album size");

        } else {
            PhotoAlbumViewHolder viewHolder;
            if (convertView == null) {
                currentView = mLayoutInflater.inflate(R.layout.photo_album_list_item, null);
                viewHolder = createViewHolder(currentView);
                // The holder is stored as the view's tag so that a recycled convertView can hand
                // it back without looking up the child views again.
                currentView.setTag(viewHolder);
                
            } else {
                currentView = (View) convertView;
                viewHolder = (PhotoAlbumViewHolder) currentView.getTag();
            }
            populateItemView(position, viewHolder);
        }
        return currentView;
    }

    /**
     * Two types keep the library view, which carries no holder tag, from being offered as
     * convertView to album rows, whose bind reads the tag as a holder.
     */
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    /**
     * @param position The position in the list view that you need the type of.
     * @return {@link #ITEM_VIEW_TYPE_PHOTO_LIBRARY} or
     *     {@link #ITEM_VIEW_TYPE_PHOTO_ALBUM}
     */
    public int getItemViewType(int position) {
        if (position == PHOTO_LIBRARY_ITEM_INDEX) {
            return ITEM_VIEW_TYPE_PHOTO_LIBRARY;
        }
        return ITEM_VIEW_TYPE_PHOTO_ALBUM;
    }

    /**
     * Creates a view holder for the child views of an inflated album item.
     *
     * @return The view holder that was just created.
     */
    private PhotoAlbumViewHolder createViewHolder(View currentView) {
        return new PhotoAlbumViewHolder((ImageView) currentView.findViewById(R.id.photo_album_image),
            (TextView) currentView.findViewById(R.id.photo_album_name_text),
            (ProgressBar) currentView.findViewById(R.id.photo_album_progress));
    }

    /**
     * @param position The position of the item within the adapter's data set
     *            whose data we want.
     */
    private void populateItemView(int position, PhotoAlbumViewHolder viewHolder) {
        // Subtracts the fixed row to get the album index, so position 1 maps to album 0.
        PhotoAlbum photoAlbum = mRemotePhotoAlbums.get(position - FIXED_ITEMS_COUNT);
        RemoteFile photo = RemoteFile.getByFileId(photoAlbum.getCoverFileId(),
            photoAlbum.getServerId());
        // Shows the name followed by two spaces and the photo count, for example "Beach  (12)".
        viewHolder.setAlbumNameText(photoAlbum.getName() + "  (" + photoAlbum.getNumPhotos() + ")");

        // Thumbnail
        Drawable threadDrawable = mDrawableCache.get(photo.getId(), ZDConstants.THUMBNAIL_KEY);
        // An image in memory is shown at once; cache entries are keyed by the cover photo's id and
        // the thumbnail key.
        if (threadDrawable != null) {
            // Checks soft cache of GC'ed images for thumbnail.
            viewHolder.setAlbumImageDrawable(threadDrawable);
            viewHolder.setProgressVisibility(View.GONE);
            viewHolder.setAlbumImageVisibility(View.VISIBLE);
            
        } else {
            if (thumbnailPhotoIsCached(photo)) {
                // Thumbnail photo is already downloaded to local file system.
                viewHolder.setAlbumImageDrawable(null);
                viewHolder.setProgressVisibility(View.GONE);
                viewHolder.setAlbumImageVisibility(View.VISIBLE);
            } else {
                viewHolder.setAlbumImageVisibility(View.GONE);
                viewHolder.setProgressVisibility(View.VISIBLE);
            }

            getThumbnailPhotoAsync(photo, viewHolder);
        }
    }

    private boolean thumbnailPhotoIsCached(RemoteFile photo) {
        // Looks up the thumbnail-type cache entry for the cover photo and reports whether its file
        // is stored.
        CachedFile cachedFile = CachedFile.getForFileAndType(photo, ResourceType.THUMBNAIL);
        return cachedFile.isCached();
    }

    private void getThumbnailPhotoAsync(RemoteFile photo, PhotoAlbumViewHolder viewHolder) {
    }

    /**
     * Acts as both a sync-task listener and a Runnable, so it can run directly or when a download
     * finishes.
     */
    protected class ImageRequestHandler implements SyncTask.SyncTaskListener, Runnable {
        private CachedFile mCachedFile;
        private PhotoAlbumViewHolder mViewHolder;
        public ImageRequestHandler(CachedFile cachedFile, PhotoAlbumViewHolder viewHolder) {
            mCachedFile = cachedFile;
            mViewHolder = viewHolder;
        }

        public void run() {
            Drawable threadDrawable = null;
            File imageFile = (File) mCachedFile.getCachePath();
            if(imageFile != null && imageFile.exists()) {
                // Decoding takes place on the calling thread, and only the finished drawable is
                // handed to the UI thread.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                threadDrawable = new BitmapDrawable(bitmap);
            }

            if(threadDrawable != null) {
                // Stores the drawable in the soft cache so that later binds take the in-memory
                // path in populateItemView.
                mDrawableCache.put(mCachedFile.getLocalFileId(), ZDConstants.THUMBNAIL_KEY,
                    threadDrawable);

                final Drawable newThreadDrawable = threadDrawable;
                // View changes must run on the UI thread, so the holder update is posted there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        setAlbumImageDrawable(newThreadDrawable);
                    }
                });
            }
        }

        public void setAlbumImageDrawable(Drawable drawable) {
            mViewHolder.setAlbumImageDrawable(drawable);
            mViewHolder.setProgressVisibility(View.GONE);
            mViewHolder.setAlbumImageVisibility(View.VISIBLE);
        }

        public void onTaskDidFinish(SyncTask task, boolean success) {
            // The image is loaded only after a successful task; a failed task leaves the progress
            // bar showing.
            if(success) {
                run();
            }
        }

        public void onTaskWasCancelled(SyncTask task) {
            // nothing to do
        }
    }

    /**
     * Holds one album row's image, name and progress views, so a bind does not look them up again.
     */
    private class PhotoAlbumViewHolder {
        private ImageView mPhotoAlbumImageView;
        private TextView mPhotoAlbumNameTextView;
        private ProgressBar mProgressBar;

        PhotoAlbumViewHolder(ImageView photoAlbumImageView, TextView photoAlbumNameTextView,
                ProgressBar progressBar) {
            mPhotoAlbumImageView = photoAlbumImageView;
            mPhotoAlbumNameTextView = photoAlbumNameTextView;
            mProgressBar = progressBar;
        }

        /**
         * The setters are synchronized on the holder because the handler calls them as well as the
         * bind code.
         */
        public synchronized void setAlbumImageDrawable(Drawable drawable) {
            mPhotoAlbumImageView.invalidate();
            mPhotoAlbumImageView.setImageDrawable(drawable);
        }

        public synchronized void setAlbumNameText(String albumNameText) {
            mPhotoAlbumNameTextView.setText(albumNameText);
        }

        public synchronized void setAlbumImageVisibility(int visibility) {
            mPhotoAlbumImageView.setVisibility(visibility);
        }

        public synchronized void setProgressVisibility(int progressVisibility) {
            mProgressBar.setVisibility(progressVisibility);
        }
    }
}
