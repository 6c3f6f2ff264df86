/*
 * Writes each parcelable model into a Parcel and reads it back through its CREATOR, then checks
 * that the copy is equal to the original and that its getters still return what was put in. One
 * test covers items built from a ContentValues row and the other covers items built from separate
 * fields. Both tests go through roundTrip, which owns the Parcel for one write and one read.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.FileCategory;
import com.elrador.constants.TaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What crosses the binder or travels as an Intent extra comes back whole from a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * The write uses flags 0, and the copy comes only from the creator passed in, so a type whose
     * CREATOR reads fields in a different order from writeToParcel fails here.
     */
    private static <T extends Parcelable> T roundTrip(T in, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            in.writeToParcel(parcel, 0);
            // Writing leaves the data position at the end of what was written, so without this
            // rewind the creator would read from past the data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Recycling in finally hands the Parcel back even when writeToParcel or
            // createFromParcel throws.
            parcel.recycle();
        }
    }

    /**
     * Builds a row with the column keys these items read. The size is fixed at 1234,
     * user_downloaded is 1, and the category is stored as an int ordinal: Music is 1 in the order
     * PersistedEnumsTest pins.
     */
    private static ContentValues values(long fileId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("file_id", fileId);
        cv.put("server_id", "srv");
        cv.put("file_name", name);
        cv.put("size", 1234L);
        cv.put("category", FileCategory.Music.ordinal());
        cv.put("user_downloaded", 1);
        return cv;
    }

    @Test
    public void contentValuesBackedItemsKeepTheirValues() {
        ZumoFile file = roundTrip(new ZumoFile(values(7, "a.mp3")), ZumoFile.CREATOR);
        // The expected item is built fresh from an identical row, so this checks equals as well as
        // the parcel.
        assertEquals(new ZumoFile(values(7, "a.mp3")), file);
        assertEquals("a.mp3", file.getFileName());
        assertEquals(1234L, file.getFileSize());
        // The stored ordinal 1 has to come back as Music.
        assertEquals(FileCategory.Music, file.getCategory());

        ZumoSong song = new ZumoSong(8, "srv", "Artist", "Album", "Title");
        // The flag is set after construction, so the parcel has to carry state changed since the
        // item was built.
        song.setFileCached(true);
        ZumoSong songBack = roundTrip(song, ZumoSong.CREATOR);
        assertEquals(song, songBack);
        assertEquals("Album", songBack.getAlbum());
        assertTrue(songBack.isFileCached());

        ZumoPhoto photo = new ZumoPhoto(values(9, "p.jpg"));
        // The row says user_downloaded 1, and clearing the flag here shows that the parcel carries
        // the changed value and not the original row.
        photo.setUserDownload(false);
        ZumoPhoto photoBack = roundTrip(photo, ZumoPhoto.CREATOR);
        assertEquals(photo, photoBack);
        assertFalse(photoBack.isUserDownload());

        // The aggregate is checked through its id and name only, without equals.
        ZumoCombinedAggregate aggr = roundTrip(new ZumoCombinedAggregate(values(10, "node")),
                ZumoCombinedAggregate.CREATOR);
        assertEquals(10L, aggr.getFileId());
        assertEquals("node", aggr.getFileName());
    }

    @Test
    public void fieldByFieldItemsKeepTheirValues() {
        // The transfer item holds a ZumoFile, and the last check below shows that the nested file
        // crosses with it.
        ZumoTransferItem item = new ZumoTransferItem("tag-1", new ZumoFile(values(7, "a.mp3")), true);
        item.setStatus(TaskStatus.RUNNING);
        item.setCompleted(10);
        item.setTotal(100);
        ZumoTransferItem itemBack = roundTrip(item, ZumoTransferItem.CREATOR);
        assertEquals(item, itemBack);
        assertEquals(TaskStatus.RUNNING, itemBack.getStatus());
        assertEquals(100L, itemBack.getTotal());
        assertEquals("a.mp3", itemBack.getFile().getFileName());

        // The connection type crosses as an int, and WAN's ordinal 1 must map back to WAN.
        LocalServerStatus status = roundTrip(new LocalServerStatus("Home", "srv",
                ConnectionType.WAN.ordinal(), true, false, "1.5"), LocalServerStatus.CREATOR);
        assertEquals(ConnectionType.WAN, status.getConnectionType());
        assertTrue(status.isReachable());
        // Uses -1 as the connection type together with false flags, and the copy must still report
        // unreachable.
        LocalServerStatus offline = roundTrip(new LocalServerStatus("Home", "srv", -1, false, false,
                "1.5"), LocalServerStatus.CREATOR);
        assertFalse(offline.isReachable());

        // With version "2.0", an older "1.9" counts as an update, while an equal "2.0" does not.
        UpdateInfo update = roundTrip(new UpdateInfo("2.0", "http://127.0.0.1/app", true), UpdateInfo.CREATOR);
        assertTrue(update.updateAvailable("1.9"));
        assertFalse(update.updateAvailable("2.0"));
        assertTrue(update.updateRequired());

        // A list of one song goes through inside the results, along with the server id, a status
        // of 205 and a last-synced value of 42.
        MusicSyncResults results = roundTrip(new MusicSyncResults("srv", 205L, 42L,
                Arrays.asList(new ZumoSong(8, "srv", "A", "B", "C"))), MusicSyncResults.CREATOR);
        assertEquals("srv", results.getServerId());
        assertEquals(205L, results.getStatus());
        assertEquals(42L, results.getLastSynced());
        assertEquals("C", results.getResults().get(0).getTitle());
    }
}
