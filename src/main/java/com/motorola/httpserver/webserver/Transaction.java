package com.motorola.httpserver.webserver;

import android.net.Uri;

import com.motorola.httpserver.net.NetworkInterface;
import com.motorola.httpserver.webserver.security.Session;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
 * Transaction class retains the pertinent information for generating a 
 * new response to a request received through the socket interface. 
 * Also, the class contains accessors and mutators that allow easy 
 * access for other classes to customize the transaction according
 * to their needs.
 * 
 */
public class Transaction{

	public static final String HTTP = "http";
	
	public static final String HTTPS = "https";
	
    /** Tag for the Debugger to identify which class created the debug message */
    static final String TAG = "Request: "; 	
	
	/** Http request version major number */
	private int mHttpVersionMajor = 1;
	/** Http request version minor number */
	private int mHttpVersionMinor = 1;
	
	/** http headers */
	private Headers mHeaders;	
	
	/** Keep-alive flag */
	private boolean mKeepAlive = true;
	
	/** Save the current network interface of the transaction for validation purposes */
	private NetworkInterface mNetworkInterface = null;
	
	/** HTTP protocol defines a set of request types */
	private RequestType mRequestType = RequestType.UNKNOWN;		
	
	/** Requested URI */
	private Uri mURI = null;		
	
	/** Host's response to the request */
	private Transaction mResponse = null;		
	
	/** A list of cookies sent with this request */
	private List<Cookie> mCookies = null;			
	
	/** Provides a standard way for checking for flash policy files */
	private boolean mFlashRequestPolicy = false;
	
	/** The user session of this transaction */
	private Session mSession = null;
	
	/** Base uri/url for this request */
	private Uri mBaseUri = null;	
	
	/** Request for this response */
	private Transaction mRequest = null;	
	
	/** Response code (200, 404, etc.) */
	private HttpCode mHttpStatus = HttpCode.OK;
	
	/** Beginning range for a partial request */
	private int mBeginRange = 0;
	
	/** Ending range for a partial request */
	private int mEndRange = 0;	

	/** Request contains a file */
	private boolean mFileFlag = false;		
	
	/** Absolute path of file managed by transaction */
	private String mAbsFilePath = null;	
	
	/** The last modified time of a file being managed */
	private long mLastModified = 0;
	
	/** The raw request header array if this transaction is a request */
	private byte[] mRequestHeaderArray = null;		
	
	/**
	 * Holds the writer last returned by getBodyPrintWriter; hasBodyPrintWriter reports whether one
	 * exists.
	 */
	private PrintWriter mBodyPrintWriter = null;
	
	/**
	 * The connection streams are kept by clear and dropped only by destroy.
	 */
	private PushbackInputStream mPIS = null;
	
	private DataOutputStream mDOS = null;		
	
	private SSLSession mSSLSession = null;		
	
	private boolean mDefaultHeaderFlag = false;		
	
	private boolean mResponseSent = false;		
	
	private boolean mTransferEncoding = false;
	
	/**
	 * Defaults to true, and clear sets it back to true.
	 */
	private boolean mChunkTerminate = true;	

	/**
	 * Transaction constructor
	 */
	Transaction() {
		// The Headers object is made once and emptied by clear, never replaced, so a reference
		// from getHeaders stays valid when the transaction is reused.
		mHeaders = new Headers();
	}
	
	

	/**
	 * getHttpMajorVer()
	 * 
	 * @return Returns the http major version number
	 */
	public int getHttpMajorVer(){
		return mHttpVersionMajor;
	}

	/**
	 * setHttpMajorVer() 
	 * 
	 * @param ver - http major version number
	 */	
	public void setHttpMajorVer(int ver){
		mHttpVersionMajor = ver;
	}	
	
	/**
	 * getHttpMinorVer()
	 * 
	 * @return Returns the http minor version number
	 */
	public int getHttpMinorVer(){		
		return mHttpVersionMinor;
	}

	/**
	 * setHttpMinorVer()
	 * 
	 * @param ver - http minor version number
	 */
	public void setHttpMinorVer(int ver){		
		mHttpVersionMinor = ver;
	}	
	
	/**
	 * getHeaders() 
	 * 
	 * @return Returns the http protocol headers.
	 */
	public Headers getHeaders(){		
		return mHeaders;
	}

	/**
	 * addHeader()
	 * 
	 * @param header - header string
	 * @param value - value string
	 */
	public void addHeader(String header, String value){
		mHeaders.addHeader(header, value);		
	}	
	
	/**
	 * removeHeader()
	 * 
	 * @param header - header string
	 */
	public void removeHeader(String header){	
		mHeaders.removeHeader(header);
	}	

	/**
	 * getKeepAlive()
	 * 
	 * @return Returns the keep alive flag
	 */
	public boolean getKeepAlive(){
		return mKeepAlive;
	}	

	/**
	 * setKeepAlive()
	 * 
	 * @param ka - keep alive flag
	 */	
	public void setKeepAlive(boolean ka){
		mKeepAlive = ka;
	}	
	
