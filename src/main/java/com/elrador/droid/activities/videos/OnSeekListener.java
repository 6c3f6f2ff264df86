package com.elrador.droid.activities.videos;

/**
 * Callback run once a seek has finished.
 */
interface OnSeekListener {
    /** Called when seek is done. */
    void onSeek();   
}
