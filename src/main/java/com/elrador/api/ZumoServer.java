package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.configuration.BrandSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Core entry point into the CAST API
 * <p/>
 * Typical workflow:
 * - initialize the CAST API by setting the ApiContext:
 * <code>ApiContext.init(this)</code>
 * <p /> - retrieve a ZumoServer object, using the ZumoServerManager:
 * 
 * <pre>
 * <code>
 * UserCredentials userCreds = new UserCredentials(username,password); 
 * ZumoServerManager manager = ZumoServerManager.getInstance(userCreds);
 * ZumoServer zumoCast = null; 
 * for (ZumoServer server: manager.getServerList()) { 
 *    if (server.isOnline()){ zumoCast=server; break; } 
 * } 
 *    if (zumoCast==null) {showNoOnlineServerError();} 
 * </code>
 * </pre>
 * 
 * - sync your device catalog with the local server:
 * <code>MusicSyncResults syncResults = zumoCast.getChangedSongs(mSyncLastUpdateTime, mSyncLastId, BATCH_SIZE);</code>
 * <p />
 * <code>
 *    while (syncResults.isMoreAvailable()) 
 *    {
 *        Map<Long,MediaInfo> mediaInfoMap=syncResults.getMediaInfoMap();
 *        for (Song updatedSong : syncResults.getSongs()) {
 *            MediaInfo mediaInfo=mediaInfoMap.get(updatedSong.getId());
 *            songDB.upsertSong(updatedSong);
 *            // store "mediaInfo" as desired (if not null)
 *        }     
 *        // track what got sync'd // 
 *        syncResults = zumoCast.getChangedSongs(mSyncLastUpdateTime, mSyncLastId, BATCH_SIZE);
 *    } 
 *    // deal with deleted songs 
 *    for (Long deleteSongId: syncResults.getDeletesAsLong()) {
 *        songDB.markSongForDelete(deleteSongId.longValue());
 *    }
 * </code>
 * <p />
 * - Add some network callback handler(s). See <a
 * href="http://developer.android.com/reference/android/net/ConnectivityManager.html#CONNECTIVITY_ACTION"
 * >http://developer.android.com/reference/android/net/ConnectivityManager.html
 * #CONNECTIVITY_ACTION </a> - set the ApiContext state to OFFLINE on go offline
 * event:
 * <p />
 * <code>if (offlineOnlineEvent==ApiContext.OFFLINE) { ApiContext.getInstance().setState(ApiContext.OFFLINE); } </code>
 * <p />
 * - set the ApiContext state to ONLINE on api available event:
 * <p />
 * <code>try { if (zumoCast.isOnline()) { ApiContext.getInstance().setState(ApiContext.ONLINE); } } catch (RemoteServerException rse) { Log.e(LOG_TAG,rse.getMessage(),rse); }</code>
 * <p />
 * - get song URI's and make playback requests to your media handler(s). Host
 * application should handle failover and/or re-auth scenarios.
 * <p />
 * <code> URI songURI = zumoCast.streamURI(songId, false); // make playback request to host app media handler </code>
 * <p />
 */
public class ZumoServer {

    /**
     * The API version supported by all instances of this class.
     */
    public static final String EXTERNAL_API_VERSION = "1.1.16";

    /**
     * Preview size in pixels: 640 wide by 784 tall. Callers pass these height-first, so keep that
     * argument order when using them.
     */
    private static final int ZC_PREVIEW_WIDTH = 640;
    private static final int ZC_PREVIEW_HEIGHT = 784;
    
    /**
     * Every backend call is made through getInstance with these credentials. The field is part of
     * equals and hashCode, and this class never reassigns it.
     */
    private UserCredentials credentials;
    private LocalServerInfo server;
    
    public ZumoServer(UserCredentials credentials) {
        // A single-argument construction always represents Zumo Drive.
        this(credentials, null);
    }
    
    /**
     * server may be null, which makes this object represent Zumo Drive. The field is never
     * reassigned in this class, so an instance keeps the same backend for its whole life.
     */
    public ZumoServer(UserCredentials credentials, LocalServerInfo server) {
        this.credentials = credentials;
        this.server = server;
    }

