/*
 * Maps a remote file to a drawable resource id for its list icon, and decodes those drawables into
 * bitmaps on demand. getIconForFile calls getForFile, which picks a constant by server platform
 * first, then directory, then media category, and finally by file-name extension through an
 * extension table built on first use. The chosen constant then gives a cached or uncached resource
 * id. Each constant holds two ids and two bitmaps, each bitmap decoded on its first request and
 * kept on the constant afterwards.
 */
package com.elrador.constants;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoFile;

import java.util.HashMap;
import java.util.Map;

public enum IconInfo {
    /**
     * Each constant passes the same id twice, so the inflated and deflated ids, and so the cached
     * and uncached icons, match for every entry.
     */
    FOLDER(R.drawable.ic_list_file_folder, R.drawable.ic_list_file_folder),
    WORD(R.drawable.ic_list_file_word, R.drawable.ic_list_file_word),
    EXCEL(R.drawable.ic_list_file_excel, R.drawable.ic_list_file_excel),
    POWERPOINT(R.drawable.ic_list_file_powerpoint, R.drawable.ic_list_file_powerpoint),
    IMAGE(R.drawable.ic_list_file_image, R.drawable.ic_list_file_image),
    PDF(R.drawable.ic_list_file_pdf, R.drawable.ic_list_file_pdf),
    TEXT(R.drawable.ic_list_file_text, R.drawable.ic_list_file_text),
    MUSIC(R.drawable.ic_list_file_music, R.drawable.ic_list_file_music),
    VIDEO(R.drawable.ic_list_file_video, R.drawable.ic_list_file_video),
    /**
     * All four platform constants share one server icon; they differ only as distinct return
     * values of getForServerPlatform.
     */
    MAC(R.drawable.ic_list_server_all, R.drawable.ic_list_server_all),
    LINUX(R.drawable.ic_list_server_all, R.drawable.ic_list_server_all),
    WINDOWS(R.drawable.ic_list_server_all, R.drawable.ic_list_server_all),
    ANDROID(R.drawable.ic_list_server_all, R.drawable.ic_list_server_all),
    DOWNLOADED(R.drawable.ic_downloaded, R.drawable.ic_downloaded),
    DEFAULT(R.drawable.ic_list_file_unknown, R.drawable.ic_list_file_unknown);

    /**
     * The inflated id backs getCachedIcon and the deflated id backs getUncachedIcon.
     */
    private int inflated_icon_id;
    private int deflated_icon_id;

    /**
     * Both stay null until the matching getter is first called.
     */
    private Bitmap inflated_icon_bitmap;
    private Bitmap deflated_icon_bitmap;

    private IconInfo(int inflated_id, int deflated_id) {
        this.deflated_icon_id = deflated_id;
        this.inflated_icon_id = inflated_id;
        this.deflated_icon_bitmap = null;
        this.inflated_icon_bitmap = null;
    }

    /**
     * Decodes on the first call and returns the same Bitmap afterwards; the Resources argument is
     * used only on that first call, since the result is stored on the enum constant and shared by
     * every caller.
     */
    public Bitmap getInflatedBitmap(Resources res) {
        if (inflated_icon_bitmap == null)
            inflated_icon_bitmap = BitmapFactory.decodeResource(res, inflated_icon_id);
        return inflated_icon_bitmap;
    }

    /**
     * Same caching as getInflatedBitmap, for the deflated id.
     */
    public Bitmap getDeflatedBitmap(Resources res) {
        if (deflated_icon_bitmap == null)
            deflated_icon_bitmap = BitmapFactory.decodeResource(res, deflated_icon_id);
        return deflated_icon_bitmap;
    }

    /**
     * Returns 0 when file is null, since getForFile then yields null; otherwise a file whose
     * isFileCached is true gets the inflated id and any other gets the deflated one.
     */
    public static int
    getIconForFile(ZumoFile file) {
        IconInfo iconInfo = getForFile(file);
        return iconInfo == null ? 0 : (file.isFileCached() ? iconInfo.getCachedIcon() : iconInfo.getUncachedIcon());
    }

