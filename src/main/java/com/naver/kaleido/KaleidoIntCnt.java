package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

/**
 * <pre>
 * Kaleido 상에서 관리되는 정수형(int) Counter 자료 구조이다.
 * <br>
 *
 * {@code KaleidoIntCnt} 인스턴스는 아래와 같이 로컬에 있는 인스턴스의 최신 상태를 외부에 노출시키실 수 있습니다.
 * <ul>
 *   <li>{@link #get()}</li>
 *   <li>{@link #getAsNativeObject()}</li>
 * </ul>
 *
 * {@code KaleidoIntCnt} 인스턴스의 로컬 상태 변경은 아래와 같은 방법으로 합니다.
 * <ul>
 *   <li>{@link #inc()}</li>
 *   <li>{@link #inc(int)}</li>
 *   <li>{@link #dec()}</li>
 *   <li>{@link #dec(int)}</li>
 *   <li>{@link #multi(int)}</li>
 *   <li>{@link #div(int)}</li>
 * </ul>
 *
 * {@code KaleidoIntCnt} 인스턴스의 원격 상태변화는 아래 인터페이스로부터 넘어오는 이벤트를 통해서 관찰하면 됩니다.
 * <ul>
 *   <li>{@link KaleidoIntCnt.OperationHandler#onValueChanged(KaleidoIntCnt, int, int)}</li>
 * </ul>
 * </pre>
 */
public final class KaleidoIntCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {
  /**
   * Remote changes arrive through this interface. setRemoteOperationHandler stores only
   * implementations of it, and the casts in the runnables below rely on that.
   */
  public interface OperationHandler extends com.naver.kaleido.OperationHandler {
    void onSnapshot(KaleidoIntCnt data, int oldValue, int newValue);

    void onValueChanged(KaleidoIntCnt data, int oldValue, int newValue);
  }

  private int value;

