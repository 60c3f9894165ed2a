/*
 * Implements the shared core of every Kaleido data type: local execution of operations, replay of
 * remote ones, and the state machine that moves a data type through creating, attaching, deleting
 * and detaching. A local operation goes through execute, which stamps it with the next
 * OperationId, applies it, records it with the DataBroker and keeps it in a local buffer until a
 * server checkpoint covers it. Outgoing traffic is built by createOpQueuePack from that buffer.
 * Incoming OpQueuePacks go through an OpQueuePackApplier, which resets to snapshots, skips
 * duplicates, forwards the checkpoint, replays operations and queues handler callbacks. Handler
 * callbacks run later on an executor via HandlerCaller, and a read/write lock pair guards the
 * shared state across these paths.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.DeleteOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivKaleidoData {
  // Abstract base for the implementations of Kaleido data types.
  public static abstract class KaleidoDataTypeImpl implements KaleidoDataType
  {
    final static Logger log = LoggerFactory.getLogger(KaleidoDataTypeImpl.class);

    /**
     * Sentinel compared by identity: execute returns it when an operation is refused or has no
     * effect, and create, delete and execute callers test for it with != rather than equals.
     */
    static final Object NO_OP = new Object();

    // a unique identifier of a Kaleido data type.
    private PrivUid.Dtuid dtuid;

    // The key string that was specified by the user for this data type.
    private String key;

    // The internal data type information that is equivalent to the
    // user-specified data type
    private PrivDataType.FullDataType type;

    // The internal data type specification information that is
    // equivalent to the user-specified data type specification
    private PrivDataTypeSpec.FullDataTypeSpec typeSpec;

    // The internal state value
    private FullDataState state;

    /**
     * Holds this replica's client number, sequence, Lamport clock and epoch; execute advances it
     * and replay syncs its Lamport clock and sequence.
     */
    private OperationId opId;

    /**
     * Lamport and sequence reached by packs received from the server; forwardCheckPoint only moves
     * it forward, and createOpQueuePack sends everything after its sequence.
     */
    private PrivCheckPoint.CheckPoint checkPoint;

    /**
     * Own operations with a sequence beyond the checkpoint, kept to be resent; its capacity comes
     * from Config.Kaleido.getMaxLocalBuffer().
     */
    private PrivOpQueue.OpQueue localOpBuffer;

    // Code of the last state reported to the data handler.
    private Code resultCode;

    private DataProperty prop;

    protected OperationHandler opHandler;
    /**
     * Both locks come from a single ReentrantReadWriteLock created in the constructor, so readers
     * in createOpQueuePack and calculateCountOfExpectedOperations exclude writers in execute,
     * replay, detach and unload.
     */
    final ReadLock readLock;
    final WriteLock writeLock;

    /**
     * Null once the data is disconnected or unloaded; every broker use checks for null, and
     * without a broker execute still applies operations but neither stores nor buffers them.
     */
    private DataBroker broker;

    private DataHandler<? extends KaleidoDataType> dataHandler;

    KaleidoDataTypeImpl(Dtuid uid, String key, FullDataType type, FullDataTypeSpec dataTypeSpec, int clientNum, DataProperty prop)
    {
      this.dtuid = uid;
      this.key = key;
      this.type = type;
      this.typeSpec = dataTypeSpec;
      // A new instance starts as LOCALLY_STORED, so getMetaState reports it with the create bit
      // until the first pack from the server moves it to ATTACHED.
      this.state = FullDataState.LOCALLY_STORED;
      this.opId = new OperationId();
      this.opId.setClientNum(clientNum);
      this.checkPoint = new CheckPoint();
      this.localOpBuffer = new OpQueue(Config.Kaleido.getMaxLocalBuffer());
      this.resultCode = null;
      this.prop = prop;
      ReentrantReadWriteLock rwLock    = new ReentrantReadWriteLock();
      this.readLock  = rwLock.readLock();
      this.writeLock = rwLock.writeLock();
    }

    /**
     * After this the buffer is empty; execute no longer appends to it because the state is
     * MEMORY_ONLY.
     */
    void disconnect()
    {
      // The state switches to MEMORY_ONLY so later execute calls apply operations in memory only;
      // dropping the broker stops any storage or delivery.
      try {
        writeLock.lock();

        this.localOpBuffer.clear();
        this.state = FullDataState.MEMORY_ONLY;
        this.broker = null;
      } finally {
        writeLock.unlock();
      }
    }

    /**
     * Rewrites the client number on every operation still queued in the local buffer, so those
     * operations are sent under the new client id together with later ones.
     */
    void updateClientId(ClientId clientId) {
      writeLock.lock();
      try {
        this.opId.setClientNum(clientId.getNum());
        this.prop.setOwner(clientId.getOwner());
        for (Operation op : localOpBuffer) {
          op.setClientNum(clientId.getNum());
        }
      } finally {
        writeLock.unlock();
      }
    }

    abstract void init(Object data);

    /**
     * Falls back to the client's default ACL when none is given, and the owner of the resulting
     * property is always the current client's owner.
     */
    static DataProperty createDataProperty(KaleidoClientImpl client, KaleidoAcl attr) {
      KaleidoAcl acl = (attr != null) ? attr : client.getDefaultAcl();
      DataProperty prop = acl.toDataProperty();
      prop.setOwner(client.getClientId().getOwner());
      return prop;
    }

    /**
     * Rejects a null client, a null key, a key whose length is not strictly between 0 and
     * Config.getMaxDataKeyLength(), a key already held by the client, and anonymous owners.
     */
    static void checkCreate(KaleidoClientImpl client, String key) {
      if (client == null) {
        throw new KaleidoRuntimeException("Kaleido client is not valid");
      }
      if (key == null || key.length() <= 0 || key.length() >= Config.getMaxDataKeyLength()) {
        throw new KaleidoRuntimeException("The length of the KaleidoDataType key should be between 0 and 256");
      }
      if (client.contains(key)) {
        throw new KaleidoRuntimeException("KaleidoDataType \"" + key
            + "\" has already been attached");
      }

      if (client.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS)) {
        throw new KaleidoRuntimeException("Anonymous can not create a data type.");
      }
    }

    /**
     * Returns the instance the client already holds for the key, or null so the caller builds a
     * new one; anonymous owners may attach but not attach-or-create.
     */
    static <T extends KaleidoDataTypeImpl> T checkAttach(KaleidoClientImpl client,
        String key,
        DataType type,
        FullDataTypeSpec typeSpec,
        DataHandler<? extends KaleidoDataType> handler, boolean orCreate)
    {
      if (client == null) {
        throw new KaleidoRuntimeException("Kaleido client is not valid");
      }

      if (key.length() < 1) {
        throw new KaleidoRuntimeException(
            "The KaleidoDataType key must contain at least one character.");
      }

      if (orCreate
          && client.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS)) {
        throw new KaleidoRuntimeException("Anonymous can not use attachOrCreate.");
      }

      T data = null;
      if (client.contains(key)) {
        data = (T) client.doGetDataType(key, type, typeSpec, handler);
      }
      return data;
    }

    static void createCommon(KaleidoClientImpl client, KaleidoDataTypeImpl data, DataHandler<? extends KaleidoDataType> handler) {
      data.setDataHandler(handler);
      client.createKaleidoData(data);
    }

    static void attachCommon(KaleidoClientImpl client, KaleidoDataTypeImpl data, boolean orCreate, DataHandler<? extends KaleidoDataType> handler) {
      data.setDataHandler(handler);
      // The attaching state is set before the client registers the data, so the first pack built
      // for it carries the attach bit or the attach and create bits.
      data.attach(orCreate ? FullDataState.ATTACHING_OR_CREATING : FullDataState.ATTACHING);
      client.attachKaleidoData(data);
      // For attach-or-create a CreateOperation is executed, which checkStateForExecute allows in
      // ATTACHING_OR_CREATING, then the state is set again through updateFullState so the broker
      // records it.
      if (orCreate) {
        data.create();
        data.updateFullState(FullDataState.ATTACHING_OR_CREATING);
      }
    }

    /**
     * Replays each stored operation; with addLocalOp, this client's own operations whose sequence
     * is past the checkpoint go back into the local buffer to be sent again. Example: checkpoint
     * seq 10, own ops with seq 10, 11 and 12 leave 11 and 12 buffered.
     */
    KaleidoDataTypeImpl restore(List<Operation> ops, boolean addLocalOp)
    {
      for (Operation op : ops) {
        restore(op);
        if (addLocalOp &&
            op.getClientNum() == this.opId.getClientNum() &&
            this.checkPoint.getSeq() < op.getSeq()) {
          this.localOpBuffer.append(op);
        }
      }
      return this;
    }

    KaleidoDataTypeImpl restore(Operation op)
    {
      // op of theirs
      if (op.getClientNum() != this.getClientNum()) {
        switch (this.state) {
        case ATTACHING:
        case ATTACHING_OR_CREATING:
        case LOCALLY_STORED:
          this.setFullState(FullDataState.ATTACHED);
          break;
        case LOCAL_DELETING:
          this.setFullState(FullDataState.DELETING);
          break;
        default:
          break;
        }
      }
      else if (op.getDataState() != FullDataState.ATTACHING) {
        if (this.state != FullDataState.MEMORY_ONLY) {
          this.setFullState(op.getDataState());
        }
      }
      replayWithNoLock(op);
      return this;
    }

    String headL() {
      // Subtracting Integer.MIN_VALUE in long arithmetic prints the client number as a
      // non-negative count without overflow: Integer.MIN_VALUE prints 0 and Integer.MIN_VALUE + 5
      // prints 5.
      return "|C#" + ((long) this.opId.getClientNum() -
          (long) Integer.MIN_VALUE) + "|[" + this.dtuid.toString() + "]| ";
    }

    abstract String getSummary();

    byte[] encodeTypeSpec()
    {
      return this.typeSpec.toBytes();
    }

    /**
     * Encodes the current state as the pack bits the server reads; MEMORY_ONLY, UNLOADED and any
     * other state not listed throw, so callers must only pack data that can still sync.
     */
    private byte getMetaState()
    {
      switch (this.state) {
      case ATTACHING:
        return OpQueuePack.BIT_ATTACH;
      case ATTACHING_OR_CREATING:
        return OpQueuePack.BIT_CREATE | OpQueuePack.BIT_ATTACH;
      case LOCALLY_STORED:
        return OpQueuePack.BIT_CREATE;
      case DELETING:
        return OpQueuePack.BIT_DELETE;
      case LOCAL_DELETING:
        return OpQueuePack.BIT_CREATE | OpQueuePack.BIT_DELETE;
      case ATTACHED:
        return OpQueuePack.BIT_NORMAL;
      case DETACHING:
        return OpQueuePack.BIT_DETACH;
      default:
        break;
      }

      throw new KaleidoRuntimeException("Cannot send in this state");
    }

    Object execute(PrivOperations.Operation op)
    {
      writeLock.lock();
      try {
        // A refused operation gets no OperationId, so a rejected call does not consume a sequence
        // number.
        if (!checkStateForExecute(op.getType())) {
          return NO_OP;
        }
        op.setOpId(this.opId.next());
        op.setDataState(this.getFullState());

        Object ret = op.executeLocal(this);

        if (ret == NO_OP) {
          // The effectless operation returns its id to the counter so the next operation reuses
          // that sequence.
          op.setOpId(this.opId.rollback());
        } else if (this.state != FullDataState.MEMORY_ONLY && this.broker != null) {
          this.broker.insertLocalOperation(this, op);
          // The operation is buffered for sending only when the broker can sync and its sequence
          // is beyond the checkpoint, i.e. not yet covered by a server pack.
          if (this.broker.syncable() && op.getSeq() > this.checkPoint.getSeq()) {
            this.localOpBuffer.append(op);
          }
          this.broker.deliverOperation(this, op);
        }

        return ret;
      }
      catch (SQLiteLoggerException e) {
        log.error(headL() + "an error occurs in storing a local operation:{}",
            e.getMessage());
        // On a storage failure the broker rolls this data back and the data handler is told
        // ERR_DISK_FULL; the caller sees NO_OP as for a refused operation.
        broker.rollBack(this);
        invokeDataHandlerForErrorDiskFull();
        return NO_OP;
      }
      finally {
        writeLock.unlock();
      }
    }

    /**
     * Records ERR_DISK_FULL as the last reported code immediately, then queues the state callback
     * on the executor.
     */
    void invokeDataHandlerForErrorDiskFull() {
      this.resultCode = Code.ERR_DISK_FULL;
      HandlerCaller<? extends KaleidoDataType> caller = new HandlerCaller(this.dataHandler);
      caller.add(OnState.create(this, Code.ERR_DISK_FULL, this.key, this.getClass()));
      caller.run();
    }

    void invokeDataHandlerForErrorCapacityOverflow() {
      log.warn("Out of capacity: operation is not permitted.");
      DataHandler<? extends KaleidoDataType> dataHandler = this.dataHandler;
      if (dataHandler != null) {
        HandlerCaller<KaleidoDataType> caller = new HandlerCaller(dataHandler);
        caller.add(
            OnState.create(this, Code.ERR_CAPACITY_OVERFLOW, Config.Kaleido.getCapacityLimit(), this.getClass()));
        caller.run();
      }
    }

    /**
     * Writes are refused when a broker is present and the property denies write access to the
     * broker's owner; without a broker or in MEMORY_ONLY the permission check is skipped.
     */
    private boolean checkStateForExecute(OperationType type)
    {
      if (this.state != FullDataState.MEMORY_ONLY) {
        if (this.broker != null && !this.prop.isWritable(this.broker.getOwner(),
            this.broker.getClientId().getOwnerType())) {
          log.error("\"{}\" ({}) does not allow to execute operations due to no authority",
              this.key, this.type.name());
          return false;
        }
      }

      switch (type) {
      // CREATE has no break and falls into the DELETE check, so it is allowed in
      // ATTACHING_OR_CREATING as well as LOCALLY_STORED and ATTACHED.
      case CREATE:
        if (this.state == FullDataState.ATTACHING_OR_CREATING) {
          return true;
        }
      case DELETE:
        if (this.state == FullDataState.LOCALLY_STORED ||
            this.state == FullDataState.ATTACHED)
        {
          return true;
        }
        break;
      // Every other operation type is allowed in LOCALLY_STORED, ATTACHED and MEMORY_ONLY, so a
      // deleted or disconnected data type still accepts in-memory edits.
      default:
        if (this.state == FullDataState.LOCALLY_STORED ||
            this.state == FullDataState.ATTACHED ||
            this.state == FullDataState.MEMORY_ONLY)
        {
          return true;
        }
      }

      log.warn("{} is not allowed at {} state.", type.name(), this.state.name());
      return false;
    }

    boolean replayWithNoLock(Operation op)
    {
      return replayWithNoLock(op, null);
    }

    boolean replayWithNoLock(Operation op, HandlerCaller<? extends KaleidoDataType> hCaller)
    {
      // Own non-snapshot operations are applied at most once: with opId seq 5, an op with seq 5
      // returns false, while an op with seq 6 runs and moves the seq to 6.
      if (!(op instanceof SnapshotOperation) && this.getClientNum() == op.getClientNum()) {
        if (this.opId.getSeq() >= op.getSeq()) {
          return false;
        }
        this.opId.setSeq(op.getSeq());
      }
      this.opId.syncLamport(op.getLamport());
      Object result = op.executeRemote(this);
      // A Runnable returned by executeRemote is the operation handler's callback; it is queued
      // only when a HandlerCaller was given and it has an operation handler.
      if (result != null && hCaller != null && result instanceof Runnable) {
        hCaller.addOpRunnable((Runnable) result);
      }

      // Records the Lamport value this replica reached after applying the operation.
      op.setLocalLamport(this.opId.getLamport());
      return true;
    }

    boolean replay(Operation op)
    {
      writeLock.lock();
      try {
        return replayWithNoLock(op);
      } finally {
        writeLock.unlock();
      }
    }

    abstract Object getPrintJson();

    // .
    // . methods for get-ers and set-ers
    // .
    String getInternalState()
    {
      return this.opId.toString() + "\n";
    }

    public String getKey()
    {
      return this.key;
    }

    public DataType getType()
    {
      return this.type.type;
    }

    public DataTypeState getState()
    {
      return this.state.getDataState();
    }

    public Code getStateCode()
    {
      return this.resultCode;
    }

    /**
     * Returns null when the data has no broker, since the replayer is obtained from the broker.
     */
    public <T extends KaleidoDataType> Replayer<T> getReplayer()
    {
      if (this.broker != null) {
        return this.broker.getReplayer(this, null);
      }
      return null;
    }

    public <H extends OperationHandler> H getRemoteOperationHandler()
    {
      return null;
    }

    abstract void doUnload();

    public void unload()
    {
      // The broker unloads the data before the reference is dropped; the local buffer is cleared
      // and the state set through updateFullState after the broker is already null, so that last
      // state change is not reported to the broker.
      try {
        writeLock.lock();
        if (this.broker != null) {
          this.broker.unload(this);
        }
        this.broker = null;
        doUnload();
        this.localOpBuffer.clear();
        this.updateFullState(FullDataState.UNLOADED);
      } finally {
        writeLock.unlock();
      }
    }

    Dtuid getDtuid()
    {
      return this.dtuid;
    }

    void setDtuid(Dtuid dtuid)
    {
      this.dtuid = dtuid;
    }

    FullDataType getFullType()
    {
      return this.type;
    }

    FullDataTypeSpec getFullTypeSpec()
    {
      return this.typeSpec;
    }

    /**
     * Besides storing the spec, the subclass rebuilds its type classes from it.
     */
    void setFullTypeSpec(FullDataTypeSpec spec)
    {
      this.typeSpec = spec;
      setTypeClasses(spec);
    }

    abstract void setTypeClasses(FullDataTypeSpec spec);

    public DataTypeSpec getTypeSpec()
    {
      return this.typeSpec;
    }

    int getClientNum()
    {
      return this.opId.getClientNum();
    }

    CheckPoint getCheckPoint()
    {
      return this.checkPoint;
    }

    void setCheckPoint(CheckPoint checkPoint)
    {
      this.checkPoint = checkPoint;
      log.info(headL() + "sets checkPoint {}", checkPoint);
    }

    /**
     * Unlike setFullState, this logs the change and reports the new state to the broker when one
     * is set.
     */
    void updateFullState(FullDataState state)
    {
      log.info(headL() + "changes state {} -> {}", this.state, state);
      this.state = state;

      if (this.broker != null) {
        this.broker.updateState(this);
      }
    }

    FullDataState getFullState()
    {
      return this.state;
    }

    void setFullState(FullDataState state)
    {
      this.state = state;
    }

    /**
     * Sends a property operation whose only non-null field is the owner, which is the given user's
     * uid converted to a Dtuid through its string form.
     */
    public void changeOwnerForMasterUser(KaleidoUser user)
    {
      if (user == null || user.getUid() == null) {
        return;
      }
      DataProperty prop = new DataProperty(Dtuid.fromString(user.getUid().toString()), null, null, null, null);
      execute(new PropertyOperation(prop));
    }

    public DataHandler<? extends KaleidoDataType> getDataHandler() {
      return this.dataHandler;
    }

    public void setDataHandler(DataHandler<? extends KaleidoDataType> handler) {
      this.dataHandler = handler;
    }

    void setDataBroker(DataBroker broker)
    {
      this.broker = broker;
    }

    OperationId getOpId()
    {
      return this.opId;
    }

    void setOpId(OperationId opId)
    {
      this.opId = opId;
    }

    Timestamp getTimestamp()
    {
      return new Timestamp(this.opId);
    }

    int getSeq()
    {
      return this.opId.getSeq();
    }

    void setSeq(int seq)
    {
      this.opId.setSeq(seq);
    }

    short getEpoch()
    {
      return this.opId.getEpoch();
    }

    void setEpoch(short epoch)
    {
      this.opId.setEpoch(epoch);
    }

    DataProperty getProperty()
    {
      return this.prop;
    }

    void setProperty(byte[] propBytes) {
      this.prop = DataProperty.fromBytes(propBytes, false);
    }

    abstract byte[] getSnapshot();

    abstract void setSnapshot(byte[] enc);

    abstract Object getAsNativeObjectWithNoLock();

    /**
     * Epochs only move forward; after a raise, garbage collection gets the epoch
     * Config.getObsoleteEpoch() below it. Example: epoch 100 with obsolete epoch 10 collects up to
     * 90. The subtraction is done in int so a result below Short.MIN_VALUE is caught rather than
     * wrapped.
     */
    void setEpochWithGC(short epoch)
    {
      if (this.getEpoch() >= epoch) {
        return;
      }
      this.opId.setEpoch(epoch);
      int obsoleteEpoch = epoch - Config.getObsoleteEpoch();
      if (obsoleteEpoch < Short.MIN_VALUE) {
        return;
      }

      garbageCollect((short) obsoleteEpoch);
    }

    /**
     * The base implementation keeps everything; subclasses may override it to drop state older
     * than the given epoch.
     */
    void garbageCollect(short obsoleteEpoch)
    {
      return;
    }

    long getLamport()
    {
      return this.opId.getLamport();
    }

    void setLamport(long lamport)
    {
      this.opId.setLamport(lamport);
    }

    boolean isAttached()
    {
      return this.state == FullDataState.ATTACHED;
    }

    /**
     * MEMORY_ONLY counts as deleted, including after disconnect.
     */
    boolean isDeleted()
    {
      return this.state == FullDataState.MEMORY_ONLY;
    }

    boolean create() {
      return execute(new CreateOperation(this)) != NO_OP;
    }

    void attach()
    {
      attach(FullDataState.ATTACHING);
    }

    void attach(FullDataState state)
    {
      log.info(headL() + "attaches");
      this.setFullState(state);
    }

    /**
     * Only ATTACHED data can detach; the DETACHING state goes out with the next sync, and
     * updateStateLast finishes the detach when a pack with the detach bit arrives.
     */
    public boolean detach()
    {
      writeLock.lock();
      try {
        if (this.state != FullDataState.ATTACHED) {
          return false;
        }

        this.updateFullState(FullDataState.DETACHING);
        if (this.broker != null) {
          this.broker.sync(this);
        }
      } finally {
        writeLock.unlock();
      }
      return true;
    }

    public boolean delete() {
      return execute(new DeleteOperation()) != NO_OP;
    }
    
    /**
     * Works only after the server reported a key conflict on create: the broker renames the stored
     * key, and on success the data returns to LOCALLY_STORED and clears the code so
     * createOpQueuePack sends it again.
     */
    public boolean changeConflictKey(String key) {
      boolean result = false;
      if (this.resultCode == Code.ERR_CREATE_KEY_CONFLICT)
      {
	      DataBroker dataBroker = this.broker;	      
	      if (null != dataBroker) {
	    	  result = dataBroker.changeDataKey(this.key, key);	    	  
	    	  if (result) {
	    	      this.key = key;
		    	  this.updateFullState(FullDataState.LOCALLY_STORED);
		    	  this.resultCode = null;
	    	  }
	      }
	  }
      return result;
    }


    PrivOpQueuePack.OpQueuePack createOpQueuePack()
    {
      // Returns null for MEMORY_ONLY data and while a create key conflict is pending, so nothing
      // is sent for them.
      if (FullDataState.MEMORY_ONLY != this.state
          && this.resultCode != Code.ERR_CREATE_KEY_CONFLICT) {
        this.readLock.lock();

        try {
          // Collects every own operation after the checkpoint; the pack's checkpoint advances the
          // sequence by their count. Example: checkpoint seq 10 with three queued ops gives a pack
          // checkpoint of seq 13 and the old Lamport.
          OpQueue oq = this.getLocalOpQueue(this.checkPoint.getSeq() + 1);
          CheckPoint cp = new CheckPoint(this.checkPoint.getLamport(), this.checkPoint
              .getSeq() + oq.size());

          return new OpQueuePack(this.dtuid, this.key, this.type.code, this.opId.getEpoch(), oq, cp, getMetaState(),
              this.typeSpec);
        } finally {
          this.readLock.unlock();
        }
      }
      return null;
    }

    /**
     * Prefers the in-memory buffer; when it cannot supply operations from that sequence, the
     * broker's stored history is used, or an empty queue when there is no broker.
     */
    private OpQueue getLocalOpQueue(int seq)
    {
      OpQueue oq = this.localOpBuffer.getNewOpQueueFromSeq(seq);
      if (oq == null) {
        DataBroker broker = this.broker;
        if (broker == null) {
          oq = new OpQueue();
        } else {
          oq = broker.getOpQueueFromSeq(this, seq);
        }
      }
      return oq;
    }

    void resetToSnapshot(OpQueuePack opqp)
    {
      OpQueuePackApplier applier = new OpQueuePackApplier(opqp);
      applier.resetToSnapshot();
    }

    void applyOpQueuePack(OpQueuePack opqp)
    {
      OpQueuePackApplier applier = new OpQueuePackApplier(opqp);
      applier.apply();
    }

    void applyOpQueuePackWhenPrefetched(OpQueuePack opqp)
    {
      OpQueuePackApplier applier = new OpQueuePackApplier(opqp);
      applier.applyWhenPrefetched();
    }

    /**
     * Applies one received pack in a fixed order of steps, collecting the operations it replayed
     * and the handler callbacks to run at the end.
     */
    private class OpQueuePackApplier
    {
      List<Operation> replayedOps;
      OpQueuePack opqp;
      HandlerCaller<? extends KaleidoDataType> hCaller;
      /**
       * Set when the data was re-identified by an attach, and passed to the broker when the pack
       * is stored.
       */
      boolean changeHistoryOfStorage;

      OpQueuePackApplier(OpQueuePack opqp)
      {
        this.opqp = opqp;
        this.hCaller = null;
        this.changeHistoryOfStorage = false;
        this.replayedOps = new LinkedList<Operation>();
      }

      void applyWhenPrefetched()
      {
        // A caller with no handlers, so every add is dropped and no callbacks are produced for a
        // prefetched pack.
        hCaller = new HandlerCaller<KaleidoDataType>(null, null);

        log.info(headL() +
            "{} applies OpQueuePack when prefetched with CP:{} state:{}",
            key, checkPoint, state);

        // The state and checkpoint before this pack are kept inside the stored
        // OpQueuePackOperation, since the operations themselves are not replayed here.
        FullDataState oldState = state;
        CheckPoint oldCp = checkPoint.clone();

        updateStateZeroth();

        // Duplicates must be counted before forwardCheckPoint, because the count compares the
        // pack's checkpoint with the local checkpoint as it was before this pack.
        excludeDuplicatedOperations();
        forwardCheckPoint();

        storeOpQueuePackWithOpQueuePackOperation(oldState, oldCp);
        updateStateFirst();
      }

      void apply()
      {
        hCaller = new HandlerCaller<>(dataHandler, opHandler);
        updateStateZeroth();
        // A pack with the snapshot bit starts with a SnapshotOperation, which must be applied and
        // removed from the queue before duplicates are counted.
        if (opqp.hasSnapshotBit()) {
          doResetToSnapshot(true);
        }

        excludeDuplicatedOperations();
        forwardCheckPoint();

        updateStateFirst();

        handleOperations();

        // The pack is stored after replay, and only then are the operations the server has
        // confirmed dropped from the local buffer.
        if (broker != null) {
          broker.storeOpQueuePack(KaleidoDataTypeImpl.this, opqp, this.changeHistoryOfStorage);
        }

        removeServerReceivedOperations(opqp.getCheckPoint());

        updateStateLast();
        // Callbacks run only after all state changes, so handlers see the final state of this
        // pack.
        hCaller.run();
      }

      void resetToSnapshot()
      {
        hCaller = new HandlerCaller<KaleidoDataType>(null, null);
        doResetToSnapshot(false);
      }

      private void doResetToSnapshot(boolean after)
      {
        // The first operation of the queue is the snapshot; poll removes it so later steps see
        // only regular operations.
        SnapshotOperation snapshotOp = (SnapshotOperation) this.opqp.getOpQueue().poll();

        log.info(headL() + "resetToSnapshot checkpoint {} vs {}",
            checkPoint, snapshotOp.getServerLamport());
        // A snapshot is applied only when it is newer than the local checkpoint by Lamport; an
        // older or equal snapshot is ignored but still removed from the queue.
        if (KaleidoDataTypeImpl.this.checkPoint.getLamport() < snapshotOp.getServerLamport()) {
          Object nativeObject = null;
          // The value before the snapshot is captured only when an operation handler will receive
          // it.
          if (this.hCaller.hasOpHandler()) {
            nativeObject = getAsNativeObjectWithNoLock();
          }

          replayWithNoLock(snapshotOp);
          this.replayedOps.add(snapshotOp);


          this.hCaller.addSnapshotOp(nativeObject);
          KaleidoDataTypeImpl.this.checkPoint.setLamport(snapshotOp.getServerLamport());
          log.info(headL() + "applies {}, then opId: {}", snapshotOp, opId);

          OpQueue localOps = null;
          // When called from apply, local operations after the snapshot's sequence are fetched
          // before the buffer is cleared, so they can be replayed on top of the snapshot.
          if (after) {
            localOps = getLocalOpQueue(snapshotOp.getSeq() + 1);
          }

          OpQueue tmpOpQueue = new OpQueue();
          KaleidoDataTypeImpl.this.localOpBuffer.clear();
          KaleidoDataTypeImpl.this.opId.setSeq(snapshotOp.getSeq());
          KaleidoDataTypeImpl.this.setEpochWithGC(opqp.getEpoch());
          if (localOps != null && localOps.size() > 0) {

            for (Operation op : localOps) {
              // Only operations from epochs newer than the pack epoch minus the obsolete epoch
              // survive. Setting seq and Lamport to one below the operation lets replayWithNoLock
              // accept it again, and the first too-old operation stops the loop.
              if (op.getEpoch() > opqp.getEpoch() - Config.getObsoleteEpoch()) {
                KaleidoDataTypeImpl.this.opId.setLamport(op.getLamport() - 1);
                KaleidoDataTypeImpl.this.opId.setSeq(op.getSeq() - 1);
                if (replayWithNoLock(op, this.hCaller)) {
                  KaleidoDataTypeImpl.this.localOpBuffer.append(op);
                  this.replayedOps.add(op);
                  tmpOpQueue.append(op);
                }
              } else {
                if (KaleidoDataTypeImpl.this.opId.getSeq() > op.getSeq()) {
                  KaleidoDataTypeImpl.this.opId.setSeq(op.getSeq() - 1);
                }
                log.info(headL() + "rejects from {} with opId:{}", op, opId);
                break;
              }
            }
          }
          log.info(headL() + "replays local {} operations", tmpOpQueue.size());
          if (KaleidoDataTypeImpl.this.broker != null) {
            // The broker receives the operations that were replayed on top of the snapshot.
            KaleidoDataTypeImpl.this.broker.resetToSnapshot(KaleidoDataTypeImpl.this, tmpOpQueue);
          }
          this.changeHistoryOfStorage = false;
        }
      }

      /**
       * For an attach-or-create answered with the attach bit, the data already existed on the
       * server, so it takes the server's dtuid and restarts its counters; this case falls through
       * to ATTACHING to adopt the server's checkpoint sequence.
       */
      private void updateStateZeroth() {
        switch (KaleidoDataTypeImpl.this.state) {
        case ATTACHING_OR_CREATING:
          if (opqp.hasAttachBit()) {
            resetDatatype(opqp.getDtuid(), KaleidoDataTypeImpl.this.opId.getClientNum());
            this.changeHistoryOfStorage = true;
          }
        case ATTACHING:
          int remoteSeq = opqp.getCheckPoint().getSeq();
          if (remoteSeq != KaleidoDataTypeImpl.this.checkPoint.getSeq()) {
            KaleidoDataTypeImpl.this.checkPoint.setSeq(remoteSeq);
          }
          break;
        default:
          break;
        }
      }

      /**
       * Example: remote checkpoint Lamport 20 against local 10 gives 10; a sequence gap of 3
       * leaves 7 expected operations; a pack holding 9 operations hands 2 to exclude.
       */
      private void excludeDuplicatedOperations()
      {
        int shouldSkip = calculateCountOfExpectedOperations(opqp.getCheckPoint());
        shouldSkip = opqp.getOpQueue().size() - shouldSkip;
        opqp.exclude(shouldSkip);
        log.info(headL() + "skips {} operations in OpQueuePack", shouldSkip);
      }

      /**
       * Lamport and sequence are forwarded separately, each to the larger of local and remote, so
       * the checkpoint never moves backwards.
       */
      private void forwardCheckPoint()
      {
        CheckPoint remoteCheckPoint = this.opqp.getCheckPoint();
        CheckPoint oldCheckPoint = KaleidoDataTypeImpl.this.checkPoint.clone();
        if (KaleidoDataTypeImpl.this.checkPoint.lamport < remoteCheckPoint.lamport) {
          KaleidoDataTypeImpl.this.checkPoint.lamport = remoteCheckPoint.lamport;
        }
        if (KaleidoDataTypeImpl.this.checkPoint.seq < remoteCheckPoint.seq) {
          KaleidoDataTypeImpl.this.checkPoint.seq = remoteCheckPoint.seq;
        }
        log.info(headL() + "forwards CP {} -> {}", oldCheckPoint, KaleidoDataTypeImpl.this.checkPoint);
      }

      /**
       * Drops buffered operations up to the server's sequence, and raises the local sequence to at
       * least that value so new operations follow the confirmed ones.
       */
      private void removeServerReceivedOperations(CheckPoint cp)
      {
        KaleidoDataTypeImpl.this.localOpBuffer.removeBy(cp.getSeq());

        if (KaleidoDataTypeImpl.this.opId.getSeq() < cp.getSeq()) {
          KaleidoDataTypeImpl.this.opId.setSeq(cp.getSeq());
        }
      }

      private void handleOperations()
      {
        // Remote operations are not replayed on data that is being deleted.
        if (FullDataState.DELETING == KaleidoDataTypeImpl.this.state) {
          return;
        }

        List<Operation> ops = opqp.getOperations();
        boolean existDeleteOp = false;
        for (Operation op : ops) {
          if (replayWithNoLock(op, this.hCaller)) {
            this.replayedOps.add(op);
          }
          if (op instanceof DeleteOperation) {
            existDeleteOp = true;
          }
        }
        log.info(headL() + "replays {} remote operations", this.replayedOps.size());

        // The replayer is built only when a data handler exists and something was actually
        // replayed, so no empty remote-operations callback is sent.
        if (this.hCaller.hasDataHandler() && KaleidoDataTypeImpl.this.broker != null && this.replayedOps.size() > 0) {
          Replayer<? extends KaleidoDataType> replayer =
              KaleidoDataTypeImpl.this.broker.getReplayer(KaleidoDataTypeImpl.this, this.replayedOps);
          this.hCaller.add(replayer);
        }

        if (existDeleteOp) {
          this.hCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE, KaleidoDataTypeImpl.this.getClass()));
        }
      }

      /**
       * The first pack answered for a pending create or attach completes it with OK_ATTACH; a
       * detach bit on attached or detaching data clears the local buffer.
       */
      private void updateStateFirst() {
        switch (KaleidoDataTypeImpl.this.state) {
        case ATTACHING:
        case ATTACHING_OR_CREATING:
        case LOCALLY_STORED:
          KaleidoDataTypeImpl.this.updateFullState(FullDataState.ATTACHED);
          this.hCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_ATTACH,
              KaleidoDataTypeImpl.this.getClass()));
          break;
        case LOCAL_DELETING:
          KaleidoDataTypeImpl.this.state = FullDataState.DELETING;
          break;
        case ATTACHED:
        case DETACHING:
          if (opqp.hasDetachBit()) {
            KaleidoDataTypeImpl.this.localOpBuffer.clear();
          }
          break;
        default:
          break;
        }
      }

      // Stores a copy of the pack whose queue holds only an OpQueuePackOperation.
      private void storeOpQueuePackWithOpQueuePackOperation(FullDataState st, CheckPoint cp)
      {
        // The copy keeps the pack's header and replaces its queue with the single
        // OpQueuePackOperation built below.
        OpQueuePack subOpqp = new OpQueuePack(this.opqp);
        OpQueue oq = new OpQueue();
        OpQueuePackOperation opqpOp = new OpQueuePackOperation(st, this.opqp, cp);

        // Syncing with 0 leaves the clock at its current value, which is then used negated as the
        // local Lamport.
        KaleidoDataTypeImpl.this.opId.syncLamport(0);
        // Make sure this is minimum Lamport.
        opqpOp.setLocalLamport(-KaleidoDataTypeImpl.this.opId.getLamport());

        oq.append(opqpOp);
        subOpqp.setOpQueue(oq);
        log.info(headL() + "make OpQueuePackOperation:{}", opqpOp);

        if (KaleidoDataTypeImpl.this.broker != null) {
          KaleidoDataTypeImpl.this.broker.storeOpQueuePack(KaleidoDataTypeImpl.this, subOpqp, this.changeHistoryOfStorage);
        }
      }

      /**
       * At most one branch runs: a confirmed delete or detach ends in MEMORY_ONLY with the
       * matching callback; otherwise a newer epoch is adopted and the unchanged state is reported
       * again so the broker stores it.
       */
      private void updateStateLast() {
        if (FullDataState.DELETING == KaleidoDataTypeImpl.this.state && opqp.hasDeleteBit()) {
          KaleidoDataTypeImpl.this.updateFullState(FullDataState.MEMORY_ONLY);
          this.hCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE, KaleidoDataTypeImpl.this.getClass()));
        } else if (FullDataState.DETACHING == KaleidoDataTypeImpl.this.state && opqp.hasDetachBit()) {
          KaleidoDataTypeImpl.this.updateFullState(FullDataState.MEMORY_ONLY);
          this.hCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DETACH, KaleidoDataTypeImpl.this.getClass()));
        } else if (opqp.getEpoch() > KaleidoDataTypeImpl.this.getEpoch()) {
          // Epochs are logged offset by Short.MIN_VALUE, so Short.MIN_VALUE + 3 shows as 3.
          log.info(headL() + "updates epoch {} -> {}",
              (KaleidoDataTypeImpl.this.getEpoch() - Short.MIN_VALUE),
              (opqp.getEpoch() - Short.MIN_VALUE));
          KaleidoDataTypeImpl.this.setEpochWithGC(opqp.getEpoch());
          KaleidoDataTypeImpl.this.updateFullState(KaleidoDataTypeImpl.this.state);
        }
      }

      /**
       * Reads the local checkpoint under the read lock; the result is the Lamport advance minus
       * the sequence advance between the local and remote checkpoints.
       */
      private int calculateCountOfExpectedOperations(CheckPoint remoteCheckPoint) {
        int expectedCount;
        KaleidoDataTypeImpl.this.readLock.lock();
        try {
          expectedCount = (int) (remoteCheckPoint.getLamport() - KaleidoDataTypeImpl.this.checkPoint.getLamport());
          int gap = remoteCheckPoint.getSeq() - KaleidoDataTypeImpl.this.checkPoint.getSeq();
          expectedCount = expectedCount - gap;
        } finally {
          KaleidoDataTypeImpl.this.readLock.unlock();
        }
        return expectedCount;
      }
    }

    /**
     * Seq restarts at Integer.MIN_VALUE and Lamport at 0, and buffered operations made under the
     * old identity are dropped.
     */
    private void resetDatatype(Dtuid dtuid, int clientNum) {
      setDtuid(dtuid);
      KaleidoDataTypeImpl.this.opId.setClientNum(clientNum);
      KaleidoDataTypeImpl.this.opId.setLamport(0);
      KaleidoDataTypeImpl.this.opId.setSeq(Integer.MIN_VALUE);
      KaleidoDataTypeImpl.this.localOpBuffer.clear();
    }

    String getAsJson()
    {
      Gson gson = new GsonBuilder().create();
      return gson.toJson(new DatatypeJson(this));
    }

    static class DatatypeJson
    {
      String key;
      byte[] typeSepc;
      String type;
      String state;
      Object snapshot;

      DatatypeJson(KaleidoDataTypeImpl impl) {
        this.key = impl.getKey();
        this.typeSepc = impl.encodeTypeSpec();
        this.type = impl.getType().name() + FullDataTypeSpec.fromBytes(this.typeSepc).toString();
        // ATTACHED is shown as NORMAL and MEMORY_ONLY as DELETED; any other state leaves the field
        // null.
        switch (impl.getState()) {
        case ATTACHING:
        case LOCALLY_STORED:
          this.state = impl.getState().name();
          break;
        case ATTACHED:
          this.state = "NORMAL";
          break;
        case MEMORY_ONLY:
          this.state = "DELETED";
          break;
        default:
          break;
        }
        this.snapshot = impl.getAsNativeObject();
      }
    }

    abstract Runnable getSnapshotOperationHandlerRunnable(Object nativeObject);

    void writeLock()
    {
      writeLock.lock();
    }

    void writeUnlock()
    {
      writeLock.unlock();
    }

    /**
     * Out-of-range sizes are logged and ignored; valid ones become a custom property operation
     * under the key maxHisSize, so they sync like other edits.
     */
    @Override
    public void setHistorySize(int historySize)
    {
      if (historySize < Config.Kaleido.getMinHistorySize()
          || historySize > Config.Kaleido.getMaxHistorySize()) {
        log.error("History size should be between {} and {}",
            Config.Kaleido.getMinHistorySize(), Config.Kaleido.getMaxHistorySize());
        return;
      }
      execute(PropertyOperation.createForCustom("maxHisSize", "" + historySize));
    }

    public KaleidoAcl getKaleidoAcl() {
      return KaleidoAcl.toKaleidoAcl(this.prop);
    }

    public PublicPermission getPublicPermission() {
      if (this.prop.getPublicAce() != null) {
        return PublicPermission.fromCode(this.prop.getPublicAce().getCode());
      }
      return null;
    }


    /**
     * The property carries only the public ACE, so other property fields are left untouched by the
     * operation.
     */
    public void setPublicPermission(PublicPermission perm) {
      Map<Dtuid, Ace> aces = null;
      DataProperty p = new DataProperty(null, new Ace(perm), aces, null, null);
      execute(new PropertyOperation(p));
    }

    public void addPermittedUserPermission(KaleidoUser user, Permission perm) {
      Ace ace = null;
      Map<Dtuid, Ace> aces = new HashMap<Dtuid, Ace>();
      aces.put(user.getUid(), new Ace(FullPermission.fromPermission(perm)));
      DataProperty p = new DataProperty(null, ace, aces, null, null);
      execute(new PropertyOperation(p));
    }

    /**
     * Removal is expressed as an ACE with FullPermission.NONE for the user rather than as a
     * missing entry.
     */
    public void removePermittedUserPermission(KaleidoUser user) {
      Ace ace = null;
      Map<Dtuid, Ace> aces = new HashMap<Dtuid, Ace>();
      aces.put(user.getUid(), new Ace(FullPermission.NONE));
      DataProperty p = new DataProperty(null, ace, aces, null, null);
      execute(new PropertyOperation(p));
    }

    @Override
    public int hashCode()
    {
      // Combines the key's hash with the dtuid's and type's hashes, each of the latter two
      // multiplied by 31.
      return key.hashCode() + dtuid.hashCode() * 31 + type.hashCode()* 31;
    }

    /**
     * The base implementation accepts any size; subclasses may override it to enforce a limit.
     */
    boolean affordableCapacity(int byteCount) {
      return true;
    }

    void callDataHandlerForStateChanged(OnState<? extends KaleidoDataType> result) {
      HandlerCaller caller = new HandlerCaller(this.dataHandler);
      caller.add(result);
      caller.run();
    }

    /**
     * Collects data-handler and operation-handler callbacks while the lock is held and runs them
     * later as a single executor task, with data callbacks first.
     */
    class HandlerCaller<W extends KaleidoDataType>
    {
      private DataHandler<W> dataHandler;
      private OperationHandler opHandler;
      private List<Runnable> dataRunnables;
      private List<Runnable> opRunnables;

      HandlerCaller(DataHandler<W> dataHandler) {
        this(dataHandler, null);
      }

      HandlerCaller(DataHandler<W> dataHandler, OperationHandler opHandler) {
        this.dataHandler = dataHandler;
        this.opHandler = opHandler;
        this.dataRunnables = new ArrayList<Runnable>();
        this.opRunnables = new ArrayList<Runnable>();
      }

      boolean hasDataHandler() {
        return this.dataHandler != null;
      }

      boolean hasOpHandler() {
        return this.opHandler != null;
      }

      void run() {
        // With nothing collected, no task is submitted to the executor.
        if (dataRunnables.size() + opRunnables.size() == 0) {
          return;
        }

        FixedExecutorService.execute(new Runnable() {
          public void run() {
            for (Runnable runnable : dataRunnables) {
              runnable.run();
            }
            for (Runnable runnable : opRunnables) {
              runnable.run();
            }
          }
        });
      }

      /**
       * The data's result code is set only when the callback runs, just before onStateChanged, so
       * getStateCode follows the notifications the handler has received.
       */
      void add(final OnState<? extends KaleidoDataType> result) {
        if (this.dataHandler == null) {
          return;
        }

        this.dataRunnables.add(new Runnable() {
          public void run() {
            if (dataHandler != null) {
              ((KaleidoDataTypeImpl) result.getData()).resultCode = result.getCode();
              OnState state = result;
              dataHandler.onStateChanged(state);
            }
          }
        });
      }

      void add(final Replayer<? extends KaleidoDataType> replayer)
      {
        if (this.dataHandler == null) {
          return;
        }

        this.dataRunnables.add(new Runnable() {
          public void run() {
            if (dataHandler != null) {
              OnRemote result = OnRemote.create(replayer, KaleidoDataTypeImpl.this, KaleidoDataTypeImpl.this.getClass());
              dataHandler.onRemoteOperations(result);
            }
          }
        });
      }

      /**
       * Callbacks are dropped when there is no operation handler, as are null runnables.
       */
      void addOpRunnable(Runnable runnable) {
        if (this.opHandler == null) {
          return;
        }

        if (runnable != null) {
          this.opRunnables.add(runnable);
        }
      }

      /**
       * The subclass turns the value captured before the snapshot into the operation handler's
       * callback; a null callback is not queued.
       */
      void addSnapshotOp(Object nativeObject) {
        if (this.opHandler == null) {
          return;
        }

        Runnable op = getSnapshotOperationHandlerRunnable(nativeObject);
        if (op != null) {
          opRunnables.add(op);
        }
      }
    };
  }
}