    public int getCachedIcon() {
        return inflated_icon_id;
    }

    public int getUncachedIcon() {
        return deflated_icon_id;
    }

    private static IconInfo getForFile(ZumoFile file) {
        IconInfo iconInfo = null;

        if (file == null) {
            iconInfo = null;
        } else if (file.hasSetServerPlatform()) {
            iconInfo = getForServerPlatform(file.getServerPlatform());
        } else if (file.isDirectory()) {
            iconInfo = FOLDER;
        } else {
            // Media category is checked before the extension, so a file of category Music named
            // notes.txt gets MUSIC, not TEXT.
            switch (file.getCategory()) {
                case Music:
                    iconInfo = IconInfo.MUSIC;
                    break;
                case Photo:
                    iconInfo = IconInfo.IMAGE;
                    break;
                case Video:
                    iconInfo = IconInfo.VIDEO;
                    break;
                default:
                    iconInfo = getForFileName(file.getFileName());
                    break;
            }
        }

        return iconInfo;
    }

    /**
     * Each test calls equals on the constant, so a null or unmatched platform, including other
     * capitalisation such as mac, falls through to WINDOWS.
     */
    private static IconInfo getForServerPlatform(String platform) {
        return ZDConstants.SERVER_PLATFORM_MAC.equals(platform) ? MAC :
               ZDConstants.SERVER_PLATFORM_LINUX.equals(platform) ? LINUX :
               ZDConstants.SERVER_PLATFORM_ANDROID.equals(platform) ? ANDROID :
               ZDConstants.SERVER_PLATFORM_DOWNLOADED.equals(platform) ? DOWNLOADED :
               WINDOWS;
    }

    /**
     * Filled on the first call to getForFileName and not rebuilt afterwards.
     */
    private static Map<String, IconInfo> extMap;
    private static IconInfo getForFileName(String fileName) {
        if (extMap == null)
            initExtMap();

        // Takes the text after the last dot: report.final.docx gives docx and so WORD; README has
        // no dot and archive. ends in one, so both give an empty extension and end as DEFAULT.
        int idx = fileName.lastIndexOf('.');
        String ext = "";
        if (idx >= 0)
            ext = fileName.substring(idx+1);

        // The lookup is exact and case-sensitive, so PHOTO.JPG finds no entry and gets DEFAULT.
        IconInfo iconInfo = extMap.get(ext);
        if (iconInfo == null)
            iconInfo = DEFAULT;

        return iconInfo;
    }

    /**
     * Keys are lower-case extensions without the dot, and each appears once, so the order of the
     * puts does not change the result.
     */
    private static void initExtMap() {
        if (extMap == null)
            extMap = new HashMap<String, IconInfo>();

        // Word
        extMap.put("doc", WORD);
        extMap.put("docx", WORD);
        extMap.put("pages", WORD);

        // Excel
        extMap.put("xls", EXCEL);
        extMap.put("xlsx", EXCEL);
        extMap.put("numbers", EXCEL);

        // PowerPoint
        extMap.put("ppt", POWERPOINT);
        extMap.put("pps", POWERPOINT);
        extMap.put("pptx", POWERPOINT);
        extMap.put("ppsx", POWERPOINT);
        extMap.put("key", POWERPOINT);

        // Images
        extMap.put("jpg", IMAGE);
        extMap.put("jpeg", IMAGE);
        extMap.put("png", IMAGE);
        extMap.put("gif", IMAGE);
        extMap.put("bmp", IMAGE);
        extMap.put("tiff", IMAGE);

        // PDF
        extMap.put("pdf", PDF);

        // Text
        extMap.put("txt", TEXT);
        extMap.put("rtf", TEXT);

        // Music
        extMap.put("mp3", MUSIC);
        extMap.put("m4a", MUSIC);

        // Videos
        extMap.put("mp4", VIDEO);
        extMap.put("m4v", VIDEO);
        extMap.put("mov", VIDEO);
        extMap.put("3gp", VIDEO);
    }
}