    /**
     * Returns the server information for this object
     * 
     * @return The information for the server this object represents or null if
     *         this object represents Zumo Drive
     */
    public LocalServerInfo getServerInfo() {
        // Returns null for Zumo Drive, so callers must check isZumoDrive() or test for null before
        // using the result.
        return server;
    }

    public boolean isOnline() {
        // The Zumo Drive check must come first. When server is null, the short-circuit stops
        // server.isOnline() from being reached, so Zumo Drive always reports online without any
        // network call.
        return isZumoDrive() || server.isOnline();
    }

    public String getApiVersion() {
        // Zumo Drive gets a fixed version string without contacting anything. Only a local server
        // is asked for its version.
        return isZumoDrive() ? "0.99" : server.getApiVersion();
    }

    public boolean isZumoDrive() {
        // A null server is the only thing that marks a Zumo Drive instance. Every method picks
        // ZumoDriveAPI or ZumoCastAPI, or throws, based on this one field.
        return server == null;
    }

    public List<ZumoFile> list(long folderId) throws RemoteServerException {
        Map<String, Object> map = null;

        if (server != null) {
            map = ZumoCastAPI.getInstance(credentials).list(server, folderId);
        } else {
            map = ZumoDriveAPI.getInstance(credentials).list(folderId);
        }

        // A response with no "files" key gives null, not an empty list. Callers must tell "no
        // answer" apart from "empty folder".
        if (map == null || !map.containsKey("files")) {
            return null;
        }

        // The value under "files" is cast unchecked to a list of maps. Each map becomes one
        // ZumoFile, in the order the response lists them.
        final List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("files");
        final List<ZumoFile> files = new ArrayList<ZumoFile>(list.size());
        for (Map<String, Object> fileInfo : list) {
            files.add(new ZumoFile(fileInfo));
        }

        // The returned list is a new mutable ArrayList sized exactly to the response.
        return files;
    }

