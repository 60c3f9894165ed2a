package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

/**
 * <pre>
 * Kaleido 상에서 관리되는 실수(double) Counter 자료 구조이다.
 * <br>
 *
 * {@code KaleidoRealCnt} 인스턴스는 아래와 같이 로컬에 있는 인스턴스의 최신 상태를 외부에 노출시키실 수 있습니다.
 * <ul>
 *   <li>{@link #get()}</li>
 *   <li>{@link #getAsNativeObject()}</li>
 * </ul>
 *
 * {@code KaleidoRealCnt} 인스턴스의 로컬 상태 변경은 아래와 같은 방법으로 합니다.
 * <ul>
 *   <li>{@link #inc()}</li>
 *   <li>{@link #inc(double)}</li>
 *   <li>{@link #dec()}</li>
 *   <li>{@link #dec(double)}</li>
 *   <li>{@link #multi(double)}</li>
 *   <li>{@link #div(double)}</li>
 * </ul>
 *
 * {@code KaleidoRealCnt} 인스턴스의 원격 상태변화는 아래 인터페이스로부터 넘어오는 이벤트를 통해서 관찰하면 됩니다.
 * <ul>
 *   <li>{@link KaleidoRealCnt.OperationHandler#onValueChanged(KaleidoRealCnt, double, double)}</li>
 * </ul>
 * </pre>
 */
public final class KaleidoRealCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {
  private double value;

  /**
   * The counter starts at 0.0. create() sets the value through init(), but the attach path does
   * not.
   */
  KaleidoRealCnt(PrivUid.Dtuid uid, String name, int createdBy, PrivDataProperty.DataProperty dataProperty) {
    super(uid, name, PrivDataType.FullDataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(), createdBy, dataProperty);
    this.value = 0;
  }

