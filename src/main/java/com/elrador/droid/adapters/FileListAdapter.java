/*
 * Feeds the file list screen with the children of one current directory, fetched page by page from
 * the bound service and optionally narrowed by per-category filter flags. setCurrentDirectory
 * switches the directory and reloads its items. It then asks the service whether a server refresh
 * is needed and, if one is, shows loading feedback and gives a RemoteFileRequestHandler the
 * directory it started for. That handler is called back by the service, reloads the items if that
 * directory is still current, and returns to the UI thread to hide progress or report an error.
 * The shared isUpdating flag keeps the list from reporting empty while a refresh is pending, and
 * row building greys out unreachable or undownloadable files and requests thumbnails only for
 * photos and videos.
 */
package com.elrador.droid.adapters;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.constants.IconInfo;
import com.elrador.droid.activities.FileListActivity;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.ListProgressItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.file.RemoteFile;
import com.elrador.utils.FormatHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Handles the loading of {@link ZumoFile}s into a list view in the {@link FileListActivity} and additional
 * logic for navigating between directories.
 */
public class FileListAdapter extends PagingAdapter<ZumoFile> {

    private static final String TAG = FileListAdapter.class.getSimpleName();
    /**
     * Pattern for the last-modified subtitle: full month name, two-digit day, four-digit year and
     * a 12-hour clock with AM/PM marker.
     */
    private static final String DATE_FORMAT_TEXT = "MMMM dd, yyyy hh:mm a";

    /**
     * Compared by reference in setCurrentDirectory and onTaskDidFinish, so a different object for
     * the same directory counts as a change there.
     */
    private ZumoFile mCurrentDir;
    private ThumbnailManager<ZumoFile> thumbnailRequests;
    private SimpleDateFormat mSimpleDateFormat;
    private Calendar mCalendar;
    /**
     * One flag per FileCategory constant, indexed by its position in values(); all start true, so
     * every category index is sent to the service at first.
     */
    private boolean[] mFilters;
    /**
     * True while a server refresh of the current directory is pending; written in
     * setCurrentDirectory, cleared by the request handler on the UI thread and read by isEmpty.
     */
    private boolean isUpdating;

    public FileListAdapter(ZumoListActivity activity) {
        super(activity);
        this.thumbnailRequests = new ThumbnailManager<ZumoFile>(activity);
        mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_TEXT);
        mCalendar = Calendar.getInstance();
        // Loaded thumbnails are cropped to fill the icon, while populateItemView resets each row
        // to CENTER_INSIDE so plain file icons show whole.
        this.thumbnailRequests.setOnImageLoadedDelegate(this.thumbnailRequests.new OnImageLoadedDelegate() {
            @Override
            public void onImageLoaded(ZumoFile file, FlexImageView<ZumoFile> imageView, Uri path) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });

