/*
 * Stand-in for the user's home media server: a small working replacement serving one real folder.
 */
package com.elrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the user's home media server (the program on a home computer that shares its
 * files with the app). A small working replacement: it serves one real folder over HTTP on
 * 127.0.0.1 at {@code /api/<action>} - browsing (ping, list, info, get_storage_info), uploads
 * written into the folder (update_file, store_auto_upload), the media library derived from the
 * folder (get_media_info, get_video_nodes, get_combined_aggregate_nodes, get_changed_songs,
 * get_changed_videos, get_changed_photos, get_changed_playlists, get_changed_photo_albums) and
 * the file contents (download, stream, thumbnail, preview; Range requests answered 206).
 * Everything it answers is read from the folder. Request signatures (api_sig) are not checked.
 * Changes made through it are told to the listeners (the account service stand-in turns them
 * into push messages).
 */
public class HomeServerStub {

    /** Told when files change through this server (an upload). */
    public interface ChangeListener {
        /**
         * @param categories FileCategory names of the media libraries that changed (may be empty)
         * @param remotePaths the folders whose listing changed, as the app names them ("/a/b")
         */
        void folderChanged(HomeServerStub server, List<String> categories, List<String> remotePaths);
    }

    /** The folder the app's photo auto-upload ("$photo") goes to. */
    public static final String AUTO_UPLOAD_FOLDER = "Auto Upload";

    private static final int THUMBNAIL_SIZE = 160;
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 784;
    private static final Set<String> VIDEOS = Collections.singleton(MediaFolder.VIDEO);
    private static final Set<String> PHOTOS_AND_VIDEOS = new HashSet<String>(
            Arrays.asList(MediaFolder.PHOTO, MediaFolder.VIDEO));

    private final MediaFolder folder;
    private final String serverId;
    private final String name;
    private final HttpServer http;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private volatile boolean running;

    /**
     * @param root the folder to serve
     * @param name the server's name as the app shows it (null: the folder's name)
     * @param port 0 for a free port
     */
    public HomeServerStub(File root, String name, int port) throws IOException {
        this.folder = new MediaFolder(root);
        // The same folder gives the same id on every start.
        this.serverId = UUID.nameUUIDFromBytes(folder.root().getPath().getBytes(StandardCharsets.UTF_8)).toString();
        this.name = name != null ? name : folder.root().getName();
        this.http = Web.loopbackServer(port, "home-server");
        this.http.createContext("/api/", Web.handler(this::handle));
    }

    public void start() {
        http.start();
        running = true;
    }

    public void stop() {
        running = false;
        Web.stop(http);
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getHost() {
        return http.getAddress().getAddress().getHostAddress();
    }

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public File getFolder() {
        return folder.root();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** The platform names the app knows: Windows, Mac, Linux. */
    public String getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("mac")) {
            return "Mac";
        }
        if (os.contains("linux")) {
            return "Linux";
        }
        return "Windows";
    }

    /** The root folder's entry, as the account service lists it under "file_info". */
    public Map<String, Object> rootInfo() {
        folder.refresh();
        return fileJson(folder.rootEntry());
    }

    // ---------------------------------------------------------------------------------------
    // JSON shapes
    // ---------------------------------------------------------------------------------------

    private Map<String, Object> fileJson(MediaFolder.Entry e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("server_id", serverId);
        m.put("local_server_file_id", e.id);
        boolean isRoot = e.id == MediaFolder.ROOT_ID;
        if (!isRoot) {
            m.put("local_server_parent_id", e.parentId);
        }
        m.put("name", isRoot ? name : e.name);
        m.put("type", e.dir ? "folder" : "file");
        m.put("category", e.category);
        m.put("size", e.size);
        m.put("local_modified", e.modified / 1000);
        m.put("path", e.remotePath());
        if (!e.dir) {
            m.put("mime_type", e.mimeType());
            m.put("digest", folder.probe().probe(e.file, kindOf(e)).digest);
        }
        if (isRoot) {
            m.put("platform", getPlatform());
        }
        m.put("deleted", false);
        return m;
    }

