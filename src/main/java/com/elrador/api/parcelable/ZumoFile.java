package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.ZumoCastAPI;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.constants.internal.ZumoContentValues.Values;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A file or folder backed by a ContentValues, in the columns of the remote_files table. Identity
 * is the file id plus the server id, and parcelling writes that ContentValues as it is, followed
 * by the ancestor list.
 * <p>
 * A file entry of the server ("list" gives {"files": [entry, ...]}, "info" gives one entry, and
 * "update_file" and the local server info give one under "file_info") is a map with these keys:
 * <ul>
 * <li>"server_id" - id of the server holding the file</li>
 * <li>"local_server_file_id" - the file id; "local_server_parent_id" - the id of its folder</li>
 * <li>"name", "size" (bytes), "local_modified" (seconds since 1970)</li>
 * <li>"type" - "folder" or "file"</li>
 * <li>"category" - a FileCategory name, e.g. "Music"; missing or unknown reads as Other</li>
 * <li>"digest", "preview_type", "preview_url" - optional</li>
 * <li>"platform" - optional, only on a server's root folder</li>
 * <li>"ancestors" - only from "info" with include_ancestors: the folders between the server's
 * root and the file, both left out, outermost first, each one an entry like this one</li>
 * </ul>
 */
public class ZumoFile extends ContentValuesItem implements ZumoFileBase, Parcelable {

    private final List<ZumoFile> ancestors;

    /**
     * The values must hold "file_id", because getAsLong returns null for a missing key and
     * unboxing that null throws NullPointerException. Every other key may be missing.
     */
    public ZumoFile(ContentValues cv) {
        this(cv, new ArrayList<ZumoFile>());
    }

    private ZumoFile(ContentValues cv, List<ZumoFile> ancestors) {
        super(cv);
        this.ancestors = (ancestors != null) ? ancestors : new ArrayList<ZumoFile>();
    }

    @SuppressWarnings("unchecked")
    public ZumoFile(Map<String, Object> fileInfo) {
        super(fileValues(fileInfo, null));

        info.put(Keys.PARENT_FILE_ID, APIHelper.getLongValue(fileInfo, ZumoCastAPI.PARENT_ID, -1));
        info.put(Keys.FILETYPE, APIHelper.getValue(fileInfo, "type", null));
        info.put(Keys.FILE_CATEGORY, readCategory(fileInfo).ordinal());
        info.put(Keys.DIGEST, APIHelper.getValue(fileInfo, "digest", null));
        info.put(Keys.PREVIEW_TYPE, APIHelper.getValue(fileInfo, "preview_type", null));
        info.put(Keys.PREVIEW_URL, APIHelper.getValue(fileInfo, "preview_url", null));
        final String platform = APIHelper.getValue(fileInfo, "platform", null);
        if (platform != null) {
            info.put(Keys.SERVER_PLATFORM, platform);
        }

        ancestors = new ArrayList<ZumoFile>();
        final List<Map<String, Object>> ancestorInfos = (fileInfo != null)
                        ? (List<Map<String, Object>>) fileInfo.get("ancestors") : null;
        if (ancestorInfos != null) {
            for (Map<String, Object> ancestorInfo : ancestorInfos) {
                ancestors.add(new ZumoFile(ancestorInfo));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the values first and the ancestors second.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(ancestors);
    }

    /**
     * The server's id of the folder holding this file, or -1 when unknown.
     */
    public long getParentFileId() {
        return getLong(Keys.PARENT_FILE_ID, -1);
    }

    /**
     * "folder", "file", or null when unknown.
     */
    public String getType() {
        return info.getAsString(Keys.FILETYPE);
    }

    public boolean isDirectory() {
        return Values.FILETYPE_DIRECTORY.equals(getType());
    }

    public String getDigest() {
        return info.getAsString(Keys.DIGEST);
    }

    public String getPreviewType() {
        return info.getAsString(Keys.PREVIEW_TYPE);
    }

    public String getPreviewURL() {
        return info.getAsString(Keys.PREVIEW_URL);
    }

    /**
     * True only for a server's root folder, which carries the platform of its server.
     */
    public boolean hasSetServerPlatform() {
        return !StringUtils.isEmpty(getServerPlatform());
    }

    public String getServerPlatform() {
        return info.getAsString(Keys.SERVER_PLATFORM);
    }

    /**
     * The folders above this file, outermost first. Empty unless the server was asked for them.
     */
    public List<ZumoFile> getAncestors() {
        return ancestors;
    }

    public static final Parcelable.Creator<ZumoFile> CREATOR = new Parcelable.Creator<ZumoFile>() {
                                                                 @Override
                                                                 public ZumoFile createFromParcel(final Parcel source) {
                                                                     final ContentValues values = (ContentValues) source
                                                                                     .readParcelable(null);
                                                                     return new ZumoFile(values,
                                                                                     source.createTypedArrayList(CREATOR));
                                                                 }

                                                                 @Override
                                                                 public ZumoFile[] newArray(final int size) {
                                                                     return new ZumoFile[size];
                                                                 }
                                                             };

}
