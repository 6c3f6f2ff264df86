package com.motorola.httpserver.webserver;

import android.net.Uri;

import com.motorola.httpserver.handlermanager.ResponseHandler;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.flash.FlashResponseHandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.text.ParseException;

import javax.net.ssl.SSLSocket;

public class Connection implements Runnable
{
  static final String TAG = "Connection";
  // "\r\n\r\n" marks the end of the request headers
  private static final int HEADER_MARKER = 0x0d0a0d0a;

  /**
   * 23 bytes including the trailing NUL. They are compared only against the bytes at the start of
   * a request.
   */
  private static final byte[] FLASH_POLICY_REQUEST = { '<', 'p', 'o', 'l', 'i',
    'c', 'y', '-', 'f', 'i', 'l', 'e', '-', 'r', 'e', 'q', 'u', 'e', 's', 't',
    '/', '>', 0 };

  Socket client = null; // socket for incoming request

  private PushbackInputStream pis = null; // used to read the request
  private DataOutputStream dos = null; // used to send the response

  // These are the handlers which process the request
  private IResponseHandler[] mResponseHandlers = null;

  private boolean mSSL = false;

  private SocketServer mSocketServer = null;

  // These are transactions that make up the request and response
  private final Transaction mRequest = new Transaction();
  private final Transaction mResponse = new Transaction();

  /**
   * Request headers are read into this buffer. Its size equals the pushback capacity, so leftover
   * body bytes can always be unread.
   */
  private byte[] mBuffer = null;

  private ServerContext mContext = null;

  public Connection(ServerContext context)
  {
    mContext = context;

    this.createResponseHandlers();

    // Have the request point to the reponse
    mRequest.setResponse(mResponse);
    mBuffer = new byte[mContext.getDefaultBufferSize()];
  }

