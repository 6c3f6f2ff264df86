package com.elrador.os;

import android.os.Build;

/**
 * Facts about the device and platform that the app reports to the account service.
 */
public class NativeHelper {
    /** The platform name the account service knows this client's kind by. */
    private static final String API_PLATFORM = "Android";

    /**
     * @return the Android release, e.g. "14"
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return the device model, e.g. "Pixel 8"
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * @return the platform name sent when the client does not name one itself
     */
    public static String apiPlatform() {
        return API_PLATFORM;
    }
}
