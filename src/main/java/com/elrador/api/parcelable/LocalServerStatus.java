/*
 * Holds a parcelable snapshot of one local server's status: its name, id, connection type ordinal,
 * first-discovery and deleted flags, and API version. The constructor fills every field and no
 * shown method changes one, so an instance crosses a Parcel and is rebuilt unchanged.
 * writeToParcel and CREATOR must handle the six values in the same order and types. The ordinal
 * drives the reachability checks, and the version drives the auto-upload check.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.ConnectionType;
import com.elrador.utils.TypeUtils;
import com.elrador.utils.VersionUtils;

/**
 * A snapshot of one local server for display: its name and id, and how it is reached right now.
 * The connection type travels as its ordinal, -1 while the server is offline.
 */
public class LocalServerStatus implements Parcelable {

    private String  name;
    private String  serverId;
    /**
     * A ConnectionType ordinal, so reordering the enum's constants changes what a parcelled value
     * means; any negative value means offline.
     */
    private int     connectionType;
    /**
     * Passed through unchanged and parcelled as an int 1 or 0.
     */
    private boolean firstDiscovery;
    /**
     * Has no getter; it travels through the parcel and appears in toString.
     */
    private boolean deleted;
    /**
     * May be null, which makes supportsAutoUpload return false.
     */
    private String  apiVersion;

    // ===============================================================================
    // Constructors
    // ===============================================================================

    /**
     * @param connectionType the ConnectionType ordinal of the best connection, or -1 when offline
     */
    public LocalServerStatus(
                             String name,
                             String serverId,
                             int connectionType,
                             boolean firstDiscovery,
                             boolean deleted,
                             String apiVersion) {
        this.name = name;
        this.serverId = serverId;
        // No range check is made here; an ordinal past the last ConnectionType constant only fails
        // when getConnectionType indexes the array.
        this.connectionType = connectionType;
        this.firstDiscovery = firstDiscovery;
        this.deleted = deleted;
        this.apiVersion = apiVersion;
    }

    // ===============================================================================
    // LocalServerStatus methods
    // ===============================================================================

    public String getName() {
        return name;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isReachable() {
        // Any negative value counts as offline, not only -1; 0 is reachable, over the first
        // ConnectionType constant.
        return connectionType >= 0;
    }

    /**
     * The type of the best connection, or null while the server is offline.
     */
    public ConnectionType getConnectionType() {
        // For -1, isReachable is false and null is returned without indexing; a value at or above
        // the constant count throws ArrayIndexOutOfBoundsException.
        return isReachable() ? ConnectionType.values()[connectionType] : null;
    }

    public boolean getFirstDiscovery() {
        return firstDiscovery;
    }

    /**
     * Auto upload (store_auto_upload) belongs to the local server API this client speaks, so any
     * server of that API version or a later one takes it.
     */
    public boolean supportsAutoUpload() {
        // The null check comes first so versionCompare never receives null.
        return apiVersion != null
               && VersionUtils.versionCompare(apiVersion, LocalServerInfo.CURRENT_API_VERSION) >= 0;
    }

    // ===============================================================================
    // Parcelable methods
    // ===============================================================================

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and ints, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the constructor's parameter order, which CREATOR reads back. Any
        // change must be made in both places.
        out.writeString(name);
        out.writeString(serverId);
        // Written as a raw int so -1 for offline survives the round trip.
        out.writeInt(connectionType);
        // CREATOR turns these ints back into booleans through TypeUtils.getBooleanValue.
        out.writeInt(firstDiscovery ? 1 : 0);
        out.writeInt(deleted ? 1 : 0);
        out.writeString(apiVersion);
    }

    /**
     * Android finds this factory through the public static field named CREATOR when it unparcels a
     * LocalServerStatus.
     */
    public static final Parcelable.Creator<LocalServerStatus> CREATOR = new Parcelable.Creator<LocalServerStatus>() {
                                                                          @Override
                                                                          public LocalServerStatus createFromParcel(
                                                                                          Parcel source) {
                                                                              String name = source.readString();
                                                                              String serverId = source.readString();
                                                                              // Read third, after the two strings, just as it was
                                                                              // written; reading out of order would shift every
                                                                              // later value.
                                                                              int connectionType = source.readInt();
                                                                              boolean firstDiscovery = TypeUtils
                                                                                              .getBooleanValue(source
                                                                                                              .readInt());
                                                                              boolean deleted = TypeUtils
                                                                                              .getBooleanValue(source
                                                                                                              .readInt());
                                                                              String apiVersion = source.readString();
                                                                              // Rebuilds through the public constructor with the
                                                                              // six values in the order they were read.
                                                                              return new LocalServerStatus(name,
                                                                                              serverId,
                                                                                              connectionType,
                                                                                              firstDiscovery,
                                                                                              deleted,
                                                                                              apiVersion);
                                                                          }

                                                                          @Override
                                                                          public LocalServerStatus[] newArray(
                                                                                          int size) {
                                                                              // Lets the framework allocate an array of the
                                                                              // requested size for parcelled arrays; its slots
                                                                              // start null.
                                                                              return new LocalServerStatus[size];
                                                                          }
                                                                      };

    @Override
    public String toString() {
        // An offline server prints a null ConnectionType; firstDiscovery and apiVersion are left
        // out.
        return getClass().getSimpleName() + " Name=" + getName() + ", ServerID=" + getServerId()
               + ", ConnectionType=" + getConnectionType() + ", Deleted=" + deleted;
    }

}
