/*
 * Lists file transfers from the service and lets the user cancel, retry or clear them through a
 * context menu. An options item clears all completed transfers. Binder callbacks for transfer
 * progress and item changes update the adapter. Progress updates are posted to the UI thread. The
 * callback is registered with the service under the string key mTransferCallback.toString(). It is
 * removed in onPause and registered again in onResume, so updates arrive only while the activity
 * is in the foreground. When the service is not available, every service call is skipped.
 */
package com.elrador.droid.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.droid.adapters.TransferListAdapter;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;

public class TransferListActivity extends ZumoListActivity {

    private static final String TAG = TransferListActivity.class.getSimpleName();

    /**
     * Options menu id; it lives apart from the context menu ids below, so sharing the value 0 with
     * CANCEL does not clash.
     */
    private static final int MENU_CLEAR_ALL = 0;

    private TransferListAdapter mTransferListAdapter;

    /**
     * Context menu item ids, matched in onContextItemSelected to pick the service call.
     */
    private static final int CANCEL = 0;
    private static final int CLEAR = 1;
    private static final int RETRY = 2;

    /**
     * Binder callback from the service. Its toString value is the key used both to register it and
     * to remove it, so removal works only if the same object is passed each time.
     */
    private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub() {
        @Override
        public void onTransferProgress(final ZumoTransferItem item, final long bytesSoFar,
                final long totalBytes) throws RemoteException {
            // Progress arrives on a binder thread, so the view update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    mTransferListAdapter.updateViewForItem(item, bytesSoFar, totalBytes);
                }
            });
        }

        @Override
        public void onTransferItemChanged() {
            mTransferListAdapter.reloadData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.transfer_manager_title));

        // Enables long-press context menus on list rows; onCreateContextMenu then builds them per
        // transfer.
        registerForContextMenu(getListView());
    }

    /**
     * Called by the base class. It builds the adapter, and if the adapter starts empty, shows a
     * toast and finishes at once instead of showing an empty list.
     */
    protected void onZumoCreate() {
        mTransferListAdapter = new TransferListAdapter(this);
        setListAdapter(mTransferListAdapter);
        getListView().setFocusable(true);
        // The click listener does nothing, so a plain tap has no effect; actions happen only
        // through the context menu.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        if (mTransferListAdapter.getCount() == 0) {
            Toast.makeText(this, getResources().getString(R.string.transfer_manager_empty), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Only listen for transfer updates while there is something to show.
            registerTransferCallback();
        }
    }

    protected void onZumoStart() {
    }

    /**
     * Removes the callback before super.onPause so that no updates reach the adapter while the
     * activity is paused. Any exception is caught and logged, so pausing never fails because of
     * the service.
     */
    protected void onPause() {
        IZumoService zumoService = getZumoService();
        if (zumoService != null) {
          try {
            zumoService.removeGlobalTransferCallback(null, mTransferCallback.toString());
          } catch (Exception e) {
            Log.e(TAG, "Could not register transfer callback", e);
          }
        }

        super.onPause();
    }

    /**
     * Registers again after each resume, pairing with the removal in onPause.
     */
    protected void onResume() {
        super.onResume();
        registerTransferCallback();
    }

    // Context menu
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Resources res = getResources();
        // The row position from the menu info indexes into the adapter to find the transfer whose
        // menu is shown.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoTransferItem transfer = mTransferListAdapter.getItem(info.position);
        menu.setHeaderIcon(mTransferListAdapter.getIconForTransfer(transfer));
        menu.setHeaderTitle(transfer.getFriendlyName());

        // FAILED and CANCELLED fall through on purpose: they add Retry and then Clear. SUCCEEDED
        // adds only Clear, and QUEUED or RUNNING add only Cancel. Any other status leaves the menu
        // with only its header.
        switch(transfer.getStatus()) {
            case FAILED:
            case CANCELLED:
                menu.add(Menu.NONE, RETRY, Menu.NONE, res.getString(R.string.retry));
            case SUCCEEDED:
                menu.add(Menu.NONE, CLEAR, Menu.NONE, res.getString(R.string.clear));
                break;
            case QUEUED:
            case RUNNING:
                menu.add(Menu.NONE, CANCEL, Menu.NONE, res.getString(R.string.cancel));
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays false when the service is missing, the id is not known or the call throws, so the
        // selection is not reported as handled.
        boolean selected = false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoTransferItem transferItem = mTransferListAdapter.getItem(info.position);

        IZumoService zumoService = getZumoService();
        if (zumoService != null) {
            try {
                switch (item.getItemId()) {
                    case CANCEL:
                        // The null first argument is passed as given to the service, and is passed
                        // the same way in every service call in this class.
                        zumoService.cancelTransfer(null, transferItem);
                        selected = true;
                        break;
                    case CLEAR:
                        zumoService.removeCompletedTransfer(null, transferItem);
                        selected = true;
                        break;
                    case RETRY:
                        zumoService.retryTransfer(null, transferItem);
                        selected = true;
                        break;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Could not update transfer", e);
            }
        }

        return selected;
    }
    
    // Menu callbacks
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem clear = menu.add(Menu.NONE, MENU_CLEAR_ALL, Menu.NONE,
                getResources().getString(R.string.clear_completed));
        clear.setIcon(R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // Returns true only after clearCompletedTransfers succeeds. A RemoteException is ignored
        // here, so the method returns false with nothing logged.
        boolean selected = false;
        IZumoService zumoService = getZumoService();
        if (zumoService != null) {
            try {
                switch (aItem.getItemId()) {
                    case MENU_CLEAR_ALL:
                        zumoService.clearCompletedTransfers(null);
                        selected = true;
                        break;
                }
            } catch (RemoteException e) {
            }
        }

        return selected;
    }

    /**
     * Does nothing when the service is not yet available. A failed registration is logged, and the
     * list then receives no live updates until the next resume.
     */
    private void registerTransferCallback() {
          IZumoService zumoService = getZumoService();
          if (zumoService != null) {
            try {
              zumoService.registerGlobalTransferCallback(null, mTransferCallback.toString(), mTransferCallback);
            } catch (RemoteException e) {
              Log.e(TAG, "Could not register transfer callback", e);
            }
          }
      }
      
    /**
     * Empty hook; this activity takes no action on download item clicks.
     */
    protected void onDownloadItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    
}