    /**
     * Returns user's video aggregate node list. Throws
     * UnsupportedOperationException if the method is used for Zumo Drive.
     * 
     * @param catalogId
     *            ID node to list.
     * @return A list of aggregate nodes and/or a list of videos that represent
     *         videos as aggregates.
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public List<ZumoVideo> getVideoNodes(long catalogId) throws RemoteServerException {
        // The check runs before any request is made, so Zumo Drive never reaches the network here.
        if (isZumoDrive()) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support Video Nodes");
        }
        // Each resulting ZumoVideo is built with this server, so URIs derived from it point back
        // to the same local server.
        final Map<String, Object> map = ZumoCastAPI.getInstance(credentials).getVideoNodes(server, catalogId);
        // A missing response or a missing "children" key yields null rather than an empty list.
        if (map == null || !map.containsKey("children")) {
            return null;
        }
        final List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("children");
        List<ZumoVideo> videoNodes = new ArrayList<ZumoVideo>(list.size());
        for (Map<String, Object> mediaInfo : list) {
            final ZumoVideo video = new ZumoVideo(mediaInfo, server);
            videoNodes.add(video);
        }
        return videoNodes;
    }

    /**
     * Returns combined aggregate video nodes list. Throws
     * UnsupportedOperationException if the method is used for Zumo Drive.
     * 
     * @param catalogId
     *            ID of node to list.
     * @return A list of combined aggregate nodes.
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public List<ZumoCombinedAggregate> getCombinedAggregateNodes(long catalogId) throws RemoteServerException {
        if (isZumoDrive()) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support Combined Aggregate Nodes");
        }
        // Each ZumoCombinedAggregate keeps a reference to this server, just as getVideoNodes does
        // for videos.
        final Map<String, Object> map = ZumoCastAPI.getInstance(credentials).getCombinedAggregateNodes(server,
                catalogId);
        if (map == null || !map.containsKey("children")) {
            return null;
        }
        final List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("children");
        List<ZumoCombinedAggregate> combinedAggregates = new ArrayList<ZumoCombinedAggregate>(list.size());
        for (Map<String, Object> mediaInfo : list) {
            final ZumoCombinedAggregate combinedAggregate = new ZumoCombinedAggregate(mediaInfo, server);
            combinedAggregates.add(combinedAggregate);
        }
        return combinedAggregates;
    }

    /**
     * Returns the media information object Throws UnsupportedOperationException
     * if the method is used for Zumo Drive.
     * 
     * @param id
     *            The ID of the object to return information for
     * @param stream_format
     *            The stream format to be used when transcoding
     * @param bitrate
     *            Bitrate for transcoding
     * @param width
     *            Desired width
     * @param height
     *            Desired height
     * @param max_width
     *            Desired maximum width
     * @param max_height
     *            Desired maximum height
     * @deprecated Use
     *             {@link #getMediaInfo(long, StreamParams) getMediaInfo(long, StreamParams)}
     *             instead.
     * @return The information object that the server responds with back to the
     *         client for media objects
     * @throws RemoteServerException
     *             when a network error occurs
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    @Deprecated
    public MediaInfo getMediaInfo(long id, String stream_format, int bitrate, int width, int height, int max_width,
            int max_height) throws RemoteServerException {
        if (isZumoDrive()) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support Media Info");
        }
        // The loose arguments are copied into a fresh StreamParams so that both overloads send the
        // same request through getMediaFileInfo.
        StreamParams params = new StreamParams();
        params.formats = stream_format;
        params.bitrate = bitrate;
        params.width = width;
        params.height = height;
        params.maxWidth = max_width;
        params.maxHeight = max_height;
        Map<String, Object> map = ZumoCastAPI.getInstance(credentials).getMediaFileInfo(server, id, params);
        // A null response gives null instead of an empty MediaInfo.
        return map != null ? new MediaInfo(map, server) : null;
    }

    /**
     * Returns the media information object Throws UnsupportedOperationException
     * if the method is used for Zumo Drive.
     * 
     * @param id
     *            The ID of the object to return information for
     * @param params
     *            The stream parameter object that will be passed to the server
     * @return The information object that the server responds with back to the
     *         client for media objects
     * @throws RemoteServerException
     *             when a network error occurs
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public MediaInfo getMediaInfo(long id, StreamParams params) throws RemoteServerException {
        if (isZumoDrive()) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support Media Info");
        }
        Map<String, Object> map = ZumoCastAPI.getInstance(credentials).getMediaFileInfo(server, id, params);
        return map != null ? new MediaInfo(map, server) : null;
    }

    /**
     * Returns the list of root file objects for this instance
     * 
     * @return The list of file objects
     * @throws RemoteServerException
     */
    public List<ZumoFile> getRoots() throws RemoteServerException {

        // This call always goes to ZumoCastAPI, whether or not server is set, and it is not scoped
        // to this object's server.
        List<Map<String, Object>> list = ZumoCastAPI.getInstance(credentials).getRoots();
        if (list == null) {
            // A missing response becomes an empty, immutable list rather than null, which is the
            // opposite of list(). Callers must not add to the result.
            return Collections.emptyList();
        }

        List<ZumoFile> roots = new ArrayList<ZumoFile>(list.size());
        for (Map<String, Object> rootInfo : list) {
            roots.add(new ZumoFile(rootInfo));
        }

        return roots;
    }

    /**
     * Returns information for the file node specified by <i>id</i>
     * 
     * @param id
     *            The file ID to return information without fetching ancestor
     *            information
     * @return An instance of <code>ZumoFile</code> for this ID.
     * @throws RemoteServerException
     */
    public ZumoFile info(long id) throws RemoteServerException {
        return info(id, false);
    }

    /**
     * Returns information for the file node specified by <i>id</i>
     * 
     * @param id
     *            The file ID to return information for
     * @param includeAncestors
     *            Whether to fetch ancestor information for the node.
     * @return An instance of <code>ZumoFile</code> for this ID.
     * @throws RemoteServerException
     */
    public ZumoFile info(long id, boolean includeAncestors) throws RemoteServerException {

        Map<String, Object> map = null;

        if (server != null) {
            map = ZumoCastAPI.getInstance(credentials).info(server, id, includeAncestors);
        } else {
            // Ancestors is not supported by zumo drive. Just ignore the
            // parameter.
            map = ZumoDriveAPI.getInstance(credentials).info(id, 0);
        }

        // A missing response gives null, on both backends.
        return map != null ? new ZumoFile(map) : null;
    }

