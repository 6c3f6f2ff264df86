package com.elrador.droid.managers;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elrador.api.StreamParams;
import com.elrador.api.ZumoServer;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.interfaces.ZumoAggregatingMediaBase;
import com.elrador.api.interfaces.ZumoCombinedAggregateBase;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoPhotoBase;
import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.interfaces.ZumoVideoBase;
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
import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.DeviceType;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.URIHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.CachedFile;
import com.elrador.filesystem.FileLock;
import com.elrador.local.server.LocalServer;
import com.elrador.proxy.HTTPProxy;
import com.elrador.proxy.HTTPServer;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.utils.APIHelper;
import com.elrador.utils.LRUCache;
import com.elrador.utils.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Wrapper class for managers and the Zumo Server
 *
 */
public class ZumoManager {

	private static ZumoManager instance = null;

	private static final String TAG = ZumoManager.class.getSimpleName();

	public static final String DOWNLOAD_EXTENSION = ".download";

	private static final int DOWNLOAD_READ_TIMEOUT = 20;

	// Files whose thumbnails failed to load
	private static LRUCache<ZumoIdentifiable, Object> thumbnailFailCache = new LRUCache<ZumoIdentifiable, Object>(100);

	private static final String HTTP_LIVE_STREAMING_FORMAT = "m3u8";

	private static final boolean STREAM_USING_NATIVE_RESOLUTION = false;

	private static final String VIDEO_FORMATS_BASE = "m4v,3gp";
	/**
	 * This gives "m4v,3gp,flv".
	 */
	private static final String FROYO_VIDEO_FORMATS = VIDEO_FORMATS_BASE + ",flv";
	/**
	 * This gives "m4v,3gp,m3u8".
	 */
	private static final String HONEYCOMB_VIDEO_FORMATS = VIDEO_FORMATS_BASE + ",m3u8";

	private static final String MP4_DOWNLOAD = "mp4download";
	private static final String AUDIO_FORMATS = "mp3,m4a";
	/**
	 * This gives "mp4download,mp3,m4a".
	 */
	private static final String AUDIO_DOWNLOAD_FORMATS = MP4_DOWNLOAD + "," + AUDIO_FORMATS;
	/**
	 * This gives "mp4download,m4v,3gp".
	 */
	private static final String VIDEO_DOWNLOAD_FORMATS = MP4_DOWNLOAD + "," + VIDEO_FORMATS_BASE;

