package com.elrador.api.interfaces;

import com.elrador.exceptions.RequestCancelled;

/**
 * A ticket handed to a long transfer. The transfer reports its progress through it, about once
 * every getInterval() milliseconds, and stops when continueOperation throws.
 */
public interface OperationControl {

    /**
     * @param completedBytes bytes moved so far
     * @throws RequestCancelled to abort the transfer
     */
    void continueOperation(long completedBytes) throws RequestCancelled;

    /**
     * Milliseconds between two progress reports.
     */
    long getInterval();

}
