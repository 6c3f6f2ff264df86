/*
 * Fetches the latest client update info as a high-priority sync task and stores it in
 * UpdateSettings when the server returns some. Every instance equals every other instance, so it
 * behaves as a single interchangeable task wherever tasks are compared by equals or hashed.
 */
package com.elrador.sync;

import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.configuration.UpdateSettings;
import com.elrador.droid.managers.ZumoManager;

/**
 * Sync task for checking the latest client application versions.
 *
 */
public class ClientUpdateSyncTask extends SyncTask
{
    public ClientUpdateSyncTask()
    {
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.sync.SyncTask#getPriority()
     */
    @Override
    public SyncManager.Priority getPriority()
    {
        return SyncManager.Priority.HIGH;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.sync.SyncTask#execute()
     */
    @Override
    public boolean execute() throws Exception
    {
        // sync up the latest client installation
        boolean didUpdate = false;
        UpdateInfo info = ZumoManager.getInstance().getClientUpdateInfo();
        if (info != null)
        {
            UpdateSettings.setUpdateInfo(info);
            didUpdate = true;
        }

        // False when no update info came back, in which case the stored settings are left
        // untouched.
        return didUpdate;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two instances are equal whenever both are ClientUpdateSyncTask, whatever else they hold.
        return o!=null && o instanceof ClientUpdateSyncTask;
    }

    @Override
    public int hashCode()
    {
        // A fixed hash keeps hashCode consistent with equals, since all instances are equal.
        return 13;
    }
}
