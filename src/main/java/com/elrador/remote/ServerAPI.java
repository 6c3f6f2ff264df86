/*
 * Wraps one shared Apache HttpClient that calls a remote server's HTTP API and parses replies into
 * maps. getInstance lazily builds the client with a pooled, thread-safe connection manager, a
 * retry handler and a periodic connection cleaner registered with RunnableManager; reset
 * unregisters that cleaner and shuts the pool down so the next getInstance starts fresh. Most API
 * methods build a parameter map and go through getAPIResponse, which calls callAPI to sign the map
 * via Authentication, then executeRequest to set the URI through setURLAndParams and execute, and
 * finally checks the status and parses the entity. The methods here that read a response pass it
 * to finishResponse so the entity is consumed and its connection returns to the pool.
 * configureHttpzScheme adds an "httpz" scheme to the same pool whose hostname check compares the
 * peer certificate's CN with server ids supplied by a delegate.
 */
package com.elrador.remote;

import android.content.Context;
import android.util.Log;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.DeviceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.utils.APIHelper;
import com.elrador.utils.SafeRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Singleton reached through getInstance; the private constructor means every caller shares the one
 * client, connection pool and cleaner below.
 */
public class ServerAPI {
	
	private static final String TAG = ServerAPI.class.getSimpleName();
	/**
	 * Socket buffer size in bytes, handed to HttpConnectionParams when the client is built.
	 */
	private static final int BUFFER_SIZE = 8192;

	private static final int HTTPZ_PORT_RANGE_START = 7799;
	
	/**
	 * Timeouts are in milliseconds; this one is both the client-wide connect timeout and the value
	 * callAPI and executeRequest pass by default.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_HTTP_TIMEOUT = 10000;
    /**
     * Becomes the client-wide socket read timeout, so a request that sets no timeout of its own
     * waits up to 30 seconds for data.
     */
    public static final int MEDIUM_HTTP_TIMEOUT = 30000;
    public static final int LONG_HTTP_TIMEOUT = 60000;
    /**
     * ping sets this as both the connect and read timeout on its own request, overriding the
     * client defaults for that call only.
     */
    public static final int PING_TIMEOUT = 8000;
    
	/**
	 * Statuses that getAPIResponse and list treat as success; 304 is included, so in
	 * getAPIResponse a 304 with no entity yields null rather than an exception.
	 */
	public static final Set<Integer> ACCEPTABLE_STATUSES = new HashSet<Integer>() {{
		add(HttpStatus.SC_OK);
		add(HttpStatus.SC_NOT_MODIFIED);
		add(HttpStatus.SC_PARTIAL_CONTENT);
	}};
	
	public static final Set<Integer> DONT_RETRY_FAILURE_STATUSES = new HashSet<Integer>() {{
		add(HttpStatus.SC_NOT_FOUND);
		add(HttpStatus.SC_BAD_REQUEST);
		add(HttpStatus.SC_FORBIDDEN);
		add(HttpStatus.SC_GONE);
		add(HttpStatus.SC_NOT_ACCEPTABLE);
		add(HttpStatus.SC_UNAUTHORIZED);
	}};
	
    /**
     * getAPIResponse returns this same map instance for every 205 reply, so a caller that modifies
     * it changes what later 205 replies return.
     */
    public static final Map<String, Object> RESET_CONTENT_MAP = new HashMap<String, Object>() {{
        put("status", HttpStatus.SC_RESET_CONTENT);
    }};
    
    /**
     * Same numeric value as HTTP 304 Not Modified.
     */
    public static final int NO_UPLOAD_NECESSARY = 304;
    
    /**
     * Maps to HTTP 403 Forbidden.
     */
    public static final int NO_PERMS_OTHER = 403;
    
    public static String NOT_READY = "not_ready";
    public static String LEVEL = "level";
    
    /**
     * Parameter keys written by addCommonParameters and createResourceURI.
     */
    protected static final String SHARD_KEY = "shard_key";
	protected static final String REMOTE_ID = "remote_id";
	protected static final String PATH = "path";
	   
    /**
     * Created lazily by getInstance and set back to null by reset.
     */
    protected static ServerAPI instance = null;
    
    /**
     * Replaced on every initializeClient call; getClient and all requests read this field.
     */
    protected DefaultHttpClient client;
    protected Authentication auth;
    protected boolean offlineMode = false;

    /**
     * Backs client; reset and initializeClient shut it down, and configureHttpzScheme and
     * supportsSSLScheme use its scheme registry.
     */
    protected ClientConnectionManager connectionManager;
    
    /**
     * -1 means no cleaner is registered with RunnableManager.
     */
    protected long connectionCleanerRunnableId = -1L;
    
    protected static long PARENT_CREATION_INTERVAL = 600000L; // 10 minutes
    
    /**
     * The constructor runs initializeClient, so the first call also opens the pool and registers
     * the cleaner.
     */
    public static ServerAPI getInstance() {
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }

