/*
 * Runs an embedded HTTP server whose lifecycle is driven by messages on a private HandlerThread.
 * init fills the shared ServerContext and posts a delayed init event. start, stop and
 * addressChange post address-change events. shutdown posts a final event that tears everything
 * down and quits the looper. Because every event runs on that one thread, initialization, listener
 * restarts and teardown never overlap. Each step reports progress to the ServerIntfc parent
 * through notifyState, and init must come first because the other posting methods dereference
 * mHandler, which init creates.
 */
package com.motorola.httpserver.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.httpserver.handlermanager.HandlerManager;
import com.motorola.httpserver.net.NetworkInterface;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.assetziparchive.AssetZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Server {

    // Private Constants
    final static String TAG = "Server";
    final static boolean LOCAL_LOGV = false;

    /**
     * Indexes into mSocketServers: the plain listener sits at 0, and the SSL listener occupies 1
     * only when the address reports getSecure().
     */
    static final int UNSECURE_SERVER = 0;
    static final int SECURE_SERVER = 1;

    // Vector of all servers started
    private Vector<SocketServer> mSocketServers = new Vector<SocketServer>();
    private ServerIntfc mParent = null;
    private ServerContext mServerContext = new ServerContext();
    /**
     * Read only in addressChange, to choose between immediate and delayed posting; notifyState
     * passes states to the parent without updating this field.
     */
    private int mServerState = SERVER_UNINITIALIZED;
    /**
     * Guards mNewAddress between addressChange callers and the handler thread. The change handler
     * holds it for the whole restart, so an addressChange call made meanwhile blocks until that
     * restart finishes.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * Address the next restart binds to; startServers reads it, and the change handler resets it
     * to null after each event.
     */
    private NetworkInterface mNewAddress = null;
    Handler mHandler;
    Looper mLooper;

    // Event type pass to handleMessage()
    public static final int ADDRESS_CHANGE_EVENT = 1;
    public static final int SERVER_INIT_EVENT = 2;
    public static final int SERVER_SHUTDOWN_EVENT = 3;

    // Address Change notification codes
    public static final int SERVER_ADDRESS_CHANGING = 1;
    /**
     * Address-change codes 1 to 3, SERVER_FAILED (-1) and the state codes 0 and 4 to 8 are all
     * distinct, so the parent can tell them apart on the single notifyServerState callback.
     */
    public static final int SERVER_ADDRESS_CHANGED = 2;
    public static final int SERVER_ADDRESS_CHANGE_FAILED = 3;

    // Failure notification code
    public static final int SERVER_FAILED = -1;

    // Server states
    public static final int SERVER_IDLE = 0;
    public static final int SERVER_UNINITIALIZED = 4;
    public static final int SERVER_INITIALIZING = 5;  // For 1st time init
    public static final int SERVER_INITIALIZED = 6;
    public static final int SERVER_SHUTTING_DOWN = 7;
    public static final int SERVER_SHUTDOWN = 8;

    public Server(ServerIntfc parent) throws Exception {
        mParent = parent;
    }

    /**
     * Terminates each socket server and empties the vector, so isRunning reports false and
     * startServers builds fresh listeners.
     */
    private void stopServers() {
        for (int x=0; x < mSocketServers.size(); x++) {
            mSocketServers.elementAt(x).terminate();
        }
        mSocketServers.clear();
    }

    /**
     * Builds the plain listener and, for secure addresses, the SSL listener from mNewAddress, then
     * hands each to the executor through addJob, so mExecutor must already exist. Any failure, a
     * missing executor included, is logged and rethrown as IOException, which the change handler
     * reports as SERVER_ADDRESS_CHANGE_FAILED.
     */
    private void startServers() throws IOException {
        // Initialize the Socket Server
        if ( mSocketServers.size() > 0 ) {
            Log.w(TAG, "startServers: Servers all ready started!");
        } else {
            try {
                mSocketServers.add(UNSECURE_SERVER, new SocketServer());
                mSocketServers.elementAt(UNSECURE_SERVER).init(mNewAddress, mServerContext);
                mServerContext.addJob(mSocketServers.elementAt(UNSECURE_SERVER));
                if (mNewAddress.getSecure()) {
                    mSocketServers.add(SECURE_SERVER, new SocketServer());
                    mSocketServers.elementAt(SECURE_SERVER).initSSL(mNewAddress, mServerContext);
                    mServerContext.addJob(mSocketServers.elementAt(SECURE_SERVER));
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                throw new IOException("Socket Server init failed");
            }
        }
    }

    /**
     * Fills the ServerContext fields that initPriv reads later, then posts the init event with a
     * 100 ms delay so it runs on the handler thread. Failures inside initPriv are not thrown from
     * here; they reach the parent through notifyState as SERVER_FAILED.
     */
    public void init(Context appContext) throws Exception {
        // Save app context
        this.mServerContext.mAppContext =  appContext;

        // Get settings from prefs manager
        this.mServerContext.mSettings =
            PreferenceManager.getDefaultSharedPreferences(appContext);

        // Get resource manager from apps context
        this.mServerContext.mAmgr = appContext.getAssets();

        // Create message queue
        HandlerThread thread = new HandlerThread("ServerEventHandler");
        thread.start();

        // getLooper blocks until the started thread has prepared its looper, and returns null only
        // if that thread is no longer alive.
        mLooper = thread.getLooper();
        if (mLooper == null)
            throw new Exception("No Looper!");
        mHandler = new ServiceHandler(mLooper);

        // Send out message to run the server init process
        Message msg = mHandler.obtainMessage();
        msg.what = SERVER_INIT_EVENT;
        mHandler.sendMessageDelayed(msg, 100);
    }

    /*
     * Call init on the various sub objects
     */
    private void initPriv() throws IOException {
        // Order matters: initDate sets the formatter zone, initServerConfig fails fast without a
        // root path, and initThreadPool runs near the end, so startServers, which needs the
        // executor, can succeed only after this step.
        try {
            initDate();
            initServerConfig();
            createServerString();
            initVirtualPaths();
            initContentTypes();
            initContent();
            initHandlers();
            initSecurityManager();
            initResponseHandlers();
            initThreadPool();
            initParser();
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Queued behind any events already waiting; the HandlerThread quits once the event has run.
     */
    public void shutdown() {
        Message msg = mHandler.obtainMessage();
        msg.what = SERVER_SHUTDOWN_EVENT;
        mHandler.sendMessage(msg);
    }


    /**
     * Clears the pending address, interrupts pooled jobs through shutdownNow, terminates the
     * listeners and destroys the loaded handlers. The executor is not recreated, and the looper
     * quits right after, so the server is not restarted.
     */
    private void shutdownPriv() {
        Log.w( TAG, "shutdown");

        if (mLock != null ) {
            mLock.lock();
            try {
                mNewAddress = null;    // Default to stopped state
            } finally {
                mLock.unlock();
            }
        }
        if (null != mServerContext.mExecutor) {
            mServerContext.mExecutor.shutdownNow();
        }

        for (int x=0; x < mSocketServers.size(); x++) {
            mSocketServers.elementAt(x).terminate();
        }
        mSocketServers.clear();

        HandlerManager.getInstance().destroyHandlers();
    }


    /**
     * True while at least one socket server exists; stopServers and shutdownPriv empty the vector.
     */
    public boolean isRunning() {
        return mSocketServers.size() > 0;
    }

    /*
     * Notification that the address has changed.
     * Tells the server to move to this new address
     */
    public boolean addressChange(NetworkInterface address) {
        if (mLock != null ) {
            mLock.lock();
            try {
                mNewAddress = address;
            } finally {
                mLock.unlock();
            }
        }
        Message msg = mHandler.obtainMessage();
        msg.what = ADDRESS_CHANGE_EVENT;
        msg.obj = address;
        if (mServerState == SERVER_IDLE ) {
            mHandler.sendMessage(msg);
        } else {
            mHandler.sendMessageDelayed(msg, 100);
        }
        return true;
    }

    /**
     * Same as addressChange: a non-null address starts the listeners or moves them to a new IP.
     */
    public boolean start(NetworkInterface address) {
        boolean started = addressChange(address);  // make the change
        return started;
    }

    public boolean stop() {
        boolean stopped = addressChange(null);   // A null address stops the servers
        return stopped;
    }

    public ServerContext getServerContext() {
        return mServerContext;
    }

    public com.motorola.httpserver.webserver.security.SecurityManager getSecurityManager() {
        return com.motorola.httpserver.webserver.security.SecurityManager.getInstance();
    }

    private void initContent() throws IOException {
        extractContent();
    }

    private void initDate() {
        // A zero offset makes the shared formatter produce GMT times, matching the literal " GMT"
        // that ServerContext.getTimeString appends.
        mServerContext.setTimeZone(new SimpleTimeZone(0, "GMT+00"));
    }

    private void initServerConfig() throws IOException {
        // The root path must be set on the ServerContext before the init event runs; otherwise
        // init ends with SERVER_FAILED.
        if (mServerContext.getRootPath() == null){
            throw new IOException ("No root serving path found in server properties!");
        }
    }

    private void initVirtualPaths() throws IOException {
        VirtualPaths.getInstance().init(mServerContext.mRootPath, mServerContext.mAppContext.getResources());
    }

    private void initContentTypes() throws IOException {
        ContentTypes.getInstance().init();
    }

    private void initHandlers() throws IOException {
        // IllegalStateException is caught before the general Exception so it keeps its own
        // message. Both are turned into IOException so initPriv reports SERVER_FAILED.
        try {
            HandlerManager.getInstance().setContext(mServerContext, mHandler);
            HandlerManager.getInstance().loadHandlers();

        } catch (IllegalStateException e) {
            Log.e("Server", e.toString());
            throw new IOException("failed to initialize handler manager");
        }
        catch (Exception e) {
            Log.e("Server", e.toString());
            throw new IOException("failed to load web.xml");
        }
    }

    private void initSecurityManager(){
        com.motorola.httpserver.webserver.security.SecurityManager.getInstance()
                .setContext(mServerContext.mAppContext, mServerContext);
    }

    private void initResponseHandlers() {
        IResponseHandler.setContext(mServerContext.mAppContext);
    }

    private void initThreadPool() {
        // Cached pool: tasks given to addJob run on an idle thread or a new one, with no fixed
        // limit on thread count.
        mServerContext.mExecutor = Executors.newCachedThreadPool();
    }

    private void initParser() {
        Parser.init();
    }

    /**
     * Unpacks the configured asset archive into the app's files directory unless its first entry's
     * time equals the stamp stored by the last extraction and that directory is non-empty.
     * Example: with no stamp stored, getWARTimeStamp returns -1, the entry time differs, so the
     * archive is exploded and its time saved. A later run finding the same time and files present
     * skips extraction. Closing zin also closes the asset stream.
     */
    private void extractContent() throws IOException {
        if ( mServerContext.mEnableAssetZipArchive && mServerContext.mAssetZipArchive != null){
            InputStream in = mServerContext.mAmgr.open(mServerContext.mAssetZipArchive);
            File dest = mServerContext.mAppContext.getFilesDir();
            ZipInputStream zin = new ZipInputStream(in);
            try {
                ZipEntry entry =  zin.getNextEntry();

                if (entry == null){
                    // An archive with no entries aborts initPriv and so the whole init.
                    throw new IOException ("Empty zip file!");
                } else if(entry.getTime() == getWARTimeStamp() &&
                        dest.list() != null &&
                        dest.list().length > 0) {
                    // WAR time stamp matched and content present - skip extraction
                } else {
                    AssetZipFile.explode(zin, dest);
                    setWARTimeStamp(entry.getTime());
                }
            } finally {
                zin.close();
            }
        }
    }

    /**
     * Stored as a decimal string; apply updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    private void setWARTimeStamp(long timeStamp) {
        SharedPreferences.Editor editor = mServerContext.mSettings.edit();
        String timeString = String.valueOf(timeStamp);
        editor.putString("WAR_TIME_STAMP", timeString);
        editor.apply();
    }

    private long getWARTimeStamp() {
        // Returns -1 when no extraction has been recorded; setWARTimeStamp writes the value with
        // String.valueOf(long), which parseLong reads back.
        String timeString = mServerContext.mSettings.getString("WAR_TIME_STAMP", "-1");
        long timeStamp = Long.parseLong(timeString);
        return timeStamp;
    }

    private void createServerString() {
        // Produces "<os.name>/<os.version>" followed by a fixed product token, stored in
        // mServerVer and readable through getServerVersionString.
        StringBuilder builder = new StringBuilder(128);
        builder.append(System.getProperty("os.name"))
            .append("/")
            .append(System.getProperty("os.version"))
            .append(" Motorola/")
            .append("0.99.1");
        mServerContext.mServerVer = builder.toString();
    }


    // Event handler for address change, init and shutdown events
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the HandlerThread, one message at a time. An address change holds mLock
         * throughout and reports CHANGING. It then stops everything for a null address or restarts
         * only when the IP moved, and reports CHANGED or CHANGE_FAILED, then IDLE. Init brackets
         * initPriv with INITIALIZING and INITIALIZED or FAILED, then IDLE. Shutdown ends with
         * SHUTDOWN, drops the parent and quits the looper.
         */
        @Override
        public void handleMessage(Message msg) {
            int events = msg.what;

            if (events == ADDRESS_CHANGE_EVENT) {
                mLock.lock();
                try {
                    mNewAddress = (NetworkInterface) msg.obj;

                    // Bring server down if running
                    notifyState(SERVER_ADDRESS_CHANGING);

                    if ( mNewAddress == null ){
                        // Stop servers
                        stopServers();
                    } else {
                        InetAddress uns_iaddr = null;
                        if (mSocketServers.size() > 0 ) {
                            uns_iaddr = mSocketServers.elementAt(UNSECURE_SERVER).
                                mNetworkInterface.getIpAddress();
                        }
                        InetAddress new_addr = mNewAddress.getIpAddress();
                        // Restart when nothing is running, when the new interface has no IP, or
                        // when the IPs differ. For example, a change to the IP the plain listener
                        // already uses keeps the listeners as they are and reports only CHANGING,
                        // CHANGED and IDLE.
                        if ((uns_iaddr == null) || (new_addr == null) || !uns_iaddr.equals(new_addr)) {
                            stopServers();
                            // Bring server back up with new address
                            startServers();
                        }
                    }

                    // Send update event successful
                    notifyState(SERVER_ADDRESS_CHANGED);
                } catch (IOException ioe) {
                    Log.e(TAG, "Failed to start socket server!");
                    notifyState(SERVER_ADDRESS_CHANGE_FAILED);
                } finally {
                    // Reset after every change event so a later startServers never picks up a
                    // stale address.
                    mNewAddress = null;
                    mLock.unlock();
                    notifyState(SERVER_IDLE);
                }
            } else if (events == SERVER_INIT_EVENT) {
                try {
                    notifyState(SERVER_INITIALIZING);
                    initPriv();
                    notifyState(SERVER_INITIALIZED);
                } catch (IOException e) {
                    notifyState(SERVER_FAILED);
                } finally {
                    notifyState(SERVER_IDLE);
                }

            } else if (events == SERVER_SHUTDOWN_EVENT) {
                try {
                    notifyState(SERVER_SHUTTING_DOWN);
                    shutdownPriv();
                } finally {
                    notifyState(SERVER_SHUTDOWN);
                    mParent = null;
                    // Quitting ends the HandlerThread; messages still queued are discarded and
                    // later sends are not handled.
                    getLooper().quit();
                }
            }
        }
    }

    /**
     * Forwards both state codes and address-change codes to the parent; every call here comes from
     * the handler thread.
     */
    void notifyState(int i) {
        // Does nothing once the shutdown event has cleared mParent.
        if (mParent != null) {
            mParent.notifyServerState(i);
        }
    }
}