        mFilters = new boolean[FileCategory.values().length];
        for (int i = 0; i < mFilters.length; i++) {
            mFilters[i] = true;
        }
    }

    /**
     * Gets the name of the current directory
     *
     * @return The name of the current directory
     */
    public synchronized String getCurrentDirectoryName() {
        return this.mCurrentDir == null ? null : this.mCurrentDir.getFileName();
    }

    /**
     * Gets current directory
     *
     * @return The current directory
     */
    public synchronized ZumoFile getCurrentDirectory() {
        return this.mCurrentDir;
    }

    /**
     * Sets the current directory to the one with the given parameters
     *
     * @param showDialog Whether to display a dialog while loading the directory
     */
    public synchronized void setCurrentDirectory(ZumoFile dir, boolean showDialog, boolean skipServerUpdate) {
        // A null or non-directory argument is ignored; any exception in the body is logged and
        // swallowed.
        if (dir != null && dir.isDirectory()) {
            try {
                // Only fire this when changing directories, and not clearing the current directory
                if (this.mCurrentDir != dir) {
                    this.mCurrentDir = dir;

                    // Posted to the UI thread so the empty-list view is refreshed there whatever
                    // thread calls this method.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((FileListActivity) getActivity()).updateEmptyListView();
                        }
                    });
                }

                // Set before reloading, so isEmpty reports non-empty while the folder loads. It is
                // cleared again unless the service call below reports an update in progress.
                this.isUpdating = true;
                this.updateItemList(true);
                // Thumbnail requests queued for the previous listing are dropped once the reload
                // is done.
                this.thumbnailRequests.clearAllThumbnailRequests();

                // Update the title
                String title = this.mCurrentDir.getFileName();
                getActivity().setTitle(title == null ? "" : title);

                // Populate the folder with new files from the server
                RemoteFileRequestHandler callback = new RemoteFileRequestHandler(this.mCurrentDir);
                this.isUpdating = false;
                if (!skipServerUpdate) {
                    try {
                        // Only the service's answer can leave isUpdating true; with
                        // skipServerUpdate or a failed call it stays false and the progress
                        // indicator is hidden below.
                        this.isUpdating = getZumoService().updateFileIfNecessary(dir, callback);
                    } catch (Exception e) {
                        Log.w(TAG, "Could not check whether we're updating the given file", e);
                    }
                }

                if (this.isUpdating) {
                    // Feedback appears only when nothing useful is listed yet: an empty list, or
                    // the super root holding a single item.
                    if ((this.getItemCount() == 0) ||
                        (RemoteFile.isSuperRoot(this.mCurrentDir) && this.getItemCount() == 1)) {
                        getActivity().setProgressBarIndeterminateVisibility(true);
                        // Only show loading feedback if we don't already have any items in the file list:
                        // either a loading dialog or a toast.
                        if (showDialog) {
                            DialogManager.setMessage(getActivity(), R.string.dialog_file_list_load_message);
                            DialogManager.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling the loading dialog steps back to the parent
                                    // directory and loads it with a dialog; with no parent nothing
                                    // else happens.
                                    ZumoFile parent = getParentDirectory();
                                    if (parent != null) {
                                        setCurrentDirectory(getParentDirectory(), true, false);
                                    }
                                }
                            });
                            DialogManager.showDialog(getActivity(), DialogManager.DialogType.INDETERMINATE_PROGRESS);
                            if (callback != null) {
                                // Tells the handler that it owns the dialog and must dismiss it
                                // when the load finishes or fails.
                                callback.setDialogShown(true);
                            }
                        } else {
                            DialogManager.displayToast(getActivity(), 0, R.string.dialog_generic_loading);
                        }
                    }
                } else {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not set current directory to " + dir, e);
            }
        }
    }

    /**
     * Finds the parent of the current directory
     *
     * @return The parent directory
     */
    public synchronized ZumoFile getParentDirectory() {
        ZumoFile parent = null;

        if (this.mCurrentDir != null) {
            try {
                // Any failure from the service is logged and reported as null, the same result as
                // having no current directory.
                parent = getZumoService().getParent(this.mCurrentDir);
            } catch (Exception e) {
                Log.w(TAG, "Could not get parent of file " + this.mCurrentDir, e);
            }
        }

        return parent;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the base class's id-keyed selection map is in effect keyed by
        // position, which is how getDownloadStateForPosition finds its entries.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values getItemViewType returns, so a recycled view is handed back
        // only to a row of the same kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the user-downloads root row without subtitle, 1 an ordinary subtitled row (also
        // used before the item has loaded), 2 the empty-folder placeholder.
        int type = 1;

        if (isListEmpty()) {
            type = 2;
        } else {
            ZumoFile file = getItem(position);
            if (file != null && RemoteFile.isUserDownloadedRoot(file)) {
                type = 0;
            }
        }

        return type;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        // Sometimes the list view calls for get_view when it's actually out of bounds, so we'll simply
        // return a null view
        if (position >= getCount()) {
            return null;
        } else if (isListEmpty()) {
            ListProgressItemViewHolder holder = null;

            // Check if we can recycle the view
            if (convertView != null) {
                // A recycled view reaching this branch has type 2, so its tag is a progress
                // holder.
                holder = (ListProgressItemViewHolder) convertView.getTag();
            } else {
                holder = new ListProgressItemViewHolder(getActivity());
            }

            int title = R.string.empty_folder;
            holder.getText().setText(getActivity().getString(title));
            // The placeholder reuses the progress holder with its spinner hidden, showing only the
            // empty-folder text.
            holder.getProgress().setVisibility(View.GONE);

            return holder.getView();
        } else {
            ZumoFile file = getItem(position);
            ListItemViewHolder<ZumoFile> holder = null;

            if (convertView == null) {
                // An item not loaded yet gets the subtitled layout, matching type 1 from
                // getItemViewType.
                boolean hasSubtitle = file == null ? true : !RemoteFile.isUserDownloadedRoot(file);
                if (hasSubtitle) {
                    holder = new SubtitledListItemViewHolder<ZumoFile>(getActivity());
                } else {
                    holder = new ListItemViewHolder<ZumoFile>(getActivity());
                }
            } else {
                holder = (ListItemViewHolder<ZumoFile>) convertView.getTag();
                ZumoFile image = holder.getImage().getFile();

                // A recycled row tied to another file has its pending thumbnail request cancelled,
                // so a late image cannot land on the wrong row.
                if ((file == null) || !file.equals(image)) {
                    this.thumbnailRequests.cancelRequest(holder.getImage());
                }
            }

            populateItemView(position, holder);

            return holder.getView();
        }
    }

    private void populateItemView(int position, ListItemViewHolder<ZumoFile> itemView) {
        ZumoFile file = getItem(position, itemView);
        if (file == null) {
            // Note that this case happens when we don't yet have an item at the given
            // position so we'll need to just wait for the data to come in.
            itemView.getImage().setImageBitmap(null);
            itemView.getMainText().setText("");
            itemView.hideArrow();
            itemView.hideCheckBox();
            itemView.hideCheckmark();
            itemView.hideDownloadedIcon();
            if (itemView instanceof SubtitledListItemViewHolder) {
                SubtitledListItemViewHolder<ZumoFile> itemViewHolder =
                    (SubtitledListItemViewHolder<ZumoFile>) itemView;
                itemViewHolder.getSubtitleText().setText("");
                itemViewHolder.hideSubtitleRightText();
            }
        } else {
            // Files whose server isn't in the servers map get a null server.
            LocalServerStatus server =
                (LocalServerStatus) getServers().get(file.getServerId());

            itemView.getImage().setImageResource(IconInfo.getIconForFile(file));
            itemView.getMainText().setText(file.getFileName());
            // Text colour and tint are reset first, because a recycled row may have been greyed
            // out for another file.
            itemView.getMainText().setTextColor(getActivity().getResources().getColor(R.color.opaque_black));
            itemView.getImage().setColorFilter(null);

            if (getDownloadSelectionMode()) {
                if (isItemDownloadable(file)) {
                    // The checked state is read by position, which works because getItemId returns
                    // the position.
                    itemView.getCheckBox().setChecked(getDownloadStateForPosition(position));
                    itemView.showCheckBox();
                } else {
                    // In selection mode, files that cannot be downloaded are greyed and their
                    // check box is made invisible.
                    itemView.getMainText()
                            .setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
                    itemView.getImage().setColorFilter(
                        getActivity().getResources().getColor(R.color.disabled_image_tint));
                    itemView.getCheckBox().setVisibility(View.INVISIBLE);
                }
            } else {
                itemView.hideCheckBox();
            }

            // Reset for recycled rows; the thumbnail delegate switches to CENTER_CROP once an
            // image arrives.
            itemView.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Only photos and videos outside the user-downloads root request a thumbnail.
            if (RemoteFile.isUserDownloadedRoot(file) ||
                (file.getCategory() != FileCategory.Photo && file.getCategory() != FileCategory.Video)) {
                itemView.getImage().clearThumbnail();
            } else {
                this.thumbnailRequests.requestThumbnail(file, itemView.getImage());
            }

            SubtitledListItemViewHolder<ZumoFile> itemViewHolder = null;
            if (itemView instanceof SubtitledListItemViewHolder) {
                itemViewHolder = (SubtitledListItemViewHolder<ZumoFile>) itemView;
            }

            // Set the date to the last modified date
            if (itemViewHolder != null) {
                // The date may be replaced below by a connection status when the file's server
                // platform is set.
                itemViewHolder.getSubtitleText().setText(formatTime(file.getLastModified()));
            }

            // Directories get an arrow, files show their size
            if (file.isDirectory()) {
                if (itemViewHolder != null) {
                    itemViewHolder.hideSubtitleRightText();
                }

                itemView.showArrow();
            } else {
                if (itemViewHolder != null) {
                    itemViewHolder.getSubtitleRightText().setText(
                        FormatHelper.formatSizeInBytes(file.getFileSize()));
                    itemViewHolder.showSubtitleRightText();
                }

                itemView.hideArrow();
            }

            // Only files the user downloaded that are also in the local cache get the downloaded
            // icon.
            if (file.isUserDownload() && file.isFileCached()) {
                itemView.showDownloadedIcon();
            } else {
                itemView.hideDownloadedIcon();
            }

            // Gray out the item if the file is unreachable and not cached
            if (server != null) {
                // Cached files stay usable, so only uncached files on an unreachable server are
                // greyed out.
                if (!server.isReachable() && !file.isFileCached()) {
                    itemView.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
                    itemView.getImage().setColorFilter(
                        getActivity().getResources().getColor(R.color.disabled_image_tint));

                    // Show the "connecting" or "offline" tag in the secondary text view
                    if (file.hasSetServerPlatform() && itemViewHolder != null) {
                        // Either status text replaces the date written above.
                        if (server.getFirstDiscovery()) {
                            itemViewHolder.getSubtitleText().setText(
                                getActivity().getResources().getString(R.string.connecting));
                        } else {
                            itemViewHolder.getSubtitleText().setText(
                                getActivity().getResources().getString(R.string.offline));
                        }
                    }
                } else if (file.hasSetServerPlatform() && itemViewHolder != null) {
                    itemViewHolder.getSubtitleText().setText(
                        getActivity().getResources().getString(R.string.online));
                }
            } else if (file.hasSetServerPlatform() && itemViewHolder != null) {
                // Without a known server the date is blanked instead of showing a status.
                itemViewHolder.getSubtitleText().setText("");
            }
        }
    }

    private String formatTime(long milliseconds) {
        // Shares one Calendar and one SimpleDateFormat, neither of which is thread-safe; it is
        // reached from getView, which holds the adapter lock.
        mCalendar.setTimeInMillis(milliseconds);
        return mSimpleDateFormat.format(mCalendar.getTime());
    }

    @Override
    public void finalize() throws Throwable {
        if (this.thumbnailRequests != null) {
            // Stops outstanding thumbnail work when the adapter is garbage collected.
            this.thumbnailRequests.stopAllThumbnailRequests();
        }

        super.finalize();
    }

    @Override
    public boolean isItemDownloadable(int position) {
        // The base class calls this with the row id, which here equals the position; an item not
        // loaded yet counts as not downloadable.
        ZumoFile file = this.getItem(position);
        return file != null && isItemDownloadable(file);
    }

    public boolean isItemDownloadable(ZumoFile file) {
        // Directories and files already in the user's downloads cannot be selected.
        return !file.isDirectory() && !file.isUserDownload();
    }

    public void setFileCategoryFilter(int index, boolean value) {
        // Out-of-range indexes are ignored, and nothing reloads here, so the change applies on the
        // next fetch.
        if (index >= 0 && index < mFilters.length) {
            mFilters[index] = value;
        }
    }

    public boolean[] getFileCategoryFilters() {
        // Returns the live array, so a caller writing to it changes the filter directly.
        return mFilters;
    }

    @Override
    protected List<ZumoFile> getAllItems() throws RemoteException {
        // Filters are applied only when the activity allows them; otherwise the whole directory is
        // listed.
        if (((FileListActivity) getActivity()).isFilterAllowed()) {
            // Collects the indexes of enabled categories: with four categories flagged true,
            // false, true, true the service receives 0, 2, 3, and with every flag off it receives
            // an empty array.
            List<Integer> filterList = new ArrayList<Integer>();
            for (int i = 0; i < mFilters.length; i++) {
                if (mFilters[i]) {
                    filterList.add(i);
                }
            }
            int[] filters = new int[filterList.size()];
            for (int i = 0; i < filterList.size(); i++) {
                filters[i] = filterList.get(i);
            }
            return getZumoService().pagedListWithTypes(this.mCurrentDir, filters, -1,
                                                       -1);
        }

        return getZumoService().list(this.mCurrentDir);
    }

    @Override
    protected List<ZumoFile> getItemPage(int pageSize, int offset) throws RemoteException {
        // Same filter conversion as getAllItems, here limited by page size and offset.
        if (((FileListActivity) getActivity()).isFilterAllowed()) {
            List<Integer> filterList = new ArrayList<Integer>();
            for (int i = 0; i < mFilters.length; i++) {
                if (mFilters[i]) {
                    filterList.add(i);
                }
            }
            int[] filters = new int[filterList.size()];
            for (int i = 0; i < filterList.size(); i++) {
                filters[i] = filterList.get(i);
            }
            return getZumoService().pagedListWithTypes(this.mCurrentDir, filters,
                                                       pageSize, offset);
        }

        return getZumoService().pagedList(this.mCurrentDir, pageSize, offset);
    }

    @Override
    protected int getTotalItemCount() throws RemoteException {
        if (((FileListActivity) getActivity()).isFilterAllowed()) {
            List<Integer> filterList = new ArrayList<Integer>();
            for (int i = 0; i < mFilters.length; i++) {
                if (mFilters[i]) {
                    filterList.add(i);
                }
            }
            int[] filters = new int[filterList.size()];
            for (int i = 0; i < filterList.size(); i++) {
                filters[i] = filterList.get(i);
            }
            // The service returns a long count, which is narrowed to int.
            return (int) getZumoService().getChildCountWithTypes(this.mCurrentDir, filters);
        }

        return (int) getZumoService().getChildCount(this.mCurrentDir);
    }

    @Override
    public boolean isEmpty() {
        // While a refresh is pending the list never reports empty, except at the user-downloads
        // root.
        return this.isUpdating && !RemoteFile.isUserDownloadedRoot(this.mCurrentDir) ? false : super.isEmpty();
    }

    @Override
    protected boolean shouldShowEmptyRow() {
        if (this.isUpdating ||
            RemoteFile.isRoot(this.mCurrentDir) ||
            !RemoteFile.isUserDownloadedRoot(this.mCurrentDir)) {
            return false;
        }

        return false;
    }

    /**
     * This class will handle the response from loading the file
     */
    protected class RemoteFileRequestHandler extends IZumoServiceCallback.Stub implements Runnable {

        /**
         * The directory that was current when the request started; used to ignore results for a
         * directory the user has since left.
         */
        private ZumoFile oldFile;
        private boolean mDialogShown;
        /**
         * Set by onTaskWasCancelled before it reports failure, so the error alert is skipped.
         */
        private boolean mWasCancelled;

        public RemoteFileRequestHandler(ZumoFile oldFile) {
            super();
            this.oldFile = oldFile;
        }

        public boolean getDialogShown() {
            return this.mDialogShown;
        }

        public void setDialogShown(boolean value) {
            this.mDialogShown = value;
        }

        @Override
        public void onTaskDidFinish(boolean success) {
            // This is a reference check, so a late callback can't clear the loading flag of a
            // newer directory. The flag is cleared on the UI thread under the adapter lock, after
            // any update check in progress there has stored its result.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (FileListAdapter.this) {
                        if (oldFile == mCurrentDir) {
                            isUpdating = false;
                        }
                    }
                }
            });
            // On success the reload runs directly on the calling thread; run takes the adapter
            // lock itself.
            if (success) {
                this.run();
            } else {
                // Switch back onto the UI thread to do this
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().setProgressBarIndeterminateVisibility(false);

                        // Hide the progress dialog whether or not the parent
                        // directory has completely loaded
                        if (getDialogShown()) {
                            try {
                                DialogManager.dismissDialog(getActivity(), DialogManager.DialogType.INDETERMINATE_PROGRESS);
                            } catch (IllegalArgumentException ex) {
                                // The dialog may already be gone.
                            }
                            setDialogShown(false);
                        }

                        // Only show an error for the directory still being shown, and not if we've cancelled the task.
                        if (!mWasCancelled
                            && (oldFile == mCurrentDir)
                            && (getItemCount() == 0)) {
                            DialogManager.setTitle(getActivity(),
                                                   R.string.dialog_error_resource_error_title);
                            DialogManager.setMessage(getActivity(),
                                                     R.string.dialog_error_resource_error_message,
                                                     oldFile.getFileName());
                            DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
                        }
                    }
                });
            }
        }

        @Override
        public void onTaskWasCancelled() {
            mWasCancelled = true;
            this.onTaskDidFinish(false);
        }

        @Override
        public void run() {
            synchronized (FileListAdapter.this) {
                // Reloads only if the directory is still current, compared with equals here; a
                // file id of 0 passes whatever directory is current.
                if (this.oldFile != null &&
                    (this.oldFile.getFileId() == 0 || this.oldFile.equals(mCurrentDir))) {
                    try {
                        // Simply update the file lists (which will update the current dirs).
                        updateItemList();
                        // Drops thumbnail requests queued against the previous listing.
                        thumbnailRequests.clearAllThumbnailRequests();

                        // Switch back onto the UI thread as well to finish a few things
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (FileListAdapter.this) {
                                    // Always disable this
                                    getActivity().setProgressBarIndeterminateVisibility(false);

                                    // Hide the progress dialog whether or not the parent
                                    // directory has completely loaded
                                    if (getDialogShown()) {
                                        // Dismissed only if setCurrentDirectory showed it, and the
                                        // flag is then cleared so a later finish does not dismiss
                                        // again.
                                        DialogManager.dismissDialog(getActivity(),
                                                                    DialogManager.DialogType.INDETERMINATE_PROGRESS);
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
        }
    }
}
