package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Storage of data types and their operation history. dataIntKey is the storage key that
 * insertDatatype returns; a negative one means the data type has no stored row.
 */
interface Storage4DataType {
    /**
     * Stores the data type and its snapshot, and returns the new storage key.
     */
    int insertDatatype(ClientId cid, PrivKaleidoData.KaleidoDataTypeImpl datatype);

    void updateDatatype(int dataIntKey, PrivKaleidoData.KaleidoDataTypeImpl datatype);

    /**
     * Null when no data type of the client has the key.
     */
    AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(ClientId cid, String dataKey);

    RecordKaleidoData getRawDataType(ClientId cid, int dataIntKey);

    /**
     * All data types of the client, built without their snapshots, by storage key.
     */
    Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> prefetchAllDatatypes(ClientId cid);

    PrivKaleidoData.KaleidoDataTypeImpl prefetchDatatype(ClientId cid, int dataIntKey);

    void deleteDatatype(ClientId cid, int dataIntKey, String key);

    /**
     * Stores remote operations and the checkpoint; with reset, the history is cleared first.
     */
    void insertOpQueuePack(ClientId cid, int dataIntKey, PrivCheckPoint.CheckPoint cp,
                           List<PrivOperations.Operation> operations, boolean reset);

    void insertRemoteOperation(ClientId cid, int dataIntKey, PrivOperations.Operation op);

    void deleteNoOperation(ClientId cid, int dataIntKey, PrivOperations.Operation op);

    void insertLocalOperation(ClientId cid, int dataIntKey, PrivOperations.Operation op);

    List<PrivOperations.Operation> getOperationsFromLocalLamport(ClientId cid, int dataIntKey, long clientLamport);

    int getMaxSeq(ClientId cid, int dataIntKey);

    List<PrivOperations.Operation> getOperationsBetweenLocalLamports(ClientId cid, int dataIntKey,
                                                                     long fromLamport, long toLamport);

    List<PrivOperations.Operation> getOpQueuePackOpFromLocalLamport(ClientId cid, int dataIntKey, long lamport);

    void deleteOpQueuePackOperations(ClientId cid, int dataIntKey);

    List<PrivOperations.Operation> getAllOperations(ClientId cid, int dataIntKey);

    LinkedList<PrivOperations.Operation> getLocalOperationsFromSeq(ClientId cid, int dataIntKey, int seq);

    /**
     * Rewrites the data type and snapshot, and replaces the history with the queue's operations.
     */
    void resetToSnapshot(ClientId cid, int dataIntKey, PrivKaleidoData.KaleidoDataTypeImpl datatype,
                         PrivOpQueue.OpQueue newOpQueue);

    void updateDatatypeOwner(ClientId cid, int dataIntKey);
}
