/*
 * Runs one CombinedAggregateSyncTask per online server, starting from each server's super root and
 * passing the same forceReset flag. The per-server tasks execute inline on this thread rather than
 * being enqueued, and their failures are logged and swallowed. The task succeeds when at least one
 * server's sync returns true.
 */
package com.elrador.sync.media;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class CombinedAggregateSyncRootsTask extends SyncTask {
    private static final String TAG = CombinedAggregateSyncRootsTask.class.getSimpleName();

    private boolean forceReset;

    public CombinedAggregateSyncRootsTask(boolean forceReset, SyncTask.SyncTaskListener listener) {
        super(listener);
        this.forceReset = forceReset;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    @Override
    public boolean execute() throws RemoteServerException {
        List<ZumoServer> servers = ZumoManager.getInstance().getServers();
        boolean success = false;

        for (ZumoServer server : servers) {
            // Offline servers are skipped here, so the reset that CombinedAggregateSyncTask can do
            // for an offline server is never requested from this loop.
            if (!server.isOnline()) {
                continue;
            }

            boolean taskSuccess = false;
            try {
                taskSuccess = new CombinedAggregateSyncTask(server, forceReset).execute();
            } catch (Exception e) {
                Log.d(TAG, "Failed to sync combinedaggregate root: " + server);
            }

            // Success only ever goes from false to true. One server returning true is enough, and
            // with no online servers the result is false.
            if (taskSuccess) {
                success = taskSuccess;
            }
        }
        return success;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Builds on the base hash and mixes in the flag, so tasks with different forceReset values
        // are kept apart.
        int result = super.hashCode();
        result = prime * result + (forceReset ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CombinedAggregateSyncRootsTask other = (CombinedAggregateSyncRootsTask) obj;
        if (forceReset != other.forceReset)
            return false;
        return true;
    }

}
