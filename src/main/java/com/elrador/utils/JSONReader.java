package com.elrador.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into plain Java values: an object becomes a mutable HashMap&lt;String, Object&gt;,
 * an array a mutable ArrayList&lt;Object&gt;, an integral number a Long (whatever its size), any
 * other number a Double, JSON null a Java null.
 */
public class JSONReader {
    private static final String TAG = JSONReader.class.getSimpleName();

    /**
     * @return the value of the text, or null when the text is null, empty or not valid JSON
     */
    public Object read(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return convert(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            Log.w(TAG, "Invalid JSON: " + e.getMessage());
            return null;
        }
    }

    private static Object convert(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Long.valueOf(((Number) value).longValue());
        } else if (value instanceof Float) {
            return Double.valueOf(((Float) value).doubleValue());
        }
        // Long, Double, Boolean, String
        return value;
    }
}