	private ZumoManager() {
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized ZumoManager getInstance() {
		if( instance == null ) {
			instance = new ZumoManager();
		}

		return instance;
	}

	public void signout() {
		UserCredentials userCredentials = AuthenticationManager.getInstance().getCredentials();

		// Credentials are read before signout, so the broadcast can still report the user name.
		AuthenticationManager.getInstance().signout();
		
		// cancel all notifications
		ZumoDroid.getNotificationManager().cancelAll();

		sendSignInStatusBroadcast( userCredentials, false );
	}

	/**
	 * Send a Sign In status broadcast. Call this when signing in or signing out
	 * so the other Intents and components see the current sign in state
	 *
	 * @param userCredentials - User credentials
	 * @param signedIn Is the user signed in
	 *
	 */
	public void sendSignInStatusBroadcast( UserCredentials userCredentials, boolean signedIn ) {
		String userName = ( userCredentials == null ) ? null : userCredentials.getUsername();
		if ( signedIn ) {
			Log.i( TAG, "User signed in: " + userName );
		} else {
			Log.i( TAG, "User signed out: " + userName );
		}

		// Create a signinStatusChangedNotification intent and broadcast it
		Intent signinStatusChangedIntent = new Intent( ZumoDroid.getInstance().getSigninStatusChangedNotification() );

		// The user name extra is left out when there are no credentials. The signedIn extra is
		// always sent.
		if ( userCredentials != null ) {
			signinStatusChangedIntent.putExtra( "com.elrador.droid.status.userName", userCredentials.getUsername() );
		}

		signinStatusChangedIntent.putExtra( "com.elrador.droid.status.signedIn", signedIn );

		Log.i( TAG, "Sending signinStatus broadcast" );
		ZumoDroid.getInstance().sendBroadcast( signinStatusChangedIntent );
	}

	// Server functions
	public void clearServerCache() {
		// Clear shared instance for server list
		LocalServer.clearSharedServerList();
	}

	/**
	 * Get the {@link ZumoServer} for your drive
	 */
	public ZumoServer getZumoDrive() {
		return getServerById( null );
	}

	/**
	 * Get {@link ZumoServer} for a the specified server ID
	 *
	 * @param serverId - Server ID
	 */
	public ZumoServer getServerById( String serverId ) {
		LocalServer ls = LocalServer.getByServerId( serverId );
		LocalServerInfo serverInfo = ls == null ? null : ls.getServerInfo();
		return new ZumoServer( AuthenticationManager.getInstance().getCredentials(), serverInfo );
	}

	/**
	 * Get list of {@link ZumoServer}s associated with account, first server (if any) will be the
	 * drive (if it's requested; see {@code ServerSettings.includeZumoDrive}) then sync servers.
	 *
	 * @return the servers
	 */
	public List<ZumoServer> getServers() {
		// The Drive, when included, is always first, followed by local servers in their list
		// order.
		List<ZumoServer> servers = new LinkedList<ZumoServer>();

		if ( ServerSettings.includeZumoDrive() ) {
			servers.add( getZumoDrive() );
		}

		for ( LocalServer server : LocalServer.getLocalServers() ) {
			servers.add( new ZumoServer( AuthenticationManager.getInstance().getCredentials(),
					server.getServerInfo() ) );
		}

		return servers;
	}

	/**
	 * Get {{@link LocalServerInfo#getServerId()}, {@link ConnectionType#ordinal()}} mapping
	 * for all local servers, note code is also used to flag offline servers (a value greater than
	 * existing types)
	 *
	 * @return map of current server IDs and connection type
	 */
	public Map<String, Integer> getServerPreferences() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for ( LocalServer server : LocalServer.getLocalServers() ) {
			// Offline servers get one past WORST's ordinal, e.g. 4 if WORST's ordinal is 3, so
			// they never share a code with WORST.
			int type = ConnectionType.WORST.ordinal() + 1;

			// getOptimalConnection is read only for online servers.
			if ( server.getServerInfo().isOnline() ) {
				type = server.getServerInfo().getOptimalConnection().getType().ordinal();
			}

			map.put(server.getServerInfo().getServerId(), type);
		}
		return map;
	}

	// File Functions
	public List<ZumoFile> getRoots() throws RemoteServerException {
		return getZumoDrive().getRoots();
	}

	public List<LocalServerInfo> getLocalServerInfo( boolean includeConnectionStates ) throws RemoteServerException {
		return getZumoDrive().getLocalServerInfo( includeConnectionStates );
	}

	public UpdateInfo getClientUpdateInfo() throws RemoteServerException {
		return getZumoDrive().getClientUpdateInfo(
				ZumoDroid.getInstance().getClientUpdateString(),
				ZumoDroid.getAppVersion(),
				DeviceType.getCurrent().getProduct(),
				DeviceUtils.hasAndroidMarket() );
	}

	public String shareFile( final Object object ) {
		throw new UnsupportedOperationException( "Implement a better version of this..." );
	}

	public ZumoFile putFolder( RemoteFile dir ) throws IOException {
		throw new UnsupportedOperationException( "Implement a better version of this..." );
	}

	public ZumoFile putFile( File src, RemoteFile dest ) throws RequestCancelled, RemoteServerException {
		return putFile( src, dest, null );
	}

	public ZumoFile putFile( File src, RemoteFile dest, OperationControl opControl ) throws RequestCancelled, RemoteServerException {
		return getServerById( dest.getServerId() ).uploadFile( dest.getRemotePath(), src, opControl );
	}

	public void uploadToSpecialFolder( File src, String serverId, long specialFolderId,
	                                   OperationControl opControl ) throws RequestCancelled, RemoteServerException {
		getServerById( serverId ).uploadToSpecialFolder( src, specialFolderId, opControl );
	}

	// Sync related calls
	public MusicSyncResults getChangedSongs( String srcServerId, long localChangeFrom, long lastSyncedId, int lastGroupSize ) throws RemoteServerException {
		try {
			return getServerById( srcServerId ).getChangedSongs( localChangeFrom, lastSyncedId, lastGroupSize );
		} catch ( RemoteServerException x ) {
			// The connection check is started before the same exception is rethrown, so callers
			// still see the original failure.
			checkServerConnection( srcServerId, x );
			throw x;
		}
	}

