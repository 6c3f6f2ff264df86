package com.elrador.constants.internal;

/**
 * Form in which a file's content is fetched from a server.
 * <p/>
 * The ordinal is persisted (cached_files.type and the cache file names "&lt;id&gt;_&lt;ordinal&gt;.ext"), so
 * the order must not change. toString() is left as the name: it is used in drawable-cache keys.
 */
public enum ResourceType {
    /** The original file, byte for byte. */
    DOWNLOAD("download"),
    /** The file as streamed for playback; the server may transcode it. */
    STREAM("stream"),
    /** A large image rendition of the file. */
    PREVIEW("preview"),
    /** A small image rendition of the file. */
    THUMBNAIL("thumbnail");

    private final String action;

    private ResourceType(String action) {
        this.action = action;
    }

    /**
     * Inverse of ordinal(); anything outside the known range gives null.
     */
    public static ResourceType fromInt(int ordinal) {
        ResourceType[] values = ResourceType.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return null;
    }

    /**
     * @return true when the resource is the complete original file (only a download is; a stream
     *         may be transcoded and the image renditions are resized)
     */
    public boolean isOriginal() {
        return this == DOWNLOAD;
    }

    /**
     * @return the home server's API action for this resource, as in /api/&lt;action&gt;
     */
    public String getZCAction() {
        return action;
    }

    /**
     * @return the Drive API action for this resource
     */
    public String getZDAction() {
        return action;
    }
}
