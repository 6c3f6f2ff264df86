package com.motorola.httpserver.webserver;

import android.telephony.TelephonyManager;

import com.motorola.httpserver.net.NetworkInterface;
import com.motorola.httpserver.utility.Cache;
import com.motorola.httpserver.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Wrapper around the server socket that listens for and dispatches service 
 * requests to the server's thread pool.
 */
public class SocketServer implements Runnable {

	/** Log tag */
	static final String TAG = "SocketServer";

	/** Server socket */
	private ServerSocket mServerSocket = null;
	
	/** SSL server socket */
	private SSLServerSocket mSSLServerSocket = null;

	/** Server context. Parent */
	private ServerContext mContext;

    /** Server flag used for exiting this server's thread upon termination.						*/
	private volatile boolean mExit = false;

    /** Default server port 																		*/
	int mPort = 8080;
	
    /** Default parameter that determines the maximum length of the queue of incoming 
     * connections on the socket. 																*/
	int mBacklog = 5;	

    /** Default inactive connection timeout. 													*/
	int mConnectionInactiveTimeout = 10000;
	
    /** Default parameter that represents the amount of time in milliseconds 
     * the server socket accept() is to wait on a connection, 
     * before throwing a SocketTimeoutException. 												*/
	int mServerSocketInactiveTimeout = 3000;
	
	/** Default maximum number of server connections 											*/
	int mMaxConnections = 20;
	
	/** SSL flag determining if this server supports SSL										*/
	boolean mSSL = false;
	
	/** Network interface this server is listening on 											*/
	NetworkInterface mNetworkInterface = null;
	
	/** Connection cache																		*/
	private Cache<Connection> mConnectionCache = null;
	
	/** Lock for multithreading	*/
	private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Keeps track of all connections currently active from the server's perspective.
     */
	private Vector<Connection> mCurrentConnections = new Vector<Connection>();

	/** N.B. There are two init functions: initSSL and init */
	
	/** SSL factory */
	private SSLServerSocketFactory mSSLServerSocketFactory;
	
	/** SSL context */
	private SSLContext mSSLContext;        
	
	/** SSL server certificate manager factory */
	private KeyManagerFactory mKeyManagerFactory;	
	
	/**
	 * Non-SSL initializer
	 * 
	 * @param ni - Network interface
	 * @param context - Server context
	 * 
	 * @throws IOException
	 */
	public void init(NetworkInterface ni, ServerContext context) throws IOException {
		// Both initializers store the context first, because initSettings reads every setting from
		// it.
		mContext = context;
		mNetworkInterface = ni;
		
		InetAddress addr = ni.getIpAddress();	
		
		// A null address is rejected before the pool, settings or socket are touched.
		if (addr == null)
			throw new IOException("Network Interface Address is null!");		
		
		// Settings must be loaded before the pool is sized and the socket is bound, since those
		// steps read mMaxConnections, mPort, mBacklog and the timeouts.
		initSettings();
		
		mSSL = false;
		
        // The pool is built only on the first init, with 20 Connections by default. A later init
        // with a different maximum keeps the existing pool.
        if (mConnectionCache == null){
            mConnectionCache = new Cache<Connection>();
            for (int i=0; i<mMaxConnections; i++){
                mConnectionCache.addCacheEntry(new Connection(mContext));
            }				                	
        }           	
			
		mServerSocket = new ServerSocket();

        // Address reuse must be set before bind to take effect. It lets the port be bound again
        // right after an earlier socket on it was closed.
        mServerSocket.setReuseAddress(true);
        // accept throws SocketTimeoutException after this many milliseconds (3000 by default), so
        // run can check mExit again.
        mServerSocket.setSoTimeout(mServerSocketInactiveTimeout);
        mServerSocket.bind(new InetSocketAddress(addr, mPort), mBacklog);		
	}

