/*
 * Re-verifies the signed-in user's credentials with the server as a high-priority sync task.
 * execute returns false only when the user is authenticated, the device is online and
 * verifyCredentials returns false. Being signed out, being offline, or an exception thrown during
 * verification all count as success. toString adds the current credentials to the base task
 * description.
 */
package com.elrador.sync;

import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;

/**
 * Sync Task for a user's authentication
 * 
 */
public class AuthenticationSyncTask extends SyncTask
{
    private static final String TAG = AuthenticationSyncTask.class.getSimpleName();

    public AuthenticationSyncTask()
    {

    }
    
    /**
     * The listener is handed to the base task and receives the result of execute, which lets a
     * caller react to a failed verification.
     */
    public AuthenticationSyncTask(final SyncTaskListener listener)
    {
        super(listener);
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
        // if authenticated, re-verify the credentials with the server
        if (AuthenticationManager.getInstance().isAuthenticated() && ZumoDroid.isOnline())
        {
            try
            {
                final boolean verified = AuthenticationManager.getInstance().verifyCredentials();
                
                // show a warning
                if (!verified)
                {
                    Log.w(TAG, "Could not verify credentials");
                    // Failure is reported only when the server answered and rejected the
                    // credentials.
                    return false;
                }
            }
            catch (final Exception ex)
            {
                // just log the exception, but still report success
                Log.w(TAG, "Exception validating our credentials...", ex);
            }
        }
        // Reached when not authenticated, when offline, when verified, or after a logged
        // exception.
        return true;
    }

    @Override
    public String toString()
    {
        return new StringBuilder(String.valueOf(super.toString())).append(" User=").append(AuthenticationManager.getInstance().getCredentials()).toString();
    }
}
