/*
 * Keeps the client's data types in two maps keyed by their key: loaded ones in datatypes, and ones
 * read from storage but not yet restored in prefetch. keyMapper links each Dtuid to its key and
 * integer storage key, so storage calls and server packs that carry only a Dtuid can find their
 * data type. Registration and prefetchAllDatatypes fill these maps, and getDatatype moves a
 * prefetched entry into datatypes by restoring its stored state, local operations and saved
 * OpQueuePacks. Server OpQueuePacks are resolved by key, or by Dtuid when the key is empty, and
 * applied under the data type's write lock; error packs become state changes and handler
 * callbacks. As the DataBroker, it forwards each data type's storage calls with the storage key
 * looked up from its Dtuid, and queues data types for push-pull.
 */
package com.naver.kaleido;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataFactory.DataFactory;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivUid.Dtuid;

final class DataManager implements DataBroker {

  static final Logger log = LoggerFactory.getLogger(DataManager.class);

  private ClientId clientId;

  private Storage4DataType storage;

  /**
   * Loaded data types by key; being a ConcurrentHashMap, it holds no null keys or values and
   * allows iteration while entries change.
   */
  private Map<String, KaleidoDataTypeImpl> datatypes;

  /**
   * Data types read from storage whose operations are not restored yet; getDatatype moves an entry
   * from here into datatypes.
   */
  private Map<String, KaleidoDataTypeImpl> prefetch;

  /**
   * Dtuid to (key, storage key); it must be re-keyed whenever a data type's Dtuid changes, or
   * getStorageKey returns -1 for it afterwards.
   */
  private Map<Dtuid, SimpleEntry<String, Integer>> keyMapper;
  
  private PushPullTask pushPullTask;
  
  DataManager(ClientId clientId, Storage4DataType storage, PushPullTask pushPullTask) {
    this.clientId = clientId;
    this.storage = storage;
    this.datatypes = new ConcurrentHashMap<String, KaleidoDataTypeImpl>();
    this.prefetch = new ConcurrentHashMap<String, KaleidoDataTypeImpl>();
    this.keyMapper = new ConcurrentHashMap<Dtuid, SimpleEntry<String, Integer>>();
    this.pushPullTask = pushPullTask;
  }
  
  /**
   * Data types are disconnected before the maps are cleared; afterwards the maps are null, so any
   * later call that reads them throws NullPointerException.
   */
  void destroy(){
    for(KaleidoDataTypeImpl data : datatypes.values()){
      data.disconnect();
    }
    
    datatypes.clear();
    prefetch.clear();
    keyMapper.clear();
    
    datatypes = null;
    prefetch = null;
    keyMapper = null;
    pushPullTask = null;
  }
  
  /**
   * A key present in both maps is counted twice; registration and loading normally keep each key
   * in only one.
   */
  int sizeOfAttachedData() {
    return datatypes.size() + prefetch.size();
  }

  /**
   * Only loaded data types are updated; the storage owner is set through the storage key found
   * from each Dtuid.
   */
  void updateClientId() {
    for (KaleidoDataTypeImpl data : datatypes.values()) {
      data.updateClientId(clientId);
    
      storage.updateDatatypeOwner(clientId, getStorageKey(data.getDtuid()));
    }
  }

  /**
   * Registration comes first so the data type already has this broker and a storage key when
   * create runs.
   */
  void createKaleidoData(KaleidoDataTypeImpl data) {
    registerKaleidoData(data);
    data.create();
  }

  /**
   * After registration the data type is queued for push-pull, so the server is asked to attach it
   * on the next sync.
   */
  void attachKaleidoData(KaleidoDataTypeImpl data) {
    registerKaleidoData(data);
    sync(data);
  }
    
  /**
   * The storage key returned by insertDatatype is kept in keyMapper; an entry with the same key in
   * datatypes is replaced, and prefetch is left as is.
   */
  void registerKaleidoData(KaleidoDataTypeImpl data) {
    data.setDataBroker(this);

    int storageKey = storage.insertDatatype(clientId, data);

    keyMapper.put(data.getDtuid(),
        new SimpleEntry<String, Integer>(data.getKey(), storageKey));

    datatypes.put(data.getKey(), data);
  }
  
