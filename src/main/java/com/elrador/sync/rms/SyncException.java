package com.elrador.sync.rms;

/**
  * The SyncException is thrown during problems trying to sync the media store.
  */
public class SyncException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * Create a new <code>SyncException</code> with <code>null</code> as its
     * detail message.
     */
    SyncException() {
        // Constructors are package-private, so only classes in com.elrador.sync.rms can create it;
        // code elsewhere can only catch it.
        super();
    }

    /**
     * Create a new <code>SyncException</code> with the given detail message.
     *
     * @param detailMessage
     *          The detail message for this exception. Note that the detail
     *          message associated with the exception might not necessarily be
     *          the same as that displayed to an end user.
     */
    SyncException(String detailMessage) {
        super(detailMessage);
    }

}
