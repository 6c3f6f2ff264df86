/*
 * Shows the videos tab as a list backed by a VideoListAdapter, where tapping a node opens it as
 * the current directory and tapping a plain video launches it. onCreate builds the views and
 * footer buttons, onZumoCreate then creates the adapter, and until that runs the adapter is null,
 * which is why most methods check it first. onResume and onPause pair up to register and remove a
 * sync broadcast receiver, a service transfer callback and the adapter's server-status listening,
 * and each of these ends in refresh() or a setCurrentDirectory reload. A download selection mode
 * shows the footer and turns off the long-press quick-action popup, and the two states swap in
 * toggleDownloadMode.
 */
package com.elrador.droid.activities.videos;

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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.videos.VideoListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.widgets.QuickActionListAdapter;
import com.elrador.droid.widgets.QuickActionWindow;
import com.elrador.file.RemoteFile;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Activity for displaying everything related to the videos tab.
 */
public class VideoListActivity extends ZumoListActivity implements Refreshable, ActivityInfo, DownloadSelectionCapable {

  private static final String TAG = VideoListActivity.class.getSimpleName();

  private ViewGroup mContentView;
  private TextView mTitleText;
  private TextView mEmptyTitleText;
  private TextView mEmptyMessageText;
  private TableLayout mEmptyAltLayout;
  private VideoListAdapter mVideoListAdapter;
  private ViewGroup mFooterView;
  private Button mDownloadButton;
  private Button mCancelButton;
  /**
   * True from onCreate until the first refresh that runs with an adapter; while it is true,
   * refresh skips reloading the directory from the service and updateEmptyListView changes
   * nothing.
   */
  private boolean mFirstRefresh;

  /**
   * Passed to the service so that transfer changes reach this screen; progress updates are ignored
   * and only item changes cause a refresh.
   */
  private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub() {

    @Override
    public void onTransferProgress(ZumoTransferItem transferItem, long completed, long total) throws RemoteException {
    }

    @Override
    public void onTransferItemChanged() {
      // AIDL stub methods run on a binder thread, so refresh, which touches the adapter and views,
      // is posted to the UI thread.
      runOnUiThread(new Runnable() {

        @Override
        public void run() {
          refresh();
        }
      });
    }
  };

  private void registerTransferCallback() {
    IZumoService zumoService = getZumoService();
    if (zumoService != null) {
      try {
        // The callback's toString() is the registration key, and removeTransferCallback must pass
        // the same string; with no bound service nothing is registered.
        zumoService.registerGlobalTransferCallback(null, mTransferCallback.toString(), mTransferCallback);
      } catch (RemoteException e) {
        Log.e(TAG, "Could not register transfer callback", e);
      }
    }
  }