	/**
	 * getNetworkInterface() 
	 * 
	 * @return Returns the network interface used with this connection 
	 */
	public NetworkInterface getNetworkInterface(){
		return mNetworkInterface;
	}

	/**
	 * setNetworkInterface() 
	 * 
	 * @param in - network interface used with this connection
	 */	
	public void setNetworkInterface(NetworkInterface in){
		mNetworkInterface = in;
	}	

	/**
	 * getRequestType()
	 * 
	 * @return Returns the request type
	 */
	public RequestType getRequestType(){
		return mRequestType;
	}	

	/**
	 * setRequestType() 
	 * 
	 * @param rt - request type
	 */	
	public void setRequestType(RequestType rt){
		mRequestType = rt;
	}
	
	/**
	 * getUri() 
	 * 
	 * @return Returns the relative URI
	 */
	public Uri getUri(){
		return mURI;
	}	

	/**
	 * setUri()
	 * 
	 * @param u - string containing the relative URI
	 */	
	public void setUri(String u){
		// The string is parsed once here; getUri returns the parsed Uri.
		mURI = Uri.parse(u);
	}		
	
	/**
	 * getResponse()
	 * 
	 * @return Returns the response object. Meaning the host's response to the request
	 */
	public Transaction getResponse(){
		return mResponse;
	}	

	/**
	 * setResponse() 
	 * 
	 * @param r - the host response to the request
	 */	
	public void setResponse(Transaction r){
		mResponse = r;		
		// Also sets the back link on the response, so r.getRequest() returns this. Passing null
		// clears only this side of the link.
		if(r != null)
		   mResponse.setRequest(this);
	}	
	
	/**
	 * setRequestHeaderArray()
	 * 
	 * @param rha - request header array as a byte array
	 * @param size - number of bytes to copy
	 */
	public void setRequestHeaderArray(byte[] rha, int size){
		// Copies the first size bytes, so later changes to the caller's buffer do not reach this
		// copy. A size above rha.length makes arraycopy throw IndexOutOfBoundsException.
		mRequestHeaderArray = new byte[size];
		System.arraycopy(rha, 0, mRequestHeaderArray, 0, size);
	}

	/**
	 * getRequestHeaderArray()
	 * 
	 * @return Returns the request header array as a byte array
	 */
	public byte[] getRequestHeaderArray() {
		// Returns a copy so callers cannot change the stored header bytes. It throws
		// NullPointerException if no array was set since construction or the last clear.
		byte[] ret = new byte[mRequestHeaderArray.length];
		System.arraycopy(mRequestHeaderArray, 0, ret, 0, mRequestHeaderArray.length);
		return ret;	
	}
	
	/**
	 * setCookies()
	 * 
	 * @param cookies - List<Cookie>
	 * 
	 */
	public void setCookies(List<Cookie> cookies){
		mCookies = cookies;		
	}
	
	/**
	 * getCookies()
	 * 
	 * @return Returns the request cookies as List<Cookie>
	 */
	public List<Cookie> getCookies(){
		return mCookies;	
	}	

	/**
	 * Indicates whether this transaction prompted the server to respond with a flash
	 * policy
	 * 
	 * @return Whether this transaction is for a flash request policy
	 */
	public boolean flashRequestPolicy(){
		return mFlashRequestPolicy;
	}
	
	/**
	 * The value to set the boolean to
	 * 
	 * @param value - true if the request is for a request policy
	 */
	public void setFlashRequestPolicy(boolean value){
		mFlashRequestPolicy = value;
	}
	
	/**
	 * @return The session for this response
	 */
	public Session getSession(){
		return mSession;
	}
	
	/**
	 * @param ses - The session to set for this response
	 */
	public void setSession(Session ses){
		mSession = ses;
	}	
	
	/**
	 * getBaseUri()
	 * 
	 * @return Returns the constant portion of the url associated with a specific server context.
	 */
	public Uri getBaseUri(){
		return mBaseUri;
	}	

	/**
	 * setBaseUri() 
	 * 
	 * @param b - the constant portion of the url associated with a specific server context. 
	 */	
	public void setBaseUri(Uri b){
		mBaseUri = b;
	}	
	
	/**
	 * getRequest()
	 * 
	 * @return Returns the request associated with this response
	 */
	public Transaction getRequest(){
		return mRequest;
	}	

	/**
	 * setRequest()
	 * 
	 * @param r - the request associated with this response 
	 */	
	public void setRequest(Transaction r){
		mRequest = r;
	}	
	
	/**
	 * getHttpStatusCode() 
	 * @return Returns the HttpCode (i.e. success, error, redirect, etc.)
	 */
	public HttpCode getHttpStatusCode(){
		return mHttpStatus;
	}	

	/**
	 * setHttpStatusCode() 
	 * @param code - Http status
	 */	
	public void setHttpStatusCode(HttpCode code){		
		mHttpStatus = code;
	}	
	
	/**
	 * getBeginRange()
	 * 
	 * @return Returns the beginning request range for a partial response    
	 */
	public int getBeginRange(){		
		return mBeginRange;
	}	