    /**
     * Returns the list of changed/new music items since the provided timestamp
     * 
     * @param mTimestamp
     *            The mTime from where to begin syncing
     * @param startID
     *            The lastItemId number from this current sync - this should be
     *            set to 0 when starting a fresh sync with a new mTime
     * @param batchSize
     *            The number of items per sync request
     * @return The list of new/updated music items since <i>timestamp</i>.
     * @throws RemoteServerException
     *             Thrown when a remote access error occurs
     */
    public MusicSyncResults getChangedSongs(long mTimestamp, long startID, int batchSize) throws RemoteServerException {
        final Map<String, Object> map;
        if (server != null) {
            // Both backends use the same paging contract. On the first call startID is 0. Later
            // calls continue from the last item returned under the same mTimestamp, with batchSize
            // capping each reply.
            map = ZumoCastAPI.getInstance(credentials).getChangedSongs(server, mTimestamp, startID, batchSize);
        } else {
            map = ZumoDriveAPI.getInstance(credentials).getChangedSongs(mTimestamp, startID, batchSize);
        }

        // On Zumo Drive the results are built with a null server. Anything in MusicSyncResults
        // that needs a local server gets null.
        return map != null ? new MusicSyncResults(map, server) : null;
    }

    /**
     * Returns the list of changed/new video items since the provided timestamp.
     * Throws UnsupportedOperationException if the method is used for Zumo
     * Drive.
     * 
     * @param mTimestamp
     *            The mTime from where to begin syncing
     * @param startID
     *            The lastItemId number from this current sync - this should be
     *            set to 0 when starting a fresh sync with a new mTime
     * @param batchSize
     *            The number of items per sync request
     * @return The list of new/updated video items since <i>timestamp</i>.
     * @throws RemoteServerException
     *             Thrown when a remote access error occurs
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public VideoSyncResults getChangedVideos(long mTimestamp, long startID, int batchSize) throws RemoteServerException {
        // Unlike getChangedSongs, videos and photos have no Zumo Drive path, so this throws
        // instead of falling back.
        if (server == null) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support listing changed videos");
        }
        final Map<String, Object> map = ZumoCastAPI.getInstance(credentials).getChangedVideos(server, mTimestamp,
                startID, batchSize);
        // The results carry this server so that the video entries can resolve URIs on it.
        return map != null ? new VideoSyncResults(map, server) : null;
    }

    /**
     * Returns the list of changed/new photo items since the provided timestamp.
     * Throws UnsupportedOperationException if the method is used for Zumo Drive.
     * 
     * @param mTimestamp
     *            The mTime from where to begin syncing
     * @param startID
     *            The lastItemId number from this current sync - this should be
     *            set to 0 when starting a fresh sync with a new mTime
     * @param batchSize
     *            The number of items per sync request
     * @return The list of new/updated photo items since <i>timestamp</i>.
     * @throws RemoteServerException
     *             Thrown when a remote access error occurs
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public PhotoSyncResults getChangedPhotos(long mTimestamp, long startID, int batchSize) throws RemoteServerException {
        if (server == null) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support listing changed photos");
        }
        final Map<String, Object> map = ZumoCastAPI.getInstance(credentials).getChangedPhotos(server, mTimestamp,
                startID, batchSize);
        // A null response gives null, so callers looping on isMoreAvailable must check for null
        // first.
        return map != null ? new PhotoSyncResults(map, server) : null;
    }

    /**
     * Returns the list of changed/new playlist items since the provided
     * timestamp
     * 
     * @param mTimestamp
     *            The mTime from where to begin syncing
     * @return The list of new/updated playlist items since <i>timestamp</i>.
     * @throws RemoteServerException
     *             Thrown when a remote access error occurs
     * @see #getChangedPlaylists(long, long, int)
     *      getChangedPlaylists(long, 0, 0)
     */
    public PlaylistSyncResults getChangedPlaylists(long mTimestamp) throws RemoteServerException {
        // This passes 0 for both startId and batchSize. How the server treats a batch size of 0 is
        // left to the backend.
        return getChangedPlaylists(mTimestamp, 0, 0);
    }