  private void removeTransferCallback() {
    IZumoService zumoService = getZumoService();
    if (zumoService != null) {
      try {
        // Uses the same toString() key as registerTransferCallback, so the same callback instance
        // must be used for both calls.
        zumoService.removeGlobalTransferCallback(null, mTransferCallback.toString());
      } catch (RemoteException e) {
        Log.e(TAG, "Could not remove transfer callback", e);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView is called further down, or the
    // platform rejects the request.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    // List layout with a download footer
    mContentView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_download_list, null);
    // The footer holds the download and cancel buttons and is shown only while download selection
    // mode is on.
    mFooterView = (ViewGroup) mContentView.findViewById(R.id.list_download_list_footer);
    mDownloadButton = (Button) mFooterView.findViewById(R.id.list_download_list_download);

    // Set the background color of the list fading effect to eliminate sharpedge
    try {
      ListView listView = (ListView) mContentView.findViewById(android.R.id.list);
      View emptyView = mContentView.findViewById(android.R.id.empty);
      // The padding is saved first and set again after the background swap, because setting a
      // background drawable can replace the view's padding with the drawable's own.
      int pTop = emptyView.getPaddingTop();
      int pBottom = emptyView.getPaddingBottom();
      int pLeft = emptyView.getPaddingLeft();
      int pRight = emptyView.getPaddingRight();
      // Uses the list's overscroll footer drawable as the empty view's background; a null footer
      // gives the NullPointerException and a platform without getOverscrollFooter gives the
      // NoSuchMethodError, and both leave the default background.
      emptyView.setBackgroundDrawable(listView.getOverscrollFooter().getConstantState().newDrawable());
      emptyView.setPadding(pLeft, pTop, pRight, pBottom);
    } catch (NullPointerException e) {
      // If this fails, just do nothing
    } catch (NoSuchMethodError e) {
      // If this fails, just do nothing
    }

    mContentView.findViewById(R.id.list_title_bar).setVisibility(View.VISIBLE);
    mTitleText = (TextView) mContentView.findViewById(R.id.list_title_text);
    mEmptyTitleText = (TextView) mContentView.findViewById(R.id.list_empty_list_title);
    mEmptyMessageText = (TextView) mContentView.findViewById(R.id.list_empty_list_message);
    mEmptyAltLayout = (TableLayout) mContentView.findViewById(R.id.list_empty_list_alt_message_layout);
    mEmptyTitleText.setText(Html.fromHtml(getString(R.string.video_list_empty_list_title)));
    mEmptyMessageText.setText(Html.fromHtml(getString(R.string.video_list_empty_download_list_message)));
    ((TextView) mContentView.findViewById(R.id.list_empty_list_alt_header)).setText(R.string.video_list_empty_list_header);
    ((TextView) mContentView.findViewById(R.id.list_empty_list_alt_step1)).setText(Html.fromHtml(getString(R.string.video_list_empty_list_step1)));
    ((TextView) mContentView.findViewById(R.id.list_empty_list_alt_step2)).setText(R.string.video_list_empty_list_step2);
    ((ImageView) mContentView.findViewById(R.id.list_empty_list_image)).setImageResource(R.drawable.ic_pane_novideos);

    // Downloads every selected item and then leaves selection mode, which hides the footer again.
    mDownloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View pView) {
        Set<Long> downloadIds = mVideoListAdapter.getItemIdsSelectedForDownload();
        for (Long id : downloadIds) {
          ZumoVideo document = (ZumoVideo) mVideoListAdapter.getItem(id.intValue());
          downloadVideo(document);
        }
        toggleDownloadMode();
      }
    });

    mCancelButton = (Button) mFooterView.findViewById(R.id.list_download_list_cancel);
    mCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View pView) {
        toggleDownloadMode();
      }
    });

    // Looks up a platform ActionBar class by reflection; when it exists, the buttons move into it
    // and it takes their place in the footer, otherwise any reflection failure leaves the buttons
    // where the layout put them.
    try {
      Class<?> actionBarCls = Class.forName("com.motorola.android.widget.ActionBar");
      View actionBarObj = (View) actionBarCls.getConstructor(Class.forName("android.content.Context")).newInstance(this);
      actionBarObj.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Each button must be detached from the footer first, because Android lets a view have only
      // one parent and addButton would fail otherwise.
      mFooterView.removeView(mDownloadButton);
      mFooterView.removeView(mCancelButton);
      actionBarCls.getMethod("addButton", Button.class).invoke(actionBarObj, mDownloadButton);
      actionBarCls.getMethod("addButton", Button.class).invoke(actionBarObj, mCancelButton);
      mFooterView.addView(actionBarObj);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      // Couldn't load bottom bar, just let list layout take care
      // of mDownloadList
    }

    // Initialize lists
    setContentView(mContentView);

    // Set here so the first refresh after the adapter exists uses the directory as it is instead
    // of asking the service for it.
    mFirstRefresh = true;
    registerForContextMenu(getListView());
  }

  @Override
  protected void onZumoCreate() {
    // Created here rather than in onCreate, so fields and callbacks that use the adapter must cope
    // with it being null until this point.
    mVideoListAdapter = new VideoListAdapter(this);
    setListAdapter(mVideoListAdapter);
    mVideoListAdapter.startListeningToServerStatus();

    getListView().setFocusable(true);
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
        onItemClickImpl(pParent, pView, pPosition, pId);
      }
    });

    mContentView.findViewById(R.id.list_empty_list_view).setVisibility(View.VISIBLE);

    // Registers the callback and refreshes at once, without waiting for onResume.
    registerTransferCallback();
    refresh();
  }

  @Override
  protected void onZumoStart() {
    refresh();
  }

  @Override
  protected void onPause() {
    // Undoes what onResume set up; the receiver is registered only in onResume, so the two must
    // stay paired.
    unregisterReceiver(mOnFileSystemChanged);
    removeTransferCallback();
    if (mVideoListAdapter != null) {
      mVideoListAdapter.stopListeningToServerStatus();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Either sync action reaches mOnFileSystemChanged, which reloads the current directory only
    // when the broadcast matches it.
    IntentFilter filter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_FILES");
    filter.addAction("com.elrador.droid.action.ACTION_SYNC_VIDEOS");
    registerReceiver(mOnFileSystemChanged, filter);
    if (mVideoListAdapter != null) {
      mVideoListAdapter.startListeningToServerStatus();
    }
    registerTransferCallback();
    refresh();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;
    // Back goes through up to three steps: it first leaves download selection mode, then moves up
    // to the parent node, and only at the top level is it left to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && mVideoListAdapter != null) {
      if (mVideoListAdapter.getDownloadSelectionMode()) {
        toggleDownloadMode();
        handled = true;
      } else {
        ZumoVideo parentNode = mVideoListAdapter.getParentDirectory();
        if (parentNode == null) {
          handled = super.onKeyDown(keyCode, event);
        } else {
          mVideoListAdapter.setCurrentDirectory(parentNode, true, false);
          handled = true;
        }
      }
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  /**
   * Lets the adapter handle the click first; otherwise opens the clicked video if it is available.
   * 
   * @param pParent not used
   * @param pView the clicked view
   * @param pPosition the index in the video in the listview
   * @param pId the id of the clicked item
   */
  protected void onItemClickImpl(final AdapterView<?> pParent, final View pView, final int pPosition, final long pId) {
    // When the adapter reports that it handled the click itself, the click stops here and nothing
    // opens.
    boolean removeSelection = mVideoListAdapter.onItemClick(pView, pPosition, pId);

    if (!removeSelection) {
      // Handle rest of onclick
      final ZumoVideo zumoVideo = (ZumoVideo) mVideoListAdapter.getItem(pPosition);
      // Opens the item only when the availability check passes for this video and its file name.
      if (checkFileAvailability(zumoVideo, zumoVideo.getFileName())) {
        openItem(zumoVideo);
      }
    }
  }

  @Override
  public void setTitle(int pTitleResId) {
    // Resolves the resource to text so both overloads update the custom title bar through the
    // CharSequence version.
    setTitle(getResources().getString(pTitleResId));
  }

  @Override
  public void setTitle(CharSequence pTitle) {
    // The title bar view is found in onCreate, so calls made before then only set the window
    // title.
    if (mTitleText != null) {
      mTitleText.setText(pTitle);
    }
    super.setTitle(pTitle);
  }

  /**
   * Before the first refresh nothing changes; afterwards the downloaded-files root shows the
   * download-specific title and message, and any other directory shows the general title with the
   * step-by-step layout.
   */
  public void updateEmptyListView() {
    if (!mFirstRefresh) {
      if (RemoteFile.isUserDownloadedRoot(getCurrentDirectory())) {
        mEmptyTitleText.setText(Html.fromHtml(getString(R.string.video_list_empty_download_list_title)));
        mEmptyMessageText.setVisibility(View.VISIBLE);
        mEmptyAltLayout.setVisibility(View.GONE);
      } else {
        mEmptyTitleText.setText(Html.fromHtml(getString(R.string.video_list_empty_list_title)));
        mEmptyMessageText.setVisibility(View.GONE);
        mEmptyAltLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /********************************* Dialogs *********************************/
  @Override
  protected void onPrepareDialog(int pId, Dialog pDialog) {
    super.onPrepareDialog(pId, pDialog);
    // The base class prepares the dialog first, then DialogManager fills it in for this activity.
    DialogManager.prepareDialog(this, pId, pDialog);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    return DialogManager.createDialog(this, id);
  }

  /********************************* Context Menus *********************************/

  @Override
  public void onCreateContextMenu(ContextMenu pMenu, View pView, ContextMenu.ContextMenuInfo pMenuInfo) {
    // Instead of filling the standard context menu, this builds a quick-action popup anchored on
    // the row's image, and only for videos that are not nodes.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) pMenuInfo;
    final ZumoVideo zumoVideo = (ZumoVideo) mVideoListAdapter.getItem(info.position);

    if (checkFileAvailability(zumoVideo, zumoVideo.getFileName())) {
      Resources res = getResources();

      if (!zumoVideo.isNode()) {
        ListItemViewHolder<ZumoIdentifiable> vh = (ListItemViewHolder<ZumoIdentifiable>) info.targetView.getTag();
        final QuickActionWindow qa = new QuickActionWindow(this, vh.getImage());
        ListView listView = new ListView(this, null, R.style.LightListView);
        listView.setBackgroundColor(Color.WHITE);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        QuickActionListAdapter qaListAdapter = new QuickActionListAdapter(this);

        // Item ids: 2 = download file, 3 = delete download
        if (RemoteFile.isUserDownloadedRoot(mVideoListAdapter.getCurrentDirectory()) || !mVideoListAdapter.isItemDownloadable(zumoVideo)) {
          // In the downloaded root, or for an item the adapter does not treat as downloadable, the
          // only action offered is id 3 (delete download); otherwise id 2 (download) is offered.
          qaListAdapter.addItem(getResources().getDrawable(R.drawable.ic_list_remove), res.getString(R.string.file_list_delete_download),
              3L);
        } else {
          if (mVideoListAdapter.isItemDownloadable(zumoVideo)) {
            qaListAdapter.addItem(getResources().getDrawable(R.drawable.ic_list_download), res.getString(R.string.file_list_download_file),
                2L);
          }
        }
        listView.setAdapter(qaListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id from the popup list goes to handleAction, which runs id 2 or 3 and
            // ignores any other id, and the popup is dismissed either way.
            handleAction(zumoVideo, (int) id);
            qa.dismiss();
          }
        });
        qa.addItem(listView);
        qa.show();
      }

    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem pItem) {
    ZumoVideo zumoVideo = null;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) pItem.getMenuInfo();

    zumoVideo = mVideoListAdapter.getItem(info.position);
    // Ids that handleAction does not know go to the default handling, so it still gets a chance.
    if (!handleAction(zumoVideo, pItem.getItemId())) {
      return super.onContextItemSelected(pItem);
    }
    return true;
  }

  /**
   * Returns true only for the two action ids it runs, 2 for download and 3 for delete download, so
   * callers can fall back for other ids.
   */
  private boolean handleAction(final ZumoVideo zumoVideo, final int itemId) {
    switch (itemId) {
    case 2:
      downloadVideo(zumoVideo);
      return true;

    case 3:
      deleteDownload(zumoVideo);
      return true;

    }
    return false;
  }

  /********************************* Video Menu *********************************/

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuManager.createOptionsMenu(this, menu);
    // MenuManager builds the menu first, and then item 0 gets the videos icon for this tab.
    menu.findItem(0).setIcon(R.drawable.ic_menu_videos);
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
  protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
    super.onActivityResult(pRequestCode, pResultCode, pData);
    // Result handling for this activity is passed on to ActivityResultManager after the base
    // class.
    ActivityResultManager.activityResult(this, pRequestCode, pResultCode, pData);
  }

  /********************************* Selection Mode interface *********************************/

  @Override
  public void toggleDownloadMode() {
    // The context menu is unregistered while selecting so that a long press cannot open the
    // quick-action popup in the middle of a selection.
    boolean isDownloadSelectionMode = mVideoListAdapter.getDownloadSelectionMode();
    if (isDownloadSelectionMode) {
      mFooterView.setVisibility(View.GONE);
      mVideoListAdapter.setDownloadSelectionMode(false);
      registerForContextMenu(getListView());
    } else {
      mFooterView.setVisibility(View.VISIBLE);
      mVideoListAdapter.setDownloadSelectionMode(true);
      unregisterForContextMenu(getListView());
    }
  }

  @Override
  public boolean isDownloadAllowed() {
    // Downloads are allowed only when the current directory has a non-empty server id and the
    // storage check passes for the minimum video size.
    ZumoVideo video = (ZumoVideo) getCurrentDirectory();
    // 50 MB download limit
    return !StringUtils.isEmpty(video.getServerId()) && checkDownloadAllowedForSize(Storage.MIN_VIDEO_DOWNLOAD_SIZE);
  }

  public void downloadVideo(ZumoVideo zumoVideo) {
    // A null video or a failed downloadable check does nothing; a remote failure is logged and the
    // call returns normally.
    if (zumoVideo != null && checkFileDownloadable(zumoVideo, zumoVideo.getFileName(), Storage.MIN_VIDEO_DOWNLOAD_SIZE)) {
      try {
        getZumoService().downloadVideo(null, zumoVideo, null);
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to download video " + zumoVideo, e);
      }
    }
  }

  public void deleteDownload(ZumoVideo zumoVideo) {
    if (zumoVideo != null) {
      try {
        // The list is refreshed only after the service call returns, so a RemoteException leaves
        // the current view unchanged.
        getZumoService().deleteDownloadedFile(zumoVideo.getServerId(), zumoVideo.getFileId());
        refresh();
      } catch (RemoteException e) {
        Log.e(TAG, "Failed to delete downloaded video " + zumoVideo, e);
      }
    }
  }

  /********************************* Refreshable interface *********************************/

  @Override
  public void refresh() {
    // Does nothing until onZumoCreate has made the adapter; after the first call it reloads the
    // current directory by server id and file id so the adapter gets current data.
    if (mVideoListAdapter != null) {
      Log.i(TAG, "Refreshing file list...");
      ZumoVideo currentDir = mVideoListAdapter.getCurrentDirectory();
      if (currentDir != null && !mFirstRefresh) {
        try {
          // re-populate the directory
          currentDir = getZumoService().getVideoNodeById(currentDir.getServerId(), currentDir.getFileId());
        } catch (Exception e) {
          // Any failure keeps the previously held directory object, so the list still reloads from
          // it below.
          Log.e(TAG, "Error reloading currentDir " + currentDir + " from db", e);
        }
      }
      // On the first call the directory goes to the adapter as it is, and then the flag is cleared
      // for later calls.
      mVideoListAdapter.setCurrentDirectory(currentDir, true, false);
      mVideoListAdapter.refreshServers();
      mFirstRefresh = false;
    }
  }

  /**
   * Reloads the current directory when a sync broadcast matches it; broadcasts with no extras are
   * ignored.
   */
  private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(TAG, "BroadcastReceiver received intent: " + intent);

      Bundle extras = intent.getExtras();
      if (extras != null) {
        // A node sync sends the node id instead of a file id; with neither, -1 reloads any current directory.
        long fileId = extras.getLong("com.elrador.file.RemoteFile.fileId", extras.getLong("com.elrador.file.VideoNode.nodeId", -1));
        String serverId = extras.getString("com.elrador.file.RemoteFile.serverId");
        // A server push passes false as the third setCurrentDirectory argument, and any other sync
        // passes true.
        boolean serverPush = extras.getBoolean("com.elrador.droid.sync.PushHandler.serverPush", false);
        if (mVideoListAdapter != null) {
          ZumoVideo currentDir = (ZumoVideo) mVideoListAdapter.getCurrentDirectory();
          if (refreshRequired(currentDir, fileId, serverId)) {
            mVideoListAdapter.setCurrentDirectory(currentDir, true, !serverPush);
          }
        }
      }
    }

    /**
     * If the current directory changes, calculates whether the cache/views need to be cleared and the resultant view reloaded.
     */
    private boolean refreshRequired(ZumoVideo currentDir, long fileId, String serverId) {
      // && binds tighter than ||, so -1 matches any non-null directory; otherwise both ids must
      // match, e.g. file 7 on server "s1" reloads directory 7 on "s1" but not directory 7 on "s2",
      // and a null directory server id is compared as an empty string, so a broadcast with no
      // server id never matches it.
      return currentDir != null && (fileId == -1 || currentDir.getFileId() == fileId && StringUtils.equals(StringUtils.defaultString(currentDir.getServerId()), serverId));
    }
  };

  @Override
  public Refreshable.RefreshType refreshType() {
    // Marks this screen as refreshable for video changes.
    return Refreshable.RefreshType.Videos;
  }

  @Override
  public ZumoTabActivity.ActivityType getActivityType() {
    return ZumoTabActivity.ActivityType.VIDEO_ACTIVITY;
  }

  public ZumoVideo getCurrentDirectory() {
    // Needs onZumoCreate to have run, since it reads the adapter directly without a null check.
    return mVideoListAdapter.getCurrentDirectory();
  }

  /**
   * If the given video is a Node, we drill down, otherwise we open the file.
   */
  private void openItem(final ZumoVideo zumoVideo) {
    // Opening a node makes it the adapter's current directory, where back in onKeyDown moves up
    // again; any other video is launched through ActivityHelper.
    if (zumoVideo.isNode()) {
      mVideoListAdapter.setCurrentDirectory(zumoVideo, true, false);
    } else {
      ActivityHelper.launchVideo(this, zumoVideo);
    }
  }

}