	public VideoSyncResults getChangedVideos( String srcServerId, long localChangeFrom, long lastSyncedId, int lastGroupSize ) throws RemoteServerException {
		try {
			return getServerById( srcServerId ).getChangedVideos( localChangeFrom, lastSyncedId, lastGroupSize );
		} catch ( RemoteServerException x ) {
			checkServerConnection( srcServerId, x );
			throw x;
		}
	}

	public PhotoSyncResults getChangedPhotos( String srcServerId, long localChangeFrom, long lastSyncedId, int lastGroupSize ) throws RemoteServerException {
		try {
			return getServerById( srcServerId ).getChangedPhotos( localChangeFrom, lastSyncedId, lastGroupSize );
		} catch ( RemoteServerException x ) {
			checkServerConnection( srcServerId, x );
			throw x;
		}
	}

	public PhotoAlbumSyncResults getChangedPhotoAlbums( String srcServerId, long localChangeFrom, long lastSyncedId, int lastGroupSize ) throws RemoteServerException {
		// This call and getChangedPlaylists rethrow without a connection check.
		return getServerById( srcServerId ).getChangedPhotoAlbums( localChangeFrom, lastSyncedId, lastGroupSize );
	}

	public PlaylistSyncResults getChangedPlaylists( String srcServerId, long localChangeFrom, long lastSyncedId, int lastGroupSize ) throws RemoteServerException {
		return getServerById( srcServerId ).getChangedPlaylists( localChangeFrom, lastSyncedId, lastGroupSize );
	}

	public boolean doesFileExists( File localFile, ZumoIdentifiable parentFile ) throws RemoteServerException {
		List<ZumoFile> files = list(parentFile);
		if(files!=null) {
			for(ZumoFile file:files) {
				// Names must match exactly, case included. A null listing counts as not existing.
				if(file.getFileName().equals(localFile.getName()))
					return true;
			}
		}
		return false;
	}

	public List<ZumoFile> list( ZumoIdentifiable file ) throws RemoteServerException {
		try {
			return getServerById( file.getServerId() ).list( file.getFileId() );
		} catch ( RemoteServerException x ) {
			checkServerConnection( file.getServerId(), x );
			throw x;
		}
	}

	// Video node related calls
	public List<ZumoVideo> getVideoNodes( VideoNode videoNode ) throws RemoteServerException {
		try {
			return getServerById( videoNode.getServerId() ).getVideoNodes( videoNode.getMediaId() );
		} catch ( RemoteServerException x ) {
			checkServerConnection( videoNode.getServerId(), x );
			throw x;
		}
	}

	public List<ZumoVideo> getVideoNodes( String serverId ) throws RemoteServerException {
		try {
			return getServerById( serverId ).getVideoNodes( -1 );
		} catch ( RemoteServerException x ) {
			checkServerConnection( serverId, x );
			throw x;
		}
	}

	// Combined Aggregate related calls
	public List<ZumoCombinedAggregate> getCombinedAggregateNodes( CombinedAggregateNode combinedAggregateNode ) throws RemoteServerException {
		try {
			return getServerById( combinedAggregateNode.getServerId() ).getCombinedAggregateNodes( combinedAggregateNode.getMediaId() );
		} catch ( RemoteServerException x ) {
			checkServerConnection( combinedAggregateNode.getServerId(), x );
			throw x;
		}
	}

	public List<ZumoCombinedAggregate> getCombinedAggregateNodes( String serverId ) throws RemoteServerException {
		try {
			return getServerById( serverId ).getCombinedAggregateNodes( -1 );
		} catch ( RemoteServerException x ) {
			checkServerConnection( serverId, x );
			throw x;
		}
	}

	public MediaInfo getMediaInfo( ZumoFileBase file, boolean forDownload ) throws RemoteServerException {
		try {
			ZumoServer server = getServerById( file.getServerId() );
			// Media info always uses seek 0, forMediaInfo true and no forced HLS.
			StreamParams params = getStreamParams( server, file, 0, true, false, forDownload );
			return server.getMediaInfo( file.getFileId(), params );
		} catch ( RemoteServerException x ) {
			checkServerConnection( file.getServerId(), x );
			throw x;
		}
	}

	public ZumoFile info( ZumoIdentifiable file ) throws RemoteServerException {
		return info( file, false );
	}

	public ZumoFile info( ZumoIdentifiable file, boolean includeAncestors ) throws RemoteServerException {
		try {
			return getServerById( file.getServerId() ).info( file.getFileId(), includeAncestors );
		} catch ( RemoteServerException x ) {
			checkServerConnection( file.getServerId(), x );
			throw x;
		}
	}