    /**
     * Returns and syncs the list of changed/new playlist items since the
     * provided timestamp
     * 
     * @param mTimestamp
     *            The mTime from where to begin syncing
     * @param startId
     *            The ID of the item to start from - the first time a sync is
     *            attempted this should be set to 0.
     * @param batchSize
     *            The maximum number of items to do in a sync request.
     * @return The list of new/updated playlist items since <i>timestamp</i>.
     * @throws RemoteServerException
     *             Thrown when a remote access error occurs
     * @see #getChangedSongs(long, long, int)
     */
    public PlaylistSyncResults getChangedPlaylists(long mTimestamp, long startId, int batchSize)
            throws RemoteServerException {
        final Map<String, Object> map;
        if (server != null) {
            map = ZumoCastAPI.getInstance(credentials).getChangedPlaylists(server, mTimestamp, startId, batchSize);
        } else {
            // Zumo Drive playlists are built from this call, whatever startId and batchSize the
            // caller passed.
            map = ZumoDriveAPI.getInstance(credentials).getChangedSongs(mTimestamp, 0, 1);
        }

        // The Zumo Drive response is wrapped as PlaylistSyncResults with a null server, the same
        // way songs are.
        return map != null ? new PlaylistSyncResults(map, server) : null;
    }

    /**
     * Returns the list of changed/new photo album items since the provided
     * timestamp
     * 
     * @param mTimestamp
     *            The mTime from where to begin syncing
     * @param startId
     *            The ID of the item to start from - the first time a sync is
     *            attempted this should be set to 0.
     * @param batchSize
     *            The maximum number of items to do in a sync request.
     * @return The list of new/updated photo album items since
     *         <i>timestamp</i>.
     * @throws RemoteServerException
     *             Thrown when a remote access error occurs
     * @see #getChangedSongs(long, long, int)
     */
    public PhotoAlbumSyncResults getChangedPhotoAlbums(long mTimestamp, long startId, int batchSize)
            throws RemoteServerException {
        final Map<String, Object> map;
        if (server != null) {
            // Photo albums, like songs, have a Zumo Drive path, and it receives the caller's
            // paging values unchanged.
            map = ZumoCastAPI.getInstance(credentials).getChangedPhotoAlbums(server, mTimestamp, startId, batchSize);
        } else {
            map = ZumoDriveAPI.getInstance(credentials).getChangedPhotoAlbums(mTimestamp, startId, batchSize);
        }

        return map != null ? new PhotoAlbumSyncResults(map, server) : null;
    }

    /**
     * Returns the list of local servers the current user instance has access to
     * 
     * @param testConnection
     *            Perform a connection test to the local servers. Set this to
     *            <code>false</code> to just return the discovered local
     *            servers, or <code>true</code> to test connectivity.
     * @return The list of local servers this current user has access to
     * @throws RemoteServerException
     */
    public List<LocalServerInfo> getLocalServerInfo(boolean testConnection) throws RemoteServerException {
        // This always uses ZumoCastAPI and does not depend on this object's server. A Zumo Drive
        // instance can still list the local servers the credentials can reach.
        return ZumoCastAPI.getInstance(credentials).getLocalServerInfo(testConnection);
    }

    /**
     * Return the download URI.
     * 
     * @param id
     *            The ID of the object to download.
     * @param useLocal
     *            Whether to use local connection info in the URI
     * @return A URI containing the CAST URI for this catalog ID
     * @throws RemoteServerException
     */
    public URI downloadURI(long id, boolean useLocal) throws RemoteServerException {
        // On Zumo Drive the same id and useLocal are passed through, so both backends honour the
        // caller's useLocal flag.
        return server != null ? ZumoCastAPI.getInstance(credentials).downloadURI(server, id, useLocal) : ZumoDriveAPI
                .getInstance(credentials).downloadURI(id, useLocal);
    }

