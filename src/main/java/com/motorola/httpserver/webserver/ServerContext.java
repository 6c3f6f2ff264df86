/*
 * Holds the server's configuration values and the shared runtime objects that Server and its
 * socket servers read. Server.init and its init sequence write several package-private fields
 * directly: app context, preferences, asset manager, executor, version string and the formatter's
 * time zone. Other code goes through the getters and setters. Besides plain values, it formats and
 * parses HTTP-style dates through one shared SimpleDateFormat, submits work to the shared executor
 * through addJob, and owns a Timer. The array setters and the cache-control setter turn a null
 * argument into their built-in default, while the other setters store whatever they are given.
 */
package com.motorola.httpserver.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class is utilized to provide a ServerContext object that will be passed
 * around to different classes.  This object will contain all information on how
 * the server is configured.
 */
public class ServerContext {

    // settings for SocketServer and Job classes
    int mDefaultBufferSize = 8192;   // socket fixed buffer size
    /**
     * Null until set; Server's init sequence fails while it is still null.
     */
    String mRootPath = null;         // Root Apps serving path
    int mPort = 8080;                // Port used by servers
    int mSecurePort = 8085;          // Secure HTTP Server Port
    int mBacklog = 5;                // Listener connection backlog
    int mMaxConnections = 20;        // Max connections in thread pool
    int mConnectionTimeout = 10000;  // Connection timeout - default 10000 msec
    int mSocketServerConnectionTimeout = 3000;
    /**
     * Extraction in Server.extractContent needs both this flag and a non-null mAssetZipArchive,
     * which names the archive inside the app's assets.
     */
    boolean mEnableAssetZipArchive = false;            // Boolean to enable  extraction of zip contents into a directory in the file system
    String mAssetZipArchive = null;

