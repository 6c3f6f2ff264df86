/*
 * Feeds a grid of photo thumbnails from one photo album or from every album, and starts background
 * refreshes of album metadata when needed. setPhotoAlbum picks the source list, and each scheduled
 * fetch gets a PhotoAlbumRequestHandler. When its sync task finishes, that handler replaces or
 * appends to the shown list under the adapter lock, then on the UI thread notifies the grid and
 * ends its share of the progress display. A counter of outstanding fetches decides when the
 * title-bar indicator goes away, and a blocking progress dialog is shown only when the list is
 * empty at the moment a fetch is scheduled. getView reuses rows through a view holder and shows
 * either a drawable from the shared soft cache or a photo or spinner chosen by the on-disk
 * thumbnail state.
 */
package com.elrador.droid.adapters.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrador.api.R;
import com.elrador.constants.ZDConstants;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.utils.SoftDrawableCache;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
  
  private ZumoActivity activity;
  
  private LayoutInflater mLayoutInflater;
  private static final int ITEM_VIEW_TYPE_PHOTO = 0;
  private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_PHOTO + 1;  

  private static final String TAG = PhotoGridAdapter.class.getSimpleName();

  /**
   * Album currently shown; set to null when photos of all albums are shown.
   */
  private PhotoAlbum mRemotePhotoAlbum;
  /**
   * List backing the grid; request handlers compare its identity with the list they captured, so
   * results for a list that has since been replaced are dropped.
   */
  private List<RemoteFile> mRemotePhotos;
  /**
   * Size reported by the last getCount call; populateItemView only fills a row while this still
   * equals the current list size.
   */
  private int mLastGetCount;
  private SoftDrawableCache mDrawableCache;
  /**
   * Number of scheduled metadata fetches whose progress has not yet ended; the title-bar indicator
   * is hidden once it falls to zero or below.
   */
  private Integer mProgressShownCount;

  public PhotoGridAdapter(ZumoActivity activity) {    
    this.activity = activity; 

    mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Shared drawable cache, looked up by file id plus a key such as the thumbnail key.
    mDrawableCache = SoftDrawableCache.getInstance();
    mProgressShownCount = 0;
  }
  
  /**
   * Each call installs a new list, so any handler still pending from an earlier call finds a
   * different list and ignores its result.
   */
  public void setPhotoAlbum(String photoAlbumId, String serverId) {      
    // A null album ID means all photo albums
    if (null == photoAlbumId) {
      processAllPhotoAlbums();
    } else {
      processPhotoAlbum(photoAlbumId, serverId);
    }
  }  
  
  private void processPhotoAlbum(String photoAlbumId, String serverId) {
    mRemotePhotoAlbum = PhotoAlbum.getByFileId(photoAlbumId, serverId);

    // Locally known photos are shown right away, before any refresh completes.
    mRemotePhotos = mRemotePhotoAlbum.getPhotoFiles();
    notifyDataSetChanged();     

    // Because the count is reset here, fetches from an earlier call that end later can push it
    // below zero, which endProgress treats like zero.
    clearProgressShownCount();

    // Refresh the album's photo metadata if needed
    final RemoteFile file = RemoteFile.getByFile(mRemotePhotoAlbum);
    final PhotoAlbumRequestHandler handler = new PhotoAlbumRequestHandler(mRemotePhotoAlbum, false);
    // Progress is only started when a job was actually scheduled; the handler becomes that job's
    // listener.
    boolean fileJobScheduled = file.updateIfNecessary(handler);
    
    if (fileJobScheduled) {
      incrementProgressShownCount();
      activity.setProgressBarIndeterminateVisibility(true);
      // The dialog appears only when there is nothing to show yet, and the handler is flagged so
      // that it dismisses the dialog when done.
      if (mRemotePhotos.size() == 0) {
        DialogManager.setMessage(activity, R.string.dialog_photo_album_load_message);
        DialogManager.showDialog(activity, DialogManager.DialogType.INDETERMINATE_PROGRESS);
        handler.setDialogShown(true);          
      }
    }      
  }
  
  private void processAllPhotoAlbums() {
    mRemotePhotoAlbum = null;
    // Photos of all albums are added to this list as they are fetched
    mRemotePhotos = new ArrayList<RemoteFile>();
    notifyDataSetChanged();
    
    List<PhotoAlbum> photoAlbumList = PhotoAlbum.getPhotoAlbums();
    RemoteFile file = null;
    clearProgressShownCount();
    boolean dialogAlreadyShown = false;
    
    for (PhotoAlbum photoAlbum : photoAlbumList) {
      file = RemoteFile.getByFile(photoAlbum);
  
      // Only fetch what we don't already have cached!
      if (file != null && file.getNumChildren() > 0) {
        // Locked because handlers append to the same list from sync callbacks under the adapter
        // lock.
        synchronized (this) {
          mRemotePhotos.addAll(photoAlbum.getPhotoFiles());
        }
        notifyDataSetChanged();
      } else {
        PhotoAlbumRequestHandler handler = new PhotoAlbumRequestHandler(photoAlbum, true);
        // An album without a file record schedules nothing and contributes no photos.
        boolean fileJobScheduled = file != null && file.updateIfNecessary(handler);
        
        if (fileJobScheduled) {
          incrementProgressShownCount();
          activity.setProgressBarIndeterminateVisibility(true);
          // At most one dialog per call: with three uncached albums, only the first handler is
          // flagged, so its completion dismisses the dialog while the indicator stays until the
          // count reaches zero.
          if (mRemotePhotos.size() == 0 &&
             dialogAlreadyShown == false) {
            DialogManager.setMessage(activity, R.string.dialog_photo_album_load_message);
            DialogManager.showDialog(activity, DialogManager.DialogType.INDETERMINATE_PROGRESS);
            handler.setDialogShown(true);          
            dialogAlreadyShown = true;
          }
        }
      }
    }
  }

  @Override
  public synchronized int getCount() {
    int result = 0;
    if (null == mRemotePhotos) result = 0;
    else {
      mLastGetCount = mRemotePhotos.size();
      result = mLastGetCount;
    }
    return result;
  }

  @Override
  public synchronized RemoteFile getItem(int position) {
    // Out-of-range positions yield null instead of an exception.
    if (null != mRemotePhotos && position < mRemotePhotos.size()) {
      return mRemotePhotos.get(position);
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {    
    PhotoGridViewHolder viewHolder = null;
    // A new row is inflated only when no recycled view is offered; the holder kept as the tag
    // avoids repeated view lookups.
    if(view == null) {
      view = mLayoutInflater.inflate(R.layout.photo_grid_item, null);
      viewHolder = createViewHolder(view);
      view.setTag(viewHolder);
    } else {
      viewHolder = (PhotoGridViewHolder) view.getTag();
    }
    populateItemView(position, viewHolder);
    return view;
  }
  
  @Override
  public int getViewTypeCount() {
    return ITEM_VIEW_TYPE_COUNT;
  }
  
  @Override
  public int getItemViewType(int position) {
    int viewType = ITEM_VIEW_TYPE_PHOTO;

    return viewType;
  }
  
  private PhotoGridViewHolder createViewHolder(View v) {
    PhotoGridViewHolder viewHolder= new PhotoGridViewHolder((ImageView)v.findViewById(R.id.photo_grid_image)
                                                           ,(ProgressBar)v.findViewById(R.id.photo_grid_progress));    

    return viewHolder;
  }
  
  private synchronized void populateItemView(int itemPos, PhotoGridViewHolder viewHolder) {
    // Example: getCount returned 10, then a handler appended 5 before this row was drawn, so 10
    // does not equal 15; the row is left untouched and a warning is logged.
    if (itemPos < mRemotePhotos.size() && mLastGetCount == mRemotePhotos.size()) {
      // Guard against positions beyond the current photo list

      RemoteFile photo = mRemotePhotos.get(itemPos);

      // A memory-cache hit is shown at once, with no file access.
      Drawable thumbnailDrawable = mDrawableCache.get(photo.getId(), ZDConstants.THUMBNAIL_KEY); 
      if (null != thumbnailDrawable) {
        viewHolder.setPhotoImageDrawable(thumbnailDrawable);
        viewHolder.setProgressVisibility(View.GONE);
        viewHolder.setPhotoVisibility(View.VISIBLE);
      } else {
        // Show the photo if its thumbnail is cached, otherwise a progress spinner
        if (thumbnailPhotoIsCached(photo)) {
          viewHolder.setProgressVisibility(View.GONE);
          viewHolder.setPhotoVisibility(View.VISIBLE);
        } else {
          viewHolder.setPhotoVisibility(View.GONE);
          viewHolder.setProgressVisibility(View.VISIBLE);
        }
        getThumbnailPhotoAsync(photo, viewHolder);
      }
    } else {
      Log.w(TAG,
            "The near impossible has occurred: mLastGetCount = " + mLastGetCount
            + " mRemotePhotos.size() = " + mRemotePhotos.size());
    }
  }

  private boolean thumbnailPhotoIsCached(RemoteFile photo) {
    // Consults the cache record for this photo's thumbnail resource.
    CachedFile cachedFile = CachedFile.getForFileAndType(photo, ResourceType.THUMBNAIL);
    return cachedFile.isCached();
  }
  
  private void getThumbnailPhotoAsync(final RemoteFile photo, PhotoGridViewHolder viewHolder) {
  }

  private void clearProgressShownCount() {
    synchronized (mProgressShownCount) {
      mProgressShownCount = 0;
    }
  }

  private int getProgressShownCount() {
    synchronized (mProgressShownCount) {
      return (mProgressShownCount);
    }
  }

  private int incrementProgressShownCount() {
    // Returns the new count so callers can act on the value they produced.
    synchronized (mProgressShownCount) {
      mProgressShownCount++;
      return (mProgressShownCount);
    }
  }

  private int decrementProgressShownCount() {
    synchronized (mProgressShownCount) {
      // endProgress uses the returned value to decide whether the indicator can be hidden.
      mProgressShownCount--;
      return (mProgressShownCount);
    }
  }

  /**
   * Listener for a thumbnail download: on success it decodes the cached file on the calling
   * thread, stores the drawable in the shared cache and posts the row update to the UI thread.
   */
  protected class ImageRequestHandler implements SyncTask.SyncTaskListener, Runnable {
    private PhotoGridViewHolder mViewHolder;
    private CachedFile mCachedFile;
    public ImageRequestHandler(CachedFile cachedFile, PhotoGridViewHolder viewHolder) {
      mCachedFile = cachedFile;
      mViewHolder = viewHolder;
    }
    @Override
    public void run() {
      BitmapDrawable thumbnailDrawable = null;
      
      File cachedPhotoFile = mCachedFile.getCachePath();
      // With no cache path, nothing is cached and the row is still updated with a null drawable,
      // which clears its image.
      if (null != cachedPhotoFile) {
        Bitmap thumbnailBitmap = BitmapFactory.decodeFile(cachedPhotoFile.getPath());
        thumbnailDrawable = new BitmapDrawable(thumbnailBitmap);
      } // else do not populate the cache

      // Cache the image
      if (null != thumbnailDrawable){
        // Uses the same thumbnail key that populateItemView looks up.
        mDrawableCache.put(mCachedFile.getLocalFileId(), ZDConstants.THUMBNAIL_KEY, thumbnailDrawable);
      }
      final Drawable threadDrawable = thumbnailDrawable;
      // View changes must run on the UI thread, so the decoded drawable is handed over through a
      // posted runnable.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          setPhotoImageDrawable(threadDrawable);
        }
      });
    }
    
    public void setPhotoImageDrawable(Drawable threadDrawable) {
      mViewHolder.setPhotoImageDrawable(threadDrawable);
      mViewHolder.setProgressVisibility(View.GONE);
      mViewHolder.setPhotoVisibility(View.VISIBLE);
      mViewHolder.invalidatePhotoImageView();
    }
    
    @Override
    public void onTaskDidFinish(SyncTask task, boolean isSuccess) {
      // On failure, the row keeps showing its spinner.
      if (isSuccess) {        
        // Get the photo and run the handler to update the thumbnail        
        run();
      }
    }

    @Override
    public void onTaskWasCancelled(SyncTask task) {
    }
  }
  
  /**
   * Listener for an album metadata fetch; it either appends the album's photos (all-albums mode)
   * or replaces the list (single-album mode).
   */
  protected class PhotoAlbumRequestHandler implements SyncTask.SyncTaskListener, Runnable {    
    private PhotoAlbum mPhotoAlbum;
    private boolean mDialogShown;
    private boolean mAddPhotos;
    private List<RemoteFile> mTargetPhotos;

    PhotoAlbumRequestHandler(PhotoAlbum photoAlbum, boolean addPhotos)
    {
      mPhotoAlbum = photoAlbum;
      mAddPhotos = addPhotos;
      // Captures the list shown at construction; run compares against it to detect that the grid
      // has moved on.
      mTargetPhotos = mRemotePhotos;
    }

    public boolean getDialogShown() {
      return (mDialogShown);
    }
    
    public void setDialogShown(boolean value) {
      mDialogShown = value;
    }

    @Override
    public void run() {
      if (null != mPhotoAlbum)
      {
        // Update the list of photos
        synchronized(PhotoGridAdapter.this) {
          if (mRemotePhotos != mTargetPhotos) {
            Log.w(TAG, "Ignoring photos of an album that is no longer shown");
          } else if (mAddPhotos) {
            mRemotePhotos.addAll(mPhotoAlbum.getPhotoFiles());
          } else {
            // Single-album mode swaps in the album's refreshed photo list.
            Log.w(TAG, "Reinitializing/clearing photo list of size: " + mRemotePhotos.size());
            mRemotePhotos = mPhotoAlbum.getPhotoFiles();
          }

          // Posted while the adapter lock is held; the runnable takes the lock again on the UI
          // thread before notifying the grid.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              synchronized(PhotoGridAdapter.this){
                notifyDataSetChanged();
                endProgress();
              }
            }
          });
        }
      }
    }

    /** Ends this fetch's part of the progress; runs on the UI thread under the adapter lock. */
    private void endProgress() {
      // A count at or below zero means no fetch is still outstanding.
      if (decrementProgressShownCount() <= 0) {
        activity.setProgressBarIndeterminateVisibility(false);
      }
      // Only the handler that showed the dialog dismisses it.
      if (getDialogShown()) {
        DialogManager.dismissDialog(activity, DialogManager.DialogType.INDETERMINATE_PROGRESS);
      }
    }

    @Override
    public void onTaskDidFinish(SyncTask task, boolean isSuccess) {
      // A failed or cancelled fetch leaves the list as is but still ends its progress.
      if (isSuccess){
        run();
      } else {
        // A failed fetch still releases its share of the progress and any dialog it showed.
        activity.runOnUiThread(new Runnable() {
          public void run() {
            synchronized(PhotoGridAdapter.this){
              endProgress();
            }
          }
        });
      }
    }

    @Override
    public void onTaskWasCancelled(SyncTask task) {
    }
  }
  
  // View Holder pattern.
  private class PhotoGridViewHolder {
    /**
     * Holder methods are synchronized on the holder so background handlers and getView do not
     * interleave their updates.
     */
    private ImageView mPhotoImageView;
    private ProgressBar mProgressBar;
    
    public PhotoGridViewHolder(ImageView photImageView, ProgressBar progressBar) {
      mPhotoImageView = photImageView;
      mProgressBar = progressBar;
    }
      
      public synchronized Drawable getPhotoImageDrawable() {
        return (mPhotoImageView.getDrawable());
      }
      
      public synchronized void setPhotoImageDrawable(Drawable drawable) {
        mPhotoImageView.setImageDrawable(drawable);
      }
      
      public synchronized void setPhotoVisibility(int visibility) {
        mPhotoImageView.setVisibility(visibility);
      }
      
      public synchronized void setProgressVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
      }      
      
      public synchronized void invalidatePhotoImageView() {
        mPhotoImageView.invalidate();
      }
  }
  
  /**
   * Replaces the row's image with the spinner drawn over the current thumbnail; both drawables
   * must be BitmapDrawables for the casts to succeed.
   */
  protected void overlayThumbnailSpinner(PhotoGridViewHolder viewHolder) {
    BitmapDrawable baseDrawable = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.photo_spinner_small);
    BitmapDrawable currDrawable = (BitmapDrawable)viewHolder.getPhotoImageDrawable();    
    BitmapDrawable overlayDrawable = overlayBitmapDrawable(baseDrawable, currDrawable);
    
    viewHolder.setPhotoImageDrawable(overlayDrawable);
  }
  
  private BitmapDrawable overlayBitmapDrawable(BitmapDrawable base, BitmapDrawable currDrawable) {
    // A null base returns the current drawable unchanged, and a null current drawable returns the
    // base alone.
    BitmapDrawable dstDrawable = currDrawable;
    Bitmap baseBitmap = null;
    Bitmap curBitmap = null;
    Bitmap resBitmap = null;
    
    if (null != base) {
      if (null == currDrawable) dstDrawable = base;
      else {
        baseBitmap = base.getBitmap();
        curBitmap = currDrawable.getBitmap();
        resBitmap = overlayBitmap(baseBitmap, curBitmap);
        
        dstDrawable = new BitmapDrawable(resBitmap);
      }
    }
    
    return (dstDrawable);  
  }
  
  private Bitmap overlayBitmap(Bitmap base, Bitmap curBitmap) {
    Bitmap dstBitmap = curBitmap;
    Canvas canvas = null;
    
    if (null != base) {
      if (null == curBitmap) {
        // Nothing to draw onto, use the base as is
        dstBitmap = base;
      } else {
        // The result takes the size and config of the current bitmap, and the base is drawn
        // unscaled at the origin: a 32x32 spinner on a 100x100 thumbnail sits in the top-left
        // corner, and a larger base is clipped.
        dstBitmap = Bitmap.createBitmap(curBitmap.getWidth(), 
                                        curBitmap.getHeight(), 
                                        curBitmap.getConfig());
        canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(curBitmap, new Matrix(), null);
        canvas.drawBitmap(base, new Matrix(), null);        
      }
    }
    
    return (dstBitmap);    
  }
}