	public boolean shouldThumbnailFailFast( ZumoIdentifiable thumbnailFile ) {
		boolean result = false;
		if ( thumbnailFailCache.containsKey( thumbnailFile ) ) {
			// This get is made only for its effect as an access on the LRU cache. The value itself
			// is always null, as stored by putThumbnailFailFast.
			thumbnailFailCache.get( thumbnailFile );
			result = true;
		}
		return result;
	}

	public void putThumbnailFailFast( ZumoIdentifiable thumbnailFile ) {
		// Only key presence matters, so the value is null. The cache holds 100 entries, and older
		// failures drop out as new ones arrive.
		thumbnailFailCache.put( thumbnailFile, null );
	}

	/**
	 * Get file for given cache file
	 *
	 * @param cacheFile
	 *
	 * @throws IOException
	 *
	 * @return was file retrieved
	 */
	public boolean getFile( CachedFile cacheFile ) throws IOException {
		return getFile( cacheFile, null );
	}

	protected boolean writeUriToFile( URI resourceURI, File outputFile, ZumoIdentifiable file,
	                                     OperationControl opControl ) throws IOException {
		// A null URI, such as one from a failed getResourceURI, yields false rather than an
		// exception.
		if ( resourceURI == null || outputFile == null ) {
			return false;
		}

		HttpRequestBase request = null;
		OutputStream outstream = null;
		HttpResponse response = null;
		InputStream instream = null;
		File tempFile = null;

		try {
			// The temporary path is the output path plus DOWNLOAD_EXTENSION, e.g. cache/a.jpg
			// becomes cache/a.jpg.download in the same folder, so the rename stays within one
			// directory.
			tempFile = new File( outputFile.getAbsolutePath() + DOWNLOAD_EXTENSION );
			request = new HttpGet( resourceURI );
			response = ServerAPI.getInstance().executeRequest( request, null, null, null, DOWNLOAD_READ_TIMEOUT );
			HttpEntity httpEntity = response.getEntity();

			int status = response.getStatusLine().getStatusCode();
			// A status outside ACCEPTABLE_STATUSES becomes a RemoteServerException carrying the
			// body text. The catch below uses it to start a connection check, then rethrows it.
			if ( !ServerAPI.ACCEPTABLE_STATUSES.contains( status ) ) {
				String error = null;
				if ( httpEntity != null ) {
					error = APIHelper.getResponseText( httpEntity.getContent() );
				}
				throw new RemoteServerException( "Server returned failure: " + status + ", Text: " + error, status );
			}

			File parentFolder = tempFile.getParentFile();
			if ( !parentFolder.exists() ) {
				if ( !parentFolder.mkdirs() ) {
					throw new IOException( "Failed to create folder tree: " + parentFolder );
				}
			}

			// The write buffer is 100 * 1024 = 102400 bytes.
			outstream = new BufferedOutputStream( new FileOutputStream( tempFile ), 100 * 1024 );
			instream = httpEntity.getContent();
			StreamUtils.copyStream( instream, outstream, opControl );
			outstream.flush();
			// Each stream is closed and nulled here so the finally block closes it only when an
			// exception left it open.
			outstream.close();
			outstream = null;

			instream.close();
			instream = null;

			// Clearing request marks a finished transfer, so the finally block does not abort it.
			// On every early exit request is still set and gets aborted.
			request = null;

			// The download goes to a temporary file and is renamed into place only when complete,
			// so a partial download never sits at outputFile. If the rename fails, tempFile stays
			// set, the finally block deletes it, and false is returned.
			boolean success = tempFile.renameTo( outputFile );
			if ( success ) {
				// Nullify tempFile so we don't try to delete it below
				tempFile = null;
			}
			return success;
		} catch ( RemoteServerException x ) {
			checkServerConnection( file.getServerId(), x );
			throw x;
		} finally {
			if ( response != null ) {
				ServerAPI.getInstance().finishResponse( response );
			}
			if ( request != null ) {
				request.abort();
			}
			if ( outstream != null ) {
				outstream.close();
			}
			if ( instream != null ) {
				instream.close();
			}
			// This deletes the temporary file on any failure or failed rename. The equals check
			// keeps outputFile itself from ever being deleted here.
			if ( ( tempFile != null ) && !( tempFile.equals( outputFile ) ) && tempFile.exists() ) {
				if ( !tempFile.delete() ) {
					Log.w( TAG, "Failed to delete file: " + tempFile );
				}
			}
		}
	}

