/*
 * Holds shared constants: intent actions, intent extra keys, request codes, menu ids, timing and
 * scale values, temporary file names and server platform names. The platform names are matched
 * against file metadata by IconInfo.getForServerPlatform. All values are constant expressions
 * except PREVIEW_KEY and THUMBNAIL_KEY, which are built from ResourceType when the class
 * initialises.
 */
package com.elrador.constants;

import com.elrador.constants.internal.ResourceType;

public class ZDConstants {

    /**
     * Intent actions
     */
    public static final String ACTION_SYNC_FILES = "com.elrador.droid.action.ACTION_SYNC_FILES";
    public static final String ACTION_SYNC_PHOTOS = "com.elrador.droid.action.ACTION_SYNC_PHOTOS";
    public static final String ACTION_SYNC_MUSIC = "com.elrador.droid.action.ACTION_SYNC_MUSIC";
    public static final String ACTION_SYNC_MUSIC_ENDING = "com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING";
    public static final String ACTION_SYNC_VIDEOS = "com.elrador.droid.action.ACTION_SYNC_VIDEOS";
    public static final String ACTION_SYNC_COMBINED_AGGR = "com.elrador.droid.action.ACTION_SYNC_COMBINED_AGGR";
    public static final String ACTION_SYNC_SERVER_PUSH = "com.elrador.droid.sync.PushHandler.serverPush";

    /**
     * Actions for the previous, play-pause and next controls of music playback.
     */
    public static final String MUSIC_PLAYER_ACTION_PREV = "com.elrador.droid.action.ACTION_PREV";
    public static final String MUSIC_PLAYER_ACTION_PLAY_PAUSE = "com.elrador.droid.action.ACTION_PLAY_PAUSE";
    public static final String MUSIC_PLAYER_ACTION_NEXT = "com.elrador.droid.action.ACTION_NEXT";

    public static final String MUSIC_PLAYER_ACTIVITY = "com.elrador.droid.activities.PlaySongs";

    /**
    * Scale ratios
    */
   public static final float ASPECT_RATIO_SCALE = 3/2.0f;
   public static final float GOLDEN_RATIO_SCALE = 1.618f;

   /**
    * Fade in/out animation durations
    */
   public static final int FADE_IN_DURATION = 200;
   public static final int FADE_OUT_DURATION = 500;

   public static final int SECONDS_IN_MINUTE = 60;
   /**
    * Derived chain: 60 times 60 gives 3600 seconds per hour, and 24 times that gives 86400 per
    * day, well within int range.
    */
   public static final int SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;
   public static final int SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;

   /**
    * Intent string extras keys
    */
   public static final String INTENT_FILE_ID_KEY = "com.elrador.file.RemoteFile.fileId";
   public static final String INTENT_FILE_MOD_TIME_KEY = "com.elrador.file.RemoteFile.lastModified";
   public static final String INTENT_FILE_SERVER_ID_KEY = "com.elrador.file.RemoteFile.serverId";
   public static final String INTENT_VIDEO_NODE_ID_KEY = "com.elrador.file.VideoNode.nodeId";
   public static final String INTENT_COMBINED_AGGR_NODE_ID_KEY = "com.elrador.file.CombinedAggregate.nodeId";


   /**
    * Music Player keys
    */
   public static final String SONG_PLAYER_PLAYLIST_ALL_ID_VALUE = "-1";
   public static final String SONG_PLAYER_SERVER_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.ServerId";
   public static final String SONG_PLAYER_SONG_FILE_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongFileId";
   public static final String SONG_PLAYER_SONG_NAME_FILE_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongNameFile";
   public static final String SONG_PLAYER_PLAYLIST_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.PlaylistId";
   public static final String SONG_PLAYER_ALBUM_NAME_KEY = "com.elrador.droid.activities.SongPlayerActivity.AlbumName";
   public static final String SONG_PLAYER_ARTIST_NAME_KEY = "com.elrador.droid.activities.SongPlayerActivity.ArtistName";
   public static final String SONG_PLAYER_GENRE_KEY = "com.elrador.droid.activities.SongPlayerActivity.Genre";
   public static final String SONG_PLAYER_SONG_OFFSET_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongOffset";
   public static final String SONG_PLAYER_DOWNLOAD_FILTER = "com.elrador.droid.activities.music.DownloadFilter";
   public static final String SONG_PLAYER_SHUFFLE_KEY = "com.elrador.droid.activities.music.SongPlayerActivity.Shuffle";
   public static final String SONG_PLAYER_SONG_PARENT_FILE_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongParentId";

