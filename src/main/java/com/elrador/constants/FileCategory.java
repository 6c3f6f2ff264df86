package com.elrador.constants;

/**
 * Kind of a remote file.
 * <p/>
 * The ordinal is persisted (remote_files.category, cached_files.category, combined_aggr.category,
 * and baked into SQL text) and sent by clients as filter indexes, so the order of the constants
 * must never change; new kinds may only be appended. The names are wire values too: the server
 * names categories by them (push "categories", file entries).
 */
public enum FileCategory {
    Document,
    Music,
    Video,
    Photo,
    Other;

    /**
     * Inverse of ordinal(); a value outside the known range gives Other, the category of a file
     * the client doesn't know how to treat.
     */
    public static FileCategory getFileType(int ordinal) {
        FileCategory[] values = FileCategory.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return Other;
    }
}