	/**
	 * SSL initializer
	 * 
	 * @param ni - Network interface
	 * @param context - Server context
	 * @throws Exception
	 */
	public void initSSL(NetworkInterface ni, ServerContext context) throws Exception {
		mContext = context;
		mNetworkInterface = ni;
		
		InetAddress addr = ni.getIpAddress();	
		
		if (addr == null)
			throw new IOException("Network Interface Address is null!");		
		
		initSettings();
		
		mSSL = true;
		
        if (mConnectionCache == null){
            mConnectionCache = new Cache<Connection>();
            for (int i=0; i<mMaxConnections; i++){
                mConnectionCache.addCacheEntry(new Connection(mContext));
            }				                	
        }           	
		
		// setupSSL must run before the socket is created, because it produces
		// mSSLServerSocketFactory.
		setupSSL(addr);
		
		mSSLServerSocket = (SSLServerSocket)mSSLServerSocketFactory.createServerSocket();

        mSSLServerSocket.setReuseAddress(true);
        mSSLServerSocket.setSoTimeout(mServerSocketInactiveTimeout);
        mSSLServerSocket.bind(new InetSocketAddress(addr, mPort), mBacklog);		
	}
	
	/**
	 * Initialize server settings
	 */
	private void initSettings(){

		/* Check for optional parameters */		
		if (mContext.getPort() != 0)
			mPort = mContext.getPort();		
		// As with the port above, a zero from the context means unset and the default stays. For
		// example, port 0 keeps 8080, so zero can never be configured.
		if (mContext.getBacklog() != 0)
			mBacklog = mContext.getBacklog();				
		if (mContext.getConnectionTimeout() != 0)
			mConnectionInactiveTimeout = mContext.getConnectionTimeout();
		if (mContext.getMaxConnections() != 0)
			mMaxConnections = mContext.getMaxConnections();
		if (mContext.getSocketServerConnectionTimeout() != 0)
			mServerSocketInactiveTimeout = mContext.getSocketServerConnectionTimeout();
	}

	@Override
    protected void finalize() throws Throwable {
        try {
            if(mSSLServerSocket != null)
                mSSLServerSocket.close();
            
            if(mServerSocket != null)
            	mServerSocket.close();
        } finally {
            super.finalize();
        }
    }	
	
	@Override
	public void run() {		

		Connection connection = null;

		// The loop ends only after terminate sets mExit. Accept timeouts and the socket close in
		// terminate wake a blocked accept so the flag gets read.
		while (!mExit) {
			
			try {						
				/* Need to get a connection from the cache */
				connection = mConnectionCache.getEntry();          	
				
				/* Accept an incoming connection from the server socket */
				Socket client = mSSL ? mSSLServerSocket.accept() : mServerSocket.accept();
				
				// A null client is rejected here as well. A refused client is only closed and
				// never reaches the job queue.
				if (checkClient(client) == true){								
					/* Set inbound connection parameters and add it to the outstanding request queue */
					connection.init(client, this, mSSL, mConnectionInactiveTimeout);

					mContext.addJob(connection);
					
					// mCurrentConnections is changed only under mLock, so terminate never walks it
					// while an entry is being added.
					mLock.lock();
					try {
						mCurrentConnections.add(connection);
					}finally{
						mLock.unlock();
					}
				}
				else{
					/* client is not allowed so close this net socket and continue */
					client.close();
					mConnectionCache.releaseEntry(connection);
				}
			} catch (Exception e) {				
				/** 
				 * Need to release the connection back into the pool.					
				 */
				mConnectionCache.releaseEntry(connection);										
				
				// Exceptions are logged only after terminate has set mExit. The routine accept
				// timeouts while running stay silent.
				if(mExit){
					Log.e(TAG, e.toString());
				}
			}
		}
	}	
	