  /**
   * Throws when the key is in neither map; the stored row is not deleted here, which updateState
   * does before calling this.
   */
  void unregisterKaleidoData(KaleidoDataTypeImpl data){
    String key = data.getKey();
    if(datatypes.get(key) == null && prefetch.get(key) == null)
      throw new KaleidoRuntimeException("There is no such data type '" + key + "'");

    keyMapper.remove(data.getDtuid());
    prefetch.remove(key);
    datatypes.remove(key);
    
    log.info(headL() + "KaleidoDataType {} has been unregistered from DataManager", key);
  }

  String headL() {
    // The client number is shifted by subtracting Integer.MIN_VALUE in long arithmetic so it
    // prints unsigned: MIN_VALUE gives 0, -1 gives 2147483647, 0 gives 2147483648; a null clientId
    // prints 0.
    return "|C#" + ((long) ((clientId != null) ? clientId.getNum() : Integer.MIN_VALUE) - Integer.MIN_VALUE) + "|[]| ";
  }

  String headL(Dtuid dtuid) {
    return "|C#" + ((long) ((clientId != null) ? clientId.getNum() : Integer.MIN_VALUE) - Integer.MIN_VALUE)
        + "|[" + dtuid.toString() + "]| ";
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[").append(datatypes.size()).append(" attached Datatypes : ").append("{");

    for (String name : datatypes.keySet()) {
      sb.append(name).append(" ");
    }
    sb.append("}]");

    return sb.toString();
  }

  boolean contains(String key) {
    return (datatypes.containsKey(key) || prefetch.containsKey(key));
  }
  
  /**
   * A loaded data type is returned after checkTypeSpec; a prefetched one is restored under its
   * write lock and moved to datatypes by loadDatatype; null when the key is in neither map or its
   * Dtuid has no storage key.
   */
  KaleidoDataTypeImpl getDatatype(String key, DataType type, FullDataTypeSpec spec, 
      DataHandler<? extends KaleidoDataType> handler) {
    KaleidoDataTypeImpl ret = datatypes.get(key);
    if (ret == null) {
      if ((ret = prefetch.get(key)) == null) {
        return null;
      }

      try {
        ret.writeLock();
        
        //check if this type matches
        checkAndSetTypeSpec(ret, type, spec);
        
        int storageKey = getStorageKey(ret.getDtuid());
        // The finally block still releases the lock on this early return.
        if(storageKey < 0) return null;

        RecordKaleidoData record = storage.getRawDataType(clientId, storageKey);

        // State, snapshot and opId must be set from the raw record first, because loadDatatype
        // reads local operations from data.getLamport() onward.
        ret.setFullState(record.state);
        ret.setSnapshot(record.snapshot);
        ret.setOpId(record.opId);

        loadDatatype(storageKey, ret, handler);
      } finally{
        ret.writeUnlock();
      }
    }else{
      checkTypeSpec(ret, type, spec);
    }

    return ret;
  }
  
  /**
   * Nothing is checked when type is null or differs from the data's type; for the same type, an
   * equal spec passes, an equivalent one replaces the stored spec, and a null or other spec
   * throws.
   */
  private void checkAndSetTypeSpec(KaleidoDataTypeImpl data, DataType type, FullDataTypeSpec spec){
    if(type == null || data.getType() != type) return;
    
    if(spec != null && data.getFullTypeSpec().equals(spec)) return;
    
    if(spec != null && data.getFullTypeSpec().equivalent(spec)){
      data.setFullTypeSpec(spec);
      return;
    }
    
    throw new KaleidoRuntimeException(
        type.name() + spec + 
        " \""+ data.getKey() + "\"  has been already attached with a different type: " + 
        data.getType().name() + data.getFullTypeSpec().toString());
  }
  
  /**
   * Stricter than checkAndSetTypeSpec: an already loaded data type accepts only an equal spec and
   * never adopts an equivalent one.
   */
  private void checkTypeSpec(KaleidoDataTypeImpl data, DataType type, FullDataTypeSpec spec){
    if(type == null || data.getType() != type) return;
    
    if(spec != null && data.getFullTypeSpec().equals(spec)) return;
    
    throw new KaleidoRuntimeException(
        type.name() + spec + 
        " \""+ data.getKey() + "\"  has been already attached with a different type: " + 
          data.getType().name() + data.getFullTypeSpec().toString());
  }

  /**
   * Applies no operations; it only queues a data type for a pull when the server's checkpoint is
   * ahead, e.g. local Lamport 5 against remote 7 queues it, while 7 against 7 does nothing.
   */
  void applyServerPushOnly(List<OpQueuePack> opQueuePackList) {

    for (OpQueuePack opQueuePack : opQueuePackList) {
      String key = opQueuePack.getKey();
      // An empty key means the pack names its data type only by Dtuid, which keyMapper turns back
      // into a key.
      if(key.equals("")) key = getDatatypeKey(opQueuePack.getDtuid());

      if (key == null) {
        log.info(headL(opQueuePack.getDtuid()) + "There is no data type whose Dtuid is {} during applyServerPushOnly", opQueuePack.getDtuid());
        continue;
      }

      KaleidoDataTypeImpl data = datatypes.get(key);
      // A stored data type that is not loaded yet is marked in prefetch, as applyOpQueuePackList does.
      if (data == null) data = prefetch.get(key);
      CheckPoint localCp = data.getCheckPoint();
      CheckPoint remoteCp = opQueuePack.getCheckPoint();
      if (localCp.getLamport() < remoteCp.getLamport()) {
        pushPullTask.addUpdatedDatatype(data);
        log.info(headL(opQueuePack.getDtuid()) + "needs to update data type {} : {} < {}", key, localCp, remoteCp);
      }
    }
  }

  /**
   * Applies each OpQueuePack to its attached or prefetched data type.
   */
  synchronized void applyOpQueuePackList(List<OpQueuePack> opQueuePackList) {

    // Synchronized, so two lists are never applied at once; each pack still takes its own data
    // type's write lock.
    for (OpQueuePack retroOpPack : opQueuePackList) {

      // Becomes false for a prefetched data type, so its pack goes to
      // applyOpQueuePackWhenPrefetched instead of being applied to restored state.
      boolean attach = true;

      String key = retroOpPack.getKey();
      if (key.equals("")) {
        key = getDatatypeKey(retroOpPack.getDtuid());
      }

      if (key == null) {
        log.error(headL(retroOpPack.getDtuid()) + "There is no data type whose Dtuid is {} during applyOpQueuePackList", retroOpPack.getDtuid());
        continue;
      }

      KaleidoDataTypeImpl data = datatypes.get(key);
      if (data == null) {
        if ((data = prefetch.get(key)) == null) {
          log.error(headL(retroOpPack.getDtuid()) + 
              "There is no data type whose name is {} during applyOpQueuePackList", retroOpPack.getKey());
          continue;
        } else {
          attach = false;
        }
      }
      
      applyOpQueuePackWithLock(data, retroOpPack, attach);
    }
  }
  
  /**
   * The finally block releases the lock even when handleError throws for ERR_NOT_ATTACHED.
   */
  boolean applyOpQueuePackWithLock(KaleidoDataTypeImpl data, OpQueuePack retroOpPack, boolean attach){
    try {
      data.writeLock();
      return applyOpQueuePack(data, retroOpPack, attach);
    } finally {
      data.writeUnlock();
    }
  }

  /**
   * Returns false for an error pack or when storing remote operations fails; loadDatatype reaches
   * this without the lock, while its caller getDatatype already holds it.
   */
  boolean applyOpQueuePack(KaleidoDataTypeImpl data, OpQueuePack retroOpPack, boolean attach){
    
    try {
      // If the data type left prefetch before the lock was taken, e.g. it was loaded meanwhile,
      // the pack is applied as for an attached one.
      if (!attach && !prefetch.containsKey(data.getKey()))
        attach = true;

      log.info(headL(data.getDtuid()) + "applies CP:{} , {}", data.getCheckPoint(), retroOpPack);

      if (retroOpPack.hasErrorBit()) {
        handleError(data, retroOpPack);
        return false;
      } else {
        SimpleEntry<String, Integer> entry = null;
        // With the attach bit the server's Dtuid replaces the local one; keyMapper is re-keyed
        // with the same key and storage key so later lookups still succeed.
        if (retroOpPack.hasAttachBit()) {
          entry = keyMapper.remove(data.getDtuid());
          data.setDtuid(retroOpPack.getDtuid());
          keyMapper.put(data.getDtuid(), entry);
        }

        if (attach)
          data.applyOpQueuePack(retroOpPack);
        else
          data.applyOpQueuePackWhenPrefetched(retroOpPack);
      }

    } catch (SQLiteLoggerException e) {
      log.error(headL(data.getDtuid()) + "fails to store remote operations");
      // Memory is brought back to what storage holds, then the handler is told the disk is full.
      rollBack(data);
      
      data.invokeDataHandlerForErrorDiskFull();
      return false;
    }

    return true;
  }

  Set<String> getKeySetOfAttachedDataTypes() {
    // A copy, so callers can change it without touching either map.
    HashSet<String> res = new HashSet<String>(datatypes.keySet());
    res.addAll(prefetch.keySet());
    return res;
  }

  Map<String, KaleidoDataType> getAndLoadAllDataTypes() {
    // Loading first means the returned map has only loaded data types; one that fails to load or
    // stays MEMORY_ONLY is left out.
    loadAllPrefetchedDataTypes();

    Map<String, KaleidoDataType> ret = new HashMap<String, KaleidoDataType>();
    for (Entry<String, KaleidoDataTypeImpl> e : datatypes.entrySet()) {
      ret.put(e.getKey(), e.getValue());
    }
    
    return ret;
  }

  private void loadAllPrefetchedDataTypes() {
    for (String key : prefetch.keySet()) {
      KaleidoDataTypeImpl data = prefetch.get(key);
      // Passing the data's own type and spec makes the equals check in checkAndSetTypeSpec pass;
      // no handler is set.
      getDatatype(key, data.getType(), data.getFullTypeSpec(), null);
    }
  }

  
  /////DataBroker methods/////

  @Override
  public void storeOpQueuePack(KaleidoDataTypeImpl data, OpQueuePack opPack, boolean changeHistory) {
    // The storage key is looked up from the pack's Dtuid, not the data's.
    int storageKey = getStorageKey(opPack.getDtuid());
    
    storage.insertOpQueuePack(clientId, storageKey, opPack.getCheckPoint(), opPack.getOperations(), changeHistory);
    
    log.info(headL(data.getDtuid()) + "succeed to store {} remote operations", opPack.getOperations().size());
  }

  @Override
  public void rollBack(KaleidoDataTypeImpl data) {
    // Reloads the stored record by key and replays the local operations after its opId Lamport;
    // any exception disables the data type: MEMORY_ONLY, no broker, and unloaded back into
    // prefetch.
    try {
      RecordKaleidoData record = storage.loadDatatype(clientId, data.getKey()).getValue();
      data.setOpId(record.opId);
      data.setCheckPoint(record.cp);
      data.setFullState(record.state);
      data.setSnapshot(record.snapshot);
      data.setProperty(record.property);

      List<Operation> opQueue = storage.getOperationsFromLocalLamport(
          clientId, getStorageKey(data.getDtuid()), record.opId.getLamport());
      
      data.restore(opQueue, false);
    } catch (Exception e) {
      data.setFullState(FullDataState.MEMORY_ONLY);
      data.setDataBroker(null);
      
      this.unload(data);
      
      log.error(headL(data.getDtuid()) + "fails to roll back: the data type is disabled");
    }
  }

  //////not DataBroker////////
  
  private String getDatatypeKey(Dtuid dtuid) {
    SimpleEntry<String, Integer> entry = keyMapper.get(dtuid);
    if (entry == null)
      return null;
    else
      return entry.getKey();

  }

  /**
   * -1 marks a Dtuid with no mapping; deliverOperation and getDatatype test for a negative value.
   */
  private int getStorageKey(Dtuid dtuid) {
    SimpleEntry<String, Integer> entry = keyMapper.get(dtuid);
    if (entry == null)
      return -1;
    else
      return entry.getValue();
  }

  private void handleError(KaleidoDataTypeImpl data, OpQueuePack opPack) {
    OnState<? extends KaleidoDataType> onState = null;

    // The first queued operation is taken as the ErrorOperation; poll removes it, so a later poll
    // reads the next one.
    ErrorOperation op = (ErrorOperation) opPack.getOpQueue().poll();
    switch (op.getResult()) {
    case ERR_NOT_EXIST:
      // While attaching, a missing data type means the attach failed; otherwise it was deleted on
      // the server.
      if (data.getFullState() == FullDataState.ATTACHING)
        onState = OnState.create(data, Code.ERR_ATTACH_FAIL, "no data type exists for the specified key.", data.getClass());
      else
        onState = OnState.create(data, Code.ERR_DELETED_UNTRACEABLY, data.getClass());

      data.updateFullState(FullDataState.MEMORY_ONLY);

      break;

    case ERR_NOT_ATTACHED:
      data.updateFullState(FullDataState.MEMORY_ONLY);
      throw new KaleidoRuntimeException("it is failed to attach data type due to the protocol violation");

    case ERR_NOT_ATTACHED_NO_AUTHORTY:
      data.updateFullState(FullDataState.MEMORY_ONLY);
      onState = OnState.create(data, Code.ERR_ATTACH_FAIL, "the client has no authority to attach the data type.", data.getClass());
      break;

    case ERR_CREATE_KEY_USED:
      // The data type leaves push-pull but keeps its state; only the handler hears of the key
      // conflict.
      pushPullTask.removeDatatypes(data);
      
      onState = OnState.create(data, Code.ERR_CREATE_KEY_CONFLICT, data.getClass());

      break;

    case ERR_CREATE_DUPLICATE_DTUID:
      // A fresh Dtuid is taken and keyMapper re-keyed before getStorageKey, so the lookup finds
      // the old storage key; the data is then queued to retry, and no state callback is made.
      SimpleEntry<String, Integer> entry = keyMapper.remove(data.getDtuid());
      data.setDtuid(new Dtuid());
      keyMapper.put(data.getDtuid(), entry);
      storage.updateDatatype(getStorageKey(data.getDtuid()), data);

      pushPullTask.addUpdatedDatatype(data);
      return;

    case ERR_ATTACH_WRONG_TYPE:
      data.updateFullState(FullDataState.MEMORY_ONLY);
      onState = OnState.create(data, Code.ERR_ATTACH_FAIL, "incorrect type is specified in the attach methods.", data.getClass());
      break;

    case ERR_NO_AUTHORITY_TO_READ:
      // The next queued operation is taken as a SnapshotOperation carrying the property now
      // granted to this client.
      SnapshotOperation snt = (SnapshotOperation) opPack.getOpQueue().poll();
      
      data.setProperty(snt.getProperty());
      
      data.updateFullState(FullDataState.MEMORY_ONLY);
      onState = OnState.create(data, Code.ERR_AUTHORITY_CHANGED, "it is no more allowed to read the data type.", data.getClass());
      break;

    case ERR_NO_AUTHORITY_TO_WRITE:
      onState = doNoAuthorityToWrite(opPack, data);
      
      break;

    case ERR_NO_AUTHORITY_TO_CREATE:
      data.updateFullState(FullDataState.MEMORY_ONLY);
      onState = OnState.create(data, Code.ERR_AUTHORITY_CHANGED, "you do not have any authorities to create", data.getClass());
      break;

    case ERR_PROTOCOL_VIOLATION:
      data.updateFullState(FullDataState.MEMORY_ONLY);
      onState = OnState.create(data, Code.ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION, "protocol violation with unknown error", data.getClass());
      log.error(headL(data.getDtuid()) + "occurred ERR_PROTOCOL_VIOLATION");
      break;

    default:
      break;
    }

    // Each case that sets onState reports once here; ERR_CREATE_DUPLICATE_DTUID returns earlier
    // and ERR_NOT_ATTACHED throws.
    if (onState != null)
      data.callDataHandlerForStateChanged(onState);
  }
  
  OnState<? extends KaleidoDataType> doNoAuthorityToWrite(OpQueuePack opPack, KaleidoDataTypeImpl data) {
    // The clone is taken before resetToSnapshot, so the handler gets the data as it was, marked
    // MEMORY_ONLY, while the data itself is reset to the server snapshot.
    KaleidoDataTypeImpl cloned = DataFactory.clone(data);
    cloned.setFullState(FullDataState.MEMORY_ONLY);
    
    data.resetToSnapshot(opPack);
    
    if(opPack.hasDetachBit()){
      pushPullTask.addUpdatedDatatype(data);
    }
    
    if(opPack.hasDeleteBit()){
      data.updateFullState(FullDataState.MEMORY_ONLY);
    }

    return OnState.create(cloned, Code.ERR_AUTHORITY_CHANGED, 
        "it is not allowed to modify the data type, and some local operations are ignored", cloned.getClass());
  }

  
  /**
   * Each stored data type gets this broker and a keyMapper entry; one with the same key already in
   * prefetch is replaced.
   */
  void prefetchAllDatatypes() {
    Map<Integer, KaleidoDataTypeImpl> dataMap = storage.prefetchAllDatatypes(clientId);

    for (Entry<Integer, KaleidoDataTypeImpl> e : dataMap.entrySet()) {
      int storageKey = e.getKey();

      KaleidoDataTypeImpl data = e.getValue();
      data.setDataBroker(this);

      // Every stored data type joins the push-pull, so a sync pulls for it as it did before the
      // restart; operations above its checkpoint are pushed with it.
      pushPullTask.addUpdatedDatatype(data);

      keyMapper.put(data.getDtuid(), new SimpleEntry<String, Integer>(data.getKey(), storageKey));
      prefetch.put(data.getKey(), data);
    }
  }

  /**
   * Restores local operations after the data's Lamport, then replays saved OpQueuePacks; on
   * failure the data is disabled, unloaded and null returned.
   */
  private KaleidoDataTypeImpl loadDatatype(int storageKey, KaleidoDataTypeImpl data, 
      DataHandler<? extends KaleidoDataType> handler) {
    data.setDataBroker(this);
    data.setDataHandler(handler);

    List<Operation> opQueue = storage.getOperationsFromLocalLamport(clientId, storageKey, data.getLamport());
    data.restore(opQueue, true);

    if (!applyOpQueuePackOperations(storageKey, data)) {
        log.error(headL(data.getDtuid()) + "fails to load datatype \"{}\"", data.getKey());
        
        data.setFullState(FullDataState.MEMORY_ONLY);
        data.setDataBroker(null);
        
        this.unload(data);
        
      return null;
    }

    if (data.getState() != DataTypeState.MEMORY_ONLY) {
      // A checkpoint seq below the data's seq means local operations are not acknowledged yet,
      // e.g. checkpoint 3 against seq 5 queues a push.
      if (data.getCheckPoint().getSeq() < data.getSeq())
        pushPullTask.addUpdatedDatatype(data);

      // Put again because replaying a pack with the attach bit can change the Dtuid.
      keyMapper.put(data.getDtuid(), new SimpleEntry<String, Integer>(data.getKey(),
          storageKey));
      datatypes.put(data.getKey(), data);
      prefetch.remove(data.getKey());
    }
    return data;
  }

  /*
   * Re-applies the stored OpQueuePack operations and then deletes them;
   * returns false if any of them fails.
   */
  private boolean applyOpQueuePackOperations(int storageKey, KaleidoDataTypeImpl data) {
    // Each saved operation brings the checkpoint and full state recorded with it, set before its
    // pack is applied; saved packs are deleted only after all of them succeed.
    List<Operation> opPacks = storage.getOpQueuePackOpFromLocalLamport(clientId, storageKey, data.getLamport());
    for (Operation op : opPacks) {
      OpQueuePackOperation opPackOp = (OpQueuePackOperation)op;

      log.info(headL(data.getDtuid()) + "applies OpQueuePackOperation: ({}) {}", -op.getLocalLamport(), op);

      data.setCheckPoint(opPackOp.getCheckPoint());
      data.setFullState(opPackOp.getFullDataState());
      if (!applyOpQueuePack(data, opPackOp.getOpQueuePack(), true))
        return false;
    }

    try {
      storage.deleteOpQueuePackOperations(clientId, storageKey);
    } catch (SQLiteLoggerException e) {
      return false;
    }

    return true;
  }

  /////CallbackMethod
  @Override
  public void deleteNoOperation(KaleidoDataTypeImpl data, Operation op) {
    // When the Dtuid has no mapping, -1 is passed to storage as the key.
    Integer storageKey = getStorageKey(data.getDtuid());
    storage.deleteNoOperation(clientId, storageKey, op);
  }

  @Override
  public void insertLocalOperation(KaleidoDataTypeImpl data, Operation operation) {
    Integer storageKey = getStorageKey(data.getDtuid());
    storage.insertLocalOperation(clientId, storageKey, operation);
  }

  @Override
  public void deliverOperation(KaleidoDataTypeImpl data, Operation op) {
    // A data type without a storage key is no longer registered here, so it is dropped from
    // push-pull.
    if (getStorageKey(data.getDtuid()) < 0) {
      pushPullTask.removeDatatypes(data);
      return;
    }

    // An operation whose seq is past the checkpoint's is not yet known to the server, e.g. seq 4
    // over checkpoint 3 queues a push.
    if (op.getSeq() > data.getCheckPoint().getSeq()) {
      pushPullTask.addUpdatedDatatype(data);
    }
  }

  @Override
  public void sync(KaleidoDataTypeImpl data) {
    pushPullTask.addUpdatedDatatype(data);
  }

  @Override
  public <T extends KaleidoDataType> Replayer<T> getReplayer(KaleidoDataTypeImpl data, List<Operation> filteredOp) {
    Integer storageKey = getStorageKey(data.getDtuid());
    // Without a filtered list the replayer reads the stored operations itself.
    return (filteredOp == null) ? new ReplayerImpl<T>(storage, clientId, storageKey)
        : new ReplayerImpl<T>(storage, clientId, storageKey, filteredOp);
  }

  @Override
  public OpQueue getOpQueueFromSeq(KaleidoDataTypeImpl data, int seq) {
    Integer storageKey = getStorageKey(data.getDtuid());
    LinkedList<Operation> l = storage.getLocalOperationsFromSeq(clientId, storageKey, seq);
    return new OpQueue(l);
  }

  @Override
  public void resetToSnapshot(KaleidoDataTypeImpl data, OpQueue pastOpQueue) {
    storage.resetToSnapshot(clientId, getStorageKey(data.getDtuid()), data, pastOpQueue);
  }

  @Override
  public Dtuid getOwner() {
    return clientId.getOwner();
  }

  @Override
  public ClientId getClientId() {
    return clientId;
  }
  
  @Override
  public void unload(KaleidoDataTypeImpl data) {
    String key = data.getKey();
    datatypes.remove(key);
    
    KaleidoDataTypeImpl prefetchedData = storage.prefetchDatatype(clientId, getStorageKey(data.getDtuid()));
    prefetchedData.setDataBroker(this);
    prefetch.put(key, prefetchedData);
    
    if(pushPullTask.contains(data)) {
      pushPullTask.removeDatatypes(data);
      pushPullTask.addUpdatedDatatype(prefetchedData);
    }
  }
  
  @Override
  public boolean syncable() {
    return true;
  }

  @Override
  public void updateState(KaleidoDataTypeImpl data) {
    // The stored row is deleted first, since that needs the storage key that unregisterKaleidoData
    // removes from keyMapper.
    if (data.getFullState() == FullDataState.MEMORY_ONLY) {
      storage.deleteDatatype(clientId, getStorageKey(data.getDtuid()), data.getKey());
      
      this.unregisterKaleidoData(data);
      data.setDataBroker(null);
    } else {
      // Only a loaded data type has its stored row updated here.
      if (datatypes.containsKey(data.getKey())){
        storage.updateDatatype(getStorageKey(data.getDtuid()), data);
      } else if (prefetch.containsKey(data.getKey())) {
      }

      // A LOCALLY_STORED data type is queued so the next sync sends it to the server.
      if (data.getFullState() == FullDataState.LOCALLY_STORED)
        pushPullTask.addUpdatedDatatype(data);
    }
  }
  
  @Override
  public boolean changeDataKey(String oldKey, String newKey) {
    // Fails when newKey is taken, by attached or prefetched data, or oldKey is not attached.
    // Prefetched data cannot be renamed, and the storage key stays the same.
    if(!contains(newKey) && datatypes.containsKey(oldKey)) {
      // The storage key is carried over unchanged under the new key.
      KaleidoDataTypeImpl data = datatypes.remove(oldKey);
      
      SimpleEntry<String, Integer> entry = keyMapper.get(data.getDtuid());

      datatypes.put(newKey, data);
      keyMapper.put(data.getDtuid(), new SimpleEntry<String, Integer>(newKey, entry.getValue()));
      
      return true;
    }else{
      return false;
    }
  }
}
