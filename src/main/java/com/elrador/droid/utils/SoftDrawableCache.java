package com.elrador.droid.utils;

import android.graphics.drawable.Drawable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of decoded drawables keyed by a local file id and a kind (for example
 * ZDConstants.THUMBNAIL_KEY). Entries are held softly, so the VM may drop them when memory runs
 * low; get then returns null and the caller decodes again.
 */
public class SoftDrawableCache {

    private static SoftDrawableCache sInstance;

    private final Map<String, DrawableReference> mCache = new HashMap<String, DrawableReference>();
    private final ReferenceQueue<Drawable> mClearedReferences = new ReferenceQueue<Drawable>();

    public static synchronized SoftDrawableCache getInstance() {
        if (sInstance == null) {
            sInstance = new SoftDrawableCache();
        }
        return sInstance;
    }

    private SoftDrawableCache() {
    }

    /**
     * Null when nothing was stored for the id and kind, or when the drawable has been reclaimed.
     */
    public synchronized Drawable get(long id, String kind) {
        purgeClearedReferences();
        DrawableReference reference = mCache.get(getKey(id, kind));
        return (reference != null) ? reference.get() : null;
    }

    /**
     * Replaces any drawable stored for the id and kind. A null drawable removes the entry.
     */
    public synchronized void put(long id, String kind, Drawable drawable) {
        purgeClearedReferences();
        String key = getKey(id, kind);
        if (drawable == null) {
            mCache.remove(key);
        } else {
            mCache.put(key, new DrawableReference(key, drawable, mClearedReferences));
        }
    }

    private static String getKey(long id, String kind) {
        return id + ":" + kind;
    }

    /**
     * Drops the entries whose drawables the VM has reclaimed. An entry replaced in the meantime
     * keeps its newer reference.
     */
    private void purgeClearedReferences() {
        Reference<? extends Drawable> cleared;
        while ((cleared = mClearedReferences.poll()) != null) {
            DrawableReference reference = (DrawableReference) cleared;
            if (mCache.get(reference.key) == reference) {
                mCache.remove(reference.key);
            }
        }
    }

    private static class DrawableReference extends SoftReference<Drawable> {
        final String key;

        DrawableReference(String key, Drawable drawable, ReferenceQueue<Drawable> queue) {
            super(drawable, queue);
            this.key = key;
        }
    }
}
