package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * SyncStatus
 */
public class SyncStatus {

    private static final String TAG = SyncStatus.class.getSimpleName();

    private static final boolean LOCAL_LOGV = false;

    private static final SyncStatus sInstance = new SyncStatus();

    public static SyncStatus getInstance() {
        return sInstance;
    }

    /**
     * synchronized so that reading, changing and writing one server's mask are not interleaved
     * with another call on this instance. An unknown server id changes nothing.
     */
    public synchronized void setContentSyncStatus(Context context, String server_id,
            SyncType sync_type,
            boolean status) {
        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(RemoteMediaStore.RemoteServers.CONTENT_URI, new String[] {
                "remote_server_sync_status",
                "remote_server_name"
        }, "remote_server_id"
                + " = ?", new String[] { server_id }, null);

        try {
            if (c != null && c.moveToFirst()) {
                long bitField, syncBit;
                boolean update = false;

                bitField = c
                        .getLong(c.getColumnIndex("remote_server_sync_status"));

                // For example, mask 5 (music and videos in progress) becomes 4 when music ends. A
                // zero bit never sets anything, but ending it rewrites the same mask and still
                // broadcasts.
                syncBit = (long) sync_type.fieldId();

                /*
                 * Logic for (un)setting the sync entry in RMS. If the sync bit
                 * is not set and we want the server to go into sync, then set
                 * the bit. If the sync bit is set and we want to end the sync,
                 * then unset it. Otherwise, do nothing.
                 */

                if ((status == true) && ((syncBit & bitField) != syncBit)) {
                    bitField |= syncBit; // turn the bit for sync in progress on
                    update = true;
                } else if ((status == false) && ((syncBit & bitField) == syncBit)) {
                    bitField &= ~syncBit; // turn it off
                    update = true;
                }

                if (update) {
                    ContentValues cv = new ContentValues();
                    cv.put("remote_server_sync_status", bitField);

                    int ret = resolver.update(RemoteMediaStore.RemoteServers.CONTENT_URI, cv,
                            "remote_server_id"
                                    + " = ?",
                            new String[] { server_id });
                    if (ret == 0) {
                        Log.e(TAG, "Failed to update sync status");
                    }

                    // The new mask is broadcast even when the update reported zero rows.
                    SyncBroadcast.getInstance().handleBroadcastSyncStatus(context, bitField);

                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return;
    }
}
