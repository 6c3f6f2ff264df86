/*
 * Builds and sends handler responses: headers with status 200, cache and content-type settings,
 * then either a text body (JSON by default) through the writer or a binary body copied from an
 * InputStream. Errors are also sent with status 200 and a JSON Status object holding a negative
 * code and a description, so failure shows only in the body. Copying borrows 8192-byte buffers
 * from a shared Cache filled with ten entries at class load and returns them in finally blocks.
 * Each send method closes the writer or stream, so a response takes one send call.
 */
package com.motorola.httpserver.handlers.utility;

import com.motorola.httpserver.handlers.HandlerOutputStream;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.utility.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

/**
 * A collection of utility methods for creating and sending responses
 */
public class RespUtils {
	/**
	 * General strings used to construct the responses.
	 */
	public static final String cDescOutOfMemory = "Out of memory";
	public static final String cDescInvalidParam = "Invalid parameter value";
	public static final String cDescParamMissing = "Missing parameter";
	public static final String cDescReqIsEmpty = "Request is empty";
	public static final String cDescReqParsingError = "Request parsing error";
	public static final String cDescUnknownCmd = "Unknown command";
	public static final String cDescDuplicateParam = "Duplicate parameter";
	public static final String cDescUnknownParam = "Unknown parameter";
	public static final String cDescUnexpectedParam  = "Unexpected parameter";
	public static final String cDescNoCmdInReq = "No command in request";
	public static final String cDesDuplicateCmd = "Duplicate command in request";
	public static final String cDescFailToWriteOutput = "Fail to write to ouput file";
	/**
	 * Error codes. Each module's error codes are based on the
	 * following:
	 * 
	 * CODE_ID_<MODULE>_BASE + offset. Example: -100 for the general errors,
	 * -200 for SMS etc.
	 */
	public static final short CODE_ID_GENERAL_BASE               = -100;
	public static final short CODE_ID_SMS_BASE                   = -200;
	public static final short CODE_ID_MMS_BASE                   = -300;
	public static final short CODE_ID_CONTACT_LIST_BASE          = -400;
	public static final short CODE_ID_SETTINGS_BASE              = -500;
	public static final short CODE_ID_CALL_LOG_BASE				 = -600;
	public static final short CODE_ID_MOBILE_INBOX_BASE			 = -700;

	/**
	 * Codes are the general base minus an offset, from -101 for a parsing error to -112 for an
	 * unexpected parameter; the int subtraction narrows to short only because it is a constant
	 * that fits.
	 */
	public static final short CODE_ID_GLOBAL_REQ_PARSING_ERROR          = CODE_ID_GENERAL_BASE -1;
	public static final short CODE_ID_GLOBAL_REQUEST_IS_EMPTY           = CODE_ID_GENERAL_BASE -2;
	public static final short CODE_ID_GLOBAL_NO_CMD                     = CODE_ID_GENERAL_BASE -3;
	public static final short CODE_ID_GLOBAL_DUPLICATE_CMD              = CODE_ID_GENERAL_BASE -4;
	public static final short CODE_ID_GLOBAL_UNKNOWN_CMD               = CODE_ID_GENERAL_BASE -5;
	public static final short CODE_ID_GLOBAL_PARAM_MISSING              = CODE_ID_GENERAL_BASE -6;
	public static final short CODE_ID_GLOBAL_INVALID_PARAM_VALUE        = CODE_ID_GENERAL_BASE -7;
	public static final short CODE_ID_GLOBAL_OUT_OF_MEMORY_ERR          = CODE_ID_GENERAL_BASE -8;
	public static final short CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE      = CODE_ID_GENERAL_BASE -9;
 	public static final short CODE_ID_GLOBAL_FAIL_TO_WRITE_OUTPUT       = CODE_ID_GENERAL_BASE -10;
	public static final short CODE_ID_GLOBAL_UNKNOWN_PARAM              = CODE_ID_GENERAL_BASE -11;
	public static final short CODE_ID_GLOBAL_UNEXPECTED_PARAM           = CODE_ID_GENERAL_BASE -12;


	
	/*-------------------------------------------------------
			    Parameter names
	 ---------------------------------------------------------*/
	public static final String cCommandName = "c";
	
	public static final String cRandom = "_";
	  
	// Size of each pooled copy buffer
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private static final int MAX_BUFFER_COUNT = 10;

	/**
	 * Filled with MAX_BUFFER_COUNT buffers in the static block below; each copy call borrows one
	 * entry and releases it in a finally block.
	 */
	private static Cache<byte[]> sBufferCache = new Cache<byte[]>();

	static {
		for (int i = 0; i < MAX_BUFFER_COUNT; i++) {
			sBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
		}
	}

	/**
	 * Serialises the JSON with toString and passes cacheControl on as the max-age value of
	 * createSendMessage.
	 */
	public static void createSendResp(final HandlerResponse response, final JSONObject resp,
			final Date modDate, final String contentType, final int cacheControl)
			throws IOException {
		createSendMessage(response, resp.toString(), modDate, contentType, cacheControl);
	}

