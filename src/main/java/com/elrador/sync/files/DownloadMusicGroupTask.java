/*
 * Downloads every song of one music group (an artist, album or playlist) as a user download, one
 * song at a time, and reports progress. execute pages through the group's songs. For each song,
 * downloadSong makes sure a local file record exists, running a metadata task when it is missing,
 * marks the song's stream cache entry as a user download, and runs a download task for it.
 * canStart and the queued status text both check whether the group's server is online. Two tasks
 * are equal when they hold equal groups.
 */
package com.elrador.sync.files;

import android.content.res.Resources;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.constants.TaskStatus;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.R;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.transfers.MusicGroupDownload;

import java.util.Iterator;
import java.util.List;

/**
 * This represents a {@link TransferSyncTask} download of all songs for a {@link MusicGroupDownload}.
 * 
 */
public class DownloadMusicGroupTask extends TransferSyncTask {

    private static final String TAG = DownloadMusicGroupTask.class.getSimpleName();
    /**
     * Songs requested per page in execute; the running count doubles as the page offset.
     */
    private static final int PAGE_SIZE = 1000;

    private MusicGroupDownload musicGroup;
    /**
     * total is read from the group before downloading begins, and completed counts songs handled
     * so far, failed ones included; both are exposed through getCompleted and getTotal.
     */
    private int total;
    private int completed;
    /**
     * Copied onto each song's cache entry just before its download starts, so it must be set
     * before execute to take effect.
     */
    private boolean useAltExternalStorage;

    public DownloadMusicGroupTask(MusicGroupDownload musicGroup) {
        super();
        this.musicGroup = musicGroup;
    }

    public boolean shouldUseAltExternalStorage() {
        return useAltExternalStorage;
    }

    public void setUseAltExternalStorage(boolean useAltExternalStorage) {
        this.useAltExternalStorage = useAltExternalStorage;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.LOW;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.sync.SyncTask#canStart()
     */
    @Override
    public boolean canStart() {
        ZumoManager manager = ZumoManager.getInstance();
        
        // Artist or album groups may span servers, so the task may start if any of the first 100
        // songs is on an online server; this path returns without consulting the base class check.
        if (musicGroup.isArtistOrAlbum()) {
            List<SongInfo> songs = musicGroup.getSongPage(100, 0);

            for (SongInfo song : songs) {
                if (manager.isServerOnline(song.getServerId())) {
                    return true;
                }
            }

            return false;
        } else {
            // A playlist has one server; only when that server is online does the base class
            // decide, and a missing playlist blocks the start.
            Playlist playlist = musicGroup.getPlaylist();
            if (playlist != null && ZumoManager.getInstance().isServerOnline(playlist.getServerId())) {
                return super.canStart();
            }

            return false;
        }
    }

    @Override
    public String getStatusString() {
        String statusString = null;

        // WAITING
        if (getStatus() == TaskStatus.QUEUED) {
            ZumoManager manager = ZumoManager.getInstance();
            String serverId = null;

            // check if the first song is from an offline server
            if (musicGroup.isArtistOrAlbum()) {
                List<SongInfo> songs = musicGroup.getSongPage(100, 0);
                Iterator<SongInfo> iterator = songs.iterator();
                if (iterator.hasNext()) {
                    SongInfo song = iterator.next();
                    serverId = song.getServerId();
                    if (manager.isServerOnline(serverId)) {
                        // we have a song on an online server, it's waiting for something else
                        return super.getStatusString();
                    }
                }
            } else {
                Playlist playlist = musicGroup.getPlaylist();
                // serverId is set only when the playlist's server is offline, so an online or
                // missing playlist falls through to the base text.
                if (playlist != null && !manager.isServerOnline(playlist.getServerId())) {
                    serverId = playlist.getServerId();
                }
            }

            // waiting because the server is offline
            if (serverId != null) {
                ZumoServer server = manager.getServerById(serverId);
                Resources res = ZumoDroid.getInstance().getResources();
                // If the server record or the resources are unavailable, the base status text is
                // shown instead of the offline message.
                if (server != null && res != null) {
                    return res.getString(R.string.queue_server_offline_format,
                            server.getServerInfo().getServerName());
                }
            }
        }

        // if we have nothing special to show, let the old status string show
        if (statusString == null) {
            statusString = super.getStatusString();
        }

        return statusString;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.sync.SyncTask#execute()
     */
    @Override
    public boolean execute() throws Exception {
        // Reset so that a rerun starts again from the first page.
        completed = 0;

        boolean isComplete = true;

        total = musicGroup.getTotalSongs();
        notifyWillBegin();
        while (true) {
            // completed is the offset, so with 1000 songs per page the second request starts at
            // 1000; a null or empty page ends the run.
            List<SongInfo> songs = musicGroup.getSongPage(PAGE_SIZE, completed);
            if (songs == null || songs.isEmpty()) {
                break;
            }

            for (SongInfo song : songs) {
                // Checked before each song, so cancellation takes effect between songs and ends
                // the run with RequestCancelled.
                if (isCancelled()) {
                    throw new RequestCancelled();
                }

                if (downloadSong(song)) {
                    completed++;
                    notifyProgress(completed, total);
                } else {
                    // A failed song still advances completed so the paging offset stays aligned,
                    // but no progress is reported and the run returns false at the end.
                    isComplete = false;
                    completed++;
                }
            }
        }

        return isComplete;
    }

    private boolean downloadSong(SongInfo song) throws RemoteServerException {
        // skip drm protected songs
        if (song.isDrmProtected()) {
            return true;
        }

        // fetch the metadata if the file is not known yet
        boolean believeSynced = true;
        RemoteFile file = RemoteFile.getByFile(song);
        if (file == null) {
            // SELF fetches only this song's own metadata, including any ancestor folders not yet
            // stored, and no directory children.
            FileMetadataSyncTask metadataTask = new FileMetadataSyncTask(song, FileMetadataSyncTask.Type.SELF);
            try {
                believeSynced = metadataTask.execute();
            } catch (Exception e) {
                Log.e(TAG, String.format("Could not download %s, metadata sync failed", song));
                return false;
            }

            // update file
            if (believeSynced) {
                file = RemoteFile.getByFile(song);
            }
            if (file == null) {
                Log.e(TAG, String.format("File is still null after metadata sync, could not download %s", song));
                return false;
            }
        }
        
        // The user-download flag and the storage choice are saved on the cache entry before the
        // transfer, so they stay stored even if the download then fails.
        CachedFile cachedFile = CachedFile.getForFileAndType(file, ResourceType.STREAM);
        cachedFile.setUserDownload(true);
        cachedFile.setUseAltExternalStorage(this.shouldUseAltExternalStorage());
        cachedFile.save();

        DownloadSyncTask subTask = new DownloadSyncTask(cachedFile, this);
        try {
            // Any exception from the transfer is logged at debug level and counted as a failed
            // song, rather than ending the whole group.
            return subTask.execute();
        } catch (Exception e) {
            Log.d(TAG, "Failed to download song: " + song);
        }
        
        return false;
    }

    /**
     * @return the completed
     */
    public int getCompleted() {
        return completed;
    }

    /**
     * @return the total
     */
    public int getTotal() {
        return total;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only the group, to match equals, which compares only the group; progress
        // counters and the storage flag are ignored.
        result = prime * result + ((musicGroup == null) ? 0 : musicGroup.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownloadMusicGroupTask other = (DownloadMusicGroupTask) obj;
        if (musicGroup == null) {
            if (other.musicGroup != null)
                return false;
        } else if (!musicGroup.equals(other.musicGroup))
            return false;
        return true;
    }
}
