package com.elrador.droid.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.configuration.DebugSettings;
import com.elrador.droid.activities.TransferListActivity;
import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.ListFilterCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.Storage;

import java.io.File;

/**
 * This class handles all menu interaction and creation of submenus such as the upload submenu.
 * 
 */
public class MenuManager {
    /**
     * Used as the log tag for the refresh and sign-out messages.
     */
    private static final String TAG = MenuManager.class.getSimpleName();

    // Menu identifiers.
    public static final int MENU_HOME  = 0;
    private static final int MENU_REFRESH = 1;
    private static final int MENU_UPLOAD = 2;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_CHANGE_USER = 4;
    
    // Dynamically added menu items.
    private static final int MENU_DOWNLOAD = 5;
    private static final int MENU_FILTER = 6;
    private static final int MENU_TRANSFERS = 7;
    
    // Upload submenu identifiers.
    // These must be unique for a calling activity
    private static final int MENU_UPLOAD_NEW_PHOTO = 0;
    private static final int MENU_UPLOAD_NEW_VIDEO = 1;
    private static final int MENU_UPLOAD_FROM_GALLERY = 2;
    private static final int MENU_UPLOAD_PHOTO_FROM_GALLERY = 3;
    private static final int MENU_UPLOAD_VIDEO_FROM_GALLERY = 4;
    private static final int MENU_UPLOAD_FROM_DEVICE = 5;
    
    // Determines the ordering of the change user menu item.
    private static final int MENU_CHANGE_USER_ORDER = 999;

    /**
     * Create the options menu.  Since this class creates all the menus for activities, it needs to
     * be called first (before populating with menu items) to ensure the order of menu items stay
     * consistent.
     * 
     * @param activity
     *            The activity for which we are creating the options menu.
     * @param menu
     *            The menu to populate with items.
     */
    public static void createOptionsMenu(Activity activity, Menu menu) {
        menu.add(Menu.NONE, MENU_HOME, Menu.NONE, R.string.home).setIcon(R.drawable.menu_home);
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        // Order 999 keeps logout after the items added with order 0. That includes the items added
        // later in prepareOptionsMenu, which then fall between Refresh and logout.
        menu.add(Menu.NONE, MENU_CHANGE_USER, MENU_CHANGE_USER_ORDER, R.string.logout).setIcon(R.drawable.ic_menu_sign_out);
    }

    /**
     * Prepare the current options menu with any necessary dynamic menu items (e.g. download mode).
     * 
     * @param activity
     *            The activity for which we are preparing the options menu.
     * @param menu
     *            The menu to prepare.
     */
    public static void prepareOptionsMenu(Activity activity, Menu menu) {
        // Remove the dynamic items; they are added again below if they should still be shown.
        menu.removeItem(MENU_DOWNLOAD);
        menu.removeItem(MENU_UPLOAD);
        menu.removeItem(MENU_FILTER);

        if (activity instanceof DownloadSelectionCapable) {
            DownloadSelectionCapable downloadSelectionCapable = (DownloadSelectionCapable) activity;

            if (downloadSelectionCapable.isDownloadAllowed()) {
                menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download).setIcon(R.drawable.ic_menu_download);
            }
        }

        // The upload entry needs both the capability and the debug setting. isUploadAllowed is not
        // asked unless both hold.
        if (activity instanceof UploadCapable && DebugSettings.enableUploads()) {
            UploadCapable uploadCapable = (UploadCapable) activity;
            
            if (uploadCapable.isUploadAllowed()) {
                // The submenu and its items are rebuilt on every prepare, because the upload entry
                // is removed above each time.
                SubMenu uploadSubMenu = menu.addSubMenu(Menu.NONE, MENU_UPLOAD, Menu.NONE, R.string.upload).setIcon(R.drawable.menu_upload);
                
                // Upload submenu items share group id 100.
                uploadSubMenu.setHeaderTitle(R.string.choose_upload_header);
                uploadSubMenu.add(100, MENU_UPLOAD_NEW_PHOTO, Menu.NONE, R.string.upload_new_photo);
                uploadSubMenu.add(100, MENU_UPLOAD_NEW_VIDEO, Menu.NONE, R.string.upload_new_video);
                uploadSubMenu.add(100, MENU_UPLOAD_PHOTO_FROM_GALLERY, Menu.NONE, R.string.upload_photo_from_gallery);
                uploadSubMenu.add(100, MENU_UPLOAD_VIDEO_FROM_GALLERY, Menu.NONE, R.string.upload_video_from_gallery);
            }
        }

