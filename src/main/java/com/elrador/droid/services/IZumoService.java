/*
 * Declares every request a bound client can make of the media service, grouped into account, file,
 * video, aggregate, song, playlist, photo, player, transfer, thumbnail, server info and settings
 * calls, plus a nested abstract Stub that the service extends. Lookups and queries hand their data
 * back as the return value. Setup checks, updates, downloads, uploads and thumbnail requests
 * return void or a boolean and report later through a callback object passed with the call.
 * Transfer calls are tied together by a queue name string. Cancel calls take the same identifying
 * arguments as the request they undo.
 */
package com.elrador.droid.services;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.api.parcelable.collections.ZumoPlaylist;

import java.util.List;

/**
 * Binder interface of {@link ZumoService}: everything a bound client can ask of the service. The
 * service implements it with its own {@link Stub}; clients get it from the binder handed to
 * onServiceConnected through {@link Stub#asInterface(IBinder)}.
 * 
 * Written in the shape the aidl tool gives, without the marshalling proxy: the service runs in the
 * app's own process, so the binder a client gets is the service's stub itself. Calls run on the
 * caller's thread, and the callbacks passed in are called back on service threads.
 */
public interface IZumoService extends IInterface {

    // ACCOUNT CALLS

    public boolean isAuthenticated() throws RemoteException;
    public boolean isUserSetup() throws RemoteException;
    public String getUserEmail() throws RemoteException;
    public String getUsername() throws RemoteException;
    /**
     * Returns nothing itself: the outcome arrives later through the callback's
     * onTaskDidFinish(success) or onTaskWasCancelled, so code that depends on the setup check has
     * to run from those methods rather than after this call returns.
     */
    public void checkRemoteSetup(IZumoServiceCallback callback) throws RemoteException;
    public String signin(String username, String password) throws RemoteException;
    /**
     * Takes seven Strings in a row (auth URL, return URL, refresh URL, token, user id, username,
     * password). The compiler cannot catch two of them being swapped at a call site, so argument
     * order has to be checked by hand.
     */
    public String signinWithBlur(String authUrl, String authReturnUrl, String authRefreshUrl, String authToken,
            String userId, String username, String password) throws RemoteException;
    /**
     * Like signinWithBlur, takes only Strings (name, email, password, passwordConfirm), so a
     * swapped pair still compiles.
     */
    public String signup(String name, String email, String password, String passwordConfirm) throws RemoteException;
    public void signout() throws RemoteException;

    // FILE CALLS

    public ZumoFile getSuperRoot() throws RemoteException;
    /**
     * A file is addressed by a server id string together with a numeric file id. The video,
     * aggregate, song, photo and playlist lookups take the same pair, and each needs both values.
     */
    public ZumoFile getFileById(String serverId, long fileId) throws RemoteException;
    public ZumoFile getParent(ZumoFile file) throws RemoteException;
    public long getChildCount(ZumoFile file) throws RemoteException;
    /**
     * The int array of types matches the types parameter of pagedListWithTypes, so a count and the
     * pages it sizes can be asked for with the same array.
     */
    public long getChildCountWithTypes(ZumoFile file, int[] types) throws RemoteException;
    /**
     * Unlike list, this also takes a returnList flag and a list callback, so the result can come
     * back both as the return value and through the callback.
     */
    public List<ZumoFile> listWithUpdate(ZumoFile file, boolean returnList,
            IZumoServiceListCallback callback) throws RemoteException;
    public List<ZumoFile> list(ZumoFile file) throws RemoteException;
    public List<ZumoFile> listWithType(ZumoFile file, int fileType) throws RemoteException;
    /**
     * Paging arguments come as limit, then offset, both ints. The same order is used by every
     * paged call here: videos, songs, artist and album infos, and the ...Data calls.
     */
    public List<ZumoFile> pagedList(ZumoFile file, int limit, int offset) throws RemoteException;
    public List<ZumoFile> pagedListWithTypes(ZumoFile file, int[] types, int limit, int offset) throws RemoteException;
    /**
     * Gives two separate signals: a boolean returned at once, and later onTaskDidFinish or
     * onTaskWasCancelled on the callback. The video and aggregate update calls follow the same
     * shape.
     */
    public boolean updateFileIfNecessary(ZumoFile file, IZumoServiceCallback callback) throws RemoteException;

    // VIDEO CALLS

