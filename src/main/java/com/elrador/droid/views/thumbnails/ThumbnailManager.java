/*
 * Fetches thumbnails for items from a bound service and places them in FlexImageView widgets,
 * acting itself as the service's completion callback. requestThumbnail binds the view to the item
 * first. It then either reuses a thumbnail path already reported for that item, or adds the view
 * to the waiting set for the item's key and schedules one delayed service call per key. The
 * service answers through onThumbnailDidFinish, which caches the path, reuses or decodes the
 * drawable, and hands it to every waiting view on the UI thread. Cancelling removes views, and
 * when a key has no waiters left it cancels the scheduled call and tells the service. Most changes
 * to the shared maps happen while holding this object's monitor.
 */
package com.elrador.droid.views.thumbnails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.app.RunnableManager;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoServiceFixedThumbnailCallback;
import com.elrador.droid.utils.URIHelper;
import com.elrador.utils.LRUCache;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Extending the service callback stub lets this object be passed directly to the service's
 * getFixedThumbnail calls as the listener for results.
 */
public class ThumbnailManager<T extends ZumoIdentifiable> extends IZumoServiceFixedThumbnailCallback.Stub {
    
    private static final String TAG = ThumbnailManager.class.getSimpleName();
    
    /**
     * Shared by every manager, keyed by thumbnail file path, and holding at most 50 drawables.
     * Only low-resolution thumbnails are stored or read, so high-resolution images are decoded on
     * every load. Reads and writes synchronize on the cache object itself.
     */
    private static LRUCache<String, Drawable> drawableCache = new LRUCache<String, Drawable>(50);
    
    /**
     * Delay handed to scheduleOneTimeTask with each service call, so a call that is replaced or
     * cancelled before it fires never reaches the service.
     */
    private static final int SERVICE_REQUEST_DELAY = 500;
    
    private Activity activity;
    private ZumoServiceHandler serviceHandler;
    private boolean lowResThumbs;
    
    /**
     * Maps each item key to the views still waiting for that thumbnail. A key's presence also
     * marks that a service request was started for it.
     */
    private Map<MapKey, Set<FlexImageView<T>>> requests = new ConcurrentHashMap<MapKey, Set<FlexImageView<T>>>();
    /**
     * Holds, for each key, the scheduled service call so that it can be cancelled. The task
     * removes its own entry when it starts running.
     */
    private Map<MapKey, Future<?>> pendingServiceRequests = new ConcurrentHashMap<MapKey, Future<?>>();
    
    /**
     * Paths the service has already reported, at most 200 of them, so later requests for the same
     * item skip the service entirely.
     */
    private LRUCache<MapKey, Uri> thumbPathCache = new LRUCache<MapKey, Uri>(200);
    
    private ThumbnailManager<T>.OnImageLoadedDelegate imageLoadedDelegate;
    
    public ThumbnailManager(ZumoActivity activity, boolean lowRes) {
        // The same activity object serves both to run code on the UI thread and to reach the
        // service.
        this.activity = activity;
        this.serviceHandler = activity;
        this.lowResThumbs = lowRes;
    }
    
    public ThumbnailManager(ZumoListActivity activity) {
        this.activity = activity;
        this.serviceHandler = activity;
        // List screens always use low-resolution thumbnails, which are also the only ones the
        // shared drawable cache keeps.
        this.lowResThumbs = true;
    }

    /**
     * Called by the service when a thumbnail file is ready. Only paths with the file scheme are
     * accepted, because the drawable is decoded from the local file at that path.
     */
    public void onThumbnailDidFinish(String serverId, long fileId, boolean lowRes, Uri path) {
        MapKey key = getKey(serverId, fileId);
        if (key == null || path == null || !URIHelper.isFile(path)) {
            Log.w(TAG, "Invalid thumbnail, can't load, File=" + key + ", path=" + path);
            return;
        }
        
        // The path is cached even when no view is waiting any more, so a later request for the
        // same item is served from this cache without the service.
        synchronized (this) {
            thumbPathCache.put(key, path);
        }
        
        if (!requests.containsKey(key)) {
            Log.w(TAG, "Our thumbnail request is no longer present...");
            return;
        }

        Log.d(TAG, "Thumbnail Finished for File=" + key + ", Path=" + path);
        
        // Decoding runs before the lock is taken, so a slow decode does not block requests and
        // cancels. The waiting set is therefore read again under the lock, since it may have
        // changed in the meantime.
        Drawable drawable = loadDrawable(key, path, lowRes);
        if (drawable != null) {
            synchronized(this) {
                Set<FlexImageView<T>> images = requests.get(key);
                if (images != null) {
                    for (FlexImageView<T> image: images) {
                        displayImage(key, image, drawable, path);
                    }
                    // The key leaves requests only once a drawable was obtained. If decoding
                    // fails, the views stay registered and nothing is shown.
                    requests.remove(key);
                }
            }
        }
    }
    
