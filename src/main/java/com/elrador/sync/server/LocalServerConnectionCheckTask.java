/*
 * Re-checks how one local server can be reached and acts on the result. The constructor snapshots
 * the server's online and first-discovery flags. execute then refreshes the connection status, so
 * it can compare the old state with the new one. A server that just came online, or was just
 * discovered, gets a metadata sync for every file category. A deleted server that is offline gets
 * its content reset once. Every run ends with an online or offline broadcast for the server.
 */
package com.elrador.sync.server;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.DebugSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.CombinedAggregateSyncTask;

import java.util.EnumSet;

public class LocalServerConnectionCheckTask extends SyncTask {
	private static final String TAG = LocalServerConnectionCheckTask.class
			.getSimpleName();

	private LocalServer localServer;

	/**
	 * Both flags hold the state from before this run, because they are read at construction and
	 * execute only refreshes the status later.
	 */
	private boolean alreadyOnline;
    private boolean firstDiscovery;

	/**
	 * Reads the flags from the server's current info. A task built for the same server later may
	 * therefore start from a different snapshot.
	 */
	public LocalServerConnectionCheckTask(LocalServer localServer) {
		this(localServer, localServer.getServerInfo().isOnline(),
		    localServer.getServerInfo().isFirstDiscovery());
	}

	private LocalServerConnectionCheckTask(LocalServer localServer,
			boolean isAlreadyOnline, boolean isFirstDiscovery) {
		this.localServer = localServer;
		this.alreadyOnline = isAlreadyOnline;
		this.firstDiscovery = isFirstDiscovery;
	}

	public LocalServer getLocalServer() {
		return localServer;
	}

	@Override
	public boolean execute() throws Exception {
		// do a bunch of connectivity checks and update the status with results
		Log.i(TAG, "Checking connection info for: " + localServer.toString());
		Log.i(TAG, "Current connectivity: "
				+ ZumoDroid.getConnectivityManager().getActiveNetworkInfo());
		LocalServerInfo serverInfo = localServer.getServerInfo();
		ZumoServer server = ZumoManager.getInstance().getServerById(
				serverInfo.getServerId());
		// Refreshes the status in place, using the forced-relay debug switch and the active
		// network. isOnline and getOptimalConnection below read the refreshed result.
		serverInfo.refreshConnectionStatus(
		    DebugSettings.shouldForceRelayProxy(),
				ZumoDroid.getConnectivityManager().getActiveNetworkInfo());
        // Clears the stored flag so that later checks treat the server as known. The
        // firstDiscovery field still carries the old value for the rest of this run.
        serverInfo.setFirstDiscovery(false);
		ConnectionInfo info = serverInfo.getOptimalConnection();
		String name = serverInfo.getServerName();
		// A missing or unconnectable connection is only logged here; the online decision below
		// comes from isOnline.
		if (info == null || !info.isConnectable()) {
			Log.i(TAG, "Cannot find a connection to: " + name);
		} else {
			Log.i(TAG,
					String.format("Connected to %s via %s (%s)", name, info
							.getType().toString(), info
							.getHostWithPort(false)));
		}
		// Do work depending on results
		if (serverInfo.isOnline()) {
			// Example: with alreadyOnline false and the server now online, metadata is synced.
			// With alreadyOnline true and firstDiscovery false, the sync is skipped and only the
			// broadcast goes out.
			if (!alreadyOnline || firstDiscovery) {
			    Log.i(TAG, "Server came online: " + serverInfo.getServerName());
			    SyncManager.getInstance().syncMetadata(server,
			        EnumSet.allOf(FileCategory.class));
				if (ZumoDroid.getInstance()
						.syncCombinedAggregateNodes()) {
					new CombinedAggregateSyncTask(server, false).enqueue();
				}
			}
			localServer.sendOnlineBroadcast(true);
		} else {
			if (alreadyOnline || firstDiscovery) {
			    Log.i(TAG, "Server went offline: " + serverInfo.getServerName());
			}
			// If the server is deleted and its content has not been reset yet,
			// reset the content
			if (serverInfo.isDeleted() && !localServer.hasResetContent()) {
				// hasResetContent is set at the end of this branch, so the reset and the aggregate
				// reset task run at most once until that flag is cleared elsewhere.
				SyncManager.getInstance().resetMetadata(server,
				    EnumSet.allOf(FileCategory.class));
				if (ZumoDroid.getInstance()
						.syncCombinedAggregateNodes()) {
					new CombinedAggregateSyncTask(server, true).enqueue();
				}
				localServer.setHasResetContent(true);
			}
			localServer.sendOnlineBroadcast(false);
		}
		return true;
	}

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	/**
	 * Combines the superclass hash with the server's hash, matching equals, which compares tasks
	 * by server.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((localServer == null) ? 0 : localServer.hashCode());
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
		LocalServerConnectionCheckTask other = (LocalServerConnectionCheckTask) obj;
		if (localServer == null) {
			if (other.localServer != null)
				return false;
		} else if (!localServer.equals(other.localServer))
			return false;
		return true;
	}
}
