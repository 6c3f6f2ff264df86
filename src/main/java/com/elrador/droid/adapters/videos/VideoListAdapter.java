package com.elrador.droid.adapters.videos;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.IconInfo;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.videos.VideoListActivity;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.utils.LocalizedFormatHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Custom ListView adapter for video nodes
 */
public class VideoListAdapter extends PagingAdapter<ZumoVideo> {
    private static final String TAG = VideoListAdapter.class.getSimpleName();
    private final ThumbnailManager<ZumoVideo> thumbnailRequests;
    private final int[] framedPadding = new int[4];
    private ZumoVideo mCurrentDir;
    private boolean isUpdating;

    private static final String DATE_FORMAT_TEXT = "MMMM dd, yyyy hh:mm a";

    private final SimpleDateFormat mSimpleDateFormat;
    private final Calendar mCalendar;

    /**
     * Constructs a new video adapter
     *
     * @param activity Activity to adapt views for
     *
     * @see PagingAdapter#PagingAdapter(ZumoListActivity)
     */
    public VideoListAdapter(ZumoListActivity activity) {
        super(activity);
        thumbnailRequests = new ThumbnailManager<ZumoVideo>(activity);

        float density = activity.getResources().getDisplayMetrics().density;

        // Padding for framed folder images, converted from dp to pixels in setPadding order: left,
        // top, right, bottom. At density 2.0 this gives 10, 33, 16 and 25 (24.6 rounded).
        framedPadding[0] = Math.round(5.0f * density);
        framedPadding[1] = Math.round(16.5f * density);
        framedPadding[2] = Math.round(8.0f * density);
        framedPadding[3] = Math.round(12.3f * density);

        // Placeholder icons are bound with CENTER_INSIDE; once a real thumbnail arrives it is
        // cropped to fill the image.
        thumbnailRequests.setOnImageLoadedDelegate(thumbnailRequests.new OnImageLoadedDelegate() {
            public void onImageLoaded(ZumoVideo f, FlexImageView<ZumoVideo> v, Uri u) {
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });

        // Shared and mutated by formatTime; neither object is thread-safe, so they are only used
        // from getView, which holds the adapter lock.
        mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_TEXT);
        mCalendar = Calendar.getInstance();

        try{
            // If the service call fails, mCurrentDir stays null and the adapter shows no
            // directory.
            setCurrentDirectory(getZumoService().getVideoSuperRoot(), true, false);
        } catch(RemoteException e){
            Log.e(TAG, "Couldn't set root directory to VideoListAdapter", e);
        }

    }

    public synchronized String getCurrentDirectoryName() {
        return mCurrentDir == null ? null : mCurrentDir.getFileName();
    }

    public synchronized ZumoVideo getCurrentDirectory() {
        return mCurrentDir;
    }