        if (activity instanceof ListFilterCapable && ((ListFilterCapable) activity).isFilterAllowed()) {
            menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.filter).setIcon(R.drawable.ic_menu_filter_settings);
        }
    }

    /**
     * Called when an item in the Options Menu is selected.
     * 
     * @param item
     *            The menu item that was selected
     * @return true to consume the click, otherwise false
     */
    public static boolean optionsItemSelected(ZumoListActivity activity, MenuItem item) {
        // Both public overloads pass on the activity's service, which the logout dialog needs for
        // signing out.
        return optionsItemSelected(activity, activity.getZumoService(), item);
    }
    
    /**
     * Called when an item in the Options Menu is selected.
     * 
     * @param item
     *            The menu item that was selected
     * @return true to consume the click, otherwise false
     */
    public static boolean optionsItemSelected(ZumoActivity activity, MenuItem item) {
        return optionsItemSelected(activity, activity.getZumoService(), item);
    }
    
    /**
     * Called when an item in the Options Menu is selected.
     * 
     * @param item
     *            The menu item that was selected
     * @return true to consume the click, otherwise false
     */
    private static boolean optionsItemSelected(Activity activity, IZumoService zumoService, MenuItem item) {
        // Clicks count as consumed by default. Only the upload entry, transfers and unknown ids
        // return false.
        boolean eventHandled = true;

        // The group id is checked before the item id because the submenu ids 0 to 5 reuse the main
        // menu ids. Upload new photo and Home are both 0, so without this check an upload choice
        // would be handled as Home.
        if (item.getGroupId() == 100) {
            // Handle an upload sub-menu item.
            uploadSubmenuItemSelected(activity, item);
        } else {            
            switch (item.getItemId()) {
                case MENU_REFRESH:
                    // Call refresh
                    refresh(activity);
                    break;
                case MENU_HOME:
                    // Go back to the home activity
                    home(activity);
                    break;
                case MENU_UPLOAD:
                    // The upload entry only leads to its submenu. Its choices arrive later as
                    // separate clicks with group id 100.
                    eventHandled = false;
                    break;
                case MENU_SETTINGS:
                    settings(activity);
                    break;
                case MENU_CHANGE_USER:
                    changeUser(activity, zumoService);
                    break;
                case MENU_DOWNLOAD:
                    downloadMode(activity);
                    break;
                case MENU_FILTER:
                    filter(activity);
                    break;
                case MENU_TRANSFERS:
                    transfers(activity);
                    // Falls through: the click is not consumed.
                default:
                    eventHandled = false;
            }
        }

        return eventHandled;
    }
    
    /**
     * Called when an item in the upload submenu is selected.
     * 
     * @param item
     *            The menu item that was selected
     */
    private static void uploadSubmenuItemSelected(Activity activity, MenuItem item) {
        // This runs before every upload choice, gallery picks included, so leftovers from an
        // earlier upload are cleared before a new one starts.
        InitializationManager.deleteTemporaryUploads();
        
        switch (item.getItemId()) {
            case MENU_UPLOAD_NEW_PHOTO:
                uploadNewPhoto(activity);
                break;
            case MENU_UPLOAD_NEW_VIDEO:
                uploadNewVideo(activity);
                break;
            case MENU_UPLOAD_FROM_GALLERY:
                uploadMediaFromGallery(activity);
                break;
            case MENU_UPLOAD_PHOTO_FROM_GALLERY:
                uploadPhotoFromGallery(activity);
                break;
            case MENU_UPLOAD_VIDEO_FROM_GALLERY:
                uploadVideoFromGallery(activity);
                break;
            case MENU_UPLOAD_FROM_DEVICE:
                uploadFileFromDevice(activity);
                break;
        }
    }

    /**
     * Go back to the home screen activity.
     */
    private static void home(Activity activity) {
        // Falls back to the file tab when the activity does not report its own type.
        ZumoTabActivity.ActivityType activityType = ZumoTabActivity.ActivityType.FILE_ACTIVITY;
        
        if (activity instanceof ActivityInfo) {
            activityType = ((ActivityInfo) activity).getActivityType();
        }
        
        Intent intent = new Intent(activity, ZumoTabActivity.class);
        intent.putExtra("com.elrador.droid.activities.ZumoTabActivity.GoHome", activityType.getTabId());
        // With CLEAR_TOP, an existing ZumoTabActivity in the task is reused and the activities
        // above it are finished, instead of a new one being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
    
    /**
     * Force a refresh of all connections.
     * 
     * @param activity
     *            The activity that launched this method (must implement ZumoServiceHandler interface).
     */
    private static void refresh(Activity activity) {
        // Only Refreshable activities react. The service refresh is skipped when the activity has
        // no service handler or no service yet, and a RemoteException is only logged. The toast
        // and the local refresh still happen in both cases.
        if (activity instanceof Refreshable) {
            if (activity instanceof ZumoServiceHandler) {
                IZumoService zumoService = ((ZumoServiceHandler) activity).getZumoService();
                if (zumoService != null) {
                    try {
                        Log.d(TAG, "Force refresh connections");
                        // Refresh all connections
                        zumoService.refreshConnections();
                    }
                    catch (RemoteException ex) {
                        Log.w(TAG, "Could not refresh connections", ex);
                    }
                }
            }
            
            Resources res = activity.getResources();
            Refreshable.RefreshType refreshType = ((Refreshable) activity).refreshType();
            // The notification string takes one format argument: the localized name of the refresh
            // type.
            String localize = String.format(res.getString(R.string.toast_refresh_notification), res.getString(refreshType.getResourceId()));            
            Toast.makeText(activity, localize, Toast.LENGTH_LONG).show();
            ((Refreshable) activity).refresh();
        }
    }
    
    
    /**
     * Settings.
     */
    private static void settings(Activity activity) {
    }

    /**
     * <p>
     * This is called when the user explicitly selects the camera.
     * </p>
     * <p>
     * The camera application is started so that the photo is saved exactly where we want on the
     * filesystem. This saves the application from having to copy the huge file at the end of the
     * capture procedure.
     * </p>
     */
    private static void uploadNewPhoto(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        File uploadsDirectory = Storage.getStorageDirectory(Storage.StorageType.Uploads);
        // The file name is fixed, so every capture writes to the same path. deleteTemporaryUploads
        // runs before each upload choice.
        File capturedFile = new File(uploadsDirectory.getAbsolutePath(), "tmp_image_capture.jpg");
        Uri capturedUri = Uri.fromFile(capturedFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri);
        // Grants the camera app write access to the target file Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Log.i(TAG, "Image capture Uri: " + capturedUri.toString());
        // The request codes 4 to 8 used by the upload launchers let the calling activity's
        // onActivityResult tell which picker or camera returned, so each must stay distinct.
        activity.startActivityForResult(intent, 5);
    }
    
    /**
     * Pick a photo from the media store (gallery).
     */
    private static void uploadPhotoFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        activity.startActivityForResult(intent, 4);
    }

    private static void uploadVideoFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        activity.startActivityForResult(intent, 6);
    }
    
    private static void uploadMediaFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*, images/*");
        activity.startActivityForResult(intent, 8);
    }
    
    private static void uploadFileFromDevice(Activity activity) {
        
    }
    
    
    /**
     * Creates an intent to start the video camera application as to
     * capture and store a video.
     */
    private static void uploadNewVideo(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);

        activity.startActivityForResult(intent, 7);
    }
    
    /**
     * Change user (logout).
     * 
     * @param activity
     *            The activity that this method was triggered from.
     */
    private static void changeUser(Activity activity, final IZumoService zumoService) {
        DialogManager.setTitle(activity, R.string.dialog_change_user_title);
        
        DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // A failed sign-out is only logged. The dialog closes regardless.
                    zumoService.signout();
                } catch (Exception ex) {
                    Log.e(TAG, "Could not log out of ZumoService", ex);
                }
            }
        });
        
        AlertDialog alertDialog = (AlertDialog) DialogManager.createDialog(activity, DialogManager.DialogType.QUERY.ordinal());
        // If reading the email throws, the message is still shown, just with an empty name.
        String username = "";

        try {
            // Get current username
            username = zumoService.getUserEmail();
            // Trim off the @blur@prod or @blur from the end of the username
            if (username.endsWith("@blur")) {
                // lastIndexOf cuts at the suffix, so "name@blur" becomes "name".
                username = username.substring(0, username.lastIndexOf("@blur"));
            }
            else if (username.endsWith("@blur@prod")) {
                // "name@blur@prod" becomes "name". Such a name does not end in "@blur", so it
                // never matches the first branch.
                username = username.substring(0, username.lastIndexOf("@blur@prod"));
            }
        }
        catch (Exception ex) {}
        
        // The string resource is parsed as HTML after the username is filled in.
        alertDialog.setMessage(Html.fromHtml(activity.getString(R.string.dialog_change_user_message, username)));        
        alertDialog.show();
        // getButton returns null until the dialog has been shown, so the button text can only be
        // set after show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.dialog_change_user_ok_button);
    }

    private static void downloadMode(Activity activity) {
        if (activity instanceof DownloadSelectionCapable) {
            ((DownloadSelectionCapable) activity).toggleDownloadMode();
        }
    }

    /**
     * The cast holds because MENU_FILTER is only added for ListFilterCapable activities.
     */
    private static void filter(Activity activity) {
        ((ListFilterCapable)activity).showFilterDialog();
    }
    
    private static void transfers(Activity activity) {
        Intent intent = new Intent(activity, TransferListActivity.class);
        activity.startActivity(intent);
    }
}
