/*
 * Keeps the stored CombinedAggregateNode tree of one server up to date. execute optionally deletes
 * the server's stored nodes first, then, when the server is online, fetches the children of the
 * node from ZumoManager. It stores them on the node, saves it and broadcasts an intent so
 * listeners can refresh. A static counter tracks running executions for isDoingWork.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

/**
 * Fetches the combined aggregate children of one node for a server. With forceReset, it first
 * deletes all of that server's nodes.
 */
public class CombinedAggregateSyncTask extends SyncTask {
    private static final String TAG = CombinedAggregateSyncTask.class.getSimpleName();

    /**
     * This is shared by every instance. It is raised before work starts and lowered in a finally
     * block, so it returns to its previous value even when the fetch throws.
     */
    private static int syncCount = 0;

    /**
     * @return true if the {@link CombinedAggregateSyncTask} is actually getting
     *         work done.
     */
    public static synchronized boolean isDoingWork() {
        return syncCount != 0;
    }

    private static void startingSync() {
        syncCount++;
    }

    private static void endingSync() {
        syncCount--;
    }

    private CombinedAggregateNode node;
    private ZumoServer server;
    private boolean forceReset;

    public CombinedAggregateSyncTask(ZumoServer server, boolean forceReset) {
        // The server-level form starts from the super root and is the only constructor that can
        // set forceReset.
        this(CombinedAggregateNode.getSuperRoot(), server, (SyncTask.SyncTaskListener) null, forceReset);
    }

    public CombinedAggregateSyncTask(CombinedAggregateNode node) {
        this(node, (SyncTask.SyncTaskListener) null);
    }

    public CombinedAggregateSyncTask(CombinedAggregateNode node, SyncTask.SyncTaskListener listener) {
        // The server is looked up from the node's server id, and this lookup must succeed because
        // execute dereferences server without a null check.
        this(node, ZumoManager.getInstance().getServerById(node.getServerId()), listener, false);
    }

    private CombinedAggregateSyncTask(CombinedAggregateNode node, ZumoServer server, SyncTask.SyncTaskListener listener, boolean forceReset) {
        super(listener);
        this.node = node;
        this.server = server;
        this.forceReset = forceReset;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    @Override
    public boolean execute() throws RemoteServerException {
        // Don't sync zumo drives or offline servers. If forceReset is true
        // continue to sync and reset combineraggregatenodes.
        if (server.isZumoDrive() || (!server.isOnline() && !forceReset)) {
            // Skipped work still counts as success and leaves syncCount untouched.
            return true;
        }
        startingSync();

        try {
            // The reset runs first, so what an online server then sends is kept. An offline server
            // reaches here only with forceReset, and then only the reset runs.
            if (forceReset) {
                Log.d(TAG, "Resetting CombinedAggregateNodes for server: " + server);
                CombinedAggregateNode.deleteByServer(server.getServerInfo().getServerId());
            }
            if ((server.isOnline()) && (node != null)) {
                // sync CombinedAggregates nodes
                Log.d(TAG, "Syncing CombinedAggreateNodes for server: " + server + ", node=" + node);
                syncCombinedAggregateNodes();
            }

        } finally {
            endingSync();
        }

        return true;
    }

    private void syncCombinedAggregateNodes() throws RemoteServerException {
        // Only a non-null node for which isNode is true is fetched; otherwise nothing is fetched
        // and no broadcast is sent.
        if (node == null || !node.isNode()) {
            return;
        }

        // server Id that you want to fetch the root for
        String serverId = node.getServerId();

        // For the super root, the id comes from the server object because the super root's own id
        // is not used here. The empty-string branch covers a zumo drive, which execute already
        // filters out.
        if (node.isSuperRoot() && !server.isZumoDrive()) {
            serverId = server.getServerInfo().getServerId();
        } else if (node.isSuperRoot()) {
            serverId = "";
        }

        List<ZumoCombinedAggregate> listData;
        // The super root is fetched by server id, and any other node is fetched by passing the
        // node itself.
        if (node.isSuperRoot()) {
            listData = ZumoManager.getInstance().getCombinedAggregateNodes(serverId);
        } else {
            listData = ZumoManager.getInstance().getCombinedAggregateNodes(node);
        }

        // A null list leaves the node and its last-fetched time unchanged, but the broadcast below
        // still goes out.
        if (listData != null) {

            node.processChildren(listData, serverId);
            node.setLastFetched(System.currentTimeMillis());
            node.save();
        }

        // Notify the UI that the node was synced.
        Intent broadcastIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_COMBINED_AGGR");
        // The broadcast carries the node's own media id and server id, not the serverId chosen
        // above, so a super-root broadcast carries the super root's ids.
        broadcastIntent.putExtra("com.elrador.file.CombinedAggregate.nodeId", node.getMediaId());
        broadcastIntent.putExtra("com.elrador.file.RemoteFile.serverId", node.getServerId());
        ZumoDroid.getInstance().sendBroadcast(broadcastIntent);

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash mixes forceReset, node and server over the base hash, which keeps it consistent
        // with the fields equals compares.
        int result = super.hashCode();
        result = prime * result + (forceReset ? 1231 : 1237);
        result = prime * result + ((node == null) ? 0 : node.hashCode());
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof CombinedAggregateSyncTask))
            return false;
        CombinedAggregateSyncTask other = (CombinedAggregateSyncTask) obj;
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
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " Server=" + server;
    }
}