	/**
	 * Get file and write to cache
	 *
	 * @param cacheFile
	 * @param opControl
	 *
	 * @return was file retrieved
	 * @throws IOException
	 */
	public boolean getFile( CachedFile cacheFile, OperationControl opControl ) throws IOException {
		//Get the resource type.
		ResourceType rType = cacheFile.getType();

		RemoteFile remoteFile = cacheFile.getRemoteFile();

		if ( remoteFile == null ){
			return false;
		}

		//Special handling for video preview, thumbnail and combined aggregate preview, thumbnail.
		//These nodes are stored as directories; the cacheFile has the type info,
		//so we will get the uri based on these type info.
		VideoNode videoNode = null;
		CombinedAggregateNode combinedAggregateNode = null;
		// A directory is accepted only as a video or combined-aggregate node when a preview or
		// thumbnail is requested. Anything else throws an unchecked exception before the lock is
		// taken.
		if ( remoteFile.isDir() ) {
			if ( rType == ResourceType.PREVIEW || rType == ResourceType.THUMBNAIL ) {
				videoNode = VideoNode.getByFile( remoteFile );
				if ( videoNode ==  null ) {
					combinedAggregateNode = CombinedAggregateNode.getByFile( remoteFile );
				}
			}

			if ( videoNode == null && combinedAggregateNode == null ) {
				throw new UnsupportedOperationException( "We can only download files, File=" + remoteFile );
			}
		}

		// Acquire lock on the remote file so the cache will treat it as in-use
		FileLock lock = new FileLock( remoteFile );
		lock.acquire();

		try {
			URI resourceURI;

			if ( videoNode != null ) {
				// Caching is disabled because this call fills the cache. A cached result would be
				// a local file URI, which the HTTP GET below cannot fetch.
				resourceURI = getResourceURI( videoNode, rType, 0,
						false /* no caching */, false /* no auto format */,
						true /* secure */, true /* download */ );
			} else if ( combinedAggregateNode != null ) {
				resourceURI = getResourceURI( combinedAggregateNode, rType, 0,
						false /* no caching */, false /* no auto format */,
						true /* secure */, true /* download */ );
			} else {
				resourceURI = getResourceURI( remoteFile, rType, 0,
						false /* no caching */,	false /* no auto format */,
						true /* secure */, true /* download */ );
			}

			File outputFile = cacheFile.getCachePath();
			return writeUriToFile( resourceURI, outputFile, remoteFile, opControl );
		} finally {
			// Release the lock
			lock.release();
		}
	}

	public boolean getThumbnail( ZumoIdentifiable file, File outputFile, int height, int width ) throws IOException {
		ZumoServer server = getServerById( file.getServerId() );

		long videoNodeId = -1, combinedAggregateNodeId = -1;
		// Both the parcelable and node classes are recognised, but only when isNode() is true.
		// Other files fall back to a file-ID thumbnail.
		if ( ( file instanceof ZumoVideo ) && ( (ZumoVideo)file ).isNode() ) {
			videoNodeId = ( (ZumoVideo)file ).getMediaId( );
		} else if ( ( file instanceof VideoNode ) && ( (VideoNode)file ).isNode() ) {
			videoNodeId = ( (VideoNode)file ).getMediaId( );
		} else if ( (file instanceof ZumoCombinedAggregate) && ( (ZumoCombinedAggregate)file ).isNode() ) {
			combinedAggregateNodeId = ( (ZumoCombinedAggregate)file ).getMediaId( );
		} else if ((file instanceof CombinedAggregateNode) && ( (CombinedAggregateNode)file ).isNode() ) {
			combinedAggregateNodeId = ( (CombinedAggregateNode)file ).getMediaId( );
		}

		URI resourceURI = null;
		if ( videoNodeId >= 0 ) {
			resourceURI = server.videoNodeThumbnailURI( videoNodeId, height, width, true );
		} else if ( combinedAggregateNodeId >= 0 ) {
			resourceURI = server.combinedAggregateNodeThumbnailURI( combinedAggregateNodeId, height, width, true );
		} else {
			resourceURI = server.thumbnailURI( file.getFileId(), height, width, true );
		}

		// No OperationControl is passed, so a thumbnail download cannot be cancelled through one.
		return writeUriToFile( resourceURI, outputFile, file, null );
	}