    public ZumoVideo getVideoSuperRoot() throws RemoteException;
    public ZumoVideo getVideoNodeById(String serverId, long fileId) throws RemoteException;
    public ZumoVideo getVideoNodeParent(ZumoVideo remoteFolder) throws RemoteException;
    public List<ZumoVideo> getVideoNodes(ZumoVideo remoteFolder) throws RemoteException;
    public List<ZumoVideo> getPagedVideoNodes(ZumoVideo remoteFolder, int limit, int offset) throws RemoteException;
    public long getVideoNodeChildCount(ZumoVideo dbFile) throws RemoteException;
    public boolean updateVideoIfNecessary(ZumoVideo video, IZumoServiceCallback callback) throws RemoteException;
    /**
     * The HLS variant below takes the same three arguments (file, int seek, secure flag), so a
     * caller can switch between the two stream forms without changing anything else.
     */
    public String getVideoStreamURI(ZumoFile video, int seek, boolean secure) throws RemoteException;
    public String getHLSVideoStreamURI(ZumoFile video, int seek, boolean secure) throws RemoteException;
    public MediaInfo getMediaInfo(ZumoFile file, boolean forDownload) throws RemoteException;
    public void startMediaProxy() throws RemoteException;
    /**
     * Both proxy calls turn one String (a local absolute path or an existing video URI) into
     * another URI String. startMediaProxy takes and returns nothing.
     */
    public String getFileProxyURI(String absFilePath) throws RemoteException;
    public String getVideoPlayerProxyURI(String videoURIStr) throws RemoteException;

    // COMBINED AGGREGATE CALLS

    public ZumoCombinedAggregate getCombinedAggregateSuperRoot() throws RemoteException;
    /**
     * Aggregate nodes use the same super root, by-id, parent and children calls as files and
     * videos. This group has no child count or paged call.
     */
    public ZumoCombinedAggregate getCombinedAggregateNodeById(String serverId, long fileId) throws RemoteException;
    public ZumoCombinedAggregate getCombinedAggregateNodeParent(ZumoCombinedAggregate remoteFolder)
            throws RemoteException;
    public List<ZumoCombinedAggregate> getCombinedAggregateNodes(ZumoCombinedAggregate remoteFolder)
            throws RemoteException;
    public boolean updateCombinedAggregateIfNecessary(ZumoCombinedAggregate aggregate,
            IZumoServiceCallback callback) throws RemoteException;

    // SONG CALLS

    public ZumoSong getSongById(String serverId, long fileId) throws RemoteException;
    /**
     * One serverId covers the whole id array, so songs held on different servers need separate
     * calls.
     */
    public List<ZumoSong> getSongsByIds(String serverId, long[] fileIds) throws RemoteException;
    public ZumoSong getSongByFile(ZumoFile fileInfo) throws RemoteException;
    /**
     * filterArtist and filterAlbum form the same pair of filters taken by hasAnySongsDownloaded,
     * getSongCountsByTitleIndex, getSongCount, playSongs and downloadSongsGroup.
     */
    public List<ZumoSong> getSongs(String filterArtist, String filterAlbum, boolean onlyIncludeCachedSongs,
            int limit, int offset) throws RemoteException;
    public boolean hasAnySongsDownloaded(String filterArtist, String filterAlbum) throws RemoteException;
    public boolean hasAllSongsDownloaded(String filterArtist, String filterAlbum) throws RemoteException;
    /**
     * The three ...CountsByTitleIndex calls return a bare long array. What each slot means is set
     * by the implementation and must be agreed with the code that reads it.
     */
    public long[] getSongCountsByTitleIndex(String filterArtist, String filterAlbum,
            boolean onlyIncludeCachedSongs) throws RemoteException;
    /**
     * getArtists returns plain names. getArtistInfos and getAlbumInfos return paged ZumoSong
     * objects, so artist and album rows reuse the song type.
     */
    public List<String> getArtists(boolean onlyIncludeCachedSongs) throws RemoteException;
    public List<ZumoSong> getArtistInfos(boolean onlyIncludeCachedSongs, int limit, int offset) throws RemoteException;
    public long[] getArtistCountsByTitleIndex(boolean onlyIncludeCachedSongs) throws RemoteException;
    public List<String> getAlbums(String filterArtist, boolean onlyIncludeCachedSongs) throws RemoteException;
    public List<ZumoSong> getAlbumInfos(String filterArtist, boolean onlyIncludeCachedSongs, int limit,
            int offset) throws RemoteException;
    public long[] getAlbumCountsByTitleIndex(String filterArtist,
            boolean onlyIncludeCachedSongs) throws RemoteException;
    public long getSongCount(String filterArtist, String filterAlbum,
            boolean onlyIncludeCachedSongs) throws RemoteException;
    public long getTotalSongs(boolean onlyIncludeCachedSongs) throws RemoteException;
    public long getTotalSongDuration(boolean onlyIncludeCachedSongs) throws RemoteException;
    public long getTotalArtists(boolean onlyIncludeCachedSongs) throws RemoteException;
    public long getTotalAlbums(String filterArtist, boolean onlyIncludeCachedSongs) throws RemoteException;
    /**
     * Unlike the two video stream calls, this takes no seek position, only the song and the secure
     * flag.
     */
    public String getSongStreamURI(ZumoSong song, boolean secure) throws RemoteException;

