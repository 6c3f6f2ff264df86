/*
 * Builds signed HTTP requests for a local media server, sends them and turns the replies into
 * maps. Each public call collects its optional parameters in a fresh map. generateLocalGetRequest
 * or generateLocalPostRequest then hands that map to generateLocalRequestURI, which adds the
 * common fields, has Authentication sign the map and asks APIHelper for the final URI. The request
 * goes through executeRemoteRequest, which delegates to executeCancellableRemoteRequest and
 * ServerAPI for transport, status checks and response cleanup. The two upload methods attach a
 * multipart file body tied to an OperationControl, and createResourceURI builds a signed URI
 * without sending anything.
 */
package com.elrador.remote;

import android.util.Log;

import com.elrador.api.StreamParams;
import com.elrador.api.interfaces.OperationControl;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.DeviceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.utils.APIHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * A lazily created single instance that holds no state besides itself; each request method takes
 * the credentials and the target server as arguments.
 */
public class LocalServerAPI {

    private static final String TAG = LocalServerAPI.class.getSimpleName();

    /**
     * Stays null until the first getInstance call.
     */
    private static LocalServerAPI _instance = null;

    private LocalServerAPI() { }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LocalServerAPI getInstance() {
        if (_instance == null) {
            _instance = new LocalServerAPI();
        }

        return _instance;
    }

    /**
     * Builds a GET whose whole payload, signature included, sits in the query string of the URI;
     * keepSecure is passed as true.
     */
    private HttpGet generateLocalGetRequest(String token, String userSecret,
            LocalServerInfo serverInfo, String action, long fileId,
            Map<String, Object> originalParams) throws RemoteServerException {
        URI uri = generateLocalRequestURI(token, userSecret, serverInfo, action, fileId,
                originalParams, true);
        return new HttpGet(uri);
    }

    /**
     * Builds the same URI as the GET variant, so the signed parameters still travel in the query
     * string; callers add the multipart body afterwards with setEntity.
     */
    private HttpPost generateLocalPostRequest(String token, String userSecret,
            LocalServerInfo serverInfo, String action, long fileId,
            Map<String, Object> originalParams) throws RemoteServerException {
        URI uri = generateLocalRequestURI(token, userSecret, serverInfo, action, fileId,
                originalParams, true);
        return new HttpPost(uri);
    }

    /**
     * When a map is given, it is used and changed directly, so the caller's map ends up holding
     * the common fields and the signature too; a null map is replaced with a new one.
     */
    private URI generateLocalRequestURI(String token, String userSecret,
            LocalServerInfo serverInfo, String action, long fileId,
            Map<String, Object> originalParams, boolean keepSecure) throws RemoteServerException {

        Map<String, Object> params =
                originalParams == null ? new HashMap<String, Object>() : originalParams;

        // Add parameters required for signing.
        params.put("api_version", "1.0");
        // device_model and api_version are added to every request, while server_id is added only
        // when serverInfo is present.
        params.put("device_model", DeviceType.getCurrent().getProduct());
        if (serverInfo != null) {
            params.put("server_id", serverInfo.getServerId());
        }
        // fileId is a sentinel: any negative value, such as the -1 most callers pass, leaves
        // file_id out, while 0 is still sent.
        if (fileId >= 0) {
            params.put("file_id", fileId);
        }

        // Add signature to the parameters.
        Authentication.getInstance().addSignature(token, userSecret, params);

        // Create the request URI.
        URI baseURI = APIHelper.constructURI(serverInfo, action, keepSecure);
        // createURI joins the map onto the base URI built from serverInfo and action; the map is
        // complete by now, because addSignature was given it only after every parameter had been
        // put.
        URI uri = APIHelper.createURI(baseURI, params);
        return uri;
    }

    /**
     * Executes a remote request with the default timeout.
     * @param request a GET/POST/PUT/DELETE request to be made
     * @return a map from the response, or null if there is none
     * @throws RemoteServerException on failure to get a response
     */
    private Map<String, Object> executeRemoteRequest(HttpRequestBase request)
            throws RemoteServerException {
        // The default timeout is 10000 ms, and the list, info, storage and most changed-item calls
        // rely on it.
        return executeRemoteRequest(request, 10000);
    }

