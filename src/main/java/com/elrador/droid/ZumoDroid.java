package com.elrador.droid;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.elrador.constants.FileCategory;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FormatHelper;

/**
 * Main application class. An instance of this class is created when the application is
 * started up and lasts for the duration of the app. Stores some of the common objects
 * required to work with the zumo service during runtime. Contains convenience methods
 * for getting information about the platform.
 */
public class ZumoDroid extends Application {

    private static final String TAG = ZumoDroid.class.getSimpleName();

    /**
     * Set in onCreate. Until then the static getters below dereference null and throw
     * NullPointerException.
     */
    private static ZumoDroid mInstance;

    // Number of activities that are currently started. The service is told when this goes
    // from 0 to 1 and from 1 to 0.
    private int mNumStarted;

    // Number of activities that are currently resumed.
    private int mNumActive;

    /**
     * Returns null before Application.onCreate has run, or if onCreate is overridden without
     * calling this class's version.
     */
    public static ZumoDroid getInstance() {
        return mInstance;
    }

    /**
     * Convenience method for retrieving the {@link android.net.wifi.WifiManager}
     * @return the wifi manager
     */
    public static WifiManager getWifiManager() {
        // Each service getter goes through getInstance(), so it needs onCreate to have run first.
        // A fresh system service lookup is made on every call.
        return (WifiManager) getInstance().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Convenience method for retrieving the {@link android.os.PowerManager}
     * @return the power manager
     */
    public static PowerManager getPowerManager() {
        return (PowerManager) getInstance().getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Convenience method for retrieving the {@link android.telephony.TelephonyManager}
     * @return the telephony manager
     */
    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Convenience method for retrieving the {@link android.app.NotificationManager}
     * @return the notification manager
     */
    public static NotificationManager getNotificationManager() {
        return (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Convenience method for retrieving the {@link android.net.ConnectivityManager}
     * @return the connectivity manager
     */
    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Convenience method for retrieving the {@link android.view.WindowManager}
     * @return the window manager
     */
    public static WindowManager getWindowManager() {
        return (WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Convenience method that returns a boolean indicating whether or not the device is on online
     * @return true if the device is online, false otherwise
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        // A missing connectivity manager or no active network counts as offline.
        NetworkInfo netInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        // Both checks are required. A network can be available but not yet connected, and that
        // case counts as offline.
        return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
    }

    /**
     * Convenience method that returns a boolean indicating whether or not Wi-Fi is enabled
     * @return true if Wi-Fi is enabled, false otherwise
     */
    public static boolean isWifiEnabled() {
        WifiManager wifiManager = getWifiManager();
        return (wifiManager != null) ? wifiManager.isWifiEnabled() : false;
    }

    /**
     * Checks only the type of the active network, not whether it is connected. So this is true
     * while Wi-Fi is still connecting. It is false when there is no active network.
     */
    public static boolean isConnectingOverWifi() {
        boolean connectedOverWifi = false;

        ConnectivityManager connectivityManager = getConnectivityManager();
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                connectedOverWifi = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }

        return connectedOverWifi;
    }
    
    /**
     * Like isConnectingOverWifi, this looks at the network type only and ignores the connection
     * state.
     */
    public static boolean isConnectingOverMobile() {
        boolean connectedOverMobile = false;

        ConnectivityManager connectivityManager = getConnectivityManager();
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            connectedOverMobile = (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
        }

        return connectedOverMobile;
    }
    
    /**
     * The mobile check comes first because the telephony network type can report LTE while the
     * active network is Wi-Fi. Without it, LTE would be reported over Wi-Fi.
     */
    public static boolean isConnectingOverLTE() {
        boolean connectedOverLTE = false;

        if (isConnectingOverMobile()) {
            TelephonyManager telephonyManager = getTelephonyManager();
            connectedOverLTE = (telephonyManager != null && telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE); 
        }
        return connectedOverLTE;
    }

    /**
     * Convenience method that returns the display metrics
     * @return a DisplayMetrics instance for this device
     */
    public static DisplayMetrics getDisplayMetrics() {
        // Returns null when no window manager is available, so callers must handle null.
        WindowManager windowManager = getWindowManager();
        DisplayMetrics dm = null;

        if (windowManager != null) {
            dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
        }

        return dm;
    }

    /**
     * Returns null if the package manager is missing or this package is not found. Flags 0 request
     * no extra fields.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;

        try {
            PackageManager packageManager = getInstance().getPackageManager();
            if (packageManager != null) {
                packageInfo = packageManager.getPackageInfo(getInstance().getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not find package by name...");
        }

        return packageInfo;
    }

    /**
     * Null whenever getPackageInfo returns null, or when the manifest has no version name.
     */
    public static String getAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        String version = (packageInfo != null) ? packageInfo.versionName : null;
        return version;
    }
    
    /**
     * The defaults from here on are meant to be overridden by client subclasses such as
     * ZumoDroidStandalone.
     */
    public String getClientUpdateString()
    {
       return "android_zc_service";
    }
    
    public int getProxyPort() {
        return 8081;
    }
    
    public boolean shouldSendRemoteMediaStoreUpdate() {
        return true;
    }

    /****************** Overrideable intents *******************/

    public String getOnlineStatusChangedNotification() {
        return "com.motorola.zumocast.status.ONLINE_STATUS_CHANGED";
    }

    public String getMetadataChangedNotification() {
        return "com.motorola.zumocast.status.METADATA_CHANGED";
    }

    public String getSigninStatusChangedNotification() {
        return "com.motorola.zumocast.status.SIGNIN_STATUS_CHANGED";
    }

    public String getServiceStatusChangedNotification() {
        return "com.motorola.zumocast.status.SERVICE_STATUS_CHANGED";
    }

    public String getSetupStatusCompleteNotification() {
        return "com.motorola.zumocast.status.SETUP_STATUS_COMPLETE";
    }

    /****************** ZumoService framework *******************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate so the instance exists before any activity or service asks for
        // it.
        mInstance = this;
        // Both counters start at zero, so the first activityStarted call sends clientStarted.
        mNumStarted = 0;
        mNumActive = 0;
    }

    /****************** Client-specific workarounds *******************/

    /**
     * Return the application name for this client.
     */
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Use ZumoService class to start the service intent (as opposed to ZumoService package).
     */
    public boolean useServiceClassIntent() {
        return false;
    }

    /**
     * Include the download directory when listing items on the device share.
     */
    public boolean includeDownloadRootInListCalls() {
        return false;
    }

    /**
     * Return the notification icon used for music playback.
     */
    public int getMusicNotificationIcon() {
        return R.drawable.ic_stat_notify_motocast_holo;
    }

    /**
     * Whether metadata for the given category should be synced (all by default).
     */
    public boolean syncMetadata(FileCategory cat) {
        return true; 
    }

    /**
     * Whether combined aggregate nodes are included when syncing nodes.
     */
    public boolean syncCombinedAggregateNodes() {
        return true;
    }

    /***************** ZumoService client life cycle *****************/

    public synchronized void activityResumed(ZumoServiceHandler serviceHandler) {
        // Each call must be balanced by activityPaused.
        mNumActive++;
    }

    public synchronized void activityPaused(ZumoServiceHandler serviceHandler) {
        mNumActive--;
    }
    
    /**
     * The service hears about the 0 to 1 transition only. If the service is null or the call
     * throws, the count still goes up and there is no retry. The service is not told until the
     * count drops to 0 and rises again.
     */
    public synchronized void activityStarted(ZumoServiceHandler serviceHandler) {
        if (mNumStarted == 0) {
            IZumoService zumoService = serviceHandler.getZumoService();
            if (zumoService != null) {
                try {
                    zumoService.clientStarted(ZumoDroid.class.getName());
                } catch (RemoteException e) {
                    // Failed to tell service that a client started.
                }
            }
        }
        mNumStarted++;
    }

    /**
     * Decrements before checking, so clientStopped is sent on the 1 to 0 transition. A call
     * without a matching earlier activityStarted pushes the count below zero. After that, later
     * transitions no longer line up with 0.
     */
    public synchronized void activityStopped(ZumoServiceHandler serviceHandler) {
        mNumStarted--;
        if (mNumStarted == 0) {
            IZumoService zumoService = serviceHandler.getZumoService();
            if (zumoService != null) {
                try {
                    zumoService.clientStopped(ZumoDroid.class.getName());
                } catch (RemoteException e) {
                    // Failed to tell service that a client stopped.
                }
            }
        }
    }
    
    /**
     * Logging only. The sizes are byte counts formatted for reading.
     */
    public static void logStorageUsageStats() {
        Log.i(TAG, "Total internal storage: " + FormatHelper.formatSizeInBytes(Storage.getTotalInternalStorageSize()));
        Log.i(TAG, "Available internal storage: " + FormatHelper.formatSizeInBytes(Storage.getAvailableInternalStorageSize()));
        Log.i(TAG, "Total external storage: " + FormatHelper.formatSizeInBytes(Storage.getTotalExternalStorageSize()));
        Log.i(TAG, "Available external storage: " + FormatHelper.formatSizeInBytes(Storage.getAvailableExternalStorageSize()));
    }
    
    /**
     * These figures describe the VM heap of this process: currently allocated, the limit, and the
     * free part of the allocated heap. They are not device RAM.
     */
    public static void logMemoryUsageStats() {
        Log.i(TAG, "Total memory: " + FormatHelper.formatSizeInBytes(Runtime.getRuntime().totalMemory()));
        Log.i(TAG, "Max VM memory: " + FormatHelper.formatSizeInBytes(Runtime.getRuntime().maxMemory()));
        Log.i(TAG, "Free memory: " + FormatHelper.formatSizeInBytes(Runtime.getRuntime().freeMemory()));
    }
}
