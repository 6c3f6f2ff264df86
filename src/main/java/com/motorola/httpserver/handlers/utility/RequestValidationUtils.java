/*
 * Checks request parameters for command-style handlers and, on each failure, writes a JSON error
 * body through RespUtils.createSendError before telling the caller. parseCommandId reports failure
 * by returning COMMAND_INVALID; the typed getters throw a bare IllegalArgumentException after the
 * error is already written, so a caller must stop rather than write a second response. A required
 * parameter must appear exactly once with a length from 1 to MAX_PARAM_SIZE; an optional one may
 * be absent or empty but otherwise obeys the same count and upper length limit.
 */
package com.motorola.httpserver.handlers.utility;

import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;

import java.io.IOException;

public class RequestValidationUtils {
	/**
	 * Command id returned when the command could not be parsed
	 */
	public static final int COMMAND_INVALID = -1;

	/**
	 * Maximum size of all parameters in message
	 */
	public static final int MAX_PARAM_SIZE = 8192;

	private RequestValidationUtils() { }

	/**
	 * Reads the command parameter named by RespUtils.cCommandName; each failed check writes its
	 * own error body and leaves the result at COMMAND_INVALID. For example "c=12" returns 12,
	 * while "c=1&c=2" writes the duplicate-command error.
	 */
	public static int parseCommandId(final HandlerRequest request, HandlerResponse response)
			throws IOException {
		String[]commands = request.getParameterValues(RespUtils.cCommandName);
			
		int ret = COMMAND_INVALID;
		if (commands == null) {
			RespUtils.createSendError(
					response, RespUtils.CODE_ID_GLOBAL_NO_CMD, RespUtils.cDescNoCmdInReq, null);
		} else if (commands.length > 1) {
			RespUtils.createSendError(
					response, RespUtils.CODE_ID_GLOBAL_DUPLICATE_CMD, RespUtils.cDesDuplicateCmd, null);
		} else if (commands[0].length()>MAX_PARAM_SIZE) {
			// The length check comes before parsing, so a 9000-character value reports an invalid
			// parameter instead of an unknown command; an empty value passes this check and fails
			// parseInt below.
			RespUtils.createSendError(
					response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE, RespUtils.cDescInvalidParam, null);			
		} else { 
			try{
				// Non-numeric values such as "abc", and values outside int range, throw here; ret
				// then stays COMMAND_INVALID.
				ret = Integer.parseInt(commands[0]);
			} catch (NumberFormatException ex){
				// Unknown or invalid command
				RespUtils.createSendError(
						response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, RespUtils.cDescUnknownCmd, null);
			}
		}
		return ret;
	}

