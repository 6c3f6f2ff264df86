package com.elrador.droid.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.UpdateSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.MusicPlayerError;
import com.elrador.constants.MusicSort;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.managers.MusicPlayerManager;
import com.elrador.droid.managers.MusicPlayerManager.MusicPlayerDelegate;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.ThumbnailHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerValidationException;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.PhotoInfo;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.SongInfo.ArtistInfo;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.CachedFile;
import com.elrador.local.server.LocalServer;
import com.elrador.proxy.FileProxy;
import com.elrador.proxy.HTTPServer;
import com.elrador.proxy.VideoPlayer;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.AuthenticationSyncTask;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.TransferManager;
import com.elrador.sync.TransferManager.TransferRequestType;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.TransferSyncTask.TransferListener;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.sync.files.UploadSyncTask;
import com.elrador.sync.media.MusicSyncTask;
import com.elrador.sync.media.PhotoSyncTask;
import com.elrador.sync.media.ThumbnailSyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.sync.rms.SyncRmsAdapter;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

/**
 * Service for accessing some framework services from an activity.
 * 
 * Manages keeping network connectivity active while needed to keep {@link ZumoManager} and {@link PushHandler} active.
 * 
 */
public class ZumoService extends Service {
    /**
     * Tag for logging.
     */
    private static final String TAG = ZumoService.class.getSimpleName();

    /**
     * Tag for wifi wake lock object.
     */
    private static final String WIFI_LOCK_TAG = ZumoService.class.getCanonicalName() + ".WifiLock";

    /**
     * Tag for power wake lock object.
     */
    private static final String POWER_WAKE_LOCK_TAG = ZumoService.class.getCanonicalName() + ".PowerWakeLock";

    /**
     * Timeout in ms to keep connectivity active after last client stopped.
     */
    private static final long STOP_CONNECTIVITY_TIMEOUT_MS = 30000;

    /**
     * Timeout in ms to kill service after last client unbinds.
     */
    private static final long SHUTDOWN_TIMEOUT_MS = 60000;
    
    /**
     * Upper bound on how many children getCombinedAggregateNodes converts and returns; a node with
     * 1500 sorted children yields only the first 1400, and nodes with fewer children are returned
     * in full.
     */
    private static final int COMBINED_AGGREGATE_LIST_LIMIT = 1400;

    /**
     * Flag to enable the httpz scheme.
     */
    private static final boolean ENABLE_HTTPZ = true;

    /**
     * Power wake lock for keeping device awake while clients are connected.
     */
    private PowerManager.WakeLock powerWakeLock;

    /**
     * Wifi lock for keeping device connected to wifi while clients are connected.
     */
    private WifiLock wifiLock;

    /**
     * Tracks whether each client is running. Key is client name, val if its running.
     */
    private Map<String, Boolean> clientStatus;

    /**
     * Whether or not connectivity has been started.
     */
    private boolean connectivityStarted;

    /**
     * Future used to handle delaying stopping connectivity. May be null if no timeout is active.
     */
    private Future<?> stopConnectivityFuture;

    /**
     * Number of items currently bound to this service.
     */
    private int boundItems = 0;

    /**
     * Future used to handle delayed service shutdown
     */
    private Future<?> shutdownTask;

    /**
     * Holds last known network info for device.
     */
    private NetworkInfo lastNetworkInfo;

    /**
     * Forwards music player events to clients.
     */
    private final ZumoServicePlayerDelegate musicDelegate = new ZumoServicePlayerDelegate();
    
