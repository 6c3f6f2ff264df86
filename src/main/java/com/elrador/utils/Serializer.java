package com.elrador.utils;

/**
 * Turns values made of maps, lists, strings, numbers and booleans into a string for a database
 * column or a Parcel, and back. The form is JSON (see JSONWriter and JSONReader), so a value
 * reads back with mutable HashMaps and ArrayLists and with every integral number as a Long, also
 * when an Integer was stored. Null serializes to null and back.
 */
public class Serializer {

    public static String serialize(Object value) {
        if (value == null) {
            return null;
        }
        return new JSONWriter().write(value);
    }

    public static Object deserialize(String text) {
        if (text == null) {
            return null;
        }
        return new JSONReader().read(text);
    }
}
