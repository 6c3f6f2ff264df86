/*
 * Base adapter for song lists served by a remote service, keeping songs in an LRU cache keyed by
 * song index. updateSongList reloads everything: with 100 or fewer songs it fetches the whole list
 * at once; with more it records the count, restarts a PagingThread and fills the cache lazily.
 * getItem with a non-null requester files that position in the requests map and wakes the worker.
 * The worker fetches a 100-song page near the position through getSongPage, stores it with
 * loadArray and posts notifyDataSetChanged to the UI thread. pagingLock serializes the reload
 * against page writes; subclasses supply the queries, optional leading rows through
 * getInitialOffset, and per-section counts for fast scrolling.
 */
package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.util.Log;
import android.widget.SectionIndexer;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.utils.LRUCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MusicPagingAdapter extends
		DownloadServerBackedAdapter<ZumoSong> implements SectionIndexer {

	private static final int INITIAL_PAGE_SIZE = 20;
	/**
	 * Page size for the worker's fetches, and also the boundary used to round a requested position
	 * down to a page offset.
	 */
	private static final int PAGE_LIMIT = 100;
	private static final int CACHE_SIZE = 2000;
	private static final String[] SECTION_HEADERS = new String[] {
		" ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
		"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
		"Z", "#" };
	private String TAG = getClass().getSimpleName();
	private LRUCache<Integer, ZumoSong> songList;
	private int listLength;
	private boolean pagingEnabled;
	private ReentrantLock pagingLock;
	private PagingThread pagingThread;

	/**
	 * Filled from getSectionCounts; index 0 is always 0 and the later entries are running totals
	 * that start at getInitialOffset.
	 */
	private long[] sectionPositions;

	/**
	 * Maps each requester to the last position it asked for; a repeat request from the same
	 * requester overwrites the earlier one, so only its latest position is fetched.
	 */
	private Map<Object, Integer> requests;

	private static final int MINIMUM_SONGS_FOR_SECTIONS = 20;
	private static final int MINIMUM_SONGS_FOR_PAGING = 100;

	protected MusicPagingAdapter(DownloadFilterListActivity act) {
		super(act);
		songList = new LRUCache<Integer, ZumoSong>(CACHE_SIZE);
		pagingEnabled = false;
		pagingLock = new ReentrantLock();
		requests = new HashMap<Object, Integer>();
	}

	protected MusicPagingAdapter(DownloadFilterListActivity act,
			boolean updateServers) {
		super(act, updateServers);

		songList = new LRUCache<Integer, ZumoSong>(CACHE_SIZE);
		pagingEnabled = false;
		pagingLock = new ReentrantLock();
		requests = new HashMap<Object, Integer>();
	}

	protected boolean isPagingEnabled() {
		return pagingEnabled;
	}

	protected abstract int getSongCount() throws RemoteException;
	protected abstract List<ZumoSong> getAllSongs() throws RemoteException;

	protected abstract List<ZumoSong> getSongPage(int pageSize,
			int offset) throws RemoteException;
	protected abstract long[] getSectionCounts() throws RemoteException;

	public final synchronized void updateSongList() {
		updateSongList(false);
	}

	/**
	 * Reloads the song list. Small lists are loaded at once; larger ones are
	 * paged by a worker thread. When ensureCurrentPageFetchedSynchronously is
	 * set, the first page is fetched here and a request for the next one is filed.
	 */
	public final synchronized void updateSongList(boolean ensureCurrentPageFetchedSynchronously) {
		try {
			// Held for the whole reload, so a worker's loadArray waits until the cache and
			// listLength agree; the lock is reentrant, so loadArray calls made from this thread
			// still proceed.
			pagingLock.lock();
			// Drop any previously cached songs
			songList.clear();
			int songCount = getSongCount();
			if (songCount <= MINIMUM_SONGS_FOR_PAGING) {
				pagingEnabled = false;
				List<ZumoSong> songs = getAllSongs();
				listLength = songs.size();
				loadArray(songs, 0);
			}
			else {
				pagingEnabled = true;
				listLength = songCount;

				// Interrupt plus notify wakes the old worker if it is waiting, and it returns at
				// its isInterrupted check.
				if (pagingThread != null) {
					synchronized (pagingThread) {
						pagingThread.interrupt();
						pagingThread.notify();
					}
				}

				if (ensureCurrentPageFetchedSynchronously) {
					try {
						List<ZumoSong> songs = getSongPage(INITIAL_PAGE_SIZE, 0);
						loadArray(songs, 0);

						// File a paging request for the songs after the first page
						getItem(INITIAL_PAGE_SIZE, new Object());
					} catch (Exception e) {
						Log.w(TAG, "Could not get song list", e);
					}
				}
				pagingThread = new PagingThread();
				pagingThread.start();
			}

			updateSections();
			if (getSections() != null) {
				long[] sectionCounts = getSectionCounts();
				if (sectionCounts != null) {
					// Example: with getInitialOffset 0 and section counts {3, 5}, the loop gives
					// {0, 0, 3}: entry 1 is 0, then curPos becomes 3, entry 2 is 3, and curPos
					// becomes 8.
					sectionPositions = new long[sectionCounts.length + 1];
					sectionPositions[0] = 0;
					int curPos = getInitialOffset();
					for (int i = 1; i < sectionPositions.length; i++) {
						sectionPositions[i] = curPos;
						if ((i - 1) < sectionCounts.length) {
							curPos += sectionCounts[i - 1];
						}
					}
				}
			}


			notifyDataSetChanged();
		} catch (Exception e) {
			Log.w(TAG, "Could not get song list", e);
		} finally {
			pagingLock.unlock();
		}
	}

	protected void updateSections() {
		// Nothing by default
	}

	protected int getInitialOffset() {
		return 0;
	}

	@Override
	public final synchronized int getCount() {
		// Leading rows reported by getInitialOffset come before the songs.
		return listLength + getInitialOffset();
	}

	@Override
	public final ZumoSong getItem(int position) {
		return getItem(position, null);
	}

	public synchronized ZumoSong getItem(int position, Object requester) {
		ZumoSong song = null;
		// Converts the adapter position to a song index; leading rows and out-of-range positions
		// return null and file no request.
		position -= getInitialOffset();
		boolean notifyThread = false;
		if (songList != null && position >= 0 && position < listLength) {
			// A null result means that song's page is not cached yet.
			song = songList.get(position);
			if (isPagingEnabled() && requester != null) {
				// We have a valid given request and
				// need to enable paging, so file the request
				synchronized (requests) {
					requests.put(requester, position);
				}
				notifyThread = true;
			}
		}
		if (notifyThread) {
			// wait and notify need the thread object's monitor, which the worker waits on.
			synchronized (pagingThread) {
				pagingThread.notify();
			}
		}
		return song;
	}

	private final void loadArray(List<ZumoSong> songs, int offset) {
		try {
			// Interruptible, so a worker stopped by a reload or by onDestroy does not block on the
			// lock; the interrupt flag is set again so the worker's loop can see it.
			pagingLock.lockInterruptibly();
			try {
				if (songList == null) {
					return;
				}

				int length = songs.size();
				int songsLength = listLength;
				// Writes stop at listLength; for example, a 100-song page at offset 1000 with
				// listLength 1050 fills only indexes 1000 to 1049.
				for (int i = 0; i < length && i + offset < songsLength; i++) {
					songList.put(offset + i, songs.get(i));
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while loading array", e);
			} finally {
				pagingLock.unlock();
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "Interrupted while loading array", e);
			Thread.currentThread().interrupt();
		}
	}

	private class PagingThread extends Thread {
		@Override
		public void run() {
			setName(TAG + " Worker");
			try {
				Set<Object> reqSet = requests.keySet();

				while (true) {
					// Wait for a requestor
					synchronized (this) {
						// Emptiness is checked under the requests lock, but the wait happens on
						// this thread's monitor, which getItem notifies after filing a request.
						boolean availableToSync = false;
						synchronized (requests) {
							if (reqSet.size() == 0) {
								availableToSync = true;
							}
						}
						if (availableToSync) {
							wait();
						}
					}
					// Set by updateSongList or onDestroy; it ends this worker.
					if (isInterrupted()) {
						return;
					}

					// A request has been placed
					int position;
					synchronized (requests) {
						try {
							// Takes one pending request; HashMap iteration order is not defined,
							// so which request is served first is not fixed.
							Object newReq = reqSet.iterator().next();
							if (newReq == null) {
								// We were notified but the request
								// disappeared, continue
								continue;
							}
							position = requests.get(newReq);
							requests.remove(newReq);
						} catch (NoSuchElementException e) {
							continue;
						}
					}

					// We have a request for a song
					if (position >= 0) {
						// Find the first page boundary preceding the given position
						int currentOffset = position - (position % PAGE_LIMIT);

						// If the requested song is already loaded, fetch the
						// next page if missing, otherwise the previous one
						if (songList.get(position) != null) {
							// If song 250 is already cached and the page at 300 is within the list
							// and missing, the worker fetches 300; otherwise it tries 100; if
							// neither applies, nothing is fetched.
							if (currentOffset + PAGE_LIMIT < listLength && songList.get(currentOffset + PAGE_LIMIT) == null) {
								currentOffset += PAGE_LIMIT;
							}
							else if (currentOffset - PAGE_LIMIT > 0 && songList.get(currentOffset - PAGE_LIMIT) == null) {
								currentOffset -= PAGE_LIMIT;
							}
							else {
								continue;
							}
						}

						Log.i(TAG, "Getting song page with offset = " + currentOffset);

						// Request a page containing the position
						try {
							List<ZumoSong> songs = getSongPage(PAGE_LIMIT, currentOffset);
							loadArray(songs, currentOffset);
							// Adapter observers are notified on the UI thread.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							Log.w(TAG, "Could not get song list", e);
						}
						Thread.yield();
					}
				}
			} catch (InterruptedException e) {
				// Interrupted: stop quietly
			} catch (Exception e) {
				Log.w(TAG, "Error in PagingThread", e);
			} finally {
				if (pagingLock.isHeldByCurrentThread()) {
					pagingLock.unlock();
				}
			}
		}
	}

	@Override
	public final boolean areAllItemsEnabled() {
		// While paging is on, rows whose songs are not loaded are disabled, so the list must ask
		// isEnabled row by row.
		return !isPagingEnabled();
	}

	@Override
	public final boolean isEnabled(int position) {
		// Leading rows are always enabled; song rows are enabled only once their song is cached.
		return position < getInitialOffset()
				|| songList.get(position - getInitialOffset()) != null;
	}

	@Override
	public final int getPositionForSection(int sectionId) {
		return (int) sectionPositions[sectionId];
	}

	@Override
	public final int getSectionForPosition(int position) {
		// Returns one less than the first index whose start exceeds the position; with {0, 0, 3},
		// position 2 gives 1 and position 5 gives 2.
		int index = sectionPositions.length;
		for (int i = 0; i < index; i++) {
			if (position < sectionPositions[i]) {
				return i - 1;
			}
		}
		return index - 1;
	}

	@Override
	public Object[] getSections() {
		// Section headers are offered only when there are more than 20 songs; otherwise
		// getSections returns null, and updateSongList then skips building positions.
		return listLength > MINIMUM_SONGS_FOR_SECTIONS ? SECTION_HEADERS : null;
	}

	/**
	 * Stops and drops the worker; without this call the thread would stay blocked in wait.
	 */
	public void onDestroy() {
		if (pagingThread != null) {
			synchronized(pagingThread) {
				pagingThread.interrupt();
				pagingThread.notify();
				pagingThread = null;
			}
		}
	}
}
