/*
 * Turns headset and media-button broadcasts into playback commands for the music service.
 * onReceive maps the broadcast to a MediaAction, then asks ZumoServiceConnection to connect and
 * runs the matching IZumoService call in the connection callback. The static isDown flag is shared
 * by every receiver instance and suppresses repeated key-down events, so one press gives one
 * action. Media-button broadcasts are aborted whether or not they produce an action.
 */
package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.services.IZumoService;

/**
 * Receives events from the media interface (headset, bluetooth headset, media player) and direct
 * them to Elrador to handle.
 * 
 */
public class ZumoMediaButtonReceiver extends BroadcastReceiver {
    private static final String TAG = ZumoMediaButtonReceiver.class.getSimpleName();

    /**
     * The action is chosen synchronously in onReceive and only carried out later, once the service
     * connects; PAUSE_OR_PLAY leaves the choice to the service's paused state at that moment.
     */
    private enum MediaAction {
        PAUSE,
        PLAY,
        PAUSE_OR_PLAY,
        NEXT,
        PREVIOUS,
        STOP
    }

    // Tracks whether a media key is currently held down.
    private static boolean isDown = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        MediaAction action = null;

        // Audio becoming noisy has no key event, always maps to PAUSE and does not abort the
        // broadcast.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
            // Pause this "media".
            action = MediaAction.PAUSE;
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // A media-button intent that carries no key event produces no action and is not
            // aborted.
            if (event == null) {
                return;
            }
            
            Log.i(TAG, "Received event: " + event);
            
            // Example: holding play/pause delivers several ACTION_DOWN events; the first finds
            // isDown false and sets PAUSE_OR_PLAY, later ones find it true and leave action null
            // until an ACTION_UP resets the flag.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Key is pressed rather than released.
                if (!isDown) {
                    // Key was not down before; it is now.
                    switch (event.getKeyCode()) {
                        // The headset hook maps to PAUSE only, not to a toggle; key codes not
                        // listed leave action null but still mark the key as down.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            action = MediaAction.PAUSE;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            action = MediaAction.NEXT;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            action = MediaAction.PLAY;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            action = MediaAction.PAUSE;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            action = MediaAction.PAUSE_OR_PLAY;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            action = MediaAction.PREVIOUS;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            action = MediaAction.STOP;
                            break;
                    }
                }
                // Set after the switch for any key code, so an unmapped key also blocks mapped
                // keys until it is released.
                isDown = true;
            }
            else {
                isDown = false;
            }
            
            // Runs for both key-down and key-up events, so lower-priority receivers of the ordered
            // broadcast get neither.
            abortBroadcast();
        }

        if (action != null) {
            // The anonymous listener can only capture a final local, hence this copy of action.
            final MediaAction actionToPerform = action;

            // Connecting is asynchronous, so the service call happens in the callback, after
            // onReceive has returned.
            ZumoServiceConnection.getInstance().connectService(ZumoDroid.getInstance(), new ZumoServiceConnection.Listener() {
                @Override
                public void onZumoServiceConnected() {
                    Log.i(TAG, "Performing service action: " + actionToPerform);
                    IZumoService zumoService = ZumoServiceConnection.getInstance().getZumoService();

                    try {
                        switch (actionToPerform) {
                            case PAUSE:
                                zumoService.pauseMusic();
                                break;
                            case PLAY:
                                zumoService.playMusic();
                                break;
                            case PAUSE_OR_PLAY:
                                // The paused state is read when the action runs, not when the key
                                // was pressed.
                                if (zumoService.isMusicPaused()) {
                                    zumoService.playMusic();
                                }
                                else {
                                    zumoService.pauseMusic();
                                }
                                break;
                            case STOP:
                                zumoService.stopMusic();
                                break;
                            case NEXT:
                                zumoService.playNextSong();
                                break;
                            case PREVIOUS:
                                zumoService.playPreviousSong();
                                break;
                        }
                    }
                    catch (RemoteException ex) {
                        // A failed remote call is logged and the action is dropped; it is not
                        // retried.
                        Log.w(TAG, "Media button action failed: ", ex);
                    }
                }
            });
        }
    }
}
