package com.elrador.droid.activities.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.PlayListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.widgets.QuickActionListAdapter;
import com.elrador.droid.widgets.QuickActionWindow;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * The PlayListActivity handles displaying the list of playlists and acting as
 * the parent to SongListActivity.
 */
public class PlayListActivity extends NowPlayingMusicListActivity implements
        ActivityInfo, DownloadSelectionCapable {
    private static final String TAG = PlayListActivity.class.getSimpleName();

    /** Maximum number of songs to be loaded into a playlist. */
    private static final int NUMBER_OF_SONGS_PER_PLAYLIST = 100;

    private PlayListAdapter mPlayListAdapter;
    private ViewGroup mContentView;
    private ViewGroup mFooterView;
    private TextView mEmptyTitleText;
    private TextView mEmptyMessageText;
    private TableLayout mEmptyAltLayout;
    private Button mDownloadButton;
    private Button mCancelButton;

    private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub() {
        @Override
        public void onTransferProgress(ZumoTransferItem i, long transfered,
                long total) throws RemoteException {
            // Currently not used.
        }

        @Override
        public void onTransferItemChanged() {
            // Transfer callbacks arrive on a binder thread, and refresh() touches views, so the
            // call is posted to the UI thread.
            PlayListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayListActivity.this.refresh();
                }
            });
        }
    };

    private void registerTransferCallback() {
        IZumoService service = getZumoService();
        if (service != null) {
            try {
                // The callback's toString() is the registration key; removeTransferCallback()
                // passes the same string, so both must derive it the same way or the removal will
                // not match.
                service.registerGlobalTransferCallback(null,
                        mTransferCallback.toString(), mTransferCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not register transfer callback", e);
            }
        }
    }

    private void removeTransferCallback() {
        IZumoService service = getZumoService();
        if (service != null) {
            try {
                service.removeGlobalTransferCallback(null,
                        mTransferCallback.toString());
            } catch (RemoteException e) {
                Log.e(TAG, "Could not remove transfer callback", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the content view for putting the list display, download, and
        // cancel buttons on the screen.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mContentView = (ViewGroup) layoutInflater.inflate(
                R.layout.list_download_list, null);

        // Grab a handle to the footer view which contains the buttons.
        mFooterView = (ViewGroup) mContentView
                .findViewById(R.id.list_download_list_footer);

        // Grab a handle to the download button.
        mDownloadButton = (Button) mFooterView
                .findViewById(R.id.list_download_list_download);

        // Give the empty view the list's overscroll footer as background,
        // keeping its own padding.
        try {
            // The ListView is only read here for its overscroll footer drawable, which becomes the
            // empty view's background.
            ListView internalDrawable = (ListView) mContentView
                    .findViewById(android.R.id.list);
            View emptyView = mContentView.findViewById(android.R.id.empty);
            // Padding is saved first because setting a background drawable can replace the view's
            // padding with the drawable's own. py is the top and px the bottom, matching
            // setPadding(left, top, right, bottom) below.
            int py = emptyView.getPaddingTop();
            int px = emptyView.getPaddingBottom();
            int pl = emptyView.getPaddingLeft();
            int pr = emptyView.getPaddingRight();
            // newDrawable() gives the empty view its own drawable instance instead of the one the
            // list draws.
            emptyView
                    .setBackgroundDrawable(internalDrawable
                            .getOverscrollFooter().getConstantState()
                            .newDrawable());
            // getOverscrollFooter() is missing on older platforms (NoSuchMethodError) and may
            // return null (NullPointerException); either way the empty view keeps its default
            // background.
            emptyView.setPadding(pl, py, pr, px);
        } catch (NullPointerException e) {
        } catch (NoSuchMethodError e) {
        }

        ViewGroup titleBar = (ViewGroup) mContentView
                .findViewById(R.id.list_title_bar);
        TextView titleText = (TextView) mContentView
                .findViewById(R.id.list_title_text);

        mEmptyTitleText = (TextView) mContentView
                .findViewById(R.id.list_empty_list_title);
        mEmptyMessageText = (TextView) mContentView
                .findViewById(R.id.list_empty_list_message);
        mEmptyAltLayout = (TableLayout) mContentView
                .findViewById(R.id.list_empty_list_alt_message_layout);
        mEmptyMessageText.setText(Html.fromHtml(getString(R.string.music_list_empty_download_list_message)));
        
        TextView temp = (TextView)mContentView.findViewById(R.id.list_empty_list_alt_header);
        temp.setText(R.string.music_list_empty_list_header);
        
        temp = (TextView)mContentView.findViewById(R.id.list_empty_list_alt_step1);
        temp.setText(Html.fromHtml(getString(R.string.music_list_empty_list_step1)));

        temp = (TextView)mContentView.findViewById(R.id.list_empty_list_alt_step2);
        temp.setText(R.string.music_list_empty_list_step2);

        ImageView emptyImage = (ImageView) mContentView
                .findViewById(R.id.list_empty_list_image);
        emptyImage.setImageResource(R.drawable.ic_pane_nomusic);

        // Hide the title and show the title bar layout.
        titleText.setVisibility(View.INVISIBLE);
        titleBar.setVisibility(View.VISIBLE);

        // Create the filter view.
        View downloadFilterView = getDownloadFilterView();
        titleBar.addView(downloadFilterView);

        View nowPlayingView = getNowPlayingView();
        mContentView.addView(nowPlayingView);

        // Download the selected playlists when the download button is clicked.
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the set of selected items and download all of them.
                Set<Long> selectedPlayListIds = mPlayListAdapter
                        .getItemIdsSelectedForDownload();
                // Each selected id is passed to getItem() as a position, so the adapter's item ids
                // must be usable as positions.
                for (Long id : selectedPlayListIds) {
                    ZumoPlaylist playlist = mPlayListAdapter.getItem(id
                            .intValue());
                    downloadPlaylist(playlist);
                }

                // Leaves selection mode once the downloads are queued, hiding the footer again.
                toggleDownloadMode();
            }
        });

        // Grab a handle to the cancel button.
        mCancelButton = (Button) mFooterView
                .findViewById(R.id.list_download_list_cancel);

        // Leave download selection mode when cancel is clicked.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get out of download selection mode when they pick cancel.
                toggleDownloadMode();
            }
        });

        // Move the buttons into a Motorola action bar when that widget is available.
        try {
            // The widget is looked up by name, so builds without it throw ClassNotFoundException
            // and the buttons stay in the footer.
            Class<?> actionBarClass = Class
                    .forName("com.motorola.android.widget.ActionBar");
            Class<?> contextClass = Class.forName("android.content.Context");
            Constructor<?> actionBarConst = actionBarClass
                    .getConstructor(contextClass);
            View actionBarView = (View) actionBarConst
                    .newInstance((Context) this);

            actionBarView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A view can have only one parent, so the buttons leave the footer before addButton
            // gives them to the action bar.
            mFooterView.removeView(mDownloadButton);
            mFooterView.removeView(mCancelButton);
            Method add = actionBarView.getClass().getMethod("addButton",
                    Button.class);
            add.invoke(actionBarView, mDownloadButton);
            add.invoke(actionBarView, mCancelButton);
            mFooterView.addView(actionBarView);
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (NoSuchMethodException e) {
        }

        // The content view is set only after the footer has its final layout, with or without the
        // action bar.
        setContentView(mContentView);

        // Setup the title for the header.
        setHeaderTitle(getResources().getString(R.string.playlists));

        // register context menu
        registerForContextMenu(getListView());
    }

    @Override
    protected void onZumoCreate() {
        // Set the list adapter to the adapter that is wrapped around
        // the playlist data.
        mPlayListAdapter = new PlayListAdapter(this);
        setListAdapter(mPlayListAdapter);

        // Make sure we are taking down/bringing up the server status receiver
        // with the activities lifecycle.
        mPlayListAdapter.startListeningToServerStatus();

        // For list performance.
        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                onItemClickImpl(p, v, pos, id);
            }
        });

        // The empty view is shown only once an adapter is attached.
        View emptyListView = mContentView
                .findViewById(R.id.list_empty_list_view);
        emptyListView.setVisibility(View.VISIBLE);

        // Register a transfer callback so we can keep updating the adapters
        // playlist list when things happen on the server.
        registerTransferCallback();

        // Refresh the adapter.
        refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Pairs with registerReceiver() in onResume(), so the receiver is only live while the
        // activity is in the foreground.
        unregisterReceiver(mOnMusicPlaylistsChanged);
        
        removeTransferCallback();

        // Make sure we are cleaning up the server status receiver for
        // when the activity is stopped.
        if (mPlayListAdapter != null) {
            mPlayListAdapter.stopListeningToServerStatus();
        }

        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        IntentFilter filter = new IntentFilter(
                "com.elrador.droid.action.ACTION_SYNC_MUSIC");
        registerReceiver(mOnMusicPlaylistsChanged, filter);

        // onResume() can run before onZumoCreate() has created the adapter.
        if (mPlayListAdapter != null) {
            mPlayListAdapter.startListeningToServerStatus();
        }

        // Register a transfer callback so we can keep updating the adapters
        // playlist list when things happen on the server.
        registerTransferCallback();
    }

    protected void onItemClickImpl(AdapterView<?> parent, View v, int pos,
            long id) {
        // if the playlistsAdapter handles the click; return
        boolean isHandled = mPlayListAdapter.onItemClick(v, pos, id);
        if (!isHandled) {
            // As in the download button, the row id is used as the position for getItem().
            openPlaylist(mPlayListAdapter.getItem((int) id));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // In selection mode, Back leaves selection mode instead of leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPlayListAdapter != null
                && mPlayListAdapter.getDownloadSelectionMode()) {
            // Disable the download mode of the adapter.
            toggleDownloadMode();

            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Start a song list for a particular playlist.
     * 
     * @param playlist
     *            to play.
     */
    private void openPlaylist(ZumoPlaylist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setClass(this, SongListActivity.class);

            // Add the playlist id extra to the intent
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.PlaylistId",
                    playlist.getPlaylistId());
            // Uses the same extra keys as playPlaylist(), and the current downloaded filter is
            // passed on to the song list.
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", playlist
                    .getServerId());
            intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());

            // Request code 0; the result comes back through onActivityResult to
            // ActivityResultManager.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Toggles the download mode state of the adapter and shows/hides download
     * buttons as appropriate.
     */
    @Override
    public void toggleDownloadMode() {
        boolean isDownloadMode = mPlayListAdapter.getDownloadSelectionMode();

        if (isDownloadMode) {
            // Hide the buttons.
            mFooterView.setVisibility(View.GONE);

            // Turn off download selection mode for the adapter.
            mPlayListAdapter.setDownloadSelectionMode(false);

            // The long-press quick action menu is turned off while selecting for download, and
            // turned back on here.
            registerForContextMenu(getListView());
        } else {
            // Show the buttons.
            mFooterView.setVisibility(View.VISIBLE);

            // Turn on download selection mode for the adapter.
            mPlayListAdapter.setDownloadSelectionMode(true);

            unregisterForContextMenu(getListView());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDownloadAllowed() {
        // Check that the device is not filtered to show downloaded
        // playlists only and that there is room for 500 MB in
        // the downloads folder.
        return ((mPlayListAdapter.getDownloadedFilter() == false) && checkDownloadAllowedForSize(524288000L));
    }

    /**
     * Used to play song(s) from a playlist, optionally shuffled.
     * 
     * @param playlist
     *            to play.
     * @param shuffle
     *            to play.
     */
    private void playPlaylist(ZumoPlaylist playlist, boolean shuffle) {
        if (playlist != null) {
            Intent playSongs = new Intent(this, SongPlayerActivity.class);
            playSongs.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", playlist
                    .getServerId());
            playSongs.putExtra("com.elrador.droid.activities.SongPlayerActivity.PlaylistId", playlist
                    .getPlaylistId());
            playSongs.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
            // SINGLE_TOP with REORDER_TO_FRONT brings a running player instance forward instead of
            // stacking a new one.
            playSongs.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (shuffle) {
                // The shuffle extra is added only when shuffling.
                playSongs.putExtra(
                        "com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
            }
            startActivity(playSongs);
        }
    }

    /**
     * Downloads an entire playlist.
     * 
     * @param playlist
     *            ZumoPlaylist to download.
     */
    private void downloadPlaylist(ZumoPlaylist playlist) {
        // Make sure there is room on the downloads folder for the playlist,
        // estimating 5 MB per track.
        if ((playlist != null)
                && checkObjectDownloadable(playlist.getName(),
                        playlist.getTrackCount() * Storage.MIN_SONG_DOWNLOAD_SIZE)) {
            // Tell the zumo service to schedule the downloads for the
            // selected playlist.
            try {
                // This runs only after checkObjectDownloadable accepts trackCount × 5,242,880
                // bytes (5 × 1,048,576 per track). For example, 20 tracks request 104,857,600
                // bytes.
                getZumoService().downloadSongsByPlaylist(null, playlist, null);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to download playlist " + playlist, e);
            }
        }
    }

    /**
     * Deletes the downloaded songs of the specified playlist.
     * 
     * @param playlist to delete downloaded content.
     */
    private void deleteDownload(ZumoPlaylist playlist) {
        if (playlist != null) {
            try {
                // A RemoteException on any call stops the loop, so the remaining songs are not
                // deleted and refresh() is skipped.
                List<ZumoSong> songs = getZumoService().getPlaylistSongs(playlist, true);
                
                for (ZumoSong song : songs) {
                    getZumoService().deleteDownloadedFile(song.getServerId(), song.getFileId());
                }
                
                // Update the list. 
                refresh();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to delete downloaded playlist " + playlist, e);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo ctxInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // As with item clicks, the context menu's row id is used as the position for getItem().
        final ZumoPlaylist playlist = mPlayListAdapter.getItem((int) ctxInfo.id);

        Resources res = getResources();

        String fileType = res.getString(R.string.playlist);

        // Create the quick action bar
        ListItemViewHolder<ZumoIdentifiable> targetHolder = (ListItemViewHolder<ZumoIdentifiable>) ctxInfo.targetView
                .getTag();
        // The quick action window is anchored to the pressed row's image.
        final QuickActionWindow qa = new QuickActionWindow(this, targetHolder
                .getImage());

        ListView menuList = new ListView(this, null, R.style.LightListView);
        menuList.setBackgroundColor(Color.WHITE);
        menuList.setDivider(this.getResources().getDrawable(
                R.drawable.divider_horizontal_bright));

        int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;

        menuList.setLayoutParams(new LinearLayout.LayoutParams(matchParent, matchParent));
        QuickActionListAdapter qAdapter = new QuickActionListAdapter(this);

        // The ids 9, 10, 12 and 13 given to addItem are the action ids that handleAction()
        // switches on, so each pair must change together.
        qAdapter.addItem(res.getDrawable(R.drawable.ic_list_play), res
                .getString(R.string.music_list_play_all),
                9L);
        qAdapter.addItem(res.getDrawable(R.drawable.ic_list_shuffle), res
                .getString(R.string.music_list_shuffle),
                10L);
        
        //Set the drawable and text depending on whether the item has been downloaded.
        try {
            // Only one of delete or download is offered: delete under the downloaded filter,
            // download otherwise. If the check throws, neither is offered.
            if (getDownloadedFilter()) {
                qAdapter.addItem(res.getDrawable(R.drawable.ic_list_remove), String.format(
                        res.getString(R.string.file_list_delete_download), fileType),
                        13L);
            } else {
                qAdapter.addItem(res.getDrawable(R.drawable.ic_list_download),
                        String.format(res.getString(R.string.file_list_download_file), fileType),
                        12L);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error checking database for downloaded status", e);
        }

        menuList.setAdapter(qAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The row id from the quick action adapter is the action id, narrowed to int for
                // handleAction().
                handleAction(playlist, (int) id);
                qa.dismiss();
            }
        });

        qa.addItem(menuList);

        qa.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo ctxInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        ZumoPlaylist playlist = mPlayListAdapter.getItem((int) ctxInfo.id);
        
        // Ids that handleAction() does not know fall through to the default handling.
        if (!handleAction(playlist, item.getItemId())) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Returns true only for the four action ids; any other id does nothing and returns false.
     */
    private boolean handleAction(ZumoPlaylist playlist, int actionId) {
        // Figure out which option was selected and launch the appropriate
        // action.
        switch (actionId) {
        case 9:
            // Play the playlist in order.
            playPlaylist(playlist, false);
            return true;
        case 10:
            // Play the playlist shuffled.
            playPlaylist(playlist, true);
            return true;
        case 12:
            // Start the download.
            downloadPlaylist(playlist);
            return true;
        case 13:
            // Delete downloaded content only.
            deleteDownload(playlist);
            return true;
        }
        return false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuManager.createOptionsMenu(this, menu);
        // Relies on MenuManager having created an item with id 0.
        menu.findItem(0).setIcon(
                R.drawable.ic_menu_music);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode,
                data);
    }

    /**
     * The empty-screen texts are updated before the adapter check, so they follow the filter even
     * before onZumoCreate() runs.
     */
    @Override
    public void refresh() {
        // Change what is displayed on the empty screen if we are in filter view
        // mode.
        if (getDownloadedFilter()) {
            // Explanation if the list is empty.
            mEmptyTitleText.setText(Html.fromHtml(
                    getString(R.string.music_list_empty_download_list_title)));
            mEmptyMessageText.setVisibility(View.VISIBLE);
            mEmptyAltLayout.setVisibility(View.GONE);
        } else {
            // Explanation if the list is empty.
            mEmptyTitleText.setText(Html.fromHtml(
                    getString(R.string.music_list_empty_list_title)));
            mEmptyMessageText.setVisibility(View.GONE);
            mEmptyAltLayout.setVisibility(View.VISIBLE);
        }

        // Make sure the adapter is not null. The refresh method can be called
        // prior to the adapter being initialized by the onZumoCreate()
        // method.
        if (mPlayListAdapter != null) {
            // Update the list data in the adapter.
            mPlayListAdapter.updatePlaylistList();

            // Refresh the adapter data.
            mPlayListAdapter.refreshServers();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.Music;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }
    
    // Refreshes the playlists when a music sync intent is received.
	private BroadcastReceiver mOnMusicPlaylistsChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a handler, so onReceive runs on the main thread and can call
			// refresh() directly.
			Log.d(TAG, "BroadcastReceiver received intent: " + intent);
			refresh();
			
		}
	};
}
