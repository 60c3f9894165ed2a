package com.naver.kaleido;

/**
 * The handler notified of the changes of a {@link KaleidoDataType}.
 *
 * <p>It is called on a thread of the library, not on the caller's thread.</p>
 *
 * @param <T> Type of {@link KaleidoDataType}
 * @see KaleidoDataType#setDataHandler(DataHandler)
 */
public interface DataHandler<T extends KaleidoDataType> {

    /**
     * Called when the state of the data object changes.
     *
     * @param state the data object and the reason of the change
     * @see OnState
     */
    void onStateChanged(OnState<T> state);

    /**
     * Called after operations from other clients are applied to the data object.
     *
     * @param remote the data object and the applied operations
     * @see OnRemote
     */
    void onRemoteOperations(OnRemote<T> remote);
}
