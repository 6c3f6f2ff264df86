/*
 * Shows a browsable list of remote files held in a FileListAdapter, with navigation into folders,
 * per-file quick actions, a multi-select download mode, category filters and uploads into the
 * current folder. onCreate builds only the views. onZumoCreate runs once the Zumo service is
 * available: it creates the adapter at the super root and registers a transfer callback. Transfer
 * events, sync broadcasts, onZumoStart, deletes and filter changes all lead back to refresh, which
 * reloads the current folder. Opening a file branches by category: music goes to the in-app player
 * and videos to a video launcher, while documents, photos and other files are fetched behind a
 * progress dialog and passed to an external viewer with ACTION_VIEW.
 */
package com.elrador.droid.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.FileCategory;
import com.elrador.droid.activities.ZumoTabActivity.ActivityType;
import com.elrador.droid.activities.music.SongPlayerActivity;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.adapters.FileListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.ListFilterCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.DialogManager.DialogType;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceDownloadProgressCallback;
import com.elrador.droid.services.IZumoServiceFixedThumbnailCallback;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.services.IZumoServiceUploadProgressCallback;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.utils.URIHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.widgets.QuickActionListAdapter;
import com.elrador.droid.widgets.QuickActionWindow;
import com.elrador.file.RemoteFile;
import com.elrador.utils.MIMEHelper;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Each interface method implemented below works through mFileListAdapter or the Zumo service. Most
 * of them assume onZumoCreate has already created the adapter.
 */
