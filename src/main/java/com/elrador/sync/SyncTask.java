package com.elrador.sync;

import android.util.Log;

import com.elrador.constants.TaskStatus;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for work run by SyncManager. compareTo orders by Priority declaration order, so HIGH sorts
 * before LOW.
 */
public abstract class SyncTask implements Runnable, Comparable<SyncTask> {

    /**
     * Per instance so log lines carry the concrete subclass name.
     */
    private final String TAG = getClass().getSimpleName();
    
    public interface SyncTaskListener {
    	void onTaskDidFinish(SyncTask task, boolean success);    
    	void onTaskWasCancelled(SyncTask task);
    }
    
    /**
     * Ensures onTaskWasCancelled fires at most once, even if run() and wasCancelled() both get
     * there.
     */
    private boolean hasSentCancelNotification = false;

    private RemoteServerException failingException = null;    
    
	/*
	 * Set of task listeners that need to be notified by this task.
	 */
	private Set<SyncTaskListener> listeners = Collections.synchronizedSet(new HashSet<SyncTaskListener>());

    private TaskStatus status;
    
    /**
     * Creates a new task and adds the given listener, if any.
     */
    public SyncTask(SyncTaskListener defaultListener) {
    	if (defaultListener != null) {
    		listeners.add(defaultListener);
    	}
    	status = TaskStatus.QUEUED;
    }

    /**
     * Creates a new task with no default listener.
     */
    public SyncTask() {
    	this(null);
    }    

    @Override
    public final int compareTo(SyncTask o) {
        // Ordinal comparison: HIGH (0) against LOW (4) gives -1. Reordering the enum constants
        // changes the ordering.
        return (this.getPriority().ordinal() == o.getPriority().ordinal()) ? 0 : (this.getPriority().ordinal() < o.getPriority().ordinal() ? -1 : 1);
    }

    public abstract SyncManager.Priority getPriority();
    public abstract boolean execute() throws Exception;

    @Override
    public final void run() {
        boolean success = false;
        SyncManager.getInstance().taskStarted(this);
        status = TaskStatus.RUNNING;
        try {
            try {
                success = execute();
            } catch (RequestCancelled e) {
                this.status = TaskStatus.CANCELLED;
            } catch (InterruptedException e) {
                this.status = TaskStatus.CANCELLED;
            } catch (Exception e) {
                Log.e(TAG, "Exception running task " + this, e);
                setFailingException(RemoteServerException.wrapExceptions("Exception running task " + this, e));
            }
            if (this.isCancelled()) {
                notifyCancellation();
            }
            else if (status == TaskStatus.RUNNING) {
            	status = success ? TaskStatus.SUCCEEDED : TaskStatus.FAILED;
            	notifyCompletion(success);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Throwable running task " + this, t);
        } finally {
            SyncManager.getInstance().taskFinished(this, success);
        }        
    }


    public final Set<SyncTaskListener> getListeners() {
		return listeners;
	}

	public final void addListener(final SyncTaskListener listener) {
		this.listeners.add(listener);
	}
	
	public final void removeListener(final SyncTaskListener listener) {
		this.listeners.remove(listener);
	}
	
	public final boolean enqueue() {
		return SyncManager.getInstance().add(this);
	}
	
	/**
	 * Cancels a queued or running task. This method returns false if the task cannot be
	 * canceled, typically because it has already completed normally; true otherwise.
	 * If true is returned, the task has been canceled, and no further action is required.
	 * @param interruptIfRunning true if the task should be interrupted if running
	 */
	public final boolean cancel(boolean interruptIfRunning) {
		// Set before asking the manager, so the task reports cancelled even when the manager
		// returns false. execute() can poll isCancelled().
		this.status = TaskStatus.CANCELLED;
		return SyncManager.getInstance().cancel(this, interruptIfRunning);
	}

	/**
	 * Notifies the task that it was forcefully cancelled externally.
	 * Marks the task as cancelled and notifies the listeners.
	 */
	protected final void wasCancelled() {
		// Called by SyncManager for listed tasks it cancels or that never started before shutdown.
		this.status = TaskStatus.CANCELLED;
		this.notifyCancellation();
	}
	
    public boolean isCancelled() {
    	return status == TaskStatus.CANCELLED;
    }
    
    public boolean isCompleted() {
    	return (status == TaskStatus.FAILED || status == TaskStatus.SUCCEEDED);
    }

    public final TaskStatus getStatus() {
    	return status;
    }
    
    /** Returns the failing exception for this task if one was set, and null otherwise */
    public final RemoteServerException getFailingException() {
    	return this.failingException;
    }

    protected final void setFailingException(RemoteServerException failingException) {
    	this.failingException = failingException;
    }
    
    private final void notifyCompletion(boolean success) {
        // Callbacks run over a copy, so listeners may add or remove themselves, and one listener's
        // exception doesn't stop the rest.
        Set<SyncTaskListener> listenerSet = this.getListenersCopy();
        for (SyncTaskListener listener : listenerSet) {
            try {
            	listener.onTaskDidFinish(this, success);
            } catch (Exception e) {
                // If we have an exception here, let's log it but continue good-naturedly with the next listener
                Log.e(TAG, "Exception calling callback: " + e);
            }
        }
    }

    private final void notifyCancellation() {
     	// Check and set happen under the lock; callbacks run outside it.
     	synchronized(this) {
    		if (hasSentCancelNotification) return;
    		hasSentCancelNotification = true;
    	}
        Set<SyncTaskListener> listenerSet = getListenersCopy();
        for (SyncTaskListener listener : listenerSet) {
            try {
            	listener.onTaskWasCancelled(this);
            } catch (Exception e) {
                // If we have an exception here, let's log it but continue good-naturedly with the next listener
                Log.e(TAG, "Exception calling callback: " + e);
            }
        }
    }    
    
	private final Set<SyncTaskListener> getListenersCopy() {
		synchronized (this.listeners) {
			return new HashSet<SyncTaskListener>(listeners);
		}
	}
    
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public int hashCode() {
		// The class only: the status moves while SyncManager holds the task as a key, so it must
		// not move the hash. Equal tasks share the class, so this stays consistent with equals.
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SyncTask other = (SyncTask) obj;
		if (isCancelled() != other.isCancelled())
			return false;
		if (isCompleted() != other.isCompleted())
			return false;
		return true;
	}
}
