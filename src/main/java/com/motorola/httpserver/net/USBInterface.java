/*
 * Tracks a USB LAN link from vendor broadcast intents and reports its address only while the link
 * is marked up. mConnected gates getIpAddress, so the code sets it to true before probing and back
 * to false on failure. When an up intent comes before the address exists, ConnectTask polls on the
 * handler until it appears and then calls NetworkManager.onConnect. The receiver is registered in
 * the constructor and unregistered in doCleanup, whatever the enabled state; locking holds a
 * partial wake lock.
 */
package com.motorola.httpserver.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import com.motorola.httpserver.utility.Log;

import java.net.InetAddress;

/**
 * USB interface
 *
 */
public class USBInterface extends NetworkInterface {
    final static String TAG = "USBInterface";
    final static int RETRY_TIME = 150;
    final static String[] INTERFACE_NAMES = {"usbl0", "usb0"};
    USBConnectionReceiver mIntentReceiver = null;
    IntentFilter mUpIntentFilter = null;
    IntentFilter mDownIntentFilter = null;
    boolean mConnected = false;
    Handler mHandler = new Handler();
    android.os.PowerManager.WakeLock mPlock = null;
    PowerManager mPmanager = null;
    ConnectTask mConnectTask = new ConnectTask();

    public USBInterface(Context ctx, NetworkManager netman, String appName) {
        super(ctx, netman, appName, INTERFACE_NAMES);
        mIntentReceiver = new USBConnectionReceiver();
        mUpIntentFilter = new IntentFilter("com.motorola.intent.action.USBLANUP");
        mDownIntentFilter = new IntentFilter("com.motorola.intent.action.USBLANDOWN");
        mPmanager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        startMonitor();

        // Set before probing because the overridden getIpAddress returns null while mConnected is
        // false.
        mConnected = true;
        if (getIpAddress() != null) {
            // The interface was already connected at startup
            mHandler.postDelayed(mConnectTask, RETRY_TIME);
        } else {
            mConnected = false;
        }
    }

    /*
     * Reports no address while the USB LAN is down
     */
    public InetAddress getIpAddress() {
        if (mConnected) {
            return super.getIpAddress();
        } else {
            return null;
        }
    }

    protected void doCleanup() {
        stopMonitor();
    }

    protected void doLock() {
        lockUSB();
    }

    protected void doUnlock() {
        unlockUSB();
    }

    protected void doEnable() {
        // Always connected
    }

    protected void doDisable() {
        // Always connected
    }

    public class USBConnectionReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The !mConnected test ignores repeated up intents; mConnected is set first so the
            // probe below can see the real address.
            if ("com.motorola.intent.action.USBLANUP".equals(action) && !mConnected) {
                mConnected = true;
                if (getIpAddress() != null) {
                    // The interface is connected
                    mNetMan.onConnect(NetworkManager.USB_IDX);
                } else {
                    // Try to find the interface
                    mHandler.removeCallbacks(mConnectTask);
                    // Any pending task is removed and the counter reset so each up intent gets a
                    // fresh retry run.
                    mConnectTask.mRetry = ConnectTask.MAX_RETRY_CNT;
                    mHandler.postDelayed(mConnectTask, RETRY_TIME);
                }
            }

            // NetworkManager forwards this only if USB is enabled and locked.
            if ("com.motorola.intent.action.USBLANDOWN".equals(action) && mConnected) {
                mConnected = false;
                mNetMan.onDisconnect(NetworkManager.USB_IDX);
            }
        }
    }

    private void lockUSB() {
        if (mPlock == null) {
            // Created once and reused; lock() reaches this only when not already locked, so
            // acquires and releases stay paired.
            mPlock = mPmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP Phone lock");
        }
        mPlock.acquire();
    }

    private void unlockUSB() {
        if (mPlock != null && mPlock.isHeld())
            mPlock.release();
    }

    void startMonitor() {
        mContext.registerReceiver(mIntentReceiver, mUpIntentFilter);
        mContext.registerReceiver(mIntentReceiver, mDownIntentFilter);
    }

    void stopMonitor() {
        mContext.unregisterReceiver(mIntentReceiver);
    }

    class ConnectTask implements Runnable {
        final static int MAX_RETRY_CNT = 5;
        /**
         * Counts retries left: after the first check, up to five more at 150 ms intervals, about
         * 900 ms in all, before giving up.
         */
        int mRetry = MAX_RETRY_CNT;

        public void run() {
            // Detect if the interface has been connected
            if (getIpAddress() != null) {
                mRetry = MAX_RETRY_CNT;
                mConnected = true;
                mNetMan.onConnect(NetworkManager.USB_IDX);
            } else if (mRetry > 0) {
                mRetry--;
                mHandler.postDelayed(this, RETRY_TIME);
            } else {
                Log.e(TAG, "Failed to detect USBLAN IP!");
                // Clears the flag so a later up intent passes the !mConnected test and starts
                // over.
                mConnected = false;
            }
        }
    }
}
