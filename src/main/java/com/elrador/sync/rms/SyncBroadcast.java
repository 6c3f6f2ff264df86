/*
 * Keeps sticky broadcasts for overall, music and photo/video sync progress in step with a status
 * bit mask, sending each one only when its state changes. One shared instance holds three flags
 * recording which "in progress" broadcasts are currently out. Each broadcast*SyncStatus method
 * sends a start only when its flag is clear and an end only when it is set, then flips the flag.
 * handleBroadcastSyncStatus maps one status value onto all three channels, and clearBroadcasts
 * sends an end for each one still marked as started.
 */
package com.elrador.sync.rms;

import android.content.Context;
import android.content.Intent;

public class SyncBroadcast {

    private static final String TAG = SyncBroadcast.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    /**
     * True while an overall "in progress" broadcast has been sent without a matching end; the next
     * two flags do the same for music and photo/video.
     */
    boolean mSyncBroadcasted = false;
    boolean mSyncMusicBroadcasted = false;
    boolean mSyncPhotoVideoBroadcasted = false;

    /**
     * Eagerly created singleton; the flags live in it, so all callers share one record of what has
     * been announced.
     */
    private static SyncBroadcast sInstance = new SyncBroadcast();

    private SyncBroadcast() {
    }

    public static SyncBroadcast getInstance() {
        return sInstance;
    }

    /**
     * Ends each channel still marked in progress; channels that were never started send nothing.
     */
    public void clearBroadcasts(Context context) {
        if (mSyncBroadcasted) {
            broadcastSyncStatus(context, false);
            mSyncBroadcasted = false;
        }
        if (mSyncPhotoVideoBroadcasted) {
            broadcastPhotoVideoSyncStatus(context, false);
            mSyncPhotoVideoBroadcasted = false;
        }
        if (mSyncMusicBroadcasted) {
            broadcastMusicSyncStatus(context, false);
            mSyncMusicBroadcasted = false;
        }
    }

    /**
     * Any positive status counts as overall sync in progress and zero as finished; a negative
     * value leaves the overall channel alone but is still tested bit by bit below. Example: a
     * status with only the video bit set starts the overall and photo/video broadcasts, and ends a
     * music broadcast if one was out.
     */
    void handleBroadcastSyncStatus(Context context, long status) {

        // broadcast sync start:
        if (status > 0) {
            broadcastSyncStatus(context, true);
        } else if (status == 0) {
            broadcastSyncStatus(context, false);
        }

        // broadcast music sync status:
        if ((status & SyncConstants.SYNC_MUSIC_IN_PROGRESS) == SyncConstants.SYNC_MUSIC_IN_PROGRESS ||
                (status & SyncConstants.SYNC_PLAYLIST_IN_PROGRESS) == SyncConstants.SYNC_PLAYLIST_IN_PROGRESS) {

            // Either the music bit or the playlist bit is enough to mark music as in progress.
            broadcastMusicSyncStatus(context, true);

        } else if ((status & SyncConstants.SYNC_MUSIC_IN_PROGRESS) != SyncConstants.SYNC_MUSIC_IN_PROGRESS &&
                (status & SyncConstants.SYNC_PLAYLIST_IN_PROGRESS) != SyncConstants.SYNC_PLAYLIST_IN_PROGRESS) {

            // don't have a current music status, so send off status message if one was sent before
            broadcastMusicSyncStatus(context, false);

        }

        // broadcast photo/video sync status:
        if ((status & SyncConstants.SYNC_PHOTOS_IN_PROGRESS) == SyncConstants.SYNC_PHOTOS_IN_PROGRESS ||
                (status & SyncConstants.SYNC_VIDEOS_IN_PROGRESS) == SyncConstants.SYNC_VIDEOS_IN_PROGRESS ||
                (status & SyncConstants.SYNC_PHOTO_VIDEO_ALBUMS_IN_PROGRESS) == SyncConstants.SYNC_PHOTO_VIDEO_ALBUMS_IN_PROGRESS) {

            // The photo, video or photo/video album bit, any one alone, marks the shared
            // photo/video channel as busy.
            broadcastPhotoVideoSyncStatus(context, true);

        } else if ((status & SyncConstants.SYNC_PHOTOS_IN_PROGRESS) != SyncConstants.SYNC_PHOTOS_IN_PROGRESS &&
                (status & SyncConstants.SYNC_VIDEOS_IN_PROGRESS) != SyncConstants.SYNC_VIDEOS_IN_PROGRESS &&
                (status & SyncConstants.SYNC_PHOTO_VIDEO_ALBUMS_IN_PROGRESS) != SyncConstants.SYNC_PHOTO_VIDEO_ALBUMS_IN_PROGRESS) {

            // don't have a current photo/video status, so send off status message if one was sent before
            broadcastPhotoVideoSyncStatus(context, false);

        }
    }


    /**
     * Repeated calls with the same value send nothing, so every status update can be passed
     * through without sending duplicate broadcasts to receivers.
     */
    void broadcastSyncStatus(Context context, boolean inProgress) {
        if (!mSyncBroadcasted && inProgress) {
            sendSyncStatus(context, inProgress);
            mSyncBroadcasted = true;
        } else if (mSyncBroadcasted && !inProgress) {
            sendSyncStatus(context, inProgress);
            mSyncBroadcasted = false;
        }
    }

    void broadcastMusicSyncStatus(Context context, boolean inProgress) {
        if (!mSyncMusicBroadcasted && inProgress) {
            sendMusicSyncStatus(context, inProgress);
            mSyncMusicBroadcasted = true;
        } else if (mSyncMusicBroadcasted && !inProgress) {
            sendMusicSyncStatus(context, inProgress);
            mSyncMusicBroadcasted = false;
        }
    }

    void broadcastPhotoVideoSyncStatus(Context context, boolean inProgress) {
        if (!mSyncPhotoVideoBroadcasted && inProgress) {
            sendPhotoVideoSyncStatus(context, inProgress);
            mSyncPhotoVideoBroadcasted = true;
        } else if (mSyncPhotoVideoBroadcasted && !inProgress) {
            sendPhotoVideoSyncStatus(context, inProgress);
            mSyncPhotoVideoBroadcasted = false;
        }
    }

    private void sendSyncStatus(Context context, boolean inProgress) {
        // The overall status also carries an empty server name and content type 0 alongside the
        // flag.
        Intent intent = new Intent(SyncConstants.Intents.SYNC_STATUS_INTENT_ACTION);
        intent.putExtra(SyncConstants.Intents.SYNC_IN_PROGRESS, inProgress);
        intent.putExtra(SyncConstants.Intents.SYNC_SERVER_NAME, "");
        intent.putExtra(SyncConstants.Intents.SYNC_CONTENT_TYPE, 0);
        // Sent sticky, so a receiver that registers later still gets the latest state.
        context.sendStickyBroadcast(intent);
    }

    private void sendMusicSyncStatus(Context context, boolean inProgress) {
        Intent intent = new Intent(SyncConstants.Intents.SYNC_MUSIC_INTENT_ACTION);
        intent.putExtra(SyncConstants.Intents.SYNC_IN_PROGRESS, inProgress);
        context.sendStickyBroadcast(intent);
    }

    private void sendPhotoVideoSyncStatus(Context context, boolean inProgress) {
        Intent intent = new Intent(SyncConstants.Intents.SYNC_PHOTO_VIDEO_INTENT_ACTION);
        intent.putExtra(SyncConstants.Intents.SYNC_IN_PROGRESS, inProgress);
        context.sendStickyBroadcast(intent);
    }

}
