/*
 * Runs a video sync against one server. It first refreshes the children of a video node from the
 * server and broadcasts that the node changed. When the task was built to sync leaves, it then
 * drives a metadata sync through MetadataSync, using an inner delegate that supplies the
 * video-specific queries, database helpers, broadcast names and page size. A static counter is
 * raised and lowered around that metadata phase, so isDoingWork can report whether any such phase
 * is running. The sentMetadataStart flag is shared between the delegate and execute, so an end
 * status is sent only when a start status was sent.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.VideoNode;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class VideoSyncTask extends SyncTask {

  private static final String TAG = VideoSyncTask.class.getSimpleName();
  
  private ZumoServer server;
  
  private VideoNode node;
  private boolean syncLeaves;
  private boolean forceReset;
  
  /**
   * Set by the delegate the first time it announces a metadata update start; execute reads it in
   * its finally block to decide whether a matching end status must be sent.
   */
  private boolean sentMetadataStart = false;
  
  /**
   * Counts metadata phases that have passed startingSync but not yet endingSync, across all
   * instances; zero means none is running.
   */
  private static int syncCount = 0;

  public static synchronized boolean isDoingWork(){
    return syncCount != 0;
  }
  
  private static void startingSync(ZumoServer server){
    syncCount++;
  }
  
  private static void endingSync(ZumoServer server){
    syncCount--;
  }

  /**
   * Adapter handed to MetadataSync, where each method supplies one video-specific piece of the
   * generic metadata sync: the server query, node conversion, bulk insert, delete query, broadcast
   * names and page size.
   */
  private final MetadataSync.Delegate<ZumoVideo, VideoNode, VideoSyncResults> VIDEO_SYNC_DELEGATE = new MetadataSync.Delegate<ZumoVideo, VideoNode, VideoSyncResults>() {
    @Override
    public VideoSyncResults getChanged(String serverId, long mtime, long startId, int pageSize)
            throws RemoteServerException {
      return ZumoManager.getInstance().getChangedVideos(serverId, mtime, startId, pageSize);
    }

    @Override
    public void sendMetadataUpdateStart() {
      // Guard so that the start status goes out at most once per task, however often MetadataSync
      // calls this.
      if (!sentMetadataStart) {
        MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
        sentMetadataStart = true;
      }
    }

    @Override
    public VideoSyncResults getResetResults(String serverId) {
      // Builds a result carrying status 205, the code SyncCollection.process handles as a content
      // reset for the server.
      return new VideoSyncResults(serverId, 205L, 1L, null);
    }

    @Override
    public VideoNode updateFromServer(ZumoVideo video, boolean commit) {
      return VideoNode.updateFromServer(video, commit);
    }

    @Override
    public DatabaseUtils.InsertHelper getInsertHelper() {
      return VideoNode.getInsertHelper();
    }

    @Override
    public void performBulkInsert(DatabaseUtils.InsertHelper ih, List<VideoNode> allRecords) {
      VideoNode.performBulkInsert(ih, allRecords);
    }

    @Override
    public FileCategory getCategory() {
      return FileCategory.Video;
    }

    @Override
    public SQL getContentResetByServerQuery() {
      return SQL.VIDEO_DELETE_BY_SERVER;
    }

    @Override
    public String getBroadcastToRefreshUI() {
      return "com.elrador.droid.action.ACTION_SYNC_VIDEOS";
    }

    @Override
    public String getUpdateBroadcastSyncExtrasKey() {
      return "com.motorola.zumocast.sync.videoSyncResults";
    }

    @Override
    public int getPageSize() {
      return 200;
    }
  };
  
  /**
   * All public constructors funnel here; syncLeaves selects whether execute also runs the metadata
   * phase, and forceReset whether that phase begins by resetting the server's media.
   */
  private VideoSyncTask(VideoNode node, ZumoServer server, SyncTaskListener listener, boolean syncLeaves, boolean forceReset) {
    super(listener);
    this.node = node;
    this.server = server;
    this.syncLeaves = syncLeaves;
    this.forceReset = forceReset;
  }
  
  public VideoSyncTask(ZumoServer server, boolean force) {
    // Full sync for a server: it starts at the super root and turns the metadata phase on, with
    // force deciding whether a reset runs first.
    this(VideoNode.getSuperRoot(), server, null, true, force);
  }
  
  public VideoSyncTask(VideoNode node) {
    this(node, null);
  }
  
  public VideoSyncTask(VideoNode node, SyncTaskListener listener) {
    // Node-only sync: it looks the server up by the node's server id and leaves the metadata phase
    // off, so execute only refreshes the node's children.
    this(node, ZumoManager.getInstance().getServerById(node.getServerId()), listener, false, false);
  }

  @Override
  public SyncManager.Priority getPriority() {
    // Node refreshes, where syncLeaves is false, run at HIGH priority; full metadata syncs run at
    // MEDIUM.
    return this.syncLeaves ? SyncManager.Priority.MEDIUM : SyncManager.Priority.HIGH;
  }
  
  @Override
  public boolean execute() throws RemoteServerException {
    // Do the server stuff.
    if(!server.isZumoDrive()) {
      // Children are fetched only while the server is online, but the metadata phase below can
      // still run offline when forceReset is set.
      if(server.isOnline()) { 
        syncVideoNodeChildren();
      }
      
      // Check to see if the FileNode needs to be sync with the server
      if(this.syncLeaves && ((ZumoDroid.getInstance().syncMetadata(FileCategory.Video) && server.isOnline()) || this.forceReset)) {
        
        // Reached when leaves are wanted and either video metadata sync is enabled with the server
        // online, or a reset is forced; for example, an offline server with forceReset true still
        // gets its media reset, while the sync call below is skipped.
        VideoSyncTask.startingSync(server);
        try{
          Log.d(TAG, "Syncing videos for server: " + server + ", node=" + node);
          
          if(this.forceReset) {
            MetadataSync.resetMediaForServer(server, VIDEO_SYNC_DELEGATE);
          }
          
          // Checked again because the branch may have been entered only for the forced reset.
          if(server.isOnline() && ZumoDroid.getInstance().syncMetadata(FileCategory.Video)) {
            MetadataSync.syncMediaFromServer(server, VIDEO_SYNC_DELEGATE);
          }
        } finally {
          // The finally ensures the end status and the counter decrement both happen even when a
          // RemoteServerException escapes.
          if(sentMetadataStart) {
            MetadataSync.sendMetadataSyncStatus(server, FileCategory.Video, false);
          }
          VideoSyncTask.endingSync(server);
        }
      }
    }
    // Returns true on every path; failures surface only as a thrown RemoteServerException.
    return true;
  }
  
  /**
   * Refreshes the direct children of node from the server and broadcasts the change; when isNode
   * is false, nothing is fetched or sent.
   */
  private void syncVideoNodeChildren() throws RemoteServerException {
    // Do the server stuff.
    if(node.isNode()) {
      String serverId = node.getServerId();
      
      // For the super root, the server id comes from the server's info rather than from the node.
      if(node.isSuperRoot() && !server.isZumoDrive()) {
        serverId = server.getServerInfo().getServerId();
      } else if(node.isSuperRoot()){
        serverId = "";
      }
      
      List<ZumoVideo> listData;
      
      // The super root is queried by server id, and any other node by the node itself.
      if (node.isSuperRoot()) {
        listData = ZumoManager.getInstance().getVideoNodes(serverId);
      } else {
        listData = ZumoManager.getInstance().getVideoNodes(node);
      }
      
      // A null list leaves the node and its fetch time untouched, but the broadcast below is still
      // sent.
      if(listData != null) {
        node.processChildren(listData, serverId);
        node.setLastFetched(System.currentTimeMillis());
        node.save();
      }
      
      Intent broadcastIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_VIDEOS");
      // The extras carry node.getServerId(), not the serverId derived above.
      broadcastIntent.putExtra("com.elrador.file.VideoNode.nodeId", node.getMediaId());
      broadcastIntent.putExtra("com.elrador.file.RemoteFile.serverId", node.getServerId());

      ZumoDroid.getInstance().sendBroadcast(broadcastIntent);
    }
  }

  @Override
  public int hashCode() {
    // Combines the superclass hash with the same four fields that equals compares, so equal tasks
    // hash alike; 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (forceReset ? 1231 : 1237);
    result = prime * result + ((node == null) ? 0 : node.hashCode());
    result = prime * result + ((server == null) ? 0 : server.hashCode());
    result = prime * result + (syncLeaves ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Superclass equality is tested first, so two tasks with the same fields still differ when the
    // state held by SyncTask differs.
    if (!super.equals(obj))
      return false;
    if (!(obj instanceof VideoSyncTask))
      return false;
    VideoSyncTask other = (VideoSyncTask) obj;
    if (forceReset != other.forceReset)
      return false;
    if (node == null) {
      if (other.node != null)
        return false;
    } else if (!node.equals(other.node))
      return false;
    if (server == null) {
      if (other.server != null)
        return false;
    } else if (!server.equals(other.server))
      return false;
    if (syncLeaves != other.syncLeaves)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return super.toString() + " Server=" + server;
  }
}
