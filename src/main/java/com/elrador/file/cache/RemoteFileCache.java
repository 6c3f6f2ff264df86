/*
 * Keeps recently used RemoteFile objects in one LRUCache bounded at 500 entries, or at the size
 * given to the constructor. Each get/put pair builds a string key in its own way: a bare path, a
 * mount point joined to a path, or a fake file ID joined to a mount point. A null part always
 * becomes the empty string.
 */
package com.elrador.file.cache;

import com.elrador.file.RemoteFile;
import com.elrador.utils.LRUCache;

/**
 * Provides a cache for files keyed on either file ID/path or <b>fakeFileId</b> and path.
 */
public class RemoteFileCache {
    
    private static final int MAX_LRU_CACHE_SIZE = 500;

    private LRUCache<String, RemoteFile> fileCache;
    
    public RemoteFileCache() {
        fileCache = new LRUCache<String, RemoteFile>(MAX_LRU_CACHE_SIZE);
    }
    
    public RemoteFileCache(int cacheSize) {
        fileCache = new LRUCache<String, RemoteFile>(cacheSize);
    }

    public RemoteFile get(String path) {
        // A null path is stored under "", so get(null) and get("") find the same entry.
        path = (path == null) ? "" : path;
        
        return fileCache.get(path);
    }
    
    public void put(String path, RemoteFile file) {
        path = (path == null) ? "" : path;
        
        fileCache.put(path, file);
    }

    public RemoteFile get(String mountPoint, String path) {
        mountPoint = (mountPoint == null) ? "" : mountPoint;
        path = (path == null) ? "" : path;
    
        // The parts are joined with no separator, so mount point "/m" and path "/x" give key
        // "/m/x". That is the same key that put("/m/x", file) uses.
        return fileCache.get(mountPoint + path);
    }

    public void put(String mountPoint, String path, RemoteFile file) {
        mountPoint = (mountPoint == null) ? "" : mountPoint;
        path = (path == null) ? "" : path;
    
        fileCache.put(mountPoint + path, file);
    }

    public RemoteFile get(long fakeFileId, String mountPoint) {
        mountPoint = (mountPoint == null) ? "" : mountPoint;
        
        // The long is written in decimal before the join, so ID 42 with mount point "/m" gives the
        // key "42/m".
        return fileCache.get(fakeFileId + mountPoint);
    }
    
    public void put(long fakeFileId, String mountPoint, RemoteFile file) {
        mountPoint = (mountPoint == null) ? "" : mountPoint;
        
        fileCache.put(fakeFileId + mountPoint, file);
    }
    
    public void invalidate(long fakeFileId, String mountPoint) {
        mountPoint = (mountPoint == null) ? "" : mountPoint;
        
        // To remove an entry, this key must be built exactly as put(long, String, RemoteFile)
        // built it.
        fileCache.invalidate(fakeFileId + mountPoint);
    }
    
    public void clear() {
        fileCache.clear();
    }

}
