/*
 * Holds one update report, built either from a reply map or from a parcel, and tells the caller
 * whether its own version is behind and whether the update must be taken. The map constructor
 * fills missing keys with null, null and false, so a sparse reply reads as no update. Parcelling
 * writes the three fields in a fixed order that CREATOR reads back into the three-argument
 * constructor.
 */
package com.elrador.api.parcelable;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;
import com.elrador.utils.VersionUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The newest client release as the account service reports it (get_update_info):
 * "latest_version" (dotted numbers, e.g. "1.2.3"), "update_url" (where to get it, e.g. a market
 * link) and "required" (true when older clients must update). A missing reply or key means no
 * update.
 */
public class UpdateInfo implements Parcelable {

    /**
     * May be null or empty, which updateAvailable reads as no release reported.
     */
    private String  latestVersion;
    private String  updateUrl;
    private boolean required;

    // ===============================================================================
    // Constructors
    // ===============================================================================

    public UpdateInfo(String latestVersion, String updateUrl, boolean required) {
        this.latestVersion = latestVersion;
        this.updateUrl = updateUrl;
        this.required = required;
    }

    public UpdateInfo(Map<String, Object> map) {
        this.latestVersion = APIHelper.getValue(map, "latest_version", null);
        this.updateUrl = APIHelper.getValue(map, "update_url", null);
        // Defaults to false, so a reply without "required" never forces an update.
        this.required = APIHelper.getBooleanValue(map, "required", false);
    }

    // ===============================================================================
    // UpdateInfo methods
    // ===============================================================================

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * True when the reported release is newer than currentVersion.
     */
    public boolean updateAvailable(String currentVersion) {
        // The empty check runs first, so versionCompare is never given a null or empty latest
        // version. A negative result is read as currentVersion ranking below the reported release.
        return !StringUtils.isEmpty(latestVersion)
               && VersionUtils.versionCompare(currentVersion, latestVersion) < 0;
    }

    public boolean updateRequired() {
        return required;
    }

    /**
     * The update link, or null when none was reported.
     */
    public Uri getUpdateUri() {
        // Null and empty both give null here, instead of an empty Uri from Uri.parse.
        return StringUtils.isEmpty(updateUrl) ? null : Uri.parse(updateUrl);
    }

    // ===============================================================================
    // Parcelable methods
    // ===============================================================================

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the constructor's parameter order, which CREATOR reads back. Any
        // change must be made in both places.
        out.writeString(latestVersion);
        out.writeString(updateUrl);
        // The flag goes out as an int, 1 for true and 0 for false, and CREATOR turns it back into
        // a boolean through TypeUtils.
        out.writeInt(required ? 1 : 0);
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
                                                                   @Override
                                                                   public UpdateInfo createFromParcel(Parcel source) {
                                                                       // The reads follow the same order as writeToParcel:
                                                                       // version, then URL, then the flag int.
                                                                       String latestVersion = source.readString();
                                                                       String updateUrl = source.readString();
                                                                       boolean required = TypeUtils
                                                                                       .getBooleanValue(source.readInt());
                                                                       return new UpdateInfo(latestVersion,
                                                                                       updateUrl,
                                                                                       required);
                                                                   }

                                                                   @Override
                                                                   public UpdateInfo[] newArray(int size) {
                                                                       return new UpdateInfo[size];
                                                                   }
                                                               };

    @Override
    public String toString() {
        // Goes through the getters, so fields that were never set print as "null" and no exception
        // is thrown.
        return getClass().getSimpleName() + " LatestVersion=" + getLatestVersion()
               + ", Required=" + updateRequired() + ", UpdateUrl=" + getUpdateUrl();
    }

}