public class FileListActivity extends ZumoListActivity implements Refreshable, ActivityInfo, DownloadSelectionCapable, ListFilterCapable, UploadCapable
{
	private static final String TAG = FileListActivity.class.getSimpleName();
	/**
	 * Root view inflated from list_download_list. It is kept so the title bar and the empty-list
	 * views can be looked up after setContentView, including in onZumoCreate.
	 */
	private ViewGroup mContentView;
	/**
	 * Holds the Download and Cancel buttons. toggleDownloadMode shows it only while
	 * download-selection mode is on.
	 */
	private ViewGroup mFooterView;
	private Button mDownloadButton;
	private Button mCancelButton;
	private FileListAdapter mFileListAdapter;
	private TextView mTitleText;
	private TextView mEmptyTitleText;
	private TextView mEmptyMessageText;
	private ImageView mEmptyImageView;
	private TableLayout mEmptyAltLayout;
	/**
	 * Set to true in onCreate and cleared by the first refresh. That first call therefore skips
	 * both reloading the folder from the database and refreshServers.
	 */
	private boolean mFirstRefresh;
	/**
	 * Captured in onCreateDialog when DialogManager builds the PROGRESS dialog. The upload and
	 * download progress callbacks write to it and check it for null, because it stays null until
	 * that dialog has been created once.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Binder stub that the service calls whenever a transfer item changes. Binder calls arrive off
	 * the UI thread, so the refresh is posted to the UI thread.
	 */
	private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub()
	{
		@Override
		public void onTransferItemChanged()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					refresh();
				}
			});
		}

		// Per-byte transfer progress is ignored here. The list only needs to redraw when an item
		// changes state.
		@Override
		public void onTransferProgress(ZumoTransferItem transferItem, final long bytesTransferred, final long totalBytes) throws RemoteException
		{
		}
	};

	/**
	 * Registers the callback under the key mTransferCallback.toString(), which is the same key
	 * removeTransferCallback passes, so both must use this same object. If the service is not
	 * bound yet, nothing happens and the later call from onZumoCreate does the registration.
	 */
	private void registerTransferCallback()
	{
		IZumoService zumoService = getZumoService();

		if (zumoService != null)
		{
			try
			{
				zumoService.registerGlobalTransferCallback(null, mTransferCallback.toString(), mTransferCallback);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Could not register transfer callback", e);
			}
		}
	}

	/**
	 * Counterpart of registerTransferCallback, called from onPause. It also does nothing while the
	 * service is unavailable.
	 */
	private void removeTransferCallback()
	{
		IZumoService zumoService = getZumoService();

		if (zumoService != null)
		{
			try
			{
				zumoService.removeGlobalTransferCallback(null, mTransferCallback.toString());
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Could not remove transfer callback", e);
			}
		}
    }

    /**
     * Builds the views and button handlers only. The adapter needs the service, so it is created
     * later in onZumoCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which is called at the end of
        // this method.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContentView = (ViewGroup) inflater.inflate(R.layout.list_download_list, null);

        mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);
        mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);
        
        // Gives the empty view the list's overscroll footer drawable as its background. The
        // padding is saved first and re-applied because setting a background can replace a view's
        // padding with the drawable's own.
        try
        {
        	ListView myList = (ListView) mContentView.findViewById(android.R.id.list);
        	View empty = mContentView.findViewById(android.R.id.empty);
        	int pTop = empty.getPaddingTop();
        	int pBottom = empty.getPaddingBottom();
        	int pLeft = empty.getPaddingLeft();
        	int pRight = empty.getPaddingRight();
			empty.setBackgroundDrawable(myList.getOverscrollFooter().getConstantState().newDrawable());
			empty.setPadding(pLeft, pTop, pRight, pBottom);
		}
		catch (NullPointerException e)
		{
		}
		catch (NoSuchMethodError e)
		{
			//old version of Android
		}
        
        mContentView.findViewById(R.id.list_title_bar).setVisibility(View.VISIBLE);
        mTitleText = (TextView) mContentView.findViewById(R.id.list_title_text);
        
        mEmptyTitleText = (TextView) mContentView.findViewById(R.id.list_empty_list_title);
        mEmptyImageView = (ImageView) mContentView.findViewById(R.id.list_empty_list_image);
        mEmptyMessageText = (TextView) mContentView.findViewById(R.id.list_empty_list_message);
        mEmptyAltLayout = (TableLayout) mContentView.findViewById(R.id.list_empty_list_alt_message_layout);
        
        mEmptyMessageText.setText(Html.fromHtml(getString(R.string.file_list_empty_download_list_message)));
        (((TextView) mContentView.findViewById(R.id.list_empty_list_alt_header))).setText(R.string.file_list_empty_list_header);
        (((TextView) mContentView.findViewById(R.id.list_empty_list_alt_step1))).setText(Html.fromHtml(getString(R.string.file_list_empty_list_step1)));
        (((TextView) mContentView.findViewById(R.id.list_empty_list_alt_step2))).setText(R.string.file_list_empty_list_step2);
        
        // Downloads every row picked in selection mode, then leaves that mode. Each selected id is
        // looked up with getItem as an adapter position.
        mDownloadButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Set<Long> selectedIds = mFileListAdapter.getItemIdsSelectedForDownload();

				for (Long l : selectedIds)
				{
					ZumoFile file = (ZumoFile) mFileListAdapter.getItem(l.intValue());
					downloadFile(file);
				}

				toggleDownloadMode();
			}
        });
        
        mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
        mCancelButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				toggleDownloadMode();
			}
        });
        
        // If the vendor ActionBar class can be loaded by reflection, the two buttons move from the
        // footer into that bar and the bar is added to the footer. When the class is absent,
        // ClassNotFoundException leaves the buttons where the layout put them.
        try
        {
        	Class<?> actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
        	Constructor<?> actionBarConstructor = actionBarClass.getConstructor(Class.forName("android.content.Context"));
        	View actionBar = (View) actionBarConstructor.newInstance(this);
        	
        	actionBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	
        	// A view can have only one parent, so each button is detached from the footer before
        	// addButton attaches it to the bar.
        	mFooterView.removeView(mDownloadButton);
        	mFooterView.removeView(mCancelButton);
        	
        	Method addButton = actionBar.getClass().getMethod("addButton", Button.class);
        	
        	addButton.invoke(actionBar, mDownloadButton);
        	addButton.invoke(actionBar, mCancelButton);
        	
        	mFooterView.addView(actionBar);
        }
        catch (ClassNotFoundException e)
        {
        }
        catch (InstantiationException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
                        
        setContentView(mContentView);
        
        mFirstRefresh = true;
        
        // Long-press opens the quick-action window through onCreateContextMenu. toggleDownloadMode
        // turns this off while selection mode is on.
        registerForContextMenu(getListView());
    }
	
	/**
	 * Called once the Zumo service is available. It creates the adapter, starts it at the
	 * service's super root and wires the list to it.
	 */
	@Override
	protected void onZumoCreate()
	{
    	mFileListAdapter = new FileListAdapter(this);
    	
    	try 
    	{
			mFileListAdapter.setCurrentDirectory(getZumoService().getSuperRoot(), true, false /* We don't want to sync the superroot */);
		}
    	catch (RemoteException e) 
    	{
			Log.e(TAG, "Couldn't set root directory to FileListAdapter", e);
		}
    	
        setListAdapter(mFileListAdapter);
        
		// Paired with stopListeningToServerStatus in onStop. onZumoStart starts it again when the
		// activity comes back.
		mFileListAdapter.startListeningToServerStatus();
		
		getListView().setFocusable(true);
		// Multiple choice lets the adapter keep several rows checked during download selection.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Clicks go through onItemClickImpl, which is protected so subclasses can change what a
		// click does.
		getListView().setOnItemClickListener(new OnItemClickListener()
		{	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				FileListActivity.this.onItemClickImpl(parent, view, position, id);
			}
		});
		
		// The empty-list view is shown only from here on, so it does not appear before the adapter
		// exists.
		mContentView.findViewById(R.id.list_empty_list_view).setVisibility(View.VISIBLE);
		
		// Repeats the registration from onResume, which does nothing while the service is still
		// missing.
		registerTransferCallback();
		checkUpdates();
	}

    /**
     * The adapter may still be null if the service has not yet triggered onZumoCreate. refresh has
     * its own guard for that case.
     */
    @Override
    protected void onZumoStart()
    {
		if(mFileListAdapter != null)
			mFileListAdapter.startListeningToServerStatus();
        refresh();
    }


	/**
	 * Undoes what onResume registers, so the receiver and the callback stay balanced across pause
	 * and resume.
	 */
	@Override
	protected void onPause()
	{
		unregisterReceiver(mOnFileSystemChanged);
		removeTransferCallback();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		if(mFileListAdapter != null)
			mFileListAdapter.stopListeningToServerStatus();
		super.onStop();
	}

	/**
	 * Listens for the file-sync broadcast handled by mOnFileSystemChanged, and registers the
	 * transfer callback again after a pause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_FILES");
		registerReceiver(mOnFileSystemChanged, filter);
		
		registerTransferCallback();
	}
	
	/**
	 * Back is handled in this order: first leave download-selection mode, then move up one folder,
	 * and only when there is no parent folder fall through to the default behaviour. For example,
	 * inside a subfolder Back shows its parent, while at the top getParentDirectory returns null
	 * and super handles the key.
	 */
	@Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
        boolean toRet = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && mFileListAdapter != null)
        {
            if(mFileListAdapter.getDownloadSelectionMode())
            {
                toggleDownloadMode();
            }
            else
            {
		        ZumoFile parentDir = mFileListAdapter.getParentDirectory();
		        if(parentDir == null)
		        {
		        	toRet = super.onKeyDown(keyCode, event);
		        }
		        else
		        {
			        mFileListAdapter.setCurrentDirectory(parentDir, true, false);
		        }
            }
        }
        else
        {
        	toRet = super.onKeyDown(keyCode, event);
        }
        
        return toRet;
    }
    
    
	/**
	 * The adapter gets the first chance at the click and may consume it. Otherwise an available
	 * item opens: folders are entered, photos start the gallery and anything else goes to
	 * openFile.
	 */
	protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id)
	{
		boolean handled = mFileListAdapter.onItemClick(view, position, id);
		if(!handled)
		{
			ZumoFile zumoFile = (ZumoFile)mFileListAdapter.getItem(position);
			if(checkFileAvailability(zumoFile, zumoFile.getFileName()))
			{
				if(zumoFile.isDirectory())
		        {
					mFileListAdapter.setCurrentDirectory(zumoFile, true, false);
		        }
				else if(zumoFile.getCategory().equals(FileCategory.Photo))
				{
					// The gallery gets the current folder's id, the clicked file's id and the
					// server id, so it can page through the folder starting at this photo.
					Intent photoIntent = new Intent(this, PhotoGalleryActivity.class);
					photoIntent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId", getCurrentDirectory().getFileId());
					photoIntent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", zumoFile.getFileId());
					photoIntent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId", getCurrentDirectory().getServerId());
					startActivity(photoIntent);
				}
				else
				{
					openFile(zumoFile);
				}
			}
		}
	}
	
	/**
	 * Goes through the CharSequence overload so the custom title bar text changes as well.
	 */
	@Override 
	public void setTitle(int titleid)
	{
		setTitle(getResources().getString(titleid));
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		// mTitleText is null until onCreate has found it, so earlier calls only set the window
		// title.
		if(mTitleText != null)
			mTitleText.setText(title);
		super.setTitle(title);
	}
	
	/**
	 * Chooses the empty-list content for three cases: the downloaded-files root shows image and
	 * message, the root shows image plus the step-by-step layout, and any other folder shows only
	 * the empty-folder title with the image space kept invisible.
	 */
	public void updateEmptyListView()
	{
		ZumoFile currentDir = this.getCurrentDirectory();
		
		if(RemoteFile.isUserDownloadedRoot(currentDir))
		{
			mEmptyTitleText.setText(Html.fromHtml(getString(R.string.file_list_empty_download_list_title)));
			mEmptyImageView.setVisibility(View.VISIBLE);
			mEmptyMessageText.setVisibility(View.VISIBLE);
			mEmptyAltLayout.setVisibility(View.GONE);
		}
		else if(RemoteFile.isRoot(currentDir))
		{
			mEmptyTitleText.setText(Html.fromHtml(getString(R.string.file_list_empty_list_title)));
			mEmptyImageView.setVisibility(View.VISIBLE);
			mEmptyMessageText.setVisibility(View.GONE);
			mEmptyAltLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mEmptyTitleText.setText(Html.fromHtml(getString(R.string.file_list_empty_folder)));
			mEmptyImageView.setVisibility(View.INVISIBLE);
			mEmptyMessageText.setVisibility(View.GONE);
			mEmptyAltLayout.setVisibility(View.GONE);
		}
		
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    /**
     * Managed dialogs are created once and reused. A reference to the PROGRESS dialog is kept so
     * transfer callbacks can update it, and each show resets it to 0 so it does not start at the
     * previous transfer's value.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = DialogManager.createDialog(this, id);
    	
    	if(id == DialogType.PROGRESS.ordinal() && dialog instanceof ProgressDialog)
        {
			progressDialog = (ProgressDialog) dialog;
			progressDialog.setOnShowListener(new OnShowListener()
			{	
				@Override
				public void onShow(DialogInterface dialog)
				{
					progressDialog.setProgress(0);
				}
			});
        }
		return dialog;
    }
    
    /**
     * The ContextMenu itself is left empty. Instead a QuickActionWindow anchored on the row's
     * image lists actions for available files that are not folders.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        final ZumoFile zumoFile = (ZumoFile)mFileListAdapter.getItem(info.position);

        Resources res = this.getResources();
        
        if(checkFileAvailability(zumoFile, zumoFile.getFileName()) && !zumoFile.isDirectory())
        {
        	@SuppressWarnings("unchecked")
			ListItemViewHolder<ZumoIdentifiable> viewHolder = (ListItemViewHolder<ZumoIdentifiable>) info.targetView.getTag();

        	final QuickActionWindow qa = new QuickActionWindow(this, viewHolder.getImage());
            
            ListView lv = new ListView(this, null, R.style.LightListView);
            lv.setBackgroundColor(Color.WHITE);
            lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            QuickActionListAdapter qaAdapter = new QuickActionListAdapter(this);  
            
            // Delete is offered inside the downloaded root or for an item the adapter reports as
            // not downloadable. Otherwise Download is offered. Photos also get Open original. For
            // example, a downloadable photo in a server folder shows Download and Open original.
            if(RemoteFile.isUserDownloadedRoot(mFileListAdapter.getCurrentDirectory()) || !mFileListAdapter.isItemDownloadable(zumoFile))
            {
                qaAdapter.addItem(this.getResources().getDrawable(R.drawable.ic_list_remove), res.getString(R.string.file_list_delete_download), 3);
            }
            else
            {
            	if(mFileListAdapter.isItemDownloadable(zumoFile))
                {
                    qaAdapter.addItem(this.getResources().getDrawable(R.drawable.ic_list_download), res.getString(R.string.file_list_download_file), 2);
                }
            }

            if (zumoFile.getCategory() == FileCategory.Photo)
            {
            	qaAdapter.addItem(this.getResources().getDrawable(R.drawable.ic_list_open), res.getString(R.string.file_list_open_original), 4);
            }
            
            lv.setAdapter(qaAdapter);
            lv.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The row id is cast to int and passed to handleAction, which ignores unknown
					// codes. The window is closed after any choice.
					handleAction(zumoFile, (int) id);
					qa.dismiss();
				}
			});
            
            qa.addItem(lv);
            qa.show();
        }
    }
    
    
    /**
     * Menu item ids use the same action codes as the quick actions. Codes handleAction does not
     * know are passed to super.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        ZumoFile selectedFile = (ZumoFile)mFileListAdapter.getItem(info.position);
        
        boolean handled = handleAction(selectedFile, item.getItemId());
        
        return (handled ? true : super.onContextItemSelected(item));
	}
	
	/**
	 * Maps action codes to work: 2 downloads, 3 deletes the download, 4 opens the file externally.
	 * It returns false for any other code so callers can pass it on.
	 */
	private boolean handleAction(ZumoFile zumoFile, int action_id)
	{
        boolean handled = true;
        
        switch(action_id)
        {
	        case 2:
	            downloadFile(zumoFile);
	            break;
	        case 3:
	        	deleteDownload(zumoFile);
	        	break;
	        case 4:
	        	openFileExternally(zumoFile);
	            break;
	        default:
	        	handled = false;
	        	break;
        }
        
        return handled;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// MenuManager builds the shared menu, then the item with id Menu.NONE gets this screen's
		// files icon.
		MenuManager.createOptionsMenu(this, menu);
		menu.findItem(Menu.NONE).setIcon(R.drawable.ic_menu_files);
		
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		return MenuManager.optionsItemSelected(this, item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuManager.prepareOptionsMenu(this, menu);
		return true;
	}

    /**
     * The adapter's filter array is indexed by FileCategory ordinal, so it is copied into five
     * slots in the dialog's display order. The multi-choice dialog toggles realFilters in place,
     * which is why its click listener is empty.
     */
    @Override
    public void showFilterDialog()
	{
        Resources res = getResources();
        boolean[] filters = mFileListAdapter.getFileCategoryFilters();
        final boolean[] realFilters = new boolean[5];
        
        realFilters[0] = filters[FileCategory.Document.ordinal()];
        realFilters[1] = filters[FileCategory.Music.ordinal()];
        realFilters[2] = filters[FileCategory.Video.ordinal()];
        realFilters[3] = filters[FileCategory.Photo.ordinal()];
        realFilters[4] = filters[FileCategory.Other.ordinal()];
        
        String [] filterStrings = new String[5];
        
        filterStrings[0] = res.getString(R.string.filter_menu_show_documents);
        filterStrings[1] = res.getString(R.string.filter_menu_show_music);
        filterStrings[2] = res.getString(R.string.filter_menu_show_video);
        filterStrings[3] = res.getString(R.string.filter_menu_show_photos);
        filterStrings[4] = res.getString(R.string.filter_menu_show_other);
        
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        
        alertBuilder.setTitle(R.string.filter);
        
        alertBuilder.setMultiChoiceItems(filterStrings, realFilters, new DialogInterface.OnMultiChoiceClickListener() 
        {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
        });
        
        // Maps each slot back to its category ordinal: slot 3 becomes Photo.ordinal(), and slot 4
        // and above become Other. Filters are applied only on OK.
        alertBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                for(int i = 0; i < realFilters.length; i++)
                {
                	int fileCategory;
                	switch(i)
                	{
	                	case 0: fileCategory = FileCategory.Document.ordinal();
	                		break;
	                	case 1: fileCategory = FileCategory.Music.ordinal();
	                		break;
	                	case 2: fileCategory = FileCategory.Video.ordinal();
	                		break;
	                	case 3: fileCategory = FileCategory.Photo.ordinal();
	                		break;
	                	default: fileCategory = FileCategory.Other.ordinal();
	                		break;
                	}
                    onFilterChanged(fileCategory, realFilters[i]);
                }
                
                dialog.dismiss();
            }
        });
        
        // Cancel discards the toggled slots because onFilterChanged is never called. The dismiss
        // listener still refreshes the list.
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        
        AlertDialog filterDialog = alertBuilder.create();
        
        // Runs after OK, Cancel or a back-press dismissal, so the list is redrawn with whatever
        // filters are now set.
        filterDialog.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				refresh();
			}
		});
        
        filterDialog.show();
	}

	/**
	 * Flips selection mode. While it is on, the footer buttons are shown and long-press no longer
	 * opens quick actions, so a long-press cannot interfere with checking rows.
	 */
	@Override
	public void toggleDownloadMode()
	{
		boolean currentMode = mFileListAdapter.getDownloadSelectionMode();
        
        if(currentMode)
        {
            mFooterView.setVisibility(View.GONE);
            mFileListAdapter.setDownloadSelectionMode(false);
            
            registerForContextMenu(getListView());
        }
        else
        {
            mFooterView.setVisibility(View.VISIBLE);
            mFileListAdapter.setDownloadSelectionMode(true);
            
            unregisterForContextMenu(getListView());
        }
	}
	
	/**
	 * filterFileCategory is a FileCategory ordinal, as built in showFilterDialog.
	 */
	@Override
	public void onFilterChanged(int filterFileCategory, boolean value)
	{
		mFileListAdapter.setFileCategoryFilter(filterFileCategory, value);
	}
	
    /**
     * Passes results to ActivityResultManager, including those from the external viewer started
     * with request code 2, which receives the last-opened file recorded in startExternalViewer.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		ActivityResultManager.activityResult(this, requestCode, resultCode, intent);
		return;
	}
	
	/**
	 * Opens a file by category. Music with a known song record is refused if it is DRM protected.
	 * Without a record, the service's MediaInfo probe decides. A non-DRM result, and any exception
	 * along the way, starts the song player.
	 */
	public void openFile(final ZumoFile zumoFile)
    {
        if(zumoFile != null)
        {
	        FileCategory category = zumoFile.getCategory();
	        
	        switch (category) 
	        {
				case Music:
				{
					try 
					{
						ZumoSong zumoSong = getZumoService().getSongByFile(zumoFile);
						// A non-null song that is not DRM protected reaches the last else branch
						// and plays directly without a MediaInfo probe.
						if(zumoSong!=null && zumoSong.isDrmProtected())
						{
							DialogManager.setTitle(this, R.string.dialog_error_drm_title);
			        		DialogManager.setMessage(this, R.string.dialog_error_drm_message, SongTextHelper.getTitleText(this,zumoSong));
			        		DialogManager.showDialog(this, DialogType.ALERT);
						}
						else if(zumoSong==null)
						{
							// Only files with no song record are probed. If the probe reports DRM,
							// the same alert is shown using the file name instead of the song
							// title.
							MediaInfo detectedInfo = getZumoService().getMediaInfo(zumoFile, false);
							if(detectedInfo.isDrm())
							{
								DialogManager.setTitle(this, R.string.dialog_error_drm_title);
				        		DialogManager.setMessage(this, R.string.dialog_error_drm_message, zumoFile.getFileName());
				        		DialogManager.showDialog(this, DialogType.ALERT);
							}
							else
							{
								Intent playSong = new Intent(this, SongPlayerActivity.class);
					            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", zumoFile.getFileId());
					            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongNameFile", zumoFile.getFileName());
					            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", zumoFile.getServerId());
					            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", zumoFile.getParentFileId());
								// When browsing the downloaded root, the parent id is replaced
								// with 1L and DownloadFilter is set to true before the player
								// starts.
								if(RemoteFile.isUserDownloadedRoot(this.getCurrentDirectory()))
								{
					                playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", 1L);
					                playSong.putExtra("com.elrador.droid.activities.music.DownloadFilter", true);
								}

					            // SINGLE_TOP with REORDER_TO_FRONT brings an existing player
					            // instance forward instead of stacking a new one.
					            playSong.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					            startActivity(playSong);
							}
						}
						else
						{
							Intent playSong = new Intent(this, SongPlayerActivity.class);
				            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", zumoFile.getFileId());
				            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongNameFile", zumoFile.getFileName());
				            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", zumoFile.getServerId());
				            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", zumoFile.getParentFileId());
							if(RemoteFile.isUserDownloadedRoot(this.getCurrentDirectory()))
							{
				                playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", 1L);
				                playSong.putExtra("com.elrador.droid.activities.music.DownloadFilter", true);
							}

				            playSong.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				            startActivity(playSong);
						}
					} 
					catch (Exception e)
					{
						Intent playSong = new Intent(this, SongPlayerActivity.class);
			            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", zumoFile.getFileId());
			            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongNameFile", zumoFile.getFileName());
			            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", zumoFile.getServerId());
			            playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", zumoFile.getParentFileId());
						if(RemoteFile.isUserDownloadedRoot(this.getCurrentDirectory()))
						{
			                playSong.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", 1L);
			                playSong.putExtra("com.elrador.droid.activities.music.DownloadFilter", true);
						}

			            playSong.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			            startActivity(playSong);
					}
					break;
				}
				case Other:
				case Document:
					openFileExternally(zumoFile);
					break;
				case Photo:
					// Photos opened this way go through the fixed-thumbnail preview path, not the
					// full download used for documents.
					openPreviewExternally(zumoFile);
					break;
				case Video:
					ActivityHelper.launchVideo(this, zumoFile);
					break;
				default:
					break;
			}
        }
    }

	/**
	 * Download needs a folder other than the root, a list that is not empty, and room for at least
	 * Storage.MIN_FILE_DOWNLOAD_SIZE.
	 */
	@Override
	public boolean isDownloadAllowed()
	{
		return 	!RemoteFile.isRoot(getCurrentDirectory()) && 
				!mFileListAdapter.isListEmpty() &&
				checkDownloadAllowedForSize(Storage.MIN_FILE_DOWNLOAD_SIZE);
	}
    
    @Override
	public boolean isUploadAllowed()
	{
		return !RemoteFile.isRoot(getCurrentDirectory());
	}
	
    /**
     * Filtering is offered only when the current folder reports a server platform equal to
     * "Downloaded".
     */
    @Override
	public boolean isFilterAllowed()
	{
		ZumoFile currentDirectory = getCurrentDirectory();
		return 	currentDirectory.hasSetServerPlatform() && 
				"Downloaded".equals(currentDirectory.getServerPlatform());
	}


	/**
	 * Queues a download in the service without a dialog, after the shared check that the file can
	 * be downloaded with the minimum free space. Null files are ignored.
	 */
	public void downloadFile(final ZumoFile zumoFile)
	{
        if(zumoFile != null && checkFileDownloadable(zumoFile, zumoFile.getFileName(), Storage.MIN_FILE_DOWNLOAD_SIZE))
        {
            try
            {
            	getZumoService().downloadFile(null, zumoFile, true, null);
			}
            catch(RemoteException e)
			{
				Log.e(TAG, "Failed to download file " + zumoFile, e);
			}
		}
	}
	
	/**
	 * Deletes the downloaded copy by server id and file id, then refreshes so the row shows its
	 * new state.
	 */
	public void deleteDownload(final ZumoFile zumoFile)
	{
		if(zumoFile != null)
        {
            try
            {
            	getZumoService().deleteDownloadedFile(zumoFile.getServerId(), zumoFile.getFileId());
            	refresh();
			}
            catch(RemoteException e)
			{
				Log.e(TAG, "Failed to remove download" + zumoFile, e);
			}
		}
	}
	
	/**
	 * Uploads into the folder shown when the upload starts, captured once so the cancel listener
	 * targets the same path and folder. The progress dialog is set up before the service call so
	 * that a cancel from it can reach cancelUploadForUserInteraction.
	 */
	@Override
	public void uploadFile(final File srcFile, boolean foreground)
	{
		final ZumoFile filterFile = getCurrentDirectory();

		DialogManager.reset();
		DialogManager.setMessage(this, R.string.uploading_file, srcFile.getName());
		DialogManager.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				try
				{
					getZumoService().cancelUploadForUserInteraction(srcFile.getAbsolutePath(), filterFile);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Failed to cancel upload of file " + srcFile, e);
				}
			}
		});
		
		DialogManager.showDialog(this, DialogType.PROGRESS);
		
		try
		{
			getZumoService().uploadFileForUserInteraction(srcFile.getAbsolutePath(), filterFile, true, new IZumoServiceUploadProgressCallback.Stub()
			{
				@Override
				public void onUploadWillBegin(String imagePath)
				{
				}

				@Override
				public void onUploadWasCancelled(String imagePath)
				{
					Log.i(TAG, "Upload was cancelled for path=" + imagePath);
					onUploadDidFinish(imagePath, null);
				}

				@Override
				public void onUploadProgress(String imagePath, long bytesTransferred, long totalBytes) throws RemoteException
				{
					// Max and progress are reset on each call, so the bar shows bytes sent out of
					// the total. For example, 512 of 2048 bytes fills a quarter of the bar. A zero
					// total is skipped.
					if(progressDialog!=null && totalBytes!=0)
					{
						progressDialog.setMax((int)totalBytes);
						progressDialog.setProgress((int) bytesTransferred);
					}		
				}

				@Override
				public void onUploadDidFinish(String imagePath, ZumoFile zumoFile)
				{
					Log.i(TAG, "Upload finished, path=" + imagePath + ", file=" + zumoFile);
					
					// The callback runs on a binder thread, and dismissing a dialog must happen on
					// the UI thread.
					FileListActivity.this.runOnUiThread(new SafeRunnable()
					{
						@Override
						public void safeRun()
						{
							DialogManager.dismissDialog(FileListActivity.this, DialogType.PROGRESS);
						}
					});

				}
			});
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Failed to upload file " + srcFile, e);
		}
		
	}
	
	/**
	 * Downloads the file behind a cancellable progress dialog and hands the resulting Uri to an
	 * external viewer. A cancel from the dialog asks the service to stop this download.
	 */
	protected void openFileExternally(final ZumoFile zumoFile)
    {
		DialogManager.reset();
		DialogManager.setMessage(this, R.string.dialog_file_list_open_file_message);
		DialogManager.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				try
				{
					getZumoService().cancelFileDownloadForUserInteraction(zumoFile);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Failed to cancel download of file " + zumoFile, e);
				}
			}
		});
		
		DialogManager.showDialog(this, DialogType.PROGRESS);
		
        try 
        {
			getZumoService().downloadFileForUserInteraction(zumoFile, new IZumoServiceDownloadProgressCallback.Stub()
			{
				
				@Override
				public void onDownloadWillBegin(String serverId, long fileId)
				{
				}
				
				// A cancelled download is reported as finished with a null Uri, which closes the
				// dialog and takes the null branch below.
				@Override
				public void onDownloadWasCancelled(String serverId, long fileId)
				{
					onDownloadDidFinish(serverId, fileId, null);
				}
				
				@Override
				public void onDownloadProgress(String serverId, long fileId, long bytesTransferred, long totalBytes) throws RemoteException
				{
					if(progressDialog!=null && totalBytes!=0)
					{
						progressDialog.setMax((int)totalBytes);
						progressDialog.setProgress((int) bytesTransferred);
					}
				}
				
				@Override
				public void onDownloadDidFinish(String serverId, long fileId, final Uri download)
				{	
					FileListActivity.this.runOnUiThread(new SafeRunnable()
					{	
						@Override
						public void safeRun()
						{
							DialogManager.dismissDialog(FileListActivity.this, DialogType.PROGRESS);
							
							// If download was cancelled, display a message if no SD card is available.
			                if (download == null)
			                {
			                	// A null Uri means the download did not complete. A toast about
			                	// missing storage is shown only for a user download when external
			                	// storage is unavailable.
			                	if (zumoFile.isUserDownload() && !Storage.isExternalStorageAvailable())
			    				{
			    					DialogManager.displayToast(FileListActivity.this, Toast.LENGTH_LONG, R.string.dialog_error_no_media_storage_title);
			    				}
			                }
			                else
			                {
			                	sendToExternalViewer(zumoFile, download);
			                }
						}
					});
					
				}
			});
		}
        catch(RemoteException e)
		{
			Log.e(TAG, "Failed to download file " + zumoFile, e);
		}
    }
	
	/**
	 * Fetches a fixed-size preview rather than the full file, behind an indeterminate dialog, and
	 * passes its Uri to the external viewer.
	 */
	protected void openPreviewExternally(final ZumoFile zumoFile)
    {

		DialogManager.reset();
		DialogManager.setMessage(this, R.string.dialog_file_list_open_file_message);
		DialogManager.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				try
				{
					getZumoService().cancelFixedThumbnailForFile(zumoFile, false);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Failed to cancel download of file " + zumoFile, e);
				}
			}
		});
		
		DialogManager.showDialog(this, DialogType.INDETERMINATE_PROGRESS);
		
        try 
        {
			getZumoService().getFixedThumbnailForFile(zumoFile, false, new IZumoServiceFixedThumbnailCallback.Stub()
			{
				
				@Override
				public void onThumbnailDidFinish(String serverId, long fileId, boolean isCropped, Uri uri)
				{
					DialogManager.dismissDialog(FileListActivity.this, DialogType.INDETERMINATE_PROGRESS);
					sendToExternalViewer(zumoFile, uri);
				}
				
				@Override
				public void onThumbnailCancelled(String serverId, long fileId, boolean isCropped)
				{
					// Cancellation reuses the finish path with a null Uri. That closes the dialog,
					// and sendToExternalViewer ignores the null.
					onThumbnailDidFinish(serverId, fileId, isCropped, null);
				}
				
			});
		}
        catch(RemoteException e)
		{
			Log.e(TAG, "Failed to download file " + zumoFile, e);
		}
    }
	/**
	 * Posts startExternalViewer to the UI thread. Calls with a null file or a null Uri are
	 * dropped.
	 */
	private void sendToExternalViewer(final ZumoFile zumoFile, final Uri download)
	{
		if (zumoFile != null && download != null)
		{
	        FileListActivity.this.runOnUiThread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	startExternalViewer(zumoFile, download);
	            }
	        });
		}
	}
	
	private void startExternalViewer(final ZumoFile zumoFile, final Uri download)
	{
        if ((zumoFile != null) && (download != null))
        {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);

            // Allow other activities to write to the file.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            
            String mimeType = MIMEHelper.getMimeType(zumoFile);
            if(mimeType == null)
            	mimeType = "*/*";
            
            intent.setDataAndType(download, mimeType);
            
            File file = new File(download.getPath());
            // Only Uris that point to an existing local file get the permission change, the id and
            // timestamp extras, and the last-opened record. Other Uris are passed on as they are.
            if(URIHelper.isFile(download) && file.exists())
            {
            	try
				{
					Runtime.getRuntime().exec(new String[] { "chmod", "777", file.getAbsolutePath() });
				}
				catch (IOException e)
				{
				}
            	
                intent.putExtra("com.elrador.file.RemoteFile.fileId", zumoFile.getFileId());
                intent.putExtra("com.elrador.file.RemoteFile.serverId", zumoFile.getServerId());
                // lastModified is read before the viewer starts, so ActivityResultManager can work
                // with the timestamp from this moment when the result arrives.
                intent.putExtra("com.elrador.file.RemoteFile.lastModified", file.lastModified());
            	
            	//Assume we will open this file
                ActivityResultManager.setLastOpenedFile(file);
                ActivityResultManager.setLastOpenedZumoFile(zumoFile);
                ActivityResultManager.setLastOpenedModificationTime(file.lastModified());
            }
            
            try
            {
            	// If no application handles the type, an alert is shown instead.
            	startActivityForResult(intent, 2);
            }
            catch (ActivityNotFoundException ex)
            {
                Log.w(TAG, "Could not find application to open file.");

                // If we couldn't find an external viewer, then display a message.
                DialogManager.setTitle(this, R.string.dialog_application_not_found_title);
                DialogManager.setMessage(this, R.string.dialog_application_not_found_message);
                DialogManager.showDialog(this, DialogType.ALERT);
            }
        	catch(SecurityException e)
        	{
        		Log.e(TAG, "Unable to delete temporary file.", e);
        	}
        }
	}

	/**
	 * Does nothing until both the adapter and the service exist. After the first call it reloads
	 * the current folder by server id and file id, so later calls pick up changed metadata. On the
	 * first call, the folder is set as it stands and refreshServers is skipped.
	 */
	@Override
	public void refresh()
	{
		if(mFileListAdapter != null && getZumoService() != null)
		{
			Log.i(TAG, "Refreshing file list...");
			//The currentDir in the adapter may not have useful information.  Load it from the database
			ZumoFile currentDir = mFileListAdapter.getCurrentDirectory();
			if(currentDir != null && !mFirstRefresh)
			{
				try
				{
					currentDir = getZumoService().getFileById(currentDir.getServerId(), currentDir.getFileId());
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Error reloading currentDir " + currentDir + " from db", e);
				}
			}
			// If the reload fails, the adapter's own copy of the folder is used again.
			mFileListAdapter.setCurrentDirectory(currentDir, true, false);
        	if (!mFirstRefresh)
        	{
        		mFileListAdapter.refreshServers();
        	}
        	mFirstRefresh = false;
		}
	}
	
    // listen to flags from pushHandler, false if it wasn't a server caused sync
    private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            
            Bundle bundleData = intent.getExtras();
            if(bundleData != null)
            {
                long fileId = bundleData.getLong("com.elrador.file.RemoteFile.fileId", -1L);
            	String serverId = bundleData.getString("com.elrador.file.RemoteFile.serverId");
                boolean mIsPushed = bundleData.getBoolean("com.elrador.droid.sync.PushHandler.serverPush", false);
                if (mFileListAdapter != null)
                {
                	ZumoFile currentDir = mFileListAdapter.getCurrentDirectory();
                	//Check if change occurred within this directory
                	//root directory always has parentFileId == -1
                	if(refreshRequired(currentDir, fileId, serverId))
                	{
                		mFileListAdapter.setCurrentDirectory(currentDir, true, mIsPushed? false : true);
                	}
                }
            }
        }
        
        // A refresh is needed in a folder whose parent id is -1, for a broadcast with no file id,
        // or when both id and server match, with a null server id counted as the empty string. For
        // example, with folder 42 on server "s1", a broadcast for 42/"s1" reloads it, while one
        // for 43 does not.
        private boolean refreshRequired(ZumoFile currentDir, long fileId, String serverId)
        {
        	return (currentDir != null &&
        		   (currentDir.getParentFileId() == -1 || 
        		   fileId == -1 || 
        		  (currentDir.getFileId() == fileId && StringUtils.equals(StringUtils.defaultString(currentDir.getServerId()), serverId))));
        }
    };
	
    @Override
    public Refreshable.RefreshType refreshType()
    {
    	// Tells callers that refresh reloads the file list.
    	return Refreshable.RefreshType.Files;
    }
    
	@Override
	public ActivityType getActivityType()
	{
		return ActivityType.FILE_ACTIVITY;
	}

	/**
	 * Delegates to the adapter, so it can be used only after onZumoCreate has created
	 * mFileListAdapter.
	 */
	public ZumoFile getCurrentDirectory()
	{
		return mFileListAdapter.getCurrentDirectory();
	}
}