    /**
     * Executes a remote request with a given timeout.
     * @param request a GET/POST/PUT/DELETE request to be made
     * @param timeoutMillis the timeout to use, in milliseconds
     * @return a map from the response, or null if there is none
     * @throws RemoteServerException on failure to get a response
     */
    private Map<String, Object> executeRemoteRequest(HttpRequestBase request, int timeoutMillis)
            throws RemoteServerException {
        // Callers of this variant never see cancellation as its own exception: a RequestCancelled
        // is wrapped and rethrown as a RemoteServerException.
        try {
            return executeCancellableRemoteRequest(request, timeoutMillis);
        } catch (RequestCancelled e) {
            throw RemoteServerException.wrapExceptions("Remote request cancelled", e);
        }
    }

    /**
     * Executes a remote request with the default timeout.
     * This method differs from executeRemoteRequest() in that it supports request cancellation
     * and may throw a RequestCancelled.
     * @param request a GET/POST/PUT/DELETE request to be made
     * @return a map from the response, or null if there is none
     * @throws RemoteServerException on failure to get a response
     * @throws RequestCancelled if the request was cancelled while being made
     */
    private Map<String, Object> executeCancellableRemoteRequest(HttpRequestBase request)
            throws RequestCancelled, RemoteServerException {
        // Uses the same 10000 ms default; the two upload methods call this variant so that
        // cancellation reaches them unwrapped.
        return executeCancellableRemoteRequest(request, 10000);
    }

    /**
     * Executes a remote request with a given timeout.
     * This method differs from executeRemoteRequest() in that it supports request cancellation
     * and may throw a RequestCancelled.
     * @param request a GET/POST/PUT/DELETE request to be made
     * @param timeoutMillis the timeout to use, in milliseconds
     * @return a map from the response, or null if there is none
     * @throws RemoteServerException on failure to get a response
     * @throws RequestCancelled if the request was cancelled while being made
     */
    private Map<String, Object> executeCancellableRemoteRequest(HttpRequestBase request,
            int timeoutMillis) throws RequestCancelled, RemoteServerException {
        // Declared outside the try so the finally block can release the response whether parsing
        // succeeds, a status check throws or I/O fails.
        HttpResponse login_response = null;
        try {
            // The three nulls go straight to ServerAPI.executeRequest; only the request and the
            // timeout vary from call to call here.
            login_response = ServerAPI.getInstance().executeRequest(request, null, null, null,
                    timeoutMillis);
            int statusCode = login_response.getStatusLine().getStatusCode();
            HttpEntity entity = login_response.getEntity();

            // 205 is tested before the acceptable-status check and returns
            // ServerAPI.RESET_CONTENT_MAP without reading the body, whether or not 205 is in
            // ACCEPTABLE_STATUSES.
            if (statusCode == 205) {
                return ServerAPI.RESET_CONTENT_MAP;
            } else if (!ServerAPI.ACCEPTABLE_STATUSES.contains(statusCode)) {
                // For a rejected status, the body (if any) is read as text only to put it in the
                // exception message; the status code is also passed to the exception separately.
                String text = entity != null ? APIHelper.getResponseText(entity.getContent()) : null;
                throw new RemoteServerException("Server returned failure: statusCode: "
                        + statusCode + ", text: " + text, statusCode);
            }

            // A missing entity on an accepted status yields null rather than an empty map, so
            // callers must handle a null result.
            if (entity == null) {
                // If no data, then just ignore the parsing. We'll be unable to and won't really
                // care.
                return null;
            }
            // The entity stream is parsed before finally runs finishResponse; an IOException here
            // is wrapped the same way as a transport failure.
            Map<String, Object> result = APIHelper.getResponseMap(entity.getContent());

            return result;
        } catch (RequestCancelled r) {
            // Passes cancellation to the caller unchanged, ahead of the IOException handler, which
            // wraps failures with the request in the message.
            throw r;
        } catch (IOException ioe) {
            throw RemoteServerException.wrapExceptions("Remote request failed: "
                    + request, ioe);
        } finally {
            // Runs on every exit once a response exists, including the 205 return and the
            // error-status throw; if executeRequest itself throws, there is nothing to finish.
            if (login_response != null) {
                ServerAPI.getInstance().finishResponse(login_response);
            }
        }
    }

