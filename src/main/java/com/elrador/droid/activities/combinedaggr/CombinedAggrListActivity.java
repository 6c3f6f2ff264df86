/*
 * Browses combined aggregate nodes as a directory tree through a CombinedAggrListAdapter, which is
 * created only once the service connects. Several methods check the adapter for null because of
 * that. Clicking an available node enters it, and Back moves up to the parent until no parent
 * remains. onResume registers a sync broadcast receiver, restarts server-status listening and
 * refreshes; onPause undoes the registration and listening. Dialogs, menus and activity results
 * are handed to manager classes.
 */
package com.elrador.droid.activities.combinedaggr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.combinedaggr.CombinedAggrListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;

import org.apache.commons.lang.StringUtils;

public class CombinedAggrListActivity extends ZumoListActivity implements Refreshable, ActivityInfo {
    private static final String TAG = CombinedAggrListActivity.class.getSimpleName();

    private CombinedAggrListAdapter mCombinedAggrListAdapter;
    private ViewGroup mContentView;
    private TextView mTitleText;
    /**
     * True until the first refresh with an adapter. That refresh uses the adapter's current
     * directory as is; later ones reload it from the service.
     */
    private boolean mFirstRefresh;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // use custom view to display title bar
        mContentView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_download_list, null);
        // The layout's title bar is made visible and its text view kept, so setTitle can write
        // into it.
        mContentView.findViewById(R.id.list_title_bar).setVisibility(View.VISIBLE);
        mTitleText = (TextView) mContentView.findViewById(R.id.list_title_text);
        setContentView(mContentView);
        mFirstRefresh = true;

        // register the list for context menus
        registerForContextMenu(getListView());
    }

    @Override
    protected void onZumoCreate() {
        // The adapter exists only from here on. An onResume that runs before the service connects
        // skips the adapter steps, and its refresh does nothing.
        mCombinedAggrListAdapter = new CombinedAggrListAdapter(this);
        setListAdapter(mCombinedAggrListAdapter);

        // retrieve information about the servers available
        mCombinedAggrListAdapter.startListeningToServerStatus();

        getListView().setFocusable(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
                onItemClickImpl(parent, view, idx, id);
            }

        });
    } // end of function onZumoCreate()

    @Override
    protected void onZumoStart() {
        // nothing needs to be done
    }

    /**
     * Unregisters the receiver registered in each onResume, keeping the two calls paired one to
     * one.
     */
    @Override
    protected void onPause() {
        /// shutoff listening to intents that are broadcast about fs updates
        unregisterReceiver(mOnFileSystemChanged);

        if (mCombinedAggrListAdapter != null) {
            mCombinedAggrListAdapter.stopListeningToServerStatus();
        }

        super.onPause();
    }// end of function onPause()

    @Override
    protected void onResume() {
        super.onResume();

        /// start listening to intents that are broadcast about fs updates
        IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_FILES");
        // Both sync actions go to the same receiver, which decides from the extras whether the
        // shown directory changed.
        intentFilter.addAction("com.elrador.droid.action.ACTION_SYNC_COMBINED_AGGR");
        registerReceiver(mOnFileSystemChanged, intentFilter);

        // refresh server status
        if (mCombinedAggrListAdapter != null) {

            // make sure to monitor the server status
            mCombinedAggrListAdapter.startListeningToServerStatus();
        }

        // force refresh upon resume
        refresh();
    }

    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with a known parent directory moves up and consumes the key by returning true. At
        // the top level, or before the adapter exists, default key handling applies.
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && mCombinedAggrListAdapter != null) {
            ZumoCombinedAggregate parentDir = mCombinedAggrListAdapter.getParentDirectory();
            if (parentDir == null) {
                result = super.onKeyDown(keyCode, event);
            } else {
                mCombinedAggrListAdapter.setCurrentDirectory(parentDir, true, false);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Opens the clicked item if it is available.
     */
    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        // The node is dereferenced without a null check. checkFileAvailability then accepts
        // offline files, reachable servers, or cached files.
        ZumoCombinedAggregate node = mCombinedAggrListAdapter.getItem(position);

        if (checkFileAvailability(node, node.getFileName())) {
            openItem(node);
        }
    }

    /**
     *
     * @see android.app.Activity#setTitle(int)
     */
    @Override
    public void setTitle(int titleid) {
        // Routed through the CharSequence overload so the custom title text is updated too.
        setTitle(getResources().getString(titleid));
    }

    /**
     *
     * @see android.app.Activity#setTitle(java.lang.CharSequence)
     */
    @Override
    public void setTitle(CharSequence title) {
        // Guards calls made before onCreate has inflated the layout and found the title view.
        if (mTitleText != null) {
            mTitleText.setText(title);
        }
        super.setTitle(title);
    }

    /**
     *
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs before each showing, so DialogManager can update a reused dialog
        // for this id.
        DialogManager.prepareDialog(this, id, dialog);
    }

    /**
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialogs by id, matching the DialogManager.showDialog calls in the base class.
        return DialogManager.createDialog(this, id);
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuManager.createOptionsMenu(this, menu);
        // Returning true lets the menu built by MenuManager be displayed.
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    /**
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        return true;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The manager runs after the platform handling in super.
        ActivityResultManager.activityResult(this, requestCode, resultCode, intent);
    }

    /**
     *
     * @see com.elrador.droid.interfaces.Refreshable#refresh()
     */
    @Override
    public void refresh() {
        // Does nothing until onZumoCreate has built the adapter. The first real call keeps the
        // adapter's directory. Later calls reload it by server id and file id, and on
        // RemoteException they keep the old copy. Either way, the directory is reset with a forced
        // reload and the server list is refreshed.
        if (mCombinedAggrListAdapter != null) {
            Log.i(TAG, "Refreshing file list...");

            ZumoCombinedAggregate currentDir = mCombinedAggrListAdapter.getCurrentDirectory();
            if (currentDir != null && !mFirstRefresh) {
                try {
                    // reload current directory from db
                    currentDir = getZumoService().getCombinedAggregateNodeById(currentDir.getServerId(), currentDir.getFileId());
                } catch (RemoteException e) {
                    Log.e(TAG, "Error reloading currentDir " + currentDir + " from db", e);
                }
            }
            // force refresh current directory
            mCombinedAggrListAdapter.setCurrentDirectory(currentDir, true, false);
            // refresh servers
            mCombinedAggrListAdapter.refreshServers();

            // only do this once...
            mFirstRefresh = false;
        }
    }

    /**
     *
     * @see com.elrador.droid.interfaces.Refreshable#refreshType()
     */
    @Override
    public RefreshType refreshType() {
        // Tells callers this screen refreshes as the Videos type.
        return RefreshType.Videos;
    }

    /**
     *
     * @see
     * com.elrador.droid.interfaces.ActivityInfo#getActivityType()
     */
    @Override
    public ZumoTabActivity.ActivityType getActivityType() {
        // Reports this screen as the video tab.
        return ZumoTabActivity.ActivityType.VIDEO_ACTIVITY;
    }

    public ZumoCombinedAggregate getCurrentDirectory() {
        // Valid only after onZumoCreate, since the adapter is null before that.
        return mCombinedAggrListAdapter.getCurrentDirectory();
    }

    // intent capture for listening for fs updates
    private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);

            // Replaced whenever extras exist; an intent without extras leads to no refresh at all.
            boolean fileSystemUpdateOccured = true;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The RemoteFile file id wins, then the CombinedAggregate node id, then -1. An
                // intent carrying only node id 42 yields 42, and one with neither yields -1.
                long updateFileId = extras.getLong("com.elrador.file.RemoteFile.fileId", extras.getLong("com.elrador.file.CombinedAggregate.nodeId", -1));
                String serverId = extras.getString("com.elrador.file.RemoteFile.serverId");
                // A missing push flag reads as false, so the third argument below becomes true; a
                // server push passes false.
                fileSystemUpdateOccured = extras.getBoolean("com.elrador.droid.sync.PushHandler.serverPush", false);
                if (mCombinedAggrListAdapter != null) {
                    ZumoCombinedAggregate currentDir = mCombinedAggrListAdapter.getCurrentDirectory();
                    // With current directory file id 42 on server "s1", an intent with id 42 and
                    // "s1" refreshes, id 7 does not, and id -1 refreshes whatever directory is
                    // shown.
                    if (refreshRequired(currentDir, updateFileId, serverId)) {
                        mCombinedAggrListAdapter.setCurrentDirectory(currentDir, true, !fileSystemUpdateOccured);
                    }
                }
            }
        }

        private boolean refreshRequired(ZumoCombinedAggregate currentDir, long updateFileId, String serverId) {
            // Refresh when no file id is given, or when both the file id and server id match the
            // current directory. A root's "" server id is null in its parcel form, hence defaultString.
            return currentDir != null && (updateFileId == -1 ||
                (currentDir.getFileId() == updateFileId) && StringUtils.equals(StringUtils.defaultString(currentDir.getServerId()), serverId));
        }
    };// end of mOnFileSystemChanged


    private void openItem(ZumoCombinedAggregate node) {
        if (node.isNode()) {
            // Nodes open in place as the new current directory. Anything else only shows a long
            // toast with the dialog_error_drm_title string.
            mCombinedAggrListAdapter.setCurrentDirectory(node, true, false);
        } else {
            DialogManager.displayToast(this, Toast.LENGTH_LONG, R.string.dialog_error_drm_title);
        }
    }

} // end of class CombinedAggrListActivity