	/**
	 * Get an URI for the remote file and type, backing by local cache. This function returns null if
	 * there is no corresponding local file.
	 *
	 * @param file - Remote file to be used to lookup the URI
	 * @param type - Resource type
	 * @return Local URI to the file
	 */
	private URI getCachedURI( ZumoIdentifiable file, ResourceType type ){
		URI resource = null;
		RemoteFile remoteFile = RemoteFile.getByFile( file );

		if ( remoteFile != null ) {
			CachedFile localFile = CachedFile.getForFileAndType( remoteFile, type );
			if ( localFile != null ) {
				if( localFile.isCached() ) {
					// Need to take care of the case here that the file is cached but
					// its cached state has not be reflected on its parent RemoteFile.
					// If it's not reflected, send a cache state change asynchronously.
					if ( !remoteFile.isResourceCached( localFile.getType() ) ) {
						RemoteFile.validateResourceCached( localFile );
					}

					resource = URIHelper.createURI( localFile.getCachePath() );
				} else{
					//Need to double check whether resourceType is in cache or not inside remote.
					//If it is, tell RemoteFile to validate caches. The request will be processed asynchronously.
					if ( remoteFile.isResourceCached( localFile.getType() ) ) {
						RemoteFile.validateResourceCached( localFile );
					}
				}
			}
		}
		return resource;
	}

	/**
	 * Get the URI for a song stream
	 *
	 * @param song - Song to stream
	 * @param secure - Pass true if secure is required (HTTPS)
	 * @return stream URI
	 */
	public URI getSongStreamURI( ZumoSongBase song, boolean secure ) throws URISyntaxException {
		return getSongStreamURI( song, secure, true );
	}

	public URI getSongStreamURI( ZumoSongBase song, boolean secure, boolean allowProxy ) throws URISyntaxException {
		URI resource = getResourceURI( song, ResourceType.STREAM, 0,
			true /* allow caching */, false /* no auto format */, secure /* https if secure */,
			false /* streaming (not downloading) */
		);

		// Use proxy if available
		if ( allowProxy && ( resource != null ) && !URIHelper.isFile( resource ) ) {
			// Make sure there's an instance of the local HTTP proxy
			HTTPServer.getInstance().startIfNotRunning();
			resource = HTTPProxy.getProxyURI( resource );
		}

		return resource;
	}

	/**
	 * Get the URI for a video stream
	 *
	 * @param video - Video to stream
	 * @param seek - Seek offset
	 * @param forceHLS - Force HTTP live streaming (HLS)
	 * @param secure - Pass true if secure is required (HTTPS)
	 * @return stream URI
	 */
	public URI getVideoStreamURI( ZumoFile video, int seek, boolean forceHLS,
		boolean secure ) throws URISyntaxException
	{
		// Only this ZumoFile overload checks the category. The ZumoVideoBase overloads pass
		// straight through.
		if ( video.getCategory() != FileCategory.Video ) {
			throw new UnsupportedOperationException( "The given file is not a video: " + video );
		}

		return getVideoStreamURIInternal( video, seek, forceHLS, secure, true /* allow HTTP proxy (via getProxyURI) */ );
	}

	public URI getVideoStreamURI( ZumoVideoBase video, int seek, boolean forceHLS,
	                              boolean secure ) throws URISyntaxException {
		return getVideoStreamURI( video, seek, forceHLS, secure, true );
	}

	public URI getVideoStreamURI( ZumoVideoBase video, int seek, boolean forceHLS,
	                              boolean secure, boolean allowProxy ) throws URISyntaxException {
		return getVideoStreamURIInternal( video, seek, forceHLS, secure, allowProxy );
	}

	private URI getVideoStreamURIInternal( ZumoFileBase video, int seek, boolean forceHLS,
	                              boolean secure, boolean allowProxy ) throws URISyntaxException {
		URI resource = getResourceURI( video, ResourceType.STREAM, seek,
			true /* allow caching */, forceHLS, secure,
			false /* streaming (not downloading) */
		);

		// If not HLS, use proxy if available
		if ( allowProxy && !forceHLS && ( resource != null ) && !URIHelper.isFile( resource ) ) {
			// Make sure there's an instance of the local HTTP proxy
			HTTPServer httpServer = HTTPServer.getInstance();
			httpServer.startIfNotRunning();

			resource = HTTPProxy.getProxyURI( resource );
		}

		return resource;
	}

	public URI getPhotoURI( ZumoPhotoBase photoBase, boolean secure ) throws URISyntaxException {
		return getPhotoURI( photoBase, secure, true );
	}