    /**
     * Set from the app context by Server.init and used there to open mAssetZipArchive.
     */
    AssetManager mAmgr = null;       // The assets manager item
    /**
     * The English locale keeps day and month names fixed whatever the device language. The pattern
     * has no zone field, so getTimeString appends one and Server.initDate sets the zone to GMT.
     */
    SimpleDateFormat mFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.ENGLISH); // Applications output printing
    /**
     * Created by Server.initThreadPool; addJob throws NullPointerException until then.
     */
    ExecutorService mExecutor = null;   // Server thread pool
    SharedPreferences mSettings = null;  // Preference manager created from context
    Context mAppContext = null;   // Applications context
    /**
     * Built by Server.createServerString from the os.name and os.version system properties.
     */
    String mServerVer = null;   // Mobile OS/version: xxx version: N.N.N

    // Filter and servlet items
    final Timer mTimer = new Timer("SessionTimer");
    boolean mAllowLocalConnections = false;
    String mDefaultPage = "index.html";
    String mLoginPage = "login.html";
    String mLoginErrorPage = "loginError.html";
    /**
     * The default holds one comma-separated realm entry; setServerRealmToAuth restores the same
     * entry when given null.
     */
    String [] mServerRealmToAuth = {"GET|POST|HEAD|OPTIONS|PROPFIND,^/$,0,0"};
    int mSessionTimeout = 10;
    /**
     * Empty by default, and setServerUrlToHandler also maps null to an empty array, so
     * getServerUrlToHandler never returns null.
     */
    String [] mServerUrlToHandler = {};
    boolean mFlashPolicyEnabled = false;
    /**
     * setServerCacheControlDefaults falls back to this same string when given null.
     */
    String mServerCacheControlDefaults = ",-1,false,false,true,30";
    String [] mServerCacheControlByType = {};
    boolean mDirectoryDefaultPage = true;
    boolean mDirectoryRead = false;
    int mContentExpiresDelta = 30;
    String mSslKeystorePasswd = "123456";
    String mCertificatePasswd = "android";
    /**
     * 50 * 365 = 18250 days with leap days not counted, so each span is about twelve days short of
     * 50 calendar years.
     */
    int mDefaultRootCAGoodForDaysPast = 50 * 365; // 50 years in the past
    int mDefaultRootCAGoodForDaysFuture = 50 * 365; // 50 years in the future
    int mDefaultServerCAGoodForDaysPast = 50 * 365; // 50 years in the past
    int mDefaultServerCAGoodForDaysFuture = 50 * 365; // 50 years in the future

    /*****************************************************************************************************
     * Getters for all of the instance variables for web server objects
     *****************************************************************************************************
     */
    public int getDefaultBufferSize() {
        return mDefaultBufferSize;
    }

    public String getRootPath() {
        return mRootPath;
    }

    public int getPort() {
        return mPort;
    }

    public int getSecurePort() {
        return mSecurePort;
    }

    public int getBacklog() {
        return mBacklog;
    }

    public int getMaxConnections() {
        return mMaxConnections;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public int getSocketServerConnectionTimeout() {
        return mSocketServerConnectionTimeout;
    }

    public boolean getEnableAssetZipArchive() {
        return mEnableAssetZipArchive;
    }

    public String getAssetZipArchive() {
        return mAssetZipArchive;
    }

    public AssetManager getAssetManager() {
        return mAmgr;
    }

    public SimpleDateFormat getSimpleDateFormat() {
        return mFormatter;
    }

    public ExecutorService getExecutor() {
        return mExecutor;
    }

    public SharedPreferences getSharedPreferences() {
        return mSettings;
    }

    public String getServerVersionString() {
        return mServerVer;
    }

    /**
     * Formats in the formatter's current zone and appends " GMT". The text is only truly GMT after
     * setTimeZone has been given a zero-offset zone, as Server.initDate does.
     */
    public String getTimeString(Date d) {
        return mFormatter.format(d) + " GMT";
    }

    /**
     * DateFormat.parse(String) stops at the end of the pattern, so a trailing " GMT" from
     * getTimeString is ignored; text that does not match from its first character raises
     * ParseException.
     */
    public Date getDate(String d) throws ParseException {
        return mFormatter.parse(d);
    }

    /**
     * Changes the one shared formatter, so it affects every later getTimeString and getDate call.
     */
    public void setTimeZone(SimpleTimeZone tz) {
        mFormatter.setTimeZone(tz);
    }

    /**
     * Runs the command on mExecutor. It throws NullPointerException while the executor is unset or
     * the command is null, and RejectedExecutionException once the executor has been shut down.
     */
    public void addJob(Runnable command) throws NullPointerException, RejectedExecutionException {
        mExecutor.execute(command);
    }

    public Timer getSystemTimer() {
        return mTimer;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public boolean getAllowLocalConnections() {
        return mAllowLocalConnections;
    }

    public String getDefaultPage() {
        return mDefaultPage;
    }

    public String getLoginPage() {
        return mLoginPage;
    }

    public String getLoginErrorPage() {
        return mLoginErrorPage;
    }

    /**
     * Returns the stored array itself, so element changes made by a caller are seen by every later
     * reader.
     */
    public String [] getServerRealmToAuth() {
        return mServerRealmToAuth;
    }

    public int getSessionTimeout() {
        return mSessionTimeout;
    }

    public String [] getServerUrlToHandler() {
        return mServerUrlToHandler;
    }

    public boolean getFlashPolicyEnabled() {
        return mFlashPolicyEnabled;
    }

    public String getServerCacheControlDefaults() {
        return mServerCacheControlDefaults;
    }

    public String [] getServerCacheControlByType() {
        return mServerCacheControlByType;
    }

    public boolean getDirectoryDefaultPage() {
        return mDirectoryDefaultPage;
    }

    public boolean getDirectoryRead() {
        return mDirectoryRead;
    }

    public int getContentExpiresDelta() {
        return mContentExpiresDelta;
    }

    public String getSslKeystorePassword() {
        return mSslKeystorePasswd;
    }

    public String getCertificatePassword() {
        return mCertificatePasswd;
    }

    public int getDefaultRootCAGoodForDaysPast() {
        return mDefaultRootCAGoodForDaysPast;
    }

    public int getDefaultRootCAGoodForDaysFuture() {
        return mDefaultRootCAGoodForDaysFuture;
    }

    public int getDefaultServerCAGoodForDaysPast() {
        return mDefaultServerCAGoodForDaysPast;
    }

    public int getDefaultServerCAGoodForDaysFuture() {
        return mDefaultServerCAGoodForDaysFuture;
    }

    /*****************************************************************************************************
     * Setters for all of the instance variables for web server objects
     *****************************************************************************************************
     */

    public void setDefaultBufferSize(int bufSize) {
        mDefaultBufferSize = bufSize;
    }

    public void setRootPath(String path) {
        mRootPath = path;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setSecurePort(int port) {
        mSecurePort = port;
    }

    public void setBacklog(int backlog) {
        mBacklog = backlog;
    }

    public void setMaxConnections(int maxconn) {
        mMaxConnections = maxconn;
    }

    public void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public void setSocketServerConnectionTimeout(int timeout) {
        mSocketServerConnectionTimeout = timeout;
    }

    public void setEnableAssetZipArchive(boolean enabled) {
        mEnableAssetZipArchive = enabled;
    }

    public void setAssetZipArchive( String archive) {
        mAssetZipArchive = archive;
    }

    public void setAssetManager(AssetManager assetManager) {
        mAmgr = assetManager;
    }

    /**
     * Replacing the formatter drops any time zone set earlier, so setTimeZone must be called again
     * to keep GMT output.
     */
    public void setSimpleDateFormat(SimpleDateFormat simpleDateFormat) {
        mFormatter = simpleDateFormat;
    }

    /**
     * Replacing the executor leaves the previous one running; it is not shut down here.
     */
    public void setExecutor(ExecutorService executorService) {
        mExecutor = executorService;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        mSettings = sharedPreferences;
    }

    public void setServerVersionString(String serverVersionString) {
        mServerVer = serverVersionString;
    }

    public void setAppContext(Context appContext) {
        mAppContext = appContext;
    }

    public void setAllowLocalConnections(boolean allowed) {
        mAllowLocalConnections = allowed;
    }

    public void setDefaultPage(String defaultPage) {
        mDefaultPage = defaultPage;
    }

    public void setLoginPage(String loginPage) {
        mLoginPage = loginPage;
    }

    public void setLoginErrorPage(String loginErrorPage) {
        mLoginErrorPage = loginErrorPage;
    }

    /**
     * Stores the caller's array without copying; null installs a fresh one-entry array equal to
     * the field's initial value.
     */
    public void setServerRealmToAuth(String [] serverRealmToAuth) {
        if ( null != serverRealmToAuth ){
            mServerRealmToAuth = serverRealmToAuth;
        } else {
            String [] realmToAuth = {"GET|POST|HEAD|OPTIONS|PROPFIND,^/$,0,0"};
            mServerRealmToAuth = realmToAuth;
        }
    }

    public void setSessionTimeout(int timeout) {
        mSessionTimeout = timeout;
    }

    /**
     * Null becomes an empty array, so the field is never null.
     */
    public void setServerUrlToHandler(String[] serverUrlToHandler) {
        if ( null != serverUrlToHandler ){
            mServerUrlToHandler = serverUrlToHandler;
        } else {
            String [] urlToHandler = {};
            mServerUrlToHandler = urlToHandler;
        }
    }

    public void setFlashPolicyEnabled(boolean enabled) {
        mFlashPolicyEnabled = enabled;
    }

    /**
     * Null restores the default string the field starts with.
     */
    public void setServerCacheControlDefaults(String cacheControl) {
        if ( null != cacheControl ){
            mServerCacheControlDefaults = cacheControl;
        } else {
            mServerCacheControlDefaults = ",-1,false,false,true,30";
        }
    }

    /**
     * Null becomes an empty array; a non-null array is stored as given, not copied.
     */
    public void setServerCacheControlByType(String [] cacheControlByType) {
        if ( null != cacheControlByType ){
            mServerCacheControlByType = cacheControlByType;
        } else {
            String [] cacheControl = {};
            mServerCacheControlByType = cacheControl;
        }
    }

    public void setDirectoryDefaultPage(boolean enabled) {
        mDirectoryDefaultPage = enabled;
    }

    public void setDirectoryRead(boolean enabled) {
        mDirectoryRead = enabled;
    }

    public void setContentExpiresDelta(int delta) {
        mContentExpiresDelta = delta;
    }

    public void setSslKeystorePassword(String password) {
        mSslKeystorePasswd = password;
    }

    public void setCertificatePassword(String password) {
        mCertificatePasswd = password;
    }

    public void setDefaultRootCAGoodForDaysPast(int days) {
        mDefaultRootCAGoodForDaysPast = days;
    }

    public void setDefaultRootCAGoodForDaysFuture(int days) {
        mDefaultRootCAGoodForDaysFuture = days;
    }

    public void setDefaultServerCAGoodForDaysPast(int days) {
        mDefaultServerCAGoodForDaysPast = days;
    }

    public void setDefaultServerCAGoodForDaysFuture(int days) {
        mDefaultServerCAGoodForDaysFuture = days;
    }
}