	public static boolean requestIsValid(final HandlerRequest request, final HandlerResponse response)
			throws HandlerException,IOException {
		final boolean ret;
		// A null response throws instead of returning false because there is no response to write
		// the error body to.
		if (response == null) {
			throw new HandlerException("Null HandlerResponse object\n");			
		}

		if (request == null) {
			RespUtils.createSendError( response, 
					RespUtils.CODE_ID_GLOBAL_REQ_PARSING_ERROR, RespUtils.cDescReqParsingError, null);
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}
	
	public static String getRequiredStringParam(final String paramName, final HandlerRequest request,
			final HandlerResponse response)
			throws IllegalArgumentException, IOException {
		final String[]ret = request.getParameterValues(paramName);
		// requiredParameterIsValid has already written the error when it returns false, so the
		// exception carries no message and only tells the caller to stop.
		if (!requiredParameterIsValid(ret, response)) {
			throw new IllegalArgumentException();
		}
		return ret[0];
	}

	public static String getOptionalStringParam(final String paramName, final HandlerRequest request,
			final HandlerResponse response)
			throws IllegalArgumentException, IOException {
		final String[]ret = request.getParameterValues(paramName);
		if (!optionalParameterIsValid(ret, response)) {
			throw new IllegalArgumentException();
		}
		// An absent parameter gives null; a present one gives its single value, which may be
		// empty.
		return ((ret != null) ? ret[0] : null);
	}

	public static Long getRequiredLongParam(String paramName, HandlerRequest request, HandlerResponse response)
			throws IllegalArgumentException, IOException {

		String paramString = getRequiredStringParam(paramName, request, response);
		Long ret;
		try {
			ret = Long.valueOf(paramString);
		} catch (NumberFormatException ex) {
			// A value such as "abc" is reported with the unknown-command code and description, not
			// the invalid-parameter ones, and the caller is then stopped with
			// IllegalArgumentException.
			RespUtils.createSendError(
					response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, RespUtils.cDescUnknownCmd, null);
			throw new IllegalArgumentException();
		}
		return ret;
	}

	public static Long getOptionalLongParam(String paramName, HandlerRequest request, HandlerResponse response)
			throws IllegalArgumentException, IOException {

		String paramString = getOptionalStringParam(paramName, request, response);
		Long ret;
		try {
			ret = (paramString != null) ? Long.valueOf(paramString) : null;
		} catch (NumberFormatException ex) {
			RespUtils.createSendError(
					response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, RespUtils.cDescUnknownCmd, null);
			throw new IllegalArgumentException();
		}
		return ret;
	}

	public static Integer getRequiredIntegerParam(String paramName, HandlerRequest request, HandlerResponse response)
			throws IllegalArgumentException, IOException {

		String paramString = getRequiredStringParam(paramName, request, response);
		Integer ret;
		try {
			// Integer.parseInt also rejects values past int range, so "3000000000" gets the same
			// unknown-command error as "abc".
			ret = Integer.parseInt(paramString);
		} catch (NumberFormatException ex) {
			RespUtils.createSendError(
					response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, RespUtils.cDescUnknownCmd, null);
			throw new IllegalArgumentException();
		}
		return ret;
	}
	
	public static Integer getOptionalIntegerParam(String paramName, HandlerRequest request, HandlerResponse response)
			throws IllegalArgumentException, IOException {

		String paramString = getOptionalStringParam(paramName, request, response);
		Integer ret;
		try {
			ret = (paramString != null) ? Integer.valueOf(paramString) : null;
		} catch (NumberFormatException ex) {
			RespUtils.createSendError(
					response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, RespUtils.cDescUnknownCmd, null);
			throw new IllegalArgumentException();
		}
		return ret;
	}

	public static boolean requiredParameterIsValid(final String[] params, HandlerResponse response)
			throws IOException{
		final boolean ret;
		// Checks run in the order absent, repeated, then length, so a repeated parameter reports
		// the duplicate code even when its values are also too long; an empty single value is
		// rejected as invalid.
		if (params == null) {
			RespUtils.createSendError(
						response, RespUtils.CODE_ID_GLOBAL_PARAM_MISSING, RespUtils.cDescParamMissing, null);
			ret = false;
		} else if (params.length > 1) {
			RespUtils.createSendError( response, RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE,
					RespUtils.cDescDuplicateParam, null);
			ret = false;
		} else {
			int len = params[0].length();
			if ((len > MAX_PARAM_SIZE) ||
					(len==0)) {
				RespUtils.createSendError( response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
						RespUtils.cDescInvalidParam, null);
				ret = false;
			} else {
				ret = true;
			}
		}
		return ret;
	}

	public static boolean optionalParameterIsValid(final String[] params, HandlerResponse response)
			throws IOException{
		final boolean ret;
		if ((params != null) && (params.length > 1)) {
			RespUtils.createSendError( response, RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE,
					RespUtils.cDescDuplicateParam, null);
			ret = false;
		} else {
			// Unlike the required check, an empty value passes; only a single value longer than
			// MAX_PARAM_SIZE is rejected.
			if ((params != null) && (params.length == 1) && (params[0].length() > MAX_PARAM_SIZE)) {
				RespUtils.createSendError( response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
						RespUtils.cDescInvalidParam, null);
				ret = false;
			} else {
				ret = true;
			}
		}
		return ret;
	}
}
