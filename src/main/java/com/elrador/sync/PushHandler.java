/*
 * Keeps a long-lived TCP connection to a push server on a daemon thread and turns the server's
 * messages into sync work and app broadcasts. run loops forever. It connects with host, port and
 * key read from ServerSettings, queues a subscribe handshake, then polls a non-blocking channel
 * through a selector. Each pass flushes queued outgoing messages or reads incoming ones, and sends
 * a heartbeat every minute. On failure or disconnect it closes the socket and sleeps with growing
 * randomized backoff. Messages both ways are JSON ended by a zero character: writeData queues
 * outgoing ones, and readFromSocketChannel splits incoming bytes and passes each message to
 * processMessage.
 */
package com.elrador.sync;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.configuration.ServerSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.APIHelper;
import com.elrador.utils.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * NIO based push handler
 */
public class PushHandler implements Runnable
{
    // Tag to use for log messages
    public static final String TAG = PushHandler.class.getSimpleName();

    /**
     * 60000 ms between heartbeats, checked on each pass of the inner loop.
     */
    private static final int HEARTBEAT_FREQUENCY = 1*60*1000;
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Together with MIN_TIME_TO_SLEEP this sets the random factor of the backoff in run, between
     * 2000 and 7000 ms before squaring by the failure count.
     */
    private static final long MIN_BACKOFF = 5000;
    private static final long MAX_BACKOFF = 5*60*1000;
    private static final long MIN_TIME_TO_SLEEP = 2*1000;
    /**
     * Message delimiter, the zero character, written after every outgoing JSON message and used to
     * split incoming bytes into messages.
     */
    private static final char CR = (char)0;

    private static PushHandler handler;

    /**
     * run keeps looping only while this still names the current thread, so clearing or replacing
     * it lets a stale push thread exit at its next outer-loop check.
     */
    private volatile Thread pushThread;
    private volatile boolean isRunning = false;

    private SocketChannel socketChannel = null;
    private Selector selector;

    private String secretKey = "";
    private String host = "";
    private int port = 0;

    private boolean connected = false;
    private long lastHeartBeat;

    /**
     * Outgoing encoded messages. writeData adds to it, writeToSocketChannel drains it, and both
     * hold the queue's lock while doing so.
     */
    private Queue<ByteBuffer> writeQueue = new LinkedList<ByteBuffer>();
    /**
     * Bytes of the incoming message received so far. They persist across reads, so a message split
     * over several reads is reassembled before the delimiter arrives.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

    /**
     * JSON key names are the lowercased constant names, for example SERVER_ID becomes "server_id".
     */
    private enum Keys
    {
        COMMAND,
        CATEGORIES,
        REMOTE_PATHS,
        SERVER_ID,
        CLIENT_ID,
        BODY,
        SECRET_KEY
        ;