    /**
     * Upload a file to the specified remote folder.
     * 
     * @param remotePath
     *            Remote path to upload to
     * @param src
     *            The source file
     * @return The file node
     * @throws RequestCancelled
     * @throws RemoteServerException
     */
    public ZumoFile uploadFile(String remotePath, File src) throws RequestCancelled, RemoteServerException {
        // Passing a null ticket means the upload cannot be cancelled through OperationControl.
        return uploadFile(remotePath, src, null);
    }

    /**
     * Upload a file to the specified remote folder.
     * 
     * @param remotePath
     *            Remote path to upload to
     * @param src
     *            The source file
     * @param ticket
     *            A "ticket" that allows for cancellation of the in-process
     *            upload.
     * @return The file node
     * @throws RequestCancelled
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used with Zumo Drive.
     */
    public ZumoFile uploadFile(String remotePath, File src, final OperationControl ticket) throws RequestCancelled,
            RemoteServerException {
        // Zumo Drive throws here, while uploadToSpecialFolder just returns. Callers who must know
        // whether anything was uploaded should use this method.
        if (server != null) {
            return new ZumoFile(ZumoCastAPI.getInstance(credentials).uploadFile(server, remotePath, src, ticket));
        } else {
            throw new UnsupportedOperationException("Uploading not currently supported in "
                    + BrandSettings.getZumoDriveBrandName());
        }
    }

    /**
     * Upload a file to the specified remote special folder. Does nothing if
     * this object represents Zumo Drive.
     * 
     * @param src
     *            The source file.
     * @param specialFolderID
     *            The special folder ID to upload to
     * @param ticket
     *            A "ticket" that allows for cancellation of the in-process
     *            upload.
     * @throws RequestCancelled
     * @throws RemoteServerException
     */
    public void uploadToSpecialFolder(final File src, final long specialFolderID, OperationControl ticket)
            throws RequestCancelled, RemoteServerException {
        // On Zumo Drive this returns without uploading and without throwing, so the caller gets no
        // signal that nothing happened.
        if (server != null) {
            ZumoCastAPI.getInstance(credentials).uploadToSpecialFolder(server, src, specialFolderID, ticket);
        }
    }

    /**
     * Gets the generalized Stream URI. Download information of zumo drive files
     * is returned instead of streaming ones.
     * 
     * @param id
     *            The ID of the song object to stream.
     * @param useLocal
     *            Whether to use local connection details in the URI
     * @return A URI containing the URI for the catalog ID
     * @throws RemoteServerException
     */
    public URI streamURI(long id, boolean useLocal) throws RemoteServerException {
        // Sizes and bitrate default to -1 and seek to 0, and these reach only the CAST path. Zumo
        // Drive gets just the id and useLocal, so it returns download-style information.
        return streamURI(id, null, -1, -1, -1, -1, -1, 0, useLocal);
    }

    /**
     * Gets the generalized Stream URI.
     * 
     * @param id
     *            The ID of the song object to stream.
     * @param formats
     *            Preferred formats, separated by comma "," in order of
     *            preference.
     * @param bitrate
     *            Bitrate for transcoding.
     * @param width
     *            Desired width for image transcoding.
     * @param height
     *            Desired height for image transcoding.
     * @param maxWidth
     *            Desired maximum width for image transcoding.
     * @param maxHeight
     *            Desired maximum height for image transcoding.
     * @param seek
     *            Seek position
     * @param useLocal
     *            Whether to use local connection details in the URI
     * @return A URI containing the URI for the catalog ID
     * @throws RemoteServerException
     * @deprecated {@link #streamURI(long, boolean) Use streamURI(long,
     *             boolean)} instead.
     */
    @Deprecated
    public URI streamURI(long id, String formats, int bitrate, int width, int height, int maxWidth, int maxHeight,
            int seek, boolean useLocal) throws RemoteServerException {
        // Every transcoding argument is dropped on Zumo Drive. Only the local-server branch uses
        // formats, bitrate, sizes and seek.
        return server != null ? ZumoCastAPI.getInstance(credentials).streamURI(server, id, formats, bitrate, width,
                height, maxWidth, maxHeight, seek, useLocal) : ZumoDriveAPI.getInstance(credentials).streamURI(
                id, useLocal);
    }