	/**
	 * setBeginRange()
	 * 
	 * @param beginRange - the beginning request range for a partial response
	 */	
	public void setBeginRange(int beginRange){		
		mBeginRange = beginRange;
	}	
	
	/**
	 * getEndRange()
	 * @return Returns the ending request range for a partial response    
	 */
	public int getEndRange(){
		return mEndRange;
	}	

	/**
	 * setEndRange()
	 * 
	 * @param endRange - the ending request range for a partial response
	 */	
	public void setEndRange(int endRange){
		mEndRange = endRange;
	}	

	/**
	 * getFileFlag()
	 * @return Returns whether the request is to retrieve a file    
	 */
	public boolean getFileFlag(){
		return mFileFlag;
	}	

	/**
	 * setFileFlag()
	 * @param ff - whether the request is to retrieve a file
	 */	
	public void setFileFlag(boolean ff){
		mFileFlag = ff;
	}		
	
	/**
	 * getAbsoluteFilePath to get absolute file path 
	 * @return the absolute file path
	 */
	public String getAbsoluteFilePath(){
		return mAbsFilePath;
	}
	
	/**
	 * setAbsoluteFilePath sets the absolute file path
	 * @param fp
	 */
	public void setAbsoluteFilePath(String fp){
		mAbsFilePath = fp;
	}
	
	public void setLastModified(long time){
		mLastModified = time;
	}
	
	public long getLastModified(){
		return mLastModified;
	}	
	
	/**
	 * hasBodyPrintWriter()
	 * @return whether a body print writer has been created
	 */
	public boolean hasBodyPrintWriter(){		
		return mBodyPrintWriter != null;
	}			
	
	/**
	 * getBodyPrintWriter()
	 * @return a new print writer over the data output stream, or null if there is none
	 */
	public PrintWriter getBodyPrintWriter(){		
		// Without an output stream no writer is made, and the stored writer is left unchanged.
		if(mDOS == null) {
			return null;
		}
		else{
			// Each call makes a new writer over the same stream and replaces the stored one. Text
			// in an earlier writer stays buffered until that writer is flushed.
			mBodyPrintWriter = new PrintWriter(mDOS);
			return mBodyPrintWriter;
		}
	}		
	
	public void setInputStream(PushbackInputStream pis){
		mPIS = pis;
	}
	
	public void setDataOutputStream(DataOutputStream dos){
		mDOS = dos;
	}
	
	public PushbackInputStream getInputStream(){
		return mPIS;
	}
	
	public DataOutputStream getDataOutputStream(){
		return mDOS;
	}			
	
	public void setSSLSession(SSLSession ses){
		mSSLSession = ses;
	}
	
	public SSLSession getSSLSession(){		
		return mSSLSession;
	}		
	
	public void setDefaultHeaderFlag(boolean flag){
		mDefaultHeaderFlag = flag;
	}
	
	public boolean defaultHeaderFlag(){
		return mDefaultHeaderFlag;
	}
	
	public boolean getResponseSent(){
		return mResponseSent;
	}	
	
	public void setResponseSent(boolean val){
		mResponseSent = val;
	}	

	public void setTransferEncoding(boolean val){
		mTransferEncoding = val;
	}

	public boolean transferEncoding(){
		return mTransferEncoding;
	}			
	
	public void setChunkTerminate(boolean val){
		mChunkTerminate = val;
	}

	public boolean chunkTerminate(){
		return mChunkTerminate;
	}						
	
	/**
	 * destroy()
	 * Call when the transaction is finished
	 */
	public void destroy(){
		// After clear, this also drops the response link, the streams and the SSL session. clear
		// keeps these so a transaction can be reused on the same connection.
		clear();
		
		mResponse = null;		
		
		mPIS = null;
		
		mDOS = null;		
		
		mSSLSession = null;
	}
	
	/**
	 * clear()
	 * Clears all fields back to the default value.
	 */
	public void clear(){
		// Defaults match the field initializers: HTTP/1.1, keep-alive on, status OK, chunk
		// terminate on. mRequest, mResponse, the streams and the SSL session are left untouched.
		mHttpVersionMajor = 1;
		mHttpVersionMinor = 1;
		mHeaders.clear();
		mKeepAlive = true;
		mNetworkInterface = null;
		mRequestType = RequestType.UNKNOWN;
		mURI = null;
		mCookies = null;
		mFlashRequestPolicy = false;
		mSession = null;	
		mBaseUri = null;
		mHttpStatus = HttpCode.OK;
		mBeginRange = 0;
		mEndRange = 0;
		mFileFlag = false;
		mAbsFilePath = null;
		mLastModified = 0;
		// From here getRequestHeaderArray throws until the array is set again.
		mRequestHeaderArray = null;		
		// The writer is dropped without being flushed or closed, and the stream stays open.
		mBodyPrintWriter = null;
		mDefaultHeaderFlag = false;
		mResponseSent = false;
		mTransferEncoding = false;
		mChunkTerminate = true;
	}	
}
