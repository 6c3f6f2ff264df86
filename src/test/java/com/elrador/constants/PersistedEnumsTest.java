/*
 * Pins the declared order of each persisted enum by comparing values() with a fixed array, which
 * fixes every ordinal. Also checks the lookups that turn a stored int or string back into a
 * constant, including their fallbacks for input out of range.
 */
package com.elrador.constants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.constants.internal.ResourceType;

import org.junit.Test;

/**
 * The ordinals and names that are stored in the database, in cache file names or sent to clients
 * and servers must stay as they are.
 */
public class PersistedEnumsTest {

    @Test
    public void fileCategoryOrdinalsAndNames() {
        // The order fixes the ordinals as Document 0, Music 1, Video 2, Photo 3 and Other 4.
        assertArrayEquals(new FileCategory[] { FileCategory.Document, FileCategory.Music, FileCategory.Video,
                FileCategory.Photo, FileCategory.Other }, FileCategory.values());
        assertEquals(FileCategory.Photo, FileCategory.getFileType(3));
        // An int past the last ordinal falls back to Other instead of throwing.
        assertEquals(FileCategory.Other, FileCategory.getFileType(99));
        assertEquals(FileCategory.Music, FileCategory.valueOf("Music"));
    }

    @Test
    public void resourceTypeOrdinalsAndActions() {
        assertArrayEquals(new ResourceType[] { ResourceType.DOWNLOAD, ResourceType.STREAM, ResourceType.PREVIEW,
                ResourceType.THUMBNAIL }, ResourceType.values());
        // fromInt(3) gives the fourth constant, THUMBNAIL.
        assertEquals(ResourceType.THUMBNAIL, ResourceType.fromInt(3));
        // Each action string is the lower-case name of its constant.
        assertEquals("download", ResourceType.DOWNLOAD.getZCAction());
        assertEquals("stream", ResourceType.STREAM.getZCAction());
        assertEquals("preview", ResourceType.PREVIEW.getZCAction());
        assertEquals("thumbnail", ResourceType.THUMBNAIL.getZCAction());
        // Only these two constants are checked: DOWNLOAD counts as original and STREAM does not.
        assertTrue(ResourceType.DOWNLOAD.isOriginal() && !ResourceType.STREAM.isOriginal());
    }

    @Test
    public void connectionTypeRanksBestFirst() {
        assertArrayEquals(new ConnectionType[] { ConnectionType.LAN, ConnectionType.WAN, ConnectionType.RELAY },
                ConnectionType.values());
        // BEST is the first constant and WORST is the last, so a lower ordinal ranks as a better
        // connection.
        assertEquals(ConnectionType.LAN, ConnectionType.BEST);
        assertEquals(ConnectionType.RELAY, ConnectionType.WORST);
    }

    @Test
    public void musicPlayerErrorCrossesAsOrdinal() {
        // Every constant must map back from its own ordinal.
        for (MusicPlayerError error : MusicPlayerError.values()) {
            assertEquals(error, MusicPlayerError.getError(error.ordinal()));
        }
        // A negative int falls back to UNKNOWN_ERROR.
        assertEquals(MusicPlayerError.UNKNOWN_ERROR, MusicPlayerError.getError(-1));
    }
}
