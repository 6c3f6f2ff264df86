package com.elrador.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes plain Java values as JSON text: a Map becomes an object (keys by their string form), a
 * Collection or array an array, a Number, Boolean or String itself, null JSON null, an enum its
 * name and anything else its toString(). JSONReader reads the text back.
 */
public class JSONWriter {

    public String write(Object value) {
        try {
            Object json = convert(value);
            if (json instanceof JSONObject || json instanceof JSONArray) {
                return json.toString();
            }
            // a lone value: let an array hold it and strip the brackets
            String text = new JSONArray().put(json).toString();
            return text.substring(1, text.length() - 1);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot write as JSON: " + value, e);
        }
    }

    private static Object convert(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), convert(entry.getValue()));
            }
            return object;
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(convert(item));
            }
            return array;
        } else if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(convert(Array.get(value, i)));
            }
            return array;
        } else if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }
}
