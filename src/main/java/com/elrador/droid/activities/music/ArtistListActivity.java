/*
 * Shows the user's music artists as a list, and lets the user play, shuffle, download or delete
 * each artist's songs, one at a time or by selecting several. onCreate builds the views, and
 * onZumoCreate then attaches the ArtistListAdapter and registers the transfer callback, so
 * everything that touches the adapter depends on onZumoCreate having run. A sync broadcast and the
 * service transfer callback both lead to refresh(), which updates the empty-list text and reloads
 * the adapter. The downloaded-only filter inherited from DownloadFilterListActivity is passed to
 * every activity this one opens and decides which quick actions are offered.
 */
package com.elrador.droid.activities.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import com.elrador.droid.adapters.music.ArtistListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.widgets.QuickActionListAdapter;
import com.elrador.droid.widgets.QuickActionWindow;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

public class ArtistListActivity extends NowPlayingMusicListActivity implements ActivityInfo, DownloadSelectionCapable {
  private static final String TAG = ArtistListActivity.class.getSimpleName();

  private TextView mEmptyTitleText;
  private TextView mEmptyMessageText;
  private TableLayout mEmptyAltLayout;

  private ArtistListAdapter mArtistListAdapter;
  private ViewGroup mContentView;
  private Button mDownloadButton;
  private Button mCancelButton;
  private ViewGroup mFooterView;

  private static final int NUMBER_OF_SONGS_PER_ARTIST = 30;

  /**
   * Only item changes matter here: progress updates are ignored, and a change reloads the list on
   * the UI thread because the callback arrives on a binder thread.
   */
  private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub() {

    @Override
    public void onTransferProgress(ZumoTransferItem transfer, long totalBytesTransferred, long totalBytes)
        throws RemoteException {
    }

    @Override
    public void onTransferItemChanged() {
      runOnUiThread(new Runnable() {

        @Override
        public void run() {
          refresh();
        }
      });
    }
  };

