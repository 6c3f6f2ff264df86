package com.elrador.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between database values and Java values.
 * <p/>
 * joinStrings(List) and toStringList(String) are inverses: items are joined with commas, and a
 * comma or backslash inside an item is escaped with a backslash. Numbers contain neither, so a
 * joined list of ids is also a valid SQL "IN (...)" list.
 */
public class TypeUtils {
    private static final char SEPARATOR = ',';
    private static final char ESCAPE = '\\';

    /**
     * @return true for any value but 0 (SQLite stores booleans as 0/1 integers)
     */
    public static boolean getBooleanValue(int value) {
        return value != 0;
    }

    /**
     * Joins the items' string forms with commas, e.g. [1, 2, 3] gives "1,2,3".
     *
     * @return the joined string, "" for an empty list, null for a null list
     */
    public static String joinStrings(List<?> items) {
        return joinStrings(items, false);
    }

    /**
     * Joins the strings with commas; with quote, each is put in single quotes as an SQL string
     * literal (an inner quote doubled), e.g. [a, b'c] gives "'a','b''c'" for an "IN (...)" list.
     *
     * @return the joined string, "" for an empty list, null for a null list
     */
    public static String joinStrings(List<?> items, boolean quote) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            Object item = items.get(i);
            if (quote) {
                sb.append('\'').append(item == null ? "" : item.toString().replace("'", "''")).append('\'');
            } else {
                sb.append(escape(String.valueOf(item)));
            }
        }
        return sb.toString();
    }

    /**
     * Joins the numbers with commas, e.g. {1, 2, 3} gives "1,2,3".
     *
     * @return the joined string, "" for an empty array, null for a null array
     */
    public static String joinStrings(long[] items) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /**
     * Splits a string made by joinStrings(List) back into its items.
     *
     * @return the items; an empty list for null or ""
     */
    public static List<String> toStringList(String joined) {
        List<String> items = new ArrayList<String>();
        if (joined == null || joined.length() == 0) {
            return items;
        }
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < joined.length(); i++) {
            char c = joined.charAt(i);
            if (c == ESCAPE && i + 1 < joined.length()) {
                item.append(joined.charAt(++i));
            } else if (c == SEPARATOR) {
                items.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        items.add(item.toString());
        return items;
    }

    private static String escape(String s) {
        if (s.indexOf(SEPARATOR) < 0 && s.indexOf(ESCAPE) < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == SEPARATOR || c == ESCAPE) {
                sb.append(ESCAPE);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
