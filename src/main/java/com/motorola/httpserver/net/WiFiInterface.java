/*
 * Watches Wi-Fi through system broadcasts and turns state edges into NetworkManager events,
 * holding Wi-Fi and wake locks while this is the locked interface. doEnable seeds mWifiState from
 * ConnectivityManager and registers WiFiReceiver; doDisable and doCleanup unregister it. The
 * receiver compares each new state with mWifiState and calls newConnection or lostConnection on
 * edges, and those pass events on only while this interface is locked. getWiFiAccessPoint relies
 * on the same stored state.
 */
package com.motorola.httpserver.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * WiFi interface
 *
 */
public class WiFiInterface extends NetworkInterface {
    final static String TAG = "WiFiInterface";
    final static String[] INTERFACE_NAMES = {"tiwlan0", "eth0", "wlan0",};
    /**
     * Last Wi-Fi network state seen; the receiver compares incoming states against it to detect
     * edges.
     */
    State mWifiState = State.DISCONNECTED;
    PowerManager.WakeLock mPlock = null;
    WifiManager.WifiLock mWlock = null;
    WifiManager mManager = null;
    PowerManager mPmanager = null;
    WiFiReceiver mWifiReceive = null;
    IntentFilter mWifiStatus = null;
    ConnectivityManager mCmanager = null;

    public WiFiInterface(Context ctx, NetworkManager netman, String appName) {
        super(ctx, netman, appName, INTERFACE_NAMES);
        mManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mPmanager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mCmanager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void doCleanup() {
        stopMonitor();
        unlockWiFi();
    }

    protected void doLock() {
        lockWiFi();
    }

    protected void doUnlock() {
        unlockWiFi();
    }

    protected void doEnable() {
        NetworkInfo ni = mCmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Seeds CONNECTED only when Wi-Fi is on and the Wi-Fi network reports connected; otherwise
        // the stored state is left as it was.
        if ((mManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                && ((ni != null) && ni.isConnected())) {
            mWifiState = State.CONNECTED;
        }
        // setEnable calls doEnable only on a disabled-to-enabled change, so one receiver is
        // registered at a time.
        startMonitor();
    }

    protected void doDisable() {
        stopMonitor();
    }

    public void lostConnection() {
        // If we were the active interface disconnect
        if (mLocked) {
            mNetMan.onDisconnect(NetworkManager.WIFI_IDX);
        }
    }

    public void newConnection() {
        // Report the connection if we are the active interface
        if (mLocked) {
            // NetworkManager.onConnect further requires Wi-Fi to be enabled and in the auto-start
            // list.
            mNetMan.onConnect(NetworkManager.WIFI_IDX);
        }
    }

    public void connectionChanged() {
        // Report the change if we are the active interface
        if (mLocked) {
            mNetMan.onChange(NetworkManager.WIFI_IDX);
        }
    }

    public void startMonitor() {
        mWifiStatus = new IntentFilter();
        mWifiReceive = new WiFiReceiver();
        mWifiStatus.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiStatus.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWifiReceive, mWifiStatus);
    }

    public void stopMonitor() {
        // The null check and reset make a second call, e.g. doCleanup after doDisable, do nothing.
        if (mWifiReceive != null) {
            mContext.unregisterReceiver(mWifiReceive);
            mWifiReceive = null;
        }
    }

    public String getWiFiAccessPoint() {
        String ret = null;

        // Returns null unless the stored state is CONNECTED, even if WifiManager has connection
        // info.
        if (mWifiState == State.CONNECTED) {
            WifiInfo wi = mManager.getConnectionInfo();
            if (wi != null) {
                ret = wi.getSSID();
            }
        }
        return ret;
    }

    class WiFiReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    NetworkInfo ni = (NetworkInfo) b.get(WifiManager.EXTRA_NETWORK_INFO);
                    // Only moves into CONNECTED or DISCONNECTED fire events; other states are just
                    // stored, e.g. CONNECTED, then SUSPENDED, then DISCONNECTED calls
                    // lostConnection once, on the last step.
                    State s = State.DISCONNECTED;
                    if (ni != null) {
                        // Tells the state of a new connection
                        s = ni.getState();
                        if (s == State.CONNECTED && mWifiState != State.CONNECTED) {
                            newConnection();
                        } else if (s == State.DISCONNECTED && mWifiState != State.DISCONNECTED) {
                            lostConnection();
                        }
                        mWifiState = s;
                    }
                }
            }
            if (action != null && action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Tells that wifi has been disabled
                if (mManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    if (mWifiState != State.DISCONNECTED) {
                        lostConnection();
                    }
                    mWifiState = State.DISCONNECTED;
                }
            }
        }
    }

    private void lockWiFi() {
        if (mPlock == null) {
            // Locks are created lazily and reused; lock() guards against double calls, so each
            // acquire is matched by one release in unlockWiFi.
            mPlock = mPmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP Phone lock");
        }
        if (mWlock == null) {
            mWlock = mManager.createWifiLock("PPwifilock");
        }
        mWlock.acquire();
        mPlock.acquire();
    }

    private void unlockWiFi() {
        // The isHeld checks let this run from both doUnlock and doCleanup without releasing a lock
        // twice.
        if (mWlock != null && mWlock.isHeld())
            mWlock.release();
        if (mPlock != null && mPlock.isHeld())
            mPlock.release();
    }
}