   /**
    * Other Activity Intent keys
    */
   public static final String PHOTO_GALLERY_SERVER_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.ServerId";
   public static final String PHOTO_GALLERY_PHOTO_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.PhotoId";
   public static final String PHOTO_GALLERY_FOLDER_FILE_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId";
   public static final String PHOTO_GALLERY_PHOTO_ALBUM_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId";
   public static final String PHOTO_GALLERY_START_FILE_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.StartFileId";

   /**
    * Temporary file names; only the capture name carries an extension, .jpg.
    */
   public static final String FILE_EXTERNAL_ACCESS = "tmp_file_external_access";
   public static final String IMAGE_FILE_EXTERNAL_ACCESS = "tmp_image_external_access";
   public static final String IMAGE_CAPTURE_FILE = "tmp_image_capture.jpg";

   /**
    * Intent request codes
    */
   public static final int FILE_PICK_REQUEST_CODE = 1;
   public static final int FILE_VIEW_REQUEST_CODE = 2;
   public static final int IMAGE_VIEW_REQUEST_CODE = 3;
   public static final int IMAGE_PICK_REQUEST_CODE = 4;
   public static final int IMAGE_CAPTURE_REQUEST_CODE = 5;
   public static final int VIDEO_PICK_REQUEST_CODE = 6;
   public static final int VIDEO_CAPTURE_REQUEST_CODE = 7;
   public static final int MEDIA_PICK_REQUEST_CODE = 8;

   /**
    * Menu action ids
    */
   public static final int SONG_LIST_PLAY_ACTION_ID = 9;
   public static final int SONG_LIST_SHUFFLE_ACTION_ID = 10;
   public static final int SONG_LIST_SHARE_ACTION_ID = 11;
   public static final int SONG_LIST_DOWNLOAD_ACTION_ID = 12;
   public static final int SONG_LIST_DELETE_DL_ACTION_ID = 13;

   public static final int PHOTO_GRID_SHARE_ACTION_ID = 21;
   public static final int PHOTO_GRID_DOWNLOAD_ACTION_ID = 22;

   public static final int PHOTO_GALLERY_SHARE_ACTION_ID = 31;
   public static final int PHOTO_GALLERY_DOWNLOAD_ACTION_ID = 32;

   public static final int FILE_LIST_SHARE_ACTION_ID = 1;
   public static final int FILE_LIST_DOWNLOAD_ACTION_ID = 2;
   public static final int FILE_LIST_DELETE_DL_ACTION_ID = 3;
   public static final int FILE_LIST_OPEN_ORIGINAL_ACTION_ID = 4;

   /**
    * Menu group ids
    */
   public static final int MENU_FILTER_GROUP = 101;
   public static final int MENU_UPLOAD_GROUP = 100;

   public static final String ZUMO_TAB_HOME_CALLING_ACTIVITY_KEY = "com.elrador.droid.activities.ZumoTabActivity.GoHome";

   public static final int NOTIFICATION_PLAYBACK_TAG = 1;

   /**
    * Built from ResourceType's toString, so renaming those constants changes these keys too.
    */
   public static final String PREVIEW_KEY = ResourceType.PREVIEW.toString();
   public static final String THUMBNAIL_KEY = ResourceType.THUMBNAIL.toString();

   /**
    * IconInfo compares platform strings against the other four names exactly; Windows is not
    * compared there and is reached only as the fallback for anything unmatched.
    */
   public static final String SERVER_PLATFORM_WINDOWS = "Windows";
   public static final String SERVER_PLATFORM_MAC = "Mac";
   public static final String SERVER_PLATFORM_LINUX = "Linux";
   public static final String SERVER_PLATFORM_ANDROID = "Android";
   public static final String SERVER_PLATFORM_DOWNLOADED = "Downloaded";
}
