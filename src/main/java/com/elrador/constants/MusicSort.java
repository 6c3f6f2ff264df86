/*
 * Sort orders for music lists; getMusicSort turns an ordinal back into its constant, or null.
 */
package com.elrador.constants;

public enum MusicSort {
    NATURAL,
    TITLE,
    ALBUM,
    ARTIST;

    public static MusicSort getMusicSort(int ordinal) {
        for (MusicSort s : MusicSort.values())
            if (s.ordinal() == ordinal)
                return s;

        return null;
    }
}
