package com.naver.kaleido;

import java.util.List;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * What a data object asks of the client that manages it: storing, syncing and state updates.
 */
interface DataBroker {
  void storeOpQueuePack(KaleidoDataTypeImpl data, OpQueuePack opPack, boolean changeHistory);

  void rollBack(KaleidoDataTypeImpl data);

  void deleteNoOperation(KaleidoDataTypeImpl data, Operation op);

  void insertLocalOperation(KaleidoDataTypeImpl data, Operation op);

  void deliverOperation(KaleidoDataTypeImpl data, Operation op);

  void sync(KaleidoDataTypeImpl data);

  /**
   * With null, the replayer holds all stored operations of the data.
   */
  <T extends KaleidoDataType> Replayer<T> getReplayer(KaleidoDataTypeImpl data, List<Operation> filteredOp);

  OpQueue getOpQueueFromSeq(KaleidoDataTypeImpl data, int seq);

  void resetToSnapshot(KaleidoDataTypeImpl data, OpQueue pastOpQueue);

  Dtuid getOwner();

  ClientId getClientId();

  void unload(KaleidoDataTypeImpl data);

  boolean syncable();

  void updateState(KaleidoDataTypeImpl data);

  boolean changeDataKey(String oldKey, String newKey);
}
