package com.motorola.httpserver.net;

/**
 * The Network Manager's interface
 *
 */
public interface NetworkManagerIntfc {
    /**
     * Gets called when the active connection disconnects.
     */
    public void onActiveConnectionDisconnect(int idx);

    /**
     * Gets called when the active connection changes.
     */
    public void onActiveConnectionChange(int idx);

    /**
     * Gets called when an auto start connection connects.
     */
    public void onAutoConnectionConnect(int idx);

}