    /** Terminates the server thread and all of its Connections. */	
	public void terminate(){			
        /** Iterate over all remaining connections that have been opened and
         *close the sockets associated with them, then close the server sockets.
         */
    	mLock.lock();
		
		try {
			Enumeration<Connection> e = mCurrentConnections.elements();
			
			while (e.hasMoreElements()) {
				Connection con = (Connection) e.nextElement();
				
				// SSL sockets do not support shutdownInput and throw
				// UnsupportedOperationException, hence the check on the plain server socket.
				if (con.client != null){
					
					try {
						/* Only shut down input when a plain (non-SSL) server socket exists */
						if (mServerSocket != null)
							con.client.shutdownInput();
						
						con.client.close();
					} catch (IOException ex) {
						Log.e(TAG, ex.toString());
					}
				}				
			}			
			
			// The flag is set before the server sockets close. The SocketException that close
			// raises in the blocked accept then ends the run loop.
			mExit = true;
			
			if (mSSLServerSocket != null)
				mSSLServerSocket.close();
			
			if (mServerSocket != null)
				mServerSocket.close();		

		} catch (IOException e) {
			
			Log.e(TAG, e.toString());
			Log.w(TAG, "Failed to close all connections!");
			
		}finally{
			mLock.unlock();
		}
	}

	/**
	 * Removes the connection from the list of connections
	 * @param con Connection to remove
	 */
	public void removeConnection(Connection con){	
		// The entry goes back to the pool even when it was not found in the list.
		mLock.lock();
		
		try {
	        /* Removes the connection from the list of current connections. */
			if (!mCurrentConnections.remove(con))
				Log.e(TAG, "Failed to locate connection for removal!");			
		}finally{
			mLock.unlock();
		}
		
		/**
		 * put the connection back
		 */
		mConnectionCache.releaseEntry(con);									
	}	
	
