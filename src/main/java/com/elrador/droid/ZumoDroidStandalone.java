/*
 * Tailors the base application's settings for a standalone client: each override returns a fixed
 * value, a debug setting or a per-category choice that replaces the base default. It also owns a
 * broadcast receiver for sign-in status changes. Callers must pair startListeningToSigninStatus
 * with stopListeningToSigninStatus. On an explicit sign-out, the receiver clears the thumbnail
 * cache and sends the user back to the main activity. A process-wide static flag records whether
 * the tag animation has been shown.
 */
package com.elrador.droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.configuration.DebugSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.activities.ZumoMainActivity;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

/**
 * Standalone client. It starts the service by class, lists the download root, uses its own proxy
 * port and update string, and broadcasts under com.elrador.droid.status actions.
 */
public class ZumoDroidStandalone extends ZumoDroid {

    /**
     * Shadows the base class's private TAG so that log lines from this class carry this class's
     * simple name.
     */
    private static String TAG = ZumoDroidStandalone.class.getSimpleName();

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }
    
    @Override
    public int getMusicNotificationIcon() {
        return R.drawable.stat_notify_motocast;
    }

    @Override
    public boolean useServiceClassIntent() {
        return true;
    }

    @Override
    public boolean includeDownloadRootInListCalls() {
        return true;
    }

    @Override
    public String getClientUpdateString() {
        return "android_mc";
    }
    
    @Override
    public int getProxyPort() {
        return 25637;
    }

    @Override
    public boolean shouldSendRemoteMediaStoreUpdate() {
        return false;
    }

    @Override
    public String getOnlineStatusChangedNotification() {
        return "com.elrador.droid.status.ONLINE_STATUS_CHANGED";
    }

    @Override
    public String getMetadataChangedNotification() {
        return "com.elrador.droid.status.METADATA_CHANGED";
    }

    @Override
    public String getSigninStatusChangedNotification() {
        return "com.elrador.droid.status.SIGNIN_STATUS_CHANGED";
    }

    @Override
    public String getServiceStatusChangedNotification() {
        return "com.elrador.droid.status.SERVICE_STATUS_CHANGED";
    }

    @Override
    public String getSetupStatusCompleteNotification() {
        return "com.elrador.droid.status.SETUP_STATUS_COMPLETE";
    }

    /**
     * Overrides the base rule, under which every category syncs, so that only Music metadata
     * syncs; Photo and Video are excluded.
     */
    @Override
    public boolean syncMetadata(FileCategory cat) {
        boolean syncCategory = false;

        switch (cat) {
            case Music:
                syncCategory = true;
                break;
            case Photo:
                syncCategory = false;
                break;
            case Video:
                syncCategory = false;
                break;
            default:
                // Categories not named above fall back to the base implementation, which returns
                // true, so they still sync.
                syncCategory = super.syncMetadata(cat);
                break;
        }

        return syncCategory; 
    }

    @Override
    public boolean syncCombinedAggregateNodes() {
        // Defers to a debug setting, so whether combined aggregate nodes sync can change without
        // changing this class.
        return DebugSettings.shouldStandaloneIncludeCombinedAggregateNodes();
    }

    /**
     * Static, so the value lives for the whole process and is shared by every caller, not tied to
     * one instance.
     */
    private static boolean tagAnimationHasShown = false;

    /**
     * Filters on this client's own sign-in action string, so broadcasts sent under the base
     * class's action names are not received here.
     */
    public void startListeningToSigninStatus() {
        Log.i(TAG, "Listening to signin status");
        IntentFilter statusFilter = new IntentFilter(getSigninStatusChangedNotification());
        registerReceiver(statusReceiver, statusFilter);
    }

    public void stopListeningToSigninStatus() {
        Log.i(TAG, "Stop listening to signin status");
        // Must follow a matching start call; unregistering a receiver that is not registered makes
        // the platform throw IllegalArgumentException.
        unregisterReceiver(statusReceiver);
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to true, so a broadcast without it counts as signed in; only an
            // explicit false triggers the reset below.
            boolean signedIn = intent.getBooleanExtra("com.elrador.droid.status.signedIn", true);
            Log.i(TAG, "Signin status change received: " + signedIn);
            if (!signedIn) {
                // We're signed out, so clear the thumbnail cache, and restart at the main
                // activity.
                ThumbnailManager.clearDrawableCache();
                // NEW_TASK is required because this starts an activity from the application
                // context rather than from an activity. CLEAR_TOP removes any activities above an
                // existing main activity.
                Intent mainIntent = new Intent(ZumoDroidStandalone.this, ZumoMainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        }
    };

    public static boolean hasTagAnimationShown() {
        return tagAnimationHasShown;
    }

    public static void setTagAnimationShown(boolean shown) {
        tagAnimationHasShown = shown;
    }
}
