/*
 * Shows a grid of photo thumbnails for one album, or for the whole library when no album id is
 * given. onCreate reads the album and server ids from extras that use PhotoGalleryActivity's key
 * names. onZumoStart binds a PhotoGridAdapter to the grid, loads it and sets the window title.
 * Tapping a cell opens PhotoGalleryActivity at that photo. While resumed, both a photo-sync
 * broadcast and each resume reload the adapter through refresh. The options menu, dialogs and
 * activity results are delegated to MenuManager, DialogManager and ActivityResultManager.
 */
package com.elrador.droid.activities.photos;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.IconInfo;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.photos.PhotoGridAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;

/**
 * Shows the photos of a photo album (or the whole photo library) in a grid view.
 */
public class PhotoGridActivity extends ZumoActivity
	                           implements Refreshable, ActivityInfo {
	private static final String TAG = PhotoGridActivity.class.getSimpleName();
	
	// Context menu constants
	private static final int CONTEXT_MENU_SHARE_PHOTO    = 21;
	/**
	 * Context menu item ids. Any id not matched falls through to the superclass.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_PHOTO = 22;
	
	// Grid view
	private PhotoGridAdapter          mPhotoGridAdapter;	
	/**
	 * A null album id means the whole photo library. Both fields stay null when the intent has no
	 * extras.
	 */
	private String                    mPhotoAlbumId;
	private String                    mServerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. These add an indeterminate
		// progress indicator and a left icon to the title bar.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.photo_grid_view);
		
        // Attempt to load the extras
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// The keys are PhotoGalleryActivity's, so the same extras shape opens either screen.
        	mPhotoAlbumId = extras.getString("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId");
            mServerId     = extras.getString("com.elrador.droid.activities.PhotoGalleryActivity.ServerId");
        }
	}
	
	@Override
	protected void onZumoCreate() {		
	}
	
	@Override
	protected void onZumoStart() {
        // Create the photo album adapter
        mPhotoGridAdapter = new PhotoGridAdapter(this);

        // Bind the adapter and setup listeners
        final GridView view = (GridView) findViewById(R.id.photo_grid_view);
        view.setAdapter(mPhotoGridAdapter);
        // Loads the album into the adapter. refresh repeats this exact call.
        mPhotoGridAdapter.setPhotoAlbum(mPhotoAlbumId, mServerId);
        
        view.setFocusable(true);       
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Forwards to onItemClickImpl, which is protected and can be overridden.
            	onItemClickImpl(parent, v, position, id);
            }
        });

        // The title is the album name with its photo count, or the library string when there is no
        // album.
        setTitle(createWindowTitle(mPhotoAlbumId, mServerId));
        registerForContextMenu(view);
	}

	private String createWindowTitle(final String photoAlbumId, final String serverId) {
		if (photoAlbumId != null) {
			final PhotoAlbum photoAlbum = PhotoAlbum.getByFileId(photoAlbumId, serverId);			
			// For a name "Holiday" with 12 photos this yields "Holiday (12)". String.valueOf turns
			// a null name into "null" instead of failing.
			return new StringBuilder(String.valueOf(photoAlbum.getName())).append(" (").append(photoAlbum.getNumPhotos()).append(")").toString();			
		} else {
			return this.getResources().getString(R.string.photo_library);
		}
	}
	
    //
    // Broadcast Receivers
    //
    
    private BroadcastReceiver mOnPhotosChanged = new BroadcastReceiver() {
        // Any ACTION_SYNC_PHOTOS broadcast reloads the grid. The receiver only listens between
        // onResume and onPause.
        @Override public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);
            refresh();
        }
    };    

	@Override
	protected void onPause() {
	    // Pairs with the registration in onResume. Unregistering a receiver that is not registered
	    // throws IllegalArgumentException.
	    unregisterReceiver(mOnPhotosChanged); 		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elrador.droid.action.ACTION_SYNC_PHOTOS");
        registerReceiver(mOnPhotosChanged, intentFilter);
		
		// Reloads on every resume, including a return from the gallery, in addition to sync
		// broadcasts.
		refresh();
	}
	
	//
    // Grid view event handlers
	//

	/** 
     * Invoked when one of the grid items is clicked.
     * 
     * @param parent The AdapterView where the click happened
     * @param v The view that was clicked within the grid
     * @param position The position of the view in the grid
     * @param id The row id of the item that was clicked
     */
    protected void onItemClickImpl(final AdapterView<?> parent, 
    		                       final View v, 
    		                       final int position, 
    		                       final long id) {
		// The photo is looked up by its grid position in the adapter.
		final RemoteFile photo = mPhotoGridAdapter.getItem(position);
		final Intent intent = new Intent(v.getContext(), PhotoGalleryActivity.class);
		intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId", mPhotoAlbumId);  
		// The file id is sent as a string because the gallery reads PhotoId with getString. No
		// FolderFileId extra is set, so the gallery's folder id is Long.MIN_VALUE and it loads by
		// album id.
		intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoId", String.valueOf(photo.getFileId()));  
		intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId", mServerId);
		startActivity(intent);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        RemoteFile photo = mPhotoGridAdapter.getItem(info.position);
        // Converted to a ZumoFile because the icon lookup takes one.
        ZumoFile photoFile = photo.asZumoFile();
        
        Resources res = this.getResources();
        final String fileType = "Photo";
        
        menu.setHeaderIcon(IconInfo.getIconForFile(photoFile));
        menu.setHeaderTitle(photo.getFileName());        
       	menu.add(0, CONTEXT_MENU_SHARE_PHOTO, 0, String.format(res.getString(R.string.photo_grid_share_photo), fileType));
       	menu.add(0, CONTEXT_MENU_DOWNLOAD_PHOTO, 0, String.format(res.getString(R.string.photo_grid_download_photo), fileType));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The photo is resolved before the switch, so it is looked up even for ids passed on to
        // the superclass.
        final RemoteFile selectedPhoto = mPhotoGridAdapter.getItem(info.position);
		
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
        case CONTEXT_MENU_SHARE_PHOTO:
        	break;
        case CONTEXT_MENU_DOWNLOAD_PHOTO:
        	downloadPhoto(selectedPhoto);
        	break;
        default:
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
	}

	/**
	 * Unlike a grid tap, this takes the server id from the photo itself rather than from
	 * mServerId. A null photo does nothing.
	 */
	public void openPhoto(final RemoteFile photo) {
    	if (photo != null) {
    		// Start the preview activity
    		Intent intent = new Intent(this, PhotoGalleryActivity.class);
    		intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId", mPhotoAlbumId);  
    		intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.PhotoId", String.valueOf(photo.getFileId()));  
    		intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId", photo.getServerId());  
    		startActivity(intent);
    	}
	}
	
	public void downloadPhoto(final RemoteFile photo) {
		
	}
	
	//
	// Dialog management
	//
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Both dialog callbacks hand the id to DialogManager.
		DialogManager.prepareDialog(this, id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		return DialogManager.createDialog(this, id);
	}
	
	//
    // Options menu
    //
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is built and handled entirely by MenuManager, with this activity as context.
		MenuManager.createOptionsMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuManager.optionsItemSelected(this, item);
	}
	
	//
    // Activity results 
	//
	
	@Override
	protected void onActivityResult(final int requestCode, 
            						final int resultCode, 
            						final Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		// After the superclass, results go to ActivityResultManager with this activity.
		ActivityResultManager.activityResult(this, requestCode, resultCode, data);
	}	
	
    //
    // Refreshable / ActivityInfo 
    //

	@Override
	public void refresh() {
		// Update the adapter
		mPhotoGridAdapter.setPhotoAlbum(mPhotoAlbumId, mServerId);
	}
	
	@Override
	public ZumoTabActivity.ActivityType getActivityType() {
		// Same activity type and refresh kind as PhotoGalleryActivity.
		return ZumoTabActivity.ActivityType.PHOTO_ACTIVITY;
	}

	@Override
	public Refreshable.RefreshType refreshType() {
		return Refreshable.RefreshType.Photos;
	}
	
}
