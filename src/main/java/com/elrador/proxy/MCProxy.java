/*
 * Serves local HTTP GET requests for songs, videos and photos by turning a server id and a file id
 * into a remote stream URI, then handing the request to the handler bound to the "/http" path.
 * handleGet picks the media type from the path prefix. getMedia reads the "sid" and "id"
 * parameters. forwardToHttpProxy looks the item up in the local library and asks ZumoManager for
 * its URI. It then wraps the original request in a ForwardRequest whose path is "/http" and whose
 * "url" parameter carries that URI. init copies the content resolver and application context from
 * the handler context into fields.
 */
package com.elrador.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.motorola.httpserver.handlermanager.HandlerManager;
import com.motorola.httpserver.handlers.HandlerContext;
import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerRequestWrapper;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.PhotoInfo;
import com.elrador.file.SongInfo;
import com.elrador.file.VideoNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;

/**
 * This is a proxy to redirect requests from the app to retrieve music, video,
 * and photo files. Requests are forwarded to the HTTP proxy handler with the
 * stream URI of the requested item.
 *
 */

// MCProxy handles requests to download and play music, photos, and videos
public class MCProxy extends HttpHandler {

    static final boolean LOCAL_LOGV = false;

    /**
     * Media type tokens passed from handleGet to getMedia and compared in forwardToHttpProxy to
     * choose both the library lookup and the ZumoManager URI method.
     */
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String IMAGE = "image";


	/**
	 * Query parameter names: "sid" is passed through as the server id string, while "id" must
	 * parse as a long file id.
	 */
	private static final String PARAM_SERVER_ID = "sid";
	private static final String PARAM_FILE_ID = "id";

    /**
     * Passed as the secure-stream flag to each of the three ZumoManager URI calls below.
     */
    private static final boolean USE_SECURE_STREAMS = true;

	ContentResolver mContent = null;
	Context mContext = null;

    private static final String TAG = "MCProxy";

    /**
     * Matched with startsWith, so a suffix such as "/mcproxy/get_audio/track.mp3" still selects
     * audio.
     */
    private static final String GET_VIDEO = "/mcproxy/get_video";
    private static final String GET_SONG = "/mcproxy/get_audio";
    private static final String GET_IMAGE = "/mcproxy/get_image";

	/**
	 * Initialize the request handler Grab the content resolver and app context
	 * so that we can download media
	 */
	public void init() {
        HandlerContext sctx = getHandlerContext();

        // Reads the two shared objects that the server stored under these attribute names.
        mContent = (ContentResolver) sctx.getAttribute("contentResolver");
        mContext = (Context) sctx.getAttribute("applicationContext");
	}

	/**
	 * Clean up the request handler; nothing to release
	 */
	public void destroy() {
	}

    @Override
	/**
	 * This is always a GET request
	 */
    protected void handleGet(HandlerRequest request, HandlerResponse response)
            throws HandlerException, IOException {

        String path = request.getPath();

        // Prefixes are checked in the order audio, video, image; a path matching none of them is
        // logged and answered with 404.
        if (path.startsWith(GET_SONG)) {
            getMedia(request, response, AUDIO);
        } else if (path.startsWith(GET_VIDEO)) {
            getMedia(request, response, VIDEO);
        } else if (path.startsWith(GET_IMAGE)) {
            getMedia(request, response, IMAGE);
        } else {
            Log.w(TAG, "Invalid request:" + path);
            response.sendError(404);
        }
	}

    @Override
    protected void handlePost(HandlerRequest request, HandlerResponse response)
            throws HandlerException, IOException {
        // Only GET is served, so every POST gets 400.
        response.sendError(400);
    }

	@Override
	protected long getLastModified(HandlerRequest req) {
		// No modification time is reported for any path.
		return -1;
	}
	
	private void getMedia(HandlerRequest request, HandlerResponse response, String type) 
		throws IOException {

		try {
			String sid = request.getParameter(PARAM_SERVER_ID);
			// Long.valueOf parses base 10, so "id=42" gives 42 while "id=0x2A" fails into the 404
			// below; a missing "sid" is passed on as null.
			Long id = Long.valueOf(request.getParameter(PARAM_FILE_ID));

			forwardToHttpProxy(request, response, sid, id, type);
		}
		catch (IOException | URISyntaxException | NumberFormatException e) {
            // A missing or non-numeric file id, and lookup and forwarding failures of these two
            // kinds, are reported as 404 rather than thrown.
            response.sendError(404);
		}
	}
	
	private void forwardToHttpProxy(HandlerRequest request, HandlerResponse response, String serverId, Long id, String type) 
		throws IOException, URISyntaxException {

    	// Stays null if type matches none of the three constants; otherwise it holds whatever the
    	// ZumoManager call returns.
    	URI uri = null;

    	if (type.equals(AUDIO)) {
    		ZumoSong item = getSongById(serverId, id);
    		uri = ZumoManager.getInstance().getSongStreamURI(item, USE_SECURE_STREAMS, false);
    	} else if (type.equals(VIDEO)) {
    		ZumoVideo item = getVideoById(serverId, id);
    		uri = ZumoManager.getInstance().getVideoStreamURI(item, 0, USE_SECURE_STREAMS, false);
    	}
    	else if (type.equals(IMAGE)) {
    		ZumoPhoto item = getPhotoById(serverId, id);
    		uri = ZumoManager.getInstance().getPhotoURI(item, USE_SECURE_STREAMS, false);
    	}

    	// A null URI ends the request with 404 before anything is forwarded.
    	if (uri == null) {
    		Log.e(TAG, "media item not found");
            response.sendError(404);
            return;
    	}

        // The wrapper reports path "/http" and overrides only "url", so HandlerManager routes it
        // by that path; passing the same response object lets the receiving handler write the
        // reply to this client.
        HandlerRequest httpreq = new ForwardRequest(request);
        ((ForwardRequest)httpreq).setParameter("url", uri.toString());
        HandlerManager.getInstance().handleRequest(httpreq, response);
	}
	
    /**
     * Each lookup returns null when the library has no entry for that file id on that server, and
     * that null is passed straight on to ZumoManager.
     */
    private ZumoSong getSongById(String serverId, long fileId) {
    	SongInfo song = SongInfo.getByFileId(fileId, serverId);
        return song == null ? null : song.asZumoSong();
	}

    private ZumoPhoto getPhotoById(String serverId, long fileId) {

    	PhotoInfo photo = PhotoInfo.getByFileId(fileId, serverId);
        return photo == null ? null : photo.asZumoPhoto();
	}

    private ZumoVideo getVideoById(String serverId, long fileId) {
    	VideoNode video = VideoNode.getByFileId(fileId, serverId);
        return video == null ? null : video.asZumoVideo();
	}

    /**
     * Parameters set on this wrapper shadow those of the wrapped request, and every other
     * parameter falls through to it.
     */
    private static class ForwardRequest extends HandlerRequestWrapper {

        /**
         * Hashtable rejects a null key, so setParameter(null, ...) throws NullPointerException.
         */
        private Map<String, String[]> mParameters = new Hashtable<String, String[]>();
        
        public ForwardRequest (HandlerRequest request) {
            super(request);
        }

		@Override
		public String getPath() {
			return "/http";
		}

		@Override
		public String getParameter(String key) {
	        String[] value = mParameters.get(key);	        
	        // setParameter always stores a one-element array, so index 0 is its value.
	        return (value != null) ? value[0] : mRequest.getParameter(key);
		}
        
        public void setParameter (String key, String value) {
            mParameters.put(key, new String[] {value});            
        }
    }
}
