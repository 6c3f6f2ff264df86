/*
 * Fetches the local server list from the main server, registers or updates each entry, and queues
 * connection checks. A static lastCheck timestamp, shared by all instances, limits
 * enqueueIfNecessary to one task per REFRESH_INTERVAL (60 s); resetLastChecked clears it. If the
 * fetch throws RemoteServerException and pingExistingServers is set, it instead checks every known
 * server that is not deleted directly. Otherwise it rebuilds the super root from each server's
 * root entry and broadcasts an online-status change.
 */
package com.elrador.sync.server;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocalServerInfoSyncTask extends SyncTask {

	private final static String TAG = LocalServerInfoSyncTask.class
    .getSimpleName();

  // Minimum time between server info refreshes
	private static final int REFRESH_INTERVAL = 1000 * 60;

	/**
	 * Epoch milliseconds of the last accepted refresh. At 0 the next enqueueIfNecessary always
	 * passes.
	 */
	private static long lastCheck = 0;

	/**
	 * When true, every listed server is refreshed and checked, and a failed fetch falls back to
	 * direct checks. When false, only brand-new servers, or deleted ones whose content is not yet
	 * reset, are refreshed, and a failed fetch returns false.
	 */
	private boolean pingExistingServers;

	public LocalServerInfoSyncTask() {
	  this(true);
  }

  public LocalServerInfoSyncTask(final SyncTaskListener listener) {
    this(true, listener);
  }

	public LocalServerInfoSyncTask(final boolean pingExistingServers) {
	  this(pingExistingServers, /* listener */ null);
  }

  public LocalServerInfoSyncTask(final boolean pingExistingServers,
      final SyncTaskListener listener) {
    super(listener);
		this.pingExistingServers = pingExistingServers;
  }

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	public static void resetLastChecked() {
		lastCheck = 0;
	}

	public static boolean enqueueIfNecessary() {
	  return enqueueIfNecessary(/* listener */ null);
  }

	/**
	 * This is the public method that should be used. It handles checking if
	 * enough time has elapsed since the last update and will enqueue an update
	 * if necessary
	 */
	public static boolean enqueueIfNecessary(final SyncTaskListener listener) {
	  LocalServerInfoSyncTask task = null;

		synchronized (LocalServerInfoSyncTask.class) {
			// Example: lastCheck is 70000 and now is 100000, so the gap of 30000 is not above
			// 60000. Nothing is queued and the call returns false.
			if (System.currentTimeMillis() - lastCheck > REFRESH_INTERVAL) {
				// The timestamp is updated inside the lock, so a concurrent caller in the same
				// window sees the new value and does not queue a second task.
				lastCheck = System.currentTimeMillis();
				task = new LocalServerInfoSyncTask();
        if (listener != null) {
          task.addListener(listener);
        }
			}
		}

		// Enqueue happens outside the lock and its result is returned.
		return (task != null) ? task.enqueue() : false;
	}

	@Override
  public boolean execute() throws Exception {
	  Log.i(TAG, "Refreshing server info");

    List<LocalServerInfo> infos;
    try {
      infos = ZumoManager.getInstance().getLocalServerInfo(false);
      Log.i(TAG, "Received " + infos.size() + " servers");
    } catch (final RemoteServerException e) {
      // Without the main server's list, each non-deleted server is checked directly using the info
      // already stored.
      if (pingExistingServers) {
        Log.i(TAG,
            "Main server is offline, connecting to servers directly");
        for (final LocalServer server : LocalServer.getLocalServers()) {
          if (!server.getServerInfo().isDeleted()) {
            new LocalServerConnectionCheckTask(server).enqueue();
          }
        }
      } else {
        return false;
      }
			// Reports success after the fallback even though the server list was not refreshed.
			return true;
		}

		// The throttle timestamp is only moved forward for a full ping or when no servers are
		// known yet.
		if (pingExistingServers || LocalServer.getLocalServers().isEmpty()) {
      lastCheck = System.currentTimeMillis();
    }

    // Puts servers marked last-online before the others. Collections.sort is stable, so order
    // within each group is kept.
    Collections.sort(infos, new Comparator<LocalServerInfo>() {
      @Override
      public int compare(final LocalServerInfo lhs, final LocalServerInfo rhs) {
        if (lhs.isLastOnline() == rhs.isLastOnline()) {
          return 0;
        }
        return lhs.isLastOnline() ? -1 : 1;
      }
    });
		List<ZumoFile> superRootChildren = new ArrayList<ZumoFile>(infos.size());
		for (LocalServerInfo serverInfo : infos) {
			boolean refreshServerInfo = false;
			String serverId = serverInfo.getServerId();
			// An entry without a server id is skipped entirely, including its root entry.
			if (StringUtils.isEmpty(serverId)) {
				continue;
			}
			if (serverInfo.getRootInfo() != null) {
				superRootChildren.add(serverInfo.getRootInfo());
			}

			// Deleted servers are not created on lookup. When the lookup gives null, the entry
			// gets no further handling.
			LocalServer localServer = LocalServer.getByServerId(serverId,
			    /* shouldCreate */ !serverInfo.isDeleted());
			if (localServer != null) {
				if (localServer.isBrandNew()) {
					Log.i(TAG, "Registering new server: " + serverInfo);
				}

				if (localServer.isBrandNew()
						|| (serverInfo.isDeleted() && !localServer
								.hasResetContent()) || pingExistingServers) {
					refreshServerInfo = true;
					localServer.updateServerInfo(serverInfo);
	          // Marking first discovery makes the connection check sync metadata even if the
	          // server was already online.
	          localServer.getServerInfo().setFirstDiscovery(true);
          localServer.save();
				}

				// If we are brand new or refreshing the server info then
				// enqueue the connection check
				if (refreshServerInfo) {
          // Cancels any pending check for this server first, so that only the one built from the
          // updated info runs.
          SyncManager.getInstance().cancel(
              new LocalServerConnectionCheckTask(localServer), true);
          Log.i(TAG, "checking connection for: " + localServer);
					boolean enqueued = (new LocalServerConnectionCheckTask(
							localServer)).enqueue();
					if (!enqueued)
						Log.w(TAG, "failed to enqueue connection check for "
								+ localServer);
				}
			}
		}

		// Hands the collected root entries to the super root, stamps the fetch time, saves it and
		// posts its sync broadcast.
		RemoteFile superRoot = RemoteFile.getSuperRoot();
		superRoot.processChildren(superRootChildren);
		superRoot.setLastFetched(System.currentTimeMillis());
		superRoot.save();
		superRoot.postSyncBroadcast();

		Intent intent = new Intent(ZumoDroid.getInstance()
				.getOnlineStatusChangedNotification());
		ZumoDroid.getInstance().sendBroadcast(intent);

		return true;
	}

  /**
   * Uses only pingExistingServers (1231 and 1237 are Boolean's hash values), so tasks with the
   * same flag are equal whatever their listeners.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (pingExistingServers ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof LocalServerInfoSyncTask))
      return false;
    LocalServerInfoSyncTask other = (LocalServerInfoSyncTask) obj;
    if (pingExistingServers != other.pingExistingServers)
      return false;
    return true;
  }
}
