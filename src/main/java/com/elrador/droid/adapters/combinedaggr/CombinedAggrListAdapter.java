package com.elrador.droid.adapters.combinedaggr;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.adapters.ServerBackedAdapter;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.file.CombinedAggregateNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This is an implementation of ListAdapter for combined list aggregate objects
 * (which encompass all video file). It utilizes the ListItemViewHolder
 * to simplify view population, and the FlexImageView to automatically fetch thumbnails.
 */
public class CombinedAggrListAdapter extends ServerBackedAdapter {
    private static final String TAG = CombinedAggrListAdapter.class.getSimpleName();
    private ZumoCombinedAggregate mCurrentDir;
    private List<ZumoCombinedAggregate> mCurrentFiles;
    private final ThumbnailManager<ZumoCombinedAggregate> thumbnailRequests;
    private final int[] framedPadding;
    private final SimpleDateFormat mSimpleDateFormat;
    private final Calendar mCalendar;

    private static final String DATE_FORMAT_TEXT = "MMMM dd, yyyy hh:mm a";

    /**
     * This class is used to listen to the outcomes of refresh tasks.
     */
    protected class CombinedAggregateNodeRequestHandler extends
            IZumoServiceCallback.Stub implements Runnable {
        /**
         * The directory this refresh was started for. run() reloads only while it still equals
         * mCurrentDir, so a refresh that finishes after the user has moved to another directory is
         * dropped.
         */
        private final ZumoCombinedAggregate oldCombinedAggregate;
        /**
         * Set by setCurrentDirectory only when it opened the progress dialog, so the completion
         * runnable dismisses only a dialog that this handler caused.
         */
        private boolean mDialogShown;

        public CombinedAggregateNodeRequestHandler(
                ZumoCombinedAggregate oldCombinedAggregate) {
            super();
            this.oldCombinedAggregate = oldCombinedAggregate;
        }

        public boolean getDialogShown() {
            return mDialogShown;
        }

        public void setDialogShown(boolean value) {
            mDialogShown = value;
        }

        @Override
        public void run() {
            // Same monitor as the adapter's synchronized methods, so mCurrentDir cannot change
            // between the equality check and the fetch of the children.
            synchronized (CombinedAggrListAdapter.this) {
                if (oldCombinedAggregate != null
                        && oldCombinedAggregate.equals(mCurrentDir)) {
                    try {
                        final List<ZumoCombinedAggregate> files = getZumoService()
                                .getCombinedAggregateNodes(mCurrentDir);
                        // The list replacement, notifyDataSetChanged and the progress indicators
                        // must run on the UI thread. The runnable takes the adapter lock again
                        // because it runs later, outside the lock held here.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (CombinedAggrListAdapter.this) {
                                    if (oldCombinedAggregate.equals(mCurrentDir)) {
                                        mCurrentFiles = files;
                                        thumbnailRequests.clearAllThumbnailRequests();
                                        CombinedAggrListAdapter.this.notifyDataSetChanged();
                                    }
                                    endProgress();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "Could not refresh children of "
                                + mCurrentDir, e);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (CombinedAggrListAdapter.this) {
                                    endProgress();
                                }
                            }
                        });
                    }
                }
            }
        }

        /** Hides the title-bar spinner and the progress dialog; runs on the UI thread. */
        private void endProgress() {
            getActivity().setProgressBarIndeterminateVisibility(false);
            // Dismiss the progress dialog
            if (getDialogShown()) {
                DialogManager.dismissDialog(getActivity(),
                        DialogManager.DialogType.INDETERMINATE_PROGRESS);
                setDialogShown(false);
            }
        }

        @Override
        public void onTaskWasCancelled() throws RemoteException {
            // Nothing to do
        }

        @Override
        public void onTaskDidFinish(boolean didStartTask) throws RemoteException {
            // Reload only when the service really ran the update. Otherwise nothing has changed.
            if (didStartTask) {
                run();
            }
        }
    }

    public CombinedAggrListAdapter(ZumoListActivity activity) {
        super(activity);
        thumbnailRequests = new ThumbnailManager<ZumoCombinedAggregate>(activity);
        // Order is left, top, right, bottom, matching setPadding. The values are dp scaled to
        // pixels: at density 2.0 they are 10, 33, 16 and 25 (12.3 * 2 = 24.6, which rounds to 25).
        framedPadding = new int[4];
        float scale = activity.getResources().getDisplayMetrics().density;
        framedPadding[0] = Math.round(5.0F * scale);
        framedPadding[1] = Math.round(16.5F * scale);
        framedPadding[2] = Math.round(8.0F * scale);
        framedPadding[3] = Math.round(12.3F * scale);
        // When the real thumbnail arrives it is shown with CENTER_CROP. This replaces the
        // CENTER_INSIDE or FIT_XY that populateItemView sets for the placeholder.
        thumbnailRequests
                .setOnImageLoadedDelegate(thumbnailRequests.new OnImageLoadedDelegate() {
                    @Override
                    public void onImageLoaded(ZumoCombinedAggregate file,
                            FlexImageView<ZumoCombinedAggregate> image,
                            final Uri path) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
        // The formatter and mCalendar are shared state. They are used only through formatTime,
        // which is reached from the synchronized getView.
        mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_TEXT);
        mCalendar = Calendar.getInstance();

        // Set the current directory
        try {
            // Starts at the super root with skipUpdate true, so the constructor never starts an
            // update or shows a dialog. If the call throws, mCurrentDir stays null and getCount
            // returns 0.
            setCurrentDirectory(getZumoService().getCombinedAggregateSuperRoot(), false,
                    true);
        } catch (RemoteException e) {
            Log.e(TAG, "Couldn't set root directory to CombinedAggregateListAdapter", e);
        }
    }

    public synchronized String getCurrentDirectoryName() {
        return mCurrentDir == null ? null : mCurrentDir.getFileName();
    }

    public synchronized ZumoCombinedAggregate getCurrentDirectory() {
        return mCurrentDir;
    }

    /**
     * Sets the current directory, and then fetches any of its children
     * immediately. If the files of the current directory are currently being
     * updated, then this method subscribes the user to hear when the updates
     * are finished, so that it can redisplay when they are; if the files are
     * not being updated but there are none in the database, a new update is
     * started. If showDialog is true, a dialog will be set if the progress dialog will be shown;
     * otherwise, a toast will be shown.
     * 
     * <p>
     * Unless you're doing something special, you should just call this instead
     * of setting the member variable directly.
     * 
     * @param combinedAggregate Combined aggregate to set as the new parent for this adapter.
     */
    public synchronized void setCurrentDirectory(ZumoCombinedAggregate combinedAggregate,
            boolean showDialog, boolean skipUpdate) {
        // A null or non-node argument is ignored, and the current directory stays as it was.
        if (combinedAggregate != null && combinedAggregate.isNode()) {
            try {
                // The cached children are shown at once, and pending thumbnail requests for the
                // old rows are dropped before the list is redrawn.
                mCurrentDir = combinedAggregate;
                mCurrentFiles = getZumoService().getCombinedAggregateNodes(mCurrentDir);
                thumbnailRequests.clearAllThumbnailRequests();
                notifyDataSetChanged();
                String fileName = mCurrentDir.getFileName();
                // A null file name gives an empty title.
                getActivity().setTitle(fileName != null ? fileName : "");

                // The handler captures this directory so a late completion can tell whether the
                // user has moved on.
                CombinedAggregateNodeRequestHandler handler = new CombinedAggregateNodeRequestHandler(
                        mCurrentDir);
                boolean isUpdating = false;

                if (!skipUpdate) {
                    try {
                        // A failed check counts as not updating, so no progress indicator is
                        // shown.
                        isUpdating = getZumoService()
                                .updateCombinedAggregateIfNecessary(combinedAggregate, handler);
                    } catch (Exception e) {
                        Log.w(TAG, "Could not check whether we're updating the given file", e);
                    }
                }

                if (isUpdating) {
                    // Progress is shown only when nothing cached can be listed. If rows exist,
                    // they stay visible while the refresh runs.
                    if (mCurrentFiles.size() == 0) {
                        // Starts the loading animation in the top bar
                        getActivity().setProgressBarIndeterminateVisibility(true);
                        if (showDialog) {
                            /* Display a progress dialog */
                            DialogManager.setMessage(getActivity(),
                                    R.string.dialog_file_list_load_message);
                            DialogManager.showDialog(getActivity(),
                                    DialogManager.DialogType.INDETERMINATE_PROGRESS);
                            if (handler != null) {
                                handler.setDialogShown(true);
                            }
                        } else {
                            /* Display a toast */
                            DialogManager.displayToast(getActivity(),
                                    Toast.LENGTH_SHORT, R.string.dialog_generic_loading);
                        }
                    }
                } else {
                    // Clears any indicator left on from a previous directory.
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not set current directory to " + combinedAggregate, e);
            }
        }
    }

    /**
     * Returns null when there is no current directory or the service call fails.
     */
    public synchronized ZumoCombinedAggregate getParentDirectory() {
        ZumoCombinedAggregate parent = null;
        if (mCurrentDir != null) {
            try {
                parent = getZumoService().getCombinedAggregateNodeParent(mCurrentDir);
            } catch (Exception e) {
                Log.w(TAG, "Could not get parent of file " + mCurrentDir, e);
            }
        }
        return parent;
    }

    @Override
    public synchronized int getCount() {
        // mCurrentFiles is null until a directory has been loaded.
        return mCurrentFiles == null ? 0 : mCurrentFiles.size();
    }

    @Override
    public synchronized ZumoCombinedAggregate getItem(int position) {
        // Positions past the end give null. Unlike getCount, this expects mCurrentFiles to be
        // loaded.
        return position >= mCurrentFiles.size() ? null : mCurrentFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across reloads.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 uses the plain holder and type 1 uses the subtitled holder. getView chooses the
        // holder class from getItemViewType, so recycled views always carry the matching holder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ZumoCombinedAggregate f = mCurrentFiles.get(position);
        // Only nodes with an empty relative path, outside the super root, get the row without a
        // subtitle.
        return (!CombinedAggregateNode.isSuperRoot(mCurrentDir) && f.isNode() && StringUtils.isEmpty(f.getRelativePath()))
                ? 0
                : 1;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        // Returns null for an out-of-range position.
        if (position >= mCurrentFiles.size())
            return null;

        ZumoCombinedAggregate f = mCurrentFiles.get(position);
        ListItemViewHolder<ZumoCombinedAggregate> viewHolder;

        // Create a new view if we're not reusing one; otherwise grab the
        // ListItemViewHolder object
        // for the given view.
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                viewHolder = new ListItemViewHolder<ZumoCombinedAggregate>(getActivity());
            } else {
                viewHolder = new SubtitledListItemViewHolder<ZumoCombinedAggregate>(getActivity());
            }
            // The folder frame is set once, when the row is created. Recycled rows keep it.
            viewHolder.getImageFrame().setImageResource(R.drawable.video_node_folder);
        } else {
            viewHolder = (ListItemViewHolder<ZumoCombinedAggregate>) convertView.getTag();
            // If the recycled row last showed a different file, its pending thumbnail is cancelled
            // so a late image cannot land on the new item.
            if (f == null || !f.equals(viewHolder.getImage().getFile())) {
                thumbnailRequests.cancelRequest(viewHolder.getImage());
            }
        }
        populateItemView(f, position, viewHolder);
        return viewHolder.getView();
    }

    private void populateItemView(ZumoCombinedAggregate f, int position,
            ListItemViewHolder<ZumoCombinedAggregate> viewHolder) {
        // Set the file name
        viewHolder.getMainText().setText(f.getFileName());
        // Rows are recycled, so scale type, colour and padding are reset on every bind.
        viewHolder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        viewHolder.getMainText().setTextColor(
                getActivity().getResources().getColor(R.color.opaque_black));

        // Get server for this video
        LocalServerStatus server = (LocalServerStatus) getServers().get(f.getServerId());

        // Show downloaded icon for downloaded videos if available
        if (f.isFileCached() && f.isUserDownload()) {
            viewHolder.showDownloadedIcon();
        } else {
            viewHolder.hideDownloadedIcon();
        }

        // Set text color if server is unreachable & video is not in cache
        if (server != null && !server.isReachable() && !f.isFileCached()) {
            viewHolder.getMainText().setTextColor(
                    getActivity().getResources().getColor(R.color.medium_gray));
        }

        int defaultId = R.drawable.video_node_file;
        // Clears the frame padding that a recycled node row may still carry.
        viewHolder.getImage().setPadding(0, 0, 0, 0);

        if (f.isNode()) {
            viewHolder.getImage().setPadding(framedPadding[0], framedPadding[1], framedPadding[2],
                    framedPadding[3]);
            viewHolder.getImage().setScaleType(ImageView.ScaleType.FIT_XY);
        }

        viewHolder.getImage().setDefaultImageId(defaultId);

        SubtitledListItemViewHolder<ZumoCombinedAggregate> subViewHolder = null;
        if (viewHolder instanceof SubtitledListItemViewHolder<?>) {
            subViewHolder = (SubtitledListItemViewHolder<ZumoCombinedAggregate>) viewHolder;
        }

        // Requested after the default image id is set, so the placeholder is right until the
        // thumbnail loads.
        thumbnailRequests.requestThumbnail(f, viewHolder.getImage());

        // In the super root the subtitle shows the item's server name, or stays empty when the
        // server is unknown.
        if (CombinedAggregateNode.isSuperRoot(mCurrentDir)) {
            if (subViewHolder != null) {
                if (server != null) {
                    subViewHolder.getSubtitleText().setText(server.getName());
                } else {
                    subViewHolder.getSubtitleText().setText("");
                }
            }
            viewHolder.showArrow();
            viewHolder.showImageFrame();
        } else if (f.isNode()) {
            if (subViewHolder != null) {
                subViewHolder.getSubtitleText().setText(f.getRelativePath());
            }
            viewHolder.showArrow();
            viewHolder.showImageFrame();
        } else {
            if (subViewHolder != null) {
                subViewHolder.getSubtitleText().setText(formatTime(f.getLastModified()));
            }
            viewHolder.hideArrow();
            viewHolder.hideImageFrame();
        }
    }

    /**
     * Not thread-safe, because it mutates the shared mCalendar. It is only called under getView's
     * lock.
     */
    private String formatTime(long time) {
        mCalendar.setTimeInMillis(time);
        return mSimpleDateFormat.format(mCalendar.getTime());
    }

    @Override
    public void finalize() throws Throwable {
        // The null check covers an instance whose construction failed before this field was
        // assigned.
        if (thumbnailRequests != null) {
            thumbnailRequests.stopAllThumbnailRequests();
        }
        super.finalize();
    }
}