    // PLAYLIST CALLS

    public List<ZumoPlaylist> getPlaylists(boolean onlyIncludeCachedToServer) throws RemoteException;
    public ZumoPlaylist getPlaylistById(String serverId, long playlistId) throws RemoteException;
    /**
     * Takes onlyIncludeCachedToServer, as getPlaylists does, while getPlaylistSongs takes
     * onlyIncludeCachedSongs. These are two differently named flags, not one.
     */
    public ZumoPlaylist getPlaylistWithTracksById(String serverId, long playlistId,
            boolean onlyIncludeCachedToServer) throws RemoteException;
    public List<ZumoSong> getPlaylistSongs(ZumoPlaylist playlist,
            boolean onlyIncludeCachedSongs) throws RemoteException;

    // PHOTO CALLS

    public ZumoPhoto getPhotoById(String serverId, long fileId) throws RemoteException;
    public String getPhotoURI(ZumoPhoto photo, boolean secure) throws RemoteException;

    // MUSIC PLAYER CALLS

    public boolean isMusicPlaying() throws RemoteException;
    public boolean isMusicPaused() throws RemoteException;
    public boolean isMusicPlayerActive() throws RemoteException;
    public void playMusic() throws RemoteException;
    public void pauseMusic() throws RemoteException;
    public void stopMusic() throws RemoteException;
    public void clearSongNotification() throws RemoteException;
    public void setMusicPlayerPendingIntent(PendingIntent i) throws RemoteException;
    /**
     * playNextSong and playPreviousSong return the song they move to. The play... calls below
     * return nothing, so after those a client reads getCurrentSong to learn what is playing.
     */
    public ZumoSong playNextSong() throws RemoteException;
    public ZumoSong playPreviousSong() throws RemoteException;
    /**
     * Beyond artist and album, playSongs takes filterName, a starting index, the cached-only flag,
     * shuffle and an int musicSort. playSongsFromServers adds a server id list and takes
     * onlyUseLocalServer where this takes onlyIncludeCachedSongs.
     */
    public void playSongs(String filterArtist, String filterAlbum, String filterName, int startingSongIndex,
            boolean onlyIncludeCachedSongs, boolean shuffle, int musicSort) throws RemoteException;
    public void playSongsFromServers(String filterArtist, String filterAlbum, String filterName,
            List<String> serverIds, int startingSongIndex, boolean onlyUseLocalServer, boolean shuffle,
            int musicSort) throws RemoteException;
    public void playSongList(List<ZumoSong> songs, int startingSongIndex, boolean shuffle) throws RemoteException;
    public void playPlaylist(ZumoPlaylist playlist, int startingSongIndex, boolean onlyIncludeCachedSongs,
            boolean shuffle) throws RemoteException;
    /**
     * The folder comes as fileId then serverId, the reverse of the serverId-then-id order used by
     * the lookup calls. playSongsFromDownloadedFolder takes only a serverId for its folder.
     */
    public void playSongsFromFolder(long folderFileId, String folderServerId, long selectedSongFileId,
            boolean shuffle) throws RemoteException;
    public void playSongsFromDownloadedFolder(String folderServerId, long selectedSongFileId,
            boolean shuffle) throws RemoteException;
    /**
     * getVolume returns one float, while setVolume takes separate left and right values.
     */
    public float getVolume() throws RemoteException;
    public void setVolume(float leftVolume, float rightVolume) throws RemoteException;
    public void setMusicPlayerDelegate(IZumoServicePlayerCallback callback) throws RemoteException;
    public ZumoSong getCurrentSong() throws RemoteException;
    public ZumoSong getNextSongInQueue() throws RemoteException;
    public ZumoSong getPreviousSongInQueue() throws RemoteException;
    public boolean isMusicRandom() throws RemoteException;
    public void setMusicRandom(boolean random) throws RemoteException;
    public boolean isMusicLooping() throws RemoteException;
    public void setMusicLooping(boolean looping) throws RemoteException;
    public boolean isMusicRepeating() throws RemoteException;
    public void setMusicRepeating(boolean repeating) throws RemoteException;
    /**
     * Duration, buffer percentage and position are ints. setSongPosition names its unit as
     * milliseconds.
     */
    public int getSongDuration() throws RemoteException;
    public int getSongBufferPercentage() throws RemoteException;
    public void setSongPosition(int msec) throws RemoteException;
    public int getSongPosition() throws RemoteException;

