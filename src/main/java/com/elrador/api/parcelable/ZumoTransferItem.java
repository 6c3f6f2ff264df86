/*
 * Holds the state of one transfer, either a file or a music group, so a screen can show it and a
 * service can pass it across processes as a Parcelable. The public constructor fixes the tag, file
 * and direction. Setters then fill in progress, status and music details as the transfer moves on.
 * writeToParcel and CREATOR copy every field through a Parcel in one fixed order, and the private
 * constructor rebuilds the object from those values. Identity rests on the tag alone, so hashing
 * and equality ignore every other field.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.constants.TaskStatus;
import com.elrador.utils.TypeUtils;

/**
 * A snapshot of one user transfer for display. The tag names the transfer, so two snapshots of
 * the same transfer taken at different times are equal. A file transfer carries its file; a music
 * group (artist, album, all songs or playlist) carries none.
 */
public class ZumoTransferItem implements Parcelable {

    /**
     * The transfer's identity: equals and hashCode read nothing else, and no setter changes it
     * after construction.
     */
    private String    tag;
    private ZumoFile  file;
    private boolean   download;
    private String    friendlyName;
    private TaskStatus status;
    /**
     * Display text kept beside status; setStatus and setStatusString are separate, so nothing
     * keeps the two in step.
     */
    private String    statusString;
    private long      completed;
    private long      total;
    private String    album;
    private String    artist;
    private String    serverId;
    //0 means no playlist
    private long      playlistId;

    // ===============================================================================
    // Constructors
    // ===============================================================================

    /**
     * @param file the transferred file, or null for a music group
     */
    public ZumoTransferItem(String tag, ZumoFile file, boolean isDownload) {
        // Leaves every other field at its default until a setter runs: status and names null,
        // counts 0 and playlistId 0, so a new group item is not yet a playlist.
        this.tag = tag;
        this.file = file;
        this.download = isDownload;
    }

    /**
     * Chains to the public constructor for tag, file and direction, then restores the fields a
     * parcel carries; only CREATOR calls it.
     */
    private ZumoTransferItem(
                             String tag,
                             ZumoFile file,
                             String serverId,
                             String friendlyName,
                             String statusString,
                             String album,
                             String artist,
                             TaskStatus status,
                             boolean download,
                             long playlistId,
                             long completed,
                             long total) {
        this(tag, file, download);
        this.serverId = serverId;
        this.friendlyName = friendlyName;
        this.statusString = statusString;
        this.album = album;
        this.artist = artist;
        this.status = status;
        this.playlistId = playlistId;
        this.completed = completed;
        this.total = total;
    }

    // ===============================================================================
    // ZumoTransferItem methods
    // ===============================================================================

    public String getTag() {
        return tag;
    }

