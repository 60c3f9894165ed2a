package com.naver.kaleido;

/**
 * The state of a {@link KaleidoDataType}.
 *
 * @see KaleidoDataType#getState()
 */
public enum DataTypeState {
    /**
     * Stored locally and not yet known to the server.
     */
    LOCALLY_STORED,

    /**
     * Waiting for the server to attach it.
     */
    ATTACHING,

    /**
     * Attached to the server and synced.
     */
    ATTACHED,

    /**
     * Kept in memory only; changes are neither stored nor synced.
     */
    MEMORY_ONLY,

    /**
     * Unloaded from the client.
     */
    UNLOADED
}
