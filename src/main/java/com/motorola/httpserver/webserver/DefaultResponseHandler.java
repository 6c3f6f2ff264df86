/*
 * Serves static files for GET, HEAD and OPTIONS requests by filling in the response Transaction.
 * processResponse dispatches by method, and GET reuses the HEAD path. That path maps the request
 * path to a file through VirtualPaths, applies the default page, directory redirects, index.html,
 * a ".gz" fallback and If-Modified-Since, then adds Date, Server and per-type cache headers. Only
 * GET afterwards sets the response's file flag, which sendBody checks before streaming the file.
 * init() must run before any response, because it builds the cache table that addResponseHeaders
 * reads.
 */
package com.motorola.httpserver.webserver;

import com.motorola.httpserver.utility.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class DefaultResponseHandler extends IResponseHandler
{
    final static String INDEX_HTML = "index.html";
    static final String TAG = "DefaultResponseHandler";

    /**
     * Sent as the Allow header for OPTIONS, although canHandleRequest accepts only GET, HEAD and
     * OPTIONS.
     */
    private static final String cALLOW = "GET, POST, HEAD, OPTIONS";

    /**
     * Column positions in a cache directive string such as "css,3600,false,false,true,3600": type,
     * max-age, no-cache, no-store, public and expires delta.
     */
    private static final int CACHE_TYPE = 0;

    private static final int CACHE_MAX_AGE = 1;
    private static final int CACHE_NO_CACHE = 2;
    private static final int CACHE_NO_STORE = 3;
    private static final int CACHE_PUBLIC = 4;
    private static final int CACHE_EXPIRES_DELTA = 5;

    /**
     * Used for any file whose path matches no row of mCacheTable; its mType is never set, because
     * column 0 of the defaults string is skipped.
     */
    private CacheDirectiveType mCacheDefaults;
    private Vector<CacheDirectiveType> mCacheTable;
    private boolean mDirDefaultPage = false;
    private boolean mDirRead = false;
    private String mDefaultPage = null;

    static class CacheDirectiveType
    {
        String mType;
        int mMaxAge;
        boolean mNoCache;
        boolean mNoStore;
        boolean mPublic;
        int mExpiresDelta;
    }

    public DefaultResponseHandler(ServerContext serverContext)
    {
        super(serverContext);
    }

    @Override
    public void init()
    {
        // Cache-Control
        if (mCacheDefaults == null) {
            // Parsing runs only on the first init() of this instance, while later calls refresh
            // just the default page and the directory flags. Integer.valueOf throws
            // NumberFormatException on a non-number, a string with fewer than six columns throws
            // ArrayIndexOutOfBoundsException, and Boolean.valueOf treats anything but "true" (any
            // case) as false.
            mCacheDefaults = new CacheDirectiveType();
            String[] elems = mServerContext.getServerCacheControlDefaults()
                .split(",");
            mCacheDefaults.mMaxAge = Integer.valueOf(elems[CACHE_MAX_AGE]);
            mCacheDefaults.mNoCache = Boolean.valueOf(elems[CACHE_NO_CACHE]);
            mCacheDefaults.mNoStore = Boolean.valueOf(elems[CACHE_NO_STORE]);
            mCacheDefaults.mPublic = Boolean.valueOf(elems[CACHE_PUBLIC]);
            mCacheDefaults.mExpiresDelta = Integer.valueOf(elems[CACHE_EXPIRES_DELTA]);
            String[] items = mServerContext.getServerCacheControlByType();
            mCacheTable = new Vector<CacheDirectiveType>();
            // Rows keep their configured order, which sets their priority in addResponseHeaders.
            for (int i = 0; i < items.length; i++) {
                CacheDirectiveType cdt = new CacheDirectiveType();
                String[] elems1 = items[i].split(",");
                cdt.mType = elems1[CACHE_TYPE];
                cdt.mMaxAge = Integer.valueOf(elems1[CACHE_MAX_AGE]);
                cdt.mNoCache = Boolean.valueOf(elems1[CACHE_NO_CACHE]);
                cdt.mNoStore = Boolean.valueOf(elems1[CACHE_NO_STORE]);
                cdt.mPublic = Boolean.valueOf(elems1[CACHE_PUBLIC]);
                cdt.mExpiresDelta = Integer.valueOf(elems1[CACHE_EXPIRES_DELTA]);
                mCacheTable.add(cdt);
            }
        }
        mDefaultPage = mServerContext.getDefaultPage();
        mDirDefaultPage = mServerContext.getDirectoryDefaultPage();
        mDirRead = mServerContext.getDirectoryRead();
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public boolean canHandleRequest(Transaction req)
    {
        RequestType rt = req.getRequestType();
        return rt == RequestType.GET || rt == RequestType.HEAD
            || rt == RequestType.OPTIONS;
    }

    @Override
    public void processResponse(Transaction req)
        throws UnsupportedOperationException, IOException
    {
        RequestType rt = req.getRequestType();
        if (rt == RequestType.GET) {
            processGET(req);
        } else if (rt == RequestType.HEAD) {
            processHEAD(req);
        } else if (rt == RequestType.OPTIONS) {
            processOPTIONS(req);
        } else {
            throw new UnsupportedOperationException(req.getRequestType()
                .toString());
        }
    }

    private void processGET(Transaction req) throws IOException
    {
        // The HEAD logic builds all headers and ends by clearing the file flag, so the flag is set
        // only afterwards and only for an OK status; errors, redirects and 304 responses send no
        // body.
        processHEAD(req);
        if (req.getResponse().getHttpStatusCode() == HttpCode.OK) {
            req.getResponse().setFileFlag(true);
        }
    }

    private void processHEAD(Transaction req) throws IOException
    {
        Transaction resp = req.getResponse();
        if ((req.getHttpMajorVer() == 1) && (req.getHttpMinorVer() == 1)
            && req.getHeaders().hasHeader(Headers.HOST) == false) {
            Log.e(TAG, "Bad request, missing HOST header!");
            // Host header is required in HTTP/1.1, but not 1.0
            sendError(mServerContext, resp, HttpCode.BAD_REQUEST);
        } else {
            processFileInfo(req);
            resp.setFileFlag(false);
            // Runs after processFileInfo, so the status and file path it set decide whether cache
            // headers are added.
            addResponseHeaders(resp, true, true);
        }
    }

    private void processOPTIONS(Transaction req)
    {
        Transaction resp = req.getResponse();
        addResponseHeaders(resp, false, false);
        resp.addHeader(Headers.CONTENT_LENGTH, "0");
        resp.addHeader(Headers.CONTENT_TYPE, "httpd/unix-directory");
        resp.addHeader(Headers.ALLOW, cALLOW);
    }

    /**
     * Answers 304 when the parsed date is at or after the file's modification time, compared in
     * whole seconds; an earlier date gets the full response. A date that fails to parse is
     * logged and ignored.
     */
    private void processIfModified(Transaction req)
    {
        Transaction resp = req.getResponse();
        String ifModifiedSince = req.getHeaders().getHeaderValue(
            Headers.IF_MODIFIED_SINCE);
        if (ifModifiedSince != null
            && resp.getHttpStatusCode() == HttpCode.OK)
        {
            try {
                Date rlm = mServerContext.getDate(ifModifiedSince);
                // Both times are divided by 1000 to drop milliseconds, since HTTP dates carry
                // whole seconds. A file modified at 5999 ms and a header date of 5000 ms both
                // become 5, so the response becomes 304.
                if (resp.getLastModified() / 1000 <= rlm.getTime() / 1000) {
                    // Remove the Content-Length
                    resp.getHeaders().removeHeader(Headers.CONTENT_LENGTH);
                    sendMessage(mServerContext, resp, HttpCode.NOT_MODIFIED);
                }
            } catch (Exception e) {
                Log.e(TAG, "processIfModified exception: " + e.toString());
            }
        }
    }

    private void processFileInfo(Transaction req) throws IOException
    {
        String absPath = null;
        String reqPath = req.getUri().getPath();
        Transaction resp = req.getResponse();

        String tarPath = null;
        // Only the exact path "/" is replaced by the configured default page; "/docs/" is resolved
        // as given.
        if (reqPath.equals("/") && mDefaultPage != null) {
            tarPath = mDefaultPage;
        } else {
            tarPath = reqPath;
        }

        if (tarPath != null) {
            absPath = VirtualPaths.getInstance().getAbsPathFromVirPath(tarPath);
        }

        if (absPath == null) {
            // no absolute path for the requested path
            sendError(mServerContext, resp, HttpCode.BAD_REQUEST);
        } else {
            resp.setAbsoluteFilePath(absPath);
            File target = new File(absPath);
            // A directory requested without a trailing slash, such as "/docs", gets a 301 to
            // "/docs/", and nothing further is looked up.
            if (target.isDirectory() && !reqPath.endsWith("/")) {
                sendRedirect(mServerContext, resp, new StringBuilder(reqPath)
                        .append("/").toString(), HttpCode.MOVED_PERMANENTLY);
            }
            else {
                if (target.isDirectory() && reqPath.endsWith("/")
                    && mDirDefaultPage) {
                    // "index.html" is appended with no separator, so the result names a file
                    // inside the directory only when absPath ends with one.
                    String newPath = new StringBuilder(absPath)
                        .append(INDEX_HTML).toString();
                    absPath = newPath;
                    target = new File(absPath);
                } else if (target.isDirectory() && !mDirRead) {
                    sendError(mServerContext, resp, HttpCode.FORBIDDEN);
                    return;
                }

                // When the file is missing, its ".gz" twin is tried. For "app.js" served from
                // "app.js.gz", the response gets Content-Encoding gzip and the .gz path, while
                // Content-Type still comes from "app.js". Content-Length and Last-Modified come
                // from the compressed file.
                if (!target.exists()) {
                    target = new File(absPath + ".gz");
                    if (target.exists()) {
                        resp.addHeader(Headers.CONTENT_ENCODING, Headers.gzip);
                        resp.setAbsoluteFilePath(target.getAbsolutePath());
                    } else {
                        Log.e(TAG, "Not Found: " + absPath);
                        sendError(mServerContext, resp, HttpCode.NOT_FOUND);
                        return;
                    }
                }
                {
                    Date lm = new Date(target.lastModified());
                    // Stored before processIfModified, which compares the request date against
                    // this value.
                    resp.setLastModified(target.lastModified());
                    resp.addHeader(Headers.LAST_MODIFIED,
                        mServerContext.getTimeString(lm));

                    processIfModified(req);
                    // If processIfModified switched the status to NOT_MODIFIED, no Content-Length
                    // or Content-Type is added.
                    if (resp.getHttpStatusCode() != HttpCode.NOT_MODIFIED) {
                        resp.addHeader(Headers.CONTENT_LENGTH,
                            String.valueOf(target.length()));
                        String ct = getContentType(absPath);
                        if (ct == null) {
                            // no content type known for this path
                            resp.addHeader(Headers.CONTENT_TYPE,
                                "application/octet-stream");
                        } else {
                            resp.addHeader(Headers.CONTENT_TYPE, ct);
                        }
                    }

                }
            }
        }
    }

    @Override
    public void sendBody(Transaction response) throws IOException
    {
        DataOutputStream dos = response.getDataOutputStream();
        // Only GET with an OK status sets this flag, so HEAD, OPTIONS and error responses just
        // flush.
        if (response.getFileFlag()) {
            FileInputStream fin = new FileInputStream(
                response.getAbsoluteFilePath());
            try {
                copy(fin, dos);
            } catch (IOException ioe) {
                Log.e(TAG, "sendBody failed!");
                throw ioe;
            } finally {
                // Closing in finally releases the file whether copy succeeds or throws; the
                // IOException is logged and rethrown.
                fin.close();
            }
        }
        dos.flush();
    }

    public void addResponseHeaders(Transaction response,
            boolean addCacheControl, boolean addExpires)
    {
        // The flag keeps Date, Server and cache headers from being added twice to one response,
        // and it is set even when no cache header was written.
        if (!response.defaultHeaderFlag()) {
            response.addHeader(Headers.DATE,
                mServerContext.getTimeString(new Date()));
            response.addHeader(Headers.SERVER,
                mServerContext.getServerVersionString());
            // Cache-Control and Expires go only on 2xx and 304 responses that carry a file path,
            // so a 404 or a 301 gets just Date and Server.
            if ((response.getHttpStatusCode().code() < 300) ||
                (response.getHttpStatusCode() == HttpCode.NOT_MODIFIED)) {
                if (response.getAbsoluteFilePath() != null) {
                    boolean found = false;
                    // Rows are tested in order and the first whose mType ends the path wins: with
                    // rows "html" and then "l", "/www/a.html" uses "html". mCacheTable is null
                    // before init(), so calling this earlier throws NullPointerException.
                    for (int i = 0; i < mCacheTable.size() && !found; i++) {
                        if (response.getAbsoluteFilePath().endsWith(
                            mCacheTable.elementAt(i).mType)) {
                            CacheDirectiveType cdt = mCacheTable.elementAt(i);
                            addCacheControl(response, cdt.mMaxAge,
                                cdt.mNoCache, cdt.mNoStore, cdt.mPublic);
                            addExpires(mServerContext, response,
                                cdt.mExpiresDelta);
                            found = true;
                        }
                    }
                    // No row matched, so the server-wide defaults parsed in init() apply.
                    if (!found) {
                        addCacheControl(response, mCacheDefaults.mMaxAge,
                            mCacheDefaults.mNoCache, mCacheDefaults.mNoStore,
                            mCacheDefaults.mPublic);
                        addExpires(mServerContext, response,
                            mCacheDefaults.mExpiresDelta);
                    }
                }
            }
            response.setDefaultHeaderFlag(true);
        }
    }
}