	/**
	 * Initializes SSL settings
	 * 
	 * @param addr
	 * @throws Exception
	 */
	private void setupSSL(InetAddress addr) throws Exception {
		
        // The keystore password opens the keystore files. The certificate password protects the
        // key entries and is what the key manager factory is initialized with.
        char[] ksPass = mContext.getSslKeystorePassword().toCharArray();
        char[] ctPass = mContext.getCertificatePassword().toCharArray();      
        
        mSSLContext = SSLContext.getInstance("TLS");   
        mKeyManagerFactory = KeyManagerFactory.getInstance("X509");

        // The root certificate is read first because it is passed into creation of a new server
        // keystore.
        Certificate rootcrt = readRootCA(ksPass);
        
        initServerCert(addr, ksPass, ctPass, rootcrt);                    
       
        // mKeyManagerFactory must already be initialized by initServerCert. Null trust managers
        // and a null random source select the provider defaults.
        mSSLContext.init(mKeyManagerFactory.getKeyManagers(), null, null);        
        
        mSSLServerSocketFactory = mSSLContext.getServerSocketFactory();
	}

	
	/**
	 * initRootCA() - not used.  
	 * 
	 * @param kestorePasswd - kestore password
	 * @return root certificate
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
    Certificate initRootCA(char[] kestorePasswd) throws Exception {		
		StringBuilder sb = new StringBuilder(128);
        sb.append(mContext.getAppContext().getFilesDir().toString());
        if(sb.charAt(sb.length() - 1) != '/') {
            sb.append('/');
        }
        sb.append("ca_cert.p12");
        
        // "BC" names the Bouncy Castle provider; getInstance throws if that provider is not
        // registered.
        KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");        
        
        File kfile = new File(sb.toString());
        
        // An existing file is loaded. Otherwise a new root keystore is created and written to that
        // path, so later calls reuse it.
        if(kfile.exists()) {
            FileInputStream fis = new FileInputStream(kfile);
        	
            try {
                keystore.load(fis, kestorePasswd);
            } finally {
                if(fis != null)
                    fis.close();
            }
        } else {        
        	SSLCertificates.createRootKeystore(keystore, kestorePasswd, 
        									   mContext.getDefaultRootCAGoodForDaysPast(), 
        									   mContext.getDefaultRootCAGoodForDaysFuture());
            //Save the keystore on disk.
            FileOutputStream out = new FileOutputStream(sb.toString());
            
            try {
                keystore.store(out, kestorePasswd); 
            } finally {
                if (out != null)
                    out.close();
            }
        }

		/** 
		 * for the .p12 file the root CA always uses a fixed alias
		 */
		return keystore.getCertificate("Motorola SSL CA");
	}	
	
	/**
	 * readRootCA - Reads the CA certificate from the /assets directory
	 * @param kestorePasswd - keystore password
	 * @return Returns root certificate from assets directory
	 * @throws Exception
	 */
	Certificate readRootCA(char[] kestorePasswd) throws Exception {		
        KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
        // The asset is opened on every call, and open throws if it is missing.
        InputStream is = mContext.getAppContext().getAssets().open("ca_cert.p12");
        
        try {
            // load throws if the password does not match the keystore.
            keystore.load(is, kestorePasswd);
        } finally {
            if(is != null)
                is.close();
        }

		// for the .p12 file the root CA always uses a fixed alias
		return keystore.getCertificate("Motorola SSL CA");
	}	
	
	
	/**
	 * Initializes server certificate
	 * @param addr
	 * @param kestorePasswd - Keystore password
	 * @param certPasswd    - Certificate password
	 * @param rootCA        - Root certificate
	 * @throws Exception
	 */
	void initServerCert(InetAddress addr, char[] kestorePasswd, char[] certPasswd, Certificate rootCA) throws Exception { 		
		StringBuilder sb = new StringBuilder(128);     
        
        String kfilename = addr.getHostAddress().replaceAll("\\.", "_");        	
        
        sb.append(mContext.getAppContext().getFilesDir());
        
        if(sb.charAt(sb.length() - 1) != '/')
            sb.append('/');
        
        sb.append(kfilename).append(".bks");       
        
        /* Get device id from the telephony service */
        TelephonyManager tm = (TelephonyManager) mContext.getAppContext().getSystemService("phone");
        // "phone" is the telephony service name. The device id is used only when a new server
        // keystore has to be created.
        String deviceId = tm.getDeviceId();                        
		
		KeyStore keystore = KeyStore.getInstance("BKS", "BC"); 

		File kfile = new File(sb.toString());
        
        // An existing keystore is reused as is, so the validity days from the context apply only
        // when the file is first created.
        if(kfile.exists()) {
            FileInputStream fis = new FileInputStream(kfile);
            
            try {
                keystore.load(fis, kestorePasswd);
            } finally {
                if(fis != null)
                    fis.close();
            }

    		mKeyManagerFactory.init(keystore, certPasswd);
        } else {        
        	SSLCertificates.createServerKeystore(keystore, addr, 
        										 kestorePasswd, certPasswd, 
        										 mContext.getDefaultServerCAGoodForDaysPast(),
        										 mContext.getDefaultServerCAGoodForDaysFuture(),
        										 rootCA, deviceId);
            //Save the keystore on disk.
            FileOutputStream sout = new FileOutputStream(sb.toString());
            
            try {
                keystore.store(sout, kestorePasswd); 
            } finally {
                if (sout != null)
                    sout.close();
            }

    		mKeyManagerFactory.init(keystore, certPasswd);
        }
	}
	
	/*
	 * checkClient() returns false for a null client. If the server allows connections from a
	 * local client (this device attempting to connect to itself) it returns true. Otherwise it
	 * compares the client's inet address to the addresses on this device and returns false
	 * if there is a match.
	 */

	boolean checkClient(Socket client) throws IOException {
		// A client is allowed unless one of the checks below rejects it.
		boolean ret = true;
		
		if (client == null){
			ret = false;
		}
		else if (!mContext.getAllowLocalConnections()) {
			// When local connections are disallowed, a client whose address equals any address of
			// any interface on this device is rejected.
			InetSocketAddress sa = (InetSocketAddress)client.getRemoteSocketAddress();
			
			// A missing remote socket address or IP leaves the client allowed.
			if (sa != null){
				InetAddress ca = sa.getAddress();
				
				if (ca != null){
					ret = true;
					
					Enumeration<java.net.NetworkInterface> nets = java.net.NetworkInterface.getNetworkInterfaces();
					
					if (nets != null){
						for (java.net.NetworkInterface netint : Collections.list(nets)) {
							Enumeration<InetAddress> ias = netint.getInetAddresses();
							for (InetAddress ia : Collections.list(ias)) {
								if (ia.equals(ca)){
									ret = false;
								}
							}
						}
					}
					
					if (ret == false){
						Log.e(TAG, "Local clients NOT ALLOWED!");
					}
				}	
			}	
		}
		
		return ret;
	}
}