    public synchronized void setCurrentDirectory(final ZumoVideo file, final boolean showDialog, boolean skipUpdateCheck) {
        // Null or a file, not a node, is ignored and the current directory is left unchanged.
        if (file == null || !file.isNode()) return;

        try {
            VideoNodeRequestHandler handler;

            if (mCurrentDir != file) {
                mCurrentDir = file;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ((VideoListActivity) getActivity()).updateEmptyListView();
                    }
                });
            }

            mCurrentDir = file;
            // Set before the list reloads so isEmpty and shouldShowEmptyRow do not report an empty
            // directory while it loads. It is cleared again unless the update check below reports
            // an update in progress.
            isUpdating = true;
            updateItemList(true);
            // Pending thumbnail requests belong to rows of the previous listing.
            thumbnailRequests.clearAllThumbnailRequests();
            notifyDataSetChanged();

            String fileName = mCurrentDir.getFileName();
            getActivity().setTitle(fileName == null ? "" : fileName);

            // The handler captures the directory being opened, so its callbacks can tell whether
            // the user has since moved elsewhere.
            handler = new VideoNodeRequestHandler(mCurrentDir);
            isUpdating = false;

            if (!skipUpdateCheck) {
                try {
                    isUpdating = getZumoService().updateVideoIfNecessary(file, handler);
                } catch (Exception e) {
                    Log.w(TAG, "Could not check whether we're updating the given file", e);
                }
            }

            if (isUpdating) {
                // The progress bar, dialog or toast appear only when there is nothing to show yet;
                // with items present the refresh runs without them.
                if (getItemCount() == 0) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    if (showDialog) {
                        DialogManager.setMessage(getActivity(), R.string.dialog_file_list_load_message);
                        DialogManager.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the load dialog goes up one level; at the top, where
                                // there is no parent, the adapter stays where it is.
                                ZumoVideo parent = getParentDirectory();
                                if (parent != null) setCurrentDirectory(getParentDirectory(), true, false);
                            }
                        });
                        DialogManager.showDialog(getActivity(), DialogManager.DialogType.INDETERMINATE_PROGRESS);

                        if (handler != null) handler.setDialogShown(true);
                    } else {
                        DialogManager.displayToast(getActivity(), 0,
                                R.string.dialog_generic_loading);
                    }
                }
            } else {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not set current directory to " + file, e);
        }

    }

    public synchronized ZumoVideo getParentDirectory() {
        ZumoVideo d = null;
        if (mCurrentDir == null) return null;

        try {
            d = getZumoService().getVideoNodeParent(mCurrentDir);
        } catch (Exception e) {
            Log.w(TAG, "Could not get parent of file " + mCurrentDir, e);
        }

        return d;
    }

    /**
     * Returns the ID of the item at the given position, which is the position itself.
     *
     * @param position Position of the item whose ID is to be returned
     * @return The ID of the item at the given position
     */
    public long getItemId(int position) {
        // IDs are positions, so they are not stable across reloads or directory changes.
        return position;
    }

    /**
     * Returns the number of types of Views that {@link #getItemViewType(int)} can return.
     *
     * @return The number of types of Views that {@link #getItemViewType(int)} can return({@code 2})
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Gets the view type for the given position in the list: {@code 0} for the simple view,
     * {@code 1} for the subtitled view.
     *
     * @param position Index of the item, of which view type is to be returned
     * @return Type of the item
     */
    public int getItemViewType(int position) {
        // An item that is not available yet falls back to the subtitled type.
        ZumoVideo ref = getItem(position);
        int result = 1;

        if (ref != null) {
            // At the super root only the user-downloaded root uses the simple view; elsewhere,
            // nodes with no relative path do.
            if (VideoNode.isSuperRoot(mCurrentDir)){ // SUPER ROOT (detailed view with "user downloads")
                result = RemoteFile.isUserDownloadedRoot(ref) ? 0 : 1;
            } else {
                if (ref.isNode() && StringUtils.isEmpty(ref.getRelativePath())) { // simple view
                    result = 0;
                } else {
                    result = 1;
                }
            }

        }

        return result;

    }

    public synchronized View getView(int position, View view, ViewGroup parent) {
        // no view for positions beyond the item count
        if (position >= getCount()) return null;

        ZumoVideo node = getItem(position);
        ListItemViewHolder<ZumoVideo> holder;

        if (view == null) {
            // The holder class must match getItemViewType, because the list hands back recycled
            // views only for the same type.
            if (getItemViewType(position) == 0) {
                holder = new ListItemViewHolder<ZumoVideo>(getActivity());
            } else {
                holder = new SubtitledListItemViewHolder<ZumoVideo>(getActivity());
            }
            // The folder frame image is set only when a holder is first created.
            holder.getImageFrame().setImageResource(R.drawable.video_node_folder);
        } else {
            holder = (ListItemViewHolder<ZumoVideo>) view.getTag();
            // A recycled row that now shows a different item drops its pending thumbnail request,
            // so the old image cannot land in it.
            if (node == null || !node.equals(holder.getImage().getFile())) {
                thumbnailRequests.cancelRequest(holder.getImage());
            }
        }

        populateItemView(position, holder);

        return holder.getView();
    }

    /**
     * Fills out the view of the item based on the position in the adapter.
     *
     * @param position Index of the item, of which view is to be returned
     * @param holder   View holder for the previously-inflated view
     */
    private void populateItemView(int position, ListItemViewHolder<ZumoVideo> holder) {
        ZumoVideo node = getItem(position, holder);

        // An item that is not available yet gets a blank row with every indicator hidden, so a
        // recycled view keeps nothing from its previous item.
        if (node == null) {
            holder.getImage().setImageBitmap(null);
            holder.getMainText().setText("");
            holder.hideArrow();
            holder.hideCheckBox();
            holder.hideCheckmark();
            holder.hideDownloadedIcon();
            if (holder instanceof SubtitledListItemViewHolder) {
                SubtitledListItemViewHolder<ZumoVideo> view = (SubtitledListItemViewHolder<ZumoVideo>) holder;
                view.getSubtitleText().setText("");
                view.hideSubtitleRightText();
            }
            return;
        }

        holder.getMainText().setText(node.getFileName());

        // Scale, text colour and filters are reset on every bind, because a recycled row may still
        // be greyed out from an earlier item.
        holder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        holder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.opaque_black));
        holder.getImage().setColorFilter(null);
        holder.getImageFrame().setColorFilter(null);

        LocalServerStatus server = (LocalServerStatus) getServers().get(node.getServerId());

        if (getDownloadSelectionMode()) {
            if (isItemDownloadable(node)) {
                holder.getCheckBox().setChecked(getDownloadStateForPosition(position));
                holder.showCheckBox();
            } else {
                // INVISIBLE rather than hidden, so the row keeps the checkbox's space and stays
                // aligned with its selectable neighbours.
                holder.getCheckBox().setVisibility(View.INVISIBLE);
                holder.getMainText()
                        .setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
                holder.getImage()
                        .setColorFilter(getActivity().getResources().getColor(R.color.disabled_image_tint));
                holder.getImageFrame().setColorFilter(
                        getActivity().getResources().getColor(R.color.disabled_image_tint));
            }
        } else {
            // Not in selection mode: hide the checkbox
            holder.hideCheckBox();
        }

        if (node.isFileCached() && node.isUserDownload()) {
            holder.showDownloadedIcon();
        } else {
            holder.hideDownloadedIcon();
        }

        // grey out items on unreachable servers that aren't cached locally
        if (server != null && !server.isReachable() && !node.isFileCached()) {
            holder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
            holder.getImage()
                    .setColorFilter(getActivity().getResources().getColor(R.color.disabled_image_tint));
            holder.getImageFrame().setColorFilter(
                    getActivity().getResources().getColor(R.color.disabled_image_tint));
        }

        // grey out DRM-protected files
        if (!node.isNode() && node.isDrmProtected()) {
            holder.getMainText()
                    .setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
            holder.getImage()
                    .setColorFilter(getActivity().getResources().getColor(R.color.disabled_image_tint));
            holder.getImageFrame().setColorFilter(
                    getActivity().getResources().getColor(R.color.disabled_image_tint));
        }

        int defaultIconId = R.drawable.video_node_file;
        // Only ordinary folders get the framed padding and a FIT_XY image; everything else is
        // drawn unpadded.
        holder.getImage().setPadding(0, 0, 0, 0);

        if (node.isNode()) {
            if (RemoteFile.isUserDownloadedRoot(node)) {
                defaultIconId = IconInfo.DOWNLOADED.getCachedIcon();
            } else {
                holder.getImage().setPadding(framedPadding[0], framedPadding[1], framedPadding[2],
                                             framedPadding[3]);
                holder.getImage().setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        holder.getImage().setDefaultImageId(defaultIconId);

        SubtitledListItemViewHolder<ZumoVideo> subholder = null;
        if (holder instanceof SubtitledListItemViewHolder) {
            subholder = (SubtitledListItemViewHolder<ZumoVideo>) holder;
        }

        LocalServerStatus status = (LocalServerStatus) getServers().get(node.getServerId());
        // A thumbnail is requested only when it can be served, from the local cache or a reachable
        // server; otherwise it is cleared so a recycled row shows no stale image.
        boolean canRequestThumbnail = node.isFileCached() ||
                (status != null && status.isReachable());

        if (!RemoteFile.isUserDownloadedRoot(node) && canRequestThumbnail) {
            thumbnailRequests.requestThumbnail(node, holder.getImage());
        } else {
            holder.getImage().clearThumbnail();
        }

        // At the super root every entry is labelled with its server name, whether or not it is a
        // node.
        if (VideoNode.isSuperRoot(mCurrentDir)) { // The mother of all roots

            if (subholder != null) {
                if (server != null) {
                    subholder.getSubtitleText().setText(server.getName());
                } else {
                    subholder.getSubtitleText().setText("");
                }
                subholder.hideSubtitleRightText();
            }

            holder.showArrow();

            // no separate image for the offline-synced folder
            if (RemoteFile.isUserDownloadedRoot(node)) {
                holder.hideImageFrame();
            } else {
                holder.showImageFrame();
            }
        }
        else if (node.isNode()) { // standard *folder* holder
            if (subholder != null) {
                subholder.getSubtitleText().setText(node.getRelativePath());
                subholder.hideSubtitleRightText();
            }

            holder.showArrow();
            holder.showImageFrame();
        }
        else { // standard *file* holder
            if (subholder != null) {
                subholder.getSubtitleText().setText(formatTime(node.getLastModified()));
                subholder.showSubtitleRightText();
                subholder.getSubtitleRightText().setText(LocalizedFormatHelper.timeStringSeconds(getActivity(),
                        (long)node.getLength()));
            }
            holder.hideArrow();
            holder.hideImageFrame();
        }

    }

    private String formatTime( long time )
    {
        // Mutates the shared calendar; callers must hold the adapter lock, as getView does.
        mCalendar.setTimeInMillis(time);
        return mSimpleDateFormat.format( mCalendar.getTime() );
    }

    /**
     * Overridden here to make sure ThumbnailManager stops all thumbnail requests when the adapter is being disposed of
     *
     * @throws Throwable
     */
    public void finalize() throws Throwable {
        // finalize can run even when construction failed before thumbnailRequests was assigned.
        if (null != thumbnailRequests) {
            thumbnailRequests.stopAllThumbnailRequests();
        }
        super.finalize();
    }

    /**
     * Checks if the item can be downloaded when synchronizing
     *
     * @param position Index of the item, whose download flag is to be checked
     * @return {@code true} if the item can be downloaded
     */
    public boolean isItemDownloadable(int position) {
        return isItemDownloadable(getItem(position));
    }

    /**
     * Determines whether the given node is downloadable (is a file and not a user download)
     *
     * @param node Node to check
     * @return {@code true} if the node can be downloaded
     */
    public boolean isItemDownloadable(ZumoVideo node) {
        // Folders and user downloads are excluded; null is never downloadable.
        return node != null && !node.isNode() && !node.isUserDownload();
    }

    /**
     * Fetches all files in the current directory from the background service
     * @see PagingAdapter#getAllItems()
     */
    @Override
    protected List<ZumoVideo> getAllItems() throws RemoteException {
        return getZumoService().getVideoNodes(mCurrentDir);
    }

    /**
     * Fetches a page of items from the background service
     * @param pageSize Number of items to fetch
     * @param offset Offset from the start of the list to begin the page
     * @see PagingAdapter#getItemPage(int, int)
     */
    @Override
    protected List<ZumoVideo> getItemPage(int pageSize, int offset) throws RemoteException {
        return getZumoService().getPagedVideoNodes(mCurrentDir, pageSize, offset);
    }

    /**
     * Gets the total number of items in the current directory
     * @see PagingAdapter#getTotalItemCount()
     */
    @Override
    protected int getTotalItemCount() throws RemoteException {
        // The service count is narrowed to int, so a count above Integer.MAX_VALUE would not come
        // through intact.
        return (int) getZumoService().getVideoNodeChildCount(mCurrentDir);
    }

    /**
     * @return False while updating (outside the user downloads root), true on the super root level
     *         with a single item, otherwise the default
     * @see PagingAdapter#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // While loading, the list is never empty except inside the user-downloaded root. A super
        // root holding a single entry counts as empty.
        if (isUpdating && !RemoteFile.isUserDownloadedRoot(mCurrentDir)) {
            return false;
        } else if (RemoteFile.isSuperRoot(mCurrentDir) && getItemCount() == 1) {
            return true;
        } else {
            return super.isEmpty();
        }
    }

    /**
     * @return Whether to display the "No Files" row at the end of the list
     * @see PagingAdapter#shouldShowEmptyRow()
     */
    @Override
    protected boolean shouldShowEmptyRow() {
        // The "No Files" row is suppressed while loading and at the super root and user-downloaded
        // root.
        return !isUpdating && !VideoNode.isSuperRoot(mCurrentDir) && !RemoteFile.isUserDownloadedRoot(mCurrentDir);
    }

    /**
     * Utility class used to handle request to load when changing directories
     */
    protected class VideoNodeRequestHandler extends IZumoServiceCallback.Stub implements Runnable {
        /**
         * The directory this request was issued for.
         */
        private final ZumoVideo oldVideo;
        private boolean mDialogShown;
        private boolean mWasCancelled;

        public VideoNodeRequestHandler(ZumoVideo oldVideo) {
            this.oldVideo = oldVideo;
        }

        public boolean getDialogShown() {
            return mDialogShown;
        }

        public void setDialogShown(boolean dialogShown) {
            mDialogShown = dialogShown;
        }

        public void run() {
            // Holds the adapter lock, the same one setCurrentDirectory and getView take, so the
            // directory check and the list refresh cannot interleave with a directory change.
            synchronized (VideoListAdapter.this) {
                // Results for a directory the user has already left are dropped; the newer request
                // refreshes its own list.
                if (oldVideo == null || !oldVideo.equals(mCurrentDir)) {
                    return;
                }
                try {
                    VideoListAdapter.this.updateItemList();
                    thumbnailRequests.clearAllThumbnailRequests();

                    // On the UI thread, hide indeterminate progress bar
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The same lock guards the dialog flag on the UI thread.
                            synchronized (VideoListAdapter.this) {
                                getActivity().setProgressBarIndeterminateVisibility(false);
                                if (getDialogShown()) {
                                    DialogManager.dismissDialog(getActivity(), DialogManager.DialogType.INDETERMINATE_PROGRESS);
                                    setDialogShown(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Could not refresh children of " + mCurrentDir, e);
                }
            }
        }

        public void onTaskDidFinish(boolean wasSuccessful) throws RemoteException {
            // Only the request for the directory still shown may clear the flag; a stale callback
            // leaves the newer directory's state alone.
            // The flag is cleared on the UI thread under the adapter lock, after any update check
            // in progress there has stored its result.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (VideoListAdapter.this) {
                        if (oldVideo == mCurrentDir) {
                            isUpdating = false;
                        }
                    }
                }
            });

            if (wasSuccessful) {
                // Success reuses run(), which repeats the directory check under the adapter lock.
                run();
            } else {
                // On the UI thread, hide indeterminate progress bar
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        if (getDialogShown()) {
                            // The dialog may already be gone, in which case dismissing it throws
                            // IllegalArgumentException; the flag is reset either way.
                            try {
                                DialogManager.dismissDialog(getActivity(), DialogManager.DialogType.INDETERMINATE_PROGRESS);
                            } catch (IllegalArgumentException e) {
                                // ignored
                            }
                            setDialogShown(false);
                        }

                        // The error alert needs three things: the task was not cancelled, the user
                        // is still in this directory, and no items are available to show.
                        if (!mWasCancelled && oldVideo == mCurrentDir && getItemCount() == 0) {
                            DialogManager.setTitle(getActivity(), R.string.dialog_error_resource_error_title);
                            DialogManager.setMessage(getActivity(), R.string.dialog_error_resource_error_message,
                                                     oldVideo.getFileName());
                            DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
                        }
                    }
                });
            }
        }

        public void onTaskWasCancelled() throws RemoteException {
            // The flag makes the shared failure path skip the error alert, so a cancel still hides
            // the progress bar and dialog without reporting an error.
            mWasCancelled = true;
            onTaskDidFinish(false);
        }
    }

}
