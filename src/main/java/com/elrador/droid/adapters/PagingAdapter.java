/*
 * Keeps a list adapter's items in a position-keyed LRUCache and fills it either all at once or
 * page by page on a background thread. updateItemList asks the subclass for the total count: at or
 * below PAGE_LIMIT it loads every item in one call, otherwise it takes the count as the list
 * length, stops any earlier worker, can fetch the first page at once, and starts a new
 * PagingThread. getItem with a requester records the wanted position per view holder and wakes the
 * worker. The worker serves one request at a time: it fetches the PAGE_LIMIT-aligned page holding
 * that position, or an unloaded neighbouring page if the position is already cached, stores it
 * through loadArray, and posts notifyDataSetChanged to the UI thread.
 */
package com.elrador.droid.adapters;

import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.views.holders.ViewHolder;
import com.elrador.utils.LRUCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public abstract class PagingAdapter<T extends ZumoIdentifiable> extends DownloadSelectionModeAdapter<T>
{
    /**
     * Uses the runtime subclass's simple name, so log lines and the worker's thread name identify
     * the concrete adapter.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Passed to LRUCache as its size, which equals ten pages of PAGE_LIMIT items.
     */
    private static final int CACHE_SIZE = 2000;
    /**
     * Serves both as the page size for getItemPage and as the largest total that is still loaded
     * whole without paging.
     */
    private static final int PAGE_LIMIT = 200;
    private static final int INITIAL_PAGE_SIZE = PAGE_LIMIT;
    private static final int MINIMUM_ITEMS_FOR_PAGING = PAGE_LIMIT;
    
    // this map caches the loaded items of the current list by position
    private LRUCache<Integer, T> itemList = new LRUCache<Integer, T>(CACHE_SIZE);
    
    // true when items are loaded page by page in the background
    private boolean pagingEnabled = false;
    
    // Size of the list to show
    private int listLength;

    /**
     * Guards writes into itemList. updateItemList holds it for its whole body, and loadArray
     * called from that same thread re-enters it because the lock is reentrant.
     */
    private ReentrantLock pagingLock = new ReentrantLock();

    private PagingThread pagingThread;
    
    /**
     * Maps each view holder to the last position it asked for. A holder recycled for another row
     * overwrites its earlier entry, so only its newest request is served. All access is
     * synchronized on the map.
     */
    private Map<ViewHolder, Integer> requests = new HashMap<ViewHolder, Integer>();

    /**
     * Set only by updateItemList. In the paging branch the total is above 200, so it is always
     * false there.
     */
    private boolean isEmpty;
    
    protected PagingAdapter(ZumoListActivity activity, boolean refreshServers)
    {
        super(activity, refreshServers);
    }

    protected PagingAdapter(ZumoListActivity activity)
    {
        super(activity);
    }
    
    protected boolean isPagingEnabled()
    {
        return pagingEnabled;
    }

    /**
     * Does not force the first page, so in paging mode rows stay unloaded until the worker fetches
     * them on request.
     */
    public final synchronized void updateItemList() {
        this.updateItemList(false);
    }
    
    public final synchronized void updateItemList(boolean forcePageLoad)
    {
        try {
            // The cache is cleared and refilled while this lock is held, which keeps loadArray
            // calls from other threads out until the new contents and length are in place.
            pagingLock.lock();
            itemList.clear();
            int totalItemCount = getTotalItemCount();
            
            // Example: a total of 150 means one getAllItems call, with the length taken from the
            // returned list. A total of 5000 turns paging on with listLength set to 5000.
            if (totalItemCount <= MINIMUM_ITEMS_FOR_PAGING)
            {
                // don't start paging for lists of up to MINIMUM_ITEMS_FOR_PAGING items
                pagingEnabled = false;
                
                List<T> allItems = getAllItems();
                listLength = allItems.size();
                isEmpty = listLength == 0;
                
                loadArray(allItems, 0);
            }
            else 
            {
                pagingEnabled = true;
                listLength = totalItemCount;
                isEmpty = listLength == 0;
                
                // Interrupting and then notifying inside the old worker's monitor makes it leave
                // wait() with InterruptedException, or see isInterrupted on its next pass, and
                // return. notify must be called while holding that monitor.
                if (pagingThread != null)
                {
                    synchronized (pagingThread)
                    {
                        pagingThread.interrupt();
                        pagingThread.notify();
                    }
                }
                
                // With forcePageLoad the first 200 items are fetched on the calling thread, so the
                // top rows exist before the refresh. A failure here is only logged, and the worker
                // still starts.
                if (forcePageLoad) {
	                try {
	                	List<T> first = getItemPage(INITIAL_PAGE_SIZE, 0);
	                	loadArray(first, 0);
	                } catch (Exception e)
	                {
	                    Log.w(TAG, "Could not get song list", e);
	                }
                }
                
                pagingThread = new PagingThread();
                pagingThread.start();
            }

            // The runnable takes the adapter's own monitor, the same one that updateItemList,
            // getCount and getItem synchronize on.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    synchronized (PagingAdapter.this)
                    {
                        notifyDataSetChanged();
                    }
                } 
            });
        } catch (Exception e) 
        {
            Log.w(TAG, "Could not get song list", e);
        } finally
        {
            pagingLock.unlock();
        }
    }
    
    public final synchronized int getItemCount()
    {
        return listLength + getInitialOffset();
    }
    
    /**
     * When the list is empty and the subclass asks for an empty row, this reports one row.
     * Otherwise it counts the leading rows plus the items, so an offset of 1 with 300 items gives
     * 301.
     */
    public synchronized final int getCount() 
    {
		if (isEmpty && shouldShowEmptyRow())
		{
			return 1;
		}
        return listLength + getInitialOffset();
        
    }


    public final T getItem(int position)
    {
       return getItem(position, null);
    }
    
    /**
     * Adapter positions include getInitialOffset leading rows, so the offset is subtracted first.
     * The result is null for leading rows, positions out of range and items not yet loaded. While
     * paging, a request is queued even when the item is cached, which lets the worker prefetch a
     * neighbouring page.
     */
    public synchronized T getItem(int position, ViewHolder requester)
    {   
        position -= getInitialOffset();
        
        T item = null;
        
        if (itemList != null && position >= 0 && position < listLength)
        {
            item = itemList.get(position);
            
            if (isPagingEnabled() && requester != null)
            {
                synchronized (requests)
                {
                    requests.put(requester, position);
                }
                
                synchronized (pagingThread)
                {
                    pagingThread.notify();
                }
            }
        }
    
        return item;
    }
    
    /**
     * Copies a page into the cache starting at position, stopping at listLength. Example: with
     * listLength 450, position 400 and a 200-item page, only positions 400 to 449 are stored. If
     * interrupted while waiting for the lock, it stores nothing.
     */
    private final void loadArray(List<T> page, int position)
    {
        try 
        {
            pagingLock.lockInterruptibly();
        } catch (InterruptedException e1) 
        {
            Log.w(TAG, "Interrupted while loading array", e1);
            // Setting the flag again keeps the interruption visible to the worker's isInterrupted
            // check.
            Thread.currentThread().interrupt();
            return;
        }
        
        try {
            if (itemList == null)
            {
                return;
            }
            
            int pageLength = page.size();
            int albumListLength = listLength;
            
            for (int i = 0; i < pageLength && i + position < albumListLength; i++) 
            {
                itemList.put(position + i, page.get(i));
            }                
        } catch (Exception e1) 
        {
            Log.e(TAG, "Error while loading array", e1);
        } finally {
            pagingLock.unlock();
        }
    }
    
    /**
     * Subclasses override this to reserve rows ahead of the items, and every position-based method
     * subtracts it.
     */
    protected int getInitialOffset()
    {
        return 0;
    }
    
    public final boolean areAllItemsEnabled()
    {
        // Returns false while paging because rows whose item is not yet cached are disabled by
        // isEnabled.
        return !isPagingEnabled() && !isEmpty;
    }
    
    public final boolean isEnabled(int position)
    {
    	// Leading rows are always enabled, and item rows only once their item is in the cache.
    	return position < getInitialOffset() || itemList.get(position - getInitialOffset()) != null;
    }
    
    /**
     * The single background worker. It waits on its own monitor while no request is pending and
     * serves one request per loop pass.
     */
    private class PagingThread extends Thread
    {
        public void run()
        {
            setName(TAG + " Worker");
            
            try {
                Set<ViewHolder> reqSet = requests.keySet();
                
                while (true)
                {
                    try
                    {
                        // The empty check and wait() run under this thread's monitor, and getItem
                        // takes that monitor before notify. A request added after the check
                        // therefore notifies only once wait() has released the monitor.
                        synchronized (this)
                        {
                            boolean wait = false;
                            synchronized (requests)
                            {
                                wait = (reqSet.size() == 0);
                            }
                            
                            if (wait)
                            {
                                this.wait();
                            }
                        }
                        
                        // The flag is set by updateItemList or onDestroy when they replace or stop
                        // this worker.
                        if (isInterrupted())
                        {
                            return;
                        }
                        
                        int position;
                        int offset;
                        synchronized (requests)
                        {
                            position = -1;
                            ViewHolder h = null;
                            try
                            {
                                // Picks any pending holder in HashMap iteration order, not in the
                                // order the requests arrived.
                                h = reqSet.iterator().next();
                            }
                            catch (NoSuchElementException e)
                            {
                                continue;
                            }
                            if (h == null)
                            {
                                continue;
                            }
                            
                            position = requests.get(h);
                            // The entry is removed before fetching, so each request is served at
                            // most once, and a holder that asks again adds a new entry.
                            requests.remove(h);
                        }
                        
                        
                        if (position < 0)
                        {
                            continue;
                        }
                        
                        // Rounds down to a page boundary: position 437 gives offset 400, and the
                        // fetch covers 400 to 599.
                        offset = position - position % PAGE_LIMIT;
                        
                        // the requested item is already loaded, so prefetch a neighbouring page instead
                        if (itemList.get(position) != null)
                        {
                            // Example: if position 437 is cached, the page at 600 is fetched when
                            // 600 is below listLength and item 600 is missing. Otherwise the page
                            // at 200 is fetched if item 200 is missing, and if neither applies the
                            // request is dropped. Only the first item of a neighbouring page is
                            // checked.
                            if (offset + PAGE_LIMIT < listLength &&
                                    itemList.get(offset + PAGE_LIMIT) == null)
                            {
                                offset += PAGE_LIMIT;
                            }
                            else if (offset - PAGE_LIMIT >= 0 &&
                                    itemList.get(offset - PAGE_LIMIT) == null)
                            {
                                offset -= PAGE_LIMIT;
                            }
                            else
                            {
                                continue;
                            }
                        }
                        
                        Log.i(TAG, "Getting item page with offset = " + offset);
                        
                        try 
                        {
                            List<T> page = getItemPage(PAGE_LIMIT, offset);
                            
                            loadArray(page, offset);
                            
                            // The UI is refreshed only after the page is stored, so the rebuilt
                            // rows can read the new items.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                	notifyDataSetChanged();
                                } 
                            });
                            
                        } catch (Exception e) 
                        {
                            Log.w(TAG, "Could not get song list", e);
                        }
                        
                        Thread.yield();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            } catch (Exception e)
            {
                Log.w(TAG, "Error in PagingThread", e);
            } finally
            {
                // Releases pagingLock on exit if this thread still holds it.
                if (pagingLock.isHeldByCurrentThread())
                {
                    pagingLock.unlock();
                }
            }
        }
        
    }
    
    /**
     * Called only when the total is at most 200, and its list size becomes the list length.
     */
    protected abstract List<T> getAllItems() throws RemoteException;
    /**
     * Called with limit 200 and a page-aligned offset, either from the worker or for the first
     * page.
     */
    protected abstract List<T> getItemPage(int limit, int offset) throws RemoteException;
    /**
     * Decides between loading everything and paging.
     */
    protected abstract int getTotalItemCount() throws RemoteException;
    
    /**
     * Subclasses return true to have getCount report one row for an empty list.
     */
    protected boolean shouldShowEmptyRow()
	{
		return false;
	}

    public final boolean isListEmpty()
	{
		return isEmpty;
	}


    /**
     * Stops the worker the same way updateItemList does and drops the reference, so a later
     * updateItemList starts a fresh thread.
     */
    public void onDestroy()
    {
        if (pagingThread != null)
        {
            synchronized (pagingThread)
            {
                pagingThread.interrupt();
                pagingThread.notify();
                pagingThread = null;
            }
        }
    }
}