  public void init(Socket clientSocket, SocketServer srv, boolean ssl,
    int inactiveTimeout)
  {

    client = clientSocket;
    mSocketServer = srv;
    mSSL = ssl;

    try
    {
      // Pushback capacity equals the read buffer size, so readRequestAndHeaders can push back
      // whatever followed the headers in one read.
      pis = new PushbackInputStream(client.getInputStream(), mContext
        .getDefaultBufferSize());
      dos = new DataOutputStream(client.getOutputStream());

      mRequest.setInputStream(pis);
      mResponse.setDataOutputStream(dos);
      if (mSSL && (SSLSocket.class.isInstance(clientSocket)))
      {
        SSLSocket soc = (SSLSocket) clientSocket;

        // Associate the SSL session/certificate with the request--this is so
        // one can
        // do client certificate authentication or per request client
        // credentials.
        mRequest.setSSLSession(soc.getSession());

      }
      else
        mRequest.setSSLSession(null);

      // A read that waits longer than inactiveTimeout ms throws an IOException. run then treats it
      // as a failed request and closes the connection.
      client.setSoTimeout(inactiveTimeout);
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString());

      try
      {
        client.close();
      }
      catch (Exception ie)
      {
        Log.e(TAG, ie.toString());
      }
    }
  }

  /**
   * Reads and processes requests on this connection until the connection is
   * no longer kept alive or an error occurs, then closes it.
   */
  @Override
  public void run()
  {
    int secret = 0;
    boolean done = false;

    StringBuilder sb = new StringBuilder(128);
    sb.append(mSSL ? "https" : "http").append("://")
    .append(this.mSocketServer.mNetworkInterface.getHostAddress()).append(":")
    .append(this.mSocketServer.mPort);
    Uri baseUri = Uri.parse(sb.toString());

    while (!done)
    {

      boolean good = true; // state flag used during request processing

      // Both transactions are reused for every request on this socket, so they are cleared before
      // each read.
      mResponse.clear();
      mRequest.clear();

      mRequest.setBaseUri(baseUri);
      mRequest.setNetworkInterface(mSocketServer.mNetworkInterface);

      // Read the request (metadata), parse, and then process
      try
      {
        readRequestAndHeaders(mRequest);

        // Flash policy requests skip parsing and the security check.
        if (!mRequest.flashRequestPolicy())
        {
          Parser.parseRequest(mRequest);
          secret = com.motorola.httpserver.webserver.security.SecurityManager
            .getInstance().processRequest(mRequest);
        }
      }
      catch (ParseException pe)
      {
        Log.e(TAG, "Request parse failure: " + pe.getMessage());

        mResponse.setKeepAlive(false);
        good = false;
      }
      catch (IOException ie)
      {
        mResponse.setKeepAlive(false);
        good = false;
      }

      // Handlers run only when the request was read and parsed and the security manager returned
      // 0.
      if (good && secret == 0)
      {
        int idx = 0;
        boolean handlerFound = false;

        // The first handler whose canHandleRequest is true wins, so the order in
        // createResponseHandlers sets priority.
        while (idx < mResponseHandlers.length)
        {
          if (mResponseHandlers[idx].canHandleRequest(mRequest))
          {
            handlerFound = true;
            break;
          }

          idx++;
        }

        if (handlerFound)
        {
          try
          {
            mResponseHandlers[idx].handleRequest(mRequest);
          }
          catch (UnsupportedOperationException uoe)
          {
            Log.e(TAG, "Exception during processing: " + uoe.toString());
            good = false;
          }

          // Let the client know if we encountered a problem processing the
          // request.
          if (!good)
          {
            try
            {
              IResponseHandler.sendError(mContext, mResponse,
                HttpCode.METHOD_NOT_ALLOWED);
            }
            catch (IOException e)
            {
              Log.e(TAG, "Unabled to send response!");
            }

            mResponse.setKeepAlive(false);
          }
        }
        else
        {
          Log.e(TAG, "Unknown reqeust, no handler");

          // We couldn't handle this request so let the client know it's a bad
          // request
          try
          {
            IResponseHandler.sendError(mContext, mResponse,
              HttpCode.BAD_REQUEST);
          }
          catch (IOException e)
          {
            Log.e(TAG, "Unabled to send response!");
          }

          mResponse.setKeepAlive(false);
          good = false;
        }
      }

      // With keep-alive the socket is reused for the next request. Otherwise the streams and
      // socket are closed and the loop ends.
      if (mResponse.getKeepAlive() && good)
      {
        continue;
      }
      else
      {
        // If we're done or had a problem, we close the connection
        try
        {
          if (pis != null)
          {
            pis.close();
            pis = null;
          }
          if (dos != null)
          {
            dos.close();
            dos = null;
          }
          if (client != null)
          {
            client.close();
          }
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception during close: " + e.getMessage());
        }

        done = true;

      }
    }

    // Reached once the loop ends, so the server drops this connection whichever way it finished.
    mSocketServer.removeConnection(this);
    client = null;

  }

  private void createResponseHandlers()
  {
    // There are two fixed handlers, plus one for Flash when enabled. Flash is placed first and
    // DefaultResponseHandler last.
    int size = 2;
    int index = 0;

    boolean flashPolicyEnabled = mContext.getFlashPolicyEnabled();
    if (flashPolicyEnabled)
      size++;

    mResponseHandlers = new IResponseHandler[size];

    if (flashPolicyEnabled)
    {
      mResponseHandlers[index++] = new FlashResponseHandler(mContext);
    }

    mResponseHandlers[index++] = new ResponseHandler(mContext);
    mResponseHandlers[index++] = new DefaultResponseHandler(mContext);

    for (int i = 0; i < size; i++)
      mResponseHandlers[i].init();

  }

  /**
   * This method will read the request and store all headers in the given
   * Transaction object. It also detects Flash policy file requests.
   *
   * @param req
   *          Transaction to be populated with the contents of the request
   * @throws IOException
   */
  private void readRequestAndHeaders(Transaction req) throws IOException
  {
    boolean found = false;
    int check = 0;
    PushbackInputStream pis = req.getInputStream();
    int offset = 0, i, br = 0;
    boolean firstTime = true;
    int bufferSize = mContext.getDefaultBufferSize();

    // Try to find the end of the header marker while reading into a
    // buffer. Take care of the case where the end of the marker is
    // split between two buffers.
    boolean good = true;

    // Stops at end of stream, when the buffer is full, or once the marker or a policy request is
    // found.
    while (br != -1 && ((bufferSize - offset) > 0) && !found)
    {
      br = pis.read(this.mBuffer, offset, bufferSize - offset);

      if (firstTime && br != -1)
      {
        // Check whether this is a Flash policy file request
        for (i = 0; (i < FLASH_POLICY_REQUEST.length) && (i < offset + br) && good; i++)
        {
          if (this.mBuffer[i] == FLASH_POLICY_REQUEST[i])
            good = true;
          else
            good = false;
        }

        if (good && offset + br >= FLASH_POLICY_REQUEST.length)
        {
          req.setFlashRequestPolicy(true);
          found = true;
        }
        if (!good || offset + br >= FLASH_POLICY_REQUEST.length)
          firstTime = false;
      }

      // br == -1 means end of the stream
      if (br != -1 && !req.flashRequestPolicy())
      {
        offset += br;

        for (i = 0; i < offset && !found; i++)
        {
          // check holds the last four bytes read, with the newest lowest. Masking with 0xFF keeps
          // a negative byte from sign-extending over the older ones.
          check = (check << 8) | ((short) this.mBuffer[i] & 0xFF);

          if (check == Connection.HEADER_MARKER)
          {
            found = true;
            // For example, offset 100 with the marker ending at i 79 stores 80 header bytes and
            // pushes back 20 bytes for the body reader.
            final int ksize = i + 1; // compute cursor - zero-based
            final int psize = offset - i - 1;

            if (ksize > 0)
              req.setRequestHeaderArray(mBuffer, ksize);

            // The rest of the data left over is request data
            if (psize > 0)
              pis.unread(mBuffer, i + 1, psize);
          }
        }
      }
    }

    // End of stream before the marker is an IOException, which run turns into closing the
    // connection.
    if (br == -1 && !found)
    {
      if (offset > 0)
        Log.e(TAG, "Failed to locate end of HEADER marker in read data!");
      throw new IOException();
    }
  }

}