  /**
   * Listens for the music sync action registered in onResume, so the artist list is reloaded after
   * a sync.
   */
  private BroadcastReceiver mOnMusicArtistsChanged = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "BroadcastReceiver received intent: " + intent);
      refresh();
    }
  };


  /**
   * Registration is keyed by the callback's toString(), the same key removeTransferCallback
   * passes, so the two calls pair up; with no service connected both do nothing.
   */
  private void registerTransferCallback() {
    IZumoService mService = getZumoService();
    if (mService != null) {
      try {
        mService.registerGlobalTransferCallback(null, mTransferCallback.toString(), mTransferCallback);
      } catch (RemoteException e) {
        Log.e(TAG, "Could not register transfer callback", e);
      }
    }
  }

  private void removeTransferCallback() {
    IZumoService mService = getZumoService();
    if (mService != null) {
      try {
        mService.removeGlobalTransferCallback(null, mTransferCallback.toString());
      } catch (RemoteException e) {
        Log.e(TAG, "Could not remove transfer callback", e);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHeaderTitle(getResources().getString(R.string.artists));

    // content view
    mContentView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.list_download_list, null);
    // The footer holds the download and cancel buttons; toggleDownloadMode shows it only in
    // selection mode.
    mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);
    // download select mode stuff
    mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);
    // Copies the list's overscroll footer drawable onto the empty view, keeping the view's own
    // padding because a new background can reset it; a runtime without getOverscrollFooter throws
    // NoSuchMethodError and a missing view or drawable throws NullPointerException, and either way
    // the default background stays.
    try{
      ListView list = (ListView) mContentView.findViewById(android.R.id.list);
      View empty = (View) mContentView.findViewById(android.R.id.empty);
      int top=empty.getPaddingTop();
      int bottom=empty.getPaddingBottom();
      int left=empty.getPaddingLeft();
      int right=empty.getPaddingRight();
      empty.setBackgroundDrawable(list.getOverscrollFooter().getConstantState().newDrawable());
      empty.setPadding(left,top,right,bottom);
    }catch(NullPointerException e){
      
    } catch (NoSuchMethodError e) {
      
	}
    

    ViewGroup titleBar = (ViewGroup) mContentView.findViewById(R.id.list_title_bar);
    TextView titleText = (TextView) mContentView.findViewById(R.id.list_title_text);
    mEmptyTitleText = (TextView) mContentView.findViewById(R.id.list_empty_list_title);
    mEmptyMessageText = (TextView) mContentView.findViewById(R.id.list_empty_list_message);
    mEmptyAltLayout = (TableLayout) mContentView.findViewById(R.id.list_empty_list_alt_message_layout);
    mEmptyMessageText.setText(Html.fromHtml(getString(R.string.music_list_empty_download_list_message)));
    ((TextView)mContentView.findViewById(R.id.list_empty_list_alt_header)).setText(R.string.music_list_empty_list_header);
    ((TextView)mContentView.findViewById(R.id.list_empty_list_alt_step1)).setText(Html.fromHtml(getString(R.string.music_list_empty_list_step1)));
    ((TextView)mContentView.findViewById(R.id.list_empty_list_alt_step2)).setText(R.string.music_list_empty_list_step2);
    ((ImageView)mContentView.findViewById(R.id.list_empty_list_image)).setImageResource(R.drawable.ic_pane_nomusic);
    
    titleText.setVisibility(View.INVISIBLE);
    titleBar.setVisibility(View.VISIBLE);
    // The download filter bar from the base class takes the place of the hidden plain title.
    titleBar.addView(getDownloadFilterView());

    View v = getNowPlayingView();
    mContentView.addView(v);

    // Selected ids are turned into int positions for getItem, each selected artist is queued for
    // download, and selection mode is then left.
    mDownloadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // get items selected for download
        Set<Long> selected = mArtistListAdapter.getItemIdsSelectedForDownload();
        for (Long id : selected) {
          ZumoSong song = mArtistListAdapter.getItem(id.intValue());
          downloadArtist(song);
        }
        toggleDownloadMode();
      }
    });
    mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
    mCancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        toggleDownloadMode();
      }
    });

    // If an optional ActionBar widget class can be loaded and built by reflection, the two footer
    // buttons move into it; if the class is absent or cannot be instantiated, the buttons stay in
    // the footer.
    try {
      Class barclass = Class.forName("com.motorola.android.widget.ActionBar");
      Constructor con = barclass.getConstructor(Class.forName("android.content.Context"));
      View bar = (View) con.newInstance(this);
      bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      mFooterView.removeView(mDownloadButton);
      mFooterView.removeView(mCancelButton);
      bar.getClass().getMethod("addButton", Button.class).invoke(bar, mDownloadButton);
      bar.getClass().getMethod("addButton", Button.class).invoke(bar, mCancelButton);
      mFooterView.addView(bar);

    } catch (ClassNotFoundException ex) {

    } catch (InstantiationException ex) {

    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
      // Reflection failed partway, so the buttons may already be detached or sitting inside the
      // unfinished bar; put them back into the footer.
      restoreFooterButtons();
    }

    setContentView(mContentView);
    registerForContextMenu(getListView());
  }

  /**
   * Moves each button back into the footer only if it is not already there, detaching it first
   * from any other parent, since a view may have only one parent at a time.
   */
  private void restoreFooterButtons() {
    for (Button b : new Button[] { mDownloadButton, mCancelButton }) {
      if (b.getParent() != mFooterView) {
        if (b.getParent() instanceof ViewGroup) {
          ((ViewGroup) b.getParent()).removeView(b);
        }
        mFooterView.addView(b);
      }
    }
  }

  /**
   * Runs after the base class is ready, so the adapter and service callback are set up here rather
   * than in onCreate.
   */
  @Override
  protected void onZumoCreate() {
    mArtistListAdapter = new ArtistListAdapter(this);
    setListAdapter(mArtistListAdapter);
    getListView().setFocusable(true);
    getListView().setFastScrollEnabled(true);
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClickImpl(parent, view, position, id);
      }
    });

    View emptyView = mContentView.findViewById(R.id.list_empty_list_view);
    emptyView.setVisibility(View.VISIBLE);
    
    registerTransferCallback();
  }

  /**
   * Undoes what onResume set up, so the receiver and callback are registered only while the
   * activity is in the foreground.
   */
  @Override
  protected void onPause() {
    unregisterReceiver(mOnMusicArtistsChanged);
    removeTransferCallback();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter iFilter = new IntentFilter();
    iFilter.addAction("com.elrador.droid.action.ACTION_SYNC_MUSIC");
    registerReceiver(mOnMusicArtistsChanged, iFilter);
    registerTransferCallback();
  }

  /**
   * The adapter is set to null after it is destroyed; refresh() and onKeyDown check for null, so
   * late broadcasts or key events do nothing.
   */
  @Override
  protected void onDestroy() {
    // Need to make sure the adapter has been destroyed.
    if (mArtistListAdapter != null) {
      mArtistListAdapter.onDestroy();
    }
    mArtistListAdapter = null;
    super.onDestroy();
  }

  /**
   * Called when the user clicks on an artist within the list view. The click is first passed to
   * the adapter; if the adapter does not handle it, the chosen artist is opened.
   * 
   * @param id
   *          - The artist identifier within the list view.
   */
  protected void onItemClickImpl(final AdapterView<?> parent, final View view, final int position, final long id) {
    // Pass event to the adapter
    boolean processed = mArtistListAdapter.onItemClick(view, position, id);

    // If the adapter did not handle the click, open the artist.
    if (!processed) {
      // The list id is used as a position into the adapter.
      openArtist(mArtistListAdapter.getItem((int) id));
    }
  }

  /**
   * In selection mode Back leaves selection mode instead of closing the activity.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && mArtistListAdapter != null
        && mArtistListAdapter.getDownloadSelectionMode()) {
      toggleDownloadMode();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * An artist with fewer than two albums goes straight to its songs, and one with two or more goes
   * to an album list; for example 1 album opens SongListActivity and 3 open AlbumListActivity. The
   * current download filter goes with it, and the result comes back through onActivityResult.
   */
  private void openArtist(ZumoSong artist) {
    if (artist != null) {
      Intent i = new Intent();
      if (artist.getArtistAlbumCount() < 2) {
        i.setClass(this, SongListActivity.class);
      } else {
        i.setClass(this, AlbumListActivity.class);
      }
      i.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", artist.getArtist());
      i.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
      startActivityForResult(i, 0);
    }
  }

  /**
   * Selection mode and the context menu exclude each other: the context menu is unregistered while
   * the footer is shown and registered again on leaving.
   */
  @Override
  public void toggleDownloadMode() {
    // toggle current state
    boolean currentMode = mArtistListAdapter.getDownloadSelectionMode();
    if (currentMode) {
      // switch to normal mode
      mFooterView.setVisibility(View.GONE);
      mArtistListAdapter.setDownloadSelectionMode(false);
      registerForContextMenu(getListView());
    } else {
      mFooterView.setVisibility(View.VISIBLE);
      mArtistListAdapter.setDownloadSelectionMode(true);
      unregisterForContextMenu(getListView());
    }

  }

  @Override
  public boolean isDownloadAllowed() {
    // Downloading is refused while the list shows downloaded songs only, and otherwise depends on
    // the size check for the value passed.
    return (!mArtistListAdapter.getDownloadedFilter() && checkDownloadAllowedForSize(157286400L));
  }

  /**
   * A null artist name is sent as an empty string. The flags bring an existing player to the front
   * instead of stacking a new one, and shuffle is only added when it is wanted.
   */
  private void playArtist(ZumoSong song, boolean shuffle) {
    String name = song.getArtist();
    if (name == null) {
      name = "";
    }
    Intent i = new Intent(this, SongPlayerActivity.class);
    i.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", name);
    i.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (shuffle) {
      i.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
    }
    startActivity(i);
  }

  /**
   * Skips null artists and artists whose download check fails, then asks the service to download
   * the whole artist as one group.
   */
  private void downloadArtist(ZumoSong song) {
    if (song != null && song.getArtist() != null
        && this.checkObjectDownloadable(SongTextHelper.getArtistText(this, song), 157286400L)) {
      try {
        IZumoService mService = getZumoService();
        mService.downloadSongsGroup(null, song.getArtist(), null, null);
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to download artist " + song, e);
      }
    }
  }

  /**
   * Pages through the artist's songs in batches of 100 at offsets 0, 100, 200 and so on, deleting
   * each file, until the service returns an empty batch, and then reloads the list once.
   */
  private void deleteDownload(ZumoSong song) {
    if (song != null) {
      try {
        IZumoService mService = getZumoService();
        int batchSize = 100;
        int offset = 0;
        List<ZumoSong> songList = mService.getSongs(song.getArtist(), null, true, batchSize, offset);
        while (songList.size() > 0) {
          for (ZumoSong songToDelete : songList) {
            getZumoService().deleteDownloadedFile(songToDelete.getServerId(), songToDelete.getFileId());
          }
          offset = offset + batchSize;
          songList = getZumoService().getSongs(song.getArtist(), null, true, batchSize, offset);
        }
        refresh();
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to delete downloaded artist " + song, e);
      }
    }
  }

  /**
   * Instead of filling the platform menu, shows a quick-action popup anchored to the row's image,
   * whose items report their action ids to handleAction.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo bMenuInfo) {
    super.onCreateContextMenu(menu, v, bMenuInfo);

    final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) bMenuInfo;
    final ZumoSong artist = mArtistListAdapter.getItem((int) menuInfo.id);
    if (artist == null || artist.getArtist() == null) {
      return;
    }

    final Resources res = getResources();
    final String fileType = res.getString(R.string.artist);

    @SuppressWarnings("unchecked")
    final ListItemViewHolder<ZumoIdentifiable> holder = (ListItemViewHolder<ZumoIdentifiable>) menuInfo.targetView
        .getTag();

    final QuickActionWindow qa = new QuickActionWindow(this, holder.getImage());
    final ListView listView = new ListView(this, null, R.style.LightListView);
    listView.setBackgroundColor(0xFFFFFFFF);
    listView.setDivider(getResources().getDrawable(R.drawable.divider_horizontal_bright));
    listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));

    // Action ids: 9 play all, 10 shuffle, 12 download, 13 delete download
    final QuickActionListAdapter listAdapter = new QuickActionListAdapter(this);
    listAdapter.addItem(res.getDrawable(R.drawable.ic_list_play), res.getString(R.string.music_list_play_all),
        9L);
    listAdapter.addItem(res.getDrawable(R.drawable.ic_list_shuffle), res.getString(R.string.music_list_shuffle),
        10L);

    // With the downloaded-only filter on, only delete is offered. Otherwise download appears
    // unless every song is already downloaded, and delete appears if any song is. A failed lookup
    // is logged, and the popup still shows play and shuffle.
    try {
      if (getDownloadedFilter()) {
        listAdapter.addItem(res.getDrawable(R.drawable.ic_list_remove),
            String.format(res.getString(R.string.file_list_delete_download), fileType), 13L);
      } else if (getZumoService() != null) {
        if (!getZumoService().hasAllSongsDownloaded(artist.getArtist(), null)) {
          listAdapter.addItem(res.getDrawable(R.drawable.ic_list_download),
              String.format(res.getString(R.string.file_list_download_file), fileType), 12L);
        }
        if (getZumoService().hasAnySongsDownloaded(artist.getArtist(), null)) {
          listAdapter.addItem(res.getDrawable(R.drawable.ic_list_remove),
              String.format(res.getString(R.string.file_list_delete_download), fileType), 13L);
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "Error checking database for downloaded status", e);
    }
    listView.setAdapter(listAdapter);

    AdapterView.OnItemClickListener quickLis = new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        handleAction(artist, (int) id);
        qa.dismiss();
      }
    };
    listView.setOnItemClickListener(quickLis);

    qa.addItem(listView);
    qa.show();
  }

  /**
   * Menu items are sent through the same handleAction switch; unknown ids fall back to the
   * platform handling.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final ZumoSong artist = mArtistListAdapter.getItem((int) menuInfo.id);
    if (!handleAction(artist, item.getItemId())) {
      return super.onContextItemSelected(item);
    } else {
      return true;
    }
  }

  /**
   * Returns true only for the four known action ids, so callers can tell handled actions from
   * others.
   */
  private boolean handleAction(ZumoSong artist, int itemId) {
    switch (itemId) {
    case 9:
      playArtist(artist, false);
      return true;

    case 10:
      playArtist(artist, true);
      return true;

    case 12:
      downloadArtist(artist);
      return true;

    case 13:
      deleteDownload(artist);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuManager.createOptionsMenu(this, menu);
    // Assumes the shared options menu contains an item with id 0 and gives it the music icon.
    MenuItem refresh = menu.findItem(0);
    refresh.setIcon(R.drawable.ic_menu_music);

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
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ActivityResultManager.activityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void refresh() {

    // Update the empty message based on download filter or not.
    if (getDownloadedFilter()) {
      mEmptyTitleText.setText(Html.fromHtml(getString(R.string.music_list_empty_download_list_title)));
      mEmptyMessageText.setVisibility(View.VISIBLE);
      mEmptyAltLayout.setVisibility(View.GONE);
    } else {
      mEmptyTitleText.setText(Html.fromHtml(getString(R.string.music_list_empty_list_title)));
      mEmptyMessageText.setVisibility(View.GONE);
      mEmptyAltLayout.setVisibility(View.VISIBLE);
    }

    if (mArtistListAdapter != null) {
      mArtistListAdapter.updateSongList();
    }
  }

  @Override
  public Refreshable.RefreshType refreshType() {
    return Refreshable.RefreshType.Music;
  }

  @Override
  public ZumoTabActivity.ActivityType getActivityType() {
    return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
  }
}
