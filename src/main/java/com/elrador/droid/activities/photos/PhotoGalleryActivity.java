/*
 * Full-screen photo viewer. onCreate reads the folder or album identifiers and the starting photo
 * from the launching intent's extras, and builds a fading overlay that holds count text, album
 * text and zoom controls. onZumoStart then binds a ZDGallery to a PhotoGalleryAdapter loaded from
 * those identifiers. A tap on the gallery toggles the overlay, and a long press opens a context
 * menu whose download entry hands the photo to the Zumo service. While the activity is resumed, a
 * photo-sync broadcast reloads the adapter through refresh, and the options menu starts or stops
 * the gallery's slide show.
 */
package com.elrador.droid.activities.photos;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.IconInfo;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.photos.PhotoGalleryAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.widgets.ZDGallery;
import com.elrador.file.PhotoAlbum;

public class PhotoGalleryActivity extends ZumoActivity 
implements Refreshable,
           ActivityInfo {
	
	private static final String TAG = PhotoGalleryActivity.class.getSimpleName();
	
	// Context menu constants
	private static final int  CONTEXT_MENU_SHARE_PHOTO    = 31;
	/**
	 * Context menu item ids. Any id not matched here falls through to super.onContextItemSelected.
	 */
	private static final int  CONTEXT_MENU_DOWNLOAD_PHOTO = 32;
	
	// Menu constants
	private static final int  MENU_SLIDE_SHOW  = 0;
	
	
	// Gallery controls
    private PhotoGalleryAdapter mPhotoGalleryAdapter;
	/**
	 * File id of the photo to show first when the gallery is opened on a folder. It is
	 * Long.MIN_VALUE when the extra is missing.
	 */
	private long                mStartFileId;
	/**
	 * At Long.MIN_VALUE this selects loading by the album and photo id strings instead of by
	 * folder and file ids, both in onZumoStart and in refresh.
	 */
	private long                mParentFileId;
	/**
	 * Photo and album ids as strings, used when no folder id was passed. A null album id makes the
	 * overlay title the photo library string.
	 */
	private String              mPhotoId;
	private String              mPhotoAlbumId;
	/**
	 * Server id passed along with every adapter load and album lookup.
	 */
	private String              mServerId;
	private ZDGallery           mGalleryView;
	private TextView            mPhotoCountText;
	private TextView            mPhotoAlbumText;
	/**
	 * Shared by every toggle of the overlay: 200 ms to fade in, 500 ms to fade out.
	 */
	private AlphaAnimation      mFadeInAnimation;
	private AlphaAnimation      mFadeOutAnimation;
	private ZoomControls        mZoomControls;
	/**
	 * Overlay added over the gallery in onCreate and shown or hidden by taps.
	 */
	private RelativeLayout      mGalleryControlsLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws. This
		// one removes the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
    	Window window = getWindow();
        WindowManager.LayoutParams parms = window.getAttributes();
        // Fullscreen hides the status bar, and keep-screen-on stops the display sleeping while
        // photos are viewed. The flags are OR-ed in so existing window flags are kept.
        parms.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setAttributes(parms);

        setContentView(R.layout.photo_gallery);
        
        // Attempt to load the extras
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// A missing long defaults to Long.MIN_VALUE, which later reads as "no folder given".
        	mStartFileId   = extras.getLong("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", 
        			                        Long.MIN_VALUE);
        	
        	mParentFileId  = extras.getLong("com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId", 
        			                        Long.MIN_VALUE);
        	
        	mServerId      = extras.getString("com.elrador.droid.activities.PhotoGalleryActivity.ServerId");
        	
        	mPhotoAlbumId  = extras.getString("com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId");
        	
        	mPhotoId       = extras.getString("com.elrador.droid.activities.PhotoGalleryActivity.PhotoId");
        }
    	       	
        // Load animations
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setDuration(200);
        
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration(500);

        // Inflate the controls layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added as a second content view, so it floats over the
        // photo_gallery layout rather than taking part in its layout. WRAP_CONTENT keeps it to its
        // own size.
        mGalleryControlsLayout = (RelativeLayout) inflater.inflate(R.layout.photo_gallery_controls, null);
        getWindow().addContentView(mGalleryControlsLayout,
        		                   new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        
        // Grab the photo count view
        mPhotoCountText = (TextView) mGalleryControlsLayout.findViewById(R.id.photo_gallery_count_text);
        mPhotoAlbumText = (TextView) mGalleryControlsLayout.findViewById(R.id.photo_gallery_album_text); 
        // The album title is set once here. refresh does not update it.
        mPhotoAlbumText.setText(getGalleryAlbumTitle(mPhotoAlbumId, mServerId));
        
        // Grab the zoom controls
        mZoomControls = (ZoomControls) mGalleryControlsLayout.findViewById(R.id.photo_gallery_zoom_controls);
        mZoomControls.setVisibility(View.GONE);
	}

	@Override
	protected void onZumoCreate() {
	}

	@Override
	protected void onZumoStart() {
		// Create the adapter
		mPhotoGalleryAdapter = new PhotoGalleryAdapter(this);
		// The gallery and adapter are created here, not in onCreate. refresh, the context menu and
		// the options menu all use them.
		mGalleryView         = (ZDGallery) findViewById(R.id.photo_gallery);
		mGalleryView.setAdapter(mPhotoGalleryAdapter);
		mGalleryView.setFocusable(true);		
		// A single tap toggles the overlay rather than opening anything.
		mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGalleryControls();
            }
        });
		registerForContextMenu(mGalleryView);
		
		// Set the album
        if (mParentFileId != Long.MIN_VALUE) {
        	mPhotoGalleryAdapter.setPhotoAlbum(mParentFileId, mStartFileId, mServerId);
        } else {
            mPhotoGalleryAdapter.setPhotoAlbum(mPhotoAlbumId, mPhotoId, mServerId);
        }
	}
	
	/**
	 * A non-null album id is resolved to the album's name on that server. A null id means the
	 * whole library, so the generic string resource is used.
	 */
	private String getGalleryAlbumTitle(final String photoAlbumId, final String serverId) {
		if (photoAlbumId != null) {
			final PhotoAlbum photoAlbum = PhotoAlbum.getByFileId(photoAlbumId, serverId);			
			return photoAlbum.getName();			
		} else {
			return this.getResources().getString(R.string.photo_library);
		}
	}
	
    //
    // Controls
    //
	
	public void setGalleryCountTitle(final String title) {
		mPhotoCountText.setText(title);
	}
	
	public ZDGallery getGallery() {
		return mGalleryView;
	}
	
	public int getGalleryWidth() {
		return mGalleryView.getWidth();
	}
	
	public int getGalleryHeight() {
		return mGalleryView.getHeight();
	}
	
	/**
	 * Whole display size, as opposed to the gallery view size above, which reads 0 until the view
	 * has been laid out.
	 */
	public int getScreenWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	public int getScreenHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}
	
	private void showGalleryControls() {
		// isShown is false if the overlay or any ancestor is hidden. A visible overlay fades out
		// over 500 ms and ends INVISIBLE. A hidden one fades in over 200 ms and ends VISIBLE.
		final boolean isOn = mGalleryControlsLayout.isShown();
		if (isOn) {
			mGalleryControlsLayout.startAnimation(mFadeOutAnimation);
			mGalleryControlsLayout.setVisibility(View.INVISIBLE);
		} else {
			mGalleryControlsLayout.startAnimation(mFadeInAnimation);
			mGalleryControlsLayout.setVisibility(View.VISIBLE);
		}
	}
	
	//
	// Broadcast Receivers
	//
	
    private BroadcastReceiver mOnPhotosChanged = new BroadcastReceiver() {
        // Any ACTION_SYNC_PHOTOS broadcast reloads the album. The receiver only listens between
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
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Hides the overlay without animation on a handled configuration change, so it only
		// returns on the next tap.
		mGalleryControlsLayout.setVisibility(View.INVISIBLE);
		super.onConfigurationChanged(newConfig);
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // info.position indexes the adapter. The menu header shows that photo's icon and file
        // name.
        ZumoFile photo = mPhotoGalleryAdapter.getItem(info.position);
        
        Resources res = this.getResources();
        // Fixed type word fed into the format strings of both menu entries.
        String fileType = "Photo";
        
        menu.setHeaderIcon(IconInfo.getIconForFile(photo));
        menu.setHeaderTitle(photo.getFileName());        
       	menu.add(0, CONTEXT_MENU_SHARE_PHOTO, 0, String.format(res.getString(R.string.photo_gallery_share_photo), fileType));
       	menu.add(0, CONTEXT_MENU_DOWNLOAD_PHOTO, 0, String.format(res.getString(R.string.photo_gallery_download_photo), fileType));
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The photo is resolved before the switch, so it is looked up even for ids this class
        // passes on.
        ZumoFile selectedPhoto = mPhotoGalleryAdapter.getItem(info.position);        
		
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
        case CONTEXT_MENU_SHARE_PHOTO:
        	break;
        case CONTEXT_MENU_DOWNLOAD_PHOTO:
        	downloadPhoto(selectedPhoto);
        	break;
        default:
            // Unknown ids go to the superclass, and its return value is passed back.
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
	}
	
	public void downloadPhoto(final ZumoFile photo) {
    	if (photo != null) {
    		try {
				// The service call can fail with RemoteException. Such a failure is only logged,
				// so the user sees nothing.
				getZumoService().downloadFile(null, photo, true, null);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to download file " + photo, e);
			}
    	}
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Both dialog callbacks hand the id to DialogManager, which builds and fills the dialog.
		DialogManager.prepareDialog(this, id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		return DialogManager.createDialog(this, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items so the menu can be shown. Its single item is built each time
		// in onPrepareOptionsMenu.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final Resources res = this.getResources();
    	// Cleared and rebuilt on every opening so the label matches the current slide show state:
    	// "start" while it is off, "stop" while it is on.
    	menu.clear();
    	if (mGalleryView.getSlideShowState() == false) {
    	    menu.add(0, MENU_SLIDE_SHOW, 0, res.getString(R.string.photo_gallery_slide_show_start))
    	        .setIcon(R.drawable.ic_menu_slideshow);
    	} else {
    	    menu.add(0, MENU_SLIDE_SHOW, 0, res.getString(R.string.photo_gallery_slide_show_stop))
    	        .setIcon(R.drawable.ic_menu_slideshow);
    	}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	        case MENU_SLIDE_SHOW:
	        	// Start and stop share this one id. The toggle flips the state, and the next
	        	// onPrepareOptionsMenu relabels the item.
	        	mGalleryView.toggleSlideShowState();
	            break;
	        default:
	            // Returning false leaves unknown items to other handlers.
	            result = false;
	            break;
	    }
	    return result;
	}
	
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
		if (mParentFileId != Long.MIN_VALUE) {
        	// Reloads the existing adapter with the same folder-versus-album choice as
        	// onZumoStart. Called by the sync receiver.
        	mPhotoGalleryAdapter.setPhotoAlbum(mParentFileId, mStartFileId, mServerId);
        } else {
            mPhotoGalleryAdapter.setPhotoAlbum(mPhotoAlbumId, mPhotoId, mServerId);
        }
	}	
	
	@Override
	public ZumoTabActivity.ActivityType getActivityType() {
		// Same activity type and refresh kind as PhotoGridActivity.
		return ZumoTabActivity.ActivityType.PHOTO_ACTIVITY;
	}	

	@Override
	public Refreshable.RefreshType refreshType() {
		return Refreshable.RefreshType.Photos;
	}

}
