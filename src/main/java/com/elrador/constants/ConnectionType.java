package com.elrador.constants;

/**
 * How a home server is reached. The order is a preference rank, best first: the ordinal is
 * compared (lower is better) and sent to clients, and the name is persisted with each host, so
 * neither may change.
 */
public enum ConnectionType {
    LAN,
    WAN,
    RELAY;

    /** The best connection kind there is. */
    public static final ConnectionType BEST = LAN;

    /** The worst connection kind that still reaches the server. */
    public static final ConnectionType WORST = RELAY;
}
