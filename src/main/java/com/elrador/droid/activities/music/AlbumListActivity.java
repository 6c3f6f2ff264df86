/*
 * Shows a list of albums, limited to one artist when the launching intent carries an artist name,
 * and lets the user open, play, shuffle, download or delete the downloads of an album. onCreate
 * builds the views and reads the artist extra; onZumoCreate later builds the adapter with that
 * name, so the adapter exists only after that hook has run. A long press opens a quick-action
 * popup whose item ids go to handleAction, the same switch that onContextItemSelected uses. A
 * download-selection mode, toggled by the footer buttons and the Back key, replaces the context
 * menu with a Download/Cancel footer. Sync broadcasts and transfer callbacks both end in refresh.
 */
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
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.AlbumListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.widgets.QuickActionListAdapter;
import com.elrador.droid.widgets.QuickActionWindow;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Lists the albums, optionally only those of a given artist.
 */
public class AlbumListActivity extends NowPlayingMusicListActivity
        implements ActivityInfo, DownloadSelectionCapable {
    private static final String TAG = AlbumListActivity.class.getSimpleName();

    /**
     * Created in onZumoCreate and set to null in onDestroy, so it is null before the first and
     * after the second; onKeyDown, onDestroy and refresh test it for that reason.
     */
    private AlbumListAdapter mAlbumListAdapter;
    /**
     * Root view inflated in onCreate; the title bar, empty view, list and footer are all looked up
     * through it.
     */
    private ViewGroup mContentView;
    /**
     * Holds the Download and Cancel buttons, or the reflected action bar that wraps them; made
     * visible only while download selection mode is on.
     */
    private ViewGroup mFooterView;
    private Button mDownloadButton;
    private Button mCancelButton;
    /**
     * Taken from the intent extra: null lists all albums, an empty string is titled as the unknown
     * artist, and any other value is used as the title. The value is passed on unchanged to the
     * adapter and to the activities started from here.
     */
    private String mArtistName;
    private TextView mEmptyTitleText;
    private TextView mEmptyMessageText;
    /**
     * Alternate help layout for the empty list, shown only when the list is not limited to
     * downloads.
     */
    private TableLayout mEmptyAltLayout;

    /**
     * Registered and removed with the service using its own toString() as the key, so both calls
     * match the same entry. Any change to a transfer item reloads the list, while progress updates
     * are ignored.
     */
    private IZumoServiceTransferCallback mTransferCallback =
        new IZumoServiceTransferCallback.Stub() {
            @Override
            public void onTransferItemChanged() {
                // Binder callbacks arrive off the UI thread, and refresh touches views, so the
                // call is posted to the UI thread.
                AlbumListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }

            @Override
            public void onTransferProgress(ZumoTransferItem item,
                    long chunkSize, long totalFileSize) throws RemoteException {
            }
        };

    /**
     * Does nothing while the service is unbound; a RemoteException is only logged, so the list
     * then simply gets no transfer-driven refreshes.
     */
    private void registerTransferCallback() {
        IZumoService zumoService = getZumoService();
        if (zumoService != null) {
            try {
                zumoService.registerGlobalTransferCallback(null,
                        mTransferCallback.toString(), mTransferCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not register transfer callback", e);
            }
        }
    }

    /**
     * Counterpart of registerTransferCallback, keyed by the same toString() value and equally
     * silent when the service is unbound.
     */
    private void removeTransferCallback() {
        IZumoService zumoService = getZumoService();
        if (zumoService != null) {
            try {
                zumoService.removeGlobalTransferCallback(null,
                        mTransferCallback.toString());
            } catch (RemoteException e) {
                Log.e(TAG, "Could not remove transfer callback", e);
            }
        }
    }

    /**
     * Song count assumed per album; multiplied by the per-song minimum size, it gives the space
     * figure checked before any album download.
     */
    private static final int NUMBER_OF_SONGS_PER_ALBUM = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so the tree can be adjusted before setContentView is called
        // below.
        mContentView = (ViewGroup)inflater.inflate(
                R.layout.list_download_list,
                null);

        mFooterView =
          (ViewGroup)mContentView.findViewById(R.id.list_download_list_footer);
        mDownloadButton =
                (Button)mFooterView.findViewById(R.id.list_download_list_download);

        /*
         * Give the empty view the same background as the list's overscroll
         * footer while keeping its padding.
         */
        ListView fel = null;
        // getOverscrollFooter may be absent on the running platform (NoSuchMethodError) or the
        // footer or its state may be null (NullPointerException); in either case the empty view
        // keeps its default background.
        try {
            fel = (ListView)mContentView.findViewById(android.R.id.list);

            View emptyView = mContentView.findViewById(android.R.id.empty);

            // Padding is saved first because setting a background drawable can replace the view's
            // padding with the drawable's own, so it is restored afterwards.
            int pTop = emptyView.getPaddingTop();
            int pBottom = emptyView.getPaddingBottom();
            int pLeft = emptyView.getPaddingLeft();
            int pRight = emptyView.getPaddingRight();

            // newDrawable gives the empty view its own drawable instance instead of sharing state
            // with the list's footer.
            emptyView.setBackgroundDrawable(
                fel.getOverscrollFooter().getConstantState().newDrawable());
            emptyView.setPadding(pLeft, pTop, pRight, pBottom);
        } catch (NullPointerException e) {
            //  do nothing
        } catch (NoSuchMethodError e) {
            //  do nothing
        }

        ViewGroup titleBar =
            (ViewGroup)mContentView.findViewById(R.id.list_title_bar);
        TextView titleText =
            (TextView)mContentView.findViewById(R.id.list_title_text);
        mEmptyTitleText =
            (TextView) mContentView.findViewById(R.id.list_empty_list_title);
        mEmptyMessageText =
            (TextView) mContentView.findViewById(R.id.list_empty_list_message);
        mEmptyAltLayout =
                (TableLayout)mContentView.findViewById(R.id.list_empty_list_alt_message_layout);
        // These empty-state strings carry HTML markup, so they go through Html.fromHtml; the
        // others are set as plain resources.
        mEmptyMessageText.setText(
            Html.fromHtml(getString(R.string.music_list_empty_download_list_message)));
        ((TextView)mContentView.findViewById(R.id.list_empty_list_alt_header)).setText(
                R.string.music_list_empty_list_header);
        ((TextView)mContentView.findViewById(R.id.list_empty_list_alt_step1)).setText(
                Html.fromHtml(getString(R.string.music_list_empty_list_step1)));
        ((TextView)mContentView.findViewById(R.id.list_empty_list_alt_step2)).setText(
                R.string.music_list_empty_list_step2);
        ((ImageView)mContentView.findViewById(R.id.list_empty_list_image)).setImageResource(
                R.drawable.ic_pane_nomusic);

        // Replace the header with the filter layout
        titleText.setVisibility(View.INVISIBLE);
        // The title text is made invisible rather than gone, and the download filter view from the
        // superclass is added to the bar in its place.
        titleBar.setVisibility(View.VISIBLE);
        titleBar.addView(getDownloadFilterView());

        // Add the "now playing" footer
        View nowPlaying = getNowPlayingView();
        // The superclass's now-playing view is appended as the last child of the root.
        mContentView.addView(nowPlaying);

        // Queues a download for each selected album, then leaves selection mode, which hides the
        // footer again.
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Set<Long> itemIds =
                    mAlbumListAdapter.getItemIdsSelectedForDownload();
                for (Long id : itemIds) {
                    // The selected ids are used directly as adapter positions, the same way
                    // onItemClickImpl and the context menu pass ids to getItem.
                    ZumoSong album = mAlbumListAdapter.getItem(id.intValue());
                    downloadAlbum(album);
                }
                toggleDownloadMode();
            }
        });

        mCancelButton =
                (Button)mFooterView.findViewById(R.id.list_download_list_cancel);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDownloadMode();
            }
        });

        /*
         * Where the Motorola ActionBar widget is available, move the footer
         * buttons into it.
         */
        try {
            // The class is loaded by name so the code runs where it does not exist; a
            // ClassNotFoundException leaves the buttons in the plain footer.
            Class<?> actionBarCls =
                    Class.forName("com.motorola.android.widget.ActionBar");
            Constructor<?> cst =
                    actionBarCls.getConstructor(
                            new Class<?>[]{ Class.forName("android.content.Context") });
            View actionBar = (View)cst.newInstance(new Object[]{this});
            actionBar.setLayoutParams(
                    new android.view.ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Method addButton =
                    actionBar.getClass().getMethod("addButton",
                            new Class<?>[]{Button.class});

            // A view can have only one parent, so both buttons are detached from the footer before
            // being handed to addButton.
            mFooterView.removeView(mDownloadButton);
            mFooterView.removeView(mCancelButton);
            addButton.invoke(actionBar, mDownloadButton);
            addButton.invoke(actionBar, mCancelButton);

            mFooterView.addView(actionBar);
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Invoking addButton failed after the buttons had been detached, so they are put back
            // into the footer to stay reachable.
            restoreFooterButton(mDownloadButton);
            restoreFooterButton(mCancelButton);
        } catch (NoSuchMethodException e) {
        }

        setContentView(mContentView);

        // With no extras, mArtistName stays null and the screen shows all albums.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mArtistName =
                extras.getString("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
        }

        // Example: an extra of "" gives the unknown-artist title, yet the empty string, not null,
        // is what reaches the adapter and child activities.
        if (mArtistName == null) {
            setHeaderTitle(getResources().getString(R.string.albums));
        } else if (StringUtils.isEmpty(mArtistName)) {
            setHeaderTitle(
                getResources().getString(R.string.unknown_artist));
        } else {
            setHeaderTitle(mArtistName);
        }
    }

    /**
     * Puts a button back under the footer, first detaching it from any other parent; does nothing
     * if the footer already holds it.
     */
    private void restoreFooterButton(Button button) {
        if (button.getParent() != mFooterView) {
            if (button.getParent() != null) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
            mFooterView.addView(button);
        }
    }

    /**
     * Runs once the service hook fires: builds the adapter with the artist filter, wires clicks,
     * shows the empty container, and registers the context menu and transfer callback.
     */
    @Override
    protected void onZumoCreate() {
        mAlbumListAdapter = new AlbumListAdapter(this, mArtistName);
        setListAdapter(mAlbumListAdapter);
        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        // Clicks go through onItemClickImpl so the adapter can consume them before an album is
        // opened.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent, View v, int position, long id) {
                onItemClickImpl(parent, v, position, id);
            }
        });

        View emptyViewContainer =
            mContentView.findViewById(R.id.list_empty_list_view);
        emptyViewContainer.setVisibility(View.VISIBLE);
        registerForContextMenu(getListView());
        registerTransferCallback();
    }

    @Override
    protected void onZumoStart() {
    }

    @Override
    protected void onPause() {
        // Undoes the receiver registration made in onResume and removes the transfer callback so
        // no refreshes arrive while paused.
        unregisterReceiver(mOnMusicAlbumsChanged);
        removeTransferCallback();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the sync-music action; the transfer callback is registered again under the
        // same key it was removed with in onPause.
        IntentFilter filter =
                new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC");
        registerReceiver(mOnMusicAlbumsChanged, filter);
        registerTransferCallback();
    }

    @Override
    protected void onDestroy() {
        // Lets the adapter release its resources, then drops the reference so later null checks
        // treat it as gone.
        if (mAlbumListAdapter != null) {
            mAlbumListAdapter.onDestroy();
        }
        mAlbumListAdapter = null;
        super.onDestroy();
    }

    protected void onItemClickImpl(
            AdapterView<?> parent, View v, int position, long id) {
        // The adapter gets the first chance at the click; only when it does not handle it is the
        // album at that id opened.
        boolean handled = mAlbumListAdapter.onItemClick(v, position, id);
        if (!handled) {
            openAlbum(mAlbumListAdapter.getItem((int) id));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean hanldedKey = false;

        // Back leaves download selection mode instead of closing the screen; any other key, or
        // Back outside that mode, goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mAlbumListAdapter != null
                && (mAlbumListAdapter.getDownloadSelectionMode())) {
            toggleDownloadMode();
            hanldedKey = true;
        } else {
            hanldedKey = super.onKeyDown(keyCode, event);
        }

        return hanldedKey;
    }

    /**
     * Starts SongListActivity for a result with request code 0, passing the artist, the album name
     * and the current downloaded filter so the child shows the same subset. A null album is
     * ignored.
     */
    private void openAlbum(ZumoSong album) {
        if (album != null) {
            Intent intent = new Intent();
            intent.setClass(this, SongListActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName",
                    album.getAlbum());
            intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Entering selection mode shows the footer and unregisters the context menu so a long press no
     * longer opens it; leaving hides the footer and registers the menu again.
     */
    @Override
    public void toggleDownloadMode() {
        final boolean isInDownloadMode =
            mAlbumListAdapter.getDownloadSelectionMode();
        if (isInDownloadMode) {
            mFooterView.setVisibility(View.GONE);
            mAlbumListAdapter.setDownloadSelectionMode(false);
            registerForContextMenu(getListView());
        } else {
            mFooterView.setVisibility(View.VISIBLE);
            mAlbumListAdapter.setDownloadSelectionMode(true);
            unregisterForContextMenu(getListView());
        }
    }

    @Override
    public boolean isDownloadAllowed() {
        // Offered only when the list is not limited to downloaded albums and there is room for one
        // album, that is 13 times the per-song minimum size.
        return !(mAlbumListAdapter.getDownloadedFilter()) &&
                checkDownloadAllowedForSize(
                        NUMBER_OF_SONGS_PER_ALBUM * Storage.MIN_SONG_DOWNLOAD_SIZE);
    }

    private void playAlbum(ZumoSong album, boolean shuffle) {
        // A null album name is sent as an empty string.
        String albumName = album.getAlbum();
        if (albumName == null) {
            albumName = "";
        }
        Intent intent = new Intent(this, SongPlayerActivity.class);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", albumName);
        intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing player activity forward instead of
        // stacking a new one; the shuffle extra is added only when requested.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (shuffle) {
            intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
        }
        startActivity(intent);
    }

    private void downloadAlbum(ZumoSong album) {
        // Albums with no name are skipped. The space check gets the album's display text and the
        // 13-song size estimate before the service is asked to download.
        if (album != null && album.getAlbum() != null) {
            String albumText = SongTextHelper.getAlbumText(this, album);

            if (checkObjectDownloadable(albumText,
                    NUMBER_OF_SONGS_PER_ALBUM * Storage.MIN_SONG_DOWNLOAD_SIZE)) {
                try {
                    // The screen's artist filter wins over the album's own artist; in the
                    // all-albums list, where mArtistName is null, each album uses its own artist.
                    String artistName =
                        mArtistName != null ? mArtistName : album.getArtist();
                    getZumoService().downloadSongsGroup(
                        null, artistName, album.getAlbum(), null);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to download album " + album +
                            ", artist=" + mArtistName, e);
                }
            }
        }
    }

    /**
     * Fetches the album's songs in pages of 100 (offsets 0, 100, 200, ...) and deletes each song's
     * downloaded file, stopping at the first empty page, then reloads the list. Uses the album's
     * own artist, not mArtistName.
     */
    private void deleteDownload(ZumoSong album) {
        if (album != null) {
            try {
                int limit = 100;
                int offset = 0;

                List<ZumoSong> songs =
                    getZumoService().getSongs(album.getArtist(),
                            album.getAlbum(), true, limit, offset);
                while (songs.size() > 0) {
                    for (ZumoSong song : songs) {
                        getZumoService().deleteDownloadedFile(
                                song.getServerId(),
                                song.getFileId());
                    }
                    offset += limit;
                    songs = getZumoService().getSongs(album.getArtist(), album.getAlbum(),
                            true, limit, offset);
                }
                refresh();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to delete downloaded album " + album, e);
            }
        }
    }

    /**
     * Handle context menu creation. Menu options will be different if the
     * list is filtered to show only downloaded files.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Instead of filling the platform menu, opens a quick-action popup anchored on the row's
        // image. Play and Shuffle are always listed; the download actions depend on the filter and
        // on the service's download state.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final ZumoSong song =
            mAlbumListAdapter.getItem((int) info.id);

        if (song != null) {
            Resources res = getResources();
            final String fileType = res.getString(R.string.album);

            // Each row view carries a ListItemViewHolder as its tag; its image serves as the
            // popup's anchor.
            @SuppressWarnings("unchecked")
            ListItemViewHolder<ZumoIdentifiable> holder = (ListItemViewHolder<ZumoIdentifiable>)
                    info.targetView.getTag();
            final QuickActionWindow qa =
                new QuickActionWindow(this, holder.getImage());

            ListView listView = new ListView(this, null, R.style.LightListView);
            listView.setBackgroundColor(Color.WHITE);
            listView.setDivider(getResources().getDrawable(R.drawable.divider_horizontal_bright));
            listView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            QuickActionListAdapter listAdapter = new QuickActionListAdapter(this);
            // The ids 9, 10, 12 and 13 are the action codes handleAction switches on; the popup's
            // click listener passes the row id straight through.
            listAdapter.addItem(res.getDrawable(R.drawable.ic_list_play),
                    res.getString(R.string.music_list_play_all),
                    9L);
            listAdapter.addItem(res.getDrawable(R.drawable.ic_list_shuffle),
                    res.getString(R.string.music_list_shuffle),
                    10L);

            try {
                // With the downloaded filter on, only Delete is added, and the service is not
                // queried.
                if (getDownloadedFilter()) {
                    listAdapter.addItem(res.getDrawable(R.drawable.ic_list_remove),
                            String.format(res.getString(R.string.file_list_delete_download), fileType),
                            13L);
                } else {
                    // While the service is unbound, no download action is offered. Download
                    // appears only if some song is missing and Delete only if some song is
                    // present, so a partly downloaded album gets both.
                    if (getZumoService() != null) {
                        if (!getZumoService().hasAllSongsDownloaded(
                                song.getArtist(), song.getAlbum())) {
                            listAdapter.addItem(res.getDrawable(R.drawable.ic_list_download),
                                    String.format(res.getString(R.string.file_list_download_file), fileType),
                                    12L);
                        }
                        if (getZumoService().hasAnySongsDownloaded(
                                song.getArtist(), song.getAlbum())) {
                            listAdapter.addItem(res.getDrawable(R.drawable.ic_list_remove),
                                    String.format(res.getString(R.string.file_list_delete_download), fileType),
                                    13L);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while querying is logged, and the popup still opens with whatever
                // items were added before it.
                Log.w(TAG, "Error checking database for downloaded status",
                        e);
            }

            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Runs the chosen action on the long-pressed album, then closes the popup.
                    handleAction(song, (int)id);
                    qa.dismiss();
                }
            });

            qa.addItem(listView);
            qa.show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Platform context menu selections use the same action codes; an unmatched id falls
        // through to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        ZumoSong album = mAlbumListAdapter.getItem((int) info.id);
        boolean handled = handleAction(album, item.getItemId());

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Maps an action code to its operation and reports whether one matched; any other code returns
     * false with no effect.
     */
    private boolean handleAction(ZumoSong album, int action) {
        boolean handled = false;

        switch (action) {
        case 9:
            playAlbum(album, false);
            handled = true;
            break;
        case 10:
            playAlbum(album, true);
            handled = true;
            break;
        case 12:
            downloadAlbum(album);
            handled = true;
            break;
        case 13:
            deleteDownload(album);
            handled = true;
            break;
        }

        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Preparation and creation of dialogs are both delegated to DialogManager by dialog id.
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the shared options menu through MenuManager, then gives the item with id 0 the
        // music icon.
        MenuManager.createOptionsMenu(this, menu);
        menu.findItem(0).
                setIcon(R.drawable.ic_menu_music);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results, including those from SongListActivity started with request code 0, go to
        // ActivityResultManager after the superclass has seen them.
        ActivityResultManager.activityResult(this,
                requestCode, resultCode, data);
    }

    /**
     * Registered in onResume for the sync-music action; each broadcast reloads the list.
     */
    private BroadcastReceiver mOnMusicAlbumsChanged =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "BroadcastReceiver received intent: " + intent);
                refresh();
            }
        };

    @Override
    public void refresh() {
        // Downloaded-only mode shows the download hint message and hides the steps layout; the
        // full list does the reverse. Both branches give the empty view a matching title.
        if (getDownloadedFilter()) {
          mEmptyTitleText.setText(
                  Html.fromHtml(getString(R.string.music_list_empty_download_list_title)));
          mEmptyMessageText.setVisibility(View.VISIBLE);
          mEmptyAltLayout.setVisibility(View.GONE);
        } else {
            mEmptyTitleText.setText(
                Html.fromHtml(getString(R.string.music_list_empty_list_title)));
            mEmptyMessageText.setVisibility(View.GONE);
            mEmptyAltLayout.setVisibility(View.VISIBLE);
        }

        // The adapter is null before onZumoCreate and after onDestroy; in that case only the
        // empty-state texts are updated.
        if (mAlbumListAdapter != null) {
          mAlbumListAdapter.updateSongList();
        }
    }

    @Override
    public Refreshable.RefreshType refreshType() {
        // Marks this screen as one refreshed with the music data.
        return Refreshable.RefreshType.Music;
    }

    @Override
    public ZumoTabActivity.ActivityType getActivityType() {
        // Tells the tab host this is a music screen.
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }
}
