package com.elrador.droid.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.BaseAdapter;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches server status keyed by server ID. The cache is refreshed on demand and on online-status
 * broadcasts while listening.
 */
public abstract class ServerBackedAdapter extends BaseAdapter implements ZumoServiceHandler
{
    private ZumoListActivity activity;
    private Map<String, LocalServerStatus> servers = Collections.emptyMap();
    
    /**
     * Constructs and optionally populates the mapping of servers by server ID from the <code>ZumoService</code>.
     * Only calls {@link #refreshServers() refreshServers()} if <code>refreshServers</code> is true.
     * 
     * @param activity The <code>ZumoListActivity</code> to be used by this adapter.
     * @param refreshServers Populates the server map via a <code>ZumoService</code> call if true.
     */
    public ServerBackedAdapter(ZumoListActivity activity, boolean refreshServers)
    {
        this.activity = activity;
        if (refreshServers)
        {
            refreshServers();
        }
    }

    /**
     * Constructs and populates the mapping of servers by server ID from the <code>ZumoService</code>.
     * 
     * @param activity The <code>ZumoListActivity</code> to be used by this adapter.
     */
    public ServerBackedAdapter(ZumoListActivity activity)
    {
        this(activity, true);
    }

    /**
     * Obtains a fresh list of available servers and updates the cached copy.
     */
    public void refreshServers()
    {
        // Without a service the previous map is kept unchanged.
        if (getZumoService() != null)
        {
            try
            {
                List<LocalServerStatus> infoList = getZumoService().getLocalServerInfo();
                Map<String, LocalServerStatus> serverMap = new HashMap<String, LocalServerStatus>();
                for (LocalServerStatus info : infoList)
                {
                    // If two entries share a server ID, the later one wins.
                    serverMap.put(info.getServerId(), info);
                }
                // A fully built map is swapped in. Readers of getServers see either the old map or
                // the new one, never a half-filled map.
                setServers(serverMap);
                notifyDataSetChanged();
            } catch (Exception e)
            {
                Log.e(getClass().getSimpleName(), "Error refreshing cached copy of local server infos.", e);
            }
        }
    }

    protected ZumoListActivity getActivity()
    {
        return activity;
    }

    public IZumoService getZumoService()
    {
        return getActivity().getZumoService();
    }
    
    private synchronized void setServers(Map<String, LocalServerStatus> servers)
    {
        this.servers = servers;
    }

    /**
     * @return A mapping of available servers by server identifier.
     */
    public synchronized Map<String, LocalServerStatus> getServers()
    {
        return servers;
    }
    
    public void startListeningToServerStatus()
    {
    	// Pair every call with stopListeningToServerStatus. Registering again without stopping
    	// first adds another registration.
    	IntentFilter onlineStatusChangedIntentFilter = new IntentFilter(ZumoDroid.getInstance().getOnlineStatusChangedNotification());
        activity.registerReceiver(statusReceiver, onlineStatusChangedIntentFilter);
    }

    public void stopListeningToServerStatus()
    {
    	try
    	{
    		// Android throws IllegalArgumentException for a receiver that is not registered.
    		// Catching it lets this be called more than once, or before any start.
    		activity.unregisterReceiver(statusReceiver);
    	}
    	catch (IllegalArgumentException e)
    	{
    		// ignore this
    	}
    }
    
    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(getClass().getSimpleName(), "LocalServerStatus BroadcastReceiver received intent: " + intent);
            
            refreshServers();
        }
    };
}
