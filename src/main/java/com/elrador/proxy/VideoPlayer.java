/*
 * Serves a small video player page. "/video/player" returns an HTML template with the requested
 * video URI URL-encoded into it and a reference to the SWF player, and "/video/flash_player.swf"
 * returns that SWF file. Both files come from raw resources through AssetHelper. getPlayerURI
 * builds the local page URL, carrying the video URI as "video_uri", which leads a client into this
 * flow.
 */
package com.elrador.proxy;

import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.R;
import com.elrador.droid.utils.AssetHelper;
import com.elrador.utils.APIHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayer extends HttpHandler {

	private static final long serialVersionUID = 187363521069693241L;

	private final static String TAG = VideoPlayer.class.getSimpleName();
    private final static boolean LOCAL_LOGV = false;

	@Override
	public void handleGet(HandlerRequest req, HandlerResponse res)
			throws HandlerException, IOException {

		String path = req.getPath();

		// Exact match only, so "/video/player/" selects neither branch.
		if (path.equals("/video/player")) {
			sendHTMLFile(res, req.getParameter("video_uri"));
		} else if (path.equals("/video/flash_player.swf")) {
			sendFlash(req, res);
		}
	}

	private void sendHTMLFile(HandlerResponse res, String videoURI)
			throws IOException {

		// Load HTML file and patch with the URL to the Flash player
        File htmlFile = AssetHelper.getRawResourceFile(ZumoDroid.getInstance(),
                R.raw.html_video_player, "video/video_player.html");

		// The whole template is read into memory in 1024-character chunks before any placeholder
		// is replaced.
		Reader reader = new FileReader(htmlFile);

		char[] buf = new char[1024];
		int len;
		StringBuffer stringBuffer = new StringBuffer();

		while ((len = reader.read(buf)) > 0) {
			stringBuffer.append(buf, 0, len);
		}

		reader.close();

		String htmlContent = stringBuffer.toString();
		// replaceAll takes a regex, hence the escaped $. URLEncoder turns $ and backslash into %24
		// and %5C, so the encoded value is used literally as replacement text. A null videoURI
		// makes URLEncoder.encode throw.
		htmlContent = htmlContent.replaceAll("\\$VIDEO_LOCATION_ENCODED",
				URLEncoder.encode(videoURI, "UTF-8"));
		htmlContent = htmlContent.replaceAll("\\$PLAYER_LOCATION",
				"/video/flash_player.swf");

		// Return the file
		res.setContentLength(htmlContent.getBytes("UTF-8").length);
		// The length set above counts UTF-8 bytes rather than characters; for example "é" is one
		// character but two bytes.
		res.setContentType("text/html");

		OutputStreamWriter writer = new OutputStreamWriter(res.getOutputStream());
		writer.write(htmlContent);
		writer.flush();
	}

	private void sendFlash(HandlerRequest req, HandlerResponse res)
			throws IOException, HandlerException {
        // The SWF file is sent through HTTPServer.sendFile rather than written out by hand as the
        // HTML is.
        File swfFile = AssetHelper.getRawResourceFile(ZumoDroid.getInstance(),
                R.raw.swf_video_player, "video/video_player.swf");

		// Return the file
		HTTPServer.getInstance().sendFile(req, res, swfFile);
	}

	public static URI getPlayerURI(final URI uri) throws URISyntaxException {
		// Double-brace initialization: an anonymous HashMap subclass whose initializer stores the
		// single "video_uri" entry.
		Map<String, Object> args = new HashMap<String, Object>() { {
			put("video_uri", uri.toString());
		}};
		
		// Resolving an absolute path keeps the root URI's scheme and authority and replaces its
		// path with "/video/player" plus the formatted query.
		URI video_player_uri = HTTPServer.getInstance().getRootURI().resolve(
				"/video/player" + "?"
						+ APIHelper.formatParams(args));
		
		return video_player_uri;
	}

}