    // FILE TRANSFER CALLS

    public void setupTransferQueue(String queueName, String notificationLabel, PendingIntent intent,
            boolean onlyUseExternalStorage) throws RemoteException;
    /**
     * Takes the same arguments as setupTransferQueue plus a second PendingIntent, contentIntent,
     * after the first one. onlyUseExternalStorage stays last in both.
     */
    public void setupTransferQueueWithFinishedIntent(String queueName, String notificationLabel,
            PendingIntent intent, PendingIntent contentIntent, boolean onlyUseExternalStorage) throws RemoteException;
    /**
     * The queueName string passed here is the same key that the cancel, getTransferItems,
     * cancelTransfer, retry and clear calls take. The ...WithProgress variants differ only in
     * their delegate type.
     */
    public void downloadFile(String queueName, ZumoFile file, boolean clearCacheAfterAccess,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadFileWithProgress(String queueName, ZumoFile file, boolean clearCacheAfterAccess,
            IZumoServiceDownloadProgressCallback delegate) throws RemoteException;
    public void downloadFileList(String queueName, List<ZumoFile> files, boolean clearCacheAfterAccess,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadFileListWithProgress(String queueName, List<ZumoFile> files, boolean clearCacheAfterAccess,
            IZumoServiceDownloadProgressCallback delegate) throws RemoteException;
    /**
     * Repeats the file and clearCacheAfterAccess arguments of downloadFile, so callers need to
     * keep the flag value they downloaded with.
     */
    public void cancelFileDownload(String queueName, ZumoFile file,
            boolean clearCacheAfterAccess) throws RemoteException;
    /**
     * The ...ForUserInteraction calls take no queue name. Their cancels take only the file, or the
     * path and folder for uploads.
     */
    public void downloadFileForUserInteraction(ZumoFile file,
            IZumoServiceDownloadProgressCallback delegate) throws RemoteException;
    public void cancelFileDownloadForUserInteraction(ZumoFile file) throws RemoteException;
    public void downloadSong(String queueName, ZumoSong song,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadSongList(String queueName, List<ZumoSong> songs,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void cancelSongDownload(String queueName, ZumoSong song) throws RemoteException;
    /**
     * The song group and playlist downloads each have their own delegate interface, rather than
     * IZumoServiceDownloadCallback.
     */
    public void downloadSongsGroup(String queueName, String filterArtist, String filterAlbum,
            IZumoServiceDownloadMusicGroupCallback delegate) throws RemoteException;
    public void downloadSongsByPlaylist(String queueName, ZumoPlaylist playlist,
            IZumoServiceDownloadPlaylistCallback delegate) throws RemoteException;
    public void downloadCombinedAggregate(String queueName, ZumoCombinedAggregate remoteFolder,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadCombinedAggregateList(String queueName, List<ZumoCombinedAggregate> remoteFolders,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadVideo(String queueName, ZumoVideo video,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadVideoList(String queueName, List<ZumoVideo> videos,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void cancelVideoDownload(String queueName, ZumoVideo video) throws RemoteException;
    public void downloadPhoto(String queueName, ZumoPhoto photo,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void downloadPhotoList(String queueName, List<ZumoPhoto> photos,
            IZumoServiceDownloadCallback delegate) throws RemoteException;
    public void cancelPhotoDownload(String queueName, ZumoPhoto photo) throws RemoteException;
    /**
     * Unlike the download calls, each upload call returns a boolean at once and takes an overwrite
     * flag. cancelUpload identifies the upload by the same localPath and destinationFolder.
     */
    public boolean uploadFile(String queueName, String localPath, ZumoFile destinationFolder, boolean overwrite,
            IZumoServiceUploadCallback delegate) throws RemoteException;
    public boolean uploadFileWithProgress(String queueName, String localPath, ZumoFile destinationFolder,
            boolean overwrite, IZumoServiceUploadProgressCallback delegate) throws RemoteException;
    public void cancelUpload(String queueName, String localPath, ZumoFile destinationFolder) throws RemoteException;
    public boolean uploadFileForUserInteraction(String localPath, ZumoFile destinationFolder, boolean overwrite,
            IZumoServiceUploadProgressCallback delegate) throws RemoteException;
    public void cancelUploadForUserInteraction(String localPath, ZumoFile destinationFolder) throws RemoteException;
    /**
     * Takes the server id and numeric file id rather than a ZumoFile object.
     */
    public void deleteDownloadedFile(String serverId, long zumoFileId) throws RemoteException;

    // THUMBNAIL CALLS

    public List<Uri> getExistingThumbnailsForCombinedAggregate(ZumoCombinedAggregate remoteFolder)
            throws RemoteException;
    /**
     * The getExistingThumbnailsFor... calls return a List of Uri directly with no callback. The
     * getFixed... and getThumbnail... calls return void and deliver their results through a
     * delegate.
     */
    public List<Uri> getExistingThumbnailsForPhoto(ZumoPhoto nativePhoto) throws RemoteException;
    public List<Uri> getExistingThumbnailsForSong(ZumoSong nativeSong) throws RemoteException;
    public List<Uri> getExistingThumbnailsForVideo(ZumoVideo video) throws RemoteException;
    public List<Uri> getExistingThumbnailsForFile(ZumoFile file) throws RemoteException;
    /**
     * Fixed thumbnails are chosen by useSmallResolution, sized ones by height and then width, in
     * that order. Each cancel call below takes the same item and size arguments as its request.
     */
    public void getFixedThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate, boolean useSmallResolution,
            IZumoServiceFixedThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    /**
     * The list variants take one height, width and delegate for the whole list, so every item is
     * requested at the same size.
     */
    public void getThumbnailForCombinedAggregates(List<ZumoCombinedAggregate> aggregates, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getFixedThumbnailForPhoto(ZumoPhoto photo, boolean useSmallResolution,
            IZumoServiceFixedThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForPhoto(ZumoPhoto photo, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForPhotos(List<ZumoPhoto> photos, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getFixedThumbnailForSong(ZumoSong song, boolean useSmallResolution,
            IZumoServiceFixedThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForSong(ZumoSong song, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForSongs(List<ZumoSong> songs, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getFixedThumbnailForVideo(ZumoVideo video, boolean useSmallResolution,
            IZumoServiceFixedThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForVideo(ZumoVideo video, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForVideos(List<ZumoVideo> videos, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getFixedThumbnailForFile(ZumoFile file, boolean useSmallResolution,
            IZumoServiceFixedThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForFile(ZumoFile file, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void getThumbnailForFiles(List<ZumoFile> files, int height, int width,
            IZumoServiceThumbnailCallback delegate) throws RemoteException;
    public void cancelFixedThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate,
            boolean useSmallResolution) throws RemoteException;
    public void cancelFixedThumbnailForPhoto(ZumoPhoto photo, boolean useSmallResolution) throws RemoteException;
    public void cancelFixedThumbnailForSong(ZumoSong song, boolean useSmallResolution) throws RemoteException;
    public void cancelFixedThumbnailForVideo(ZumoVideo video, boolean useSmallResolution) throws RemoteException;
    public void cancelFixedThumbnailForFile(ZumoFile file, boolean useSmallResolution) throws RemoteException;
    public void cancelThumbnailForCombinedAggregate(ZumoCombinedAggregate aggregate, int height,
            int width) throws RemoteException;
    public void cancelThumbnailForPhoto(ZumoPhoto photo, int height, int width) throws RemoteException;
    public void cancelThumbnailForSong(ZumoSong song, int height, int width) throws RemoteException;
    public void cancelThumbnailForVideo(ZumoVideo video, int height, int width) throws RemoteException;
    public void cancelThumbnailForFile(ZumoFile file, int height, int width) throws RemoteException;
    /**
     * includeComplete decides whether finished items appear alongside pending ones in the returned
     * list.
     */
    public List<ZumoTransferItem> getTransferItems(String queueName, boolean includeComplete) throws RemoteException;
    public void cancelTransfer(String queueName, ZumoTransferItem item) throws RemoteException;
    /**
     * A global callback is stored under a queue name and a keyString. removeGlobalTransferCallback
     * takes only that pair, so a client must keep its keyString to unregister.
     */
    public void registerGlobalTransferCallback(String queueName, String keyString,
            IZumoServiceTransferCallback cb) throws RemoteException;
    public void removeGlobalTransferCallback(String queueName, String keyString) throws RemoteException;
    /**
     * Returns a ZumoTransferItem, unlike cancelTransfer and removeCompletedTransfer, which return
     * void.
     */
    public ZumoTransferItem retryTransfer(String queueName, ZumoTransferItem item) throws RemoteException;
    public void removeCompletedTransfer(String queueName, ZumoTransferItem item) throws RemoteException;
    public void clearCompletedTransfers(String queueName) throws RemoteException;

    // SERVER INFO CALLS

    public boolean isMusicSyncDoingWork() throws RemoteException;
    public boolean isPhotoSyncDoingWork() throws RemoteException;
    public boolean isVideoSyncDoingWork() throws RemoteException;
    public List<LocalServerStatus> getLocalServerInfo() throws RemoteException;
    /**
     * The ...Data calls page with limit then offset and take no server id or filter.
     */
    public List<ZumoSong> getSongsData(int limit, int offset) throws RemoteException;
    public List<ZumoPhoto> getPhotosData(int limit, int offset) throws RemoteException;
    public List<ZumoVideo> getVideosData(int limit, int offset) throws RemoteException;
    public List<ZumoPlaylist> getPlaylistsData(int limit, int offset) throws RemoteException;
    public List<ZumoPhotoAlbum> getPhotoAlbumsData(int limit, int offset) throws RemoteException;
    public void refreshConnections() throws RemoteException;
    /**
     * clientStopped and clientStarted each take a name String to identify the client.
     */
    public void clientStopped(String name) throws RemoteException;
    public void clientStarted(String name) throws RemoteException;
    public UpdateInfo getClientUpdateInfo() throws RemoteException;

    // USER SETTINGS

    public void setFileCacheLimit(long limit) throws RemoteException;
    /**
     * Each cache has a set and get pair of long limits. The interface gives no unit.
     */
    public long getFileCacheLimit() throws RemoteException;
    public void setThumbnailCacheLimit(long limit) throws RemoteException;
    public long getThumbnailCacheLimit() throws RemoteException;
    public void setAlbumArtCacheLimit(long limit) throws RemoteException;
    public long getAlbumArtCacheLimit() throws RemoteException;
    public void setHighQualityAudio(boolean enabled) throws RemoteException;
    public boolean getHighQualityAudio() throws RemoteException;
    public void setMusicShouldClearNotificationOnPause(boolean shouldClear) throws RemoteException;
    public boolean getMusicShouldClearNotificationOnPause() throws RemoteException;

    // DEBUG OPTIONS

    public void setShouldForceTranscode(boolean forceTranscode) throws RemoteException;
    /**
     * Debug switches use the same boolean set and get pairs as the user settings.
     */
    public boolean getShouldForceTranscode() throws RemoteException;
    public void setShouldForceRelayProxy(boolean forceRelay) throws RemoteException;
    public boolean getShouldForceRelayProxy() throws RemoteException;

    /**
     * Base of the service side implementation.
     */
    public static abstract class Stub extends Binder implements IZumoService {
        /**
         * Both attachInterface in the constructor and queryLocalInterface in asInterface read this
         * constant. IZumoServiceCallback.Stub uses its own string, so neither binder answers the
         * other's lookup.
         */
        private static final String DESCRIPTOR = "com.elrador.droid.services.IZumoService";

        /**
         * Stub is abstract and implements none of the calls above, so a subclass has to supply
         * every one of them.
         */
        public Stub() {
            // Recording this object under DESCRIPTOR is what makes queryLocalInterface on this
            // binder return the stub. Without it, asInterface would yield null even inside the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service interface held by a binder from onServiceConnected. Only an
         * in-process binder (the stub itself) can be turned into one, as nothing marshals calls
         * across processes; null for a null binder or any other binder.
         */
        public static IZumoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // On a local Binder this returns the interface attached under a matching descriptor. A
            // binder from another process returns null here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also rejects a null result, so any binder that does not hold
            // this stub falls through to null.
            if (iin instanceof IZumoService) {
                return (IZumoService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asInterface(stub.asBinder()) gives back the same
            // object.
            return this;
        }
    }
}