    public ZumoFile getFile() {
        return file;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    /**
     * Bytes for a file, songs for a music group.
     */
    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    /**
     * Bytes for a file, songs for a music group.
     */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Only matters for a group: a positive id makes isPlaylist() true, while a file item stays a
     * non-playlist whatever id it gets.
     */
    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    /**
     * Only music group transfers carry no file.
     */
    public boolean isMusicGroup() {
        // There is no separate flag: passing a null file to a constructor is what makes an item a
        // group, and no setter changes the file later.
        return file == null;
    }

    public boolean isPlaylist() {
        // Both tests are needed: a null file with playlistId 7 gives true, a group with 0 or a
        // negative id gives false, and a file item gives false for any id.
        return isMusicGroup() && playlistId > 0;
    }

    // ===============================================================================
    // HASHCODE / EQUALS
    // ===============================================================================

    @Override
    public int hashCode() {
        // A null tag hashes to 0, matching equals, which treats two null tags as equal.
        return (tag == null) ? 0 : tag.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null argument fails instanceof, so equals(null) is false; an instance of a subclass
        // can still compare equal by tag.
        if (!(obj instanceof ZumoTransferItem)) {
            return false;
        }
        ZumoTransferItem other = (ZumoTransferItem) obj;
        if (tag == null) {
            return other.tag == null;
        }
        // Example: two items both tagged "t1" but with different status or progress are equal, so
        // HashSet.add with the newer snapshot keeps the old one in the set.
        return tag.equals(other.tag);
    }

    // ===============================================================================
    // Parcelable methods
    // ===============================================================================

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the parameter order of the private constructor, which CREATOR reads
        // back in the same order. Any change must be made in both places.
        out.writeString(tag);
        // A null file, as for a music group, is written as a null marker and readParcelable then
        // gives back null, so groups survive the round trip.
        out.writeParcelable(file, flags);
        out.writeString(serverId);
        out.writeString(friendlyName);
        out.writeString(statusString);
        out.writeString(album);
        out.writeString(artist);
        // The status is written by name, null when unset.
        out.writeString((status != null) ? (status.name()) : (null));
        // The boolean travels as 1 or 0 and is turned back into a boolean through
        // TypeUtils.getBooleanValue in the creator.
        out.writeInt(download ? 1 : 0);
        out.writeLong(playlistId);
        out.writeLong(completed);
        out.writeLong(total);
    }

    /**
     * Android finds this field by its name CREATOR when rebuilding the object from a parcel, so it
     * must stay public, static and so named.
     */
    public static final Parcelable.Creator<ZumoTransferItem> CREATOR = new Parcelable.Creator<ZumoTransferItem>() {
                                                                         @Override
                                                                         public ZumoTransferItem createFromParcel(
                                                                                         Parcel source) {
                                                                             String tag = source.readString();
                                                                             // ZumoFile's class loader lets the parcel find
                                                                             // ZumoFile's own creator for the nested object.
                                                                             ZumoFile file = (ZumoFile) source
                                                                                             .readParcelable(ZumoFile.class
                                                                                                             .getClassLoader());
                                                                             String serverId = source.readString();
                                                                             String friendlyName = source.readString();
                                                                             String statusString = source.readString();
                                                                             String album = source.readString();
                                                                             String artist = source.readString();
                                                                             String statusName = source.readString();
                                                                             // TaskStatus.valueOf needs the exact constant name
                                                                             // and throws IllegalArgumentException for any other,
                                                                             // so renaming a constant breaks reading a name
                                                                             // written under the old one; null maps back to no
                                                                             // status.
                                                                             TaskStatus status = (statusName != null)
                                                                                             ? (TaskStatus.valueOf(statusName))
                                                                                             : (null);
                                                                             boolean download = TypeUtils
                                                                                             .getBooleanValue(source
                                                                                                             .readInt());
                                                                             // The three longs are read as playlistId, completed,
                                                                             // total, the order writeToParcel wrote them;
                                                                             // swapping two would silently mix their values
                                                                             // because all share one type.
                                                                             long playlistId = source.readLong();
                                                                             long completed = source.readLong();
                                                                             long total = source.readLong();
                                                                             return new ZumoTransferItem(tag,
                                                                                             file,
                                                                                             serverId,
                                                                                             friendlyName,
                                                                                             statusString,
                                                                                             album,
                                                                                             artist,
                                                                                             status,
                                                                                             download,
                                                                                             playlistId,
                                                                                             completed,
                                                                                             total);
                                                                         }

                                                                         @Override
                                                                         public ZumoTransferItem[] newArray(
                                                                                         int size) {
                                                                             // Returns an array of nulls for the framework to
                                                                             // fill.
                                                                             return new ZumoTransferItem[size];
                                                                         }
                                                                     };

    @Override
    public String toString() {
        // Shows only tag, status and friendly name; an unset one prints as null.
        return getClass().getSimpleName() + " Tag=" + getTag() + ", Status=" + getStatus()
               + ", FriendlyName=" + getFriendlyName();
    }

}