    private static String kindOf(MediaFolder.Entry e) {
        if (e.category.equals(MediaFolder.PHOTO)) {
            return "photo";
        }
        if (e.category.equals(MediaFolder.VIDEO)) {
            return "video";
        }
        if (e.category.equals(MediaFolder.MUSIC)) {
            return "music";
        }
        return "file";
    }

    private Map<String, Object> deletedJson(long id) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", id);
        m.put("deleted", true);
        m.put("file_info", Web.map("server_id", serverId, "local_server_file_id", id, "deleted", true));
        return m;
    }

    private Map<String, Object> songJson(MediaFolder.Entry e) {
        MediaFolder.SongTags tags = MediaFolder.songTags(e);
        MediaProbe.Facts facts = folder.probe().probe(e.file, "music");
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("title", tags.title);
        m.put("artist", tags.artist);
        m.put("album_artist", tags.artist);
        m.put("album", tags.album);
        m.put("track", tags.track);
        m.put("disk", tags.disk);
        m.put("length", facts.seconds < 0 ? 0 : Math.round(facts.seconds));
        m.put("drm", false);
        m.put("checksum", facts.digest);
        m.put("has_album_art", folder.artFor(e) != null);
        m.put("mime_type", e.mimeType());
        m.put("deleted", false);
        m.put("file_info", fileJson(e));
        return m;
    }

    private Map<String, Object> photoJson(MediaFolder.Entry e) {
        MediaProbe.Facts facts = folder.probe().probe(e.file, "photo");
        MediaFolder.Entry album = folder.get(e.parentId);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("width", facts.width);
        m.put("height", facts.height);
        m.put("orientation", 0);
        m.put("date_taken", e.modified / 1000);
        m.put("mime_type", e.mimeType());
        m.put("album", album != null ? albumName(album) : null);
        m.put("album_id", e.parentId);
        m.put("deleted", false);
        m.put("file_info", fileJson(e));
        return m;
    }

    private String albumName(MediaFolder.Entry folderEntry) {
        return folderEntry.id == MediaFolder.ROOT_ID ? name : folderEntry.name;
    }

    /** A video, or (node true) a folder holding videos: width and height -1 mark a node. */
    private Map<String, Object> videoJson(MediaFolder.Entry e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("parent_id", e.parentId);
        m.put("relative_path", e.remotePath());
        if (e.dir) {
            m.put("width", -1);
            m.put("height", -1);
            m.put("length", -1.0);
            m.put("can_open", false);
        } else {
            MediaProbe.Facts facts = folder.probe().probe(e.file, kindOf(e));
            // A video whose size can't be read still reads as a video (0 x 0), not as a node.
            m.put("width", Math.max(0, facts.width));
            m.put("height", Math.max(0, facts.height));
            m.put("length", facts.seconds < 0 ? 0.0 : facts.seconds);
            m.put("can_open", true);
            m.put("mime_type", e.mimeType());
        }
        MediaFolder.Entry album = folder.get(e.parentId);
        m.put("album", album != null ? albumName(album) : null);
        m.put("album_id", e.parentId);
        m.put("date_taken", e.modified / 1000);
        m.put("drm", false);
        m.put("deleted", false);
        m.put("file_info", fileJson(e));
        return m;
    }

    /** A combined aggregate: a folder holding photos or videos, or one of them. */
    private Map<String, Object> aggregateJson(MediaFolder.Entry e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("parent_id", e.parentId);
        m.put("relative_path", e.remotePath());
        m.put("is_leaf", !e.dir);
        m.put("category", e.category);
        if (!e.dir) {
            MediaProbe.Facts facts = folder.probe().probe(e.file, kindOf(e));
            m.put("width", Math.max(0, facts.width));
            m.put("height", Math.max(0, facts.height));
            m.put("mime_type", e.mimeType());
        }
        m.put("date_taken", e.modified / 1000);
        m.put("deleted", false);
        m.put("file_info", fileJson(e));
        return m;
    }

    private Map<String, Object> playlistJson(MediaFolder.Entry e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("name", MediaFolder.baseName(e.name));
        m.put("tracks", folder.playlistTracks(e));
        m.put("truncated", false);
        m.put("deleted", false);
        return m;
    }

    private Map<String, Object> photoAlbumJson(MediaFolder.Entry e) {
        List<Long> photos = folder.albumMembers(e, MediaFolder.PHOTO);
        List<Long> videos = folder.albumMembers(e, MediaFolder.VIDEO);
        long earliest = Long.MAX_VALUE;
        long latest = 0;
        List<Long> members = new ArrayList<Long>(photos);
        members.addAll(videos);
        for (Long id : members) {
            MediaFolder.Entry member = folder.get(id);
            if (member == null) {
                continue;
            }
            earliest = Math.min(earliest, member.modified / 1000);
            latest = Math.max(latest, member.modified / 1000);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", e.id);
        m.put("folder_id", e.id);
        m.put("name", albumName(e));
        m.put("album_application", "Folder");
        m.put("album_type", "Folder");
        m.put("photos", photos);
        m.put("videos", videos);
        m.put("photo_count", photos.size());
        m.put("video_count", videos.size());
        MediaFolder.Entry cover = photos.isEmpty() ? null : folder.artFor(e);
        m.put("cover_file_id", cover != null ? cover.id : (photos.isEmpty() ? -1L : photos.get(0)));
        m.put("earliest_timestamp", earliest == Long.MAX_VALUE ? 0 : earliest);
        m.put("latest_timestamp", latest);
        m.put("truncated", false);
        m.put("deleted", false);
        return m;
    }

    // ---------------------------------------------------------------------------------------
    // requests
    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/".length());
        String askedFor = params.get("server_id");
        if (askedFor != null && !askedFor.isEmpty() && !askedFor.equals(serverId)) {
            Web.sendError(exchange, 404, "This is not server " + askedFor);
            return;
        }
        folder.refresh();
        dispatch(action, params, exchange);
    }

    private void dispatch(String action, Map<String, String> params, HttpExchange exchange) throws IOException {
        switch (action) {
            case "ping":
                Web.sendJson(exchange, 200, Web.map("status", "ok", "server_id", serverId, "name", name));
                return;
            case "list":
                list(params, exchange);
                return;
            case "info":
                info(params, exchange);
                return;
            case "get_storage_info":
                Web.sendJson(exchange, 200, Web.map(
                        "storage_left", folder.root().getUsableSpace(),
                        "storage_total", folder.root().getTotalSpace()));
                return;
            case "update_file":
                upload(params, exchange, false);
                return;
            case "store_auto_upload":
                upload(params, exchange, true);
                return;
            case "get_media_info":
                mediaInfo(params, exchange);
                return;
            case "get_video_nodes":
                nodes(params, exchange, VIDEOS, false);
                return;
            case "get_combined_aggregate_nodes":
                nodes(params, exchange, PHOTOS_AND_VIDEOS, true);
                return;
            case "get_changed_songs":
                changed(MediaFolder.Kind.SONGS, params, exchange);
                return;
            case "get_changed_videos":
                changed(MediaFolder.Kind.VIDEOS, params, exchange);
                return;
            case "get_changed_photos":
                changed(MediaFolder.Kind.PHOTOS, params, exchange);
                return;
            case "get_changed_playlists":
                changed(MediaFolder.Kind.PLAYLISTS, params, exchange);
                return;
            case "get_changed_photo_albums":
                changed(MediaFolder.Kind.PHOTO_ALBUMS, params, exchange);
                return;
            case "download":
            case "stream":
                content(params, exchange);
                return;
            case "thumbnail":
                picture(params, exchange, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                return;
            case "preview":
                picture(params, exchange, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                return;
            default:
                Web.sendError(exchange, 404, "Unknown action: " + action);
        }
    }

    /** The entry named by file_id (or a node id); the root when none is given. */
    private MediaFolder.Entry target(Map<String, String> params) {
        long id = Web.longParam(params, "file_id", -1);
        if (id < 0) {
            id = Web.longParam(params, "video_node_id", -1);
        }
        if (id < 0) {
            id = Web.longParam(params, "combined_aggregate_node_id", -1);
        }
        return id <= 0 ? folder.rootEntry() : folder.get(id);
    }

    private void list(Map<String, String> params, HttpExchange exchange) throws IOException {
        MediaFolder.Entry dir = target(params);
        if (dir == null) {
            Web.sendError(exchange, 404, "No such file");
            return;
        }
        if (!dir.dir) {
            Web.sendError(exchange, 400, "Not a folder: " + dir.remotePath());
            return;
        }
        List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
        for (MediaFolder.Entry e : folder.listing(dir.id)) {
            files.add(fileJson(e));
        }
        Web.sendJson(exchange, 200, Web.map("file_info", fileJson(dir), "files", files));
    }

    private void info(Map<String, String> params, HttpExchange exchange) throws IOException {
        MediaFolder.Entry e = target(params);
        if (e == null) {
            Web.sendError(exchange, 404, "No such file");
            return;
        }
        Map<String, Object> answer = fileJson(e);
        if (Web.boolParam(params, "include_ancestors")) {
            List<Map<String, Object>> ancestors = new ArrayList<Map<String, Object>>();
            for (MediaFolder.Entry a : folder.ancestors(e)) {
                ancestors.add(fileJson(a));
            }
            answer.put("ancestors", ancestors);
        }
        Web.sendJson(exchange, 200, answer);
    }

    private void mediaInfo(Map<String, String> params, HttpExchange exchange) throws IOException {
        MediaFolder.Entry e = target(params);
        if (e == null) {
            Web.sendError(exchange, 404, "No such file");
            return;
        }
        if (e.dir) {
            Web.sendError(exchange, 400, "A folder has no media info");
            return;
        }
        // Shaped like a video (MediaInfo embeds one); files are sent as they are, never
        // transcoded, so the target format is the file's own.
        Map<String, Object> answer = videoJson(e);
        boolean media = e.category.equals(MediaFolder.VIDEO) || e.category.equals(MediaFolder.MUSIC)
                || e.category.equals(MediaFolder.PHOTO);
        // A video whose length it can't read (not a movie it understands) is one it can't open.
        boolean unreadable = e.category.equals(MediaFolder.VIDEO) && folder.probe().probe(e.file, "video").seconds < 0;
        answer.put("can_open", media && !unreadable);
        answer.put("needs_transcode", false);
        answer.put("target_format", e.extension());
        answer.put("category", e.category);
        if (e.category.equals(MediaFolder.MUSIC)) {
            MediaFolder.SongTags tags = MediaFolder.songTags(e);
            answer.put("title", tags.title);
            answer.put("artist", tags.artist);
            answer.put("track", tags.track);
        }
        Web.sendJson(exchange, 200, answer);
    }

    private void nodes(Map<String, String> params, HttpExchange exchange, Set<String> categories, boolean combined)
            throws IOException {
        long parentId = Web.longParam(params, "parent_id", -1);
        MediaFolder.Entry parent = parentId <= 0 ? folder.rootEntry() : folder.get(parentId);
        if (parent == null) {
            Web.sendError(exchange, 404, "No such node");
            return;
        }
        if (!parent.dir) {
            Web.sendError(exchange, 400, "Not a node: " + parentId);
            return;
        }
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        for (MediaFolder.Entry e : folder.listing(parent.id)) {
            boolean wanted = e.dir ? folder.holds(e, categories) : categories.contains(e.category);
            if (wanted) {
                children.add(combined ? aggregateJson(e) : videoJson(e));
            }
        }
        Web.sendJson(exchange, 200, Web.map("id", parent.id, "children", children));
    }

    /**
     * get_changed_*: mtime (seconds; what "last_synced" said last time, absent on a first sync),
     * start_id (the last id of the previous page, absent on the first), size (page size).
     * Answers 205 when mtime is older than this catalog: the app must drop what it has and
     * sync again from the start.
     */
    private void changed(MediaFolder.Kind kind, Map<String, String> params, HttpExchange exchange) throws IOException {
        long mtime = Web.longParam(params, "mtime", 0);
        long startId = Web.longParam(params, "start_id", 0);
        long size = Web.longParam(params, "size", 0);
        if (mtime > 0 && mtime < folder.startedAt() / 1000) {
            Web.send(exchange, 205, new byte[0]);
            return;
        }
        MediaFolder.Changes page = folder.changes(kind, mtime * 1000, startId, size);
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        long lastId = startId;
        for (Long id : page.ids) {
            lastId = id;
            // (an item can also vanish between the page and this look-up)
            MediaFolder.Entry e = folder.get(id);
            if (page.deleted.contains(id) || e == null) {
                results.add(kind == MediaFolder.Kind.PLAYLISTS || kind == MediaFolder.Kind.PHOTO_ALBUMS
                        ? Web.map("id", id, "deleted", true) : deletedJson(id));
                continue;
            }
            switch (kind) {
                case SONGS:
                    results.add(songJson(e));
                    break;
                case VIDEOS:
                    results.add(videoJson(e));
                    break;
                case PHOTOS:
                    results.add(photoJson(e));
                    break;
                case PLAYLISTS:
                    results.add(playlistJson(e));
                    break;
                default:
                    results.add(photoAlbumJson(e));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", 200);
        answer.put("results", results);
        answer.put("last_synced", page.scannedAt / 1000);
        answer.put("last_item_id", lastId);
        answer.put("more_available", page.more);
        Web.sendJson(exchange, 200, answer);
    }

    // ---------------------------------------------------------------------------------------
    // uploads
    // ---------------------------------------------------------------------------------------

    /**
     * update_file: "path" is where the file goes ("/a/b.jpg"; an existing folder takes the
     * uploaded file's own name), "length" its size. store_auto_upload: location "$photo",
     * file_name, last_modified (ms); the file goes to the auto-upload folder. The body is
     * multipart/form-data with the file under "file".
     */
    private void upload(Map<String, String> params, HttpExchange exchange, boolean autoUpload) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Web.sendError(exchange, 405, "POST only");
            return;
        }
        File target;
        if (autoUpload) {
            if (!"$photo".equals(params.get("location"))) {
                Web.sendError(exchange, 400, "Unknown location: " + params.get("location"));
                return;
            }
            target = safeChild(new File(folder.root(), AUTO_UPLOAD_FOLDER), params.get("file_name"));
        } else {
            target = resolve(params.get("path"));
        }
        if (target == null) {
            Web.sendError(exchange, 400, "Bad destination");
            return;
        }
        File tempDir = target.isDirectory() ? target : target.getParentFile();
        if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
            Web.sendError(exchange, 500, "Cannot make folder " + tempDir);
            return;
        }
        Web.Multipart body = Web.multipart(exchange, tempDir);
        if (body == null || !body.files.containsKey("file")) {
            if (body != null) {
                body.deleteFiles();
            }
            Web.sendError(exchange, 400, "Expected a multipart body with a \"file\" part");
            return;
        }
        File received = body.files.get("file");
        try {
            if (target.isDirectory()) {
                target = safeChild(target, body.fileNames.get("file"));
                if (target == null) {
                    Web.sendError(exchange, 400, "Bad file name");
                    return;
                }
            }
            long length = Web.longParam(params, "length", -1);
            if (length >= 0 && length != received.length()) {
                Web.sendError(exchange, 400, "Received " + received.length() + " of " + length + " bytes");
                return;
            }
            if (target.isDirectory()) {
                Web.sendError(exchange, 409, "A folder has that name");
                return;
            }
            Files.move(received.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            long lastModified = Web.longParam(params, "last_modified", -1);
            if (autoUpload && lastModified > 0) {
                target.setLastModified(lastModified);
            }
        } finally {
            body.deleteFiles();
        }
        folder.rescan();
        String relative = folder.relativePath(target.getCanonicalFile());
        MediaFolder.Entry entry = relative == null ? null : folder.byPath(relative);
        if (entry == null) {
            Web.sendError(exchange, 500, "Stored file not found");
            return;
        }
        Web.sendJson(exchange, 200, Web.map("file_info", fileJson(entry)));
        tellListeners(entry);
    }

    /** A path below the root, or null for one that would leave it. */
    private File resolve(String path) throws IOException {
        if (path == null) {
            return null;
        }
        File file = folder.root();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            file = safeChild(file, part);
            if (file == null) {
                return null;
            }
        }
        return file;
    }

    private File safeChild(File dir, String fileName) throws IOException {
        if (fileName == null) {
            return null;
        }
        String simple = new File(fileName.replace('\\', '/')).getName();
        if (simple.isEmpty() || simple.equals(".") || simple.equals("..") || simple.startsWith(".")) {
            return null;
        }
        File child = new File(dir, simple);
        return folder.relativePath(child.getCanonicalFile()) == null ? null : child;
    }

    private void tellListeners(MediaFolder.Entry entry) {
        List<String> categories = new ArrayList<String>();
        if (entry.category.equals(MediaFolder.MUSIC) || entry.isPlaylist()) {
            categories.add(MediaFolder.MUSIC);
        } else if (entry.category.equals(MediaFolder.PHOTO) || entry.category.equals(MediaFolder.VIDEO)) {
            categories.add(entry.category);
        }
        MediaFolder.Entry parent = folder.get(entry.parentId);
        List<String> paths = Collections.singletonList(parent != null ? parent.remotePath() : "/");
        for (ChangeListener listener : listeners) {
            try {
                listener.folderChanged(this, categories, paths);
            } catch (RuntimeException e) {
                // one listener's failure doesn't stop the others
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // contents
    // ---------------------------------------------------------------------------------------

    /** download / stream: the file's bytes; "Range: bytes=a-b" gets 206 and that part. */
    private void content(Map<String, String> params, HttpExchange exchange) throws IOException {
        MediaFolder.Entry e = target(params);
        if (e == null || !e.file.isFile()) {
            Web.sendError(exchange, 404, "No such file");
            return;
        }
        long length = e.file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    start = Math.max(0, length - suffix);
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (!last.isEmpty()) {
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    Web.send(exchange, 416, new byte[0]);
                    return;
                }
                status = 206;
            } catch (NumberFormatException ex) {
                start = 0;
                end = length - 1;
            }
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", e.mimeType());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename*=UTF-8''" + URLEncoder.encode(e.name, "UTF-8").replace("+", "%20"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate(e.modified));
        if (status == 206) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(e.file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[65536];
            long left = count;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            out.flush();
        }
    }

    private static String httpDate(long millis) {
        return java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), java.time.ZoneOffset.UTC));
    }

    /**
     * thumbnail / preview: a JPEG that fits max_width x max_height - the picture itself, or the
     * picture standing for a song, video or folder (see MediaFolder.artFor); 404 when there is
     * none.
     */
    private void picture(Map<String, String> params, HttpExchange exchange, int defaultWidth, int defaultHeight)
            throws IOException {
        MediaFolder.Entry e = target(params);
        MediaFolder.Entry art = e == null ? null : folder.artFor(e);
        if (art == null) {
            Web.sendError(exchange, 404, "No picture for this file");
            return;
        }
        int width = (int) Web.longParam(params, "max_width", Web.longParam(params, "width", defaultWidth));
        int height = (int) Web.longParam(params, "max_height", Web.longParam(params, "height", defaultHeight));
        byte[] jpeg = MediaProbe.scaledJpeg(art.file, Math.max(1, width), Math.max(1, height));
        if (jpeg == null) {
            Web.sendError(exchange, 415, "Cannot read picture " + art.remotePath());
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        Web.send(exchange, 200, jpeg);
    }
}