    /**
     * Gets the generalized Stream URI.
     * 
     * @param id
     *            The ID of the song object to stream.
     * @param streamParams
     *            Stream parameters to get the stream with.
     * @param useLocal
     *            Whether to use local connection details in the URI
     * @return A URI containing the URI for the catalog ID
     * @throws RemoteServerException
     */
    public URI streamURI(long id, StreamParams streamParams, boolean useLocal) throws RemoteServerException {
        // On Zumo Drive streamParams is ignored entirely, so a null streamParams is never read on
        // that path.
        return server != null ? ZumoCastAPI.getInstance(credentials).streamURI(server, id, streamParams, useLocal)
                : ZumoDriveAPI.getInstance(credentials).streamURI(id, useLocal);
    }

    /**
     * Return the thumbnail URI for the generalized type with the default size
     * 
     * @param id
     *            File ID
     * @param useLocal
     *            Whether to use local connection details in the URI
     * @return The thumbnail URI
     * @throws RemoteServerException
     */
    public URI thumbnailURI(long id, boolean useLocal) throws RemoteServerException {
        // Passing -1 for the width, and height parameter which will tell CAST to
        // use existing default settings.
        return thumbnailURI(id, -1, -1, useLocal);
    }

    /**
     * Return the thumbnail URI for the generalized type
     * 
     * @param id
     *            File ID
     * @param height
     *            Desired height
     * @param width
     *            Desired width
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     * @throws RemoteServerException
     */
    public URI thumbnailURI(long id, int height, int width, boolean useLocal) throws RemoteServerException {
        // Height and width reach only ZumoCastAPI. Zumo Drive thumbnails ignore the requested
        // size.
        return server != null ? ZumoCastAPI.getInstance(credentials).thumbnailURI(server, id, height, width, useLocal)
                : ZumoDriveAPI.getInstance(credentials).thumbnailURI(id, useLocal);
    }

    /**
     * Return the preview URI for the generalized type. The preview image would
     * be 640x784.
     * 
     * @param id
     *            File ID
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     */
    public URI previewURI(long id, boolean useLocal) throws RemoteServerException {
        // The height constant goes first because thumbnailURI takes height before width. Swapping
        // the two would ask for a 784-wide, 640-tall image instead of the 640x784 preview. On Zumo
        // Drive the sizes are not passed at all; ZumoDriveAPI.previewURI takes only the id and
        // useLocal.
        return server != null ? ZumoCastAPI.getInstance(credentials).thumbnailURI(server, id, ZC_PREVIEW_HEIGHT,
                ZC_PREVIEW_WIDTH, useLocal) : ZumoDriveAPI.getInstance(credentials).previewURI(id, useLocal);
    }