  public static KaleidoRealCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl) {
    // The int literal 0 widens to 0.0 for the double parameter and is then boxed as a Double, so
    // the cast in init succeeds.
    return create(kclient, name, kacl, 0, null);
  }

  public static KaleidoRealCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, double value) {
    return create(kclient, name, kacl, value, null);
  }

  public static KaleidoRealCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, DataHandler<? extends KaleidoDataType> handler) {
    return create(kclient, name, kacl, 0, handler);
  }

  public static KaleidoRealCnt create(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, double value, DataHandler<? extends KaleidoDataType> handler) {
    KaleidoClientImpl kclientImpl = (KaleidoClientImpl) kclient;
    checkCreate(kclientImpl, name);

    KaleidoRealCnt newData = new KaleidoRealCnt(new PrivUid.Dtuid(), name, kclientImpl.getClientId().getNum(), createDataProperty(kclientImpl, kacl));
    newData.init(value);

    createCommon(kclientImpl, newData, handler);
    return newData;
  }

  public static KaleidoRealCnt attach(@Nonnull KaleidoClient kclient, @Nonnull String name) {
    return attach(kclient, name, null);
  }

  public static KaleidoRealCnt attach(@Nonnull KaleidoClient kclient, @Nonnull String name, DataHandler<? extends KaleidoDataType> handler) {
    // attach passes false as isCreateAble with the client's default ACL. attachOrCreate passes
    // true with the caller's ACL.
    return doAttachOrCreate(kclient, name, kclient.getDefaultAcl(), handler, false);
  }

  public static KaleidoRealCnt attachOrCreate(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl) {
    return doAttachOrCreate(kclient, name, kacl, null, true);
  }

  public static KaleidoRealCnt attachOrCreate(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, DataHandler<? extends KaleidoDataType> handler) {
    return doAttachOrCreate(kclient, name, kacl, handler, true);
  }

  @Override
  Runnable getSnapshotOperationHandlerRunnable(Object oldValue) {
    final OperationHandler oh = (OperationHandler) opHandler;  // for final variable
    final double oldV = (Double) oldValue;
    // newV is taken when the runnable is built, not when it runs. oldValue must be a boxed Double.
    final double newV = getAsNativeObjectWithNoLock();
    return new Runnable() {
      @Override
      public void run() {
        oh.onSnapshot(KaleidoRealCnt.this, oldV, newV);
      }
    };
  }

  /**
   * A handler of another counter type is ignored, and the earlier handler is kept.
   */
  @Override
  public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H opHandler) {
    // KaleidoRealCnt 타입용 operation handler에 대한 type check를 한다.
    if (opHandler instanceof OperationHandler) {
      this.opHandler = opHandler;
    }
  }

  @Override
  public Double getAsNativeObject() {
    try {
      readLock.lock();
      // The read lock is held for this read only.
      return getAsNativeObjectWithNoLock();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public Double getAsNativeObjectWithNoLock() {
    return this.value;
  }

  private static KaleidoRealCnt doAttachOrCreate(@Nonnull KaleidoClient kclient, @Nonnull String name, KaleidoAcl kacl, DataHandler<? extends KaleidoDataType> handler, boolean isCreateAble) {
    KaleidoClientImpl kclientImpl = (KaleidoClientImpl) kclient;
    KaleidoRealCnt dataImpl = (KaleidoRealCnt) checkAttach(kclientImpl, name, DataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(), handler, isCreateAble);
    // An instance found by checkAttach is returned as is. A new one is built only when it returns
    // null.
    if (dataImpl != null) {
      return dataImpl;
    }

    dataImpl = new KaleidoRealCnt(new PrivUid.Dtuid(), name, kclientImpl.getClientId().getNum(), createDataProperty(kclientImpl, kacl));
    attachCommon(kclientImpl, dataImpl, isCreateAble, handler);
    return dataImpl;
  }

  @Override
  byte[] getSnapshot() {
    PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
    // setSnapshot reads exactly one double back, so this must stay a single double write.
    serializer.write(this.value);
    return serializer.finish();
  }

  @Override
  void setSnapshot(byte[] value) {
    this.value = PrivDeserializer.DeserializerBuilder.getDefault(value).readDouble();
  }

  @Override
  void init(Object value) {
    // The argument must be a Double. A boxed Integer would throw ClassCastException, which is why
    // create widens int arguments first.
    this.value = (Double) value;
  }

  @Override
  String getSummary() {
    return "value: " + this.value;
  }

  @Override
  void doUnload() {
    // to do nothing : REALCNT does not have any references to clean.
  }

  @Override
  void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec fullDataTypeSpec) {
    // to do nothing : REALCNT does not have any typing classes.
  }

  static final class IncOperation extends PrivOperations.Operation {
    private double value;

    IncOperation(double value) {
      super(PrivOperationType.OperationType.REALCNT_INC);
      this.value = value;
    }

    /**
     * The delta stays 0.0 until setSnapshot fills it.
     */
    public IncOperation() {
      super(PrivOperationType.OperationType.REALCNT_INC);
    }

    @Override
    byte[] getSnapshot() {
      PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
      serializer.write(this.value);
      return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] value) {
      this.value = PrivDeserializer.DeserializerBuilder.getDefault(value).readDouble();
    }

    @Override
    String toStringOfParams() {
      return "delta:" + this.value;
    }

    @Override
    Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataImpl) {
      KaleidoRealCnt kdouCnt = (KaleidoRealCnt) dataImpl;
      // Returns the new value boxed as a Double, which inc(double) casts back.
      return kdouCnt.incLocal(this.value);
    }

    @Override
    Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataImpl) {
      KaleidoRealCnt kdouCnt = (KaleidoRealCnt) dataImpl;
      // Returns a Runnable, or null when delivery is off. The value changes in both cases.
      return kdouCnt.incRemote(this.value);
    }

    @Override
    JsonObject getAsJsonObject() {
      JsonObject jsonObj = super.getAsJsonObject();
      jsonObj.addProperty("value", this.value);
      return jsonObj;
    }
  }

  public interface OperationHandler extends com.naver.kaleido.OperationHandler {
    void onSnapshot(KaleidoRealCnt data, double oldValue, double newValue);

    void onValueChanged(KaleidoRealCnt data, double oldValue, double newValue);
  }

  class RunnableDelivery extends BaseRunnableDelivery {
    RunnableDelivery() {
      super(KaleidoRealCnt.this.opHandler);
    }

    Runnable getRunnableOfIncRemote(final double oldValue, final double newValue) {
      // With delivery off, no Runnable is produced and no onValueChanged event fires.
      if (off()) {
        return null;
      }
      final OperationHandler oh = (OperationHandler) KaleidoRealCnt.this.opHandler;  // for final variable
      return new Runnable() {
        @Override
        public void run() {
          oh.onValueChanged(KaleidoRealCnt.this, oldValue, newValue);
        }
      };
    }
  }

  /**
   * 현재 Kaleido {@code KaleidoRealCnt} 인스턴스의 로컬 counter 값을 얻습니다.
   */
  public double get() {
    return this.value;
  }

  /**
   * <pre>
   * Kaleido {@code KaleidoRealCnt} 인스턴스의 로컬 counter 값을 1 증가시킵니다.
   * <br> {@link #inc(double)} 과 동일하게 1만 증가시킵니다.
   * </pre>
   *
   * @return 증가시킨 값
   */
  public double inc() {   // by 1
    return inc(1.0);
  }

  /**
   * <pre>
   * Kaleido {@code KaleidoRealCnt} 인스턴스의 로컬 counter 값을 delta 값만큼 증가시킵니다.
   * <br> 증가시킬 값(delta)는 양수로 입력합니다. delta 값을 음수로 입력한다면, 감소시킵니다.
   * </pre>
   *
   * @param delta 증가시킬 값
   * @return 증가 시킨 값
   */
  public double inc(double delta) {
    final Object result = execute(new IncOperation(delta));
    // When execute yields NO_OP, the current local value is returned instead of a result.
    if (result == NO_OP) {
      return this.value;
    }
    return (double) result;
  }

  /**
   * <pre>
   * Kaleido {@code KaleidoRealCnt} 인스턴스의 로컬 counter 값을 1 감소시킵니다.
   * <br> {@link #dec(double)} 과 동일하게 1만 감소시킵니다.
   * </pre>
   *
   * @return 감소시킨 값
   */
  public double dec() {
    // Calls inc(-1.0) directly, which has the same effect as dec(1.0).
    return inc(-1.0);
  }

  /**
   * <pre>
   * Kaleido {@code KaleidoRealCnt} 인스턴스의 로컬 counter 값을 delta 값만큼 감소시킵니다.
   * <br> 감소시킬 값(delta)는 양수로 입력합니다.
   * </pre>
   *
   * @param delta 감소시킬 값
   * @return 감소 시킨 값
   */
  public double dec(double delta) {
    return inc(-delta);
  }

  /**
   * Kaleido {@code KaleidoRealCnt} 인스턴스의 로컬 counter 값을 delta 값만큼 곱합니다.
   *
   * @param delta 곱하기 할 값
   * @return 바뀐 값
   */
  public double multi(double delta) {
    final double newValue;
    final double oldValue;
    writeLock.lock();
    try {
      // Multiplication is sent as an increment: value 2.5 with multi(4) gives 10.0, so inc(7.5)
      // runs. With doubles, old + (new - old) can differ from new in the last bits.
      newValue = this.value * delta;
      oldValue = this.value;
      return inc(newValue - oldValue);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Kaleido {@code KaleidoRealCnt} 인스턴스의 로컬 counter 값을 delta 값만큼 나눕니다.
   *
   * @param delta 나누기 할 값
   * @return 바뀐 값
   */
  public double div(double delta) {
    final double newValue;
    final double oldValue;
    writeLock.lock();
    try {
      // Division is sent as an increment: value 9.0 with div(2) gives 4.5, so inc(-4.5) runs.
      // Dividing by 0.0 does not throw; 5.0 / 0.0 is Infinity, and that difference is passed to
      // inc.
      newValue = this.value / delta;
      oldValue = this.value;
      return inc(newValue - oldValue);
    } finally {
      writeLock.unlock();
    }
  }


  private double incLocal(double value) {
    this.value += value;
    return this.value;
  }

  Object incRemote(double value) {
    // Arguments are evaluated left to right, so the old value is read before incLocal adds the
    // delta.
    return new RunnableDelivery().getRunnableOfIncRemote(this.value, incLocal(value));
  }

  @Override
  Double getPrintJson() {
    return value;
  }
}
