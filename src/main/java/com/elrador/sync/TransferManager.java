package com.elrador.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.DeadObjectException;
import android.util.Log;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.app.RunnableManager;
import com.elrador.constants.FileCategory;
import com.elrador.constants.TaskStatus;
import com.elrador.constants.TransferNotificationType;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.services.R;
import com.elrador.droid.services.ZumoService;
import com.elrador.droid.utils.MotoUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.files.FileMetadataSyncTask.Type;
import com.elrador.sync.files.UploadSyncTask;
import com.elrador.sync.transfers.MusicGroupDownload;
import com.elrador.sync.transfers.UserDownload;
import com.elrador.sync.transfers.UserTransfer;
import com.elrador.sync.transfers.notifications.TransferNotification;
import com.elrador.utils.JSONReader;
import com.elrador.utils.JSONWriter;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Synchronizes all user requests for file transfers.<br/>
 * <br/>
 * Transfer Types:<br/>
 * {@link DownloadSyncTask}<br/>
 * {@link UploadSyncTask}<br/>
 * <br/>
 * <b>Download Requests</b><br/>
 * Files can be downloaded with one of these request types:
 * <ul>
 * <li><code>DEFAULT</code>: Download a file that the user does not
 * directly interact with. These requests may be throttled and cancelled as needed.</li>
 * <li><code>USER</code>: Download a file that the user directly
 * interacts with. These are tracked as user transfers in the queue.</li>
 * <li><code>UI</code>: Download a file that is urgently needed for the UI. These requests
 * are not throttled. Not valid for streamable file types.</li>
 * </ul>
 * It is also possible to download artists, albums, and playlists.
 * See: {@link #downloadArtistAndAlbum(String, String, com.elrador.sync.SyncTask.SyncTaskListener)}
 * and {@link #downloadPlaylist(String, long, com.elrador.sync.SyncTask.SyncTaskListener)}<br/>
 */
public class TransferManager {
    //=================================================================================================================
    // TYPES
    //=================================================================================================================
    public static interface TransferManagerDelegate {
        void onUserTransferStarted();
        void onUserTransferFinished();
        void createOrUpdateNotification(String channelDescription, String contentTitle, String contentText);
    }

    public enum TransferRequestType {
        DEFAULT,    //Should be throttled and cancelled by the Sync Manager as necessary
        USER,       //User transfer request, files should be transferred as soon as possible
        UI          //Like USER, but only files that are urgently needed for UI rendering.
    }

    //=================================================================================================================
    // CLASS FIELDS
    //=================================================================================================================
    public static final String TAG = TransferManager.class.getSimpleName();

    private static final int MAX_COMPLETED_TRANSFERS = 50;
    private static final int MAX_CONCURRENT_USER_TRANSFERS = 1;

    //Persistence Keys
    private static final String PREFERENCE_NAME = "TransferManager";
    private static final String USER_TRANSFER_KEY = "userTransfers";

    //Default TransferQueue
    private static final String DEFAULT_QUEUE = ZumoDroid.getInstance().getAppName();
    private static Map<String,TransferManager> transferQueues = new ConcurrentHashMap<String,TransferManager>();

    //=================================================================================================================
    // STATE
    //=================================================================================================================
    private String name;

    /**
     * Read and written only inside synchronized methods of this instance.
     */
    private boolean isRunning;
    private TransferNotification notification;
    private ZumoService serviceContext;

    //Used to track the unique callbacks waiting for updates, not transfer specific callbacks. Not persisted.
    private Map<String, IZumoServiceTransferCallback> globalListeners =
            Collections.synchronizedMap(new HashMap<String, IZumoServiceTransferCallback>());

    //Maps the unique tag of a tracked UserTransfer to transfer info. Persisted.
    private Map<String, UserTransfer> userTransfers =
            Collections.synchronizedMap(new LinkedHashMap<String, UserTransfer>());

    //A limited number of newest completed transfers. Not persisted.
    private Map<String, UserTransfer> completedTransfers =
            Collections.synchronizedMap(new LinkedHashMap<String, UserTransfer>() {

                private static final long serialVersionUID = 7565226149452184588L;

                //max 50 items
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, UserTransfer> eldest) {
                    // Eviction drops the oldest inserted entry once size passes 50. For example,
                    // the 51st put removes the first one added, leaving 50.
                    return size() > MAX_COMPLETED_TRANSFERS;
                }
            });

    //A list of all tags for transfers controlling limited transfers, in progress only. A mirror of
    //userTransfers. Not persisted.
    private Set<String> activeTransfers =
            Collections.synchronizedSet(new HashSet<String>());

    //Helper Flags for determining when to shutdown client, if there are requests in progress of starting or they are running.
    private boolean holdsClientStarted = false;

    private boolean useAltExternalStorage = false;

    //=================================================================================================================
    // LISTENERS
    //=================================================================================================================
    private BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Data saver mode changes arrive on this action. Mode 1 is ignored, so no transfers
            // are started. Any other mode, or a missing extra (read as 0), falls through to the
            // start below.
            if ("com.motorola.android.datamanager.DATA_SAVER_MODE_CHANGE".equals(action)) {
                int mode = intent.getIntExtra("dsm", 0);
                if (mode == 1) { // in data saver mode, only download over Wi-Fi
                    return;
                }
            }

            //App Specific
            String onlineStatusChangeAction = ZumoDroid.getInstance().getOnlineStatusChangedNotification();

            //Check for offline and ignore
            if(onlineStatusChangeAction.equals(intent.getAction()) &&
                    !intent.getBooleanExtra("com.elrador.local.server.serverStatus", true)) {
                // A missing server status extra counts as online; only an explicit false is
                // ignored.
                return;
            }

            //Otherwise, online or any change is good to try and start transfers
            startTransfers();
            // Failed transfers are re-added through addUserTransfer, which starts transfers again.
            restartFailedTransfers();
        }
    };

    private BroadcastReceiver storageChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                startTransfers();
            }
        }
    };

    /**
     * This listener is attached to the main task of each user transfer in startTransfers. It maps
     * task callbacks back to the UserTransfer by tag.
     */
    private TransferSyncTask.TransferListener transferManagerListener = new TransferSyncTask.TransferListener() {

        @Override
        public void onTransferUpdated(TransferSyncTask syncTask,
                long bytesTransferred, long bytesTotal) {

            //Display the UI User Transfer, hide Task upload/download stuff.
            if(syncTask.isUserRequested()) {
                UserTransfer transfer = getTransfer(syncTask);
                if (transfer == null) {
                    Log.w(TAG,
                            "State mismatch, a UserTransfer should exist for the syncTask: "
                                    + syncTask);
                } else {
                    //Update Item
                    notifyItemUpdated(transfer, bytesTransferred, bytesTotal);
                }
            }
        }

        @Override
        public void onTaskDidFinish(SyncTask finishedTask, boolean success) {

            if(finishedTask instanceof TransferSyncTask) {
                TransferSyncTask transferSyncTask = (TransferSyncTask) finishedTask;
                UserTransfer transfer = getTransfer(transferSyncTask);
                if(transfer != null) {
                    Log.i(TAG, "Task finished: " + transferSyncTask + ", transfer: "
                            + transfer);

                    //Mark the transfer item 100%, remove it from the queue, and update the view
                    ZumoTransferItem zTransfer = transfer.toZumoTransferItem();
                    // The item is reported at total/total so listeners see it complete before it
                    // leaves the queue.
                    notifyItemUpdated(transfer, zTransfer.getTotal(), zTransfer.getTotal());
                    // false is passed whatever the result; the transfer's own status decides
                    // whether it is kept as completed.
                    taskFinished(transfer, false);
                    notifyItemChanged();
                }
            }
        }

        @Override
        public void onTransferWillBegin(TransferSyncTask syncTask) {
            Log.i(TAG, "Transfer will begin: " + syncTask);
        }

        @Override
        public void onTaskWasCancelled(SyncTask syncTask) {
            Log.i(TAG, "Transfer was cancelled: " + syncTask);

            if(syncTask instanceof TransferSyncTask) {
                UserTransfer transfer = getTransfer((TransferSyncTask) syncTask);
                if(transfer != null) {
                    taskFinished(transfer, true);
                    notifyItemChanged();
                }
            }
        }
    };

    //=================================================================================================================
    // SETUP
    //=================================================================================================================
    /**
     * Get the TransferManager responsible for downloading user involved files
     */
    public static TransferManager getDefaultInstance() {
        return getOrCreateQueue(DEFAULT_QUEUE);
    }

    /**
     * synchronized, so concurrent callers asking for the same name get the same instance. A null
     * name maps to the default queue.
     */
    public static synchronized TransferManager getOrCreateQueue(String name) {
        if(name == null) {
            name = DEFAULT_QUEUE;
        }

        TransferManager manager = transferQueues.get(name);
        if(manager == null) {
            manager = new TransferManager(name);
            transferQueues.put(name,  manager);
        }
        return manager;
    }

    public static void setupQueue(ZumoService zumoService, String queueName, TransferNotificationType notificationType,
            final PendingIntent pendingIntent, boolean shouldUseAltExternalStorage) {
        setupQueue(zumoService, queueName, notificationType, pendingIntent, pendingIntent, shouldUseAltExternalStorage);
    }

    public static void setupQueue(ZumoService zumoService, String queueName, TransferNotificationType notificationType,
            final PendingIntent pendingIntent, final PendingIntent finishedPendingIntent, boolean shouldUseAltExternalStorage) {

        //Create Queue
        TransferManager manager = TransferManager.getOrCreateQueue(queueName);
        //Create Notification for Queue
        TransferNotification notification = TransferNotification.createTransferNotification(manager.getName(),
                notificationType, zumoService, pendingIntent, finishedPendingIntent);
        manager.setNotificationAndContext(notification, zumoService);
        manager.setUseAltExternalStorage(shouldUseAltExternalStorage);

        //Startup and listen
        manager.startup();
    }

    public static void setupQueue(ZumoService zumoService, String queueName, String notificationTypeClass,
            final PendingIntent pendingIntent, boolean shouldUseAltExternalStorage) {
        // A null class name selects DEFAULT. A name that is not a TransferNotificationType
        // constant makes valueOf throw IllegalArgumentException.
        setupQueue(zumoService, queueName, notificationTypeClass == null ? TransferNotificationType.DEFAULT
                : TransferNotificationType.valueOf(notificationTypeClass), pendingIntent, shouldUseAltExternalStorage);
    }

    public static void setupQueue(ZumoService zumoService, String queueName, String notificationTypeClass,
                                  final PendingIntent pendingIntent, final PendingIntent finishedPendingIntent, boolean shouldUseAltExternalStorage) {
        setupQueue(zumoService, queueName, notificationTypeClass == null ? TransferNotificationType.DEFAULT
                : TransferNotificationType.valueOf(notificationTypeClass), pendingIntent, finishedPendingIntent, shouldUseAltExternalStorage);
    }

    //Hide constructor, use getOrCreateQueue
    private TransferManager(String name) {
        this.name = name;
    }

    public void registerGlobalListener(String tag, IZumoServiceTransferCallback callback) {
        globalListeners.put(tag, callback);
    }

    public void removeGlobalListener(String tag) {
        globalListeners.remove(tag);
    }

    public static synchronized void startAll() {
        for(TransferManager m : transferQueues.values()) {
            m.startup();
        }

        //Remove all the outstanding notifications.
        Context context = InitializationManager.getSavedContext();
        if(context != null) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only transfer ones.
            notificationManager.cancelAll();
        }
    }

    public static synchronized void shutdownAll(boolean deleteAll) {
        for(TransferManager m : transferQueues.values()) {
            m.shutdown(deleteAll);
        }
    }

    //=================================================================================================================
    // NOTIFICATION
    //=================================================================================================================
    public String getName() {
        return this.name;
    }

    public String getClientName() {
        // The class name and queue name are joined with no separator. For a queue named "Music"
        // this gives "com.elrador.sync.TransferManagerMusic".
        return TransferManager.class.getName() + getName();
    }

    private final Object notificationLock = new Object();
    public void resetNotification() {
        synchronized (notificationLock) {
            if(notification != null) {
                notification.reset();
                notification.clearOneTimeNotification();
            }
        }
    }

    public TransferNotification getNotification() {
        synchronized (notificationLock) {
            return notification;
        }
    }

    private void setNotificationAndContext(TransferNotification notification, ZumoService serviceContext) {
        synchronized (notificationLock) {
            if(this.notification != null) {
                //If they are not the same notification, reset the old one and set the new one
                if(!this.notification.equals(notification)) {
                    // resetNotification takes notificationLock again; Java monitors are reentrant,
                    // so this does not block.
                    resetNotification();
                    this.notification = notification;
                }
                //Otherwise, they are the same notification, but we want to update so we get the latest data
                else {
                    this.notification.updateNotification(notification);
                }
            }
            //No notification, set it.
            else {
                this.notification = notification;
            }

            this.serviceContext = serviceContext;
        }
    }

    public void setUseAltExternalStorage(boolean useAltExternalStorage) {
        this.useAltExternalStorage = useAltExternalStorage;
    }

    public boolean shouldUseAltExternalStorage() {
        return useAltExternalStorage;
    }

    //=================================================================================================================
    // DOWNLOADS
    //=================================================================================================================

    public void downloadFile(ZumoFileBase file, TransferRequestType reqType, final SyncTaskListener listener) {

        //Stream or download
        ResourceType type = ResourceType.DOWNLOAD;
        // Music and Video are streamed, and every other category is downloaded. cancelDownload
        // must choose the same way so it targets the same cached file type.
        if(file.getCategory() == FileCategory.Music || file.getCategory() == FileCategory.Video) {
            type = ResourceType.STREAM;
        }

        //If this is a streamable file type and the request type is for the UI, then throw
        //an exception. It is up to the developer to handle
        if(type == ResourceType.STREAM && reqType == TransferRequestType.UI) {
            // UI requests are rejected for streamable files; the caller gets
            // IllegalArgumentException.
            throw new IllegalArgumentException("User Interaction downloads are invalid for streamable file types. File=" + file);
        }

        downloadFile(file, type, reqType, listener);
    }

    public void downloadFile(final ZumoFileBase file, final ResourceType type, final TransferRequestType reqType,
            final SyncTaskListener listener) {

        if(file == null || type == null || reqType == null) {
            throw new NullPointerException("Missing Info to Download: File=" + file + ", Type=" + type + ", ReqType=" + reqType);
        }

        RemoteFile rFile = RemoteFile.getByFile(file);

        //If we don't have meta data, get it first
        if(rFile == null) {
            // Without a RemoteFile, the metadata is fetched first and the download is requested
            // again on success. On failure or cancellation, the caller's listener gets a null
            // task.
            FileMetadataSyncTask metadataTask = new FileMetadataSyncTask(file, Type.SELF, new SyncTaskListener() {

                @Override
                public void onTaskDidFinish(SyncTask syncTask, boolean success) {
                    if(success) {
                        //We have meta data, put in real request
                        downloadFile(file, type, reqType, listener);
                    } else {
                        if(listener != null) {
                            listener.onTaskDidFinish(null, false);
                        }
                    }
                }

                @Override
                public void onTaskWasCancelled(SyncTask syncTask) {
                    if(listener != null) {
                        listener.onTaskWasCancelled(null);
                    }
                }
            });
            metadataTask.enqueue();
            return;
        }

        //User download, we track it as a user download
        if(TransferRequestType.USER.equals(reqType)) {
            // USER requests are tracked as user transfers; the given resource type is not passed
            // on to UserDownload.
            addUserTransfer(new UserDownload(rFile, listener));
        }
        //Default download, not directly requested by user, might be throttled
        else {
            //Get File Info
            CachedFile cachedFile = CachedFile.getForFileAndType(rFile, type);
            if(cachedFile == null) {
                throw new NullPointerException("Missing Info to Download: File=" + cachedFile + ", ReqType=" + reqType);
            }

            DownloadSyncTask task = new DownloadSyncTask(cachedFile, listener);

            //Set a UIRequest so it isn't throttled if its either being requested for UI purposes
            //or if the file is cached.
            if(TransferRequestType.UI.equals(reqType) || cachedFile.isCached()) {
                task.setUiRequest(true);
            }
            task.enqueue();
        }
    }

    /**
     * Download the songs by the given artist and album as a user transfer. The listener is attached
     * to the transfer's main task when it starts.
     */
    public void downloadArtistAndAlbum(final String artist, final String album, final SyncTaskListener listener) {
        addUserTransfer(new MusicGroupDownload(artist, album, listener));
    }

    /**
     * Download the songs in the given playlist of the given server as a user transfer. The listener is
     * attached to the transfer's main task when it starts.
     */
    public void downloadPlaylist(String serverId, long playlistId, final SyncTaskListener listener) {
        addUserTransfer(new MusicGroupDownload(serverId, playlistId, listener));
    }

    //=================================================================================================================
    // UPLOADS
    //=================================================================================================================

    public boolean uploadFileToFolder(File file, ZumoIdentifiable parent) {
        return uploadFileToFolder(file, parent, null);
    }

    public boolean uploadFileToFolder(File file, ZumoIdentifiable parent, SyncTaskListener listener) {
        return uploadFileToFolder(file, parent, true, listener);
    }

    public boolean uploadFileToFolder(File file, ZumoIdentifiable parent, boolean shouldOverwrite,
            SyncTaskListener listener) {
        return uploadFileToFolder(file, parent, shouldOverwrite, TransferRequestType.USER, listener);
    }

    public boolean uploadFileToFolder(File file, ZumoIdentifiable parentFolderIdentifiable, boolean shouldOverwrite,
            TransferRequestType reqType, SyncTaskListener listener) {

        RemoteFile parentFolder = RemoteFile.getByFile(parentFolderIdentifiable);
        // A null parent gives a null destination, which uploadFile rejects with
        // NullPointerException.
        RemoteFile toFile = parentFolder == null ? null : parentFolder.findOrCreate(file.getName());

        //upload
        return uploadFile(file, toFile, shouldOverwrite, reqType, listener);
    }

    /**
     * Upload a file to the remote server.
     * @param file - the File on the client to upload to the server.
     * @param toFile - the RemoteFile where this upload will create this file
     * @param shouldOverwrite - if the operation should overwrite the file if it exists
     * @return true if the destination file already existed
     */
    private boolean uploadFile(File file, RemoteFile toFile, boolean shouldOverwrite, TransferRequestType reqType,
            SyncTaskListener listener) {

        if(file == null || toFile == null || reqType == null) {
            throw new NullPointerException("Missing Info to Upload: File=" + file + ", Dest=" + toFile + ", ReqType=" + reqType);
        }

        //We don't upload folders
        if(!file.isFile()) {
            throw new UnsupportedOperationException("We can only upload files, File=" + file);
        }

        //If the file is exists it returns true, otherwise false
        boolean fileExists = !toFile.isNewRecord();

        //If we should not overwrite and the file already exists, then stop.
        if(fileExists && !shouldOverwrite) {
            //File already exists, and its set to should not overwrite, so we just return true
            Log.i(TAG, "Not uploading file as it would be overwritten, File=" + file);
        } else {
            Log.i(TAG, "Upload File=" + file + ", Dest=" + toFile + ", ReqType=" + reqType);
            boolean uiRequest;
            switch(reqType) {
            case DEFAULT:
            case USER:
            case UI:
                // All three request types take the same path; only UI marks the task as a UI
                // request.
                uiRequest = reqType == TransferRequestType.UI;
                UploadSyncTask uploadTask = new UploadSyncTask(file, toFile, shouldOverwrite, listener);
                uploadTask.setUiRequest(uiRequest);
                uploadTask.enqueue();
            }
        }

        // Returns true whenever the destination already existed, whether or not an overwriting
        // upload was enqueued.
        return fileExists;
    }

    //=================================================================================================================
    // CANCELING TRANSFERS
    //=================================================================================================================

    public boolean cancelDownload(ZumoFileBase file, TransferRequestType reqType, boolean mayInterruptIfRunning) {

        //Stream or download
        ResourceType type = ResourceType.DOWNLOAD;
        if(file.getCategory() == FileCategory.Music || file.getCategory() == FileCategory.Video) {
            type = ResourceType.STREAM;
        }

        return cancelDownload(file, type, reqType, mayInterruptIfRunning);
    }

    public boolean cancelDownload(ZumoIdentifiable file, ResourceType rType, TransferRequestType reqType,
            boolean mayInterruptIfRunning) {

        boolean result = false;
        if(file == null) {
            return result;
        }

        //Does the file exist remotely
        RemoteFile rFile = RemoteFile.getByFile(file);

        //User request
        if(rFile != null && TransferRequestType.USER.equals(reqType)) {
            //Is the file actually being transfered by a still in user transfer requests?
            UserTransfer transferCopy = new UserDownload(rFile);
            UserTransfer transfer = getTransfer(transferCopy.getTag());

            //If it does, then that takes precedence since this is attempting to cancel a UserTransfer
            if(transfer != null) {
                return cancel(transfer, mayInterruptIfRunning);
            }
            // fall through to cancel download if transfer is null
        }

        //Standard cancel file download request
        if(rFile != null) {
            CachedFile cFile = CachedFile.getForFileAndType(rFile, rType);
            // A task is built for the same cached file and UI flag so SyncManager can match the
            // queued download to cancel.
            TransferSyncTask download = new DownloadSyncTask(cFile);
            download.setUiRequest(reqType == TransferRequestType.UI);
            result = SyncManager.getInstance().cancel(download, mayInterruptIfRunning);
        }
        //File doesn't exist remotely, cancel of metadata fetch request
        else {
            // Without a RemoteFile, only a metadata fetch can be pending for this file.
            SyncTask task = new FileMetadataSyncTask(file, Type.SELF);
            result = SyncManager.getInstance().cancel(task, mayInterruptIfRunning);
        }

        return result;
    }

    public boolean cancelUploadToFolder(File file, ZumoIdentifiable parentFolder, boolean mayInterruptIfRunning) {
        return cancelUploadToFolder(file, parentFolder, TransferRequestType.USER, mayInterruptIfRunning);
    }

    public boolean cancelUploadToFolder(File file, ZumoIdentifiable parentFolderIdentifiable,
            TransferRequestType reqType, boolean mayInterruptIfRunning) {

        boolean result = false;
        if(file == null || parentFolderIdentifiable == null) {
            return result;
        }

        RemoteFile parentFolder = RemoteFile.getByFile(parentFolderIdentifiable);
        RemoteFile toFile = parentFolder == null ? null : parentFolder.findOrCreate(file.getName());

        //Cancel the upload request
        switch(reqType) {
            case DEFAULT:
            case USER:
            case UI:
                UploadSyncTask upload = new UploadSyncTask(file, toFile);
                result = SyncManager.getInstance().cancel(upload, mayInterruptIfRunning);
        }

        return result;
    }

    //=================================================================================================================
    // DEVICE WIDE TRANSFER TRACKING
    //=================================================================================================================
    /*
     * Track client controlled tasks, items, and status.
     * These will persist between restarts.
     */

    //--------------------------------------------------
    //PERSISTENCE
    //--------------------------------------------------
    public synchronized void saveState() {
        SharedPreferences prefs = getPreferences();
        if(prefs != null) {

            Editor editor = prefs.edit();

            //Get user transfers and save it
            List<Map<String, Object>> savedItems = new ArrayList<Map<String, Object>>(userTransfers.size());
            // Only active transfers and, below, FAILED completed ones are saved. Succeeded
            // transfers are not saved, and on restore every saved item comes back as an active
            // user transfer, so failed ones get retried.
            for(UserTransfer transfer : getUserTransfers(true, false)) {
                savedItems.add(transfer.getItemData());
            }

            //Put failed transfers back into the saved user transfer
            for(UserTransfer transfer : getUserTransfers(false, true)) {
                if(transfer.getStatus() == TaskStatus.FAILED) {
                    savedItems.add(transfer.getItemData());
                }
            }

            JSONWriter writer = new JSONWriter();
            // One key per queue in the shared preference file. For a queue named "Music" the key
            // is "userTransfers.Music".
            editor.putString(String.format("%s.%s", USER_TRANSFER_KEY, getName()), writer.write(savedItems));

            // apply() writes to disk asynchronously; the values are taken at the time of the call.
            editor.apply();
        } else {
            Log.e(TAG, "Could not save preferences");
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreState() {
        SharedPreferences prefs = getPreferences();

        if(prefs == null) {
            Log.e(TAG, "Could not load preferences");
            return;
        }

        //Get client started transfers
        String userTransferPrefKey = String.format("%s.%s", USER_TRANSFER_KEY, getName());
        String json = prefs.getString(userTransferPrefKey, null);

        if(json != null) {
            JSONReader reader = new JSONReader();
            // Assumes the JSON is the list of maps written by saveState.
            List<Map<String, Object>> savedItems = (List<Map<String, Object>>) reader.read(json);

            //Create client started transfers
            //They should be immediately started since they were previously active
            boolean hasAtLeastOneTransfer = false;

            for(Map<String, Object> itemData : savedItems) {
                // Items that cannot be rebuilt come back as null and are dropped.
                UserTransfer transfer = UserTransfer.createFromItemData(itemData);
                if (transfer != null) {
                    hasAtLeastOneTransfer = true;
                    // The notification and start are deferred here and done once after the loop,
                    // although each add still calls saveState.
                    addUserTransfer(transfer, false);
                }
            }

            if(hasAtLeastOneTransfer) {
                notifyTransferQueueChanged();
                startTransfers();
            }
        }
    }

    private SharedPreferences getPreferences() {
        Context context = InitializationManager.getSavedContext();
        return context == null ? null : context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    //--------------------------------------------------
    //SYSTEM
    //--------------------------------------------------
    public synchronized void startup() {
        if(!isRunning) {
            // The isRunning guard registers the receivers only once. shutdown unregisters them
            // only while running, so each register is matched by one unregister.
            isRunning = true;

            IntentFilter connectionFilter = new IntentFilter();
            String onlineStatusChangeAction = ZumoDroid.getInstance().getOnlineStatusChangedNotification();
            connectionFilter.addAction(onlineStatusChangeAction);
            connectionFilter.addAction("com.motorola.android.datamanager.DATA_SAVER_MODE_CHANGE");
            ZumoDroid.getInstance().registerReceiver(statusChangedReceiver, connectionFilter);

            IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            // Media mounted broadcasts carry a file: URI as data, and a filter without this scheme
            // would not match them.
            storageFilter.addDataScheme("file");
            ZumoDroid.getInstance().registerReceiver(storageChangedReceiver, storageFilter);

            // restoreState runs later as a one-time task, not inside this synchronized call.
            // isRunning is already true by then, so the startTransfers it triggers is not skipped.
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

                @Override
                public void safeRun() {
                    restoreState();
                }
            });
        }
    }

    public synchronized void shutdown(boolean deleteAllTransfers) {
        if(isRunning) {
            // isRunning is cleared before the transfers are cancelled below. Each cancel reaches
            // taskFinished, which calls startTransfers, and that returns early only while
            // isRunning is false; otherwise cancelling one transfer would start the next.
            isRunning = false;

            //Remove Listeners
            ZumoDroid.getInstance().unregisterReceiver(statusChangedReceiver);
            ZumoDroid.getInstance().unregisterReceiver(storageChangedReceiver);

            //Cancel all in progress user transfers and save to make resuming after loss or pause simple.
            List<UserTransfer> tasks = getUserTransfers(true, false);
            for(UserTransfer task : tasks) {
                cancel(task, true, false);  //Don't notify for each, just for the queue when everything is cancelled
                if (!deleteAllTransfers) {
                    // cancel removes the transfer from userTransfers through taskFinished, so it
                    // is put back here; saveState then still persists it for the next startup.
                    // When deleteAllTransfers is true it stays removed.
                    userTransfers.put(task.getTag(), task);
                }
            }

            //Persist state, delete what we had, or shutdown client connectivity
            resetNotification();
            if(deleteAllTransfers) {
                // All queues share the PREFERENCE_NAME file, so clear() drops the saved transfers
                // of every queue, not only this one.
                Editor editor = getPreferences().edit();
                editor.clear();
                editor.apply();
            } else {
                saveState();
            }

            //Clear history to release memory
            activeTransfers.clear();
            // The maps are cleared only after saveState, which reads userTransfers and
            // completedTransfers to build the saved list.
            userTransfers.clear();
            completedTransfers.clear();

            //Shutdown client connectivity
            if(holdsClientStarted) {
                serviceContext.clientStopped(getClientName(), true);
                holdsClientStarted = false;
            }
        }
    }

    //--------------------------------------------------
    // MANAGE TRANSFERS - Validate + Get|Add|Start|Finish|Cancel|Notify
    //--------------------------------------------------
    private UserTransfer getTransfer(String tag) {
       UserTransfer transfer = null;
       if(tag != null) {
           transfer = userTransfers.get(tag);
           if(transfer == null) {
               transfer = completedTransfers.get(tag);
           }
       }
       return transfer;
    }

    private UserTransfer getTransfer(ZumoTransferItem transfer) {
        return transfer == null ? null : getTransfer(transfer.getTag());
    }

    private UserTransfer getTransfer(TransferSyncTask transfer) {
        return transfer == null ? null : getTransfer(transfer.getTag());
    }

    public List<ZumoTransferItem> getZumoTransfers(boolean getActive, boolean getFinished) {
        List<UserTransfer> userTransfers = getUserTransfers(getActive, getFinished);

        List<ZumoTransferItem> transferItems = new ArrayList<ZumoTransferItem>(userTransfers.size());
        for(UserTransfer transfer : userTransfers) {
            transferItems.add(transfer.toZumoTransferItem());
        }

        return transferItems;
    }

    public List<UserTransfer> getUserTransfers(boolean getActive, boolean getFinished) {
        // The capacity is a sizing hint only; the returned list is a copy the caller may change.
        int size = 1;

        //Active + finished if true
        if(getActive) {
            size += userTransfers.size();
        }
        if(getFinished) {
            size += completedTransfers.size();
        }

        List<UserTransfer> transfers = new ArrayList<UserTransfer>(size);

        //Active
        if(getActive) {
            // Iterating over a synchronized map's views requires holding the map's lock.
            synchronized(userTransfers) {
                for(UserTransfer transfer : userTransfers.values()) {
                    transfers.add(transfer);
                }
            }
        }

        //Finished
        if(getFinished) {
            synchronized(completedTransfers) {
                for(UserTransfer transfer : completedTransfers.values()) {
                    transfers.add(transfer);
                }
            }
        }

        return transfers;
    }

    private void addUserTransfer(UserTransfer transfer) {
        addUserTransfer(transfer, true);
    }

    private synchronized void addUserTransfer(UserTransfer transfer, boolean includeNotificationAndStart) {

        //Already has the transfer, start them and mirror down to the SyncManager
        synchronized (userTransfers) {
            // A duplicate tag is not added again; the call only retries starting queued transfers.
            if(userTransfers.containsKey(transfer.getTag())) {

                //Run as normal
                startTransfers();
                return;
            }


            Log.i(TAG, "Adding user transfer: " + transfer);
            //Otherwise just map the user transfer
            userTransfers.put(transfer.getTag(), transfer);
        }


        transfer.setUseAltExternalStorage(shouldUseAltExternalStorage());

        //Clear this if the completed transfer is in there
        completedTransfers.remove(transfer.getTag());

        saveState();

        //Start things and tell the UI about it for just the queue
        if(includeNotificationAndStart) {
            notifyTransferQueueChanged();
            startTransfers();
        }
    }

    private void addCompletedTransfer(UserTransfer transfer) {
        synchronized (completedTransfers) {
            //Bubble to newest spot
            completedTransfers.remove(transfer.getTag());
            completedTransfers.put(transfer.getTag(), transfer);
        }
    }

    public void clearCompletedTransfers() {
        completedTransfers.clear();
        notifyItemChanged();
    }

    public void removeCompletedTransfer(ZumoTransferItem item) {
        UserTransfer selectedTransfer = completedTransfers.remove(item.getTag());

        if(selectedTransfer != null) {
            notifyItemChanged(); //Only mirror if it actually cleaned something
        }
    }

    private synchronized void startTransfers() {

        if(!isRunning) {
            return;
        }

        //Start as many transfers as we can that we haven't started yet and mirror that to the SyncManager tasks.
        boolean didModifyTransfers = false;

        //Start all pending tasks, just DL limited
        for(UserTransfer transfer : userTransfers.values()) {

            //Only allow a limited number of transfers to be running, download only
            if(activeTransfers.size() >= MAX_CONCURRENT_USER_TRANSFERS
                    || activeTransfers.size() == userTransfers.size()) {
                // With MAX_CONCURRENT_USER_TRANSFERS at 1, the loop stops as soon as one transfer
                // is active. The second test stops it once every queued transfer is already
                // active.
                return;
            }

            //Make sure not already started, just to be certain
            if(activeTransfers.contains(transfer.getTag())) {
                return;
            }

            //And actually tell the SyncManager to get the transfer tasks for a user requested download
            if(transfer.canStart()) {

                Log.i(TAG, "Enqueuing transfer tasks for transfer=" + transfer);

                List<TransferSyncTask> tasks = transfer.getTransferTasks();

                TransferSyncTask mainTask = transfer.getMainTask();

                if(mainTask != null) {
                    //Make sure the main task knows the correct tag
                    mainTask.setTag(transfer.getTag());

                    //Listen to that task for sync manager status and status status
                    mainTask.addListener(transferManagerListener);

                    //Now add all the listeners for the user task
                    for(SyncTaskListener listener : transfer.getListeners()) {
                        mainTask.addListener(listener);
                    }
                }

                //Now lets actually enqueue this and track it. Pass in the unique tag to the sync manager
                //so it can throttle and cancel where necessary
                for(TransferSyncTask task : tasks) {
                    task.enqueue();
                }

                //Client will notify monitor that items were added to queue (if not already)
                if(activeTransfers.isEmpty()) {
                    if(!holdsClientStarted) {
                        serviceContext.clientStarted(getClientName(), true);
                        holdsClientStarted = true;
                    }
                }

                //Tell UI an item started, notify it
                notifyTransferStarted(transfer);

                // The tag is added after the isEmpty check above, which must see the set as it was
                // before this transfer was counted.
                activeTransfers.add(transfer.getTag());
            }
        }

        // No transfer could start although some are queued, so the notification shows why. The
        // checks run in this order: data saver on a mobile connection, offline, no external
        // storage, and otherwise the status of the oldest queued transfer.
        if (activeTransfers.isEmpty() && userTransfers.size() > 0) {
            if (MotoUtils.isDataSaverOn(ZumoDroid.getInstance()) && ZumoDroid.isConnectingOverMobile()) {
                notifyTransferCantStart(serviceContext.getResources().getString(R.string.download_waiting_for_wifi));
            } else if (!ZumoDroid.isOnline()) {
                notifyTransferCantStart(serviceContext.getResources().getString(R.string.download_no_internet));
            } else if (!Storage.isExternalStorageAvailable()) {
                notifyTransferCantStart(serviceContext.getResources().getString(
                        R.string.download_no_sdcard));
            } else {
                UserTransfer transferToCheck = null;
                Iterator<UserTransfer> i = userTransfers.values().iterator();
                if (i.hasNext()){
                    transferToCheck = i.next();
                }
                if (transferToCheck != null) {
                    notifyTransferCantStart(transferToCheck.getMainTask().getStatusString());
                } else {
                    notifyTransferCantStart(serviceContext.getResources().getString(
                            R.string.download_unknown_error));
                }
            }
        }

        if(didModifyTransfers) {
            notifyItemChanged();
        }
    }

    private synchronized void taskFinished(UserTransfer transfer, boolean isCancelled) {
        if(transfer != null) {
            //Get ponter, delete from active, add to completed
            UserTransfer removed = userTransfers.remove(transfer.getTag());
            if(removed != null) {

                //Only add completed if not canceled
                if(removed.getStatus() != TaskStatus.CANCELLED) {
                    addCompletedTransfer(removed);
                }

                saveState();
                // Removing the tag frees the concurrency slot, so the startTransfers call below
                // can start the next queued transfer.
                activeTransfers.remove(removed.getTag());

                //If done, disconnect from service notification client
                if(userTransfers.isEmpty() && holdsClientStarted) {
                    // This pairs with clientStarted in startTransfers and runs once the last user
                    // transfer is gone.
                    serviceContext.clientStopped(getClientName(), true);
                    holdsClientStarted = false;
                }

                notifyTransferFinished(removed, isCancelled);
            }

            // Runs even when the tag was not in userTransfers, so every finish or cancel retries
            // queued transfers.
            startTransfers();
        }
    }

    public boolean cancel(ZumoTransferItem item, boolean mayInterruptIfRunning) {
        UserTransfer transfer = getTransfer(item);
        return cancel(transfer, mayInterruptIfRunning);
    }

    public boolean cancel(UserTransfer transfer, boolean mayInterruptIfRunning) {
        return cancel(transfer, mayInterruptIfRunning, true);
    }

    public synchronized boolean cancel(UserTransfer transfer, boolean mayInterruptIfRunning, boolean notifyFinished) {
        boolean result = true;
        if(transfer == null) {
            result = false;
            return result;
        }

        Log.i(TAG, "Cancelling User Transfer: " + transfer);

        //Before transfer has started, an Empty Transfer is created, UserDownload only.
        if(transfer.getMainTask(true) != null) {
            //Cancel all tasks for try tag, the tag is the same between all tasks
            List<TransferSyncTask> transferTasks = transfer.getTransferTasks();
            for(TransferSyncTask task : transferTasks) {
                task.cancel(mayInterruptIfRunning);
            }
        }

        //Listener were supposed to have been added to the main tasks. If we have listeners, tell
        //the client we were canceled.
        else if(transfer.getListeners() != null) {
            for(SyncTaskListener listener : transfer.getListeners()) {
                listener.onTaskWasCancelled(null);
            }
        }

        //Finally clear out pointer
        taskFinished(transfer, true);

        // shutdown passes false so the cancels are not saved and announced one by one; it saves
        // and resets the notification once for the whole queue.
        if(notifyFinished) {
            //Save state
            saveState();

            //Update notification
            notifyTransferQueueChanged();
        }

        return result;
    }

    //--------------------------------------------------
    //RESTART FAILED TRANSFERS
    //--------------------------------------------------
    private void restartFailedTransfers() {
        // Restarts are collected first and run afterwards, because restartTransfer removes entries
        // from completedTransfers.
        List<UserTransfer> transfersToRestart;
        synchronized (completedTransfers) {
            //Enumerate over completed transfer, restart those who can be restarted
            transfersToRestart = new ArrayList<UserTransfer>(completedTransfers.size());
            //Restart failed
            for(UserTransfer transfer : getUserTransfers(false, true)) {
                if(transfer.shouldRestart()) {
                    transfersToRestart.add(transfer);
                }
            }
        }

        //Restart all the failed transfers
        for(UserTransfer transfer : transfersToRestart) {
            restartTransfer(transfer);
        }
    }

    public ZumoTransferItem restartTransfer(ZumoTransferItem transferItem) {
        ZumoTransferItem resultTransferItem = null;
        UserTransfer selectedTransfer = getTransfer(transferItem);

        if(selectedTransfer != null) {
            UserTransfer transfer = restartTransfer(selectedTransfer);
            if(transfer != null) {
                resultTransferItem = transfer.toZumoTransferItem();
            }
        }

        return resultTransferItem;
    }

    public UserTransfer restartTransfer(UserTransfer transferItem) {
        UserTransfer resultTransferItem = null;

        if(transferItem != null) {
            Log.i(TAG, "Restarting transfer=" + transferItem);

            //Reset and modify in the active transfer list and be sure to remove it from the
            //completed
            completedTransfers.remove(transferItem.getTag());
            // The transfer is reset before it is re-added, so it re-enters the queue in a fresh
            // state.
            transferItem.reset();
            addUserTransfer(transferItem);
            notifyItemChanged();

            resultTransferItem = transferItem;
        }

        return resultTransferItem;
    }

    //=================================================================================================================
    // NOTIFICATIONS (Queue wide state changes, listen for item changes)
    //=================================================================================================================
    /*
     * Notify the notification wrapper there is some sort of change in the stack.
     */
    private void notifyTransferCantStart(String reason) {
        if(getNotification() != null) {
            getNotification().onTransferCantStart(reason);
        }
    }

    private void notifyTransferStarted(UserTransfer transfer) {
        // Every started transfer begins from a reset notification.
        resetNotification(); //for fresh notifications
        if(getNotification() != null) {
            getNotification().onTransferStarted(transfer, userTransfers.size(), completedTransfers.size());
        }
    }

    private void notifyTransferFinished(UserTransfer transfer, boolean isCancelled) {
        // Cancelled transfers produce no finished notification.
        if (getNotification() != null && !isCancelled) {
            getNotification().onTransferFinished(transfer,
                    transfer.getStatus() == TaskStatus.SUCCEEDED, userTransfers.size(),
                    completedTransfers.size());
        }
    }

    private void notifyTransferQueueChanged() {
        if(getNotification() != null) {
            getNotification().onTransferQueueChanged(userTransfers.size(), completedTransfers.size());
        }
        notifyItemChanged();
    }

    /*
     * Notify the listening clients of items that were completed, no more items in queue,
     * and info about a specific item
     */
    private void notifyItemChanged() {
        synchronized (globalListeners) {
            Set<String> deadCallbackKeys = new HashSet<String>();

            //Notify each listener, collecting the ones whose remote end is gone
            for(String key : globalListeners.keySet()) {
                IZumoServiceTransferCallback callback = globalListeners.get(key);
                try {
                    callback.onTransferItemChanged();
                } catch (DeadObjectException e) {
                    // DeadObjectException means the process holding the callback is gone. Such
                    // keys are removed after the loop, because removing during keySet iteration
                    // would throw ConcurrentModificationException.
                    deadCallbackKeys.add(key);
                } catch (Exception e) {
                    Log.w(TAG, "Could not notify listener", e);
                }
            }

            for(String key : deadCallbackKeys) {
                globalListeners.remove(key);
            }
        }
    }

    private void notifyItemUpdated(UserTransfer transfer, long bytesTransferred, long bytesTotal) {
        if(transfer != null) {

            //This is for outside clients, UI tells them about a specific item. Notify the UI about
            //something specific to the item that was finished.
            ZumoTransferItem zTransfer = transfer.toZumoTransferItem();
            if(zTransfer != null) {

                //Notify listeners
                synchronized (globalListeners) {
                    Set<String> deadCallbackKeys = new HashSet<String>();

                    //Notify each listener, collecting the ones whose remote end is gone
                    for(String key : globalListeners.keySet()) {
                        IZumoServiceTransferCallback callback = globalListeners.get(key);
                        try {
                            callback.onTransferProgress(zTransfer, bytesTransferred, bytesTotal);
                        } catch (DeadObjectException e) {
                            // Dead remote callbacks are pruned here in the same way as in
                            // notifyItemChanged.
                            deadCallbackKeys.add(key);
                        } catch (Exception e) {
                            Log.w(TAG, "Could not notify listener", e);
                        }
                    }

                    for(String key : deadCallbackKeys) {
                        globalListeners.remove(key);
                    }
                }
            }

            //This is for internal clients, notification.
            if(getNotification() != null) {
                getNotification().onTransferUpdated(transfer, bytesTransferred, bytesTotal);
            }
        }
    }
}