	public URI getPhotoURI( ZumoPhotoBase photoBase, boolean secure, boolean allowProxy ) throws URISyntaxException {
		URI resource = getResourceURI( photoBase, ResourceType.DOWNLOAD, 0,
			true /* allow caching */, false /* no auto format */, secure /* https if secure */,
			true /* downloading (not streaming) */ );

		// Use proxy if available
		if ( allowProxy && ( resource != null ) && !URIHelper.isFile( resource ) ) {
			// Make sure there's an instance of the local HTTP proxy
			HTTPServer httpServer = HTTPServer.getInstance();
			httpServer.startIfNotRunning();
			resource = HTTPProxy.getProxyURI( resource );
		}

		return resource;
	}

	public URI getResourceURI( ZumoFileBase file, ResourceType type, int seek, boolean allowCached,
	                           boolean forceHLS, boolean secure, boolean isDownload ) {
		URI resource = null;

		// Check if there is a cached version available
		if ( allowCached ) {
			// A cached local URI is returned as is and ignores secure and isDownload.
			resource = getCachedURI( file, type );
			if ( resource != null ) {
				return resource;
			}
		}

		// Otherwise computes a URI to the Zumo server
		ZumoServer server = getServerById( file.getServerId() );
		if ( server != null ) {
			try {
				// -1 means "not a node". Only IDs of 0 or more switch to node-specific preview and
				// thumbnail URIs.
				long videoNodeId = -1, combinedAggregateNodeId = -1;

				// Non-leaf aggregated media are addressed by their media ID
				if ( file instanceof ZumoAggregatingMediaBase ) {
					ZumoAggregatingMediaBase aggMedia = (ZumoAggregatingMediaBase) file;
					if ( !aggMedia.isLeaf() ) {
						if ( aggMedia instanceof ZumoVideoBase ) {
							videoNodeId = aggMedia.getMediaId();
						} else if ( aggMedia instanceof ZumoCombinedAggregateBase ) {
							combinedAggregateNodeId = aggMedia.getMediaId();
						}
					}
				}

				switch ( type ) {
					case PREVIEW:
						if ( videoNodeId >= 0 ) {
							resource = server.videoNodePreviewURI( videoNodeId, secure );
						} else if ( combinedAggregateNodeId >= 0 ) {
							resource = server.combinedAggregateNodePreviewURI( combinedAggregateNodeId, secure );
						} else {
							resource = server.previewURI( file.getFileId(), secure );
						}
						break;
					case THUMBNAIL:
						if ( videoNodeId >= 0 ) {
							resource = server.videoNodeThumbnailURI( videoNodeId, secure );
						} else if ( combinedAggregateNodeId >= 0 ) {
							resource = server.combinedAggregateNodeThumbnailURI( combinedAggregateNodeId, secure );
						} else {
							resource = server.thumbnailURI( file.getFileId(), secure );
						}
						break;
					// Downloads always use the file ID, even for nodes.
					case DOWNLOAD:
						resource = server.downloadURI( file.getFileId(), secure );
						break;
					case STREAM:
						// forMediaInfo is false here, so a non-forced HLS stream asks for
						// "m4v,3gp" without m3u8.
						StreamParams streamParams = getStreamParams( server, file, seek, false, forceHLS, isDownload );
						resource = server.streamURI( file.getFileId(), streamParams, secure );
						break;
					default:
						break;
				}
			} catch ( Exception e ) {
				Log.e( TAG, "Exception getting " + type + " URI for fileID=" + file.getFileId() + ", server=" + server, e );
			}
		}

		return resource;
	}

	public boolean isServerOnline( String serverId ) {
		final LocalServer localServer = LocalServer.getByServerId( serverId );
		return ( localServer == null ) ? false : localServer.getServerInfo().isOnline();
	}

	private boolean checkServerConnection( String serverId, RemoteServerException x ) {
		boolean started = false;

		// Only run task on connectivity failures
		if ( ( x != null ) && x.isConnectivityIssue() ) {
			final LocalServer localServer = LocalServer.getByServerId( serverId );
			if ( localServer != null ) {
				Log.d( TAG, "Checking server connection for server=" + localServer + ", exception=" + x );

				if ( localServer.getServerInfo().isOnline() ) {
					LocalServerConnectionValidationTask task = new LocalServerConnectionValidationTask( localServer );
					started = task.enqueue();
				}
			}
		}

		return started;
	}

