package com.motorola.httpserver.webserver;

/**
 * Callback when Web Server State changes
 */
public interface ServerIntfc {
    /**
     * Gets state values and address-change codes, all on the handler thread.
     */
    public void notifyServerState(int event);
}