        public String getName()
        {
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * processMessage maps an incoming command by uppercasing it, so "metadata_updates" selects
     * METADATA_UPDATES.
     */
    private enum ServerCommands
    {
        PULL,
        LOCAL_SERVER_REFRESH,
        METADATA_UPDATES,
        INVALIDATE_PATHS,
        SIGNIN_STATUS_CHANGED,
        ;

        public String getName()
        {
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    private enum ClientCommands
    {
        SUBSCRIBE,
        HEARTBEAT,
        ;

        public String getName()
        {
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    private PushHandler()
    {
    }

    public static PushHandler getHandler()
    {
        if (handler == null)
        {
            handler = new PushHandler();
        }

        return handler;
    }

    /**
     * The inner loop sees isRunning turn false within about one select timeout. The join waits at
     * most 500 ms, and nulling pushThread makes the outer loop exit even if the thread outlives
     * the join.
     */
    public synchronized void shutdown()
    {
        try
        {
            isRunning = false;

            if (pushThread != null)
            {
                pushThread.join(500);
            }
            pushThread = null;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Cannot join push thread.", ex);
        }
    }

    /**
     * Starts a thread only when none is running. As a daemon, the thread does not keep the process
     * alive.
     */
    public synchronized void startup()
    {
        if (!isRunning)
        {
            isRunning = true;
            pushThread = new Thread(this, TAG);
            pushThread.setDaemon(true);
            pushThread.start();
        }
    }

    /**
     * Calls startup on a separate thread, so the caller never waits on the monitor that shutdown
     * may hold for up to 500 ms.
     */
    public void startupAsync()
    {
        Thread thread = new Thread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    startup();
                }
            }
        );

        thread.start();
    }

    @Override
    public void run()
    {
        // Count of consecutive failed attempts. It feeds the backoff and is reset once a
        // connection and handshake succeed.
        int numFailures = 0;
        while (isRunning && pushThread == Thread.currentThread())
        {
            try
            {
                connected = false;
                connectToPushSocket();

                performHandShake();

                numFailures = 0;
                while (isRunning)
                {
                    // Only one interest is set at a time. While messages wait to be sent, the key
                    // watches for writability only, and reading resumes once the queue is empty.
                    SelectionKey key = socketChannel.keyFor(selector);

                    if (writeQueue.size() > 0)
                    {
                        if(key.interestOps() != SelectionKey.OP_WRITE)
                        {
                            key.interestOps(SelectionKey.OP_WRITE);
                        }
                    }
                    else if(key.interestOps() != SelectionKey.OP_READ)
                    {
                        key.interestOps(SelectionKey.OP_READ);
                    }

                    // The 5 s timeout bounds each pass, so heartbeats and the isRunning check
                    // still happen when the server is silent.
                    selector.select(5000);
                    Set<SelectionKey> selectedKeys = selector.selectedKeys();

                    for (SelectionKey ky : selectedKeys)
                    {
                        if (ky.isValid())
                        {
                            if (ky.isReadable())
                            {
                                readFromSocketChannel();
                            }

                            if (ky.isWritable())
                            {
                                writeToSocketChannel();
                            }
                        }
                    }

                    // Send heart beat
                    connected = socketChannel.isConnected();
                    if (!connected)
                    {
                        // Leaves for the outer loop, which closes the socket and reconnects after
                        // a backoff.
                        break;
                    }
                    
                    sendHeartBeat();
                    // Throttles the loop so an always-writable key cannot spin it.
                    Thread.sleep(200);
                }
            }
            catch (Exception e)
            {
                // Any failure counts, including a refused connection, bad settings, or the
                // IOException raised when the server closes the connection.
                numFailures++;
            }

            // True only if the connection was up when the loop ended, which avoids logging a
            // disconnect after a failed connect.
            if (connected)
            {
                Log.i(TAG, "Disconnected from push server.");
            }

            closeSocket();
            connected = false;
            // Backoff is failures squared times a random 2000–7000 ms. With 0 failures the product
            // is 0 and is raised to 2000. With 3 failures it is 18000–63000 ms. With 7 failures it
            // is 98000–343000 ms, capped at 300000.
            long timeToSleep = (long)(numFailures*numFailures)*(long)((Math.random()*MIN_BACKOFF)+MIN_TIME_TO_SLEEP);
            if (timeToSleep > MAX_BACKOFF)
            {
                timeToSleep = MAX_BACKOFF;
            }
            else if (timeToSleep < MIN_TIME_TO_SLEEP)
            {
                timeToSleep = MIN_TIME_TO_SLEEP;
            }
            try
            {
                Thread.sleep(timeToSleep);
            }
            catch (InterruptedException ex)
            {
                // The interrupt is only logged, and the loop goes on to check isRunning.
                Log.e(TAG, "Sleeping thread was interrupted.", ex);
            }
        }
    }

    /**
     * Returns true indicating whether a connection to the push server was successfully established.
     *
     * @return true if connection established.
     */
    public boolean isConnected()
    {
        return connected;
    }
    
    /**
     * Connects to a push socket using parameters obtained from the server settings.
     *
     * @throws IOException in case of network error.
     */
    private void connectToPushSocket() throws IOException
    {
        // Runs on every connection attempt, so changed host, port or key settings take effect at
        // the next reconnect.
        ServerSettings.syncFromServer();
        host = ServerSettings.getPushServerHost();
        port = ServerSettings.getPushServerPort();
        secretKey = ServerSettings.getPushServerSecretKey();

        if ((host == null) || (host.length() == 0))
        {
            throw new RemoteServerException("Improper host information");
        }

        // Only negative ports are rejected here. Ports above 65535 make the InetSocketAddress
        // constructor throw, which run also counts as a failure.
        if (port < 0)
        {
            throw new RemoteServerException("Improper port information");
        }

        InetSocketAddress inetAdr = new InetSocketAddress(host, port);
        socketChannel = SocketChannel.open();
        // Connects in blocking mode so the 5000 ms timeout applies, then switches to non-blocking,
        // which selector registration requires.
        socketChannel.socket().connect(inetAdr, CONNECT_TIMEOUT);
        socketChannel.configureBlocking(false);

        // Use the SelectorProvider to open Selector.
        selector = SelectorProvider.provider().openSelector();
        socketChannel.register(selector, SelectionKey.OP_READ);

        Log.i(TAG, "Connected to push server: " + host);

        // Drops partial input and unsent messages left from the previous connection. Resetting
        // lastHeartBeat puts the first heartbeat a full minute after connecting.
        readBuffer.reset();
        writeQueue.clear();
        lastHeartBeat = System.currentTimeMillis();
    }

    /**
     * Hand shake with push server to subscribe for commands
     */
    private void performHandShake()
    {
        // The subscribe message is only queued here. The next pass of the run loop sees the
        // non-empty queue and switches the key to write interest to send it.
        final Map<String, Object> requestMap = new HashMap<String, Object>();

        requestMap.put(Keys.COMMAND.getName(), ClientCommands.SUBSCRIBE.getName());
        requestMap.put(Keys.CLIENT_ID.getName(), AuthenticationManager.getInstance().getCredentials().getToken());
        requestMap.put(Keys.SECRET_KEY.getName(), secretKey);

        writeData(requestMap);
    }

    private void sendHeartBeat()
    {
        // Heartbeats are queued like any other message and are sent on the next writable pass.
        if(System.currentTimeMillis() - lastHeartBeat >= HEARTBEAT_FREQUENCY)
        {
            Map<String, Object> req = new HashMap<String, Object>();
            req.put(Keys.COMMAND.getName(), ClientCommands.HEARTBEAT.getName());
            writeData(req);

            lastHeartBeat = System.currentTimeMillis();
        }
    }

    /**
     * Write the json to a queue
     */
    public void writeData(Map<String, Object> dataMap)
    {
        // Public, so other code can queue messages. The JSON text and delimiter are encoded with
        // the platform default charset, since the writer is given none.
        JSONWriter json = new JSONWriter();
        String data = json.write(dataMap);

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(byteOut);
        try
        {
            writer.write(data);
            writer.write(CR);
            writer.flush();
        }
        catch (IOException ioex)
        {
            // ignore (Shouldn't happen)
        }

        synchronized(writeQueue)
        {
            writeQueue.add(ByteBuffer.wrap(byteOut.toByteArray()));
        }
    }

    /**
     * Write any data currently present in the queue to the push server
     */
    private long writeToSocketChannel() throws IOException
    {
        // Handles partial writes. For a buffer with 100 bytes left of which 60 are accepted, the
        // count grows by 60 and the buffer stays at the head of the queue, so it is retried on the
        // next writable event.
        long bytesWritten = 0;

        synchronized(writeQueue)
        {
            while(!writeQueue.isEmpty())
            {
                ByteBuffer buffer = writeQueue.peek();
                bytesWritten += buffer.remaining();
                socketChannel.write(buffer);
                bytesWritten -= buffer.remaining();

                if (buffer.remaining() > 0)
                {
                    break;
                }

                writeQueue.poll();
            }
        }

        return bytesWritten;
    }

    /**
     * Reads all data currently available on the network connection.
     *
     * @throws IOException in case of network error
     */
    private void readFromSocketChannel() throws IOException
    {
        // Reads in 4096-byte chunks until the non-blocking channel has nothing more to give.
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        while(true)
        {
            // Start each read at the beginning of the buffer
            ((Buffer) buffer).clear();

            // Attempt a read
            int bytesRead = socketChannel.read(buffer);
            // A read of -1 means end of stream. It is thrown so that run treats it as a failure
            // and reconnects.
            if(bytesRead < 0)
            {
                throw new IOException("Push server closed the connection.");
            }
            if(bytesRead <= 0)
            {
                break;
            }

            ((Buffer) buffer).rewind();
            for(int i = 0; i < bytesRead; ++i)
            {
                byte b = buffer.get();
                // At each delimiter, the bytes gathered so far are decoded with the platform
                // default charset and handled as one message; the delimiter itself is never
                // stored. Several messages in one chunk are handled in order, and decoding only
                // whole messages keeps multibyte characters split across reads intact.
                if(b == CR)
                {
                    // We want to parse this stuff into a Map

                    readBuffer.flush();
                    Reader reader = new InputStreamReader(new ByteArrayInputStream(readBuffer.toByteArray()));
                    StringBuffer stringBuf = new StringBuffer();

                    char[] cbuf = new char[1024];
                    int charsRead;
                    while((charsRead = reader.read(cbuf)) > 0)
                    {
                        stringBuf.append(cbuf, 0, charsRead);
                    }

                    processMessage(stringBuf.toString());
                    readBuffer.reset();
                }
                else
                {
                    readBuffer.write(b);
                }
            }
        }
    }

    /**
     * Errors while closing are logged rather than thrown, so run always proceeds to its backoff
     * sleep.
     */
    private void closeSocket()
    {
        try
        {
            if (selector != null)
            {
                selector.close();
            }
            if (socketChannel != null)
            {
                try
                {
                    // A connect that is still pending is finished before the socket is closed, and
                    // any error from that is ignored.
                    if (socketChannel.isConnectionPending())
                    {
                        socketChannel.finishConnect();
                    }
                }
                catch (IOException ioex)
                {
                    // ignore
                }

                Log.d(TAG, "Closing push server connection.");
                if (socketChannel.socket() != null)
                {
                    socketChannel.socket().close();
                }
            }
        }
        catch (IOException ioex)
        {
            Log.e(TAG, "Error closing socket.", ioex);
        }
    }

    /**
     * Broadcast that the metadata for a server with the serverId has been updated.
     * The metadata currently updated are listed with the Strings in categories.
     */
    private void broadcastMetadataUpdates(String serverId, List<String> categories)
    {
        Intent broadcastIntent = new Intent(ZumoDroid.getInstance().getMetadataChangedNotification());
        broadcastIntent.putExtra("com.elrador.local.server.serverId", serverId);

        ArrayList<String> categoryArrays = new ArrayList<String>();
        categoryArrays.addAll(categories);

        broadcastIntent.putStringArrayListExtra("com.elrador.local.server.serverMetadata", categoryArrays);
        ZumoDroid.getInstance().sendBroadcast(broadcastIntent);
    }

    /**
     * Implements a message processing service for push messages received from the push server.
     * </p>
     * Each message is a json encoded list of attributes.
     *
     * @param msg the message to process.
     */
    private void processMessage(String msg)
    {
        try
        {
            Map<String, Object> json = APIHelper.getResponseMap(msg);

            final Object bodyObject = json.get(Keys.BODY.getName());
            final Map<String, Object> body;
            if (bodyObject instanceof String)
            {
                body = APIHelper.getResponseMap((String)bodyObject);
            }
            else
            {
                body = (Map<String, Object>)bodyObject;
            }

            String command = APIHelper.getValue(body, Keys.COMMAND.getName(), null);
            String serverId = APIHelper.getValue(body, Keys.SERVER_ID.getName(), null);

            Log.d(TAG, "Processing Push Command: " + command + ", server_id=" + serverId);

            // A missing command throws a NullPointerException and an unknown one makes valueOf
            // throw an IllegalArgumentException. Both are logged by the catch below.
            switch(ServerCommands.valueOf(command.toUpperCase(Locale.ENGLISH)))
            {
                case PULL:
                    // PULL is ignored unless the ZumoDrive server is included. Otherwise it
                    // broadcasts a file-sync request marked as a server push, then syncs metadata
                    // for every file category.
                    if (ServerSettings.includeZumoDrive())
                    {
                        final Intent broadcastIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
                        broadcastIntent.putExtra("com.elrador.droid.sync.PushHandler.serverPush", true);
                        ZumoDroid.getInstance().sendBroadcast(broadcastIntent);

                        final ZumoServer zumoDriveServer = ZumoManager.getInstance().getZumoDrive();
                        SyncManager.getInstance().syncMetadata(zumoDriveServer, EnumSet.allOf(FileCategory.class));
                    }
                    break;

                case LOCAL_SERVER_REFRESH:
                    new LocalServerInfoSyncTask().enqueue();
					break;

                case METADATA_UPDATES:
                    // The categories list comes from the message body unchecked. It drives both
                    // the metadata sync and the broadcast sent after it.
                    List<String> categories = (List<String>) body.get(Keys.CATEGORIES.getName());
                    ZumoServer server = ZumoManager.getInstance().getServerById(serverId);
                    SyncManager.getInstance().syncMetadata(server, categories);

                    broadcastMetadataUpdates(serverId, categories);
                    break;

                case INVALIDATE_PATHS:
                    List<String> paths = (List<String>) body.get(Keys.REMOTE_PATHS.getName());
                    // A changed file refreshes its parent folder and a folder refreshes itself. A
                    // path with no known RemoteFile is skipped. A missing path list throws and is
                    // logged.
                    for (String path : paths)
                    {
                        final RemoteFile rFile = RemoteFile.getByPath(serverId, path);
                        RemoteFile postSyncFile = rFile;
                        if (rFile != null && rFile.isFile())
                        {
                            postSyncFile = rFile.getParent();
                        }
                        if (postSyncFile != null)
                        {
                            postSyncFile.postSyncBroadcast(true);
                        }
                    }
                    break;

                case SIGNIN_STATUS_CHANGED:

                    // Re-verifies credentials when the server reports a sign-in change. Sign-out
                    // happens only when verification fails, which the task reports only for an
                    // online, authenticated user whose credentials the server rejected.
                    final SyncTask.SyncTaskListener authListener = new SyncTask.SyncTaskListener()
                    {
                        @Override
                        public void onTaskWasCancelled(SyncTask task)
                        {
                        }

                        @Override
                        public void onTaskDidFinish(SyncTask task, boolean success)
                        {
                            if (!success)
                            {
                                try
                                {
                                    ZumoManager.getInstance().signout();
                                }
                                catch (Exception ex)
                                {
                                    Log.e(TAG, "Failed to signout nicely...");
                                    // Falls back to a local sign-out when the full sign-out
                                    // throws, so the user still ends up signed out.
                                    AuthenticationManager.getInstance().signout();
                                }
                            }
                        }
                    };

                    new AuthenticationSyncTask(authListener).enqueue();

                    break;
                    
                default:
                    throw new UnsupportedOperationException("Unknown Push Command: " + command);
            }

            Log.d(TAG, "Finished Processing Push Command: " + command + ", server_id=" + serverId);
        }
        catch (Exception ex)
        {
            // The message is dropped, and the connection and run loop carry on.
            Log.e(TAG, "Exception processing a PushHandler message: " + msg, ex);
        }
    }
}
