package com.motorola.httpserver.webserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Multimap of HTTP headers keyed by upper-cased name. Hashtable keeps no insertion order, so names
 * are written in hash order; values under one name keep the order they were added in. No stored
 * array is ever empty.
 */
public class Headers
{
    // Hash table for HTTP headers
    private Hashtable<String, String[]> mHeaderMap;

    // Common header strings
    public static final String ALLOW = "ALLOW";
    public static final String AUTHORIZATION = "AUTHORIZATION";
    public static final String Chunked = "chunked";
    public static final String CACHE_CONTROL = "CACHE-CONTROL";
    public static final String CALLBACK = "CALLBACK";
    public static final String CONNECTION = "CONNECTION";
    public static final String CONTENT_ENCODING = "CONTENT-ENCODING";
    public static final String CONTENT_LENGTH = "CONTENT-LENGTH";
    public static final String CONTENT_RANGE = "CONTENT-RANGE";
    public static final String CONTENT_TYPE = "CONTENT-TYPE";
    public static final String COOKIE = "COOKIE";
    public static final String Close = "close";
    public static final String DATE = "DATE";  // Misc.
    public static final String DAV = "DAV";
    public static final String DEPTH = "DEPTH";
    public static final String DESTINATION = "DESTINATION";
    public static final String EXPECT = "EXPECT";
    public static final String EXPIRES = "EXPIRES";  // Response
    public static final String EXT = "EXT";  // UPnP
    public static final String HOST = "HOST";
    public static final String IF = "IF";
    public static final String IF_MODIFIED_SINCE = "IF-MODIFIED-SINCE";
    public static final String KeepAlive = "keep-alive";
    public static final String LAST_MODIFIED = "LAST-MODIFIED";  // Response
    public static final String LOCATION = "LOCATION";
    public static final String LOCK_TOKEN = "LOCK-TOKEN";
    public static final String MAN = "MAN";  // UPnP
    public static final String MX = "MX";  // UPnP
    public static final String NT = "NT";  // UPnP
    public static final String NTS = "NTS";  // UPnP
    public static final String OVERWRITE = "OVERWRITE";
    public static final String RANGE = "RANGE";
    public static final String SEQ = "SEQ";  // UPnP
    public static final String SERVER = "SERVER";  // Response
    public static final String SET_COOKIE = "SET-COOKIE";
    public static final String ST = "ST";  // UPnP
    public static final String STATUS = "STATUS";  // Response
    public static final String TIMEOUT = "TIMEOUT";
    public static final String TRANSFER_ENCODING = "TRANSFER-ENCODING";
    public static final String USER_AGENT = "USER-AGENT";
    public static final String USN = "USN";
    public static final String WWW_AUTHENTICATE = "WWW-AUTHENTICATE";
    public static final String gzip = "gzip";

    static final String TAG = "Headers";

    /**
     * Creates a new {@link Headers} instance.
     **/
    Headers()
    {
        mHeaderMap = new Hashtable<String, String[]>();
    }

    /**
     * Adds the HTTP header name and value to the list of HTTP headers. HTTP
     * header names are case insensitive, and are stored (below) internally as
     * upper case, so there is no need for the client programmer to worry about
     * preserving case. Adding a new HTTP header will either add a new HTTP
     * header name along with its single value, or if that header name already
     * exists, then it will add the additional value to the HTTP header's values
     * list. Method prerequisites: none.
     *
     * @param header The HTTP header name, which may be upper, lower, or mixed
     *            case.
     * @param value The value belonging to the http header.
     * @throws IllegalArgumentException if the header name is null or empty, or
     *             the value is null.
     **/
    public void addHeader(String header, String value)
            throws IllegalArgumentException
    {
        if (header == null || header.length() == 0 || value == null) {
            throw new IllegalArgumentException("arg(s) contain null, "
                + "or zero length header");
        }
        String UCHeader = header.toUpperCase(Locale.ENGLISH);
        String[] vals = mHeaderMap.get(UCHeader);
        String[] newvals;
        if (vals != null) {
            // Appending builds a new array instead of growing the stored one, so an array returned
            // earlier by getHeaderValues does not see later values.
            newvals = new String[vals.length + 1];
            System.arraycopy(vals, 0, newvals, 0, vals.length);
            newvals[vals.length] = value;
        } else {
            newvals = new String[1];
            newvals[0] = value;
        }
        mHeaderMap.remove(UCHeader);
        mHeaderMap.put(UCHeader, newvals);
    }

