/*
 * Holds what every network transport shares: OS device names to probe, a label (mAppName) matched
 * against NetworkManager's filter and auto-start lists, and enabled, locked and secure flags.
 * Subclasses override the do* hooks, and setEnable, lock and unlock change a flag only on a real
 * transition and then call the matching hook. getIpAddress walks the device names in order and
 * backs every "has an address" check in NetworkManager.
 */
package com.motorola.httpserver.net;

import android.content.Context;

import com.motorola.httpserver.utility.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Base class for network interfaces
 *
 */
public abstract class NetworkInterface {
    final static String TAG = "NetworkInterface";
    /**
     * Device names tried in order by getIpAddress; a null array from a subclass is replaced by an
     * empty one, so lookups then just return null.
     */
    public String[] mInterfaceName = new String[0];
    public String mAppName = null;
    Context mContext = null;
    NetworkManager mNetMan = null;
    public boolean mEnabled = false;
    boolean mLocked = false;
    boolean mSecure = false;

    protected NetworkInterface(Context ctx, NetworkManager netman, String appName, String[] intfcName) {
        mContext = ctx;
        mNetMan = netman;
        mAppName = appName;

        if (intfcName == null) {
            intfcName = new String[0];
        }
        mInterfaceName = intfcName;
    }

    protected void doCleanup() {
        // interface clean up
    }

    /**
     * Returns the address of the first named interface that has one, preferring an IPv4 address
     * on that interface; otherwise its last listed address.
     */
    public InetAddress getIpAddress() {
        java.net.NetworkInterface ni;
        boolean found;
        InetAddress add = null;

        if (mInterfaceName == null) {
            return null;
        }

        try {
            // The outer loop ends at the first device that yields any address; with {"usbl0",
            // "usb0"}, a missing usbl0 (getByName returns null) falls through to usb0.
            for (int i = 0; i < (mInterfaceName.length) && (add == null); i++) {
                ni = java.net.NetworkInterface.getByName(mInterfaceName[i]);
                if (ni != null) {
                    found = false;
                    for (Enumeration<InetAddress> address = ni.getInetAddresses(); address.hasMoreElements()
                            && !found;) {
                        add = (InetAddress) address.nextElement();
                        // A 4-byte address is IPv4 and ends the scan; otherwise add keeps the last
                        // address enumerated.
                        if (add.getAddress().length == 4) {
                            found = true;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.toString());
        } catch (NoSuchElementException e) {
            Log.e(TAG, e.toString());
        }

        return add;
    }

    public String getHostAddress() {
        String ret = null;
        InetAddress ia = getIpAddress();
        if (ia != null) {
            ret = ia.getHostAddress();
        }
        return ret;
    }

    void lock() {
        // Locking requires the interface to be enabled; a disabled one stays unlocked and doLock
        // is not called.
        if (!mLocked && mEnabled) {
            mLocked = true;
            doLock();
        }
    }

    void unlock() {
        if (mLocked) {
            mLocked = false;
            doUnlock();
        }
    }

    void setEnable(boolean enable) {
        if (mEnabled && !enable) {
            mEnabled = enable;
            doDisable();
        } else if (!mEnabled && enable) {
            mEnabled = enable;
            doEnable();
        }
    }

    protected void doLock() {
        // locks this interface
    }

    protected void doUnlock() {
        // unlocks this interface
    }

    protected void doEnable() {
        // enables this interface
    }

    protected void doDisable() {
        // disables this interface
    }

    public void setSecure(boolean secure) {
        mSecure = secure;
    }

    public boolean getSecure() {
        return mSecure;
    }
}
