/*
 * Keeps a pool of objects that are handed out one at a time. addCacheEntry fills the pool.
 * getEntry claims a free item and waits on a condition while none is free. releaseEntry matches an
 * item by identity, frees it and wakes one waiter. Every read and write of the entry list and the
 * inUse flags happens under the single ReentrantLock, so each getEntry must be paired with a
 * releaseEntry or later callers can block.
 */
package com.motorola.httpserver.utility;

import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Cache<TYPE>
{
  private static final String TAG = "Cache";

  private String                                       mCacheClassName = null;
  /**
   * Entries stay in insertion order, and getUnusedCacheEntry scans from the front, so earlier
   * entries are handed out first.
   */
  private final Vector<CacheEntry>                     mCacheStore     = new Vector<CacheEntry>();

  private final ReentrantLock                          mLock           = new ReentrantLock();
  private final Condition                              mLockCond       = mLock.newCondition();

  @Override
  protected void finalize()
  {
    this.clearCache();
  }

  /**
   * Blocks until a free item exists. If the waiting thread is interrupted, the interrupt flag is
   * restored and a NullPointerException is thrown instead of returning null.
   */
  public TYPE getEntry()
  {
    CacheEntry ce = null;

    mLock.lock();
    try
    {
      ce = this.getUnusedCacheEntry();

      while (ce == null)
      {
        Log.w(TAG, "Ran out of cache entries(" + mCacheClassName + "), waiting for one to be available...");
        // await gives up mLock while waiting, which lets releaseEntry run and signal. The loop
        // rechecks afterwards because another thread may claim the freed entry first.
        mLockCond.await();
        ce = this.getUnusedCacheEntry();
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    finally
    {
      mLock.unlock();
    }

    if (ce == null)
      throw new NullPointerException("No cache entries available!");

    return ce.cacheItem;
  }

  /**
   * Items are matched by reference, not by equals. An item that is not in the pool leaves every
   * entry unchanged and wakes no one.
   */
  public void releaseEntry(TYPE entry)
  {
    boolean found = false;

    mLock.lock();
    try
    {
      CacheEntry ce;
      for (int i = 0; (i < mCacheStore.size()) && !found; i++)
      {
        ce = mCacheStore.elementAt(i);
        if (ce.cacheItem == entry)
        {
          ce.inUse = false;
          found = true;
          // Only one entry was freed, so only one waiter can use it.
          mLockCond.signal();
        }
      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  public void addCacheEntry(TYPE entry)
  {
    Log.v(TAG, "addCacheEntry");
    mLock.lock();
    try
    {
      // Only the first added item's class name is kept, and it is used only in the out-of-entries
      // warning.
      if (this.mCacheClassName == null)
        this.mCacheClassName = entry.getClass().getName();

      CacheEntry ce = new CacheEntry();

      ce.cacheItem = entry;
      ce.inUse = false;

      mCacheStore.add(ce);
    }
    finally
    {
      mLock.unlock();
    }
  }

  private void clearCache()
  {
    mLock.lock();
    try
    {
      mCacheStore.clear();
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * The caller must hold mLock. The first free entry is marked in use before it is returned, and
   * null is returned when every entry is taken.
   */
  private CacheEntry getUnusedCacheEntry()
  {
    boolean found = false;
    CacheEntry ce = null;

    for (int i = 0; (i < mCacheStore.size()) && !found; i++)
    {
      ce = mCacheStore.elementAt(i);
      if (ce.inUse == false)
      {
        ce.inUse = true;
        found = true;
      }
    }

    if (!found)
      ce = null;

    return ce;
  }

  public final class CacheEntry
  {
    TYPE    cacheItem;
    boolean inUse;
  }

}