	public static void createSendHeaders(final HandlerResponse response, final Date modDate,
			final String contentType, final int maxAge) {
		// A null response sets nothing and throws nothing.
		if (response != null) {
			// Construct the response.
			response.setStatus(HandlerResponse.RESP_OK);
		
			// Add the last modified date.
			if (modDate != null) {
				response.setHeader("Last-Modified", DateTimeUtils.getGMTFormatedTime(modDate));
			}
			
			// Add the expiration date.
			if (maxAge == 0) {
				// A maxAge of 0 sets Expires to the current time and no Cache-Control; any other
				// value, negatives included, gives "Cache-Control: max-age=N", for example 3600
				// gives "max-age=3600".
				response.setHeader("Expires", DateTimeUtils.getGMTCurrentTimeString());
			}
			else {
				response.setHeader("Cache-Control", "max-age="+String.valueOf(maxAge));
			}
			
			if (contentType == null) {
				response.setContentType("application/json");
			} else {
				response.setContentType(contentType);
			}
			
			// Add the date header
			response.setHeader("Date", DateTimeUtils.getGMTCurrentTimeString());
		}
	}
	
	public static void createSendMessage(final HandlerResponse response, final String resp, final Date modDate,
			final String contentType, final int maxAge) throws IOException {
		if (response != null) {
			
			// Headers are set before the writer is taken and the body written, so status and
			// content type are in place before output starts.
			RespUtils.createSendHeaders(response, modDate, contentType, maxAge);
												
		    //write the response and send it
		    final PrintWriter out = response.getWriter();
		    out.println(resp);
			out.flush();
		    // The writer is closed here, so this string is the whole body.
		    out.close();
		}
	}
	
	public static void createSendResp(final HandlerResponse response, final InputStream is, final Date modDate,
			final String contentType, final int maxAge) throws IOException {
		RespUtils.createSendHeaders(response, modDate, contentType, maxAge);
		
		copy(is, response);
	}

	public static void copy(final InputStream is, final HandlerResponse response) throws IOException {
		byte[] buffer = sBufferCache.getEntry();

		try {		
			int total = 0;
			int bytesRead = 0;
			HandlerOutputStream os = response.getOutputStream();
			// Each read fills at most 8192 bytes, and flushBuffer after every chunk pushes it out
			// as it arrives; a 20000-byte stream is written in at least three chunks.
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
				total += bytesRead;
				response.flushBuffer();
			}

			// The output stream is closed only when copying succeeds; on an exception only the
			// buffer is released. The input stream is left for the caller to close.
			os.flush();
			os.close();
		}
		finally {
			sBufferCache.releaseEntry(buffer);
		}
	}

	/**
	 * Unlike the response variant, this closes the output stream in the finally block even when
	 * copying fails, but it never closes the input stream either.
	 */
	public static void copy(final InputStream is, final OutputStream os) throws IOException {		
		byte[] buffer = sBufferCache.getEntry();
		
		try {
			int total = 0;
			int bytesRead = 0;
			while((bytesRead = is.read(buffer))!=-1) {
				os.write(buffer, 0, bytesRead);
				total += bytesRead;
			}
			os.flush();
		}
		finally {
			os.close(); // Close the output stream, regardless of if tx failed
			sBufferCache.releaseEntry(buffer);
		}
	}
	
	/*----------------------------------------------
		Common error sending
		If the Vector<String>[] is not null then
		the 0 vector shall contain the names and the
		second Vector<String> shall contain the values.
		The key and value lists shall be aligned
	  */
	public static void createSendError(
			final HandlerResponse response, int codeId, String desc, Vector<String>[] errorList) 
					throws IOException {
		// Errors go out with status 200 and a JSON body; for example code -106 with "Missing
		// parameter" gives {"Status":{"Code":-106,"Desc":"Missing parameter"}}, and a name list
		// ["id"] with values ["7"] adds ,"id":"7" before the closing brace.
		if (response != null) {

			//Construct the response.
			response.setStatus(HandlerResponse.RESP_OK);

			StringBuilder status = new StringBuilder(100);
			status.append("{\"Status\":")               //Status
			.append("{\"Code\":").append(codeId)		//Code
			.append(",\"Desc\":\"").append(desc)		//Desc
			.append("\"}");

			if (errorList != null) {
				// The count comes from the names vector, so the values vector must hold at least
				// as many entries, matched by index.
				int count = errorList[0].size();
				for (int i=0; i<count; i++) {
					status.append(",\"")
					.append(errorList[0].get(i))
					.append("\":\"")
					.append(errorList[1].get(i))
					.append('"');
				}
			}
			status.append('}');     //End globals

			response.setContentType("application/json");
			PrintWriter out = null;
			try {
				out = response.getWriter();
				out.println(status.toString());
				out.flush();

			} finally {
				// Closed in finally so the writer is released even if println or flush throws.
				if (out != null) {
					out.close();
				}
			}
		}
	}
	public static void sendNoChangeResp(final HandlerResponse response) throws IOException {
	   if(response != null){
		  // Sends 304 through sendError; a null response is ignored.
		  response.sendError(HandlerResponse.RESP_NOT_MODIFIED);	   
	   }	}
}
