package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoCombinedAggregateBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.internal.ZumoContentValues.Keys;
import com.elrador.utils.APIHelper;

import java.util.Map;

/**
 * A node or leaf of the combined aggregate tree backed by a ContentValues, in the columns of the
 * combined_aggr table. Identity is the file id plus the server id, and parcelling writes that
 * ContentValues as it is.
 * <p>
 * A child of get_combined_aggregate_nodes is a map with the node's values at the top level: "id"
 * (media id, the node id), "parent_id" (the parent node's id), "relative_path", "is_leaf"; and its
 * file (a node's folder, a leaf's media file) under "file_info": "server_id",
 * "local_server_file_id", "name", "size", "local_modified" (seconds), "category" (a FileCategory
 * name). The local copy keys children by file id, so every child needs one. Without "server_id"
 * the id of the given server is used.
 */
public class ZumoCombinedAggregate extends ContentValuesItem implements ZumoCombinedAggregateBase,
                Parcelable {

    /**
     * This constructor is used when unparcelling. The values must hold "file_id", because
     * getAsLong returns null for a missing key and unboxing that null throws NullPointerException.
     */
    public ZumoCombinedAggregate(ContentValues cv) {
        super(cv);
    }

    public ZumoCombinedAggregate(Map<String, Object> infoMap, LocalServerInfo server) {
        super(fileValues(fileInfo(infoMap), server));

        info.put(Keys.FILE_CATEGORY, readCategory(fileInfo(infoMap)).ordinal());

        // node values in the top level response
        info.put(Keys.METADATA_ID, APIHelper.getLongValue(infoMap, "id", -1));
        info.put(Keys.PARENT_ID, APIHelper.getLongValue(infoMap, "parent_id", -1));
        info.put(Keys.RELATIVE_PATH, APIHelper.getValue(infoMap, "relative_path", null));
        info.put(Keys.IS_LEAF, APIHelper.getBooleanValue(infoMap, "is_leaf", false));
    }

    @Override
    public long getMediaId() {
        return getLong(Keys.METADATA_ID, -1);
    }

    @Override
    public String getRelativePath() {
        return info.getAsString(Keys.RELATIVE_PATH);
    }

    @Override
    public boolean isLeaf() {
        return getBoolean(Keys.IS_LEAF);
    }

    @Override
    public boolean isNode() {
        return !isLeaf();
    }

    public static final Parcelable.Creator<ZumoCombinedAggregate> CREATOR = new Parcelable.Creator<ZumoCombinedAggregate>() {
                                                                              @Override
                                                                              public ZumoCombinedAggregate createFromParcel(final Parcel source) {
                                                                                  return new ZumoCombinedAggregate(
                                                                                                  (ContentValues) source.readParcelable(null));
                                                                              }

                                                                              @Override
                                                                              public ZumoCombinedAggregate[] newArray(final int size) {
                                                                                  return new ZumoCombinedAggregate[size];
                                                                              }
                                                                          };

}
