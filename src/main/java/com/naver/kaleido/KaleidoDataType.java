package com.naver.kaleido;

/**
 * A data type kept in a local store and synced through a {@link KaleidoClient}.
 *
 * <p>The implementations are {@link KaleidoIntCnt}, {@link KaleidoRealCnt}, {@link KaleidoVariable},
 * {@link KaleidoArray}, {@link KaleidoHashMap} and {@link KaleidoLinkedList}.</p>
 *
 * @see DataHandler
 * @see OperationHandler
 */
public interface KaleidoDataType {
    /**
     * @return the key of the data object
     */
    String getKey();

    /**
     * @return the kind of the data object
     */
    DataType getType();

    /**
     * @return the state of the data object
     */
    DataTypeState getState();

    /**
     * Sets the handler of the operations from other clients. Only the OperationHandler of the
     * same data type is accepted.
     *
     * @param handler the handler
     */
    <H extends OperationHandler> void setRemoteOperationHandler(H handler);

    /**
     * @return the value of the data object as a Java object
     */
    Object getAsNativeObject();

    /**
     * Sets how many operations are kept in the history.
     *
     * @param historySize the number of operations
     */
    void setHistorySize(int historySize);
}
