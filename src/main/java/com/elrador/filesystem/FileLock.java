/*
 * Tracks process-wide write locks on remote files, keyed by server id and file id, plus one shared
 * lock for moves. A FileLock instance registers a monitor object and the owning thread in two
 * static synchronized maps. Other instances for the same file wait on that monitor until the entry
 * disappears. release(), called on the registering instance, removes both entries and wakes
 * waiters. forceUnlock() drops the entries without waking anyone, so waiters only notice on their
 * next timed wake-up.
 */
package com.elrador.filesystem;

import android.util.Log;

import com.elrador.file.RemoteFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Convenience class for tracking the write locks for a given file.
 */

public class FileLock
{
  private static final String TAG = FileLock.class.getSimpleName();
  
  /**
   * Waiters re-check the map after this many milliseconds, so they still wake up when an entry is
   * removed without notifyAll, as forceUnlock does.
   */
  private static final int TIMEOUT = 1000;  // one second
  
  /**
   * Created lazily in getMoveLock under the class monitor, so every caller gets the same
   * ReentrantLock.
   */
  private static Lock moveLock = null;
  /**
   * Key is "serverId-fileId", for example server "abc" and file 42 give "abc-42"; the value is the
   * monitor that waiters block on.
   */
  private static Map<String, Object> writeLocks = (Map<String, Object>)Collections.synchronizedMap( new HashMap<String, Object>() );
  /**
   * Holds the thread that created each writeLocks entry, so that same thread can acquire again
   * without blocking.
   */
  private static Map<String, Thread> writeThreads = (Map<String, Thread>)Collections.synchronizedMap( new HashMap<String, Thread>() );
  
  public static final String NOT_LOCKED = null;
  
  private RemoteFile file;
  /**
   * Holds the map key only on the instance that inserted the entry; only that instance can remove
   * it in release().
   */
  private String lockId = NOT_LOCKED;
  private String fileHandle;
  private boolean acquired = false;
  
  public static Lock getMoveLock()
  {
    synchronized(FileLock.class)
    {
      if( moveLock == null )
        moveLock = new ReentrantLock();
    }
    return moveLock;
  }
  
  public static boolean isLocked( RemoteFile file )
  {
    // Checks the shared map only, so it is true no matter which instance or thread holds the lock.
    return file != null && writeLocks.get( String.format( "%s-%d", file.getServerId(), file.getFileId() ) ) != null;
  }
  
  public static void forceUnlock( RemoteFile file )
  {
    if( file != null )
    {
      String currentId = String.format( "%s-%d", file.getServerId(), file.getFileId() );
      // Nothing is notified here, so blocked acquirers return only after their TIMEOUT wait ends
      // and they see the key is gone.
      writeLocks.remove( currentId );
      writeThreads.remove( currentId );
    }
  }
  
  public void clear()
  {
    this.file = null;
    this.lockId = NOT_LOCKED;
    this.fileHandle = null;
    this.acquired = false;
  }
  
  public FileLock( RemoteFile f )
  {
    this( f, null );
  }
  
  public FileLock( RemoteFile f, String fh )
  {
    this.file = f;
    this.fileHandle = fh;
  }
  
  public void acquire()
  {
    this.acquire( false );
  }
  
  public void acquire( boolean noLog )
  {
    if( this.file != null )
    {
      String currentId = String.format( "%s-%d", this.file.getServerId(), this.file.getFileId());
      Object lockObject = null;
      Thread writeThread = null;
      
      // place the local mutex in the writeLocks map so other clients/threads can see it
      // if it isn't already there
      synchronized( FileLock.class )
      {
        lockObject = FileLock.writeLocks.get( currentId );
        writeThread = FileLock.writeThreads.get( currentId );
        
        if( lockObject == null )
        {
          // Using the caller's file handle as the monitor lets another FileLock built with an
          // equal handle treat the lock as already its own.
          lockObject = this.fileHandle != null ? this.fileHandle : new Object();
          this.lockId = currentId;
          this.acquired = true;
          FileLock.writeLocks.put( currentId, lockObject );
          writeThread = Thread.currentThread();
          FileLock.writeThreads.put( currentId, writeThread );
        }
      }
      
      // if we've reached this point and the lockId is still null then we need
      // to wait for the lock to be released
      if( this.lockId == NOT_LOCKED )
      {
        // With an equal handle or the same thread, the lock counts as held and acquired is set,
        // but lockId stays null, so release() on this instance leaves the entry for its
        // registering instance.
        if( (this.fileHandle != null && lockObject.equals( this.fileHandle )) || writeThread == Thread.currentThread() )
        {
          this.acquired = true;
        }
        else
        {
          try
          {
            synchronized(lockObject)
            {
              do
              {
                lockObject.wait( TIMEOUT );
              }
              while( FileLock.writeLocks.containsKey( currentId ) );
            }
            // Starting over lets this call compete again, since another thread may have registered
            // the key between the removal and this point.
            this.acquire( noLog );
          }
          catch( InterruptedException ex )
          {
            // On interrupt this keeps waiting for the lock, then restores the interrupt status.
            Log.d( TAG, "Lock interrupted", ex );
            this.acquire( noLog );
            Thread.currentThread().interrupt();
          }
        }
      }
    }
  }
  
  public void tryAcquire()
  {
    if( this.file != null )
    {
      synchronized( FileLock.class )
      {
        // Holding the class monitor makes the check and the registration one step, so acquire()
        // never waits here; if an entry already exists the lock is not taken and isAcquired()
        // stays false.
        if( !this.isLocked() )
          this.acquire();
      }
    }
  }
  
  public boolean isLocked()
  {
    return this.file != null ? FileLock.isLocked( this.file ) : false;
  }
  
  public void release()
  {
    // Only the registering instance passes this check, because lockId is non-null only there.
    if( this.isAcquiredHere() && this.lockId != NOT_LOCKED && this.file != null )
    {
      Object lockObject = FileLock.writeLocks.remove( this.lockId );
      FileLock.writeThreads.remove( this.lockId );
      if( lockObject != null )
        synchronized( lockObject )
        {
          // Wakes all waiters; each then finds the key missing and calls acquire() again to take
          // its turn.
          lockObject.notifyAll();
        }
      this.lockId = NOT_LOCKED;
      this.acquired = false;
    }
  }
  
  public boolean isAcquiredHere()
  {
    return this.lockId != NOT_LOCKED;
  }
  
  public boolean isAcquired()
  {
    return this.acquired;
  }
}
