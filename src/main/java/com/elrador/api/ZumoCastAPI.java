/*
 * Wraps a remote account service and the user's local media servers behind one object per
 * credential set, passing that credential's token and secret on every call. Account-level calls
 * (roots, server list, client updates) go through ServerAPI, while browsing, paging change feeds,
 * uploads and building download, stream and thumbnail URIs go through the LocalServerAPI singleton
 * together with a LocalServerInfo naming the target server. Callers obtain an instance from
 * getInstance and, for per-server calls, a LocalServerInfo usually taken from getLocalServerInfo.
 */
package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.internal.ResourceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.remote.LocalServerAPI;
import com.elrador.remote.ServerAPI;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZumoCastAPI
{
  public static final String API_VERSION = "1.0";
  /**
   * Cache of facades keyed by credentials, so lookups depend on UserCredentials equality and
   * hashing; entries are only added here and never removed, so each distinct credential set stays
   * cached for the life of the class.
   */
  private static Map<UserCredentials,ZumoCastAPI> apiInstances = new HashMap<>();
  
  public static final String FILE_ID = "local_server_file_id";
  public static final String PARENT_ID = "local_server_parent_id";

  private UserCredentials credentials;
  private ServerAPI api;
  
  private ZumoCastAPI(UserCredentials uc)
  {
    credentials = uc;
    api = ServerAPI.getInstance();
  }
  
  /**
   * Synchronized so two threads asking for the same credentials cannot both miss the check and
   * store two different facades; the second caller always gets the object the first one created.
   */
  public static synchronized ZumoCastAPI getInstance(UserCredentials uc)
  {
    if (!apiInstances.containsKey(uc))
    {
      apiInstances.put( uc, new ZumoCastAPI(uc));
    }
    return apiInstances.get(uc);
  }

  public List<Map<String,Object>> getRoots() throws RemoteServerException
  {
    return api.getRoots(credentials.getToken(), credentials.getUserAuthSecret());
  }

  public List<LocalServerInfo> getLocalServerInfo(boolean checkConnections) throws RemoteServerException
  {
    // Each element of the returned list is expected to be a map of server fields; any other
    // element type fails with a ClassCastException at the cast below.
    List<Object> remoteList = api.getLocalServerInfo(credentials.getToken(), credentials.getUserAuthSecret());
    List<LocalServerInfo> ret = new ArrayList<>(remoteList.size());
    Map<String,Object> remoteListItem;
    LocalServerInfo localServerInfo;
    for (Object remoteListItemObj : remoteList)
    {
      remoteListItem = (Map<String,Object>)remoteListItemObj;
      localServerInfo = new LocalServerInfo();
      localServerInfo.updateFromServer(remoteListItem);
      ret.add(localServerInfo);
      // Only servers whose last known state was online are probed, and only when the caller asks
      // for it; the probe updates the same object already added to the result list.
      if (checkConnections && localServerInfo.isLastOnline())
      {
        localServerInfo.refreshConnectionStatus();
      }
    }
    return ret;
  }
  
  public Map<String,Object> getMediaFileInfo(LocalServerInfo serverInfo, long file_id, StreamParams streamParams) 
      throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getMediaInfo(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, file_id, streamParams);
  }
  
  /**
   * The change feeds share one paging shape: entries changed since lastUpdateTime, starting at
   * page_start_id, at most pageSize per call, all forwarded unchanged to the local server API.
   */
  public Map<String,Object> getChangedSongs(LocalServerInfo serverInfo, long lastUpdateTime, long page_start_id, int pageSize) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getChangedSongs(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, lastUpdateTime, page_start_id, pageSize);
  }
  
  public Map<String,Object> getChangedVideos(LocalServerInfo serverInfo, long lastUpdateTime, long page_start_id, int pageSize) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getChangedVideos(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, lastUpdateTime, page_start_id, pageSize);
  }
  
  public Map<String,Object> getChangedPhotos(LocalServerInfo serverInfo, long lastUpdateTime, long page_start_id, int pageSize) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getChangedPhotos(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, lastUpdateTime, page_start_id, pageSize);
  }
  
  public Map<String,Object> getChangedPlaylists(LocalServerInfo serverInfo, long lastUpdateTime, long page_start_id, int pageSize) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getChangedPlaylists(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, lastUpdateTime, page_start_id, pageSize);
  }
  
  public Map<String,Object> getChangedPhotoAlbums(LocalServerInfo serverInfo, long lastUpdateTime, long page_start_id, int pageSize) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getChangedPhotoAlbums(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, lastUpdateTime, page_start_id, pageSize);
  }
  
  public Map<String,Object> getVideoNodes(LocalServerInfo serverInfo, long node_id) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getVideoNodes(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, node_id);
  }
  
  public Map<String,Object> getCombinedAggregateNodes(LocalServerInfo serverInfo, long node_id) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().getCombinedAggregateNodes(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, node_id);
  }
  
  public Map<String,Object> list(LocalServerInfo serverInfo, long folderId) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().list(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, folderId);
  }
  
  /**
   * Same as the three-argument form with ancestor info turned off.
   */
  public Map<String,Object> info(LocalServerInfo serverInfo, long fileId) throws RemoteServerException
  {
    return info(serverInfo, fileId, false);
  }
  
  public Map<String,Object> info(LocalServerInfo serverInfo, long fileId, boolean include_ancestor_info) throws RemoteServerException
  {
    return LocalServerAPI.getInstance().info(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, include_ancestor_info);
  }
  
  public URI downloadURI(LocalServerInfo serverInfo, long fileId, boolean transcoded) throws RemoteServerException
  {
    // The resource URI call takes three id slots (file, video node, combined aggregate node);
    // downloads fill only the file slot, pass -1 for the other two and send no stream parameters.
    return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, -1, -1, null, ResourceType.DOWNLOAD, transcoded);
  }
  
  public Map<String,Object> uploadFile(LocalServerInfo serverInfo, String serverPath, File file, OperationControl opCtrl) 
      throws RequestCancelled, RemoteServerException
  {
    // Strip the leading root segment (drive) from the path
    String remotePath = serverPath.substring(serverPath.indexOf("/",1));
    // A missing "storage_left" entry yields null, and unboxing it into a long throws
    // NullPointerException before any upload starts.
    long freeSpace = (Long)LocalServerAPI.getInstance().getStorageInfo(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo).get("storage_left");
    // A file larger than the reported free space is not sent at all and the caller receives null,
    // distinct from the exception thrown when an attempted upload fails.
    if (file.length() > freeSpace)
    {
      return null;
    } else
    {
      Map<String,Object> ret = LocalServerAPI.getInstance().uploadFile(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, remotePath, file, opCtrl);
      if (ret != null && ret.containsKey("file_info"))
      {
        // On success only the nested "file_info" map is returned, not the whole response.
        return (Map<String,Object>)ret.get("file_info");
      } else
      {
        throw new RemoteServerException("Error uploading file");
      }
    }
  }
    
  public void uploadToSpecialFolder(LocalServerInfo serverInfo, File file, long folderId, OperationControl opCtrl) 
      throws RequestCancelled, RemoteServerException
  {
    LocalServerAPI.getInstance().uploadToSpecialFolder(credentials.getToken(), credentials.getUserAuthSecret(), 
        serverInfo, file, folderId, opCtrl);
  }

  /**
   * @deprecated Use streamURI(LocalServerInfo,long,StreamParams,boolean)
   */
  @Deprecated
  public URI streamURI(LocalServerInfo serverInfo, long fileId,
      String formats,
      int bitrate, int width, int height, int maxWidth, int maxHeight, int expiration, boolean transcoded) throws RemoteServerException
  {
    // Bridges the old argument list onto StreamParams; the single bitrate value is used as both
    // the target and the maximum bitrate.
    StreamParams sp = new StreamParams();
    sp.formats = formats;
    sp.bitrate = bitrate;
    sp.maxBitrate = bitrate;
    sp.width = width;
    sp.height = height;
    sp.maxWidth = maxWidth;
    sp.maxHeight = maxHeight;

    return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, -1, -1, sp, ResourceType.STREAM, transcoded);
  }
  
  public URI streamURI(LocalServerInfo serverInfo, long fileId,
      StreamParams streamParams, boolean secure) throws RemoteServerException
  {
    // The boolean is passed through as the last argument of the resource URI call, the same
    // position the deprecated overload fills with its transcoded flag.
    return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, -1, -1, streamParams, ResourceType.STREAM, secure);
  }
  
  public URI thumbnailURI(LocalServerInfo serverInfo, long fileId, int maxHeight, int maxWidth, boolean secure) throws RemoteServerException
  {
    // Thumbnails only carry size bounds; note the argument order is height before width, matching
    // the other thumbnail builders.
    StreamParams sp = new StreamParams();
    sp.maxHeight = maxHeight;
    sp.maxWidth = maxWidth;
    return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, -1, -1, sp, ResourceType.THUMBNAIL, secure);
  }
  
  public URI videoNodeThumbnailURI(LocalServerInfo serverInfo, long nodeId, int maxHeight, int maxWidth, boolean secure) throws RemoteServerException
  {
    StreamParams sp = new StreamParams();
    sp.maxHeight = maxHeight;
    sp.maxWidth = maxWidth;
    // Same thumbnail request as thumbnailURI, but the id goes in the video-node slot with the file
    // and aggregate slots set to -1.
    return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, -1, nodeId, -1, sp, ResourceType.THUMBNAIL, secure);
  }
  
  public URI combinedAggregateNodeThumbnailURI(LocalServerInfo serverInfo, long nodeId, int maxHeight, int maxWidth, boolean secure) throws RemoteServerException
  {
    StreamParams sp = new StreamParams();
    sp.maxHeight = maxHeight;
    sp.maxWidth = maxWidth;
    // Here the id goes in the third, combined-aggregate slot, with the file and video-node slots
    // set to -1.
    return LocalServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, -1, -1, nodeId, sp, ResourceType.THUMBNAIL, secure);
  }
  
  public Map<String,Object> getClientUpdateInfo(
          String client,
          String version,
          String deviceModel,
          boolean waitForProductionVer) throws RemoteServerException
  {
    // Account-level check against the remote service, like getRoots, so no LocalServerInfo is
    // needed; the client, version and device strings are forwarded unchanged.
    return api.getClientUpdateInfo(
          credentials.getToken(), credentials.getUserAuthSecret(),
          client, version, deviceModel, waitForProductionVer);
  }
}
