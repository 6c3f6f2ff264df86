/*
 * Re-validates the current best connection of either every local server or a single given server.
 * A server with an optimal connection that fails validation is broadcast as offline, and a full
 * LocalServerConnectionCheckTask is queued to search for a route again. A server that passes is
 * broadcast as online. A server with no optimal connection is skipped with no broadcast.
 */
package com.elrador.sync.server;

import android.util.Log;

import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.Collection;
import java.util.LinkedList;

public class LocalServerConnectionValidationTask extends SyncTask {
	private static final String TAG = LocalServerConnectionValidationTask.class
			.getSimpleName();

	/**
	 * Holds the servers that execute walks through. hashCode and equals are based on it, so two
	 * validation tasks match only when their collections are equal.
	 */
	Collection<LocalServer> serversToCheck;

	public LocalServerConnectionValidationTask() {
		serversToCheck = LocalServer.getLocalServers();
	}

	public LocalServerConnectionValidationTask(LocalServer server) {
		serversToCheck = new LinkedList<LocalServer>();
		serversToCheck.add(server);
	}

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	@Override
	public boolean execute() {
		for (LocalServer server : serversToCheck) {
			// A server without an optimal connection has nothing to validate, so it gets neither a
			// broadcast nor a follow-up task.
			if (server.getServerInfo()
					.getOptimalConnection() != null) {
				if (!server.getServerInfo()
						.validateConnectionStatus()) {
					// The offline broadcast goes out before the check task is queued, so listeners
					// see the server as offline until that check reports back.
					server.sendOnlineBroadcast(false);
					Log.i(TAG, "optimal connection failed, queuing " + server
							+ " connection task");
					new LocalServerConnectionCheckTask(server).enqueue();
				} else {
					Log.i(TAG, "checked " + server);
					server.sendOnlineBroadcast(true);
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((serversToCheck == null) ? 0 : serversToCheck.hashCode());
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
		LocalServerConnectionValidationTask other = (LocalServerConnectionValidationTask) obj;
		if (serversToCheck == null) {
			if (other.serversToCheck != null)
				return false;
		} else if (!serversToCheck.equals(other.serversToCheck))
			return false;
		return true;
	}
}
