/*
 * Shows the transfer items fetched from the activity's Zumo service, with live progress for each.
 * getView binds a new or recycled SubtitledListItemViewHolder to an item and keeps two maps in
 * step, one from holder to item and one from item to the holders showing it, so updateViewForItem
 * can find every visible row for a transfer. updateViewForItem stores the completed and total
 * values on the matching list entry, builds a progress subtitle and posts to the UI thread a new
 * background clip level and subtitle for each of those rows. reloadData replaces the whole list
 * and posts notifyDataSetChanged. Lookups by item rely on ZumoTransferItem's equals and hashCode.
 */
package com.elrador.droid.adapters;

import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.IconInfo;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.activities.TransferListActivity;
import com.elrador.droid.utils.LocalizedFormatHelper;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.utils.SafeRunnable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TransferListAdapter extends BaseAdapter {
    private static final String TAG = TransferListAdapter.class.getSimpleName();
    
    private TransferListActivity mActivity;
    private List<ZumoTransferItem> mTransferItems;
    /**
     * Maps each transfer to the holders currently showing it. Both maps are read and changed only
     * while synchronized on the adapter.
     */
    private Map<ZumoTransferItem, List<SubtitledListItemViewHolder>> mViewHolderMap; 
    private Map<SubtitledListItemViewHolder, ZumoTransferItem> mTransferItemMap;

    public TransferListAdapter(TransferListActivity transferListActivity) 
    {
        mActivity = transferListActivity;
        mViewHolderMap = new HashMap<ZumoTransferItem, List<SubtitledListItemViewHolder>>();
        mTransferItemMap = new HashMap<SubtitledListItemViewHolder, ZumoTransferItem>();
        // Loads at once. If the service call throws RemoteException, mTransferItems stays null and
        // getCount reports 0.
        reloadData();
    }

    @Override
    public int getCount() {
        return null == mTransferItems ? 0 : mTransferItems.size();
    }

    @Override
    public ZumoTransferItem getItem(int position) {
        // Positions past the end give null, and getView returns null for such a row.
        return position >= mTransferItems.size() ? null : mTransferItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // return a unique ID for each item.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ZumoTransferItem item = getItem(position);
        SubtitledListItemViewHolder holder;
        if (item == null)
        {
            return null;
        }
        if (null == convertView) {
            holder = new SubtitledListItemViewHolder(mActivity);
            // A ClipDrawable clipped horizontally from the left reveals its colour over a share of
            // the row width set by its level, from 0 to 10000. This makes it a progress bar behind
            // the row.
            ClipDrawable bg = new ClipDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.transfer_manager_aqua_blue)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            holder.getView().setBackgroundDrawable(bg);
        }
        else {
            holder = (SubtitledListItemViewHolder) convertView.getTag();
            // The holder is read back from the view's tag, and its level is reset so the previous
            // item's progress does not show.
            holder.getView().getBackground().setLevel(0);
            synchronized (this)
            {
                // Unlinks the holder from its previous item, so progress updates for that item no
                // longer touch this row.
                ZumoTransferItem oldItem = mTransferItemMap.get(holder);
                List<SubtitledListItemViewHolder> viewHolders = mViewHolderMap.get(oldItem);
                if (viewHolders != null)
                {
                    viewHolders.remove(holder);
                }
            }
        }
        synchronized (this)
        {
            mTransferItemMap.put(holder, item);
            List<SubtitledListItemViewHolder> viewHolders = mViewHolderMap.get(item);
            if (viewHolders == null)
            {
                viewHolders = new LinkedList<SubtitledListItemViewHolder>();
                mViewHolderMap.put(item, viewHolders);
            }
            viewHolders.add(holder);
        }
        populateItemView(position, holder);
        return holder.getView();
    }
    
    /**
     * Can be called from any thread. It updates the stored counts, then posts the view changes for
     * every holder of the transfer to the UI thread.
     */
    public void updateViewForItem(ZumoTransferItem transfer, long completed, long total)
    {
        // transfer item in list should have same equals as transfer being passed in
        int pos = mTransferItems == null ? -1 : mTransferItems.indexOf(transfer);
        if (pos != -1)
        {
            ZumoTransferItem item = mTransferItems.get(pos);
            item.setCompleted(completed);
            item.setTotal(total);
        }

        List<SubtitledListItemViewHolder> singleItemViewHolders;
        synchronized (this)
        {
            List<SubtitledListItemViewHolder> current = mViewHolderMap.get(transfer);
            // The holder list is copied under the lock so the loop below is not affected by
            // getView changing the original list.
            singleItemViewHolders = current == null ? null : new LinkedList<SubtitledListItemViewHolder>(current);
        }
        
        if (singleItemViewHolders != null)
        {
            Resources res = mActivity.getResources();
            int complete = 0;
            // A total of 0 leaves the percentage at 0. Example: 300 of 1200 gives 25, computed in
            // long before the cast, which becomes level 2500 and fills a quarter of the row.
            if (total != 0)
            {
                complete = (int)(completed * 100 / total);
            }
            String subtitle;
            // Music groups show raw counts, while other transfers show formatted byte sizes. Both
            // formats also receive the percentage.
            if (transfer.isMusicGroup()) {
                subtitle = String.format(
                        res.getString(R.string.song_progress_completion_total_format),
                        completed, total, complete);
            } else {
                String completedSize = LocalizedFormatHelper.formatSizeInBytes(completed);
                String totalSize = LocalizedFormatHelper.formatSizeInBytes(total);
                subtitle = String.format(
                        res.getString(R.string.file_progress_completion_total_format),
                        completedSize, totalSize, complete);
            }
            for (SubtitledListItemViewHolder holder : singleItemViewHolders)
            {
            	final SubtitledListItemViewHolder viewHolder = holder;
            	final String finalSubtitle = subtitle;
            	// The runnable captures these final copies of the loop variables.
            	final int i = complete;
                mActivity.runOnUiThread(new SafeRunnable()
                {
                    @Override
                    public void safeRun()
                    {
                        viewHolder.getView().getBackground().setLevel(100 * i);
                        viewHolder.getSubtitleText().setText(finalSubtitle);
                    }
                });
            }
        }
    }
    
    /**
     * If the service call fails, the previous list is kept, and the refresh is still posted.
     */
    public void reloadData() {
        try {
            mTransferItems = mActivity.getZumoService().getTransferItems(null, true);
        } catch (RemoteException e) {
            Log.e(TAG, "error loading transfer items from service", e);
        }
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();                
            }
        });
    }
    
    /**
     * The right frame's tag records which extra view it holds. A succeeded transfer removes that
     * view and shows the frame, while a running one adds a single indeterminate spinner and shows
     * the frame. Any other status hides it.
     */
    private void populateItemView(int position, SubtitledListItemViewHolder holder) {
        ZumoTransferItem transfer = getItem(position);
        holder.getImage().setImageResource(getIconForTransfer(transfer));
        holder.getMainText().setText(transfer.getFriendlyName());
        holder.getSubtitleText().setText(getStatusNameForTransfer(transfer));

        if (transfer.getStatus() == TaskStatus.SUCCEEDED) {
            Object tag = holder.getRightFrame().getTag();
            if (tag instanceof View) {
                holder.getRightFrame().removeView((View) tag);
                holder.getRightFrame().setTag(null);
            }
            holder.showRightFrame();
        } else if (transfer.getStatus() == TaskStatus.RUNNING) {
            Object tag = holder.getRightFrame().getTag();
            if (!(tag instanceof ProgressBar)) {
                if (tag instanceof View) {
                    holder.getRightFrame().removeView((View) tag);
                }
                ProgressBar progress = new ProgressBar(mActivity);
                progress.setIndeterminate(true);
                float scale = mActivity.getResources().getDisplayMetrics().density;
                // Converts 32 density-independent pixels to pixels, so a density of 2.0 gives 64.
                int dim = (int)(32 * scale);
                progress.setLayoutParams(new FrameLayout.LayoutParams(dim, dim));
                holder.getRightFrame().addView(progress);
                holder.getRightFrame().setTag(progress);
            }
            holder.showRightFrame();
            // Paints the stored progress at once instead of waiting for the next progress report.
            updateViewForItem(transfer, transfer.getCompleted(), transfer.getTotal());
        } else {
            holder.hideRightFrame();
        }
    }

    /**
     * Returns -1 for null. For music groups the icon is chosen in order: playlist, then album if
     * one is set, then artist, then songs. Other transfers get an icon based on their file.
     */
    public int getIconForTransfer(ZumoTransferItem transfer) {
        if (null == transfer) {
            return -1;
        }

        if (transfer.isMusicGroup()) {
            if (transfer.isPlaylist()) {
                return R.drawable.music_playlists;
            }

            // TODO: how do we want to handle 'various artists' and songs seen from 'genre'?
            if (!StringUtils.isEmpty(transfer.getAlbum())) {
                return R.drawable.music_albums;
            }

            if (!StringUtils.isEmpty(transfer.getArtist())) {
                return R.drawable.music_artists;
            }

            return R.drawable.music_songs;
        }

        return IconInfo.getIconForFile(transfer.getFile());
    }
    
    public String getStatusNameForTransfer(ZumoTransferItem transferItem) {
        return transferItem == null ? null : transferItem.getStatusString();
    }
}