    /**
     * Order matters: the cleaner is unregistered before the pool shuts down, so it never runs
     * against a closed manager, and the instance is dropped last so the next getInstance builds a
     * new client and pool.
     */
    public static void reset() {
        if (instance != null) {
            if (instance.connectionCleanerRunnableId != -1) {
                RunnableManager.getInstance().unregisterRunnable(instance.connectionCleanerRunnableId);
            }
            if (instance.connectionManager != null) {
                instance.connectionManager.shutdown();
            }
        }
        instance  = null;
    }
    
    /**
     * Private so that getInstance is the only way to obtain a client.
     */
    private ServerAPI() {
    	auth = Authentication.getInstance();
    	initializeClient();
    	
    }

    /**
     * Synchronized so two threads cannot build pools and cleaners at the same time; the old pool
     * is shut down only after the new scheme registry is ready.
     */
    private synchronized void initializeClient() {
    	
    	HttpParams params = new BasicHttpParams();
        // Allows at most 5 concurrent pooled connections to any one host and port route; further
        // requests wait for a free connection.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(5);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, MEDIUM_HTTP_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
        HttpProtocolParams.setUserAgent(params, "ZumoDroid");

        SchemeRegistry sr = new SchemeRegistry();

        Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        sr.register(http);

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        // Browser-compatible verification lets a wildcard certificate match the host, including
        // subdomains below the wildcard level.
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        Scheme https = new Scheme("https", sf, 443);
        sr.register(https);

        // close the old connection manager to re-clean stale entries.
        if (connectionManager != null) {
            // Shutting down the previous manager closes its pooled sockets, so stale connections
            // are not reused by the new client.
            connectionManager.shutdown();
            Log.i(TAG, "Shutting down ClientConnectionManager.");
        }
        
        // The same params object is also given to DefaultHttpClient below, so the flags set after
        // this line still reach the client.
        connectionManager = new ThreadSafeClientConnManager(params, sr);
        // enable authentication
        HttpClientParams.setAuthenticating(params, true);
        // enable redirects
        HttpClientParams.setRedirecting(params, true);
        // disable expectation continue
        HttpProtocolParams.setUseExpectContinue(params, false);

        client = new DefaultHttpClient(connectionManager, params);

        // only NoHttpResponseExceptions are retried, for up to 3 executions; other exceptions are just logged
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                boolean retry = false;
                // executionCount starts at 1, so failures on executions 1 and 2 may be retried and
                // the failure on execution 3 returns false.
                if (executionCount < 3) {
                	if (exception instanceof NoHttpResponseException) {
                		Log.w(TAG, "ExecutionCount=" + executionCount + ", NoHttpResponseException in retry handler");
                		retry = true;
                	} else if (exception instanceof SSLProtocolException) {
                		Log.w(TAG, "ExecutionCount=" + executionCount + ", SSLProtocolException in retry handler");
                    } else {
                		Log.w(TAG, "ExcecutionCount=" + executionCount + ", Exception in retry handler: " + exception);
                	}
                }
                return retry;
            }
        };

        client.setHttpRequestRetryHandler(retryHandler);
        
        configureProxy();
        
        // Unregisters the cleaner left by an earlier initialization so that re-initializing never
        // leaves two cleaners running.
        if (connectionCleanerRunnableId != -1) {
            RunnableManager.getInstance().unregisterRunnable(connectionCleanerRunnableId);
        }
        // every 10 seconds, close expired connections and connections idle for more than 30 seconds
        connectionCleanerRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            public void safeRun() {
                // Reads the connectionManager field at run time, so after re-initialization the
                // cleaner works on the current pool.
                connectionManager.closeExpiredConnections();
                connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
            }
        }, 10000L, null);
    }
    
    private DefaultHttpClient getClient() {
        return client;
    }

    /**
     * Returns the "roots" entry of the parsed reply, or null when getAPIResponse returned null
     * because the reply had no entity; the cast to a list of maps is unchecked.
     */
    public List<Map<String, Object>> getRoots(String authToken, String userAuthSecret) throws RemoteServerException {
        String apiMethod = "get_roots";
        Map<String, Object> response = getAPIResponse(authToken, userAuthSecret, null, apiMethod, null);
        List<Map<String, Object>> results = (response != null) ? (List<Map<String, Object>>) response.get("roots") : null;
        return results;
    }

    /**
     * Adds only the values that are present: a null path or shard key and a null or negative
     * remoteId are left out, so remoteId -1 is omitted while 0 is sent.
     */
    private void addCommonParameters(String path, Long remoteId, String shardKey, Map<String, Object> parameters) {
        
        if (path != null) {
            parameters.put(PATH, path);
        }
        if (remoteId != null && remoteId >= 0) {
            parameters.put(REMOTE_ID, remoteId);
        }
        if (shardKey != null) {
            parameters.put(SHARD_KEY, shardKey);
        }
    }
    
    public boolean pingNoThrow() {
        return pingNoThrow(null);        
    }
    
    /**
     * Turns ServerOfflineException into false; runtime exceptions from ping still propagate.
     */
    public boolean pingNoThrow(String host) {
        boolean success = false;
        try {
            ping(host);
            success = true;
        } catch (ServerOfflineException e) {
            // ignore. this is expected here.
        }
        return success;
    }
    
    /**
     * @return time to ping in ms
     * @throws ServerOfflineException if the server can't be pinged
     */
    public long ping() throws ServerOfflineException {
        return ping(null);                
    }

    /**
     * @param host the host to ping; null pings the remote domain
     * @return time to ping in ms
     * @throws ServerOfflineException if the server can't be pinged
     */
    public long ping(String host) throws ServerOfflineException {
        // A null host falls back to auth.getDomain(); this form always uses HTTPS with
        // PING_TIMEOUT.
        return ping(host != null ? host : auth.getDomain(), null, null, true, PING_TIMEOUT);
    }
    
    /**
     * The result is wall-clock time in milliseconds from just before the request is built to just
     * after the reply arrives, counted only for status 200; for example, start 1000 and stop 1250
     * return 250.
     */
    public long ping(String host, LocalServerInfo localServer, ConnectionInfo connectionInfo, boolean useSSL, int timeout) throws ServerOfflineException {
        long result = -1;
        boolean success = false;
        HttpResponse response = null;
        try {
            long start = System.currentTimeMillis();
            String apiMethod = "ping";
            HttpRequestBase request = new HttpGet();
            // Timeouts set on the request's own params take precedence over the client defaults,
            // so only this ping uses the shorter limit.
            HttpConnectionParams.setConnectionTimeout(request.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(request.getParams(), timeout);
            String scheme = useSSL ? "https" : "http";
            // With SSL, connectionInfo supplies the scheme name, which must be registered in the
            // connection manager's scheme registry for the request to be routed.
            if (connectionInfo != null && useSSL) {
                scheme = connectionInfo.getSSLScheme();
            }
            
            URI uri = new URI(scheme + "://" + host + "/api/" + apiMethod);
            
            Map<String, Object> parameters = new HashMap<String, Object>();
            
            if (localServer != null) {
                parameters.put("server_id", localServer.getServerId());
            }

            // device_model is always sent here, whereas executeRequest adds it only when a local
            // server is given.
            parameters.put("device_model", DeviceType.getCurrent().getProduct());
            
            // Built directly rather than through callAPI, so the ping carries no auth signature.
            request.setURI(APIHelper.createURI(uri, parameters));
                        
            // call the API
            response = getClient().execute(request);
            long stop = System.currentTimeMillis();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                result = stop - start;
                success = true;                    
            }
        } catch (URISyntaxException e) {
            Log.i(TAG, "Exception caught: " + e);
        } catch (UnknownHostException e) {
            Log.i(TAG, "Exception caught: " + e);
        } catch (IOException e) {
            Log.i(TAG, "Ping failure: " + e);
        } finally {
            // Runs on every path, including non-200 replies, so the pooled connection is released
            // before the exception is thrown.
            finishResponse(response);
        }
        
        // The thrown exception carries no cause; the reason exists only in the log line written
        // above.
        if (!success) {
            throw new ServerOfflineException("Cannot connect to server.");
        }
        
        return result;
    }
    
    public void configureProxy() {
    }
    
    // SYSTEM METHODS
    public Map<String, Object> getServerInfo(String authToken, String userAuthSecret) throws RemoteServerException {
        String apiMethod = "get_server_info";
        return getAPIResponse(authToken, userAuthSecret, null, apiMethod, null);
    }

    /**
     * Returns the "local_server_infos" entry of the reply, or null when the reply had no entity.
     */
    public List<Object> getLocalServerInfo(String authToken, String userAuthSecret) throws RemoteServerException {
        String apiMethod = "get_local_server_info";
        Map<String, Object> result = getAPIResponse(authToken, userAuthSecret, null, apiMethod, null);
        return (result != null) ? (List<Object>)result.get("local_server_infos") : null;
    }
    
    /**
     * callAPI signs this map, so the returned map reflects a signed request; has_market is passed
     * as a Boolean value for APIHelper to encode.
     */
    public Map<String, Object> getClientUpdateInfo(String authToken, String userAuthSecret, String client, String version, String deviceModel, boolean hasMarket) 
        throws RemoteServerException
    {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("platform", client);
        parameters.put("version", version);
        parameters.put("device_model", deviceModel);
        parameters.put("has_market", hasMarket);
        
        Map<String, Object> result = getAPIResponse(authToken, userAuthSecret, null, "get_update_info", parameters);
        return result;
    }
    
    // FILE METHODS
    /**
     * Query the server for changes to this directory.
     * 
     * @param userCredentials
     * @param remoteId
     * @param path optional path, also sent as the shard key
     * @param remoteServerParentModifiedTime the last time this dir was updated with changes from server
     * @return null if the server reports no changes, otherwise the server's response
     * @throws RemoteServerException
     */
    public Map<String, Object> list(UserCredentials userCredentials, Long remoteId, String path, long remoteServerParentModifiedTime)
            throws RemoteServerException {

    	// The same path is sent both as the path parameter and as the shard key.
    	String apiMethod = "list";
    	String entityPath = path;
    	String shardKey = path;
    	long parentModifiedTime = remoteServerParentModifiedTime;

    	Map<String, Object> parameters = new HashMap<String, Object>();
    	
        // mtime is sent only when positive, so passing 0 asks for the listing without a
        // since-time.
        if (parentModifiedTime > 0) {
            parameters.put("mtime", parentModifiedTime);
        }
        // The API version is sent on each list request.
        parameters.put("api_version",  "0.99");
        
        addCommonParameters(entityPath, remoteId, shardKey, parameters);
        
        Authentication.getInstance().addSignature(userCredentials.getToken(), userCredentials.getUserAuthSecret(), parameters);
        
        HttpResponse response = null;
        try {
            response = callAPI(userCredentials.getToken(), userCredentials.getUserAuthSecret(), null, apiMethod, parameters);

            int statusCode = response.getStatusLine().getStatusCode();

            // 304 means nothing changed since mtime and yields null; 200 and 206 fall through to
            // parsing the body, while any other status, 205 included, throws.
            if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (!ACCEPTABLE_STATUSES.contains(statusCode)) {
                throw new RemoteServerException("Cannot get file info", statusCode);
            } else {
            	HttpEntity entity = response.getEntity();

                InputStream is = entity.getContent();
                // The stream is parsed before the finally block runs, and finishResponse then
                // drains whatever the parser left unread.
                return APIHelper.getResponseMap(is);
            }
        } catch (IOException e) {
            // Covers failures both in executing the request and in reading the entity.
            throw RemoteServerException.wrapExceptions("Cannot get file info", e);
        } finally {
            finishResponse(response);
        }
    }
    
    /**
     * 
     * @param userCredentials
     * @param remoteId
     * @param path optional
     * @param remoteServerParentModifiedTime the last time this dir was updated with changes from server, in ms
     * @return null if the server returns 304 Not Modified, otherwise the server's response
     * @throws RemoteServerException
     */
    public Map<String, Object> getInfo(UserCredentials userCredentials, Long remoteId, String path, long remoteServerParentModifiedTime)
    		throws RemoteServerException {
    	
    	String apiMethod = "info";
    	
    	Map<String, Object> parameters = new HashMap<String, Object>();
        addCommonParameters(path, remoteId, null, parameters);
        // Converts milliseconds to whole seconds as a string and sends it even when zero; for
        // example, 1500 ms becomes "1" and 0 becomes "0".
        parameters.put("mtime", Long.toString(remoteServerParentModifiedTime / 1000));
        HttpResponse response = null;
        try {
            response = callAPI(userCredentials.getToken(), userCredentials.getUserAuthSecret(), null, apiMethod, parameters);
            
            int statusCode = response.getStatusLine().getStatusCode();
            
            if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
            	return null;
            } else if (statusCode == HttpStatus.SC_OK) { 
            	
            	HttpEntity entity = response.getEntity();
            	
            	InputStream is = entity.getContent();
                return APIHelper.getResponseMap(is);
            } else {
                throw new RemoteServerException("Cannot get file info", statusCode);
            }
        } catch (IOException e) {
            throw RemoteServerException.wrapExceptions("Cannot get file info", e);
        } finally {
            finishResponse(response);
        }
    }
    
    public Map<String, Object> getQuota(String authToken, String userAuthSecret) throws RemoteServerException {
        String apiMethod = "get_quota";
        return getAPIResponse(authToken, userAuthSecret, null, apiMethod, null);
    }
    
    public Map<String, Object> getSettings(String authToken, String userAuthSecret) throws RemoteServerException {
        String apiMethod = "get_settings";
        return getAPIResponse(authToken, userAuthSecret, null, apiMethod, null);
    }
    
    // SUBSCRIPTION-PLAN METHODS
    
    public Map<String, Object> getPlans(String authToken, String userAuthSecret) throws RemoteServerException {
        String apiMethod = "get_plans";
        return getAPIResponse(authToken, userAuthSecret, null, apiMethod, null);
    }
    
    /**
     * Sends the common parameters and reads the "exists" value from the reply, casting it to
     * Boolean and unboxing it into the result.
     */
    public boolean exists(String authToken, String userAuthSecret, String path, Long remoteId, String shardKey) throws RemoteServerException {
        String apiMethod = "exists";
        Map<String, Object> parameters = new HashMap<String, Object>();
        addCommonParameters(path, remoteId, shardKey, parameters);

        boolean result = false;
        Map<String, Object> response = getAPIResponse(authToken, userAuthSecret, null, apiMethod, parameters);
        result = (Boolean) response.get("exists");
        return result;
    }
    
    /**
     * Sends this machine's information to the server.
     * @param parameters
     * @throws RemoteServerException if the API call fails
     */
    public void updateMachineInfo(String authToken, String userAuthSecret, Map<String, Object> parameters) throws RemoteServerException {
        String apiMethod = "update_machine";
        // Only failures inside callAPI raise an exception; the reply's status is not inspected and
        // its body is just consumed to free the connection.
        finishResponse(callAPI(authToken, userAuthSecret, null, apiMethod, parameters));
    }
    
    public Map<String, Object> getChangedSongs(String authToken, String userAuthSecret, long lastSynced, long startId, int size)
            throws RemoteServerException {
        String apiMethod = "get_songs";
        Map<String, Object> parameters = new HashMap<String, Object>();
        // mtime, page_size and start_id are sent even when zero, unlike getChangedPhotoAlbums,
        // which omits non-positive values.
        parameters.put("mtime", lastSynced);
        parameters.put("page_size", size);
        parameters.put("start_id", startId);
        parameters.put("api_version", "0.99");
        return getAPIResponse(authToken, userAuthSecret, null, apiMethod, parameters);
    }
    
    public Map<String, Object> getChangedPhotoAlbums(String authToken, String userAuthSecret, long lastSynced, long startId, long size)
            throws RemoteServerException {
        String apiMethod = "get_albums";
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Each paging value is sent only when positive; for example, startId 0 sends no offset and
        // size 0 sends no limit.
        if (lastSynced > 0) {
            parameters.put("mtime", lastSynced);
        }
        if (startId > 0) {
            parameters.put("offset", startId);
        }
        if (size > 0) {
            parameters.put("limit", size);
        }
        parameters.put("api_version", "0.99");
        return getAPIResponse(authToken, userAuthSecret, null, apiMethod, parameters);
    }
    
    protected HttpResponse callAPI(String authToken, String userAuthSecret, LocalServerInfo localServer, String apiMethod, Map<String, Object> params) throws RemoteServerException {
        // Defaults to a signed request.
        return callAPI(authToken, userAuthSecret, localServer, apiMethod, params, true);
    }

    protected HttpResponse callAPI(String authToken, String userAuthSecret, LocalServerInfo localServer, String apiMethod, Map<String, Object> params, boolean signed) 
        throws RemoteServerException 
    {
        return callAPI(authToken, userAuthSecret, localServer, apiMethod, params, signed, DEFAULT_CONNECTION_TIMEOUT);
    }
    /**
     * 
     * @param authToken
     * @param userAuthSecret
     * @param localServer
     * @param apiMethod
     * @param params
     * @param signed whether to add the auth signature to the parameters
     * @param connectTimeout
     * @return
     * @throws RemoteServerException if IOExceptions occur
     */
    protected HttpResponse callAPI(String authToken, String userAuthSecret, LocalServerInfo localServer, String apiMethod, Map<String, Object> params, boolean signed, int connectTimeout) 
        throws RemoteServerException {
        
        // Signing needs a map, so a null map is replaced; a non-null map supplied by the caller
        // gets the signature written into it.
        if (signed) {
            if (params == null) {
                params = new HashMap<String, Object>();
            }
        
            // Signing happens before the request is built, so the signature parameters are encoded
            // into the URI along with the rest.
            auth.addSignature(authToken, userAuthSecret, params);
        }
            
        try {
            // Always a fresh HttpGet, which does not enclose an entity, so setURLAndParams puts
            // every parameter in the query string.
            return executeRequest(new HttpGet(), localServer, apiMethod, params, connectTimeout);
        } catch (IOException e) {
            // Any IOException from executeRequest, including the ServerOfflineException it raises
            // on connect failure, is wrapped with the method name in the message.
            throw RemoteServerException.wrapExceptions("API method " + apiMethod + " failed", e);
        }
    }
    
    /**
     * 
     * @param authToken
     * @param userAuthSecret
     * @param apiMethod
     * @param params
     * @return
     * @throws RemoteServerException if the status code is not acceptable or IOExceptions occur
     */
    protected Map<String, Object> getAPIResponse(String authToken, String userAuthSecret, LocalServerInfo localServer, String apiMethod, Map<String, Object> params) 
        throws RemoteServerException
    {
        // Flow: execute the signed call, map 205 to RESET_CONTENT_MAP, throw on other statuses
        // outside ACCEPTABLE_STATUSES, return null without an entity, otherwise parse; the
        // response is always finished in finally.
        HttpResponse response = null;
        
        try {
            response = callAPI(authToken, userAuthSecret, localServer, apiMethod, params);
            int status = response.getStatusLine().getStatusCode();
            
            // The entity is taken before the status checks so that an error body can be read into
            // the exception text.
            HttpEntity entity = response.getEntity();
            
            // reset content
            if (status == HttpStatus.SC_RESET_CONTENT) {
                return RESET_CONTENT_MAP;
            }
            
            // For example, a 404 with body "missing" throws a RemoteServerException carrying
            // status 404 and the text "missing" in its message.
            if (!ACCEPTABLE_STATUSES.contains(status)) {
              
                String text = null;
                // throw exception based on response
                if (entity != null) {
                    text = APIHelper.getResponseText(entity.getContent());
                }
                
                throw new RemoteServerException("Server returned failure: statusCode: " + status + ", text: " + text, status);
            }

            // return null if nothing returned.
            if (entity == null) {
                // For example, a 304 reply without a body returns null instead of throwing.
                return null;
            }
            
            // transform response into a map
            Map<String, Object> responseMap = APIHelper.getResponseMap(entity.getContent());
            return responseMap;
        } catch (IOException e) {
            throw RemoteServerException.wrapExceptions("Couldn't get inputstream for: " + apiMethod, e);
        } finally {
            finishResponse(response);
        }
    }
    
    /**
     * Execute a request. Retry twice on ClientProtocolException (that is, the request will be tried 3 times).
     * Other IOExceptions are not wrapped.
     * @param request
     * @param apiMethod
     * @param params
     * @throws IOException on IOExceptions; NPEs and HttpHostConnectExceptions get translated to
     *  ServerOfflineExceptions, and ClientProtocolExceptions are thrown after the last retry.
     */
    public HttpResponse executeRequest(HttpRequestBase request, LocalServerInfo localServer, String apiMethod, Map<String, Object> params, int timeout) throws IOException {
        // With a local server, its id goes both into a header and into the parameters together
        // with device_model; a null map is replaced, and a supplied map is modified in place.
        if (localServer != null) {
            request.addHeader("X-Elrador-Server_id", localServer.getServerId());
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            params.put("server_id", localServer.getServerId());
            
            params.put("device_model", DeviceType.getCurrent().getProduct());
        }
        ClientProtocolException lastException = null;
        HttpResponse response = null;
        int maxTries = 3;
        // Up to three attempts; a successful execute returns at once, and only
        // ClientProtocolException leads to another pass through the loop.
        for (int attempt = 0; attempt < maxTries; ++attempt) {

            try {
                // With a null apiMethod the URI is not touched, so the caller must already have
                // set it on the request.
                if (apiMethod != null) {
                    setURLAndParams(request, localServer, apiMethod, params);
                }
                
                // call the API
                response = getClient().execute(request);
                
				return response;
            	
            } catch (NullPointerException e) {
                // recast as IOException so caller doesn't have to worry
                throw new ServerOfflineException("Could not connect to host", e);
            } catch (HttpHostConnectException e) {
                throw new ServerOfflineException("Could not connect to host", e);
            } catch (ClientProtocolException e) {
                lastException = e;
                // The retry message is logged only when another attempt will follow.
                if (attempt < (maxTries - 1)) {
                    Log.w(TAG, "Retrying ClientProtocolException: " + request.getURI());
                }
            }
            
        }
        // Reached only after all three attempts threw ClientProtocolException, so lastException is
        // set to the last of them.
        throw lastException;
    }
    
    /**
     * use default connection timeout
     * @param request
     * @param localServer
     * @return
     * @throws IOException
     */
    public HttpResponse executeRequest(HttpRequestBase request, LocalServerInfo localServer) throws IOException {
        // Passes no apiMethod, so the request's URI must already be set.
        return executeRequest(request, localServer, null, null, DEFAULT_CONNECTION_TIMEOUT);
    }
    
    public HttpResponse executeRequest(HttpRequestBase request, LocalServerInfo localServer, String apiMethod, Map<String, Object> params) throws IOException {
        return executeRequest(request, localServer, apiMethod, params, DEFAULT_CONNECTION_TIMEOUT);
    }
    
    /**
     * Chooses where the parameters go: a request that can hold an entity and has none gets them as
     * a body with a bare URI; every other request gets them in the query string.
     */
    protected void setURLAndParams(HttpRequestBase request, LocalServerInfo localServer, String apiMethod, Map<String, Object> params) 
        throws UnsupportedEncodingException, RemoteServerException {
        
        // set up parameters
        boolean setParamsInURL = true;
        
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest requestWithEntity = (HttpEntityEnclosingRequest) request;
            
            // A request that already has an entity keeps it, and the parameters then go in the
            // URL.
            if (requestWithEntity.getEntity() == null) {
                setParamsInURL = false;
                // send the parameters in the request body instead
                HttpEntity entity = APIHelper.convertParamsToEntity(params);                                        
                // If conversion yields no entity, the request ends up with neither a body nor
                // query parameters.
                if (entity != null) {
                    requestWithEntity.setEntity(entity);
                }
            }
        }

        // construct the final URI for the request
        URI uri;

        if (setParamsInURL) {
            // auth.getAPIURI chooses the base URI for the local server, or for the remote server
            // when localServer is null, and appends the API method.
            uri = APIHelper.createURI(auth.getAPIURI(localServer, apiMethod), params);
        } else {
            uri = APIHelper.createURI(auth.getAPIURI(localServer, apiMethod), null);
        }
        
        request.setURI(uri);
        
        return;
    }

    /**
     * This method should always be called with the HttpResponse returned from service calls because the Apache
     * HttpClient APIs claim that it must be done after any work with HttpResponse so that the connection
     * will be released to the connection pool
     * @param response
     */
    public void finishResponse(HttpResponse response) {
        // Safe to call with null or a response without an entity; consumeContent drains the stream
        // so the connection can go back to the pool, and a failure there is only logged.
        if (response != null && response.getEntity() != null) {
            try {
                response.getEntity().consumeContent();
            } catch (IOException e) {
                Log.i(TAG, "Could not finish response" + e); 
            }
        }
    }
    
    /**
     * @param authToken
     * @param userAuthSecret
     * @param remoteId only added to the parameters if it is not negative
     * @param uriType
     * @param secure true to get secure path, otherwise false
     * @return the URI, or null if it could not be created
     * @throws RemoteServerException
     */
    public URI createResourceURI(String authToken, String userAuthSecret, long remoteId, ResourceType uriType, boolean secure) throws RemoteServerException {
        // Builds a signed URI without sending any request; any exception while constructing it is
        // logged and leaves the result null.
        URI uri = null;

        Map<String, Object> params = new HashMap<String, Object>();
        
        params.put("api_version",  "0.99");
        
        // A negative remoteId is left out of the parameters; 0 and above are sent.
        if (remoteId >= 0) {
            params.put(REMOTE_ID, remoteId);
        }
        
        // STREAM resources also ask for limited bandwidth.
        if (uriType == ResourceType.STREAM) {
            params.put("limited_bandwidth", true);
        }
        
        Authentication.getInstance().addSignature(authToken, userAuthSecret, params);

        try {
            // The resource type's action and the secure flag select the URI path and scheme, and
            // the signed parameters become its query string.
            uri = APIHelper.createURI(APIHelper.constructURI(null, uriType.getZDAction(), secure), params);
        } catch (Exception e1) {
            // try to continue.
            Log.w(TAG, "failed to create URI", e1);
        }
        
        return uri;
    }

    /**
     * Callback used by the httpz hostname verifier: getServerIdsForHost is called on every
     * verification to list the ids a certificate CN may match.
     */
    public static interface HttpzSchemeDelegate {
        public Set<String> getServerIdsForHost(String host);
        public ConnectionInfo getLocalServerConnectionInfo(String serverId);
    }
    
    /**
     * Used with matches(), so the whole subject name must be a single CN component: "CN=abc"
     * yields "abc", while "CN=abc, O=x" or "O=x, CN=abc" does not match.
     */
    private final Pattern X509_CN_SERVERID_PATTERN = Pattern.compile("CN=([^,]+)");
    
    /*
     * Registers the "httpz" scheme: SSL connections verified against the Zumo CA certificate,
     * which is added to the trusted keystore. The 'CN' component of the peer certificate must
     * equal one of the server ids for the connecting host.
     */
    public void configureHttpzScheme(Context ctx, final HttpzSchemeDelegate delegate) throws KeyManagementException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

        // Both arguments are needed: the context for keystore access and the delegate for hostname
        // checks.
        if (ctx == null || delegate == null) {
            throw new IllegalArgumentException("Cannot provide null context or delegate");
        }
        
        // Alias under which the CA certificate below is stored, and which is looked up again after
        // the keystore is reloaded.
        final String ZUMO_CA_ALIAS = "Zumo CA";
        // Certificate text handed to ZumoKeystore.addTrustedCertificate under ZUMO_CA_ALIAS.
        final String ZUMO_CA_CERT = "MIICqDCCAhGgAwIBAgIBATANBgkqhkiG9w0BAQUFADCBkDELMAkGA1UEBhMCVVMxEzARBgNVBAgM" +
                "CkNhbGlmb3JuaWExEzARBgNVBAcMCkJ1cmxpbmdhbWUxDzANBgNVBAoMBlplY3RlcjEOMAwGA1UE" +
                "CwwFVmlyZ2ExEDAOBgNVBAMMB1p1bW8gQ0ExJDAiBgkqhkiG9w0BCQEWFXN1cHBvcnRAenVtb2Ry" +
                "aXZlLmNvbTAeFw0xMDAyMjMxOTExNTFaFw0yMDAyMjExOTExNTFaMIGQMQswCQYDVQQGEwJVUzET" +
                "MBEGA1UECAwKQ2FsaWZvcm5pYTETMBEGA1UEBwwKQnVybGluZ2FtZTEPMA0GA1UECgwGWmVjdGVy" +
                "MQ4wDAYDVQQLDAVWaXJnYTEQMA4GA1UEAwwHWnVtbyBDQTEkMCIGCSqGSIb3DQEJARYVc3VwcG9y" +
                "dEB6dW1vZHJpdmUuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChmfgkeKAnOsfa1eUp" +
                "GaB7SqZE0FH9s47ByafSoJfVbWk+CcYe/aocWqm8yZ0cOxa6h3F97VRRienhBhj4hn2wJm1/a7zw" +
                "u3MkNxWZmrx6PaHl/WCBR7FHQfYkHDzVHBv1b08ILZlThUdvhHAnywRrxWDeQG4BuhoOTk45YY/7" +
                "lwIDAQABoxAwDjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4GBAA30w7gxuuew1T6gIGLm" +
                "hHrhUWKHXVRwsElmxIkwGluGN4ujYVmY2hHrsjEPLGSaGR/kbpzgXK7/VtL77SKl0I9c5hdhksew" +
                "wEoaNmoVOfzSzytb4UMX1/jiixs3vIMrWP7v/KM/hearAHs4seaS9286QaGUEW4VKsCs/p9TgbEk";
        
        // Holding the ZumoKeystore class lock keeps the add-then-reload sequence from interleaving
        // with other code that locks the same class.
        synchronized (ZumoKeystore.class) {
            ZumoKeystore.addTrustedCertificate(ctx, ZUMO_CA_ALIAS, ZUMO_CA_CERT);
        
            KeyStore truststore = ZumoKeystore.loadKeyStore(ctx);
        
            // A missing alias is only logged; the socket factory is still built from whatever the
            // truststore holds.
            if (!truststore.containsAlias(ZUMO_CA_ALIAS)) {
                Log.e(TAG, "trust store does not contain Zumo CA root certificate!");
            }
            // Peers on httpz connections are trusted only when their chains validate against this
            // truststore.
            SSLSocketFactory ssf = new SSLSocketFactory(truststore);
        
            // extracts the server_id from the certificate CN field and ensures it matches
            // a server_id of the host we are connecting to.
            ssf.setHostnameVerifier(new X509HostnameVerifier() {
        
                @Override
                public void verify(String host, SSLSocket socket) throws IOException {
                    // The socket form reuses the session check and turns a false result into an
                    // IOException, which aborts the connection.
                    if (!verify(host, socket.getSession()))
                        throw new IOException("CN doesn't match server_id");
                }
        
                @Override
                public boolean verify(String host, SSLSession session) {
                    boolean result = false;
        
                    // If the delegate returns null, the loop below raises an exception that the
                    // generic catch logs, and the check returns false.
                    Set<String> serverIds = delegate.getServerIdsForHost(host);
        
                    try {
                        // The first certificate in the chain is the peer's own, so its subject
                        // name is the one whose CN is compared.
                        Principal p = session.getPeerCertificateChain()[0].getSubjectDN();
        
                        Matcher cnMatcher = X509_CN_SERVERID_PATTERN.matcher(p.getName());
        
                        if (cnMatcher.matches() && cnMatcher.groupCount() == 1) {
                            for (String serverId : serverIds) {
                                // Any one matching server id is enough; null ids in the set are
                                // skipped.
                                if (serverId != null && serverId.equals(cnMatcher.group(1))) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    } catch (SSLPeerUnverifiedException e) {
                        Log.w(TAG, "peer not verified for host: " + host, e);
                    } catch (Exception e) {
                        Log.e(TAG, "failed to verify host: " + host, e);
                    }
                    return result;
                }
        
                @Override
                public void verify(String host, X509Certificate cert) throws SSLException {
                    // Only the socket and session forms are usable; these two overloads throw
                    // IllegalStateException when called.
                    throw new IllegalStateException("this method not implemented");
                }
        
                @Override
                public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                    throw new IllegalStateException("this method not implemented");
                }
            });
        
            // httpz URIs without a port connect to 7800; registering replaces any scheme already
            // registered under the name "httpz".
            connectionManager.getSchemeRegistry().register(new Scheme("httpz", ssf, 7800));
        }
    }

    /**
     * The name is lower-cased before lookup, so "HTTPZ" and "httpz" give the same answer; a null
     * name throws NullPointerException.
     */
    public boolean supportsSSLScheme(String scheme) {
        
        boolean result = false;
        
        try {
            // getScheme throws IllegalStateException for an unregistered name, which the catch
            // turns into false.
            result = (connectionManager.getSchemeRegistry().getScheme(scheme.toLowerCase()) != null);
        } catch (IllegalStateException e) {
            // thrown when the scheme isn't registered.
        }
        
        return result;
    }
    
    /**
     * Status codes above the standard HTTP range, each carrying its numeric value.
     */
    protected static enum AdditionalHttpStatus {
        SUCCESS_FILE_NOT_ON_SERVER (602),
        FAIL_FILE_NOT_ON_SERVER (604);
        
        int value;
        AdditionalHttpStatus(int value) {
            this.value = value;
        }
        
        protected int getValue() {
            return value;
        }
    }
    
	/**
	 * Builds language_country from the default locale, e.g. "en_US", or "en" when there is no
	 * country; an empty language yields "" even if a country is set.
	 */
	public String getLocaleString() {
		Locale locale = Locale.getDefault();
		String localeString = "";
		if (!StringUtils.isEmpty(locale.getLanguage())) {
			localeString += locale.getLanguage();
			if (!StringUtils.isEmpty(locale.getCountry())) {
				localeString += "_" + locale.getCountry();
			}
		}
		return localeString;
	}
    
}