    /**
     * Returns the cached low-resolution drawable for the path if there is one, and otherwise
     * decodes the file and caches the result. A missing file or an OutOfMemoryError yields null.
     */
    private static Drawable loadDrawable(MapKey key, Uri path, boolean lowRes) {
        
        Drawable drawable = getDrawableFromCache(path, lowRes);
        if (drawable == null) {
            Log.d(TAG, "Thumbnail isn't in cache, need to decode for file " + key);
            File thumb = new File(path.getPath());
            if (thumb != null && thumb.exists()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(thumb.getPath());
                    drawable = new BitmapDrawable(bitmap);
                    storeDrawableInCache(path, drawable, lowRes);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Failed to decode file... we're out of memory!");
                }
            }
        }
        return drawable;
    }
    
    /**
     * Applies a drawable only if the view is still bound to the same item. The check runs here and
     * again on the UI thread, because the view can be rebound between the two. Example: a view
     * asked for item (s, 5) and was then rebound to (s, 9), so a late result for (s, 5) is dropped
     * at whichever check sees the change.
     */
    private synchronized void displayImage(final MapKey key, final FlexImageView<T> image, final Drawable drawable, final Uri path) {

        if (image != null && key != null) {
            // Make sure the image we're requesting still requires the same thing
            MapKey imgKey = getKey(image.getFile());
            if (!key.equals(imgKey)) {
                Log.w(TAG, "Files don't match! Req=" + key + " Img=" + imgKey);
                return;
            }
            activity.runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    // Make sure the image we're requesting still requires the same thing
                    MapKey imgKey = getKey(image.getFile());
                    if (!key.equals(imgKey)) {
                        Log.w(TAG, "Files don't match! Req=" + key + " Img=" + imgKey);
                        return;
                    }
                    Log.d(TAG, "Setting thumbnail for File=" + imgKey);
                    image.setImageDrawable(drawable);
                    // The delegate runs on the UI thread, after the drawable is set.
                    if (imageLoadedDelegate != null) {
                        imageLoadedDelegate.onImageLoaded(image.getFile(), image, path);
                    }
                }
            });
        }
    }
    
    /**
     * Only low-resolution lookups consult the cache; every other lookup returns null and forces a
     * decode.
     */
    private static Drawable getDrawableFromCache(Uri path, boolean lowRes) {
        
        Drawable drawable = null;
        if (path != null && lowRes) {
            synchronized (drawableCache) {
                drawable = drawableCache.get(path.getPath());
            }
        }
        return drawable;
    }
    
    /**
     * Returns false when nothing was stored, which happens for a null path, a null drawable, or a
     * high-resolution image.
     */
    private static boolean storeDrawableInCache(Uri path, Drawable drawable, boolean lowRes) {
        
        boolean success = false;
        if (path != null && drawable != null && lowRes) {
            synchronized (drawableCache) {
                drawableCache.put(path.getPath(), drawable);
                success = true;
            }
        }
        return success;
    }

    /**
     * Empties the drawable cache shared by all managers. Each manager's stored paths remain, so
     * later requests decode the files again.
     */
    public static void clearDrawableCache() {
        drawableCache.clear();
    }

    /**
     * Only logs the cancellation; the waiting views and cached state stay as they are.
     */
    public void onThumbnailCancelled(String serverId, long fileId, boolean lowRes) {        
        MapKey key = getKey(serverId, fileId);
        Log.d(TAG, "Thumbnail Cancelled, File=" + key);
    }

    /**
     * Cancels every waiting view whose current item still matches the key. The set is copied first
     * because cancelRequest(image) removes entries from it during the loop.
     */
    private synchronized void cancelRequest(MapKey key) {
        Set<FlexImageView<T>> images = requests.get(key);
        if (key != null && images != null) {
            // Make sure the image we're requesting still requires the same thing
            for (FlexImageView<T> image: new HashSet<FlexImageView<T>>(images)) {
                MapKey imgKey = getKey(image.getFile());
                if (key.equals(imgKey)) {
                    cancelRequest(image);
                }
            }
        }
    }

    /**
     * Removes one view from its item's waiting set. When it is the last waiter, the key is dropped
     * and the scheduled service call is cancelled with interruption. A separate task then asks the
     * service to cancel its work for that item type. A view that has no item, or is not in the
     * set, is ignored.
     */
    public synchronized void cancelRequest(FlexImageView<T> image) {

        if (image != null && image.getFile() != null) {
            final T file = image.getFile();
            final MapKey key = getKey(file);
            Set<FlexImageView<T>> images = requests.get(key);
            if (images != null && images.contains(image)) {
                // Example: two views wait on item (s, 5). Cancelling one leaves the other waiting
                // and the service request untouched.
                if (images.size() > 1) {
                    // If there is somebody else still waiting on this then just remove us from needing it
                    images.remove(image);                    
                    
                } else {
                
                    try {
                        Log.d(TAG, "Cancelling Thumb for File=" + key);
                        requests.remove(key);
                        
                        Future<?> future = pendingServiceRequests.get(key);
                        if (future != null) {
                            future.cancel(true);
                        }
                        
                        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
    
                            @Override
                            public void safeRun() throws RemoteException {
                                // Only the first matching type's cancel call is sent, and an item
                                // of none of these types sends nothing.
                                if (file instanceof ZumoCombinedAggregate) {
                                    serviceHandler.getZumoService().cancelFixedThumbnailForCombinedAggregate((ZumoCombinedAggregate)file, lowResThumbs);
                                } else if (file instanceof ZumoPhoto) {
                                    serviceHandler.getZumoService().cancelFixedThumbnailForPhoto((ZumoPhoto)file, lowResThumbs);
                                } else if (file instanceof ZumoSong) {
                                    serviceHandler.getZumoService().cancelFixedThumbnailForSong((ZumoSong)file, lowResThumbs);
                                } else if (file instanceof ZumoVideo) {
                                    serviceHandler.getZumoService().cancelFixedThumbnailForVideo((ZumoVideo)file, lowResThumbs);
                                } else if (file instanceof ZumoFile) {
                                    serviceHandler.getZumoService().cancelFixedThumbnailForFile((ZumoFile)file, lowResThumbs);
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.w(TAG, "Serious Error in failing to cancel thumbnail for file: " + file, e);
                    } 
                }
            }

        }
    }

    /**
     * Binds the view to the item and arranges for its thumbnail to be shown. A null item does
     * nothing, and an exception while registering is logged and ends the call.
     */
    public synchronized void requestThumbnail(final T file, final FlexImageView<T> image) {
        
        // Save Request
        if (file != null) {
            boolean shouldStartNewRequest = false;
            final MapKey key = getKey(file);
            try {
                Log.d(TAG, "Requesting Thumb for File=" + key);
                // Binding first means displayImage's checks accept this item, and the view shows
                // its default picture until the thumbnail arrives.
                image.setFile(file);
                
                // A known path skips the service. A cached drawable is shown directly, otherwise
                // decoding runs on a background task, and in both cases the view is never added to
                // requests.
                Uri cachedPath = thumbPathCache.get(key);
                if (cachedPath != null) {
          
                    final Uri cachedImage = cachedPath;
                    Drawable cachedDrawable = getDrawableFromCache(cachedImage, lowResThumbs);
                    
                    if (cachedDrawable == null) {
                        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

                            public void safeRun() {
                                Drawable drawable = loadDrawable(key, cachedImage, lowResThumbs);
                                displayImage(key, image, drawable, cachedImage);
                            }
                        });
                        
                    } else {
                        displayImage(key, image, cachedDrawable, cachedImage);
                    }
                    
                    return;
                }
                
                Set<FlexImageView<T>> images = requests.get(key);
                
                // The first view for a key creates its set and starts a service call. Later views
                // for the same key only join the set and share that call's result.
                if (images == null) {
                    images = new HashSet<FlexImageView<T>>();
                    requests.put(key, images);
                    shouldStartNewRequest = true;
                }
                
                images.add(image);
                if (!shouldStartNewRequest) {
                    return;
                }
    
            } catch (Exception e) {
                Log.w(TAG, "Serious Error in failing to get thumbnail for file: " + file, e);
                return;
            }
            
            
            // The task removes its own pending entry under the lock before calling the service, so
            // a later cancel does not target a call that is already running. The service reports
            // back to this object.
            Future<?> future = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

                @Override
                public void safeRun() {
                    try {
                        synchronized (ThumbnailManager.this) {
                            pendingServiceRequests.remove(key);
                        }
                        
                        if (file instanceof ZumoCombinedAggregate) {
                            serviceHandler.getZumoService().getFixedThumbnailForCombinedAggregate((ZumoCombinedAggregate)file, lowResThumbs, ThumbnailManager.this);
                        } else if (file instanceof ZumoPhoto) {
                            serviceHandler.getZumoService().getFixedThumbnailForPhoto((ZumoPhoto)file, lowResThumbs, ThumbnailManager.this);
                        } else if (file instanceof ZumoSong) {
                            serviceHandler.getZumoService().getFixedThumbnailForSong((ZumoSong)file, lowResThumbs, ThumbnailManager.this);
                        } else if (file instanceof ZumoVideo) {
                            serviceHandler.getZumoService().getFixedThumbnailForVideo((ZumoVideo)file, lowResThumbs, ThumbnailManager.this);
                        } else if (file instanceof ZumoFile) {
                            serviceHandler.getZumoService().getFixedThumbnailForFile((ZumoFile)file, lowResThumbs, ThumbnailManager.this);
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed to get thumbnail for file: " + file, e);
                    }
                }
            }, SERVICE_REQUEST_DELAY);
            
            // A key keeps a single pending call: an older one is replaced and cancelled without
            // interruption. Example: a request cancelled before its delay ran leaves its cancelled
            // future here, and a new request for the same key replaces it, so cancelling the old
            // one again has no effect.
            Future<?> pendingRequest = pendingServiceRequests.get(key);
            pendingServiceRequests.put(key, future);
            if (pendingRequest != null) {
                pendingRequest.cancel(false);
            }
        }
    }
    
    /**
     * Reports whether any view is still waiting on the item, not whether a thumbnail exists for
     * it.
     */
    public boolean contains(final T file) {
        return requests.containsKey(getKey(file));
    }
        
    /**
     * A key depends only on server id and file id, so distinct objects for the same item share one
     * key.
     */
    private MapKey getKey(T file) {
        return file == null ? null : new MapKey(file.getServerId(), file.getFileId());
    }
    
    private MapKey getKey(String serverId, long fileId) {
        return new MapKey(serverId, fileId);
    }
    
    /**
     * Only forgets the waiting views. Scheduled or running service calls go on, and their results
     * are then kept only as cached paths.
     */
    public synchronized void clearAllThumbnailRequests() {
        Log.d(TAG, "Clearing all thumbnail requests");
        requests.clear();
    }
    
    /**
     * Cancels every waiting key, then clears requests in the finally block, so the map is emptied
     * even if a cancel throws. Looping over the live key set while keys are removed works because
     * ConcurrentHashMap iterators tolerate changes made during iteration.
     */
    public synchronized void stopAllThumbnailRequests() {
        Log.d(TAG, "Stopping all thumbnail requests");
        try {
            for (MapKey key: getAllRequests()) {
                cancelRequest(key);
            }
            
        } finally {
            clearAllThumbnailRequests();
        }
    }
    
    private Set<MapKey> getAllRequests() {
        return requests.keySet();
    }

    /**
     * Identifies an item as the pair (serverId, fileId) and serves as the key in every map here.
     * Equality and hashing use both fields, and a null server id is allowed.
     */
    private static class MapKey implements ZumoIdentifiable {
        
        private String serverId;
        private long fileId;

        public MapKey(String serverId, long fileId) {
            this.serverId = serverId;
            this.fileId = fileId;
        }
        
        public String getServerId() {
            return serverId;
        }

        public long getFileId() {
            return fileId;
        }
        
        @Override
        public String toString() {
            return "(" + getServerId() + ", " + getFileId() + ")";
        }

        @Override
        public int hashCode() {
            // Example: fileId 5 with a null serverId gives 31*1 + 5 = 36, then 31*36 + 0 = 1116.
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (fileId ^ (fileId >>> 32));
            result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof MapKey))
                return false;
            MapKey other = (MapKey) obj;
            if (fileId != other.fileId)
                return false;
            if (serverId == null) {
                if (other.serverId != null)
                    return false;
            } else if (!serverId.equals(other.serverId))
                return false;
            return true;
        }
    }

    public void setOnImageLoadedDelegate(OnImageLoadedDelegate delegate) {
        imageLoadedDelegate = delegate;
    }
    
    /**
     * As a non-static inner class, an instance has to be created through a ThumbnailManager
     * instance, and its T matches that manager's T.
     */
    public abstract class OnImageLoadedDelegate {
        public abstract void onImageLoaded(T file, FlexImageView<T> imageView, Uri path);
    }
       
}