	private static StreamParams getStreamParams( ZumoServer server, ZumoFileBase file, int seek,
	                                             boolean forMediaInfo, boolean forceHLS, boolean forDownload ) {
		StreamParams streamParams = null;

		// A null server or file yields null params.
		if ( ( server != null ) && ( file != null ) ) {
			streamParams = new StreamParams();

			streamParams.forceTranscode = DebugSettings.shouldForceTranscode();
			streamParams.seek = seek;

			// Only build other stream params specific to the server if server is a local server
			if ( !server.isZumoDrive() && server.isOnline() ) {
				ConnectionType connectionType = server.getServerInfo().getOptimalConnection().getType();
				boolean useWifi = ZumoDroid.isConnectingOverWifi();

				// Request appropriate formats and max width/height/bitrate to send the video in a
				// way that will play smoothly
				switch ( file.getCategory() ) {
					case Video:
						// Downloads take precedence over HLS. A download always asks for the
						// mp4download list, never m3u8.
						if ( forDownload ) {
							streamParams.formats = VIDEO_DOWNLOAD_FORMATS;
						} else if ( DeviceUtils.canSupportsHLS() ) {
							// m3u8 is requested alone only when forced. Media info requests get
							// "m4v,3gp,m3u8", while plain streams get "m4v,3gp".
							if ( forceHLS ) {
								streamParams.formats = HTTP_LIVE_STREAMING_FORMAT;
							} else if ( forMediaInfo ) {
								streamParams.formats = HONEYCOMB_VIDEO_FORMATS;
							} else {
								streamParams.formats = VIDEO_FORMATS_BASE;
							}
						} else {
							// Devices without HLS support get "m4v,3gp,flv".
							streamParams.formats = FROYO_VIDEO_FORMATS;
						}

						// We set max size to 1280x720, but we ask for 854x480
						streamParams.width = 854;
						streamParams.height = 480;
						streamParams.maxWidth = 1280;
						streamParams.maxHeight = 720;

						// The first matching branch wins, so tiers run from best to worst.
						// Downloads and LAN get 1024 of max 2048. Wi-Fi over a non-relay
						// connection gets 768/768. Wi-Fi over relay, or LTE, gets 512 of 768.
						// Anything else gets 320/320.
						if ( forDownload || ( connectionType == ConnectionType.LAN ) ) {
							streamParams.maxBitrate = 2048; // 2Mbps
							streamParams.bitrate = 1024;    // 1Mbps
						} else if ( useWifi && ( connectionType != ConnectionType.RELAY ) ) {
							streamParams.maxBitrate = 768;
							streamParams.bitrate = 768;
						} else if ( useWifi || ZumoDroid.isConnectingOverLTE() ) {
							streamParams.maxBitrate = 768;
							streamParams.bitrate = 512;
						} else {
							streamParams.maxBitrate = 320;
							streamParams.bitrate = 320;
						}

						// Pre-Honeycomb devices with certain Flash versions need a video delay
						if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
							int flashVersion = DeviceUtils.getFlashVersionCode();
							if ( !forDownload && ( flashVersion > 102000000 ) &&
							     ( flashVersion < 104000000 ) )
							{
								streamParams.videoDelay = 400;
							}
						}
						break;
					case Music:
						// Downloads get "mp4download,mp3,m4a", and streams get "mp3,m4a".
						streamParams.formats = forDownload ? AUDIO_DOWNLOAD_FORMATS : AUDIO_FORMATS;

						// The user's high-quality setting is read only when the connection is not
						// LAN, Wi-Fi or LTE and this is not a download. It then picks 128 of 160
						// over 96 of 128.
						if ( forDownload || ( connectionType == ConnectionType.LAN ) ) {
							// highest quality for downloads and on the local lan
							streamParams.maxBitrate = 320;
							streamParams.bitrate = 256;
						} else if ( useWifi ) {
							streamParams.maxBitrate = 320;
							streamParams.bitrate = 192;
						} else if ( ZumoDroid.isConnectingOverLTE() ) {
							streamParams.maxBitrate = 320;
							streamParams.bitrate = 128;
						} else if ( UserSettings.highQualityAudio() ) {
							streamParams.maxBitrate = 160;
							streamParams.bitrate = 128;
						} else {
							streamParams.maxBitrate = 128;
							streamParams.bitrate = 96;
						}
						break;
					default:
						Log.w( TAG, "No valid bitrate configurations for File=" + file + ", Server=" + server );
						break;
				}
			}
		}

		return streamParams;
	}
}
