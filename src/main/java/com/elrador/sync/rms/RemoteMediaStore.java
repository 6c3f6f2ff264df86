package com.elrador.sync.rms;

import android.net.Uri;

/**
 * Contract of the platform's remote media store: the content provider that mirrors the media of
 * the user's remote servers next to the local media store. This program only writes to it, and
 * only while ZumoDroid.shouldSendRemoteMediaStoreUpdate() is true.
 * <p/>
 * Every media and collection row carries remote_server_id; media rows also carry remote_file_id.
 * The remote_servers table has one row per server: remote_server_id, remote_server_name,
 * remote_server_available, remote_server_auto_upload_capable, remote_server_sync_status (a bit
 * mask of SyncType field ids) and the remote_server_last_sync_* times.
 */
public final class RemoteMediaStore {

    /**
     * The store's authority. SyncRmsAdapter.clearStore() deletes content://AUTHORITY/all.
     */
    public static final String AUTHORITY = "com.motorola.media.extensions2";

    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    private RemoteMediaStore() {
    }

    /** One row per remote server. */
    public static final class RemoteServers {
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "remote_servers");

        private RemoteServers() {
        }
    }

    public static final class Audio {
        private Audio() {
        }

        /** Songs of the remote servers. */
        public static final class Media {
            public static final Uri REMOTE_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "remote/audio/media");

            private Media() {
            }
        }

        /** Playlists; a playlist's members are inserted under REMOTE_CONTENT_URI/&lt;playlist row id&gt;. */
        public static final class Playlists {
            public static final Uri REMOTE_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "remote/audio/playlists");

            private Playlists() {
            }
        }
    }

    public static final class Images {
        private Images() {
        }

        /** Photos of the remote servers. */
        public static final class Media {
            public static final Uri REMOTE_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "remote/images/media");

            private Media() {
            }
        }
    }

    public static final class Video {
        private Video() {
        }

        /** Videos of the remote servers. */
        public static final class Media {
            public static final Uri REMOTE_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "remote/video/media");

            private Media() {
            }
        }
    }

    public static final class VisualMedia {
        private VisualMedia() {
        }

        /**
         * Albums of photos and videos. An album's members are inserted under
         * REMOTE_CONTENT_URI/&lt;album row id&gt;; the album rows themselves are queried, inserted
         * and deleted through REMOTE_CONTENT_SYNC_URI.
         */
        public static final class Albums {
            public static final Uri REMOTE_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "remote/visual/albums");
            public static final Uri REMOTE_CONTENT_SYNC_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "remote/visual/albums/sync");

            private Albums() {
            }
        }
    }
}
