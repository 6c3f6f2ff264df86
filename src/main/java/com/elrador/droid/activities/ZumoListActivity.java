/*
 * Makes a list screen wait until both the Android lifecycle and the shared service connection are
 * ready before handing control to a subclass. onCreate sets the created flag and asks the shared
 * ZumoServiceConnection to bind. onStart sets the started flag. The connection callback and
 * onStart each post onZumoCreate or onZumoStart to the UI thread, but only while the matching flag
 * is set and a service is present. Lifecycle changes are also reported to ZumoDroid. Helpers let
 * subclasses check storage and network rules before a download, check whether a file's server can
 * be reached, offer a client update when a day has passed since the last offer, and show a
 * short-lived tag popup once.
 */
package com.elrador.droid.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.BuildSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.adapters.ServerBackedAdapter;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.SafeRunnable;

public abstract class ZumoListActivity extends ListActivity 
		implements ZumoServiceHandler, ZumoServiceConnection.Listener {
	// for debugging
	private static final String TAG = ZumoListActivity.class.getSimpleName();
	
	// update check interval of 1 day
	private static final long UPDATE_CHECK_INTERVAL = 1000 * 60 * 60 * 24;
	
	/**
	 * Both lifecycle flags are read and written only through the synchronized accessors below, so
	 * the connection callback and the lifecycle methods see consistent values.
	 */
	private boolean activityStarted = false;
	private boolean activityCreated = false;

    /**
     * Built lazily in prepareAnimation and dismissed two seconds after displayAnimation shows it;
     * it stays null while the tag flag reports it was already shown.
     */
    private PopupWindow mMotorolaTag;
	
	/**
	 * The connection may finish before or after onStart, so both notifications are tried here. If
	 * it connects before onStart, only onZumoCreate is posted, and onStart posts onZumoStart
	 * later.
	 */
	@Override
	public final synchronized void onZumoServiceConnected() {
		notifySubclassCreate();
		notifySubclassStart();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Started stays false until onStart, so a connection that completes in between posts only
		// onZumoCreate.
		setActivityCreated(true);
		setActivityStarted(false);
		
		// Binding uses the application context and this activity as listener; onZumoCreate is
		// posted only from that connection callback.
		ZumoServiceConnection.getInstance().connectService(getApplicationContext(), this);
	}

	@Override
	protected void onDestroy() {
		// Flags are cleared before disconnecting, so a callback arriving during teardown posts
		// nothing to the subclass.
		setActivityStarted(false);
		setActivityCreated(false);
		
		ZumoServiceConnection.getInstance().disconnectService();
		
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        ZumoDroid.getInstance().activityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        ZumoDroid.getInstance().activityPaused(this);
    }
    
    /**
     * Declared final so subclasses cannot bypass setting the started flag; they react through
     * onZumoStart instead.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        
        ZumoDroid.getInstance().activityStarted(this);
        
        setActivityStarted(true);
        
        // Posts onZumoStart on every start once the service is connected; before that, the later
        // connection callback posts it.
        notifySubclassStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared before reporting the stop, so no onZumoStart is posted for a stopped activity.
        setActivityStarted(false);

        ZumoDroid.getInstance().activityStopped(this);
    }
    
    // abstract methods that derived class must override to kick off bootstrap process and get hooked up to ZumoService
    // keep in mind that these calls are posted to the UI thread
    protected abstract void onZumoCreate();
	protected abstract void onZumoStart();
	
	private synchronized void setActivityCreated(boolean value) {
		activityCreated = value;
	}
	
	private synchronized boolean getActivityCreated() {
		return activityCreated;
	}
	
	private synchronized void setActivityStarted(boolean value) {
		activityStarted = value;
	}
	
	private synchronized boolean getActivityStarted() {
		return activityStarted;
	}
	
	/**
	 * Called only from onZumoServiceConnected, so onZumoCreate runs once per connection callback
	 * rather than once per onCreate.
	 */
	private void notifySubclassCreate() {
		if (getActivityCreated() && getZumoService() != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					onZumoCreate();
				}
			});
		}
	}
	
	private void notifySubclassStart() {
		if (getActivityStarted() && getZumoService() != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					onZumoStart();
				}
			});			
		}
	}

    /**
     * Returns whatever the shared connection holds, which the notify methods treat as "not
     * connected" while it is null.
     */
    public IZumoService getZumoService() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }
    
    /**
     * With a null name no dialog can appear, and with a null file the video rule is skipped, so
     * this reports only storage presence and free space.
     */
    protected boolean checkDownloadAllowedForSize(long minFileSize) {
    	return checkFileDownloadable(null, null, minFileSize);
    }
    
    protected boolean checkObjectDownloadable(String name, long minFileSize) {
    	return checkFileDownloadable(null, name, minFileSize);
    }
    
    /**
     * Returns true only when external storage is present, the checked size is below the free
     * space, and the file isn't a video that the device forbids over mobile data. Storage dialogs
     * appear only when a name is given; the video dialog appears whenever that rule applies.
     */
    protected boolean checkFileDownloadable(ZumoFileBase file, String name, long minFileSize) {
    	boolean result = false; // assume failure;
    	
    	if (!Storage.isExternalStorageAvailable()) {	    		
    		if (name != null) {
	    		DialogManager.setTitle(this, R.string.dialog_error_no_media_storage_title);
				DialogManager.setMessage(this, R.string.dialog_error_no_media_storage_message, name);
				DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
    		}
    	} else {
    		long filesize = minFileSize;
    		// some cases that we know how big a file is upfront
    		if (file != null && file.getFileSize() > 0) {
    			// A known positive size can only raise the checked size. For example, minFileSize
    			// 10 MB and a 12 MB file checks 12 MB. A size of 0 or less keeps minFileSize.
    			filesize = Math.max(minFileSize, file.getFileSize());
    		}
        
    		// not enough storage space left for the file
    		if (filesize >= Storage.getAvailableExternalStorageSize()) {
    			// Reached when the size is greater than or equal to the free space, so an exact
    			// fit also fails: 5 MB needed with 5 MB free lands here.
    			if (name != null) {
		    		DialogManager.setTitle(this, R.string.dialog_error_media_storage_not_enough_title);
					DialogManager.setMessage(this, R.string.dialog_error_media_storage_not_enough_message, name);
					DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
    			}
    		} else if (file != null 
    				&& file.getCategory() == FileCategory.Video
    				&& DeviceUtils.shouldDisallowVideoOverMobileNetwork(this)) {
    			// This branch needs a non-null file of category Video, so neither the size-only
    			// nor the name-only helper can reach it.
    			DialogManager.setTitle(this, R.string.video_download_wifi_required_title);
				DialogManager.setMessage(this, R.string.video_download_wifi_required_message);
				DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
    		} else {
    			// OK, we made it through the gauntlet!  All is good in the world.
    			result = true;
    		}    		
    	}	
    	
    	return result;
    }
        
    /**
     * The file must be non-null because it is dereferenced. The result is false when there is no
     * adapter, true for files without a server id, and otherwise depends on that server's status
     * in a ServerBackedAdapter. Any other adapter type gives false.
     */
    protected boolean checkFileAvailability(ZumoFileBase file, String filename) {
        boolean result;
        
        if (getListAdapter() == null) {
            result = false;
        } else if (file.getServerId() == null) {
            // If file does not have an associated server, then it's an offline file
            result = true;
        } else if (getListAdapter() instanceof ServerBackedAdapter) {
        	ServerBackedAdapter serverAdapter = ((ServerBackedAdapter)getListAdapter());
            // The adapter's server map is keyed by server id, and its values are cast to
            // LocalServerStatus.
            LocalServerStatus status = (LocalServerStatus) serverAdapter.getServers().get(file.getServerId());
            // no status is known for the server of this file
            if (status == null) {
                result = false;
            } else if (status.isReachable()) {
                // the server is reachable
                result = true;
            } else if (!file.isFileCached()) {
                // Inaccessible unless we have it cached.
                DialogManager.setTitle(this, R.string.dialog_error_resource_unavailable_title);
                // This is the only branch here that shows a dialog; an unknown server or an
                // unsupported adapter fails silently.
                DialogManager.setMessage(this, R.string.dialog_error_resource_unavailable_message, filename, status.getName());
                DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
                result = false;
            } else {
            	// not reachable, but the file is cached
            	result = true;
            }        	
        } else {
            result = false;
        }
        
        return result;
    }    
	
	/**
	 * Returns true only when an update dialog was actually shown. The interval is 86,400,000 ms,
	 * so with the last popup 25 hours ago the check runs, and with it 23 hours ago nothing
	 * happens.
	 */
	protected boolean checkUpdates() {
		boolean result = false; // default is that there is no update
		
		if (!DeviceUtils.hasAndroidMarket()) {
                Log.w(TAG, "No Market available, cannot check for updates");
            } else if (System.currentTimeMillis() - UserSettings.getLastUpdateDialogPopUp() > UPDATE_CHECK_INTERVAL) {
                // first, obtain the latest update version information from the service
                UpdateInfo tmpInfo = null;
                try {
                    tmpInfo = getZumoService().getClientUpdateInfo();
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to get client update info", e);
                }
                // A final copy is needed because the upgrade listener below reads the update URI
                // from it.
                final UpdateInfo info = tmpInfo;
                
        	// then compare it with the currently installed client version
        	if (BuildSettings.shouldEnableUpdateNotification() && 
	        		info != null && info.updateAvailable(ZumoDroid.getAppVersion())) {
	        		
                    // Both listeners are set on DialogManager before createDialog builds the
                    // dialog from it.
                    DialogManager.setTitle(this, R.string.dialog_update_available_title);
                    DialogManager.setMessage(this, R.string.dialog_update_available_message, getString(R.string.app_name));
                
                    // UPGRADE button response
                    DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int btnId) {
                            // dismiss dialog first
                            dialog.dismiss();
                            
                            // open the update URI in the marketplace
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, info.getUpdateUri());
                            // NEW_TASK starts the market view in its own task. Then finish closes
                            // this list, so accepting the update leaves the current screen.
                            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(marketIntent);
                            finish(); // finish this activity
                	}                	
                    });
                
                    // CANCEL button response
                    DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int btnId) {
                            dialog.dismiss();
                	}
                    });

                    // update the update dialog popup time
                    UserSettings.setLastUpdateDialogPopUp(System.currentTimeMillis());
                    UserSettings.savePrefs();
                
                    // now display the dialog as an alert/warn or a query/cancel
                    AlertDialog dialog = (AlertDialog) DialogManager.createDialog(this, 
	                		info.updateRequired() ? 
	                				DialogManager.DialogType.ALERT_WITH_ACTION.ordinal() : 
	                				DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
                    // show() comes first because AlertDialog.getButton returns null until the
                    // dialog has been created.
                    dialog.show();
                
                    if (info.updateRequired()) {
                    	Button posButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    	posButton.setText(R.string.dialog_update_available_ok_button);
                    } else {
                    	Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    	posButton.setText(R.string.dialog_update_available_ok_button);
                        
                        Button negButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negButton.setText(R.string.dialog_update_available_cancel_button);
                    }
                    
                    // update is available
                    result = true;
	        }
        }
		
		return result;
	}

    /**
     * Runs on each focus gain, but the tag flag makes the popup appear at most once while that
     * flag stays set.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // setup the animation now
            prepareAnimation();
            // show the animation and schedule its dismissal
            displayAnimation();
        }
    }

    /**
     * Builds the popup once per activity, sized to the drawable's minimum width and height, and
     * resets the image alpha to 0xff, fully opaque on the 0–255 scale.
     */
    protected void prepareAnimation() {
        if (!ZumoDroidStandalone.hasTagAnimationShown()) {
            if (mMotorolaTag == null) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.zz_moto_tag);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int width = imageView.getDrawable().getMinimumWidth();
                int height = imageView.getDrawable().getMinimumHeight();

                mMotorolaTag = new PopupWindow(imageView, width, height);
                mMotorolaTag.setOutsideTouchable(true);
                mMotorolaTag.setAnimationStyle(R.style.MotoTagAnimation);
            }
            ((ImageView)mMotorolaTag.getContentView()).setAlpha(0xff);
        }
    }

    protected void displayAnimation() {
        if (mMotorolaTag != null && !ZumoDroidStandalone.hasTagAnimationShown()) {
            // The flag is set before showing, so focus changes during the two-second display do
            // not show the popup again.
            ZumoDroidStandalone.setTagAnimationShown(true);
            // The popup is anchored to the list view at the bottom-right corner, 30 px in from the
            // right edge.
            mMotorolaTag.showAtLocation(getListView(), Gravity.BOTTOM|Gravity.RIGHT, 30, 0);
            // Dismissal runs once, 2000 ms later, through RunnableManager, with this activity
            // passed along with the task.
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                @Override
                public void safeRun() {
                    mMotorolaTag.dismiss();
                }
            }, 2000, this);
        }
    }

}
