package com.elrador.api.local.server;

import com.elrador.constants.ConnectionType;

import java.util.Locale;

/**
 * One way of reaching a home server: a host name with its plain and SSL ports, the kind of
 * connection it is, and whether the last check could connect to it.
 * <p/>
 * Two entries are equal when they name the same endpoint (host, case-insensitive, and port). The
 * type, SSL port and connectable flag are state that connection checks change on the fly (a WAN
 * host found on the LAN is retyped, a failed SSL check clears the SSL port), so they take no part
 * in equality; this lets a host list fetched again re-find the entry that was in use.
 */
public class ConnectionInfo {

    /**
     * Scheme for SSL to a home server's LAN and WAN hosts: their certificates are issued by the
     * home server CA and name the server id, which the client checks.
     */
    private static final String HOME_SERVER_SSL_SCHEME = "httpz";
    /** Scheme for SSL to relay hosts, which carry ordinary certificates for their host names. */
    private static final String RELAY_SSL_SCHEME = "https";

    private String host;
    private int port;
    private int sslPort;
    private ConnectionType type;
    private boolean connectable;

    public ConnectionInfo() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSSLPort() {
        return sslPort;
    }

    /**
     * @param sslPort the SSL port; 0 means the host does not support SSL
     */
    public void setSSLPort(int sslPort) {
        this.sslPort = sslPort;
    }

    public ConnectionType getType() {
        return type;
    }

    public void setType(ConnectionType type) {
        this.type = type;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public boolean supportsSSL() {
        return sslPort > 0;
    }

    /**
     * @return the scheme for SSL connections to this host: "https" for a relay host, otherwise
     *         the home server scheme "httpz"
     */
    public String getSSLScheme() {
        return type == ConnectionType.RELAY ? RELAY_SSL_SCHEME : HOME_SERVER_SSL_SCHEME;
    }

    /**
     * @param ssl true for the SSL port, false for the plain port
     * @return "host:port", e.g. "192.168.1.5:7800"
     */
    public String getHostWithPort(boolean ssl) {
        return host + ":" + (ssl ? sslPort : port);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionInfo)) {
            return false;
        }
        ConnectionInfo other = (ConnectionInfo) o;
        return port == other.port && (host == null ? other.host == null : host.equalsIgnoreCase(other.host));
    }

    @Override
    public int hashCode() {
        return 31 * (host == null ? 0 : host.toLowerCase(Locale.US).hashCode()) + port;
    }

    @Override
    public String toString() {
        return "ConnectionInfo <host: " + host + ", port: " + port + ", sslPort: " + sslPort + ", type: " + type
                   + ", connectable: " + connectable + ">";
    }
}