    /**
     * Binder implementation handed out to bound clients.
     */
    private final IZumoService.Stub realZumoService = new IZumoService.Stub() {
        // Reports whether AuthenticationManager currently holds a signed-in user; isUserSetup and
        // other binder calls build on this answer.
        @Override
        public boolean isAuthenticated() {
            return AuthenticationManager.getInstance().isAuthenticated();
        }

        @Override
        public boolean isUserSetup() {
            // A user counts as set up only when signed in and at least one local server is known;
            // a signed-in account with an empty server list answers false.
            return isAuthenticated() && !LocalServer.getLocalServers().isEmpty();
        }

        @Override
        public String getUserEmail() {
            // Returns null when no credentials are stored, so clients must handle a missing email
            // before sign-in and after sign-out; getUsername follows the same rule.
            return AuthenticationManager.getInstance().getCredentials() != null ? AuthenticationManager.getInstance()
                    .getCredentials().getEmail() : null;
        }
        
        @Override
        public String getUsername() {
            return AuthenticationManager.getInstance().getCredentials() != null ? AuthenticationManager.getInstance()
                    .getCredentials().getUsername() : null;
        }

        @Override
        public void checkRemoteSetup(IZumoServiceCallback callback) {
            // With a null callback nothing is enqueued at all, unlike refreshConnections, which
            // enqueues the same kind of task with no listener.
            if (callback != null) {
                LocalServerInfoSyncTask task = new LocalServerInfoSyncTask(getSyncTaskListener(callback));
                task.enqueue();
            }
        }

        // The result is a status string, not a flag: null means success, the localized failure
        // message means the manager rejected the login, a validation error returns the exception
        // message, and an unreachable server returns the literal "offline".
        @Override
        public String signin(String username, String password) throws RemoteException {
            try {
                // On success the shared setup step runs before returning, so the database,
                // transfers and connectivity are ready by the time the client sees the null
                // success value.
                if (AuthenticationManager.getInstance().signin(username, password)) {
                    // Setup DB instances, enable all transfers
                    return setupSigninAndSignup();
                } else {
                    return getResources().getString(R.string.dialog_signin_failed_message);
                }
            } catch (ServerValidationException sve) {
                Log.e(TAG, "Error validating the user credentials", sve);
                return sve.getMessage();
            } catch (RemoteServerException rse) {
                Log.w(TAG, "Failed to sign in", rse);
                return "offline";
            }
        }

        // Same null-on-success contract as signin, but the seven arguments are first packed into
        // BlurCredentials and that object is what AuthenticationManager checks.
        @Override
        public String signinWithBlur(String authUrl, String authReturnUrl, String authRefreshUrl, String authToken,
                String userId, String username, String password) throws RemoteException {
            try {
                BlurCredentials credentials = new BlurCredentials(authUrl, authReturnUrl, authRefreshUrl, authToken,
                        userId, username, password);
                if (AuthenticationManager.getInstance().signin(credentials)) {
                    // Setup DB instances, enable all transfers
                    return setupSigninAndSignup();
                } else {
                    return getResources().getString(R.string.dialog_signin_failed_message);
                }
            } catch (ServerValidationException sve) {
                Log.e(TAG, "Error validating the user credentials", sve);
                return sve.getMessage();
            } catch (RemoteServerException rse) {
                Log.w(TAG, "Failed to sign in", rse);
                return "offline";
            }
        }

        // Follows the sign-in result contract, with a different failure string when the manager
        // returns false; a successful sign-up leaves the user signed in through the same setup
        // step.
        @Override
        public String signup(String name, String email, String username, String password) throws RemoteException {
            try {
                if (AuthenticationManager.getInstance().signup(name, email, username, password)) {
                    // Setup DB instances, enable all transfers
                    return setupSigninAndSignup();
                } else {
                    return getResources().getString(R.string.intro_signup_failure);
                }
            } catch (ServerValidationException sve) {
                Log.e(TAG, "Error validating the user credentials", sve);
                return sve.getMessage();
            } catch (RemoteServerException rse) {
                Log.w(TAG, "Failed to sign up", rse);
                return "offline";
            }
        }
        
        // Shared tail of sign-in and sign-up: it initializes the database components, restarts
        // every transfer queue, broadcasts the signed-in status with the fresh credentials, and
        // starts connectivity directly rather than through clientStarted, so connectivityStarted
        // becomes true even with no named client registered. It returns null, which callers pass
        // back as success.
        private String setupSigninAndSignup() {
            InitializationManager.initializeDBComponents(ZumoService.this);
            TransferManager.startAll();

            final UserCredentials credentials = AuthenticationManager.getInstance().getCredentials();
            // Credentials are read after the manager's sign-in call has completed, so the
            // broadcast carries the account that just signed in.
            ZumoManager.getInstance().sendSignInStatusBroadcast(credentials, true);
            startConnectivity();
            return null;
        }

        // Signing out clears the account through ZumoManager, then rebuilds the service state by
        // running shutdown and startup back to back.
        @Override
        public void signout() {
            Log.i(TAG, "Signout requested");
            ZumoManager.getInstance().signout();
            Log.i(TAG, "Signout completed");

            // The lock here is the binder object, not the service, so concurrent signout calls are
            // serialized against each other but not against clientStarted or clientStopped, which
            // lock the service.
            synchronized (this) {
                Log.i(TAG, "Shutting down service");
                ZumoService.this.shutdown();
                Log.i(TAG, "Starting back up after signout");
                // startup creates a new client map and resets connectivityStarted, so every client
                // registration made before signout is forgotten; because the user is now
                // unauthenticated, startup also schedules deletion of all stored data.
                ZumoService.this.startup();
            }
        }
        
        // FILE CALLS

        @Override
        public ZumoFile getSuperRoot() {
            // The super root is the top of the file tree; clients start browsing here and pass the
            // returned ZumoFile back into the list calls.
            return RemoteFile.getSuperRoot().asZumoFile();
        }

        @Override
        public ZumoFile getFileById(String serverId, long fileId) {
            // The lookup takes the file id first and the server id second, the reverse of this
            // method's parameters; an unknown id returns null.
            RemoteFile dbFile = RemoteFile.getByFileId(fileId, serverId);
            return dbFile != null ? dbFile.asZumoFile() : null;
        }

        @Override
        public ZumoFile getParent(ZumoFile file) {
            // Returns null both when the passed file is not in the local store and when it has no
            // parent, so a null result does not tell the client which case occurred.
            RemoteFile dbFile = RemoteFile.getByFile(file);
            if (dbFile != null) {
                RemoteFile parent = dbFile.getParent();
                if (parent != null) {
                    return parent.asZumoFile();
                }
            }
            return null;
        }

        @Override
        public long getChildCount(ZumoFile file) {
            RemoteFile dbFile = RemoteFile.getByFile(file);
            // An unknown file reports zero children rather than failing, which is
            // indistinguishable from an empty folder.
            return dbFile != null ? dbFile.getNumChildren() : 0;
        }

        @Override
        public long getChildCountWithTypes(ZumoFile file, int[] types) {
            // Only the user download root supports type filtering; any other folder throws
            // IllegalArgumentException, which crosses the binder back to the caller.
            if (!RemoteFile.isUserDownloadedRoot(file)) {
                throw new IllegalArgumentException("This method is only implemented for download root");
            }
            // Each integer type code is mapped through FileCategory.getFileType, so the client
            // must send the same codes that enum understands.
            List<FileCategory> fileTypes = new ArrayList<FileCategory>(types.length);
            for (int type : types) {
                fileTypes.add(FileCategory.getFileType(type));
            }
            // The -1 limit and offset are the same pair list uses to fetch a whole listing; the
            // count is obtained by loading every matching row and taking the list size.
            List<RemoteFile> dbChildren = RemoteFile.getUserDownloadsOfType(fileTypes, -1, -1);
            return dbChildren.size();
        }
        
        // Serves the current listing and can also refresh it in the background; the callback fires
        // once the data is known to be current, either after a refresh or immediately when none
        // was needed.
        @Override
        public List<ZumoFile> listWithUpdate(ZumoFile file, boolean returnList,
                IZumoServiceListCallback callback) {

            // Asking for no returned list and giving no callback would have no effect, so that
            // combination is rejected with IllegalArgumentException.
            if (!returnList && callback == null) {
                throw new IllegalArgumentException("List call wouldn't do anything");
            }

            // With a callback, the file is resolved in the store and a refresh is requested; the
            // listener built here relists the folder when that refresh ends.
            if (callback != null) {
                RemoteFile dbFile = RemoteFile.getByFile(file);
                
                SyncTaskListener listener = getListTaskListener(callback, file);
                // When the file is unknown or updateIfNecessary starts no refresh, nothing else
                // would ever call the listener, so the current listing is delivered through a
                // one-time background task instead.
                if (dbFile == null || !dbFile.updateIfNecessary(listener)) {
                    // Running the callback on RunnableManager lets this binder call return first,
                    // so the client gets its synchronous result before the callback runs.
                    RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            try {
                                // execute callback in background
                                callback.onListDidFinish(file, list(file), true);
                            } catch (Exception ex) {
                                // If listing or the callback fails, the client is sent a null
                                // file, a null list and false so it is not left waiting, and the
                                // error is then rethrown inside the SafeRunnable.
                                Log.e(TAG, "Error executing callback, file=" + file, ex);
                                try {
                                    callback.onListDidFinish(null, null, false);
                                } catch (RemoteException e) {
                                    Log.e(TAG, "Error executing safety callback, file=" + file, e);
                                }
                                throw new RuntimeException("Error executing callback, file=" + file, ex);
                            }
                        }
                    });
                }
            }

            // The returned list is read from the store immediately, so after a refresh has been
            // started it can hold the older children, and the callback later brings the refreshed
            // ones.
            List<ZumoFile> newList = null;
            if (returnList) {
                newList = list(file);
            }

            return newList;
        }

        @Override
        public List<ZumoFile> list(ZumoFile file) {
            // A full listing is a paged listing with limit and offset both -1.
            return pagedList(file, -1, -1);
        }

        @Override
        public List<ZumoFile> listWithType(ZumoFile file, int fileType) {
            // A file that is not in the local store produces a null list rather than an empty one.
            RemoteFile dbFile = RemoteFile.getByFile(file);
            List<RemoteFile> dbChildren = null;
            if (dbFile != null) {
                // The int code is converted through FileCategory.getFileType before filtering the
                // children.
                dbChildren = dbFile.getChildrenOfType(FileCategory.getFileType(fileType));
            }

            List<ZumoFile> children = null;
            if (dbChildren != null) {
                children = new ArrayList<ZumoFile>(dbChildren.size());
                for (RemoteFile dbChild : dbChildren) {
                    ZumoFile zumoFile = dbChild.asZumoFile();
                    // The user download root is never placed in its sorted position: it is moved
                    // to the front when ZumoDroid asks for it in listings and dropped otherwise.
                    // Children A, root, B come out as root, A, B or as A, B.
                    if (dbChild.isUserDownloadedRoot()) {
                        if (ZumoDroid.getInstance().includeDownloadRootInListCalls()) {
                            children.add(0, zumoFile);
                        }
                    } else {
                        children.add(zumoFile);
                    }
                }
            }
            return children;
        }

        @Override
        public List<ZumoFile> pagedList(ZumoFile file, int limit, int offset) {
            // Sorted children are fetched one page at a time; -1 for both limit and offset returns
            // them all, which list relies on.
            RemoteFile dbFile = RemoteFile.getByFile(file);
            List<RemoteFile> dbChildren = null;
            if (dbFile != null) {
                dbChildren = dbFile.getSortedChildren(limit, offset);
            }

            List<ZumoFile> children = null;
            if (dbChildren != null) {
                children = new ArrayList<ZumoFile>(dbChildren.size());
                for (RemoteFile dbChild : dbChildren) {
                    ZumoFile zumoFile = dbChild.asZumoFile();
                    // The download-root rule applies per page, so the root goes to the front of
                    // whichever page contains it, not to the front of the whole listing.
                    if (dbChild.isUserDownloadedRoot()) {
                        if (ZumoDroid.getInstance().includeDownloadRootInListCalls()) {
                            children.add(0, zumoFile);
                        }
                    } else {
                        children.add(zumoFile);
                    }
                }
            }
            return children;
        }
        
        @Override
        public List<ZumoFile> pagedListWithTypes(ZumoFile file, int[] types, int limit, int offset) {
            // Like getChildCountWithTypes, this only works on the download root and throws for any
            // other folder.
            if (!RemoteFile.isUserDownloadedRoot(file)) {
                throw new IllegalArgumentException("This method is only implemented for download root");
            }
            List<FileCategory> fileTypes = new ArrayList<FileCategory>(types.length);
            for (int type : types) {
                fileTypes.add(FileCategory.getFileType(type));
            }
            // The limit and offset page the filtered result of the download query itself; no
            // download-root reordering is applied because the rows here are the downloads, not the
            // root.
            List<RemoteFile> dbChildren = RemoteFile.getUserDownloadsOfType(fileTypes, limit, offset);

            List<ZumoFile> children = null;
            if (dbChildren != null) {
                children = new ArrayList<ZumoFile>(dbChildren.size());
                for (RemoteFile dbChild : dbChildren) {
                    ZumoFile zumoFile = dbChild.asZumoFile();
                    children.add(zumoFile);
                }
            }
            return children;
        }
        
        @Override
        public boolean updateFileIfNecessary(ZumoFile file, IZumoServiceCallback callback) {
            // Returns false when the file is unknown; otherwise it returns whatever
            // updateIfNecessary reports, and a null callback produces a null listener.
            RemoteFile dbFile = RemoteFile.getByFile(file);
            return dbFile != null ? dbFile.updateIfNecessary(getSyncTaskListener(callback)) : false;
        }

        // VIDEO CALLS

        @Override
        public ZumoVideo getVideoSuperRoot() {
            // Video browsing mirrors the file calls, using the VideoNode tree instead of
            // RemoteFile.
            return VideoNode.getSuperRoot().asZumoVideo();
        }

        @Override
        public ZumoVideo getVideoNodeById(String serverId, long fileId) {
            // As with files, the file id is passed before the server id, and an unknown id returns
            // null.
            VideoNode dbVideo = VideoNode.getByFileId(fileId, serverId);
            return dbVideo != null ? dbVideo.asZumoVideo() : null;
        }

        @Override
        public ZumoVideo getVideoNodeParent(ZumoVideo remoteFolder) {
            // Returns null for an unknown node or for one without a parent.
            VideoNode dbVideo = VideoNode.getByFile(remoteFolder);
            if (dbVideo != null) {
                VideoNode parent = dbVideo.getParent();
                if (parent != null) {
                    return parent.asZumoVideo();
                }
            }
            return null;
        }

        @Override
        public List<ZumoVideo> getVideoNodes(ZumoVideo remoteFolder) {
            // Delegates to the paged form with -1 for both limit and offset, which returns every
            // child.
            return getPagedVideoNodes(remoteFolder, -1, -1);
        }

        @Override
        public List<ZumoVideo> getPagedVideoNodes(ZumoVideo remoteFolder, int limit, int offset) {
            // Builds the page from the stored node's sorted children; an unknown folder yields
            // null rather than an empty list.
            VideoNode dbVideo = VideoNode.getByFile(remoteFolder);
            List<VideoNode> dbChildren = null;
            if (dbVideo != null) {
                dbChildren = dbVideo.getSortedChildren(limit, offset);
            }

            List<ZumoVideo> children = null;
            if (dbChildren != null) {
                children = new ArrayList<ZumoVideo>(dbChildren.size());
                for (VideoNode dbChild : dbChildren) {
                    // The download root follows the same front-or-omit rule as the file listings.
                    if (dbChild.isUserDownloadedRoot()) {
                        if (ZumoDroid.getInstance().includeDownloadRootInListCalls()) {
                            children.add(0, dbChild.asZumoVideo());
                        }
                    } else {
                        children.add(dbChild.asZumoVideo());
                    }
                }
            }
            return children;
        }

        @Override
        public long getVideoNodeChildCount(ZumoVideo dbFile) {
            // An unknown video node reports zero children.
            VideoNode dbVideo = VideoNode.getByFile(dbFile);
            return dbVideo != null ? dbVideo.getNumChildren() : 0;
        }

        @Override
        public boolean updateVideoIfNecessary(ZumoVideo video, IZumoServiceCallback callback) {
            VideoNode dbVideo = VideoNode.getByFile(video);
            // False when the node is unknown; otherwise the result of updateIfNecessary with a
            // listener wrapping the optional callback.
            return dbVideo != null ? dbVideo.updateIfNecessary(getSyncTaskListener(callback)) : false;
        }

        @Override
        public String getVideoStreamURI(ZumoFile video, int bandwidth, boolean fromLocalServer) {
            URI uri = null;
            try {
                // The third argument false asks ZumoManager for a plain stream, whereas
                // getHLSVideoStreamURI passes true for an HLS stream; both return null when the
                // URI cannot be built.
                uri = ZumoManager.getInstance().getVideoStreamURI(video, bandwidth, false, fromLocalServer);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URI Syntax exception getting video stream uri for video " + video, e);
            }
            return uri == null ? null : uri.toString();
        }

        @Override
        public String getHLSVideoStreamURI(ZumoFile video, int bandwidth, boolean fromLocalServer) {
            URI uri = null;
            try {
                uri = ZumoManager.getInstance().getVideoStreamURI(video, bandwidth, true, fromLocalServer);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URI Syntax exception getting video stream uri for video " + video, e);
            }
            return uri == null ? null : uri.toString();
        }

        @Override
        public MediaInfo getMediaInfo(ZumoFile file, boolean fromLocalServer) {
            MediaInfo mediaInfo = null;
            try {
                mediaInfo = ZumoManager.getInstance().getMediaInfo(file, fromLocalServer);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to get media info for file " + file, ex);
            }
            return mediaInfo;
        }

        @Override
        public void startMediaProxy() {
            // Starts the local HTTP server only when it is not already running, so repeated calls
            // are harmless.
            HTTPServer.getInstance().startIfNotRunning();
        }

        @Override
        public String getFileProxyURI(String absFilePath) {
            URI fileProxyURI = null;
            try {
                // Wraps a local absolute path in a proxy URI served by the local HTTP server; a
                // URISyntaxException is logged and yields null.
                fileProxyURI = FileProxy.getProxyURI(new File(absFilePath));
            } catch (URISyntaxException e) {
                Log.e(TAG, "Failed to create file proxy for path " + absFilePath, e);
            }
            return fileProxyURI == null ? null : fileProxyURI.toString();
        }

        @Override
        public String getVideoPlayerProxyURI(String videoURIStr) {
            URI videoProxyURI = null;
            try {
                // The incoming string is parsed as a URI first, so a malformed string fails here
                // and returns null instead of reaching VideoPlayer.
                videoProxyURI = VideoPlayer.getPlayerURI(new URI(videoURIStr));
            } catch (URISyntaxException e) {
                Log.e(TAG, "Failed to create video player proxy for uri " + videoURIStr, e);
            }
            return videoProxyURI == null ? null : videoProxyURI.toString();
        }

        // COMBINED AGGREGATE CALLS

        @Override
        public ZumoCombinedAggregate getCombinedAggregateSuperRoot() {
            // Combined aggregates form their own tree with a super root, browsed in the same way
            // as files.
            return CombinedAggregateNode.getSuperRoot().asZumoCombinedAggregate();
        }

        @Override
        public ZumoCombinedAggregate getCombinedAggregateNodeById(String serverId, long fileId) {
            // The lookup again takes the file id before the server id; an unknown id returns null.
            CombinedAggregateNode dbCombinedAggregate = CombinedAggregateNode.getByFileId(fileId, serverId);
            return dbCombinedAggregate != null ? dbCombinedAggregate.asZumoCombinedAggregate() : null;
        }

        @Override
        public ZumoCombinedAggregate getCombinedAggregateNodeParent(ZumoCombinedAggregate remoteFolder) {
            // Returns null for an unknown node or a node without a parent.
            CombinedAggregateNode dbCombinedSearch = CombinedAggregateNode.getByFile(remoteFolder);
            if (dbCombinedSearch != null) {
                CombinedAggregateNode parent = dbCombinedSearch.getParent();
                if (parent != null) {
                    return parent.asZumoCombinedAggregate();
                }
            }
            return null;
        }

        @Override
        public List<ZumoCombinedAggregate> getCombinedAggregateNodes(ZumoCombinedAggregate remoteFolder) {
            CombinedAggregateNode dbCombinedSearch = CombinedAggregateNode.getByFile(remoteFolder);
            List<CombinedAggregateNode> dbChildren = null;
            if (dbCombinedSearch != null) {
                // Unlike the other trees there is no paging here; all sorted children are read and
                // then trimmed by the list limit.
                dbChildren = dbCombinedSearch.getSortedChildren();
            }

            List<ZumoCombinedAggregate> children = null;
            if (dbChildren != null) {
                children = new ArrayList<ZumoCombinedAggregate>(dbChildren.size());
                int i = 0;
                for (CombinedAggregateNode dbChild : dbChildren) {
                    children.add(dbChild.asZumoCombinedAggregate());
                    // The counter is incremented before the comparison, so the loop stops right
                    // after the 1400th child is added; with 1400 or fewer children it never breaks
                    // early.
                    if (++i >= COMBINED_AGGREGATE_LIST_LIMIT) {
                        break;
                    }
                }
            }
            return children;
        }

        @Override
        public boolean updateCombinedAggregateIfNecessary(ZumoCombinedAggregate aggregate,
        IZumoServiceCallback callback) {
            // Returns false for an unknown aggregate; otherwise a refresh may start and report
            // back through the wrapped callback.
            CombinedAggregateNode dbAggregate = CombinedAggregateNode.getByFile(aggregate);
            return dbAggregate != null ? dbAggregate.updateIfNecessary(getSyncTaskListener(callback)) : false;
        }

        // SONG CALLS
        
        @Override
        public ZumoSong getSongById(String serverId, long fileId) {
            // Returns null when the song is not in the local store; the file id precedes the
            // server id in the lookup.
            SongInfo dbSong = SongInfo.getByFileId(fileId, serverId);
            return dbSong != null ? dbSong.asZumoSong() : null;
        }      

        @Override
        public List<ZumoSong> getSongsByIds(String serverId, long[] fileIds) {
            // Null entries returned by the lookup are skipped, so the result can be shorter than
            // fileIds and its positions need not match the requested ids.
            List<SongInfo> songInfos = SongInfo.getSongsByFileIds(serverId, fileIds);
            List<ZumoSong> songs = new ArrayList<ZumoSong>(songInfos.size());
            for(SongInfo song : songInfos) {
                if (song != null) {
                    songs.add(song.asZumoSong());
                }
            }
            return songs;
        }   
        
        @Override
        public ZumoSong getSongByFile(ZumoFile fileInfo) {
            // Resolves the song stored for a file; null when the file is not a known song.
            SongInfo dbSong = SongInfo.getByFile(fileInfo);
            return dbSong != null ? dbSong.asZumoSong() : null;
        }

        @Override
        public List<ZumoSong> getSongs(String filterArtist, String filterAlbum, boolean onlyIncludeCachedSongs,
                int limit, int offset) {
            // Filters, the cached-only flag and paging are passed straight to SongInfo, and each
            // match is converted to a parcelable.
            List<SongInfo> allSongs = SongInfo.getSongs(filterArtist, filterAlbum, onlyIncludeCachedSongs, limit,
                    offset);
            List<ZumoSong> zSongs = new ArrayList<ZumoSong>(allSongs.size());
            for (SongInfo song : allSongs) {
                zSongs.add(song.asZumoSong());
            }
            return zSongs;
        }

        @Override
        public boolean hasAnySongsDownloaded(String filterArtist, String filterAlbum) {
            // True when at least one song matching the artist and album filters is downloaded;
            // hasAllSongsDownloaded below asks whether every match is.
            return SongInfo.hasAnySongsDownloaded(filterArtist, filterAlbum);
        }
        
        @Override
        public boolean hasAllSongsDownloaded(String filterArtist, String filterAlbum) {
            return SongInfo.hasAllSongsDownloaded(filterArtist, filterAlbum);
        }

        // The per-title-index counts come straight from SongInfo; this and the other count calls
        // below only delegate to it.
        @Override
        public long[] getSongCountsByTitleIndex(String filterArtist, String filterAlbum, boolean onlyIncludeCachedSongs) {
            return SongInfo.getSongCountsByTitleIndex(filterArtist, filterAlbum, onlyIncludeCachedSongs);
        }

        @Override
        public List<String> getArtists(boolean onlyIncludeCachedSongs) {
            return SongInfo.getArtists(onlyIncludeCachedSongs);
        }

        @Override
        public List<ZumoSong> getArtistInfos(boolean onlyIncludeCachedSongs, int limit, int offset) {
            // Artist entries are returned as ZumoSong objects, built from ArtistInfo rather than
            // from full song rows.
            List<ArtistInfo> artists = SongInfo.getArtistInfos(onlyIncludeCachedSongs, limit, offset);
            List<ZumoSong> zSongs = new ArrayList<ZumoSong>(artists.size());
            for (ArtistInfo song : artists) {
                zSongs.add(song.asZumoSong());
            }
            return zSongs;
        }

        @Override
        public long[] getArtistCountsByTitleIndex(boolean onlyIncludeCachedSongs) {
            return SongInfo.getArtistCountsByTitleIndex(onlyIncludeCachedSongs);
        }

        @Override
        public List<String> getAlbums(String filterArtist, boolean onlyIncludeCachedSongs) {
            return SongInfo.getAlbums(filterArtist, onlyIncludeCachedSongs);
        }

        @Override
        public List<ZumoSong> getAlbumInfos(String filterArtist, boolean onlyIncludeCachedSongs, int limit, int offset) {
            // Album entries are likewise carried as ZumoSong objects, one per album row returned
            // by SongInfo.
            List<SongInfo> albums = SongInfo.getAlbumInfos(filterArtist, onlyIncludeCachedSongs, limit, offset);
            List<ZumoSong> zSongs = new ArrayList<ZumoSong>(albums.size());
            for (SongInfo song : albums) {
                zSongs.add(song.asZumoSong());
            }
            return zSongs;
        }

        @Override
        public long[] getAlbumCountsByTitleIndex(String filterArtist, boolean onlyIncludeCachedSongs) {
            return SongInfo.getAlbumCountsByTitleIndex(filterArtist, onlyIncludeCachedSongs);
        }

        @Override
        public long getSongCount(String filterArtist, String filterAlbum, boolean onlyIncludeCachedSongs) {
            // The filtered song count shares its name in SongInfo with the unfiltered total used
            // by getTotalSongs, but this overload applies the artist and album filters.
            return SongInfo.getTotalSongs(filterArtist, filterAlbum, onlyIncludeCachedSongs);
        }

        @Override
        public long getTotalSongs(boolean onlyIncludeCachedSongs) {
            return SongInfo.getTotalSongs(onlyIncludeCachedSongs);
        }
        @Override
        public long getTotalSongDuration(boolean onlyIncludeCachedSongs) {
            return SongInfo.getTotalDuration(onlyIncludeCachedSongs);
        }
        @Override
        public long getTotalArtists(boolean onlyIncludeCachedSongs) {
            return SongInfo.getTotalArtists(onlyIncludeCachedSongs);
        }
        @Override
        public long getTotalAlbums(String filterArtist, boolean onlyIncludeCachedSongs) {
            return SongInfo.getTotalAlbums(filterArtist, onlyIncludeCachedSongs);
        }
        @Override
        public String getSongStreamURI(ZumoSong song, boolean fromLocalServer) {
            URI uri = null;
            try {
                uri = ZumoManager.getInstance().getSongStreamURI(song, fromLocalServer);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URI Syntax exception getting song stream uri for song " + song, e);
            }
            return uri == null ? null : uri.toString();
        }

        // PLAYLIST CALLS

        @Override
        public List<ZumoPlaylist> getPlaylists(boolean onlyIncludeCachedToServer) {
            // Every playlist is converted with false as the first argument, whereas
            // getPlaylistWithTracksById passes true; the cached-only flag is forwarded unchanged.
            List<Playlist> dbPlaylists = Playlist.getPlaylists(onlyIncludeCachedToServer);
            List<ZumoPlaylist> zdPlaylists = new ArrayList<ZumoPlaylist>(dbPlaylists.size());
            for (Playlist playlist : dbPlaylists) {
                zdPlaylists.add(playlist.asZumoPlaylist(false, onlyIncludeCachedToServer));
            }
            return zdPlaylists;
        }

        @Override
        public ZumoPlaylist getPlaylistById(String serverId, long playlistId) {
            // Delegates with onlyIncludeCachedToServer set to false, so no cached-only filtering
            // is applied.
            return getPlaylistWithTracksById(serverId, playlistId, false);
        }
        
        @Override
        public ZumoPlaylist getPlaylistWithTracksById(String serverId, long playlistId, boolean onlyIncludeCachedToServer) {
            // Server id precedes playlist id in this lookup; an unknown playlist gives null.
            Playlist dbPlaylist = Playlist.getByServerId(serverId, playlistId);
            return dbPlaylist != null ? dbPlaylist.asZumoPlaylist(true, onlyIncludeCachedToServer) : null;
        }
        
        @Override
        public List<ZumoSong> getPlaylistSongs(ZumoPlaylist playlist, boolean onlyIncludeCachedSongs) {
            // The playlist is re-read from the store by its ids, so the parcelable only serves as
            // a key. An unknown playlist returns null, not an empty list, and null songs inside a
            // playlist are skipped.
            Playlist dbPlaylist = Playlist.getByServerId(playlist.getServerId(), playlist.getPlaylistId());
            List<ZumoSong> zSongs = null;
            if (dbPlaylist != null) {
                List<SongInfo> nativeSongs = dbPlaylist.getSongs(onlyIncludeCachedSongs);
                zSongs = new ArrayList<ZumoSong>(nativeSongs.size());
                for(SongInfo song : nativeSongs) {
                    if (song != null) {
                        zSongs.add(song.asZumoSong());
                    }
                }
            }
            
            return zSongs;
        }   

        // PHOTO CALLS

        @Override
        public ZumoPhoto getPhotoById(String serverId, long fileId) {
            // Returns null for a photo missing from the local store; the file id comes first in
            // the lookup.
            PhotoInfo dbPhoto = PhotoInfo.getByFileId(fileId, serverId);
            return dbPhoto != null ? dbPhoto.asZumoPhoto() : null;
        }

        @Override
        public String getPhotoURI(ZumoPhoto photo, boolean fromLocalServer) {
            URI uri = null;
            try {
                uri = ZumoManager.getInstance().getPhotoURI(photo, fromLocalServer);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URI Syntax exception getting photo stream uri for photo " + photo, e);
            }
            return uri == null ? null : uri.toString();
        }

        // MUSIC PLAYER CALLS

        @Override
        public boolean isMusicPlaying() {
            // The player calls in this block forward to the MusicPlayerManager singleton; only the
            // ones that touch notifications or conversions carry extra steps.
            return MusicPlayerManager.getInstance().isPlaying();
        }

        @Override
        public boolean isMusicPaused() {
            return MusicPlayerManager.getInstance().isPaused();
        }    
        
        @Override
        public boolean isMusicPlayerActive() {
            return MusicPlayerManager.getInstance().isActive();
        }

        @Override
        public void playMusic() {
            MusicPlayerManager.getInstance().start();
        }

        @Override
        public void pauseMusic() {
            MusicPlayerManager.getInstance().pause();
        }

        @Override
        public void stopMusic() {
            MusicPlayerManager.getInstance().stop();
        }

        // Removes the playback notification, leaves the foreground state, reports the player
        // client as stopped and arms the 10-minute auto-stop timer in the delegate.
        @Override
        public void clearSongNotification() {
            musicDelegate.clearSongNotification();
        }

        @Override
        public void setMusicPlayerPendingIntent(PendingIntent i) {
            // The intent set here replaces the one startup created and is used by every
            // notification built afterwards.
            musicDelegate.setPendingIntent(i);
        }

        // Returns null when the queue has no next song.
        @Override
        public ZumoSong playNextSong() {
            SongInfo song = MusicPlayerManager.getInstance().startNextSong();
            ZumoSong zSong = null;
            if (song != null) {
                // On tablets the foreground notification is rebuilt right here with id 1, so the
                // custom view shows the newly chosen track.
                if(DeviceUtils.isTablet()) {
                    //In Tablet we change notification on controls
                    startForeground(1, musicDelegate.createSongNotification(song, getResources().getString(R.string.now_playing)));
                }
                zSong = song.asZumoSong();
            }
            return zSong;
        }

        @Override
        public ZumoSong playPreviousSong() {
            // Same as playNextSong but stepping backwards; null when there is no previous song.
            SongInfo song = MusicPlayerManager.getInstance().startPreviousSong();
            ZumoSong zSong = null;
            if (song != null) {
                if(DeviceUtils.isTablet()) {
                    //In Tablet we change notification on controls
                    startForeground(1, musicDelegate.createSongNotification(song, getResources().getString(R.string.now_playing)));
                }
                zSong = song.asZumoSong();
            }
            return zSong;
        }
        
        @Override
        public void playSongs(String filterArtist, String filterAlbum, String filterName, int startingSongIndex,
                boolean onlyIncludeCachedSongs, boolean shuffle, int musicSort) {
            // The sort arrives as an int and is mapped through MusicSort.getMusicSort before
            // reaching the player.
            MusicPlayerManager.getInstance().playSongs(filterArtist, filterAlbum, filterName, startingSongIndex, onlyIncludeCachedSongs, shuffle,
                    MusicSort.getMusicSort(musicSort));
        }

        @Override
        public void playSongsFromServers(String filterArtist, String filterAlbum, String filterName, List<String> serverIds,
                int startingSongIndex, boolean onlyUseLocalServer, boolean shuffle, int musicSort) {
            // Variant restricted to the given server ids; the sort int is mapped in the same way.
            MusicPlayerManager.getInstance().playSongs(filterArtist, filterAlbum, filterName, serverIds, startingSongIndex, onlyUseLocalServer, shuffle,
                    MusicSort.getMusicSort(musicSort));
        }

        @Override
        public void playSongList(List<ZumoSong> songs, int startingSongIndex, boolean shuffle) {
            // A null list is ignored. Each parcelable is resolved to its stored SongInfo one by
            // one, keeping list positions, so startingSongIndex still points at the same entry.
            if (songs != null) {
                List<SongInfo> nativeSongs = new ArrayList<SongInfo>(songs.size());
                for (ZumoSong song : songs) {
                    nativeSongs.add(SongInfo.getByFile(song));
                }
                MusicPlayerManager.getInstance().playSongs(nativeSongs, startingSongIndex, shuffle);
            }
        }

        @Override
        public void playPlaylist(ZumoPlaylist playlist, int startingSongIndex, boolean onlyIncludeCachedSongs,
                boolean shuffle) {
            if (playlist != null) {
                // The parcelable only provides ids; the stored playlist found by them is what the
                // player receives, and it can be null if the playlist is unknown.
                Playlist dbPlaylist = Playlist.getByServerId(playlist.getServerId(), playlist.getPlaylistId());
                MusicPlayerManager.getInstance().playSongs(dbPlaylist, startingSongIndex, onlyIncludeCachedSongs,
                        shuffle);
            }
        }

        @Override
        public void playSongsFromFolder(long folderFileId, String folderServerId, long selectedSongFileId, boolean shuffle) {
            // A negative folder id makes this a no-op; a selected song id of zero or less leaves
            // no preselected song, and the selected song is looked up on the folder's server.
            if (folderFileId >= 0) {
                RemoteFile dbFolder = RemoteFile.getByFileId(folderFileId, folderServerId);
                SongInfo selectedSong = null;
                
                if (selectedSongFileId > 0) {
                    RemoteFile dbSelectedSong = RemoteFile.getByFileId(selectedSongFileId, folderServerId);
                    if (dbSelectedSong != null) {
                        selectedSong = SongInfo.getByFile(dbSelectedSong);
                    }                    
                }
                MusicPlayerManager.getInstance().playSongs(dbFolder, selectedSong, shuffle);
            }
        }

        @Override
        public void playSongsFromDownloadedFolder(String folderServerId, long selectedSongFileId, boolean shuffle) {
            // Always plays from the user download root; folderServerId is used only to look up the
            // selected song.
            RemoteFile dbFolder = RemoteFile.getUserDownloadedRoot();
            SongInfo selectedSong = null;
            
            if (selectedSongFileId > 0) {
                RemoteFile dbSelectedSong = RemoteFile.getByFileId(selectedSongFileId, folderServerId);
                if (dbSelectedSong != null) {
                    selectedSong = SongInfo.getByFile(dbSelectedSong);
                }                    
            }
            MusicPlayerManager.getInstance().playSongs(dbFolder, selectedSong, shuffle);
        }

        @Override
        public float getVolume() {
            return MusicPlayerManager.getInstance().getVolume();
        }

        @Override
        public void setVolume(float leftVolume, float rightVolume) {
            MusicPlayerManager.getInstance().setVolume(leftVolume, rightVolume);
        }

        @Override
        public void setMusicPlayerDelegate(IZumoServicePlayerCallback callback) {
            // The delegate keeps a single callback, so the most recent client to call this
            // receives all player events and earlier ones stop receiving them; shutdown clears it
            // to null.
            musicDelegate.setCallbacks(callback);
        }

        @Override
        public ZumoSong getCurrentSong() {
            SongInfo song = MusicPlayerManager.getInstance().getCurrentSong();
            return song != null ? song.asZumoSong() : null;
        }

        @Override
        public ZumoSong getNextSongInQueue() {
            SongInfo song = MusicPlayerManager.getInstance().getNextSong();
            return song != null ? song.asZumoSong() : null;
        }

        @Override
        public ZumoSong getPreviousSongInQueue() {
            SongInfo song = MusicPlayerManager.getInstance().getPreviousSong();
            return song != null ? song.asZumoSong() : null;
        }

        @Override
        public boolean isMusicRandom() {
            return MusicPlayerManager.getInstance().isRandom();
        }

        @Override
        public void setMusicRandom(boolean random) {
            MusicPlayerManager.getInstance().setRandom(random);
        }

        @Override
        public boolean isMusicLooping() {
            return MusicPlayerManager.getInstance().isLooping();
        }

        @Override
        public void setMusicLooping(boolean looping) {
            MusicPlayerManager.getInstance().setLooping(looping);
        }

        @Override
        public boolean isMusicRepeating() {
            return MusicPlayerManager.getInstance().isRepeating();
        }

        @Override
        public void setMusicRepeating(boolean repeating) {
            MusicPlayerManager.getInstance().setRepeating(repeating);
        }

        @Override
        public int getSongDuration() {
            return MusicPlayerManager.getInstance().getDuration();
        }

        @Override
        public int getSongBufferPercentage() {
            return MusicPlayerManager.getInstance().getBufferPercentage();
        }

        @Override
        public void setSongPosition(int msec) {
            // The position is in milliseconds, matching getSongPosition and getSongDuration.
            MusicPlayerManager.getInstance().seekTo(msec);
        }

        @Override
        public int getSongPosition() {
            return MusicPlayerManager.getInstance().getCurrentPosition();
        }

        // FILE TRANSFER CALLS

        @Override
        public void setupTransferQueue(String queueName, String notificationLabel, PendingIntent intent,
                boolean onlyUseExternalStorage) {
            // Creates or configures the named transfer queue with its notification label and
            // intent; the queue name is what every later transfer call uses to find it.
            TransferManager.setupQueue(ZumoService.this, queueName, notificationLabel, intent, onlyUseExternalStorage);
        }

        @Override
        public void setupTransferQueueWithFinishedIntent(String queueName, String notificationLabel,
                PendingIntent intent, PendingIntent contentIntent, boolean onlyUseExternalStorage) {

            TransferManager.setupQueue(ZumoService.this, queueName, notificationLabel, intent, contentIntent,
                    onlyUseExternalStorage);
        }

        @Override
        public void downloadFile(String queueName, ZumoFile file, boolean clearCacheAfterAcces,
                IZumoServiceDownloadCallback delegate) {
            // The flag picks the request type: true means USER, false means DEFAULT. The same flag
            // has to be given to cancelFileDownload, since the cancel selects the request by this
            // type.
            final TransferRequestType downloadType = clearCacheAfterAcces ? TransferRequestType.USER
                    : TransferRequestType.DEFAULT;

            // A queue name not set up before is created on demand rather than rejected.
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            // The listener remembers the server and file ids, so the client's callback can match
            // the result to its request.
            final SyncTaskListener listener = getDownloadTaskListener(delegate, file.getServerId(), file.getFileId());
            manager.downloadFile(file, downloadType, listener);
        }

        @Override
        public void downloadFileWithProgress(String queueName, ZumoFile file, boolean clearCacheAfterAccess,
                IZumoServiceDownloadProgressCallback delegate) {
            final TransferRequestType downloadType = clearCacheAfterAccess ? TransferRequestType.USER
                    : TransferRequestType.DEFAULT;

            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            final SyncTaskListener listener = getDownloadProgressTaskListener(delegate, file.getServerId(),
                    file.getFileId());
            // Uses the progress listener, which also forwards byte counts and the will-begin
            // event.
            manager.downloadFile(file, downloadType, listener);
        }

        @Override
        public void downloadFileList(String queueName, List<ZumoFile> files, boolean clearCacheAfterAcces,
                IZumoServiceDownloadCallback delegate) {
            // Each file is queued separately with the same delegate, so the delegate receives one
            // finish or cancel call per file, identified by its ids.
            for (ZumoFile file : files) {
                downloadFile(queueName, file, clearCacheAfterAcces, delegate);
            }
        }

        @Override
        public void downloadFileListWithProgress(String queueName, List<ZumoFile> files, boolean clearCacheAfterAcces,
                IZumoServiceDownloadProgressCallback delegate) {
            for (ZumoFile file : files) {
                downloadFileWithProgress(queueName, file, clearCacheAfterAcces, delegate);
            }
        }

        @Override
        public void cancelFileDownload(String queueName, ZumoFile file, boolean clearCacheAfterAccess) {
            // Cancels the request with the type derived from the flag, so it matches only a
            // download queued with the same flag.
            final TransferRequestType downloadType = clearCacheAfterAccess ? TransferRequestType.USER
                    : TransferRequestType.DEFAULT;

            final TransferManager queue = TransferManager.getOrCreateQueue(queueName);
            queue.cancelDownload(file, downloadType, true);
        }

        @Override
        public void downloadFileForUserInteraction(ZumoFile file, IZumoServiceDownloadProgressCallback delegate) {
            // User-interaction downloads go to the default instance with type UI, separate from
            // any named queue, and are cancelled the same way below.
            final TransferManager manager = TransferManager.getDefaultInstance();
            final SyncTaskListener listener = getDownloadProgressTaskListener(delegate, file.getServerId(),
                    file.getFileId());
            manager.downloadFile(file, TransferRequestType.UI, listener);
        }

        @Override
        public void cancelFileDownloadForUserInteraction(ZumoFile file) {
            final TransferManager manager = TransferManager.getDefaultInstance();
            manager.cancelDownload(file, TransferRequestType.UI, true);
        }

        @Override
        public void downloadSong(String queueName, ZumoSong song, IZumoServiceDownloadCallback delegate) {
            // Songs are always queued as USER requests, which cancelSongDownload matches.
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            final SyncTaskListener listener = getDownloadTaskListener(delegate, song.getServerId(), song.getFileId());
            manager.downloadFile(song, TransferRequestType.USER, listener);
        }

        @Override
        public void downloadSongList(String queueName, List<ZumoSong> songs,
                IZumoServiceDownloadCallback delegate) {
            for (ZumoSong song : songs) {
                downloadSong(queueName, song, delegate);
            }
        }

        @Override
        public void cancelSongDownload(String queueName, ZumoSong song) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            manager.cancelDownload(song, TransferRequestType.USER, true);
        }
        
        @Override
        public void downloadSongsGroup(String queueName, String filterArtist, String filterAlbum, IZumoServiceDownloadMusicGroupCallback delegate) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);            
            // Queues every song of the artist and album filters as one group; the delegate hears
            // about the group as a whole, keyed by the two filter strings.
            manager.downloadArtistAndAlbum(filterArtist, filterAlbum, getDownloadMusicGroupTaskListener(delegate, filterArtist, filterAlbum));            
        }       
        
        @Override
        public void downloadSongsByPlaylist(String queueName, ZumoPlaylist playlist, IZumoServiceDownloadPlaylistCallback delegate) {
            final TransferManager queue = TransferManager.getOrCreateQueue(queueName);
            // Queues the playlist's songs by server and playlist id, and the delegate is answered
            // with those same ids.
            queue.downloadPlaylist(playlist.getServerId(), playlist.getPlaylistId(), getDownloadPlaylistTaskListener(delegate, playlist.getServerId(), playlist.getPlaylistId()));
        }

        @Override
        public void downloadCombinedAggregate(String queueName, ZumoCombinedAggregate remoteFolder,
                IZumoServiceDownloadCallback delegate) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            final SyncTaskListener listener = getDownloadTaskListener(delegate, remoteFolder.getServerId(),
                    remoteFolder.getFileId());
            // An aggregate is queued as a single USER download of the aggregate itself, keyed by
            // its server and file ids.
            manager.downloadFile(remoteFolder, TransferRequestType.USER, listener);
        }

        @Override
        public void downloadCombinedAggregateList(String queueName, List<ZumoCombinedAggregate> remoteFolders,
                IZumoServiceDownloadCallback delegate) {
            for (ZumoCombinedAggregate folder : remoteFolders) {
                downloadCombinedAggregate(queueName, folder, delegate);
            }
        }

        @Override
        public void downloadVideo(String queueName, ZumoVideo video, IZumoServiceDownloadCallback delegate) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            final SyncTaskListener listener = getDownloadTaskListener(delegate, video.getServerId(), video.getFileId());
            manager.downloadFile(video, TransferRequestType.USER, listener);
        }

        @Override
        public void downloadVideoList(String queueName, List<ZumoVideo> videos,
                IZumoServiceDownloadCallback delegate) {
            for (ZumoVideo video : videos) {
                downloadVideo(queueName, video, delegate);
            }
        }

        @Override
        public void cancelVideoDownload(String queueName, ZumoVideo video) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            manager.cancelDownload(video, TransferRequestType.USER, true);
        }

        @Override
        public void downloadPhoto(String queueName, ZumoPhoto photo, IZumoServiceDownloadCallback delegate) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            final SyncTaskListener listener = getDownloadTaskListener(delegate, photo.getServerId(), photo.getFileId());
            manager.downloadFile(photo, TransferRequestType.USER, listener);
        }

        @Override
        public void downloadPhotoList(String queueName, List<ZumoPhoto> photos,
                IZumoServiceDownloadCallback delegate) {
            for (ZumoPhoto photo : photos) {
                downloadPhoto(queueName, photo, delegate);
            }
        }

        @Override
        public void cancelPhotoDownload(String queueName, ZumoPhoto photo) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            manager.cancelDownload(photo, TransferRequestType.USER, true);
        }

        @Override
        public boolean uploadFile(String queueName, String localPath, ZumoFile destinationFolder, boolean overwrite,
                IZumoServiceUploadCallback delegate) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            // Returns the manager's answer on whether the upload was queued; the listener reports
            // by local path, so two uploads of the same path share a key.
            final SyncTaskListener listener = getUploadTaskListener(delegate, destinationFolder, localPath);
            return manager.uploadFileToFolder(new File(localPath), destinationFolder, overwrite, listener);
        }

        @Override
        public boolean uploadFileWithProgress(String queueName, String localPath, ZumoFile destinationFolder,
                boolean overwrite, IZumoServiceUploadProgressCallback delegate) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            final SyncTaskListener listener = getUploadProgressTaskListener(delegate, destinationFolder, localPath);

            return manager.uploadFileToFolder(new File(localPath), destinationFolder, overwrite, listener);
        }
        
        @Override
        public void cancelUpload(String queueName, String localPath, ZumoFile destinationFolder) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);           

            // Cancels by the same local path and folder used to queue the upload.
            manager.cancelUploadToFolder(new File(localPath), destinationFolder, false);
        }   
        
        
        @Override
        public boolean uploadFileForUserInteraction(String localPath, ZumoFile destinationFolder,
                boolean overwrite, IZumoServiceUploadProgressCallback delegate) {
            final TransferManager manager = TransferManager.getDefaultInstance();
            final SyncTaskListener listener = getUploadProgressTaskListener(delegate, destinationFolder, localPath);

            // Goes to the default instance with type UI, which cancelUploadForUserInteraction must
            // match.
            return manager.uploadFileToFolder(new File(localPath), destinationFolder, overwrite, TransferRequestType.UI, listener);
        }
        
        @Override
        public void cancelUploadForUserInteraction(String localPath, ZumoFile destinationFolder) {
            final TransferManager manager = TransferManager.getDefaultInstance();         

            manager.cancelUploadToFolder(new File(localPath), destinationFolder, TransferRequestType.UI, false);
        }   

        @Override
        public void deleteDownloadedFile(String serverId, long zumoFileId) {
            // A negative id is ignored. The cached copies are found by the stored row's own id,
            // not by the server file id, and every matching cache entry is deleted.
            if (zumoFileId >= 0) {
                RemoteFile dbFile = RemoteFile.getByFileId(zumoFileId, serverId);
                if (dbFile != null) {
                    List<CachedFile> dbCachedFiles = CachedFile.getAllByLocalFileId(dbFile.getId());
                    for(CachedFile dbCache : dbCachedFiles) {
                        dbCache.delete();
                    }
                }
            }
        }

        // THUMBNAIL CALLS

        @Override
        public List<Uri> getExistingThumbnailsForCombinedAggregate(ZumoCombinedAggregate remoteFolder) {
            // Returns only thumbnails already on disk; nothing is downloaded, so the list can be
            // empty.
            return ThumbnailHelper.getExistingThumbnailUris(remoteFolder);
        }

        @Override
        public List<Uri> getExistingThumbnailsForPhoto(ZumoPhoto nativePhoto) {
            return ThumbnailHelper.getExistingThumbnailUris(nativePhoto);
        }

        @Override
        public List<Uri> getExistingThumbnailsForSong(ZumoSong nativeSong) {
            return ThumbnailHelper.getExistingThumbnailUris(nativeSong);
        }

        @Override
        public List<Uri> getExistingThumbnailsForVideo(ZumoVideo video) {
            return ThumbnailHelper.getExistingThumbnailUris(video);
        }

        @Override
        public List<Uri> getExistingThumbnailsForFile(ZumoFile file) {
            return ThumbnailHelper.getExistingThumbnailUris(file);
        }

        @Override
        public void getFixedThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate, boolean useSmallResolution,
                IZumoServiceFixedThumbnailCallback delegate) {
            // Small resolution maps to THUMBNAIL and large to PREVIEW; the request is queued as a
            // UI download on the default instance, and the cancel call must use the same flag.
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            final SyncTaskListener listener = getFixedThumbnailTaskListener(delegate, aggregate, useSmallResolution);
            manager.downloadFile(aggregate, type, TransferRequestType.UI, listener);
        }

        @Override
        public void getThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            // ThumbnailSyncTask takes width before height, the reverse of this method's
            // parameters; the cancel call rebuilds a task from the same object, width and height.
            final ThumbnailSyncTask task = new ThumbnailSyncTask(aggregate, width, height, getThumbnailTaskListener(
                    delegate, aggregate, height, width));
            task.enqueue();
        }

        @Override
        public void getThumbnailForCombinedAggregates(List<ZumoCombinedAggregate> aggregates, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            // Each aggregate gets its own task, so the shared delegate is called once per
            // aggregate with that aggregate's ids.
            for (ZumoCombinedAggregate aggregate : aggregates) {
                getThumbnailForCombinedAggregate(aggregate, height, width, delegate);
            }
        }

        @Override
        public void getFixedThumbnailForPhoto(ZumoPhoto photo, boolean useSmallResolution,
                IZumoServiceFixedThumbnailCallback delegate) {
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            final SyncTaskListener listener = getFixedThumbnailTaskListener(delegate, photo, useSmallResolution);
            manager.downloadFile(photo, type, TransferRequestType.UI, listener);
        }

        @Override
        public void getThumbnailForPhoto(ZumoPhoto photo, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            final ThumbnailSyncTask task = new ThumbnailSyncTask(photo, width, height, getThumbnailTaskListener(
                    delegate, photo, height, width));
            task.enqueue();
        }

        @Override
        public void getThumbnailForPhotos(List<ZumoPhoto> photos, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoPhoto photo : photos) {
                getThumbnailForPhoto(photo, height, width, delegate);
            }
        }

        @Override
        public void getFixedThumbnailForSong(ZumoSong song, boolean useSmallResolution,
                IZumoServiceFixedThumbnailCallback delegate) throws RemoteException {
            // Song art does not go through the transfer manager: ThumbnailHelper supplies an
            // album-art sync task, and cancelFixedThumbnailForSong cancels it through SyncManager.
            final SyncTaskListener listener = getFixedThumbnailTaskListener(delegate, song, useSmallResolution);
            final SyncTask task = ThumbnailHelper.getAlbumArtSyncTask(song, useSmallResolution, listener);
            task.enqueue();
        }

        @Override
        public void getThumbnailForSong(ZumoSong song, int height, int width, IZumoServiceThumbnailCallback delegate) {
            final ThumbnailSyncTask task = new ThumbnailSyncTask(song, width, height, getThumbnailTaskListener(
                    delegate, song, height, width));
            task.enqueue();
        }

        @Override
        public void getThumbnailForSongs(List<ZumoSong> songs, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoSong song : songs) {
                getThumbnailForSong(song, height, width, delegate);
            }
        }

        @Override
        public void getFixedThumbnailForVideo(ZumoVideo video, boolean useSmallResolution,
                IZumoServiceFixedThumbnailCallback delegate) {
            // Same resolution mapping and UI request on the default instance as the other
            // fixed-thumbnail calls.
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            final SyncTaskListener listener = getFixedThumbnailTaskListener(delegate, video, useSmallResolution);
            manager.downloadFile(video, type, TransferRequestType.UI, listener);
        }

        @Override
        public void getThumbnailForVideo(ZumoVideo video, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            final ThumbnailSyncTask task = new ThumbnailSyncTask(video, width, height, getThumbnailTaskListener(
                    delegate, video, height, width));
            task.enqueue();
        }

        @Override
        public void getThumbnailForVideos(List<ZumoVideo> videos, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoVideo video : videos) {
                getThumbnailForVideo(video, height, width, delegate);
            }
        }

        @Override
        public void getFixedThumbnailForFile(ZumoFile file, boolean useSmallResolution,
                IZumoServiceFixedThumbnailCallback delegate) {
            // Same small-to-THUMBNAIL and large-to-PREVIEW mapping for plain files.
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            final SyncTaskListener listener = getFixedThumbnailTaskListener(delegate, file, useSmallResolution);
            manager.downloadFile(file, type, TransferRequestType.UI, listener);
        }

        @Override
        public void getThumbnailForFile(ZumoFile file, int height, int width, IZumoServiceThumbnailCallback delegate) {
            final ThumbnailSyncTask task = new ThumbnailSyncTask(file, width, height, getThumbnailTaskListener(
                    delegate, file, height, width));
            task.enqueue();
        }

        @Override
        public void getThumbnailForFiles(List<ZumoFile> files, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoFile file : files) {
                getThumbnailForFile(file, height, width, delegate);
            }
        }

        @Override
        public void cancelFixedThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate,
                boolean useSmallResolution) {
            // The cancel must carry the same resolution flag as the request, since the flag
            // selects the resource type being cancelled.
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            manager.cancelDownload(aggregate, type, TransferRequestType.UI, true);
        }

        @Override
        public void cancelFixedThumbnailForPhoto(ZumoPhoto photo, boolean useSmallResolution) {
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            manager.cancelDownload(photo, type, TransferRequestType.UI, true);
        }

        @Override
        public void cancelFixedThumbnailForSong(ZumoSong song, boolean useSmallResolution) {
            // A fresh album-art task for the same song and resolution identifies the queued one to
            // SyncManager.
            SyncTask syncTask = ThumbnailHelper.getAlbumArtSyncTask(song, useSmallResolution);
            SyncManager.getInstance().cancel(syncTask, true);
        }

        @Override
        public void cancelFixedThumbnailForVideo(ZumoVideo video, boolean useSmallResolution) {
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            manager.cancelDownload(video, type, TransferRequestType.UI, true);
        }

        @Override
        public void cancelFixedThumbnailForFile(ZumoFile file, boolean useSmallResolution) {
            final ResourceType type = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            final TransferManager manager = TransferManager.getDefaultInstance();
            manager.cancelDownload(file, type, TransferRequestType.UI, true);
        }

        @Override
        public void cancelThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate, int height, int width) {
            // A new task built with the same object, width and height identifies the queued one to
            // SyncManager; the true flag is passed as in the other cancels.
            SyncTask task = new ThumbnailSyncTask(aggregate, width, height);
            SyncManager.getInstance().cancel(task, true);
        }

        @Override
        public void cancelThumbnailForPhoto(ZumoPhoto photo, int height, int width) {
            SyncTask task = new ThumbnailSyncTask(photo, width, height);
            SyncManager.getInstance().cancel(task, true);
        }

        @Override
        public void cancelThumbnailForSong(ZumoSong song, int height, int width) {
            SyncTask task = new ThumbnailSyncTask(song, width, height);
            SyncManager.getInstance().cancel(task, true);
        }

        @Override
        public void cancelThumbnailForVideo(ZumoVideo video, int height, int width) {
            SyncTask task = new ThumbnailSyncTask(video, width, height);
            SyncManager.getInstance().cancel(task, true);
        }

        @Override
        public void cancelThumbnailForFile(ZumoFile file, int height, int width) {
            SyncTask task = new ThumbnailSyncTask(file, width, height);
            SyncManager.getInstance().cancel(task, true);
        }

        @Override
        public List<ZumoTransferItem> getTransferItems(String queueName, boolean includeComplete) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            // The true first argument is fixed; includeComplete decides whether finished transfers
            // are listed.
            return manager.getZumoTransfers(true, includeComplete);
        }

        @Override
        public void cancelTransfer(String queueName, ZumoTransferItem item) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            // Cancels the given item in the named queue.
            manager.cancel(item, true);
        }

        @Override
        public void registerGlobalTransferCallback(String queueName, String keyString, IZumoServiceTransferCallback cb) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            // Registers a queue-wide listener under keyString; the same key is needed to remove it
            // later.
            manager.registerGlobalListener(keyString, cb);
        }

        @Override
        public void removeGlobalTransferCallback(String queueName, String keyString) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            manager.removeGlobalListener(keyString);
        }

        @Override
        public ZumoTransferItem retryTransfer(String queueName, ZumoTransferItem item) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            // Returns the item the manager hands back for the restarted transfer.
            return manager.restartTransfer(item);
        }

        @Override
        public void removeCompletedTransfer(String queueName, ZumoTransferItem item) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            manager.removeCompletedTransfer(item);
        }

        @Override
        public void clearCompletedTransfers(String queueName) {
            final TransferManager manager = TransferManager.getOrCreateQueue(queueName);
            manager.clearCompletedTransfers();
        }

        // SERVER INFO CALLS

        @Override
        public boolean isMusicSyncDoingWork() {
            // These three calls report whether the music, photo or video sync is currently doing
            // work.
            return MusicSyncTask.isDoingWork();
        }

        @Override
        public boolean isPhotoSyncDoingWork() {
            return PhotoSyncTask.isDoingWork();
        }

        @Override
        public boolean isVideoSyncDoingWork() {
            return VideoSyncTask.isDoingWork();
        }

        @Override
        public List<LocalServerStatus> getLocalServerInfo() {
            // Servers marked deleted are left out, so the result can be shorter than the known
            // server list.
            List<LocalServerStatus> statuses = new ArrayList<LocalServerStatus>();
            for (LocalServer server : LocalServer.getLocalServers()) {
                if(!server.getServerInfo().isDeleted()) {
                    statuses.add(server.getServerInfo().asParcelable());
                }
            }
            return statuses;
        }

        @Override
        public List<ZumoSong> getSongsData(int limit, int offset) {
            // A null result from the store is passed on as null rather than an empty list; the
            // photo, video, playlist and album data calls below do the same.
            List<SongInfo> songs = SongInfo.getAllSongs(limit, offset);

            List<ZumoSong> results = null;
            if (songs == null) {
                results = null;
            } else {
                results = new ArrayList<ZumoSong>(songs.size());
                for (SongInfo song : songs) {
                    results.add(song.asZumoSong());
                }
            }
            return results;
        }

        @Override
        public List<ZumoPhoto> getPhotosData(int limit, int offset) {
            List<PhotoInfo> photos = PhotoInfo.getAllPhotos(limit, offset);

            List<ZumoPhoto> results = null;
            if (photos == null) {
                results = null;
            } else {
                results = new ArrayList<ZumoPhoto>(photos.size());
                for (PhotoInfo photo : photos) {
                    results.add(photo.asZumoPhoto());
                }
            }
            return results;
        }

        @Override
        public List<ZumoVideo> getVideosData(int limit, int offset) {
            List<VideoNode> videos = VideoNode.getAllVideos(limit, offset);

            List<ZumoVideo> results = null;
            if (videos == null) {
                results = null;
            } else {
                results = new ArrayList<ZumoVideo>(videos.size());
                for (VideoNode video : videos) {
                    results.add(video.asZumoVideo());
                }
            }
            return results;
        }

        @Override
        public List<ZumoPlaylist> getPlaylistsData(int limit, int offset) {
            List<Playlist> playlists = Playlist.getAllPlaylists(limit, offset);

            List<ZumoPlaylist> results = null;
            if (playlists == null) {
                results = null;
            } else {
                results = new ArrayList<ZumoPlaylist>(playlists.size());
                for (Playlist playlist : playlists) {
                    results.add(playlist.asZumoPlaylist());
                }
            }
            return results;
        }

        @Override
        public List<ZumoPhotoAlbum> getPhotoAlbumsData(int limit, int offset) {
            List<PhotoAlbum> photoAlbums = PhotoAlbum.getAllPhotoAlbums(limit, offset);

            List<ZumoPhotoAlbum> results = null;
            if (photoAlbums == null) {
                results = null;
            } else {
                results = new ArrayList<ZumoPhotoAlbum>(photoAlbums.size());
                for (PhotoAlbum photoAlbum : photoAlbums) {
                    results.add(photoAlbum.asZumoPhotoAlbum());
                }
            }
            return results;
        }
        @Override
        public void refreshConnections() {
            // Enqueues a server-info refresh with no listener, so the caller is not told when it
            // finishes.
            LocalServerInfoSyncTask task = new LocalServerInfoSyncTask();
            task.enqueue();
        }

        @Override
        public void clientStopped(String name) {
            // Binder calls pass false for the unbind flag, so they change the client status and
            // connectivity timer but never the bind count.
            ZumoService.this.clientStopped(name, false);            
        }

        @Override
        public void clientStarted(String name) {
            // Likewise false, so starting a client over the binder does not count as a bind.
            ZumoService.this.clientStarted(name, false);
        }

        @Override
        public UpdateInfo getClientUpdateInfo() {
            // Returns the stored update info from UpdateSettings.
            return UpdateSettings.getUpdateInfo();
        }

        // USER SETTINGS

        @Override
        public void setFileCacheLimit(long limit) {
            // The setting calls below read and write UserSettings directly.
            UserSettings.setFileCacheLimit(limit);
        }

        @Override
        public long getFileCacheLimit() {
            return UserSettings.getFileCacheLimit();
        }

        @Override
        public void setThumbnailCacheLimit(long limit) {
            UserSettings.setThumbnailCacheLimit(limit);
        }

        @Override
        public long getThumbnailCacheLimit() {
            return UserSettings.getThumbnailCacheLimit();
        }

        @Override
        public void setAlbumArtCacheLimit(long limit) {
            UserSettings.setAlbumArtCacheLimit(limit);
        }

        @Override
        public long getAlbumArtCacheLimit() {
            return UserSettings.getAlbumArtCacheLimit();
        }

        @Override
        public void setHighQualityAudio(boolean enabled) {
            UserSettings.setHighQualityAudio(enabled);
        }

        @Override
        public boolean getHighQualityAudio() {
            return UserSettings.highQualityAudio();
        }
        
        @Override
        public void setMusicShouldClearNotificationOnPause(boolean shouldClear) {
            UserSettings.setMusicShouldClearNotificationOnPause(shouldClear);    
        }
        
        @Override
        public boolean getMusicShouldClearNotificationOnPause() {
            return UserSettings.musicShouldClearNotificationOnPause();      
        }       

        // DEBUG OPTIONS
        
        @Override
        public void setShouldForceTranscode(boolean forceTranscode) {
            // The debug toggles below read and write DebugSettings directly.
            DebugSettings.setShouldForceTranscode(forceTranscode);
        }
        
        @Override
        public boolean getShouldForceTranscode() {
            return DebugSettings.shouldForceTranscode();
        }
        
        @Override
        public void setShouldForceRelayProxy(boolean forceRelay) {
            DebugSettings.setShouldForceRelayProxy(forceRelay);
        }
        
        @Override
        public boolean getShouldForceRelayProxy() {
            return DebugSettings.shouldForceRelayProxy();
        }
    };

    /**
     * Creates a task listener for a generic sync task.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @return listener for the task
     */
    private SyncTaskListener getSyncTaskListener(final IZumoServiceCallback delegate) {
        // No delegate means no listener, and the task runs unobserved. RemoteExceptions from a
        // gone client are logged and swallowed so they never fail the task.
        return delegate == null ? null : new SyncTaskListener() {
            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                try {
                    delegate.onTaskDidFinish(wasSuccessful);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onTaskWasCancelled();
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }
        };
    }
    
    /**
     * Creates a task listener for a list task.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @return listener for the task
     */
    private SyncTaskListener getListTaskListener(final IZumoServiceListCallback delegate, final ZumoFile file) {
        // On finish the folder is relisted through the binder's list, so the client receives the
        // current children and the task's success flag together.
        return delegate == null ? null : new SyncTaskListener() {
            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                try {
                    if (file != null) {
                        List<ZumoFile> files = realZumoService.list(file);
                        delegate.onListDidFinish(file, files, wasSuccessful);
                    } else {
                        // Without a file there is nothing to relist, and the client receives nulls
                        // together with the success flag.
                        delegate.onListDidFinish(null, null, wasSuccessful);
                    }
                    
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    // A cancelled refresh is reported with the file so the client can tell which
                    // listing was dropped.
                    if (file != null) {                        
                        delegate.onListWasCancelled(file);
                    } else {
                        delegate.onListWasCancelled(null);
                    }
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

        };
    }   
    
    /**
     * Creates a task listener for the fixed thumbnail call.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @param file file to operate on
     * @param useSmallResolution whether small or large thumbnail is being downloaded
     * @return listener for the task
     */
    private SyncTaskListener getFixedThumbnailTaskListener(final IZumoServiceFixedThumbnailCallback delegate,
            final ZumoIdentifiable file, final boolean useSmallResolution) {
        // The URI sent to the client stays null unless the task succeeded and produced a usable
        // file, so a finish with a null URI means no image.
        return delegate == null ? null : new SyncTaskListener() {
            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                Uri uri = null;
                if (wasSuccessful) {
                    // For a transfer download, the cached file must exist on disk and have the
                    // requested type: THUMBNAIL for small, PREVIEW for large. A PREVIEW result for
                    // a small request gives no URI.
                    if (task instanceof DownloadSyncTask) {
                        final DownloadSyncTask downloadTask = (DownloadSyncTask) task;
                        CachedFile cachedFile = downloadTask.getCachedFile();
                        ResourceType expectedType = useSmallResolution ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
                        if (cachedFile != null && cachedFile.getType() == expectedType) {
                            File file = cachedFile.getCachePath();
                            if (file != null && file.exists()) {
                                uri = Uri.fromFile(file);
                            }
                        }
                    } else if (task instanceof ThumbnailSyncTask) {
                        ArbitraryThumbnail thumb = ((ThumbnailSyncTask) task).getThumbnail();
                        if (thumb != null && thumb.isCached()) {
                            uri = thumb.getThumbUri();
                        }
                    }
                }
                try {
                    // A missing identifiable is reported with a null server id and file id -1.
                    if (file != null) {
                        delegate.onThumbnailDidFinish(file.getServerId(), file.getFileId(), useSmallResolution, uri);
                        
                    } else {
                        delegate.onThumbnailDidFinish(null, -1, useSmallResolution, uri);
                    }
                    
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    if (file != null) {
                        // A cancellation is reported with the same ids and resolution so the
                        // client can match it to its request.
                        delegate.onThumbnailCancelled(file.getServerId(), file.getFileId(), useSmallResolution);
                    } else {
                        delegate.onThumbnailCancelled(null, -1, useSmallResolution);
                    }
                    
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }
        };
    }

    /**
     * Creates a task listener for the thumbnail call.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @param file file to operate on
     * @param height The desired maximum height of the thumbnail.
     * @param width The desired maximum width of the thumbnail.
     * @return listener for the task
     */
    private SyncTaskListener getThumbnailTaskListener(final IZumoServiceThumbnailCallback delegate,
            final ZumoIdentifiable file, final int height, final int width) {
        // Unlike the fixed-size listener, the client's requested height and width are echoed back
        // to identify the request.
        return delegate == null ? null : new SyncTaskListener() {

            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                ArbitraryThumbnail thumb = null;
                // Only a ThumbnailSyncTask can supply a thumbnail; any other task type leaves the
                // URI null.
                if (task instanceof ThumbnailSyncTask) {
                    final ThumbnailSyncTask thumbnailTask = (ThumbnailSyncTask) task;
                    thumb = thumbnailTask.getThumbnail();
                }
                Uri uri = null;
                // A URI is sent only for a successful task with a cached thumbnail; otherwise the
                // finish call carries null.
                if (wasSuccessful && thumb != null && thumb.isCached()) {
                    uri = thumb.getThumbUri();
                }
                try {
                    if (file != null) {
                        delegate.onThumbnailDidFinish(file.getServerId(), file.getFileId(), height, width, uri);
                    } else {                        
                        // No identifiable means a null server id and file id -1, the same
                        // convention as the fixed-thumbnail listener.
                        delegate.onThumbnailDidFinish(null, -1, height, width, uri);
                    }                    
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    if (file != null) {
                        delegate.onThumbnailCancelled(file.getServerId(), file.getFileId(), height, width);    
                    } else {
                        delegate.onThumbnailCancelled(null, -1, height, width);
                    }                    
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }
        };
    }

    /**
     * Reports group downloads keyed by the artist and album filters the request used, for both
     * finish and cancel.
     */
    private SyncTaskListener getDownloadMusicGroupTaskListener(final IZumoServiceDownloadMusicGroupCallback delegate,
            final String artist, final String album) {
        return delegate == null ? null : new SyncTaskListener() {
            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                try {
                    delegate.onDownloadDidFinish(wasSuccessful, artist, album);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(artist, album);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }
        };
    }

    /**
     * Reports playlist downloads keyed by server id and playlist id.
     */
    private SyncTaskListener getDownloadPlaylistTaskListener(final IZumoServiceDownloadPlaylistCallback delegate,
            final String serverId, final long playlistId) {
        return delegate == null ? null : new SyncTaskListener() {
            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                try {
                    delegate.onDownloadDidFinish(wasSuccessful, serverId, playlistId);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(serverId, playlistId);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }
        };
    }

    /**
     * Creates a task listener for the download call.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @return listener for the task
     */
    private SyncTaskListener getDownloadTaskListener(final IZumoServiceDownloadCallback delegate,
            final String serverId, final long fileId) {
        // Only DownloadSyncTask results are reported; a finish from any other task type sends
        // nothing to the client.
        return delegate == null ? null : new SyncTaskListener() {
            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                if (task instanceof DownloadSyncTask) {
                    final DownloadSyncTask downloadTask = (DownloadSyncTask) task;
                    Uri uri = null;
                    // A failed download is reported with a null URI, so the client treats a null
                    // URI as failure.
                    if (wasSuccessful) {
                        uri = downloadTask.getDownloadUri();
                    }
                    try {
                        delegate.onDownloadDidFinish(serverId, fileId, uri);
                    } catch (RemoteException re) {
                        Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                    }
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(serverId, fileId);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }
        };
    }

    /**
     * Creates a task listener for the download progress call.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @return listener for the task
     */
    private SyncTaskListener getDownloadProgressTaskListener(final IZumoServiceDownloadProgressCallback delegate,
            final String serverId, final long fileId) {
        // TransferListener adds progress and will-begin events to the plain finish and cancel
        // callbacks.
        return delegate == null ? null : new TransferListener() {

            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                if (task instanceof DownloadSyncTask) {
                    final DownloadSyncTask downloadTask = (DownloadSyncTask) task;
                    Uri uri = null;
                    if (wasSuccessful) {
                        uri = downloadTask.getDownloadUri();
                    }
                    try {
                        delegate.onDownloadDidFinish(serverId, fileId, uri);
                    } catch (RemoteException re) {
                        Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                    }
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(serverId, fileId);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            // Progress is forwarded as the current and total byte counts received from the task,
            // along with the file ids.
            @Override
            public void onTransferUpdated(TransferSyncTask task, long currentBytes, long totalBytes) {

                try {
                    delegate.onDownloadProgress(serverId, fileId, currentBytes, totalBytes);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            // Fires before the transfer starts, so the client can show the item as active before
            // any bytes arrive.
            @Override
            public void onTransferWillBegin(TransferSyncTask task) {
                try {
                    delegate.onDownloadWillBegin(serverId, fileId);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for task: " + task, re);
                }
            }
        };
    }

    /**
     * Creates a task listener for the upload call.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @return listener for the task
     */
    private SyncTaskListener getUploadTaskListener(final IZumoServiceUploadCallback delegate,
            final ZumoFile destinationFolder, final String localPath) {
        // The finished task is assumed to be an UploadSyncTask, and its result is passed with the
        // local path that identifies the upload.
        return delegate == null ? null : new SyncTaskListener() {
            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {

                try {
                    UploadSyncTask upTask = (UploadSyncTask) task;
                    delegate.onUploadDidFinish(localPath, upTask.getResult());
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onUploadWasCancelled(localPath);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }
        };
    }    
    
    /**
     * Creates a task listener for the upload progress call.
     * 
     * @param delegate callback to notify on task completion / cancellation
     * @return listener for the task
     */
    private SyncTaskListener getUploadProgressTaskListener(final IZumoServiceUploadProgressCallback delegate,
            final ZumoFile destinationFolder, final String localPath) {
        // Progress variant of the upload listener, keyed by local path like the plain one.
        return delegate == null ? null : new TransferListener() {

            @Override
            public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {

                try {
                    UploadSyncTask upTask = (UploadSyncTask) task;
                    delegate.onUploadDidFinish(localPath, upTask.getResult());
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onUploadWasCancelled(localPath);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTransferUpdated(TransferSyncTask task, long currentBytes, long totalBytes) {

                try {
                    // Byte counts are passed through as the transfer task reports them.
                    delegate.onUploadProgress(localPath, currentBytes, totalBytes);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, re);
                }
            }

            @Override
            public void onTransferWillBegin(TransferSyncTask task) {
                try {
                    delegate.onUploadWillBegin(localPath);
                } catch (RemoteException re) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for task: " + task, re);
                }
            }
        };
    }    
    
    /**
     * Tells Zumo Service that a internal component of Zumo Droid is connected and should keep it running.
     * 
     * @param name the name of the client.
     * @param fromBind flag, if this notification came from calling bind on the service.
     */
    public void clientStarted(String name, boolean fromBind) {
        // Registers a named client as running and makes sure connectivity is up. The status is
        // read and written in one locked step, so a name already running does not count as a
        // second bind.
        Log.i(TAG, "Client started called: " + name + ", IncludeBind=" + fromBind);

        final boolean oldStatus;
        synchronized (this) {
            final Boolean tmp = clientStatus.get(name);
            oldStatus = tmp == null ? false : tmp;
            clientStatus.put(name, true);         
        }

        // Only a transition from stopped to running with fromBind set raises the bind count; the
        // music delegate calls this on every playback start, and only the first increments it
        // until clientStopped runs.
        if (!oldStatus && fromBind) {
            itemBound();
        }

        final boolean requestConnect;
        synchronized (this) {
            // A pending delayed stop is cancelled, interrupting it if it has begun, because a
            // client is running again.
            if (stopConnectivityFuture != null) {
                stopConnectivityFuture.cancel(true);
                stopConnectivityFuture = null;
            }
            requestConnect = !connectivityStarted;
        }

        // Connectivity starts only when not yet started and a user is signed in; an unsigned
        // client is recorded but causes no network setup.
        if (requestConnect) {
            if (AuthenticationManager.getInstance().isAuthenticated()) {
                startConnectivity();
            }
        }
    }

    /**
     * Starts up connectivity to server.
     */
    private synchronized void startConnectivity() {
        // Starts push handling, requests a server-info check if one is due, watches connectivity
        // changes, holds the device awake and registers background sync, then records that
        // connectivity is up.
        Log.i(TAG, "Starting connectivity");
        PushHandler.getHandler().startupAsync();
        LocalServerInfoSyncTask.enqueueIfNecessary();
        // This receiver is registered only here, which is why shutdown and the delayed stop
        // unregister it inside a try block.
        registerReceiver(connectionChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        acquireDeviceLocks();
        SyncManager.getInstance().registerBackgroundOps();
        connectivityStarted = true;
    }

    /**
     * Tells Zumo Service that an internal component of Zumo Droid is no longer connected.
     * 
     * @param name the name of the client.
     * @param fromUnbind flag, if this notification came from calling unbind on the service.
     */
    public void clientStopped(String name, boolean fromUnbind) {
        // Marks the named client stopped and, when no client is left running, restarts the 30 s
        // stop timer. Two stops at 0 s and 10 s stop connectivity at 40 s unless a client starts
        // first.
        synchronized (this) {
            Log.i(TAG, "Client stopped called: " + name + ", IncludeUnbind=" + fromUnbind);
            final Boolean tmp = clientStatus.get(name);
            final boolean oldStatus = tmp == null ? false : tmp;
            clientStatus.put(name, false);
            if (!isClientConnected()) {
                synchronized (this) {
                    // Any earlier pending stop is cancelled before scheduling the new one, so only
                    // one delayed stop is pending at a time.
                    if (stopConnectivityFuture != null) {
                        stopConnectivityFuture.cancel(true);                        
                    }                    
                    stopConnectivityFuture = RunnableManager.getInstance().scheduleOneTimeTask(stopConnectivityRunnable,
                            STOP_CONNECTIVITY_TIMEOUT_MS);
                }
            }
            
            // The bind count drops only if this name had been running and fromUnbind is set,
            // mirroring the increment in clientStarted.
            if (oldStatus && fromUnbind) {
                itemUnbound();
            }
        }        
    }

    /**
     * Delayed teardown of what startConnectivity set up, scheduled by clientStopped.
     */
    private SafeRunnable stopConnectivityRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            // Rechecked under the lock when the delay ends, because a client may have started or
            // connectivity may already be down. The teardown runs inside the lock as well, so a
            // concurrent clientStarted waits for it, then sees false and starts connectivity again.
            synchronized(ZumoService.this) {
                if (!connectivityStarted || isClientConnected()) {
                    // if not connected or a client connected skip
                    return;
                }
                
                // The flag is cleared before teardown, so a clientStarted waiting for the lock
                // afterwards sees connectivity as stopped and starts it again.
                connectivityStarted = false;

                Log.i(TAG, "Stopping connectivity after delay");

                PushHandler.getHandler().shutdown();
                releaseDeviceLocks();

                // The receiver may already be unregistered by shutdown, and Android then throws
                // IllegalArgumentException, which is ignored here.
                try {
                    unregisterReceiver(connectionChangedReceiver);
                } catch (IllegalArgumentException iae) {
                    // If this fails, not much we can do about it.
                }

                SyncManager.getInstance().unregisterBackgroundOps();
                // Resetting the last-checked time makes the next startConnectivity query server
                // info again.
                LocalServerInfoSyncTask.resetLastChecked();
                stopConnectivityFuture = null;
            }
        }
    };

    /**
     * If any internal clients of the Zumo Service are currently connected.
     * 
     * @return True if at least one internal client is connected.
     */
    public synchronized boolean isClientConnected() {
        // True as soon as any client is marked running; an empty map or all-false values give
        // false. It synchronizes on the service, which is re-entrant from clientStopped.
        boolean connected = false;
        for (Boolean val : clientStatus.values()) {
            if (val) {
                connected = true;
                break;
            }
        }

        return connected;
    }

    /**
     * Every bind increments the count, cancelling any pending shutdown, and receives the same
     * binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Item bound, " + intent);
        itemBound();
        return realZumoService;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "Item re-bound, " + intent);
        // Rebinds count like first binds, keeping the count balanced with onUnbind.
        itemBound();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Item unbound, " + intent);
        itemUnbound();
        // Returning true asks Android to call onRebind rather than onBind when clients bind again
        // later.
        return true;
    }

    /**
     * A new bind cancels any pending self-stop; false lets a stop that has already begun run to
     * its end, where it rechecks the count.
     */
    private synchronized void itemBound() {
        boundItems++;
        if (shutdownTask != null) {
            shutdownTask.cancel(false);
            shutdownTask = null;
        }
    }

    private synchronized void itemUnbound() {
        // The count never goes below zero even if unbinds outnumber binds.
        if (boundItems > 0) {
            boundItems--;
        }

        // When the last bind goes away, a stop is scheduled 60 s later and skipped if something
        // has bound again by then.
        if (boundItems == 0) {
            Log.d(TAG, "Setting up shutdown task");
            shutdownTask = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                @Override
                public void safeRun() {
                    if (boundItems == 0) {
                        Log.d(TAG, "Shutting down");
                        stopSelf();
                    }
                }
            }, SHUTDOWN_TIMEOUT_MS);
        }
    }
    
    private void sendServiceStatusBroadcast(boolean serviceStarted) {
        // Tells other components whether the service is up by sending a broadcast with the started
        // flag as an extra.
        Intent broadcastIntent = new Intent(ZumoDroid.getInstance().getServiceStatusChangedNotification());
        broadcastIntent.putExtra("com.elrador.droid.status.serviceStarted", serviceStarted);
        ZumoDroid.getInstance().sendBroadcast(broadcastIntent);
    }    

    /**
     * Builds all per-run state; onCreate runs it, and signout runs it again after shutdown.
     */
    public void startup() {
        // DNS results are cached for 60 s and failed lookups for 2 s, set as both security and
        // system properties.
        Security.setProperty("networkaddress.cache.ttl", "60");
        Security.setProperty("networkaddress.cache.negative.ttl", "2");

        System.setProperty("networkaddress.cache.ttl", "60");
        System.setProperty("networkaddress.cache.negative.ttl", "2");

        // Settings are loaded before the httpz scheme and other components are configured.
        InitializationManager.initializeSettings(getApplicationContext());

        setupHttpzConnection();
        // A fresh map forgets all earlier client registrations, and connectivity is marked down so
        // the next client start brings it up.
        clientStatus = new HashMap<String, Boolean>();
        connectivityStarted = false;
        // The wake lock is not reference counted, so a single release undoes any number of
        // acquires and release pairs with acquire across start and stop cycles.
        powerWakeLock = ZumoDroid.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, POWER_WAKE_LOCK_TAG);
        powerWakeLock.setReferenceCounted(false);

        // When wifi is off no wifi lock exists yet; wifiChangedReceiver creates one when wifi is
        // enabled.
        if (ZumoDroid.isWifiEnabled()) {
            wifiLock = ZumoDroid.getWifiManager().createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
            wifiLock.setReferenceCounted(false);
        }

        registerReceiver(wifiChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(phoneStateChangedReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // One receiver is registered three times for Bluetooth and headset events, and the single
        // unregisterReceiver in shutdown removes all three registrations.
        registerReceiver(audioDeviceDisconnectionReceiver,
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(audioDeviceDisconnectionReceiver,
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        registerReceiver(audioDeviceDisconnectionReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(serverStatusReceiver, new IntentFilter(ZumoDroid.getInstance()
                .getOnlineStatusChangedNotification()));
        // The three notification button actions share one receiver, which tells them apart by
        // action.
        registerReceiver(musicControlsReceiver, new IntentFilter("com.elrador.droid.action.ACTION_PLAY_PAUSE"));
        registerReceiver(musicControlsReceiver, new IntentFilter("com.elrador.droid.action.ACTION_PREV"));
        registerReceiver(musicControlsReceiver, new IntentFilter("com.elrador.droid.action.ACTION_NEXT"));                

        // Remote media store syncing is hooked up only when ZumoDroid asks for it; shutdown checks
        // the same condition before unregistering.
        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            // register receivers for remote media store syncing
            SyncRmsAdapter.getInstance().registerSyncStatusReceiver(this);
        }

        final Intent i = new Intent("com.elrador.droid.activities.PlaySongs");
        // Watch out for launching another instance
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This pending intent becomes the default tap target of playback notifications until a
        // client replaces it.
        final PendingIntent pending = PendingIntent.getActivity(ZumoDroid.getInstance(), 0, i, 0);

        musicDelegate.setPendingIntent(pending);
        // The player is given the delegate so its events reach notifications and the client
        // callback.
        MusicPlayerManager.getInstance().setDelegate(musicDelegate);

        // Transfer queues restart on every startup, whether or not a user is signed in.
        TransferManager.startAll();

        if (!AuthenticationManager.getInstance().isAuthenticated()) {
            // Without a signed-in user at launch, all stored data is deleted in the background.
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                @Override
                public void safeRun() {
                    Log.i(TAG, "Deleting all storage since we weren't authenticated at service launch");
                    InitializationManager.deleteAllStorage();
                }
            });
        } else {
            // With a saved sign-in, the database is opened and the credentials are checked again
            // in the background.
            InitializationManager.initializeDBComponents(getApplicationContext());
            SyncTaskListener listener = new SyncTaskListener() {

                @Override
                public void onTaskWasCancelled(SyncTask task) {
                }

                @Override
                public void onTaskDidFinish(SyncTask task, boolean wasSuccessful) {
                    // If that check fails, a full signout runs, which clears the account and
                    // rebuilds the service state; if the binder call throws, the manager is signed
                    // out directly.
                    if (!wasSuccessful) {
                        try {
                            realZumoService.signout();
                        } catch (RemoteException ex) {
                            Log.e(ZumoService.TAG, "Failed to signout nicely...");
                            AuthenticationManager.getInstance().signout();
                        }
                    }
                }
            };
            final AuthenticationSyncTask task = new AuthenticationSyncTask(listener);
            task.enqueue();
        }
        sendServiceStatusBroadcast(true);
        // The local HTTP server is given this service as context last, after the status broadcast.
        HTTPServer.getInstance().init(this);
    }

    /**
     * Undoes startup: unregisters receivers, releases locks, stops the player and HTTP server, and
     * closes the database.
     */
    public void shutdown() {
        unregisterReceiver(wifiChangedReceiver);
        unregisterReceiver(phoneStateChangedReceiver);
        unregisterReceiver(audioDeviceDisconnectionReceiver);

        // The connectivity receiver exists only while connectivity is started, so unregistering it
        // may throw and is ignored.
        try {
            unregisterReceiver(connectionChangedReceiver);
        } catch (IllegalArgumentException iae) {
            // If this fails, not much we can do about it.
        }

        unregisterReceiver(serverStatusReceiver);
        unregisterReceiver(musicControlsReceiver);
        // Releasing the non-counted locks drops them even if several acquires happened.
        releaseDeviceLocks();
        MusicPlayerManager.shutdown();
        // Clearing the callback and intent stops player events from reaching a stale client after
        // shutdown.
        musicDelegate.setCallbacks(null);
        musicDelegate.setPendingIntent(null);
        HTTPServer.getInstance().shutdown();
        InitializationManager.destroyDBComponents(true);
        sendServiceStatusBroadcast(false);
        if (ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            SyncRmsAdapter.getInstance().unregisterSyncStatusReceiver(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ZumoService created.");

        // May pause for a debugger, according to DebugSettings, before any setup runs.
        DebugSettings.potentiallyWaitForDebugger();
        startup();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ZumoService to be destroyed.");

        // Shutdown runs before super.onDestroy, while the context can still unregister receivers.
        shutdown();
        Log.d(TAG, "ZumoService destroyed.");
        super.onDestroy();
    }

    /**
     * Acquires the power and wifi (if enabled) locks.
     */
    private void acquireDeviceLocks() {
        // The power lock is always acquired; the wifi lock is handled under WifiLock.class because
        // wifiChangedReceiver can replace or null it at the same time.
        powerWakeLock.acquire();
        synchronized (WifiLock.class) {
            if (wifiLock != null) {
                wifiLock.acquire();        
            }            
        }
    }

    /**
     * Releases the power and wifi (if enabled) locks.
     */
    private void releaseDeviceLocks() {
        // Release mirrors acquire under the same class lock; a null wifi lock is skipped.
        powerWakeLock.release();
        synchronized (WifiLock.class) {
            if (wifiLock != null) {
                wifiLock.release();        
            }            
        }
    }

    /**
     * Configures the httpz scheme so that hosts are resolved to the known local servers.
     */
    private void setupHttpzConnection() {
        // Any setup error is logged and the service runs on without the httpz scheme.
        try {
            ServerAPI.getInstance().configureHttpzScheme(this, new ServerAPI.HttpzSchemeDelegate() {
                @Override
                public Set<String> getServerIdsForHost(String host) {
                    Set<String> serverIds = null;

                    if (host != null) {
                        serverIds = new HashSet<String>();

                        final Collection<LocalServer> servers = LocalServer.getLocalServers();
                        for (LocalServer server : servers) {
                            // LAN and WAN entries are merged into a set so duplicates are tested
                            // once; null lists are skipped.
                            Set<ConnectionInfo> hosts = new HashSet<ConnectionInfo>();
                            final List<ConnectionInfo> lanHosts = server.getServerInfo().getLanHosts();
                            final List<ConnectionInfo> wanHosts = server.getServerInfo().getWanHosts();

                            if (lanHosts != null) {
                                hosts.addAll(lanHosts);
                            }

                            if (wanHosts != null) {
                                hosts.addAll(wanHosts);
                            }

                            for (ConnectionInfo connection : hosts) {
                                if (host.equalsIgnoreCase(connection.getHost())) {
                                    serverIds.add(server.getServerInfo().getServerId());
                                    // One match is enough to add a server, so the scan moves on to
                                    // the next server.
                                    break;
                                }
                            }
                        }
                    }

                    return serverIds;
                }

                @Override
                public ConnectionInfo getLocalServerConnectionInfo(String serverId) {
                    // An unknown server id yields null rather than a connection.
                    LocalServer server = LocalServer.getByServerId(serverId);

                    return server != null ? server.getServerInfo().getOptimalConnection() : null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup httpz", e);
        }
    }

    /**
     * Forwards playback related Zumo events to client. Also handles creating notification for playback that will launch
     * list of currently playing songs.
     */
    private class ZumoServicePlayerDelegate implements MusicPlayerDelegate {      

        /**
         * Timeout in milliseconds after which music is stopped once the notification was cleared.
         */
        private static final int PAUSE_TIMEOUT_MILLIS = 10 * 60 * 1000; // 10 minutes

        /**
         * Callback for plugin over aidl to receive events.
         */
        private IZumoServicePlayerCallback callback;
        /**
         * The intent that will be used when launching the activity.
         */
        private PendingIntent notificationIntent;
        /**
         * Notification to display relating to playback if any.
         */
        private Notification playbackNotification;

        /**
         * Handler will get called if playing passes timeout and should invoke stopMusic
         */
        private final Handler pauseTimeoutHandler = new Handler() {
            // Runs when the pause timer posted by clearSongNotification expires, about 600000 ms
            // later, and stops playback; any error is logged.
            @Override
            public void handleMessage(Message msg) {
                try {
                    realZumoService.stopMusic();
                } catch (RemoteException ex) {
                    Log.e(TAG, "Error invoking stopMusic on pause timeout.");
                } catch (Exception ex) {
                    Log.e(TAG, "Serious error invoking stopMusic() on pause timeout.");
                }
            }
        };

        /**
         * Sets the intent that will be used when launching the activity.
         *
         * @param intent
         */
        public void setPendingIntent(PendingIntent intent) {
            // Replaces the tap target used for notifications built from now on.
            notificationIntent = intent;
        }

        /**
         * Sets the callbacks that should be called on playback events.
         *
         * @param callback the callbacks
         */
        public void setCallbacks(IZumoServicePlayerCallback callback) {
            // A null callback turns off event forwarding; each event method checks for null.
            this.callback = callback;
        }

        /**
         * Creates a notification to display on playing songs.
         *
         * @param song the song being played.
         * @param status the current playback status.
         * @return
         */
        private synchronized Notification createSongNotification(SongInfo song, String status) {
            // Tablets get the custom view with controls, which ignores the status text; other
            // devices get the standard layout with that status.
            return DeviceUtils.isTablet() ? createTabletSongNotification(song) : createSmartPhoneSongNotification(song, status);
        }

        /**
         * Creates a notification to display on playing songs.
         *
         * @param song the song being played.
         * @param status the current playback status.
         * @return
         */
        private synchronized Notification createSmartPhoneSongNotification(SongInfo song, String status) {
            // Missing titles fall back to the unknown-song string. For status S, title T and
            // artist A the ticker reads "S :: T", the content text reads "A - T", and the title
            // reads "app name :: S".
            final String unknownString = getResources().getString(R.string.unknown_song);
            String title = unknownString;
            if (song != null && !StringUtils.isEmpty(song.getTitle())) {
                title = song.getTitle();
            }

            final String tickerText = song == null ? status : String.format("%s :: %s", status, title);
            final String contentTitle = String.format("%s :: %s", ZumoDroid.getInstance().getAppName(), status);

            // The notification object is reused between updates and only the ticker changes; after
            // a reset a new object is created with a fresh timestamp.
            if (playbackNotification == null) {
                playbackNotification = new Notification(ZumoDroid.getInstance().getMusicNotificationIcon(),
                        tickerText, System.currentTimeMillis());
            } else {
                playbackNotification.tickerText = tickerText;
            }

            String contentText = null;
            // With no song the content text stays null, and the ticker shows only the status.
            if (song != null) {
                if (StringUtils.isEmpty(song.getArtist())) {
                    contentText = title;
                } else {
                    contentText = String.format("%s - %s", song.getArtist(), title);
                }
            }

            playbackNotification.setLatestEventInfo(ZumoService.this, contentTitle, contentText, notificationIntent);
            // The ongoing flag keeps the user from swiping the notification away while it is
            // shown.
            playbackNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            return playbackNotification;
        }

        /**
         * Creates Tablet Layout Notification
         * @param song
         * @return
         */
        private synchronized Notification createTabletSongNotification(SongInfo song) {
            // Defaults to the unknown artist and song strings until real values are found.
            String artist = getResources().getString(R.string.unknown_artist);
            String title = getResources().getString(R.string.unknown_song);

            if (playbackNotification == null) {
                playbackNotification = new Notification();
            }

            // Get Album Art Information
            ZumoSong s = null;
            // A null song passes a null parcelable to the thumbnail lookup.
            if (song != null) {
                s = song.asZumoSong();
            }

            List<Uri> images = null;
            // A failed thumbnail lookup leaves the list null, which falls back to the default
            // music icon.
            try {
                images = realZumoService.getExistingThumbnailsForSong(s);
            } catch (RemoteException e) {}

            playbackNotification.icon = ZumoDroid.getInstance().getMusicNotificationIcon();
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_player);

            if (images != null && images.size() > 0) {
                // The first existing thumbnail is shown as album art.
                contentView.setImageViewUri(R.id.albumArt, images.get(0));
            } else {
                contentView.setImageViewResource(R.id.albumArt, R.drawable.ic_thumbnail_music);
            }
            try {
                // The button shows pause while playing and play while paused, based on the current
                // player state.
                if (!realZumoService.isMusicPaused()) {
                    contentView.setImageViewResource(R.id.pause, android.R.drawable.ic_media_pause);
                } else {
                    contentView.setImageViewResource(R.id.pause, android.R.drawable.ic_media_play);
                }
                contentView.setImageViewResource(R.id.next, android.R.drawable.ic_media_next);
                contentView.setImageViewResource(R.id.prev, android.R.drawable.ic_media_previous);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Get All Track Information Here
            if (song != null) {
                // Empty or missing artist and title values keep the unknown defaults.
                if (!(null == song.getArtist() || song.getArtist().length() == 0)) {
                    artist = song.getArtist();
                }
                if (!(null == song.getTitle() || song.getTitle().length() == 0)) {
                    title = song.getTitle();
                }
            }

            // Set Notification Strings
            contentView.setTextViewText(R.id.trackName, title);
            contentView.setTextViewText(R.id.artistName, artist);

            // Each button sends a broadcast handled by musicControlsReceiver; all use request code
            // 0 but different actions, so the three pending intents stay distinct.
            contentView.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(ZumoService.this, 0, new Intent("com.elrador.droid.action.ACTION_NEXT"), 0));
            contentView.setOnClickPendingIntent(R.id.prev, PendingIntent.getBroadcast(ZumoService.this, 0, new Intent("com.elrador.droid.action.ACTION_PREV"), 0));
            contentView.setOnClickPendingIntent(R.id.pause, PendingIntent.getBroadcast(ZumoService.this, 0, new Intent("com.elrador.droid.action.ACTION_PLAY_PAUSE"), 0));
            playbackNotification.contentView = contentView;
            // The tap target is the intent set through setPendingIntent, as in the phone layout.
            playbackNotification.contentIntent = notificationIntent;
            playbackNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            return playbackNotification;
        }

        /**
         * Resets the notification for a song being played.
         */
        private synchronized void resetSongNotification() {
            // Dropping the cached notification makes the next build start from a new object.
            playbackNotification = null;
        }

        /**
         * Clears the notification for a song being played.
         */
        private synchronized void clearSongNotification() {
            // Id 1 is the same id used by startForeground and notify, so this removes the playback
            // notification.
            ZumoDroid.getNotificationManager().cancel(1);
            resetSongNotification();
            stopForeground(true);
            // Reports the player client stopped with the unbind flag set, undoing the count raised
            // at playback start and starting the 30 s connectivity timer when no other client
            // runs.
            clientStopped(MusicPlayerManager.class.getName(), true);
            // Arms the 10-minute auto-stop. Pause-with-clear and stop remove it again at once, so
            // only the binder's clearSongNotification call leaves it armed.
            pauseTimeoutHandler.sendEmptyMessageDelayed(0, PAUSE_TIMEOUT_MILLIS);
        }

        /**
         * Sends song selected event to attached callbacks.
         */
        @Override
        public void onSongSelected(SongInfo song) {
            // Selecting a song cancels a pending auto-stop before the client is told.
            pauseTimeoutHandler.removeMessages(0);
            try {
                if (callback != null) {
                    callback.onSongSelected(song.asZumoSong());
                }
            } catch (RemoteException re) {
                Log.e(TAG, "Error sending song selected notification, Song=" + song, re);
            }
        }

        /**
         * Sends playback started event to attached callbacks.
         */
        @Override
        public void onPlaybackStarted(SongInfo song) {
            // Going foreground with id 1 and registering the player as a bound client keeps
            // connectivity up and stops the service from shutting itself down during playback.
            startForeground(1, createSongNotification(song, getResources().getString(R.string.now_playing)));
            clientStarted(MusicPlayerManager.class.getName(), true);
            pauseTimeoutHandler.removeMessages(0);
            try {
                if (callback != null) {
                    callback.onPlaybackStarted(song.asZumoSong());
                }

            } catch (RemoteException re) {
                Log.e(TAG, "Error sending playback started notification, Song=" + song, re);
            }
        }

        /**
         * Sends playback pause event to attached callbacks.
         */
        @Override
        public void onPlaybackPaused(SongInfo song) {
            // With the clear-on-pause setting, the notification is cleared and the timer just
            // armed is removed; otherwise the notification with id 1 is updated to the paused
            // status.
            if(UserSettings.musicShouldClearNotificationOnPause()) {
                clearSongNotification();
                pauseTimeoutHandler.removeMessages(0);
            } else {
                ZumoDroid.getNotificationManager().notify(1,
                        createSongNotification(song, getResources().getString(R.string.now_paused)));
            }
            try {
                if (callback != null) {
                    callback.onPlaybackPaused(song.asZumoSong());
                }
            } catch (RemoteException re) {
                Log.e(TAG, "Error sending playback paused notification, Song=" + song, re);
            }
        }

        /**
         * Sends playback stopped event to attached callbacks.
         */
        @Override
        public void onPlaybackStopped(boolean playerReset) {
            // Stopping always clears the notification and cancels the auto-stop it would arm.
            clearSongNotification();
            pauseTimeoutHandler.removeMessages(0);
            try {
                if (callback != null) {
                    callback.onPlaybackStopped(playerReset);
                }
            } catch (RemoteException re) {
                Log.e(TAG, "Error sending playback stopped notification", re);
            }

        }

        /**
         * Sends playback error event to attached callbacks.
         */
        @Override
        public void onPlaybackError(SongInfo song, MusicPlayerError error, int extra, int specificCode) {
            // A null error is reported as UNKNOWN_ERROR, and the enum's ordinal is what the client
            // receives, so the enum order is what clients decode.
            if (error == null) {
                error = MusicPlayerError.UNKNOWN_ERROR;
            }
            try {
                if (callback != null) {
                    ZumoSong tmp = null;
                    if (song != null) {
                        tmp = song.asZumoSong();
                    }

                    callback.onPlaybackError(tmp, error.ordinal(), extra, specificCode);
                }
            } catch (Exception re) {
                // Any exception, not only RemoteException, is logged so a bad conversion never
                // escapes the player.
                Log.e(TAG, "Error sending playback error notification, Song=" + song + ", Type=" + error, re);
            }
        }
    }

    /**
     * Used to determine when the device changes between wireless states.
     */
    private final BroadcastReceiver wifiChangedReceiver = new BroadcastReceiver() {
        // Keeps the wifi lock in step with the wifi state under WifiLock.class.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received wifi intent: " + intent);

            final WifiManager wifi = ZumoDroid.getWifiManager();
            synchronized (WifiLock.class) {
                switch (wifi.getWifiState()) {
                    // When wifi is disabled the lock is released and set to null, so lock calls
                    // skip it.
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (wifiLock != null) {
                            wifiLock.release();    
                            wifiLock = null;
                        }
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        // Recreate wifi lock
                        if (wifiLock != null) {
                            wifiLock.release();    
                            wifiLock = null;
                        }
                        // When wifi is enabled any old lock is released and a new one is created
                        // unheld; it is acquired on the next acquireDeviceLocks call.
                        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
                        wifiLock.setReferenceCounted(false);
                        break;
                    default:
                        break;
                }    
            }           
        }
    };

    /**
     * Used to determine when the device changes between connection states.
     */
    private final BroadcastReceiver connectionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received connectivity changed intent: " + intent);
            // Network changes are ignored while nobody is signed in.
            if(AuthenticationManager.getInstance().isAuthenticated()) {
                final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                
                // A change of network clears the last-checked time, so the following
                // enqueueIfNecessary queries server info again.
                if (networkInfo != null && !networkInfo.equals(lastNetworkInfo)) {
                    Log.i(TAG, "Network changed from last, will refresh server info");
                    LocalServerInfoSyncTask.resetLastChecked();
                }
    
                // Losing the connection marks every server for first discovery, flags the best
                // connection of online servers as not connectable, and broadcasts the status
                // change, which also reaches serverStatusReceiver.
                if (networkInfo == null || !networkInfo.isConnected()) {
                    // connection was lost or disconnected, mark servers stale and enqueue status check task
                    final Collection<LocalServer> servers = LocalServer.getLocalServers();
                    for (LocalServer server : servers) {
                        final LocalServerInfo lsi = server.getServerInfo();
                        lsi.setFirstDiscovery(true);
                        if (lsi.isOnline()) {
                           lsi.getOptimalConnection().setConnectable(false);
                        }
                    }
    
                    Intent tmp = new Intent(ZumoDroid.getInstance().getOnlineStatusChangedNotification());
                    ZumoDroid.getInstance().sendBroadcast(tmp);
    
                    // Any queued validation task is cancelled by an equal new instance before a
                    // fresh one is enqueued, so only one check stays pending.
                    SyncManager.getInstance().cancel(new LocalServerConnectionValidationTask(), true);
                    final LocalServerConnectionValidationTask localServerConnectionValidationTask = new LocalServerConnectionValidationTask();
                    localServerConnectionValidationTask.enqueue();
                } else {
                    Log.i(TAG, "Request LocalServerInfoSyncTask because of connectivity change");
                    LocalServerInfoSyncTask.enqueueIfNecessary();
                }   
                // Stored only while signed in, for comparison with the next event.
                lastNetworkInfo = networkInfo;
            }            
        }
    };
    
    private final BroadcastReceiver serverStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Server online status changed, drop the player's cached state
            MusicPlayerManager.getInstance().invalidateCache();
        }
    };

    /**
     * Used to determine when the phone is performing a telephony action.
     * 
     */
    private final BroadcastReceiver phoneStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received phone state changed intent: " + intent);

            TelephonyManager telephonyManager = ZumoDroid.getTelephonyManager();
            // Both ringing and an active call pause playback; the idle state does nothing and
            // nothing resumes playback afterwards.
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                try {
                    // just pause
                    realZumoService.pauseMusic();
                } catch (RemoteException ex) {
                    Log.e(TAG, "Error invoking pauseMusic() after incoming call detected.");
                } catch (Exception ex) {
                    Log.e(TAG, "Serious error invoking pauseMusic() after incoming call detected.");
                }
            }
        }
    };

    /**
     * Used to determine when the audio device is disconnected.
     * 
     */
    private final BroadcastReceiver audioDeviceDisconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received audio device disconnected intent: " + intent);

            // Pauses on a Bluetooth disconnect or disconnect request, or on a headset event whose
            // state is 0, meaning unplugged; a missing state extra also reads as 0.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())
                    || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())
                    || (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                            && intent.getIntExtra("state", 0)==0)) {
                try {
                    // Pauses only when the player is active, so these events are ignored when
                    // nothing is loaded.
                    if (realZumoService.isMusicPlayerActive()) {
                        // just pause
                        realZumoService.pauseMusic();
                    }
                } catch (RemoteException ex) {
                    Log.e(TAG, "Error invoking pauseMusic() after audio device disconnected.");
                } catch (Exception ex) {
                    Log.e(TAG, "Serious error invoking pauseMusic() after audio device disconnected.");
                }
            }
        }
    };

    private final BroadcastReceiver musicControlsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null) {
                    // Play-pause toggles on the current playing state; previous and next go
                    // through the binder so tablets rebuild the notification.
                    if (intent.getAction().equals("com.elrador.droid.action.ACTION_PLAY_PAUSE")) {
                        if (realZumoService.isMusicPlaying()) {
                            realZumoService.pauseMusic();
                        } else {
                            realZumoService.playMusic();
                        }
                    } else if (intent.getAction().equals("com.elrador.droid.action.ACTION_PREV")) {
                        realZumoService.playPreviousSong();
                    } else if (intent.getAction().equals("com.elrador.droid.action.ACTION_NEXT")) {
                        realZumoService.playNextSong();
                    }
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    };
}
