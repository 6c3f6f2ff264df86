/*
 * Shows the music library screen: a list driven by MusicListAdapter, a title bar holding the
 * download filter, an empty-list panel and a now-playing bar. onCreate builds and wires the views.
 * onZumoCreate attaches the adapter and row clicks once the service side is ready. While resumed,
 * two sync broadcasts and a global service transfer callback all lead to refresh. refresh picks
 * the empty-list text for the downloaded-only filter and reloads the adapter's metrics. Row clicks
 * open the screen class the adapter maps to the row id. Dialogs, menus and activity results are
 * passed on to the manager classes.
 */
package com.elrador.droid.activities.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.MusicListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;

public class MusicListActivity extends NowPlayingMusicListActivity
        implements ActivityInfo
{
    private static final String TAG = MusicListActivity.class.getSimpleName();

    /**
     * Stays null until onZumoCreate runs, so refresh must check it before use.
     */
    private MusicListAdapter mMusicListAdapter;

    private ViewGroup mContentView;
    private TextView mTitleText;

    /**
     * Set in onCreate and read in refresh, so refresh needs onCreate to have finished first.
     */
    private TextView mEmptyTitleText, mEmptyMessageText;
    private TableLayout mEmptyAltLayout;

    /**
     * Progress updates are ignored. Only a change to the set of transfer items triggers a refresh.
     */
    private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub()
    {
        public void onTransferProgress(ZumoTransferItem item, long bytesTransferred, long bytesTotal)
                throws RemoteException
        {
        }

        public void onTransferItemChanged()
        {
            // Service callbacks arrive off the main thread, and refresh changes views, so the work
            // is posted to the UI thread.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    refresh();
                }
            });
        }
    };

    /**
     * Does nothing when the service is not bound yet. The callback's toString is used as its key,
     * and removeTransferCallback passes the same key so the two calls match.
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

    /**
     * Removes the registration by the same toString key used in registerTransferCallback.
     */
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

    /**
     * Shared by both sync intent filters registered in onResume. Every matching broadcast triggers
     * a full refresh.
     */
    private BroadcastReceiver mOnMusicInfoChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);
            refresh();
        }
    };

    /**
     * Creates the adapter here rather than in onCreate. Until then refresh skips the adapter step.
     */
    protected void onZumoCreate()
    {
        mMusicListAdapter = new MusicListAdapter(this);
        this.setListAdapter(mMusicListAdapter);
        this.getListView().setFocusable(true);
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Forwards the click so subclasses can override onItemClickImpl instead of
                // replacing the listener.
                MusicListActivity.this.onItemClickImpl(parent, view, position, id);
            }
        });

        // Show the empty list view
        mContentView.findViewById(R.id.list_empty_list_view).setVisibility(View.VISIBLE);

        // The service may not have been bound at onResume, so register the callback here as well.
        registerTransferCallback();

        // Runs refresh again now that the adapter exists, since an earlier refresh from onResume
        // would have skipped it.
        refresh();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; it becomes the content view at the end of onCreate.
        mContentView = (LinearLayout) inflater.inflate(R.layout.list_download_list, null);

        // getOverscrollFooter() may be missing or return null on some devices
        try
        {
            ListView listView = (ListView) mContentView.findViewById(android.R.id.list);
            View empty = mContentView.findViewById(android.R.id.empty);
            // Padding is saved before the background is replaced and restored after, because
            // setting a background drawable can overwrite a view's padding with the drawable's
            // own.
            int top = empty.getPaddingTop();
            int bottom = empty.getPaddingBottom();
            int left = empty.getPaddingLeft();
            int right = empty.getPaddingRight();
            // Gives the empty view a new drawable built from the list's overscroll footer. If
            // there is no footer, the chain throws, and the catch blocks below leave the default
            // background in place.
            empty.setBackgroundDrawable(listView.getOverscrollFooter().getConstantState()
                    .newDrawable());
            empty.setPadding(left, top, right, bottom);
        } catch (NullPointerException e)
        {
            // ignore NPE exception fetching the overscroll drawable
        } catch (NoSuchMethodError e)
        {
            // Older droid, bail on showing the background and ignore this failure
        }

        ViewGroup titleBar = (ViewGroup) mContentView.findViewById(R.id.list_title_bar);
        TextView titleText = (TextView) mContentView.findViewById(R.id.list_title_text);

        // Set the empty list message and header
        mEmptyTitleText = (TextView) mContentView.findViewById(R.id.list_empty_list_title);
        mEmptyMessageText = (TextView) mContentView.findViewById(R.id.list_empty_list_message);
        mEmptyAltLayout = (TableLayout) mContentView
                .findViewById(R.id.list_empty_list_alt_message_layout);

        // Html.fromHtml lets the string resource carry inline markup.
        mEmptyMessageText.setText(Html.fromHtml(getString(R.string.music_list_empty_download_list_message)));

        TextView altHeaderText = (TextView) mContentView
                .findViewById(R.id.list_empty_list_alt_header);
        altHeaderText.setText(R.string.music_list_empty_list_header);

        TextView alt1Text = (TextView) mContentView
                .findViewById(R.id.list_empty_list_alt_step1);
        alt1Text.setText(Html.fromHtml(getString(R.string.music_list_empty_list_step1)));

        TextView alt2Text = (TextView) mContentView
                .findViewById(R.id.list_empty_list_alt_step2);
        alt2Text.setText(R.string.music_list_empty_list_step2);

        // Set the empty list image
        ImageView emptyImage = (ImageView) mContentView.findViewById(R.id.list_empty_list_image);
        emptyImage.setImageResource(R.drawable.ic_pane_nomusic);

        // The plain title text is hidden, and the bar shows the download filter control instead,
        // with its padding cleared.
        titleBar.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);

        titleBar.addView(this.getDownloadFilterView());
        titleBar.setPadding(0, 0, 0, 0);

        View nowPlayingBar = this.getNowPlayingView();
        // Appended last, so the now-playing bar sits below the list inside the root layout.
        mContentView.addView(nowPlayingBar);

        this.setContentView(mContentView);
    }

    @Override
    protected void onPause()
    {
        // Removes the receiver from both filters added in onResume, pairing each resume with one
        // pause.
        unregisterReceiver(mOnMusicInfoChanged);
        removeTransferCallback();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setHeaderTitle(getResources().getString(R.string.music));

        IntentFilter filter2 = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC");
        // Registers the same receiver object under two separate filters. A single
        // unregisterReceiver in onPause removes both.
        this.registerReceiver(mOnMusicInfoChanged, filter2);

        IntentFilter filter3 = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING");
        this.registerReceiver(mOnMusicInfoChanged, filter3);

        // Registers again on each resume because onPause removed the callback.
        registerTransferCallback();

        refresh();
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter maps the row id to a target activity class. A null class means the row opens
        // nothing.
        Class<?> intentCls = mMusicListAdapter.getIntentClass((int) id);

        if (null != intentCls)
        {
            Intent intent = new Intent(view.getContext(), (Class<?>) intentCls);
            // Passes the current downloaded-only filter on so the opened screen uses the same
            // filter. Request code 0 comes back through onActivityResult.
            intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void setTitle(int titleid)
    {
        // Resolves the resource id and sends it through the CharSequence overload so both paths
        // update the title view.
        setTitle(this.getResources().getString(titleid));
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // mTitleText may be null. The null check lets super.setTitle still run.
        if (null != mTitleText)
        {
            mTitleText.setText(title);
        }

        super.setTitle(title);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs the base preparation first, then lets DialogManager fill in dialog-specific state
        // for this id.
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return DialogManager.createDialog(this, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuManager.createOptionsMenu(this, menu);
        // Expects the menu built by MenuManager to hold an item with id 0, whose icon is set to
        // the music icon.
        menu.findItem(0).setIcon(R.drawable.ic_menu_music);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from screens opened in onItemClickImpl arrive here, after the base class has
        // handled them.
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    /**
     * For example, with the downloaded-only filter on, the empty panel shows the download title
     * and message and hides the how-to steps; with it off, it shows the how-to steps instead.
     * Afterwards the adapter recounts songs and redraws.
     */
    public void refresh()
    {
        if (getDownloadedFilter())
        {
            // Load downloaded-only empty list message
            mEmptyTitleText.setText(Html.fromHtml(getString(R.string.music_list_empty_download_list_title)));
            mEmptyMessageText.setVisibility(View.VISIBLE);
            mEmptyAltLayout.setVisibility(View.GONE);

        } else
        {
            // Load the "how to get music onto your device" instructions
            mEmptyTitleText.setText(Html.fromHtml(getString(R.string.music_list_empty_list_title)));
            mEmptyMessageText.setVisibility(View.GONE);
            mEmptyAltLayout.setVisibility(View.VISIBLE);
        }

        if (null != mMusicListAdapter)
        {
            mMusicListAdapter.refreshSongMetrics();
            mMusicListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public Refreshable.RefreshType refreshType()
    {
        // Marks this screen as one refreshed for music changes.
        return Refreshable.RefreshType.Music;
    }

    @Override
    public ZumoTabActivity.ActivityType getActivityType()
    {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }
}
