/*
 * Part of the home media server stand-in: the catalog of the folder it serves.
 */
package com.elrador.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the home media server stand-in (see HomeServerStub): the catalog of the real folder it
 * serves. Every file and folder gets a number from its relative path, assigned in walk order
 * (sorted names) and kept for as long as the stand-in runs, so a path that disappears and comes
 * back keeps its number. From the folder it derives the library the server offers: songs from
 * {@code Artist/Album/NN Title.ext} paths, photos and videos by file type, playlists from
 * {@code .m3u}/{@code .m3u8} files, photo albums from the folders holding photos or videos.
 * It also remembers when each library item last changed or vanished, which the get_changed_*
 * answers need.
 */
final class MediaFolder {

    /** FileCategory names, as the app reads them from "category". */
    static final String DOCUMENT = "Document";
    static final String MUSIC = "Music";
    static final String VIDEO = "Video";
    static final String PHOTO = "Photo";
    static final String OTHER = "Other";

    static final long ROOT_ID = 1;

    private static final Set<String> MUSIC_TYPES = new HashSet<String>(Arrays.asList(
            "mp3", "m4a", "aac", "ogg", "oga", "flac", "wav", "wma", "amr", "mid", "midi", "aif", "aiff", "au"));
    private static final Set<String> VIDEO_TYPES = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "3gp", "3gpp", "3g2", "mov", "avi", "mkv", "wmv", "flv", "webm", "mpg", "mpeg", "ts"));
    private static final Set<String> PHOTO_TYPES = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> DOCUMENT_TYPES = new HashSet<String>(Arrays.asList(
            "pdf", "doc", "docx", "txt", "rtf", "odt", "ods", "odp", "xls", "xlsx", "ppt", "pptx", "csv",
            "htm", "html", "epub", "m3u", "m3u8", "xml", "json", "md"));
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        String[][] types = {
            {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"ogg", "audio/ogg"},
            {"oga", "audio/ogg"}, {"flac", "audio/flac"}, {"wav", "audio/x-wav"}, {"wma", "audio/x-ms-wma"},
            {"amr", "audio/amr"}, {"mid", "audio/midi"}, {"midi", "audio/midi"}, {"aif", "audio/x-aiff"},
            {"aiff", "audio/x-aiff"}, {"au", "audio/basic"},
            {"mp4", "video/mp4"}, {"m4v", "video/x-m4v"}, {"3gp", "video/3gpp"}, {"3gpp", "video/3gpp"},
            {"3g2", "video/3gpp2"}, {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"},
            {"mkv", "video/x-matroska"}, {"wmv", "video/x-ms-wmv"}, {"flv", "video/x-flv"},
            {"webm", "video/webm"}, {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"ts", "video/mp2t"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"webp", "image/webp"},
            {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"},
            {"m3u", "audio/x-mpegurl"}, {"m3u8", "application/vnd.apple.mpegurl"}, {"csv", "text/csv"},
            {"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"},
            {"ppt", "application/vnd.ms-powerpoint"}, {"rtf", "application/rtf"},
        };
        for (String[] type : types) {
            MIME_TYPES.put(type[0], type[1]);
        }
    }

    private static final Pattern DISK_TRACK_TITLE = Pattern.compile("^(\\d{1,2})-(\\d{1,3})[\\s._-]*(.*)$");
    private static final Pattern TRACK_TITLE = Pattern.compile("^(\\d{1,3})(?:[\\s._-]+(.*))?$");
    private static final String[] COVER_NAMES = {"cover", "folder", "front", "albumart", "poster"};

    /** One file or folder as last seen. */
    static final class Entry {
        final long id;
        final long parentId;
        /** Relative path with '/' separators; "" for the root. */
        final String path;
        final String name;
        final File file;
        final boolean dir;
        final long size;
        final long modified;
        final String category;

        Entry(long id, long parentId, String path, String name, File file, boolean dir) {
            this.id = id;
            this.parentId = parentId;
            this.path = path;
            this.name = name;
            this.file = file;
            this.dir = dir;
            this.size = dir ? 0 : file.length();
            this.modified = file.lastModified();
            this.category = dir ? OTHER : categoryOf(name);
        }

        /** The path the app uses: "/" for the root, "/a/b.mp3" below it. */
        String remotePath() {
            return "/" + path;
        }

        String extension() {
            return extensionOf(name);
        }

        String mimeType() {
            return mimeTypeOf(name);
        }

        boolean isPlaylist() {
            String ext = extension();
            return !dir && (ext.equals("m3u") || ext.equals("m3u8"));
        }
    }

    /** The library kinds get_changed_* reports. */
    enum Kind {
        SONGS, VIDEOS, PHOTOS, PLAYLISTS, PHOTO_ALBUMS
    }

    /** When one library item last changed, and whether it is gone. */
    private static final class Stamp {
        String signature;
        long changedAt;
        long deletedAt;
    }

    /** A page of a get_changed_* answer. */
    static final class Changes {
        final List<Long> ids = new ArrayList<Long>();
        final Set<Long> deleted = new HashSet<Long>();
        boolean more;
        long scannedAt;
    }

    private final File root;
    private final MediaProbe probe = new MediaProbe();
    private final long startedAt = System.currentTimeMillis();

    private final Map<String, Long> idsByPath = new HashMap<String, Long>();
    private long nextId = ROOT_ID;

    private Map<Long, Entry> entries = new LinkedHashMap<Long, Entry>();
    private Map<Long, List<Entry>> children = new HashMap<Long, List<Entry>>();
    private final Map<Kind, Map<Long, Stamp>> stamps = new HashMap<Kind, Map<Long, Stamp>>();
    private long scannedAt;

    MediaFolder(File root) throws IOException {
        this.root = root.getCanonicalFile();
        if (!this.root.isDirectory()) {
            throw new IOException("Not a folder: " + root);
        }
        for (Kind kind : Kind.values()) {
            stamps.put(kind, new HashMap<Long, Stamp>());
        }
        rescan();
    }

    File root() {
        return root;
    }

    MediaProbe probe() {
        return probe;
    }

    /** Server time (ms) when the catalog began: changes before it are unknown. */
    long startedAt() {
        return startedAt;
    }

    // ---------------------------------------------------------------------------------------
    // scanning
    // ---------------------------------------------------------------------------------------

    /** Walks the folder again unless it was walked within the last second. */
    synchronized void refresh() {
        if (System.currentTimeMillis() - scannedAt >= 1000) {
            rescan();
        }
    }

    /** Walks the folder now (after a change made through the server itself). */
    synchronized void rescan() {
        Map<Long, Entry> found = new LinkedHashMap<Long, Entry>();
        Map<Long, List<Entry>> kids = new HashMap<Long, List<Entry>>();
        Entry top = new Entry(idFor(""), 0, "", root.getName(), root, true);
        found.put(top.id, top);
        walk(top, found, kids);
        entries = found;
        children = kids;
        scannedAt = System.currentTimeMillis();
        for (Kind kind : Kind.values()) {
            stampAll(kind, signatures(kind));
        }
    }

    private void walk(Entry folder, Map<Long, Entry> found, Map<Long, List<Entry>> kids) {
        String[] names = folder.file.list();
        List<Entry> list = new ArrayList<Entry>();
        kids.put(folder.id, list);
        if (names == null) {
            return;
        }
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            // Hidden files and uploads still being written are not part of the library.
            if (name.startsWith(".") || name.endsWith(".part")) {
                continue;
            }
            File file = new File(folder.file, name);
            String path = folder.path.isEmpty() ? name : folder.path + "/" + name;
            Entry entry = new Entry(idFor(path), folder.id, path, name, file, file.isDirectory());
            found.put(entry.id, entry);
            list.add(entry);
        }
        for (Entry entry : list) {
            if (entry.dir) {
                walk(entry, found, kids);
            }
        }
    }

    private long idFor(String path) {
        Long id = idsByPath.get(path);
        if (id == null) {
            id = nextId++;
            idsByPath.put(path, id);
        }
        return id;
    }

    private void stampAll(Kind kind, Map<Long, String> current) {
        Map<Long, Stamp> known = stamps.get(kind);
        for (Map.Entry<Long, String> item : current.entrySet()) {
            Stamp stamp = known.get(item.getKey());
            if (stamp == null) {
                stamp = new Stamp();
                known.put(item.getKey(), stamp);
            }
            if (stamp.deletedAt != 0 || !item.getValue().equals(stamp.signature)) {
                stamp.signature = item.getValue();
                stamp.changedAt = scannedAt;
                stamp.deletedAt = 0;
            }
        }
        for (Map.Entry<Long, Stamp> item : known.entrySet()) {
            if (!current.containsKey(item.getKey()) && item.getValue().deletedAt == 0) {
                item.getValue().deletedAt = scannedAt;
            }
        }
    }

    /** What each item of a kind is made of; a different text means the item changed. */
    private Map<Long, String> signatures(Kind kind) {
        Map<Long, String> result = new HashMap<Long, String>();
        for (Entry e : entries.values()) {
            if (e.dir) {
                if (kind == Kind.PHOTO_ALBUMS) {
                    List<Long> photos = albumMembers(e, PHOTO);
                    List<Long> videos = albumMembers(e, VIDEO);
                    if (!photos.isEmpty() || !videos.isEmpty()) {
                        result.put(e.id, e.name + photos + videos + stateOf(photos) + stateOf(videos));
                    }
                }
                continue;
            }
            String state = e.path + ":" + e.size + ":" + e.modified;
            if ((kind == Kind.SONGS && e.category.equals(MUSIC))
                    || (kind == Kind.VIDEOS && e.category.equals(VIDEO))
                    || (kind == Kind.PHOTOS && e.category.equals(PHOTO))) {
                result.put(e.id, state);
            } else if (kind == Kind.PLAYLISTS && e.isPlaylist()) {
                result.put(e.id, state + playlistTracks(e));
            }
        }
        return result;
    }

    private String stateOf(List<Long> ids) {
        StringBuilder s = new StringBuilder();
        for (Long id : ids) {
            Entry e = entries.get(id);
            s.append(e.size).append(':').append(e.modified).append(';');
        }
        return s.toString();
    }

    // ---------------------------------------------------------------------------------------
    // look-ups
    // ---------------------------------------------------------------------------------------

    synchronized Entry get(long id) {
        return entries.get(id);
    }

    synchronized Entry rootEntry() {
        return entries.get(idsByPath.get(""));
    }

    synchronized Entry byPath(String path) {
        Long id = idsByPath.get(path);
        return id == null ? null : entries.get(id);
    }

    synchronized List<Entry> children(long folderId) {
        List<Entry> list = children.get(folderId);
        return list == null ? Collections.<Entry>emptyList() : new ArrayList<Entry>(list);
    }

    /** Folders first, then files, each by name. */
    synchronized List<Entry> listing(long folderId) {
        List<Entry> folders = new ArrayList<Entry>();
        List<Entry> files = new ArrayList<Entry>();
        for (Entry e : children(folderId)) {
            (e.dir ? folders : files).add(e);
        }
        folders.addAll(files);
        return folders;
    }

    /** The folders between the root and the entry, both left out, outermost first. */
    synchronized List<Entry> ancestors(Entry entry) {
        List<Entry> list = new ArrayList<Entry>();
        Entry parent = entries.get(entry.parentId);
        while (parent != null && parent.id != ROOT_ID && parent.parentId != 0) {
            list.add(0, parent);
            parent = entries.get(parent.parentId);
        }
        return list;
    }

    /** True when the folder holds a file of one of the categories, at any depth. */
    synchronized boolean holds(Entry folder, Set<String> categories) {
        for (Entry e : children(folder.id)) {
            if (e.dir ? holds(e, categories) : categories.contains(e.category)) {
                return true;
            }
        }
        return false;
    }

    /** The files of one category directly inside a folder, by id. */
    synchronized List<Long> albumMembers(Entry folder, String category) {
        List<Long> ids = new ArrayList<Long>();
        for (Entry e : children(folder.id)) {
            if (!e.dir && e.category.equals(category)) {
                ids.add(e.id);
            }
        }
        return ids;
    }

    /**
     * The songs a playlist names, by id: each line that is not a comment is a path relative to
     * the playlist's folder (or an absolute path inside the served folder).
     */
    synchronized List<Long> playlistTracks(Entry playlist) {
        List<Long> tracks = new ArrayList<Long>();
        Charset charset = playlist.extension().equals("m3u8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(playlist.file), charset))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                Entry song = resolve(playlist, line.replace('\\', '/'));
                if (song != null && !song.dir && song.category.equals(MUSIC)) {
                    tracks.add(song.id);
                }
            }
        } catch (IOException e) {
            // an unreadable playlist lists nothing
        }
        return tracks;
    }

    private Entry resolve(Entry playlist, String reference) {
        try {
            File target = new File(reference);
            if (!target.isAbsolute()) {
                target = new File(playlist.file.getParentFile(), reference);
            }
            String relative = relativePath(target.getCanonicalFile());
            return relative == null ? null : byPath(relative);
        } catch (IOException e) {
            return null;
        }
    }

    /** The path of a file inside the served folder, or null when it lies outside. */
    String relativePath(File canonical) {
        String rootPath = root.getPath();
        String path = canonical.getPath();
        if (path.equals(rootPath)) {
            return "";
        }
        if (!path.startsWith(rootPath + File.separator)) {
            return null;
        }
        return path.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
    }

    // ---------------------------------------------------------------------------------------
    // get_changed_*
    // ---------------------------------------------------------------------------------------

    /**
     * The items of a kind that changed or vanished at or after {@code sinceMillis}, with ids
     * above {@code startId}, at most {@code size} of them (all when size is not positive), by
     * id. A first sync (sinceMillis 0) gets no deletions.
     */
    synchronized Changes changes(Kind kind, long sinceMillis, long startId, long size) {
        Changes page = new Changes();
        page.scannedAt = scannedAt;
        TreeMap<Long, Stamp> sorted = new TreeMap<Long, Stamp>(stamps.get(kind));
        for (Map.Entry<Long, Stamp> item : sorted.tailMap(startId, false).entrySet()) {
            Stamp stamp = item.getValue();
            boolean gone = stamp.deletedAt != 0;
            if (gone ? (sinceMillis <= 0 || stamp.deletedAt < sinceMillis) : stamp.changedAt < sinceMillis) {
                continue;
            }
            if (size > 0 && page.ids.size() >= size) {
                page.more = true;
                break;
            }
            page.ids.add(item.getKey());
            if (gone) {
                page.deleted.add(item.getKey());
            }
        }
        return page;
    }

    // ---------------------------------------------------------------------------------------
    // what the paths say
    // ---------------------------------------------------------------------------------------

    static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    static String categoryOf(String name) {
        String ext = extensionOf(name);
        if (MUSIC_TYPES.contains(ext)) {
            return MUSIC;
        }
        if (VIDEO_TYPES.contains(ext)) {
            return VIDEO;
        }
        if (PHOTO_TYPES.contains(ext)) {
            return PHOTO;
        }
        if (DOCUMENT_TYPES.contains(ext)) {
            return DOCUMENT;
        }
        return OTHER;
    }

    static String mimeTypeOf(String name) {
        String type = MIME_TYPES.get(extensionOf(name));
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }

    static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** Tags of a song from its path: artist and album from the two folders above it. */
    static final class SongTags {
        String artist;
        String album;
        String title;
        int track;
        int disk;
    }

    static SongTags songTags(Entry song) {
        SongTags tags = new SongTags();
        String[] parts = song.path.split("/");
        if (parts.length >= 3) {
            tags.artist = parts[parts.length - 3];
        }
        if (parts.length >= 2) {
            tags.album = parts[parts.length - 2];
        }
        String base = baseName(song.name).trim();
        Matcher m = DISK_TRACK_TITLE.matcher(base);
        if (m.matches() && !m.group(3).isEmpty()) {
            tags.disk = Integer.parseInt(m.group(1));
            tags.track = Integer.parseInt(m.group(2));
            tags.title = m.group(3).trim();
        } else if ((m = TRACK_TITLE.matcher(base)).matches() && m.group(2) != null && !m.group(2).trim().isEmpty()) {
            tags.track = Integer.parseInt(m.group(1));
            tags.title = m.group(2).trim();
        } else {
            tags.title = base;
        }
        return tags;
    }

    /**
     * A picture standing for a file or folder: the picture itself; for a folder its cover
     * (cover/folder/front/albumart/poster) or else its first picture; for another file a picture
     * of the same base name beside it, or else the cover of its folder (album art).
     */
    synchronized Entry artFor(Entry entry) {
        if (!entry.dir && entry.category.equals(PHOTO)) {
            return entry;
        }
        Entry folder = entry.dir ? entry : entries.get(entry.parentId);
        if (folder == null) {
            return null;
        }
        List<Entry> pictures = new ArrayList<Entry>();
        for (Entry e : children(folder.id)) {
            if (!e.dir && e.category.equals(PHOTO)) {
                pictures.add(e);
            }
        }
        if (!entry.dir) {
            String base = baseName(entry.name);
            for (Entry p : pictures) {
                if (baseName(p.name).equalsIgnoreCase(base)) {
                    return p;
                }
            }
        }
        for (String cover : COVER_NAMES) {
            for (Entry p : pictures) {
                if (baseName(p.name).equalsIgnoreCase(cover)) {
                    return p;
                }
            }
        }
        if (entry.dir && !pictures.isEmpty()) {
            return pictures.get(0);
        }
        return null;
    }
}
