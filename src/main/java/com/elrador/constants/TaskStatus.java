package com.elrador.constants;

/**
 * Life cycle of a sync or transfer task: QUEUED, then RUNNING, then one of the three end states.
 */
public enum TaskStatus {
    QUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED
}
