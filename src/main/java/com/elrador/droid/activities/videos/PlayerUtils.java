package com.elrador.droid.activities.videos;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.StringTokenizer;

public class PlayerUtils {
    private static final String TAG = "com.motorola.android.videoplayer";

    /**
     * MODE_ and EXIT_ constants share one numbering, 0 to 10, so no two values collide across the
     * groups.
     */
    public interface Defs {
        /**
         * Play video streaming mode
         */
        public static final int MODE_GALLERY = 0;

        public static final int MODE_CAMERA = 1;

        public static final int MODE_PROGRESSIVE_DOWNLOAD = 2;

        public static final int MODE_LIVE_STREAMING = 3;

        public static final int MODE_APPLICATION = 4;

        public static final int MODE_NONE = 5;

        /**
         * EXIT_ values are the exitType codes handed to OnPlayerExitListener.OnPlayerExit.
         */
        public static final int EXIT_NORMAL = 6;

        public static final int EXIT_PREV = 7;

        public static final int EXIT_NEXT = 8;

        public static final int EXIT_DELETE = 9;

        public static final int EXIT_ERROR = 10;

    }

    /**
     * Interface for a callback to be invoked when the pausing or resuming the 
     * TV player.
     */
    public interface OnPauseResumeListener {
        /** Called when pausing or resuming the TV player. */
        void onPauseResume(boolean pauseState);
    }

    /**
     * Interface for a callback to be invoked when the going back
     * from the video player.
     */
    public interface OnPlayerExitListener {
        /** Called when exiting the video player. */
        void OnPlayerExit(int exitType);
    }

    /**
     * Interface for a callback to be displaying the full screen info
     */
    public interface OnVideoInfoListener {
        void onVideoInfo();
    }

    /**
     * Interface for a callback to be display on TV.
     */
    public interface OnDisplayOnTvListener {
        /** Called for display on TV. */
        void onDisplayOnTv();
    }

    /**
     * make cursor
     * 
     * @param context The context
     * @return Cursor The cursor containing the query result
     * @see Cursor
     */
    private Cursor getCursor(Context context) {
        // Returns null when the context has no content resolver; the caller owns and must close
        // the returned cursor.
        Log.d(TAG, "PlayerUtils:getCursor:");
        Cursor cursor = null;
        String[] projection = new String[] {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE};
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.d(TAG, "PlayerUtils:makeCursor:resolver = null");
        } else {
            // Rows whose title is an empty string are excluded.
            String where = MediaStore.Video.Media.TITLE + "!= ''";
            cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    where, null, null);
        }
        return cursor;
    }

    /**
     * If requested previous video, skip backward on given cursor.
     * 
     * @param cursor The cursor
     * @param pos The Cursor index
     * @return Uri The uri of the video being skiped prepare
     * @see Cursor
     * @see Uri
     */
    public static Uri skipPreVideo(Cursor cursor, int pos) {
        Uri uri = null;
        Log.d(TAG, "PlayerUtils:skipPreVideo");
        // A null cursor, or a row already at the first position, yields a null Uri.
        if (cursor != null) {
            cursor.moveToPosition(pos);
            if (cursor.isFirst()) {
                Log.d(TAG, "PlayerUtils:skipPreVideo:isFirst");
            } else {
                cursor.moveToPrevious();
                if (cursor.isBeforeFirst()) {
                    Log.d(TAG, "PlayerUtils:skipPreVideo:isBeforeFirst");
                } else {
                    // Column 2 is DATA, the file path, in the projection built by getCursor; other
                    // cursors must use the same column order.
                    String path = cursor.getString(2);
                    Log.d(TAG, "PlayerUtils:skipPreVideo:path=" + path);
                    uri = Uri.fromFile(new File(path));
                }
            }
        }
        return uri;
    }

    /**
     * If requested next video, skip forward on given cursor.
     * 
     * @param cursor The cursor
     * @param pos The Cursor index
     * @return Uri The uri of the video being skiped prepare
     * @see Cursor
     * @see Uri
     */
    public static Uri skipNextVideo(Cursor cursor, int pos) {
        Uri uri = null;
        Log.d(TAG, "PlayerUtils:skipNextVideo:");
        // A null cursor, or a row already at the last position, yields a null Uri.
        if (cursor != null) {
            cursor.moveToPosition(pos);
            if (cursor.isLast()) {
                Log.d(TAG, "PlayerUtils:skipNextVideo:isLast");
            } else {
                cursor.moveToNext();
                if (cursor.isAfterLast()) {
                    Log.d(TAG, "PlayerUtils:skipNextVideo:isAfterLast");
                } else {
                    String path = cursor.getString(2);
                    Log.d(TAG, "PlayerUtils:skipNextVideo:path=" + path);
                    uri = Uri.fromFile(new File(path));
                }
            }
        }
        return uri;
    }

    /**
     * Returns the RESOLUTION column for the media row whose _ID is the uri's last path segment, or
     * "" when there is no content resolver or no matching row.
     */
    public static String getVideoResolution(Context context, Uri uri) {
        Cursor cursor = null;
        String[] projection = new String[] {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.RESOLUTION};
        String mediaId = "";
        // The media id is the last path segment of the uri
        StringTokenizer tokens = new StringTokenizer(uri.toString(), "/");
        while (tokens.hasMoreTokens()) {
            mediaId = tokens.nextToken();
            Log.d(TAG, "mediaId is" + mediaId);
        }
        String where = MediaStore.Video.Media._ID + "=?";
        Log.d(TAG, "where is" + where);
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.d(TAG, "PlayerUtils:getVideoResolution:resolver = null");
        } else {
            cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    where, new String[] {mediaId}, null);
            // The cursor is closed in finally, even when the value is returned from inside the
            // try.
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d(TAG, "getVideoResolution");
                    return cursor.getString(1);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }

    public static int getVideoWidth(Context context, Uri uri) {
        // Expects "WIDTHxHEIGHT": "1280x720" gives 1280. An empty string makes nextToken throw
        // NoSuchElementException.
        String WidthStr = getVideoResolution(context, uri);
        Log.d(TAG, "resolution is" + WidthStr);
        StringTokenizer tokens = new StringTokenizer(WidthStr, "x");
        WidthStr = tokens.nextToken();
        Log.d(TAG, "width string is" + WidthStr);
        int width = Integer.parseInt(WidthStr);
        Log.d(TAG, "width is" + width);
        return width;
    }

    public static int getVideoHeight(Context context, Uri uri) {
        String HeightStr = getVideoResolution(context, uri);
        Log.d(TAG, "resolution is" + HeightStr);
        StringTokenizer tokens = new StringTokenizer(HeightStr, "x");
        // The first token is the width and is skipped: "1280x720" gives 720. A missing height part
        // makes nextToken throw.
        HeightStr = tokens.nextToken();
        HeightStr = tokens.nextToken();
        Log.d(TAG, "height string is" + HeightStr);
        int height = Integer.parseInt(HeightStr);
        Log.d(TAG, "height is" + height);
        return height;
    }
}
