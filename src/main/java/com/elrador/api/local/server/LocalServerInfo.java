/*
 * Models one discovered server and picks how to reach it. updateFromServer copies a
 * server-supplied map into the name, id, version and flag fields and into three host lists (LAN,
 * WAN, relay). refreshConnectionStatus pings those lists in a fixed order and stores the first
 * host that answers as optimalConnection. isOnline, isLAN, isWAN and asParcelable all read that
 * choice. A failure counter that lapses after a time window sits beside it. Only the two
 * connection-check methods are synchronized, and identity rests on serverId alone.
 */
package com.elrador.api.local.server;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.ConnectionType;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;
import com.elrador.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LocalServerInfo {

    private static final String TAG = LocalServerInfo.class.getSimpleName();

    public static final String DEFAULT_API_VERSION = "1.0";
    public static final String CURRENT_API_VERSION = DEFAULT_API_VERSION;
    public static final String INITIAL_API_VERSION = "0.99";

    // failures older than 5 minutes are forgotten
    private static final int FAILURE_WINDOW = 300 * 1000;

    private String name;
    private String serverId;

    /**
     * Starts true and changes only through setFirstDiscovery; it is passed unchanged into the
     * parcelable status.
     */
    private boolean firstDiscovery = true;
    /**
     * While true, setServerName ignores new names, so neither updateFromServer nor setDriveName
     * can rename a mounted server.
     */
    private boolean mounted = false;

    private List<ConnectionInfo> lanHosts;
    private List<ConnectionInfo> wanHosts;
    private List<ConnectionInfo> relayHosts;

    /**
     * Set by refreshConnectionStatus; its type and connectable flag drive isOnline, isLAN, isWAN
     * and the connection type in asParcelable.
     */
    private ConnectionInfo optimalConnection;

    private String platform;
    private String osVersion;
    private String appVersion;
    private String apiVersion;

    /**
     * Wall-clock milliseconds of the last updateFromServer call; connection checks do not touch
     * it.
     */
    private long lastUpdated;

    private ZumoFile rootInfo;

    /**
     * Counts connectionFailed calls since the last lapse; getNumFailures clears it lazily rather
     * than on a timer.
     */
    private int numFailures = 0;
    private long lastFailure = 0;

    /**
     * Copied from the server's is_online value, not from any ping made here.
     */
    private boolean isLastOnline;
    private boolean deleted;

    /**
     * A host list is replaced only when its key is present, so an absent key keeps the old list,
     * while a key mapped to null yields an empty list. The scalar fields are overwritten on every
     * call, each with a fallback value. A non-map value under a host key fails the cast with
     * ClassCastException.
     */
    public void updateFromServer(Map<String, Object> localServerInfo) {
        if (localServerInfo.containsKey("lan_info")) {
            this.lanHosts = parseConnectionInfo((Map<String, Object>)localServerInfo.get("lan_info"), ConnectionType.LAN);
        }
        if (localServerInfo.containsKey("wan_info")) {
            this.wanHosts = parseConnectionInfo((Map<String, Object>)localServerInfo.get("wan_info"), ConnectionType.WAN);
        }
        if (localServerInfo.containsKey("relay_info")) {
            this.relayHosts = parseConnectionInfo((Map<String, Object>)localServerInfo.get("relay_info"), ConnectionType.RELAY);
        }
        
        this.setServerId(APIHelper.getValue(localServerInfo, "server_id", ""));
        // Falls back to the id stored on the line above, so these two lines must stay in this
        // order.
        this.setServerName(APIHelper.getValue(localServerInfo, "drive_name", this.getServerId()));
        this.setPlatform(APIHelper.getValue(localServerInfo, "platform", null));
        this.setAppVersion(APIHelper.getValue(localServerInfo, "app_version", "0"));
        this.setOsVersion(APIHelper.getValue(localServerInfo, "os_version", "0"));
        this.setApiVersion(APIHelper.getValue(localServerInfo, "api_version", DEFAULT_API_VERSION));
        this.setDeleted(APIHelper.getBooleanValue(localServerInfo, "deleted", false));
        this.isLastOnline = APIHelper.getBooleanValue(localServerInfo, "is_online", false);
        
        lastUpdated = System.currentTimeMillis();
        
        // rootInfo is replaced only when file_info is present; otherwise the previous root is
        // kept.
        Map<String, Object> fileInfo = (Map<String, Object>) localServerInfo.get("file_info");
        if (fileInfo != null) {
            this.rootInfo = new ZumoFile(fileInfo);
        }
    }

    public synchronized void refreshConnectionStatus() {
        // Passes no network, so shouldConnectToHost filtering is skipped and only LAN hosts get
        // the shorter timeout.
        this.refreshConnectionStatus(false, null);
    }

    /**
     * Checks the connectivity of the hosts and marks the optimal host.
     * WAN and LAN hosts are tried before relay hosts; with forceRelay only relay hosts are tried.
     */
    public synchronized void refreshConnectionStatus(boolean forceRelay, NetworkInfo network) {
        // Deleted servers are not pinged and keep their old optimalConnection, though isOnline
        // still reports false because of the deleted flag.
        if (this.isDeleted()) {
            return;
        }
        ConnectionInfo connectionInfo = null;
        if (!forceRelay) {
            // Try wan first
            connectionInfo = checkConnections(wanHosts, network);
            if (connectionInfo != null) {
                connectionInfo.setType(ConnectionType.WAN);
                // If at least one LAN host is up, we can expect the wan hosts to be lan
                if ((checkConnections(lanHosts, network)) != null) {
                    connectionInfo.setType(ConnectionType.LAN);
                }
            }
        }
        // Reached only when no WAN host answered; when one did, the LAN list was already pinged
        // for the check above.
        if (!forceRelay && (connectionInfo == null)) {
            // Try lan hosts
            connectionInfo = checkConnections(lanHosts, network);
        }
        // Relay hosts are tried when forceRelay is set or when no LAN or WAN host answered.
        if (connectionInfo == null) {
            connectionInfo = checkConnections(relayHosts, network);
        }

        // set the optimal connectionInfo
        if (connectionInfo != null) {
            setOptimalConnection(connectionInfo);
        } else {
            // With no host answering, the old choice is swapped for the equal entry (by
            // ConnectionInfo.equals) in the LAN, then WAN, then relay list. It becomes null if no
            // list holds one. isOnline then depends on that entry's connectable flag, which a
            // failed ping of that entry clears.
            if (optimalConnection != null) {
                // keep the previous connection if it is still in one of the host lists
                int index = (lanHosts != null ? lanHosts.indexOf(optimalConnection) : -1);
                if (index != -1) {
                    optimalConnection = lanHosts.get(index);
                } else {
                    index = (wanHosts != null ? wanHosts.indexOf(optimalConnection) : -1);
                    if (index != -1) {
                        optimalConnection = wanHosts.get(index);
                    } else {
                        index = (relayHosts != null ? relayHosts.indexOf(optimalConnection) : -1);
                        if (index != -1) {
                            optimalConnection = relayHosts.get(index);
                        } else {
                            optimalConnection = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * This is used to check if a connection is good/up.  This doesn't change the
     * connection.
     *
     * @return true if the connection is still good
     */
    public synchronized boolean validateConnectionStatus() {
        boolean connectionSuccess = false;
        // Pings with a null network, so there is no private-network filtering. It still updates
        // the connectable flag and may clear the SSL port as side effects.
        ConnectionInfo connectionInfo = getOptimalConnection();
        if (connectionInfo != null) {
            connectionSuccess = checkConnection(connectionInfo, null);
        }
        return connectionSuccess;
    }

    public boolean includesHost(String hostname) {
        // Relay hosts are not searched, and matching is exact string equality against hostnames
        // trimmed during parsing.
        return isHostInConnectionList(lanHosts, hostname) || isHostInConnectionList(wanHosts, hostname);
    }

    public boolean isFirstDiscovery() {
        return firstDiscovery;
    }

    public void setFirstDiscovery(boolean firstDiscovery) {
        this.firstDiscovery = firstDiscovery;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * @deprecated Please use {@link #getServerName()}
     */
    @Deprecated
    public String getDriveName() {
        return name;
    }

    /**
     * @deprecated Please use {@link #setServerName(String)}
     */
    @Deprecated
    public void setDriveName(String driveName) {
        this.setServerName(driveName);
    }

    public String getServerName() {
        return this.name;
    }

    public void setServerName(String serverName) {
        // A rename while mounted is dropped silently, with no error returned.
        if (!isMounted()) {
            this.name = serverName;
        }
    }

    public List<ConnectionInfo> getLanHosts() {
        return lanHosts;
    }

    public void setLanHosts(List<ConnectionInfo> lanHosts) {
        this.lanHosts = lanHosts;
    }

    public List<ConnectionInfo> getWanHosts() {
        return wanHosts;
    }

    public void setWanHosts(List<ConnectionInfo> wanHosts) {
        this.wanHosts = wanHosts;
    }

    public List<ConnectionInfo> getRelayHosts() {
        return relayHosts;
    }

    public void setRelayHosts(List<ConnectionInfo> relayHosts) {
        this.relayHosts = relayHosts;
    }

    public ConnectionInfo getOptimalConnection() {
        return optimalConnection;
    }

    public void setOptimalConnection(ConnectionInfo optimalConnection) {
        this.optimalConnection = optimalConnection;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getApiVersion() {
    	return apiVersion;
    }
    
    public void setApiVersion(String newApiVersion) {
    	this.apiVersion = newApiVersion;
    }
    
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return The root passed in during the server status call.  Can be null.
     */
    public ZumoFile getRootInfo() {
        return rootInfo;
    }

    public boolean isMounted() {
        return mounted;
    }
    
    /**
     * Reads only the stored type, which may have been rewritten from WAN to LAN; it checks neither
     * connectable nor deleted.
     */
    public boolean isLAN() {
        return (optimalConnection != null) &&
               (optimalConnection.getType() == ConnectionType.LAN);
    }
    
    public boolean isWAN() {
        return (optimalConnection != null) &&
               (optimalConnection.getType() == ConnectionType.WAN);
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }

    public void connectionFailed() {
        // Each failure also restarts the window, since lastFailure always moves to now.
        numFailures ++;
        lastFailure= System.currentTimeMillis();
    }

    public int getNumFailures() {
        // The window runs from the latest failure. Example: three failures, the last at time t: at
        // t+300000 ms this returns 3, and at t+300001 ms it clears the count and returns 0.
        if (numFailures > 0 && (System.currentTimeMillis() - lastFailure) > FAILURE_WINDOW) {
            // Reset the failures so that we can try again.
            numFailures = 0;
        }
        return numFailures;
    }

    public boolean isOnline() {
        // Requires a non-deleted server, a chosen connection, and a last ping of that connection
        // that succeeded.
        return !this.deleted && this.optimalConnection != null && this.optimalConnection.isConnectable();
    }

    public boolean isLastOnline() {
        return isLastOnline;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return "LocalServer <name: " + getServerName() + ", serverId: " + getServerId()
                   + ", mounted: " + isMounted() + ", platform: " + getPlatform()
                   + ", deleted: " + isDeleted() + ">\n\tOptimal Host: " + getOptimalConnection();
    }

    public LocalServerStatus asParcelable() {
        // -1 marks offline; otherwise the ConnectionType ordinal is sent, so reordering that enum
        // changes the values receivers see.
        int connectionType = -1;
        if (isOnline()) {
            ConnectionInfo optimalConnection = getOptimalConnection();
            connectionType = optimalConnection.getType().ordinal();
        }
        return new LocalServerStatus(
            getServerName(), getServerId(), connectionType, isFirstDiscovery(), isDeleted(), getApiVersion());
    }

    @SuppressWarnings("unchecked")
    private List<ConnectionInfo> parseConnectionInfo(Map<String, Object> connectionInfo, ConnectionType type) {
        // A null map or a missing hosts entry yields an empty list, never null, and that empty
        // list still replaces the caller's old list.
        List<ConnectionInfo> hosts = Collections.synchronizedList(new ArrayList<ConnectionInfo>());
        if (connectionInfo != null) {
            List<String> hostnames = (List<String>) connectionInfo.get("hosts");
            if (hostnames != null) {
                // One port and one SSL port apply to every host in the block, falling back to 0
                // when absent.
                int port = APIHelper.getIntValue(connectionInfo, "port", 0);
                int sslPort = APIHelper.getIntValue(connectionInfo, "ssl_port", 0);
                for (String hostname : hostnames) {
                    ConnectionInfo connection = new ConnectionInfo();
                    // Trimmed so that includesHost's exact comparison matches names sent with
                    // stray whitespace.
                    connection.setHost(hostname.trim());
                    connection.setPort(port);
                    connection.setSSLPort(sslPort);
                    connection.setType(type);
                    hosts.add(connection);
                }
            }
        }
        return hosts;
    }

    private boolean checkConnection(ConnectionInfo connectionInfo, NetworkInfo network) {
        if (connectionInfo != null) {
            try {
                // LAN hosts get 1000 ms even on mobile data because the type is tested first;
                // non-LAN hosts on a mobile network get 10000 ms, and the rest get
                // ServerAPI.PING_TIMEOUT.
                int timeout = ServerAPI.PING_TIMEOUT;
                if (connectionInfo.getType() == ConnectionType.LAN) {
                    timeout = 1000;
                } else if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
                    timeout = 10000;
                }

                String hostname = connectionInfo.getHost();
                // The filter applies only when a network is supplied; it is skipped when the
                // caller passes null.
                if (network != null && !shouldConnectToHost(hostname, network)) {
                    Log.i(TAG, "Skipping host as it's not on the local network: " + hostname);
                    connectionInfo.setConnectable(false);
                    return false;
                }

                // A plain ping failure throws ServerOfflineException and skips the
                // setConnectable(true) below. The SSL ping is tried only after the plain one
                // succeeds.
                ServerAPI.getInstance().ping(connectionInfo.getHostWithPort(false), this, connectionInfo, false, timeout);
                connectionInfo.setConnectable(true);
                // check another connection over ssl if we can.
                if (connectionInfo.supportsSSL()) {
                    try {
                        ServerAPI.getInstance().ping(connectionInfo.getHostWithPort(true), this, connectionInfo, true, timeout);
                    } catch (ServerOfflineException e) {
                        Log.w(TAG, String.format("Server: %s, host: %s does not support SSL", getServerId(), connectionInfo.getHost()));
                        // An SSL failure leaves the host connectable and this method still returns
                        // true; only the SSL port is cleared.
                        connectionInfo.setSSLPort(0);
                    }
                }
                return true;
            }
            catch (ServerOfflineException ex) {
                Log.i(TAG, String.format("Could not ping %s[%s, %s], error: %s",
                                         getServerName(), connectionInfo.getType(), connectionInfo.getHostWithPort(false), ex.toString()));
                // A failed plain ping marks the host unconnectable so that isOnline turns false if
                // this host is the optimal one.
                connectionInfo.setConnectable(false);
            }
        }
        return false;
    }

    /**
     * Returns the first host in list order that answers, so later hosts are not pinged. A null or
     * empty list returns null.
     */
    private ConnectionInfo checkConnections(List<ConnectionInfo> hosts, NetworkInfo network) {
        if (hosts != null) {
            for (ConnectionInfo connectionInfo : hosts) {
                if (checkConnection(connectionInfo, network)) {
                    return connectionInfo;
                }
            }
        }
        return null;
    }

    private boolean isHostInConnectionList(List<ConnectionInfo> connections, String hostname) {
        boolean included = false;
        if (connections != null) {
            for (ConnectionInfo connection : connections) {
                if (connection.getHost() != null &&
                    connection.getHost().equals(hostname)) {
                    included = true;
                    break;
                }
            }
        }
        return included;
    }

    private boolean shouldConnectToHost(String hostname, NetworkInfo network) {
        if (StringUtils.startsWith(hostname, "10.") || StringUtils.startsWith(hostname, "192.168.") || StringUtils.startsWith(hostname, "172.16.")) {
            // off wifi, a private host is only reachable if we share its private network
            if (network.getType() != ConnectivityManager.TYPE_WIFI) {
                for (String ip : NetworkUtils.getLocalIpAddresses()) {
                    if (NetworkUtils.isOnSamePrivateNetwork(hostname, ip)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes serverId alone, to match equals. updateFromServer can change serverId, so an
        // instance used as a hash key must not be updated while stored.
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LocalServerInfo other = (LocalServerInfo) obj;
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }
}