  /**
   * The counter starts at 0. create() overwrites it through init(), while the attach path passes
   * the instance on with 0.
   */
  KaleidoIntCnt(PrivUid.Dtuid uid, String name, int createdBy, PrivDataProperty.DataProperty dataProperty) {
    super(uid, name, PrivDataType.FullDataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), createdBy, dataProperty);
    this.value = 0;
  }

  public static KaleidoIntCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl) {
    return create(kclient, name, kacl, 0, null);
  }

  public static KaleidoIntCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, int value) {
    return create(kclient, name, kacl, value, null);
  }

  public static KaleidoIntCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, DataHandler<? extends KaleidoDataType> handler) {
    return create(kclient, name, kacl, 0, handler);
  }

  /**
   * The value is set through init() before createCommon receives the instance.
   */
  public static KaleidoIntCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, int value, DataHandler<? extends KaleidoDataType> handler) {
    KaleidoClientImpl kclientImpl = (KaleidoClientImpl) kclient;
    checkCreate(kclientImpl, name);

    KaleidoIntCnt newData = new KaleidoIntCnt(new PrivUid.Dtuid(), name, kclientImpl.getClientId().getNum(), createDataProperty(kclientImpl, kacl));
    newData.init(value);

    createCommon(kclientImpl, newData, handler);
    return newData;
  }

  public static KaleidoIntCnt attach(@Nonnull KaleidoClient kclient, @Nonnull String name) {
    return attach(kclient, name, null);
  }

  public static KaleidoIntCnt attach(@Nonnull KaleidoClient kclient, @Nonnull String name, DataHandler<? extends KaleidoDataType> handler) {
    // attach passes false as isCreateAble and uses the client's default ACL. attachOrCreate passes
    // true with the caller's ACL.
    return doAttachOrCreate(kclient, name, kclient.getDefaultAcl(), handler, false);
  }

  public static KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl) {
    return doAttachOrCreate(kclient, name, kacl, null, true);
  }

  public static KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, DataHandler<? extends KaleidoDataType> handler) {
    return doAttachOrCreate(kclient, name, kacl, handler, true);
  }

  @Override
  Runnable getSnapshotOperationHandlerRunnable(Object oldValue) {
    final OperationHandler oh = (OperationHandler) opHandler;  // for final variable
    final int oldV = (Integer) oldValue;
    // newV is read when the runnable is built, not when it runs, so later changes do not alter the
    // reported pair. oldValue must be a boxed Integer.
    final int newV = getAsNativeObjectWithNoLock();
    return new Runnable() {
      @Override
      public void run() {
        oh.onSnapshot(KaleidoIntCnt.this, oldV, newV);
      }
    };
  }

  /**
   * A handler of another counter type is ignored, and the previous handler stays in place.
   */
  @Override
  public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H opHandler) {
    // KaleidoIntCnt 타입용 operation handler에 대한 type check를 한다.
    if (opHandler instanceof OperationHandler) {
      this.opHandler = opHandler;
    }
  }

  @Override
  public Integer getAsNativeObject() {
    try {
      readLock.lock();
      // The read lock is held for the read. getAsNativeObjectWithNoLock reads the same field
      // without taking it.
      return getAsNativeObjectWithNoLock();
    } finally {
      readLock.unlock();
    }
  }

  private static KaleidoIntCnt doAttachOrCreate(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, DataHandler<? extends KaleidoDataType> handler, boolean isCreateAble) {
    KaleidoClientImpl kclientImpl = (KaleidoClientImpl) kclient;
    KaleidoIntCnt dataImpl = (KaleidoIntCnt) checkAttach(kclientImpl, name, DataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), handler, isCreateAble);
    // An instance returned by checkAttach is reused as is. Only when it returns null is a new one
    // built and passed to attachCommon.
    if (dataImpl != null) {
      return dataImpl;
    }

    dataImpl = new KaleidoIntCnt(new PrivUid.Dtuid(), name, kclientImpl.getClientId().getNum(), createDataProperty(kclientImpl, kacl));
    attachCommon(kclientImpl, dataImpl, isCreateAble, handler);
    return dataImpl;
  }

  /**
   * 현재 Kaleido {@code KaleidoIntCnt} 인스턴스의 로컬 counter 값을 얻습니다.
   */
  public int get() {
    return this.value;
  }

  /**
   * Kaleido {@code KaleidoIntCnt} 인스턴스의 로컬 counter 값을 1 증가시킵니다.
   * <br>{@link #inc(int)} 과 동일하게 1만 증가시킵니다.
   *
   * @return 증가된 값
   */
  public int inc() {
    return inc(1);
  }

  /**
   * Kaleido {@code KaleidoIntCnt} 인스턴스의 로컬 counter 값을 입력된 delta 값만큼 증가시킵니다.
   * delta 값을 음수로 입력한다면, 감소시킵니다.
   *
   * @param delta 증가시킬 값
   * @return 증가된 값
   */
  public int inc(int delta) {
    final Object result = execute(new IncOperation(delta));
    // When execute yields NO_OP instead of a result, the current local value is returned.
    // Otherwise the result is the Integer produced by incLocal.
    if (result == NO_OP) {
      return this.value;
    }
    return (Integer) result;
  }

  /**
   * Kaleido {@code KaleidoIntCnt} 인스턴스의 로컬 counter 값을 1 감소시킵니다.
   * <br>{@link #dec(int)} 과 동일하게 1만 감소시킵니다.
   *
   * @return 감소된 값
   */
  public int dec() {
    return dec(1);
  }

  /**
   * Kaleido {@code KaleidoIntCnt} 인스턴스의 로컬 counter 값을 delta 값만큼 감소시킵니다.
   * <br> 감소시킬 값(delta)는 양수로 입력합니다.
   *
   * @param delta 감소시킬 값
   * @return 감소된 값
   */
  public int dec(int delta) {
    // A decrement is an increment by the negated delta: dec(3) on 10 runs inc(-3) and returns 7.
    return inc(-delta);
  }

  /**
   * Kaleido {@code KaleidoIntCnt} 인스턴스의 로컬 counter 값을 delta 값만큼 곱합니다.
   *
   * @param delta 곱하기 할 값
   * @return 바뀐 값
   */
  public int multi(int delta) { // FIXME : overflow 체크.
    final int newValue;
    final int oldValue;
    writeLock.lock();
    try {
      // Multiplication is sent as an IncOperation of (new - old): value 6 with multi(3) gives 18,
      // so inc(12) is executed.
      newValue = this.value * delta;
      oldValue = this.value;
      return inc(newValue - oldValue);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Kaleido {@code KaleidoIntCnt} 인스턴스의 로컬 counter 값을 delta 값만큼 나눕니다.
   *
   * @param delta 나누기 할 값
   * @return 바뀐 값
   */
  public int div(int delta) {
    final int newValue;
    final int oldValue;
    writeLock.lock();
    try {
      // Integer division truncates toward zero: value 7 with div(2) gives 3, so inc(-4) runs. A
      // delta of 0 throws ArithmeticException here, before anything changes.
      newValue = this.value / delta;
      oldValue = this.value;
      return inc(newValue - oldValue);
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  void init(Object value) {
    // The argument must be a boxed Integer (create boxes its int). Any other type makes the cast
    // throw ClassCastException.
    this.value = (Integer) value;
  }

  @Override
  Integer getAsNativeObjectWithNoLock() {
    return this.value;
  }

  private int incLocal(int v) {
    this.value += v;
    return this.value;
  }

  private Object incRemote(int v) {
    // Java evaluates arguments left to right, so this.value is read before incLocal applies v.
    // Swapping the two would report the new value as the old one.
    return new RunnableDelivery().getRunnableOfIncRemote(this.value, incLocal(v));
  }

  @Override
  Integer getPrintJson() {
    return value;
  }

  @Override
  byte[] getSnapshot() {
    PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
    // setSnapshot reads back exactly one int, so this must stay a single int write.
    serializer.write(this.value);
    return serializer.finish();
  }

  @Override
  void setSnapshot(byte[] value) {
    this.value = PrivDeserializer.DeserializerBuilder.getDefault(value).readInt();
  }

  @Override
  String getSummary() {
    return "value: " + this.value;
  }

  @Override
  void doUnload() {
    // to do nothing : INTCNT does not have any references to clean.
  }

  @Override
  void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec fullDataTypeSpec) {
    // to do nothing : INTCNT does not have any typing classes.
  }

  static final class IncOperation extends PrivOperations.Operation {
    private int value;

    IncOperation(int value) {
      super(PrivOperationType.OperationType.INTCNT_INC);
      this.value = value;
    }

    /**
     * Builds an operation whose delta stays 0 until setSnapshot fills it.
     */
    IncOperation() {
      super(PrivOperationType.OperationType.INTCNT_INC);
    }

    @Override
    byte[] getSnapshot() {
      PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
      serializer.write(this.value);
      return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] value) {
      this.value = PrivDeserializer.DeserializerBuilder.getDefault(value).readInt();
    }

    @Override
    String toStringOfParams() {
      return "delta:" + this.value;
    }

    @Override
    Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataImpl) {
      KaleidoIntCnt kintCnt = (KaleidoIntCnt) dataImpl;
      // Returns the new counter value boxed as an Integer, which inc(int) casts back.
      return kintCnt.incLocal(this.value);
    }

    @Override
    Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataImpl) {
      KaleidoIntCnt kintCnt = (KaleidoIntCnt) dataImpl;
      // Returns the Runnable from RunnableDelivery, or null when delivery is off. The value
      // changes in both cases.
      return kintCnt.incRemote(this.value);
    }

    @Override
    JsonObject getAsJsonObject() {
      JsonObject jsonObj = super.getAsJsonObject();
      jsonObj.addProperty("value", this.value);
      return jsonObj;
    }
  }

  class RunnableDelivery extends BaseRunnableDelivery {
    RunnableDelivery() {
      // The handler is captured when the delivery object is built, which happens once per
      // incRemote call.
      super(KaleidoIntCnt.this.opHandler);
    }

    Runnable getRunnableOfIncRemote(final int oldValue, final int newValue) {
      // With delivery off, no Runnable is produced and no onValueChanged event fires.
      if (off()) {
        return null;
      }
      final OperationHandler oh = (OperationHandler) KaleidoIntCnt.this.opHandler;  // for final variable
      return new Runnable() {
        @Override
        public void run() {
          oh.onValueChanged(KaleidoIntCnt.this, oldValue, newValue);
        }
      };
    }
  }
}
