/*
 * Shows a list of songs narrowed by artist, album or playlist, with actions to download songs or
 * delete downloaded copies. onCreate reads the filters from the intent extras and builds the views
 * and footer buttons. onZumoCreate then looks up the playlist, builds the adapter and wires up
 * list clicks and the context menu. onResume and onPause pair up the registration of a sync
 * broadcast receiver, a global transfer callback and the adapter's server-status listening. The
 * receiver, the callback and deletions all lead into refresh, which picks the empty-list text and
 * reloads the adapter. Download selection mode shows the footer buttons and turns off the per-row
 * context menu while the user picks songs.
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
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.SongListAdapter;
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

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Reports fixed values through refreshType and getActivityType, and offers download selection
 * through toggleDownloadMode and isDownloadAllowed.
 */
public class SongListActivity
    extends NowPlayingMusicListActivity
    implements ActivityInfo, DownloadSelectionCapable
{

    private static final String TAG = "SongListActivity";

    /**
     * Created in onZumoCreate and set back to null in onDestroy; the null checks in onKeyDown,
     * onPause, onResume and refresh cover the time outside that span.
     */
    private SongListAdapter mSongListAdapter;

    private ViewGroup mContentView;

    /**
     * Holds the download and cancel buttons and is visible only while download selection mode is
     * on.
     */
    private ViewGroup mFooterView;

    private Button mDownloadButton;

    private Button mCancelButton;

    private TextView mEmptyTitleText;

    private TextView mEmptyMessageText;

    /**
     * Step-by-step help for an empty list, shown only when the downloaded-only filter is off.
     */
    private TableLayout mEmptyAltLayout;

    private String mArtistName;

    private String mAlbumName;

    /**
     * A value above zero selects playlist mode; it stays zero when no extras arrive, because a
     * Bundle returns 0 for a missing long.
     */
    private long mPlaylistId;

    private String mServerId;
    
    /**
     * Register for the song to be updated during transfer to reflect its current status.
     */
    private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub()
    {
        // Binder stub calls do not arrive on the main thread, and refresh changes views, so the
        // work has to be posted to the UI thread.
        public void onTransferItemChanged()
        {
            // Refresh on the UI thread.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    refresh();
                }
            });
        }

        // Progress is ignored, so the list redraws only when an item's state changes, not for each
        // chunk of bytes.
        public void onTransferProgress(ZumoTransferItem item, long bytesComplete, long bytesTotal)
            throws RemoteException
        {
        }
    };

    /**
     * The callback's toString is the key, and removeTransferCallback uses the same key, so both
     * must build it the same way. If the service is null nothing happens, and a RemoteException is
     * only logged.
     */
    private void registerTransferCallback()
    {
        IZumoService service = getZumoService();
        if (service != null)
        {
            try
            {
                service.registerGlobalTransferCallback(null, mTransferCallback.toString(),
                    mTransferCallback);
            } catch (RemoteException e)
            {
                Log.e(TAG, "Could not register transfer callback", e);
            }
        }
    }

    private void removeTransferCallback()
    {
        IZumoService service = getZumoService();
        if (service != null)
        {
            try
            {
                service.removeGlobalTransferCallback(null, mTransferCallback.toString());
            } catch (RemoteException e)
            {
                Log.e(TAG, "Could not remove transfer callback", e);
            }
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Without extras all four fields keep their defaults (null, null, 0, null), which gives
        // the generic "songs" title and skips the playlist lookup.
        if (extras != null)
        {
            mArtistName = extras.getString("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
            mAlbumName = extras.getString("com.elrador.droid.activities.SongPlayerActivity.AlbumName");
            mPlaylistId = extras.getLong("com.elrador.droid.activities.SongPlayerActivity.PlaylistId");
            mServerId = extras.getString("com.elrador.droid.activities.SongPlayerActivity.ServerId");
        }

        mContentView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.list_download_list, null);

        mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);
        mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);

        // The empty view copies the list's overscroll footer drawable. Padding is saved first
        // because setting a background can replace a view's padding with the drawable's. A missing
        // footer drawable (NullPointerException) or a platform without getOverscrollFooter
        // (NoSuchMethodError) leaves the default background.
        try
        {
            final ListView listView = (ListView) mContentView.findViewById(android.R.id.list);
            final View emptyView = mContentView.findViewById(android.R.id.empty);
            // the stupidity of having to preserve ListView padding for empty view
            final int pTop = emptyView.getPaddingTop();
            final int pBottom = emptyView.getPaddingBottom();
            final int pLeft = emptyView.getPaddingLeft();
            final int pRight = emptyView.getPaddingRight();
            // newDrawable from the constant state gives the empty view its own drawable instance
            // rather than the one the list draws.
            emptyView.setBackgroundDrawable(listView.getOverscrollFooter().getConstantState()
                .newDrawable());
            emptyView.setPadding(pLeft, pTop, pRight, pBottom);
        } catch (NullPointerException e)
        {
            // Do nothing. Just use default value for background.
        } catch (NoSuchMethodError e)
        {
            // Do nothing. Just use default value for background.
        }

        final ViewGroup titleBar = (ViewGroup) mContentView.findViewById(R.id.list_title_bar);
        TextView titleText = (TextView) mContentView.findViewById(R.id.list_title_text);
        mEmptyTitleText = (TextView) mContentView.findViewById(R.id.list_empty_list_title);
        mEmptyMessageText = (TextView) mContentView.findViewById(R.id.list_empty_list_message);
        mEmptyAltLayout = (TableLayout) mContentView
            .findViewById(R.id.list_empty_list_alt_message_layout);

        // These empty-state texts are set only once; refresh later switches which of them are
        // visible.
        mEmptyMessageText.setText(Html.fromHtml(getString(R.string.music_list_empty_download_list_message)));
        ((TextView) mContentView.findViewById(R.id.list_empty_list_alt_header))
            .setText(R.string.music_list_empty_list_header);
        ((TextView) mContentView.findViewById(R.id.list_empty_list_alt_step1))
            .setText(Html.fromHtml(getString(R.string.music_list_empty_list_step1)));
        ((TextView) mContentView.findViewById(R.id.list_empty_list_alt_step2))
            .setText(R.string.music_list_empty_list_step2);

        ((ImageView) mContentView.findViewById(R.id.list_empty_list_image))
            .setImageResource(R.drawable.ic_pane_nomusic);

        // The title text is hidden and the bar shows the download filter view in its place.
        titleText.setVisibility(View.INVISIBLE);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.addView(getDownloadFilterView());

        final View nowPlaying = getNowPlayingView();

        mContentView.addView(nowPlaying);

        // The adapter already exists by the time this runs. Each selected id is used as an adapter
        // position, and downloadSong skips null songs and runs its own checks. For example, ids
        // {3, 7} start two downloads, and then selection mode is switched off.
        mDownloadButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Set<Long> ids = mSongListAdapter.getItemIdsSelectedForDownload();
                
                for (Long id : ids)
                {
                    ZumoSong song = mSongListAdapter.getItem(id.intValue());
                    downloadSong(song);
                }

                toggleDownloadMode();
            }
        });

        mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                toggleDownloadMode();
            }
        });

        // Move the footer buttons into the Motorola ActionBar when that widget is available.
        try
        {
            // The class is looked up by name, so no build dependency is needed. A
            // ClassNotFoundException on this first step leaves the footer as built, and every
            // other reflection failure is also caught and ignored.
            final Class<?> actionBarClass = Class
                .forName("com.motorola.android.widget.ActionBar");
            final View actionBar = (View) actionBarClass.getConstructor(
                Class.forName("android.content.Context")).newInstance(this);
            ViewGroup.LayoutParams abLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            actionBar.setLayoutParams(abLp);

            // A view that already has a parent cannot be added to another, so both buttons are
            // detached from the footer before the bar takes them.
            mFooterView.removeView(mDownloadButton);
            mFooterView.removeView(mCancelButton);
            actionBarClass.getMethod("addButton", Button.class)
                .invoke(actionBar, mDownloadButton);
            actionBarClass.getMethod("addButton", Button.class)
                .invoke(actionBar, mCancelButton);
            mFooterView.addView(actionBar);
        } catch (ClassNotFoundException e)
        {
        } catch (InstantiationException e)
        {
        } catch (IllegalAccessException e)
        {
        } catch (InvocationTargetException e)
        {
        } catch (NoSuchMethodException e)
        {
        }

        setContentView(mContentView);
    }

    /**
     * The playlist is fetched only when mPlaylistId is above zero, filtered by the current
     * downloaded-only setting. Any exception is logged and playlist stays null, so the title and
     * the adapter fall back to artist and album mode.
     */
    @Override
    protected void onZumoCreate()
    {
        ZumoPlaylist playlist = null;
        try
        {
            if (mPlaylistId > 0)
            {
                playlist = getZumoService().getPlaylistWithTracksById(mServerId, mPlaylistId,
                    getDownloadedFilter());
            }
        } catch (Exception e)
        {
            Log.w(TAG, "Failed to find playlist by server " + mServerId + ", id " + mPlaylistId, e);
        }

        setHeaderTitle(createWindowTitle(playlist));

        // The adapter gets both the artist and album names and the playlist, which is null outside
        // playlist mode.
        mSongListAdapter = new SongListAdapter(this, mArtistName, mAlbumName, playlist);

        SongListActivity.this.setListAdapter(mSongListAdapter);
        mSongListAdapter.startListeningToServerStatus();
        
        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        // The adapter handles the click first. Otherwise the row id, cast to int, is used both as
        // the adapter position and as the song offset passed to the player, and only after the
        // availability check passes.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                boolean handled = mSongListAdapter.onItemClick(v, position, id);

                if (!handled)
                {
                    ZumoSong zumoSong = mSongListAdapter.getItem((int) id);

                    if (checkFileAvailability(zumoSong,
                        SongTextHelper.getTitleText(SongListActivity.this, zumoSong)))
                    {
                        openSong(zumoSong, (int) id);
                    }
                }
            }
        });

        // The empty-list view becomes visible only now, after the adapter is set, so it is not
        // shown while the list is still loading.
        mContentView.findViewById(R.id.list_empty_list_view).setVisibility(View.VISIBLE);

        // toggleDownloadMode unregisters this while selection is active and registers it again
        // afterwards.
        registerForContextMenu(getListView());
        
        registerTransferCallback();
    }

    /**
     * While selecting songs, Back only leaves selection mode instead of leaving the activity; the
     * null check covers a key press before onZumoCreate.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mSongListAdapter != null
            && mSongListAdapter.getDownloadSelectionMode())
        {
            toggleDownloadMode();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Creates the full window title
     * 
     * @param playlist The playlist being viewed, or <code>null</code> when the songs are listed by
     *            artist and/or album.
     * @return A formatted full window title, or the name of the playlist, depending on the
     *         parameters passed in
     */
    private String createWindowTitle(ZumoPlaylist playlist)
    {
        String pAlbumName = "";
        String pArtistName = "";
        String fullTitle = "";

        if (playlist != null)
        {
            // a playlist has its own name; there's no need to construct it
            fullTitle = playlist.getName();
        } else
        {
            if (StringUtils.isEmpty(mAlbumName))
            {
                pAlbumName = getResources().getString(R.string.unknown_album);
            } else
            {
                pAlbumName = mAlbumName;
            }

            if (StringUtils.isEmpty(mArtistName))
            {
                pArtistName = getResources().getString(R.string.unknown_artist);
            } else
            {
                pArtistName = mArtistName;
            }

            // The tests below use null, not emptiness, so an empty name still counts as given and
            // is shown through its "unknown" string. Examples: artist null and album "X" gives
            // "X"; artist "" and album null gives the unknown-artist string; "A" and "B" gives "A
            // - B"; both null gives the songs string.
            if (null == mArtistName)
            {
                if (null == mAlbumName)
                {
                    fullTitle = getResources().getString(R.string.songs);
                } else
                {
                    fullTitle = pAlbumName;
                }
            } else if (null == mAlbumName)
            {
                fullTitle = pArtistName;
            } else
            {
                fullTitle = pArtistName + " - " + pAlbumName;
            }
        }

        return fullTitle;
    }

    /**
     * Undoes what onResume set up: the sync receiver, the transfer callback (removed by the same
     * toString key) and the adapter's server-status listening.
     */
    @Override
    protected void onPause()
    {
        unregisterReceiver(mOnMusicSongsChanged);
        removeTransferCallback();

        if (mSongListAdapter != null)
        {
            mSongListAdapter.stopListeningToServerStatus();
        }

        super.onPause();
    }

    /**
     * Mirrors onPause, so the list keeps reacting to sync broadcasts, transfer changes and server
     * status while visible.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC");
        this.registerReceiver(mOnMusicSongsChanged, intentFilter);
        registerTransferCallback();
        
        if (mSongListAdapter != null)
        {
            mSongListAdapter.startListeningToServerStatus();
        }
    }

    /**
     * The field is cleared after the adapter releases its resources, so any later null-checked
     * call skips it.
     */
    @Override
    protected void onDestroy()
    {
        if (mSongListAdapter != null)
        {
            mSongListAdapter.onDestroy();
        }
        mSongListAdapter = null;

        super.onDestroy();
    }

    /**
     * Any broadcast matching the sync-music action reloads the whole list; receivers registered
     * this way run on the main thread, so refresh can touch views directly.
     */
    private BroadcastReceiver mOnMusicSongsChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);
            refresh();
        }
    };

    /**
     * Only ZumoSong instances are checked for DRM. A protected song shows an alert dialog and
     * returns false, so the item click does not open it; anything else goes to the superclass
     * check.
     */
    @Override
    protected boolean checkFileAvailability(ZumoFileBase file, String filename)
    {
        ZumoSong song = null;
        if (file instanceof ZumoSong)
        {
            song = (ZumoSong) file;
        }

        if ((song != null) && song.isDrmProtected())
        {
            DialogManager.setTitle(this, R.string.dialog_error_drm_title);
            DialogManager.setMessage(this, R.string.dialog_error_drm_message,
                SongTextHelper.getTitleText(this, song));
            DialogManager.showDialog(this, DialogManager.DialogType.ALERT);
            return false;
        } else
        {
            return super.checkFileAvailability(file, filename);
        }
    }

    /**
     * Instead of filling the context menu, this shows a quick-action popup anchored at the row
     * image, with one action: download when the adapter reports the song downloadable, otherwise
     * delete the downloaded copy. The ids 12L and 13L given to addItem are the id the popup list's
     * click passes on to handleAction, whose cases use the same two numbers.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final ZumoSong song = mSongListAdapter.getItem((int) info.id);

        if (song != null)
        {
            Resources res = getResources();
            String fileType = res.getString(R.string.song);

            @SuppressWarnings("unchecked")
            ListItemViewHolder<ZumoIdentifiable> holder = (ListItemViewHolder<ZumoIdentifiable>) info.targetView
                .getTag();

            // The row view's tag is cast to a ListItemViewHolder, and its image is the anchor for
            // the popup.
            final QuickActionWindow qa = new QuickActionWindow(this, holder.getImage());

            final ListView listView = new ListView(this, null, R.style.LightListView);
            listView.setBackgroundColor(Color.WHITE);
            listView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            final QuickActionListAdapter listAdapter = new QuickActionListAdapter(this);

            if (mSongListAdapter.isItemDownloadable(song))
            {
                listAdapter.addItem(getResources().getDrawable(R.drawable.ic_list_download), String
                    .format(res.getString(R.string.file_list_download_file), fileType),
                    12L);
            } else
            {
                listAdapter.addItem(getResources().getDrawable(R.drawable.ic_list_remove), res
                    .getString(R.string.file_list_delete_download),
                    13L);
            }

            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    handleAction(song, (int) id);

                    qa.dismiss();
                }
            });

            qa.addItem(listView);
            qa.show();
        }
    }

    /**
     * Menu items whose id is not 12 or 13 fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final ZumoSong selectedSong = mSongListAdapter.getItem((int) info.id);

        if (!handleAction(selectedSong, item.getItemId()))
        {
            return super.onContextItemSelected(item);
        } else
        {
            return true;
        }

    }

    /**
     * Returns true only for the two action ids it knows, so callers can pass any other id on.
     */
    private boolean handleAction(ZumoSong song, int menuItemId)
    {
        switch (menuItemId)
        {
            case 12:
            {
                // download song
                downloadSong(song);

                return true;
            }
            case 13:
            {
                // delete downloaded song
                deleteDownload(song);

                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * The player gets the same artist, album and playlist filters plus the offset, the file id and
     * the song's own server id, which is not mServerId. SINGLE_TOP with REORDER_TO_FRONT reuses a
     * player already in the task and brings it forward instead of stacking a new one.
     */
    public void openSong(ZumoSong song, int songOffset)
    {
        if (song != null)
        {
            Intent songPlayerIntent = new Intent(SongListActivity.this, SongPlayerActivity.class);
            songPlayerIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
            songPlayerIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", mAlbumName);
            songPlayerIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.PlaylistId", mPlaylistId);
            songPlayerIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongOffset", songOffset);
            songPlayerIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", song.getFileId());
            songPlayerIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", song.getServerId());
            songPlayerIntent.putExtra("com.elrador.droid.activities.music.DownloadFilter",
                getDownloadedFilter());
            songPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(songPlayerIntent);
        }
    }

    /**
     * The footer is shown and the context menu turned off together, so a long press does not open
     * the quick-action popup while songs are being selected; turning the mode off reverses both
     * steps.
     */
    @SuppressWarnings("boxing")
    public void toggleDownloadMode()
    {
        boolean currentMode = mSongListAdapter.getDownloadSelectionMode();

        if (currentMode)
        {
            // disable download mode
            mFooterView.setVisibility(View.GONE);
            mSongListAdapter.setDownloadSelectionMode(false);
            registerForContextMenu(getListView());
        } else
        {
            // enable download mode
            mFooterView.setVisibility(View.VISIBLE);
            mSongListAdapter.setDownloadSelectionMode(true);
            unregisterForContextMenu(getListView());
        }
    }

    /**
     * True only when the list has at least one item and the storage check allows a download of at
     * least the minimum song size.
     */
    public boolean isDownloadAllowed()
    {
        return mSongListAdapter.getCount() > 0
            && checkDownloadAllowedForSize(Storage.MIN_SONG_DOWNLOAD_SIZE);
    }

    /**
     * Null songs are skipped. The superclass check, given the title and the minimum size, decides
     * whether the download starts; a RemoteException is only logged.
     */
    public void downloadSong(ZumoSong song)
    {
        if ((song != null)
            && checkFileDownloadable(song, SongTextHelper.getTitleText(this, song),
                Storage.MIN_SONG_DOWNLOAD_SIZE))
        {
            try
            {
                getZumoService().downloadSong(null, song, null);
            } catch (RemoteException e)
            {
                Log.e(TAG, "Failed to download song " + song, e);
            }
        }
    }

    /**
     * refresh runs only if the service call returns without a RemoteException, so a failed delete
     * leaves the list as it was.
     */
    public void deleteDownload(ZumoSong song)
    {
        if (song != null)
        {
            try
            {
                getZumoService().deleteDownloadedFile(song.getServerId(), song.getFileId());
                refresh();
            } catch (RemoteException e)
            {
                Log.e(TAG, "Failed to delete downloaded song " + song, e);
            }   
        }
    }
    
    /**
     * DialogManager builds and fills every dialog, including the alert that checkFileAvailability
     * shows through showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return DialogManager.createDialog(this, id);
    }

    /**
     * MenuManager adds the items; the one with id Menu.NONE (zero) then gets the music icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuManager.createOptionsMenu(this, menu);
        menu.findItem(Menu.NONE).setIcon(R.drawable.ic_menu_music);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuManager.prepareOptionsMenu(this, menu);

        return true;
    }

    /**
     * The superclass runs first, then ActivityResultManager handles the result with this activity
     * as context.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    /**
     * With the downloaded-only filter on, the empty view shows the download title and message;
     * otherwise it shows the general title and the help steps. The adapter then reloads the
     * playlist, the song list and the servers, in that order. Called from the sync receiver, the
     * transfer callback and deleteDownload.
     */
    public void refresh()
    {
        if (getDownloadedFilter())
        {
            mEmptyTitleText.setText(Html.fromHtml(getString(R.string.music_list_empty_download_list_title)));
            mEmptyMessageText.setVisibility(View.VISIBLE);
            mEmptyAltLayout.setVisibility(View.GONE);
        } else
        {
            mEmptyTitleText.setText(Html.fromHtml(getString(R.string.music_list_empty_list_title)));
            mEmptyMessageText.setVisibility(View.GONE);
            mEmptyAltLayout.setVisibility(View.VISIBLE);
        }

        if (mSongListAdapter != null)
        {
            mSongListAdapter.refreshPlaylist();
            mSongListAdapter.updateSongList();
            mSongListAdapter.refreshServers();
        }
    }

    /**
     * Always Music, marking this list as music content to refresh.
     */
    public Refreshable.RefreshType refreshType()
    {
        return Refreshable.RefreshType.Music;
    }

    /**
     * Always MUSIC_ACTIVITY.
     */
    public ZumoTabActivity.ActivityType getActivityType()
    {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }
}