    /**
     * Removes the given header from the list of HTTP headers (note: the method
     * does nothing if the header doesn't currently exist). Note: HTTP header
     * names are case insensitive. Method prerequisites: none.
     *
     * @param header The HTTP header to remove.
     **/
    public void removeHeader(String header)
    {
        // Drops every value of the name. A null name throws NullPointerException, as in the other
        // lookups.
        mHeaderMap.remove(header.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Predicate method that returns true if the specifed header is currently
     * among the list of HTTP headers. Note: HTTP header names are case
     * insensitive. Method prerequisites: none.
     *
     * @param header The HTTP header to check for.
     * @return true if the specified header exists.
     **/
    public boolean hasHeader(String header)
    {
        return mHeaderMap.containsKey(header.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Returns an enumeration of the HTTP header names. Note: HTTP header names
     * are case insensitive. Method prerequisites: none.
     *
     * @return An enumeration (String) of HTTP header names.
     **/
    public Enumeration<String> getHeaderNames()
    {
        // Names come back upper-cased, as stored.
        return mHeaderMap.keys();
    }

    /**
     * Returns true if the specified header exists (internal use only and must
     * be upper case).
     */
    private boolean hasHeaderPriv(String header)
    {
        return mHeaderMap.containsKey(header);
    }

    /**
     * Returns an array of String header values for the given HTTP header from
     * the list of HTTP headers. Note: HTTP header names are case insensitive. If
     * the specified HTTP header does not exist, then the method returns null.
     * Method prerequisites: none.
     *
     * @param header The HTTP header from which to grab values.
     * @return An array of String values belonging to such HTTP header, or null
     *         if the header does not exist.
     **/
    public String[] getHeaderValues(String header)
    {
        return mHeaderMap.get(header.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Returns the header value for the given HTTP header from the list of HTTP
     * headers. Note: HTTP header names are case insensitive. If the specified
     * HTTP header does not exist, then the method returns null. Method
     * prerequisites: none.
     *
     * @param header The HTTP header from which to grab values.
     * @return the first String value belonging to such HTTP header, or null if
     *         the header does not exist.
     **/
    public String getHeaderValue(String header)
    {
        String headVal[] = mHeaderMap.get(header.toUpperCase(Locale.ENGLISH));
        // Indexing [0] cannot fail because addHeader never stores an empty array. Only the first
        // of repeated values is returned.
        return headVal != null ? headVal[0] : null;
    }

    /**
     * Returns an array of String header values for the given HTTP header from
     * the list of HTTP headers (internal use only and the header name must be
     * upper case). If the specified HTTP header does not exist, then the
     * method returns null.
     *
     * @param header The HTTP header from which to grab values.
     * @return An array of String values belonging to such HTTP header, or null
     *         if the header does not exist.
     */
    private String[] getHeaderValuePriv(String header)
    {
        return mHeaderMap.get(header);
    }

    /**
     * Clears the current HTTP header names and values list. The effect of this
     * is that upon finishing this method, the HTTP header list will be empty.
     * Method prerequisites: none.
     **/
    public void clear()
    {
        mHeaderMap.clear();
    }

    /**
     * Tests to see if the header text matches the supplied case sensitive HTTP
     * value for the specified header name. Note: HTTP header names are case
     * insensitive. Method prerequisites: none.
     *
     * @param header The HTTP header to match against.
     * @param value The String value to match case sensitivity against.
     * @return true if <code>value</code> matched a particular <code>header
     *         </code> value in a case-sensitive comparison, false
     *         otherwise.
     **/
    public boolean testCaseHeaderValue(String header, String value)
    {
        // Compares whole stored values: a value added as "keep-alive, Upgrade" does not match
        // "keep-alive", and neither does "Keep-Alive". A null value throws NullPointerException
        // once the header exists. The loop keeps scanning after a match, but found never reverts
        // to false.
        String UCHeader = header.toUpperCase(Locale.ENGLISH);
        boolean found = false;
        if (hasHeaderPriv(UCHeader) == false) {
            found = false;
        } else {
            String[] vals = getHeaderValuePriv(UCHeader);
            if (vals != null) {
                for (int i = 0; i < vals.length; i++) {
                    if (found == false) {
                        if (value.compareTo(vals[i]) == 0) {
                            found = true;
                        } else {
                            found = false;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Tests to see if the header text matches the supplied <i>case insensitive
     * </i> HTTP value for the specified header name. Note: HTTP header names are
     * case insensitive. Method prerequisites: none.
     *
     * @param header The HTTP header to match against.
     * @param value The String value to match case insensitivity against.
     * @return false if <code>header</code> is not present; otherwise this
     *         method returns false or true depending upon whether the value was
     *         matched by one of the values listed under such header.
     **/
    public boolean testNoCaseHeaderValue(String header, String value)
    {
        // Same whole-value test ignoring case: "Keep-Alive" matches "keep-alive", but "keep-alive,
        // Upgrade" still does not. The loop stops at the first match.
        String UCHeader = header.toUpperCase(Locale.ENGLISH);
        boolean found = false;
        if (hasHeaderPriv(UCHeader) == false) {
            found = false;
        } else {
            String[] vals = getHeaderValuePriv(UCHeader);
            if (vals != null) {
                for (int i = 0; i < vals.length && found == false; i++) {
                    if (found == false) {
                        if (value.compareToIgnoreCase(vals[i]) == 0) {
                            found = true;
                        } else {
                            found = false;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Write all the stored HTTP headers to the argument DataOutputStream.
     *
     * @param out the data output stream to write the headers to
     * @exception IOException
     */
    public void writeHeaders(DataOutputStream out) throws IOException
    {
        // Writes one "NAME: value" line per value, so two SET-COOKIE values give two SET-COOKIE
        // lines. writeBytes keeps only the low byte of each char, so characters above U+00FF are
        // mangled. No blank line is written after the last header. Adding headers from another
        // thread during the loop can make the Hashtable iterator throw
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<String, String[]>> i = mHeaderMap.entrySet()
                .iterator(); i.hasNext();) {
            Map.Entry<String, String[]> m = i.next();
            String[] vals = m.getValue();
            for (int j = 0; j < vals.length; j++) {
                out.writeBytes(m.getKey());
                out.writeBytes(": ");
                out.writeBytes(vals[j]);
                out.writeBytes("\r\n");
            }
        }
    }
}
