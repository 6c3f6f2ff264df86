package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * What a local server tells about playing one media file (get_media_info) with the stream
 * parameters of the request. The reply is a video node map as ZumoVideo reads it ("file_info",
 * "id", "width", "height", "length", "drm", "can_open", ...) with these keys added:
 * "needs_transcode" (the file is not streamed as it is), "target_format" (the format it is
 * streamed in, e.g. "mp4") and "error_message" (set when the file cannot be played).
 */
public class MediaInfo implements Parcelable {

    private String    targetFormat;
    private String    errorMessage;
    private boolean   needsTranscode;
    private boolean   drm;
    private boolean   canOpen;
    private ZumoVideo videoInfo;

    // ===============================================================================
    // Constructors
    // ===============================================================================

    private MediaInfo(
                      String targetFormat,
                      String errorMessage,
                      boolean needsTranscode,
                      boolean drm,
                      boolean canOpen,
                      ZumoVideo videoInfo) {
        this.targetFormat = targetFormat;
        this.errorMessage = errorMessage;
        this.needsTranscode = needsTranscode;
        this.drm = drm;
        this.canOpen = canOpen;
        this.videoInfo = videoInfo;
    }

    public MediaInfo(Map<String, Object> map, LocalServerInfo server) {
        this.targetFormat = APIHelper.getValue(map, "target_format", null);
        this.errorMessage = APIHelper.getValue(map, "error_message", null);
        this.needsTranscode = APIHelper.getBooleanValue(map, "needs_transcode", false);
        // The same keys and defaults as ZumoVideo reads.
        this.drm = APIHelper.getBooleanValue(map, "drm", false);
        this.canOpen = APIHelper.getBooleanValue(map, "can_open", false);
        // Only a local server answers with video metadata, and ZumoVideo rejects a null server.
        this.videoInfo = (server != null) ? (new ZumoVideo(map, server)) : (null);
    }

    // ===============================================================================
    // MediaInfo methods
    // ===============================================================================

    public boolean needsTranscode() {
        return needsTranscode;
    }

    public String getTargetFormat() {
        return targetFormat;
    }

    public boolean hasErrorMessage() {
        return !StringUtils.isEmpty(errorMessage);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isDrm() {
        return drm;
    }

    public boolean canOpen() {
        return canOpen;
    }

    /**
     * The file's metadata as a video, or null when no local server answered.
     */
    public ZumoVideo getVideoInfo() {
        return videoInfo;
    }

    // ===============================================================================
    // Parcelable methods
    // ===============================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the constructor's parameter order, which CREATOR reads back. Any
        // change must be made in both places.
        out.writeString(targetFormat);
        out.writeString(errorMessage);
        out.writeInt(needsTranscode ? 1 : 0);
        out.writeInt(drm ? 1 : 0);
        out.writeInt(canOpen ? 1 : 0);
        out.writeParcelable(videoInfo, flags);
    }

    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
                                                                  @Override
                                                                  public MediaInfo createFromParcel(Parcel source) {
                                                                      String targetFormat = source.readString();
                                                                      String errorMessage = source.readString();
                                                                      boolean needsTranscode = TypeUtils
                                                                                      .getBooleanValue(source.readInt());
                                                                      boolean drm = TypeUtils.getBooleanValue(source
                                                                                      .readInt());
                                                                      boolean canOpen = TypeUtils
                                                                                      .getBooleanValue(source.readInt());
                                                                      ZumoVideo videoInfo = (ZumoVideo) source
                                                                                      .readParcelable(ZumoVideo.class
                                                                                                      .getClassLoader());
                                                                      return new MediaInfo(targetFormat,
                                                                                      errorMessage,
                                                                                      needsTranscode,
                                                                                      drm,
                                                                                      canOpen,
                                                                                      videoInfo);
                                                                  }

                                                                  @Override
                                                                  public MediaInfo[] newArray(int size) {
                                                                      return new MediaInfo[size];
                                                                  }
                                                              };

    @Override
    public String toString() {
        return getClass().getSimpleName() + " TargetFormat=" + getTargetFormat()
               + ", NeedsTranscode=" + needsTranscode() + ", CanOpen=" + canOpen();
    }

}
