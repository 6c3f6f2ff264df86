/*
 * Builds the loopback, Wi-Fi and USB interfaces, enables them by label from a filter list, and
 * picks which one serves traffic. The *_IDX constants are positions in mInterfaces and must match
 * the add order in the constructor. Interfaces report onConnect, onDisconnect and onChange with
 * those indices, and the manager forwards to the NetworkManagerIntfc listener only connects on
 * enabled auto-start interfaces and drops or changes on an enabled, locked one. Lookups scan from
 * the end of the list.
 */
package com.motorola.httpserver.net;

import android.content.Context;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Network Manager
 *
 */
public class NetworkManager {
    final static String TAG = "NetworkManager";
    final static boolean LOCAL_LOGV = false;
    NetworkManagerIntfc mNetManIntfc = null;

    /**
     * Labels given to each interface as mAppName; filter and auto-start arrays are matched against
     * these exact strings, e.g. "WI-FI".
     */
    public static final String LO = "ADB";
    public static final String WIFI = "WI-FI";
    public static final String USB = "USB";
    public static final String BLUETOOTH = "BLUETOOTH";

    public static final int LO_IDX = 0;
    public static final int WIFI_IDX = LO_IDX + 1;
    public static final int USB_IDX = WIFI_IDX + 1;
    public static final int BLUETOOTH_IDX = USB_IDX + 1;

    public Vector<NetworkInterface> mInterfaces = new Vector<NetworkInterface>();
    /**
     * Labels of interfaces whose connect events reach onAutoConnectionConnect; a null argument is
     * stored as an empty array, so no interface auto-starts.
     */
    String[] mAutoStartIntfcs = new String[0];

    public NetworkManager(Context ctx, NetworkManagerIntfc nmi, String[] filter, String[] autoStartIntfcs) {
        LOInterface ai;
        WiFiInterface wi;
        USBInterface ui;

        mNetManIntfc = nmi;

        if (autoStartIntfcs == null) {
            autoStartIntfcs = new String[0];
        }
        mAutoStartIntfcs = autoStartIntfcs;

        ai = new LOInterface(ctx, this, LO);
        wi = new WiFiInterface(ctx, this, WIFI);
        ui = new USBInterface(ctx, this, USB);
        mInterfaces.add(ai);
        mInterfaces.add(wi);
        mInterfaces.add(ui);

        // Applied after all three are added, since setAddressFilter only reaches interfaces
        // already in mInterfaces.
        setAddressFilter(filter);
    }

    public void cleanup() {
        int i;
        // Unlock everything
        for (i = 0; i < mInterfaces.size(); i++) {
            mInterfaces.elementAt(i).unlock();
        }

        // Runs after the unlock pass so mLocked is cleared through unlock(), which doCleanup alone
        // does not do; Wi-Fi and USB also unregister their receivers here.
        for (i = 0; i < mInterfaces.size(); i++) {
            mInterfaces.elementAt(i).doCleanup();
        }
    }

    /**
     * A new connection just connected.
     */
    void onConnect(int idx) {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        if (ni.mEnabled && isAutoConnectIntfc(idx)) {
            mNetManIntfc.onAutoConnectionConnect(idx);
        }
    }

    /**
     * An connection just disconnected.
     */
    void onDisconnect(int idx) {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        if (ni.mEnabled && ni.mLocked) {
            mNetManIntfc.onActiveConnectionDisconnect(idx);
        }
    }

    /**
     * A connection just changed.
     */
    void onChange(int idx) {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        if (ni.mEnabled && ni.mLocked) {
            mNetManIntfc.onActiveConnectionChange(idx);
        }
    }

    /**
     * Determines if the index passed in represents a auto start interface
     */
    boolean isAutoConnectIntfc(int idx) {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        boolean found = false;
        // Matches by label, e.g. with auto-start {"USB"} only index 2 (USB_IDX) returns true.
        for (int i = 0; (i < mAutoStartIntfcs.length) && !found; i++) {
            found = mAutoStartIntfcs[i].equals(ni.mAppName);
        }
        return found;
    }

    /**
     * set up address filter that tells what interfaces are allowed
     */
    public void setAddressFilter(String[] filter) {
        boolean found = false;

        // set all interfaces enable or disabled
        if (filter != null) {
            // found is reset after each interface; e.g. filter {"WI-FI"} enables Wi-Fi and
            // disables loopback and USB, and an empty array disables all, like null.
            for (int i = 0; i < mInterfaces.size(); i++) {
                for (int j = 0; (j < filter.length) && !found; j++) {
                    if (mInterfaces.elementAt(i).mAppName.equals(filter[j])) {
                        found = true;
                        mInterfaces.elementAt(i).setEnable(true);
                    }
                }
                if (!found)
                    mInterfaces.elementAt(i).setEnable(false);
                found = false;
            }
        } else {
            for (int i = 0; i < mInterfaces.size(); i++) {
                mInterfaces.elementAt(i).setEnable(false);
            }
        }
    }

    /**
     * return all enabled interfaces that have an address
     */
    public Vector<NetworkInterface> getAllFilteredAddresses() {
        Vector<NetworkInterface> list = new Vector<NetworkInterface>();

        for (int i = 0; i < mInterfaces.size(); i++) {
            if (mInterfaces.elementAt(i).mEnabled && (mInterfaces.elementAt(i).getIpAddress() != null)) {
                list.add(mInterfaces.elementAt(i));
            }
        }

        return list;
    }

    /**
     * return a single interface and address using the priority usb, wifi, then lo
     */
    public NetworkInterface getFirstFilteredAddress() {
        NetworkInterface ret = null;

        // Walking from the last index down is what gives the priority; an interface counts only
        // when enabled and currently reporting an address.
        for (int i = (mInterfaces.size() - 1); i > -1 && ret == null; i--) {
            if (mInterfaces.elementAt(i).mEnabled && (mInterfaces.elementAt(i).getIpAddress() != null)) {
                ret = mInterfaces.elementAt(i);
            }
        }

        return ret;
    }

    /**
     * Returns the current app name for the connection being used.
     *
     */
    public String getCurrentAppName() {
        boolean found = false;
        String ret = null;
        // Same order and test as getFirstFilteredAddress, returning the label instead of the
        // interface.
        for (int i = (mInterfaces.size() - 1); i > -1 && !found; i--) {
            if (mInterfaces.elementAt(i).mEnabled) {

                InetAddress ia = mInterfaces.elementAt(i).getIpAddress();
                if (ia != null) {
                    ret = mInterfaces.elementAt(i).mAppName;
                    found = true;
                }
            }
        }
        return ret;
    }

    public void lockInUseInterface(NetworkInterface intfc) {
        if (intfc != null) {
            // Matches by address, not identity: every interface currently reporting the chosen
            // interface's address is locked and all others unlocked; lock() still skips disabled
            // ones.
            for (int i = 0; i < mInterfaces.size(); i++) {
                NetworkInterface ni = (NetworkInterface) mInterfaces.elementAt(i);
                InetAddress ia = ni.getIpAddress();
                if (ia != null && ia.equals(intfc.getIpAddress())) {
                    ni.lock();
                } else {
                    ni.unlock();
                }
            }
        } else {
            // A null choice unlocks all, releasing any wake or Wi-Fi locks held through the hooks.
            for (int i = 0; i < mInterfaces.size(); i++) {
                NetworkInterface ni = (NetworkInterface) mInterfaces.elementAt(i);
                if (ni != null)
                    ni.unlock();
            }
        }
    }

}