    //
    // Remote API methods
    //

    public Map<String, Object> getVideoNodes(String token, String userSecret,
            LocalServerInfo serverInfo, long parentId) throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        // The parent id is optional: 0 or a negative value sends no parent_id.
        if (parentId > 0) {
            params.put("parent_id", parentId);
        }

        // Passing -1 keeps file_id out of the query.
        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_video_nodes", -1, params);
        return executeRemoteRequest(request);
    }

    /**
     * Has the same shape as getVideoNodes, applied to a different action.
     */
    public Map<String, Object> getCombinedAggregateNodes(String token, String userSecret,
            LocalServerInfo serverInfo, long parentId) throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        if (parentId > 0) {
            params.put("parent_id", parentId);
        }

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_combined_aggregate_nodes", -1, params);
        return executeRemoteRequest(request);
    }

    /**
     * Builds a paging query in which mtime, startId and size are each sent only when positive; for
     * example, mtime=0, startId=50, size=100 sends start_id=50 and size=100 with no mtime.
     */
    public Map<String, Object> getChangedSongs(String token, String userSecret,
            LocalServerInfo serverInfo, long mtime, long startId, long size)
            throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap <String, Object>();
        if (mtime > 0) {
            params.put("mtime", mtime);
        }
        if (startId > 0) {
            params.put("start_id", startId);
        }
        if (size > 0) {
            params.put("size", size);
        }

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_changed_songs", -1, params);
        // Uses a 30000 ms timeout instead of the 10000 ms default.
        return executeRemoteRequest(request, 30000);
    }

    /**
     * Takes the same parameters as getChangedSongs but runs under the default 10000 ms timeout.
     */
    public Map<String, Object> getChangedVideos(String token, String userSecret,
            LocalServerInfo serverInfo, long mtime, long startId, long size)
            throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap <String, Object>();
        if (mtime > 0) {
            params.put("mtime", mtime);
        }
        if (startId > 0) {
            params.put("start_id", startId);
        }
        if (size > 0) {
            params.put("size", size);
        }

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_changed_videos", -1, params);
        return executeRemoteRequest(request);
    }


    /**
     * Follows the same paging rules as getChangedVideos, for photos, with the default timeout.
     */
    public Map<String, Object> getChangedPhotos(String token, String userSecret,
            LocalServerInfo serverInfo, long mtime, long startId, long size)
            throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap <String, Object>();
        if (mtime > 0) {
            params.put("mtime", mtime);
        }
        if (startId > 0) {
            params.put("start_id", startId);
        }
        if (size > 0) {
            params.put("size", size);
        }

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_changed_photos", -1, params);
        return executeRemoteRequest(request);
    }

    public Map<String, Object> getChangedPlaylists(String token, String userSecret,
            LocalServerInfo serverInfo, long mtime, long startId, long size)
            throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap <String, Object>();
        if (mtime > 0) {
            params.put("mtime", mtime);
        }
        if (startId > 0) {
            params.put("start_id", startId);
        }
        if (size > 0) {
            params.put("size", size);
        }

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_changed_playlists", -1, params);
        // Playlists use the longest timeout in this class, 60000 ms.
        return executeRemoteRequest(request, 60000);
    }

    /**
     * Follows the same paging rules and 60000 ms timeout as getChangedPlaylists.
     */
    public Map<String, Object> getChangedPhotoAlbums(String token, String userSecret,
            LocalServerInfo serverInfo, long mtime, long startId, long size)
            throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap <String, Object>();
        if (mtime > 0) {
            params.put("mtime", mtime);
        }
        if (startId > 0) {
            params.put("start_id", startId);
        }
        if (size > 0) {
            params.put("size", size);
        }

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_changed_photo_albums", -1, params);
        return executeRemoteRequest(request, 60000);
    }

    /**
     * The id becomes file_id, so a negative id omits it; stream options are added only when
     * streams is non-null.
     */
    public Map<String, Object> getMediaInfo(String token, String userSecret,
            LocalServerInfo serverInfo, long id, StreamParams streams)
            throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap <String, Object>();
        addStreamParams(streams, params);
        // The locale is always sent, taken from ServerAPI.
        params.put("locale", ServerAPI.getInstance().getLocaleString());

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_media_info", id, params);
        return executeRemoteRequest(request);
    }

    /**
     * A negative fileId sends the list request with no file_id; 0 or above is included.
     */
    public Map<String, Object> list(String token, String userSecret, LocalServerInfo serverInfo,
            long fileId) throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap<String, Object>();

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "list", fileId, params);
        return executeRemoteRequest(request);
    }

    /**
     * Sends only the common fields and the signature.
     */
    public Map<String, Object> getStorageInfo(String token, String userSecret,
            LocalServerInfo serverInfo) throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap <String, Object>();

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "get_storage_info", -1, params);
        return executeRemoteRequest(request);
    }


    /**
     *
     * @param token authentication token
     * @param userSecret user authentication secret used for signing
     * @param serverInfo server to upload to
     * @param path destination path on the server
     * @param f file to upload
     * @param control indicates if the operation should be cancelled
     * @return upload results
     * @throws RequestCancelled
     * @throws RemoteServerException
     */
    public Map<String, Object> uploadFile(String token, String userSecret,
            LocalServerInfo serverInfo, String path, File f, OperationControl control)
            throws RequestCancelled, RemoteServerException {

        // length comes from File.length() at call time and complete is always true, with the whole
        // file attached as a single part.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("path", path);
        params.put("length", f.length());
        params.put("complete", true);

        // Starts as null so that the finally block aborts only a request that was built but did
        // not complete normally.
        HttpPost postRequest = null;
        try {
            postRequest = generateLocalPostRequest(token, userSecret, serverInfo,
                    "update_file", -1, params);

            // The control passed in goes to the multipart entity rather than to the request
            // itself.
            MultipartEntity multipart = new OperationControlMultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE, control);
            multipart.addPart("file", new FileBody(f));
            postRequest.setEntity(multipart);

            // Uses the cancellable path so a RequestCancelled reaches this method's catch
            // unwrapped.
            Map<String, Object> result = executeCancellableRemoteRequest(postRequest);
            // Completed normally; only failed requests get aborted.
            postRequest = null;
            return result;
        } catch (RequestCancelled e) {
            // Both catch blocks only log and rethrow; the abort in finally still runs, because
            // postRequest is not cleared on these paths.
            Log.i(TAG, "Cancelled uploading file=" + f);
            throw e;
        } catch (RemoteServerException e) {
            Log.i(TAG, "Error uploading file=" + f + ", reason=" + e.getMessage());
            throw e;
        } finally {
            // Also covers unchecked exceptions, since postRequest stays non-null whenever the line
            // that clears it was not reached.
            if (postRequest != null) {
                postRequest.abort();
            }
        }
    }

    /**
     * Accepts only folder id -100, mapped to the location "$photo"; any other id throws
     * RemoteServerException before a request is built or the file is touched.
     */
    public void uploadToSpecialFolder(String token, String userSecret,
            LocalServerInfo serverInfo, File file, long folderIdToUploadInto,
            OperationControl control) throws RequestCancelled, RemoteServerException {
        String location = null;
        // -100 is the special photos folder.
        if (folderIdToUploadInto == -100L) {
            location = "$photo";
        }

        if (location == null) {
            throw new RemoteServerException("Server does not support non-photo uploads currently");
        }

        // Unlike uploadFile, sends the file name and its last-modified time rather than a path and
        // a length.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("location", location);
        params.put("file_name", file.getName());
        params.put("last_modified", file.lastModified());

        HttpPost postRequest = null;
        try {
            postRequest = generateLocalPostRequest(token, userSecret, serverInfo,
                    "store_auto_upload", -1, params);

            MultipartEntity multipart = new OperationControlMultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE, control);
            multipart.addPart("file", new FileBody(file));
            postRequest.setEntity(multipart);

            // The parsed response map is discarded; success is signalled only by returning without
            // an exception.
            executeCancellableRemoteRequest(postRequest);
            // Completed normally; only failed requests get aborted.
            postRequest = null;
        } catch (RequestCancelled e) {
            Log.i(TAG, "Cancelled uploading file=" + file);
            throw e;
        } catch (RemoteServerException e) {
            Log.i(TAG, "Error uploading file=" + file + ", reason=" + e.getMessage());
            throw e;
        } finally {
            // Follows the same abort-on-failure rule as uploadFile.
            if (postRequest != null) {
                postRequest.abort();
            }
        }
    }

    /**
     * include_ancestors is sent only when true; false leaves the key out entirely.
     */
    public Map<String, Object> info(String token, String userSecret, LocalServerInfo serverInfo,
            long fileId, boolean get_ancestors) throws RemoteServerException {
        // Optional parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        if (get_ancestors) {
            params.put("include_ancestors", get_ancestors);
        }

        HttpRequestBase request = generateLocalGetRequest(token, userSecret, serverInfo,
                "info", fileId, params);
        return executeRemoteRequest(request);
    }

    /**
     * Repeats the common fields of generateLocalRequestURI, adds node ids and stream options, and
     * returns a signed URI without sending a request; the action comes from type.getZCAction(),
     * and secure is passed through instead of being forced to true.
     */
    public URI createResourceURI(String token, String userSecret, LocalServerInfo serverInfo,
            long fileId, long videoNodeId, long caNodeId, StreamParams streams,
            final ResourceType type, boolean secure) throws RemoteServerException {
        Map<String, Object> params = new HashMap <String, Object>();
        params.put("api_version", "1.0");
        params.put("device_model", DeviceType.getCurrent().getProduct());
        if (serverInfo != null) {
            params.put("server_id", serverInfo.getServerId());
        }
        if (fileId >= 0) {
            params.put("file_id", fileId);
        }
        // Each node id is optional in the same way as fileId: a negative value omits it, while 0
        // or above is sent.
        if (videoNodeId >= 0) {
            params.put("video_node_id", videoNodeId);
        }
        if (caNodeId >= 0) {
            params.put("combined_aggregate_node_id", caNodeId);
        }
        // Stream options are added before the signing call, like every other parameter.
        addStreamParams(streams, params);
        // add signature
        Authentication.getInstance().addSignature(token, userSecret, params);

        URI uri = null;
        // Any exception while building the URI is logged here, including unchecked ones such as a
        // null type.
        try {
            uri = APIHelper.createURI(APIHelper.constructURI(serverInfo, type.getZCAction(),
                    secure), params);
        } catch (Exception e) {
            Log.w(TAG, "failed to create URI", e);
            // Only a RemoteServerException is rethrown; any other exception falls through, and the
            // method returns null.
            if (e instanceof RemoteServerException) {
                throw (RemoteServerException) e;
            }
        }
        return uri;
    }

    /**
     * Copies only the options that are set: formats when non-null, numeric fields when positive,
     * and forceTranscode only when true; for example, bitrate=0 with maxBitrate=2000 sends
     * max_bitrate=2000 and no bitrate.
     */
    private void addStreamParams(StreamParams streams, Map<String, Object> params) {
        // A null streams or params makes this a no-op, so callers may pass null for streams.
        if (streams == null || params == null) {
            return;
        }
        if (streams.formats != null) {
            params.put("format", streams.formats);
        }
        if (streams.bitrate > 0) {
            params.put("bitrate", streams.bitrate);
        }
        if (streams.maxBitrate > 0) {
            params.put("max_bitrate", streams.maxBitrate);
        }
        if (streams.width > 0) {
            params.put("width", streams.width);
        }
        if (streams.height > 0) {
            params.put("height", streams.height);
        }
        if (streams.maxWidth > 0) {
            params.put("max_width", streams.maxWidth);
        }
        if (streams.maxHeight > 0) {
            params.put("max_height", streams.maxHeight);
        }
        // The seek value goes out under the key signed_seek.
        if (streams.seek > 0) {
            params.put("signed_seek", streams.seek);
        }
        if (streams.forceTranscode) {
            params.put("force_transcode", true);
        }
        if (streams.videoDelay > 0) {
            params.put("video_delay", streams.videoDelay);
        }
    }
}