    /**
     * Return the thumbnail URI for the given video node ID with the default
     * size
     * 
     * @param catalogId
     *            Video node ID - not necessarily for the top-level video node
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public URI videoNodeThumbnailURI(long catalogId, boolean useLocal) throws RemoteServerException {
        // Passing -1 for width as default since CAST will switch to default
        // settings.
        return videoNodeThumbnailURI(catalogId, -1, -1, useLocal);
    }

    /**
     * Return the thumbnail URI for the given video node ID
     * 
     * @param catalogId
     *            Video node ID - not necessarily for the top-level video node
     * @param height
     *            Desired height
     * @param width
     *            Desired width
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public URI videoNodeThumbnailURI(long catalogId, int height, int width, boolean useLocal)
            throws RemoteServerException {
        // Video node thumbnails exist only on a local server, so Zumo Drive fails fast with the
        // same message as getVideoNodes.
        if (server == null) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support Video Nodes");
        }
        return ZumoCastAPI.getInstance(credentials).videoNodeThumbnailURI(server, catalogId, height, width, useLocal);
    }

    /**
     * Return the preview URI for the given video node ID. The preview image
     * would be 640x784.
     * 
     * @param catalogId
     *            Video node ID - not necessarily for the top-level video node
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public URI videoNodePreviewURI(long catalogId, boolean useLocal) throws RemoteServerException {
        // The arguments are height then width, matching this method's own parameter order, so the
        // request is 784 high by 640 wide.
        return videoNodeThumbnailURI(catalogId, ZC_PREVIEW_HEIGHT, ZC_PREVIEW_WIDTH, useLocal);
    }

    /**
     * Return the thumbnail URI for the given combined aggregate node ID with
     * the default size
     * 
     * @param catalogId
     *            Combined aggregate node ID - not necessarily for the top-level
     *            combined aggregate node
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public URI combinedAggregateNodeThumbnailURI(long catalogId, boolean useLocal) throws RemoteServerException {
        // Passing -1 for width as default since CAST will switch to default
        // settings.
        return combinedAggregateNodeThumbnailURI(catalogId, -1, -1, useLocal);
    }

    /**
     * Return the thumbnail URI for the given combined aggregate node ID
     * 
     * @param catalogId
     *            Combined aggregate node ID - not necessarily for the top-level
     *            catalogId node
     * @param height
     *            Desired height
     * @param width
     *            Desired width
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public URI combinedAggregateNodeThumbnailURI(long catalogId, int height, int width, boolean useLocal)
            throws RemoteServerException {
        // Zumo Drive throws before any request, with the same message as
        // getCombinedAggregateNodes.
        if (server == null) {
            throw new UnsupportedOperationException(BrandSettings.getZumoDriveBrandName()
                    + " does not support Combined Aggregate Nodes");
        }
        return ZumoCastAPI.getInstance(credentials).combinedAggregateNodeThumbnailURI(server, catalogId, height, width,
                useLocal);
    }

    /**
     * Return the preview URI for the given combined aggregate node ID. The
     * preview image would be 640x784.
     * 
     * @param catalogId
     *            Combined aggregate node ID - not necessarily for the top-level
     *            combined aggregate node
     * @param useLocal
     *            Whether to use local connection details
     * @return The thumbnail URI
     * @throws RemoteServerException
     * @throws UnsupportedOperationException
     *             if the method is used for Zumo Drive.
     */
    public URI combinedAggregateNodePreviewURI(long catalogId, boolean useLocal) throws RemoteServerException {
        // The arguments are height then width, as in videoNodePreviewURI, giving the same 640x784
        // preview.
        return combinedAggregateNodeThumbnailURI(catalogId, ZC_PREVIEW_HEIGHT, ZC_PREVIEW_WIDTH, useLocal);
    }

    /**
     * Get client update information from CAST server
     * 
     * @param client
     * @param version
     * @param deviceModel
     * @param supportMarket
     * @return Client update information.
     */
    public UpdateInfo getClientUpdateInfo(String client, String version, String deviceModel, boolean supportMarket)
            throws RemoteServerException {
        // The update check always goes to ZumoCastAPI, even on a Zumo Drive instance, and no local
        // server is passed.
        return new UpdateInfo(ZumoCastAPI.getInstance(credentials).getClientUpdateInfo(client, version, deviceModel,
                supportMarket));
    }

    @Override
    public String toString() {
        // A local server is described by name and id. Every Zumo Drive instance prints the same
        // text, so toString cannot tell two Zumo Drive instances apart.
        if (server != null) {
            return BrandSettings.getZumoCastBrandName() + " Server Instance: " + server.getServerName() + ", "
                    + server.getServerId();
        } else {
            return BrandSettings.getZumoDriveBrandName() + " Server Instance";
        }
    }

    @Override
    public int hashCode() {
        // The hash combines the same two fields that equals compares, null-safely, so equal
        // objects hash alike. With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((credentials == null) ? 0 : credentials.hashCode());
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof also lets subclasses compare equal on the same two fields. Any fields a
        // subclass adds are not considered here.
        if (!(obj instanceof ZumoServer)) {
            return false;
        }
        ZumoServer other = (ZumoServer) obj;
        // Two instances are equal only when both the credentials and the server match. Two Zumo
        // Drive objects with equal credentials are therefore equal.
        if (credentials == null) {
            if (other.credentials != null) {
                return false;
            }
        } else if (!credentials.equals(other.credentials)) {
            return false;
        }
        // A null server matches only another null server, so a Zumo Drive object never equals a
        // local-server object with the same credentials.
        if (server == null) {
            if (other.server != null) {
                return false;
            }
        } else if (!server.equals(other.server)) {
            return false;
        }
        return true;
    }
}
