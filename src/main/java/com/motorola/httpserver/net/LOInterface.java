/*
 * Points the shared address lookup at the loopback device "lo"; enabling, locking and cleanup keep
 * the base class's empty hooks.
 */
package com.motorola.httpserver.net;

import android.content.Context;

/**
 * Loopback interface
 *
 */
public class LOInterface extends NetworkInterface {
    final static String TAG = "LOInterface";
    final static String[] INTERFACE_NAMES = {"lo"};

    public LOInterface(Context ctx, NetworkManager netman, String appName) {
        super(ctx, netman, appName, INTERFACE_NAMES);
    }
}
