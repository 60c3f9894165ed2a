package com.naver.kaleido;

import javax.annotation.Nonnull;

/**
 * The variable data type in Kaleido.
 *
 * <p>For details, see {@link KaleidoDataType}.
 *
 * @param <V> The User-defined type
 */
public final class KaleidoVariable<V> extends CapacityLimitedDataType implements KaleidoDataType {
    /**
     * Not final because setTypeClasses replaces it after construction.
     */
    private Class<V> valueClass;
    private CapacityElement element;
    /**
     * Last-writer-wins stamp for the value. Only setRemote compares against it. doUnload sets it
     * to null.
     */
    private PrivTimestamp.Timestamp timestamp;

    KaleidoVariable(PrivUid.Dtuid dtuid, String key, int ownerClientNum, Class<V> valueClass,
                    PrivDataProperty.DataProperty property) {
        super(dtuid, key, PrivDataType.FullDataType.VARIABLE, new PrivDataTypeSpec.FullDataTypeSpec(valueClass),
              ownerClientNum, property);
        this.valueClass = valueClass;
        // The variable starts with a null value until init, a set or a snapshot fills it.
        this.element = new CapacityElement(this, null);
        // Starting from the oldest timestamp lets the first remote set with any later timestamp
        // replace the value.
        this.timestamp = PrivTimestamp.Timestamp.oldest;
    }

    /**
     * Creates a variable.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param acl The {@link KaleidoAcl} object for the control access on the data or operations. If there is no special setting, use {@code null}.
     * @param valueClass The class of value which is managed by the variable.
     * @param <V> The type of value which is managed by the variable.
     * @return KaleidoVariable object
     * @see #attach(KaleidoClient, String, Class)
     */
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                               KaleidoAcl acl, @Nonnull Class<V> valueClass) {
        return create(client, key, acl, valueClass, null, null);
    }

    /**
     * Create a variable with a specific initial value.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param acl The {@link KaleidoAcl} object for the control access on the data or operations. If there is no special setting, use {@code null}.
     * @param valueClass The class of value which is managed by the variable.
     * @param initValue If the variable is created, the initial value is set to the variable.
     * @param <V> The value's type which is managed by the variable.
     * @return KaleidoVariable object.
     * @see #attach(KaleidoClient, String, Class)
     */
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                                KaleidoAcl acl, @Nonnull  Class<V> valueClass,
                                                V initValue) {
        return create(client, key, acl, valueClass, initValue, null);
    }

    /**
     * Create a variable with a snapshot handler.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param acl The {@link KaleidoAcl} object for the control access on the data or operations. If there is no special setting, use {@code null}.
     * @param valueClass The class of value which is managed by the variable.
     * @param snapshotHandler If the client receives a snapshot, you can receive notifications through this handler.
     * @param <V> The value's type which is managed by the variable.
     * @return KaleidoVariable object.
     * @see #create(KaleidoClient, String, KaleidoAcl, Class)
     */
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                                KaleidoAcl acl, @Nonnull Class<V> valueClass,
                                                DataHandler<? extends KaleidoDataType> snapshotHandler) {
        return create(client, key, acl, valueClass, null, snapshotHandler);
    }

    /**
     * Create a variable with a snapshot handler and an initial value.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param acl The {@link KaleidoAcl} object for the control access on the data or operations. If there is no special setting, use {@code null}.
     * @param valueClass The class of value which is managed by the variable.
     * @param initValue If the variable is created, the initial value is set to the variable.
     * @param snapshotHandler If the client receives a snapshot, it can receive a notification through this handler.
     * @param <V> The value's type which is managed by the variable.
     * @return KaleidoVariable object.
     * @see #create(KaleidoClient, String, KaleidoAcl, Class, DataHandler)
     */
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                                KaleidoAcl acl, @Nonnull  Class<V> valueClass,
                                                V initValue,
                                                DataHandler<? extends KaleidoDataType> snapshotHandler) {
        // The client must be a KaleidoClientImpl; any other KaleidoClient implementation fails
        // this cast with ClassCastException.
        KaleidoClientImpl impl = (KaleidoClientImpl) client;
        checkCreate(impl, key);
        KaleidoVariable<V> var = new KaleidoVariable<>(new PrivUid.Dtuid(), key, impl.getClientId().getNum(),
                                                       valueClass, createDataProperty(impl, acl));
        // init runs before createCommon, so the variable already holds initValue (possibly null)
        // when createCommon receives it.
        var.init(initValue);
        createCommon(impl, var, snapshotHandler);
        return var;
    }

    /**
     * Attach a variable.
     *
     * <p>If you want to create a data when there is no data,
     * try {@link #attachOrCreate(KaleidoClient, String, KaleidoAcl, Class)} instead.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param valueClass The class of value which is managed by the variable.
     * @return KaleidoVariable object.
     * @param <V> The value's type which is managed by the variable.
     */
    public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client, @Nonnull String key,
                                                @Nonnull Class<V> valueClass)  {
        return attach(client, key, valueClass, null);
    }

    /**
     * Attach a variable with a snapshot handler.
     *
     * <p>If you want to create a data when there is no data,
     * try {@link #attachOrCreate(KaleidoClient, String, KaleidoAcl, Class)} instead.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param valueClass The class of value which is managed by the variable.
     * @param snapshotHandler If the client receives a snapshot, it can receive a notification through this handler.
     * @return KaleidoVariable object.
     * @param <V> The value's type which is managed by the variable.
     * @see #attach(KaleidoClient, String, Class)
     */
    public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client, @Nonnull String key,
                                                @Nonnull Class<V> valueClass,
                                                DataHandler<? extends KaleidoDataType> snapshotHandler) {
        // Plain attach never creates, so the client's default ACL only goes into the property of
        // the local object built below.
        return doAttachOrCreate(client, key, client.getDefaultAcl(), valueClass, snapshotHandler, false);
    }

    /**
     * Attaches a variable, or creates it if it cannot be attached.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param acl The {@link KaleidoAcl} object for the control access on the data or operations. If there is no special setting, use {@code null}.
     * @param valueClass The class of value which is managed by the variable.
     * @return KaleidoVariable object.
     * @param <V> The value's type which is managed by the variable.
     * @see #attach(KaleidoClient, String, Class)
     * @see #create(KaleidoClient, String, KaleidoAcl, Class)
     */
    public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, KaleidoAcl acl,
                                                        @Nonnull Class<V> valueClass)  {
        return doAttachOrCreate(client, key, acl, valueClass, null,true);
    }

    /**
     * Attaches a variable, or creates it if it cannot be attached.
     *
     * <p>If the handler is not {@code null}, it can receive the snapshot event.
     *
     * @param client The client.
     * @param key The key of a variable.
     * @param acl The {@link KaleidoAcl} object for the control access on the data or operations. If there is no special setting, use {@code null}.
     * @param valueClass The class of value which is managed by the variable.
     * @param snapshotHandler If the client receives a snapshot, it can receive a notification through this handler.
     * @return KaleidoVariable object.
     * @param <V> The value's type which is managed by the variable.
     * @see #attach(KaleidoClient, String, Class, DataHandler)
     * @see #create(KaleidoClient, String, KaleidoAcl, Class, DataHandler)
     * @see #attachOrCreate(KaleidoClient, String, KaleidoAcl, Class)
     */
    public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, KaleidoAcl acl,
                                                        @Nonnull Class<V> valueClass,
                                                        DataHandler<? extends KaleidoDataType> snapshotHandler)  {
        return doAttachOrCreate(client, key, acl, valueClass, snapshotHandler,true);
    }


    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldValue) {
        final OperationHandler handler = (OperationHandler) opHandler;
        // The new value is captured now, without taking readLock, so the handler receives this
        // value even if the variable changes before run() is called.
        final V newV = getAsNativeObjectWithNoLock();

        return new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                handler.onSnapshot(KaleidoVariable.this, oldValue, newV);
            }
        };
    }

    /**
     * Registers an {@link OperationHandler} to receive remote operations.
     *
     * @param opHandler If it is a {@link KaleidoVariable.OperationHandler}, the registered handler can receive
     *                  remote operation events; otherwise, it is ignored.
     * @param <H> Type of the operation handler.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H opHandler) {
        // Handlers of any other type are ignored silently, and the previously registered handler
        // stays in place.
        if (opHandler instanceof OperationHandler)
            this.opHandler = opHandler;
    }

    @Override
    public V getAsNativeObject() {
        try {
            readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    V getAsNativeObjectWithNoLock() {
        // The stored form is converted back to V, the same way get() and getPrintJson() read it.
        return GenericUtil.forReturn(element.get(), valueClass);
    }

    @SuppressWarnings("unchecked")
    private static <V> KaleidoVariable<V> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key,
                                                           KaleidoAcl acl, @Nonnull  Class<V> valueClass,
                                                           DataHandler<? extends KaleidoDataType> snapshotHandler,
                                                           boolean isOrCreate) {
        KaleidoClientImpl impl = (KaleidoClientImpl) client;
        PrivDataTypeSpec.FullDataTypeSpec typeSpec = new PrivDataTypeSpec.FullDataTypeSpec(valueClass);
        // A non-null result from checkAttach is returned as is, and no new object is built.
        KaleidoVariable<V> var = (KaleidoVariable<V>) checkAttach(impl, key, DataType.VARIABLE, typeSpec,
                                                                  snapshotHandler, isOrCreate);
        if (var != null)
            return var;

        var = new KaleidoVariable<>(new PrivUid.Dtuid(), key, impl.getClientId().getNum(), valueClass,
                                    createDataProperty(impl, acl));
        attachCommon(impl, var, isOrCreate, snapshotHandler);
        return var;
    }

    @Override
    void init(Object item) {
        // Values pass through forStore here and in SetOperation, while setSnapshot stores the
        // decoded value directly.
        element.set(GenericUtil.forStore(item));
    }

    @Override
    void doUnload() {
        element.remove();
        this.timestamp = null;
    }

    @Override
    Object getPrintJson() {
        return GenericUtil.forPrint(element.get(), valueClass);
    }

    /**
     * Applies a remote set by last-writer-wins. Only a strictly newer timestamp replaces the
     * value; an equal or older one leaves value and timestamp unchanged and returns NO_OP.
     */
    private Object setRemote(Object item, PrivTimestamp.Timestamp timestamp) {
        if (this.timestamp.compareTo(timestamp) < 0) {
            // The delivery is built before the change, so it uses the handler registered at this
            // moment.
            RunnableDelivery delivery = new RunnableDelivery();
            Object prev = element.get();
            element.set(item);
            this.timestamp = timestamp;
            // This returns null instead of a runnable when the delivery is off.
            return delivery.getRunnableOfSetRemote(prev, item);
        } else
            return NO_OP;
    }

    @Override
    byte[] getSnapshot() {
        // Layout: value first, then timestamp. setSnapshot reads the fields in the same order, so
        // both methods must change together.
        PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();

        // 1. variable
        GenericUtil.encode(s, element.get());

        // 2. timestamp
        s.write(timestamp);

        return s.finish();
    }

    @Override
    void setSnapshot(byte[] data) {
        // Capacity accounting is reset before the snapshot value is loaded, so earlier usage is
        // not counted.
        resetCapacity();

        PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(data);

        // 1. variable
        element.set(GenericUtil.decode(d));

        // 2. timestamp
        this.timestamp = d.readTimestamp();
    }

    @Override
    String getInternalState() {
        // Example output: "k [ts]<java.lang.String> abc".
        return getKey() + " [" + timestamp + "]" + "<" + valueClass.getName() + "> " + element.get();
    }

    @Override
    @SuppressWarnings("unchecked")
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        this.valueClass = (Class<V>) typeSpec.getValueClass();
    }

    /**
     * Sets a new value.
     *
     * @param newV The new value.
     * @return the previous value if there was one; otherwise, null(if the previous value was null or if the variable was overflowed).
     */
    @SuppressWarnings("unchecked")
    public V set(V newV) {
        // The argument is converted with forStore when the SetOperation is built, before execute
        // sees it.
        Object ret = execute(new SetOperation(newV));
        return ret != NO_OP ? (V) ret : null;
    }

    /**
     * Applies a local set. Unlike setRemote, it takes the given timestamp without comparing it to
     * the current one.
     */
    private Object setLocal(Object newV, PrivTimestamp.Timestamp timestamp) {
        Object prev = GenericUtil.forReturn(element.get(), valueClass);
        // The overflow check runs before any change. On overflow, value and timestamp stay as they
        // were and NO_OP is returned.
        if (overflowWhenReplaceElement(prev, newV))
            return NO_OP;

        element.set(newV);
        this.timestamp = timestamp;

        return prev;
    }

    /**
     * Gets the variable's value.
     *
     * @return the variable's value.
     */
    public V get() {
        // Unlike getAsNativeObject, this reads without taking readLock.
        return GenericUtil.forReturn(element.get(), valueClass);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;

        if (other == this)
            return true;

        if (!(other instanceof KaleidoVariable))
            return false;

        KaleidoVariable<?> o = (KaleidoVariable<?>)other;
        // Only the stored values are compared, not key or type. Two variables that both hold null
        // are equal.
        if (element.get() == null && o.element.get() == null)
            return true;

        if (element.get() == null || !element.get().equals(o.element.get()))
            return false;

        return true;
    }

    @Override
    String getSummary() {
        return "-";
    }


    /**
     * Receives the remote operations applied to a {@link KaleidoVariable}.
     */
    public interface OperationHandler<V>
            extends com.naver.kaleido.OperationHandler {

        /**
         * The method is called when a remote client applies the set operation.
         *
         * @param variable The data(KaleidoVariable object).
         * @param prevValue The value before applying the operation.
         * @param newValue The value after applying the operation.
         */
        void onSet(KaleidoVariable<V> variable, V prevValue, V newValue);

        /**
         * When a snapshot is applied, this method is called.
         *
         * @param variable The data(KaleidoVariable object).
         * @param prevValue The value before applying the snapshot.
         * @param newValue The value after applying the snapshot.
         */
        void onSnapshot(KaleidoVariable<V> variable, V prevValue, V newValue);

    }

    /**
     * Carries a value in forStore form plus the operation timestamp. Its snapshot layout matches
     * the variable's: value, then timestamp.
     */
    static final class SetOperation extends PrivOperations.Operation {
        private Object newV;

        SetOperation(Object newV) {
            super(PrivOperationType.OperationType.VARIABLE_SET);
            this.newV = GenericUtil.forStore(newV);
        }

        /**
         * Leaves newV null until setSnapshot fills it from serialized bytes.
         */
        SetOperation() {
            super(PrivOperationType.OperationType.VARIABLE_SET);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();

            // 1. variable
            GenericUtil.encode(s, newV);

            // 2. timestamp
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] data) {
            PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(data);

            // 1. variable
            newV = GenericUtil.decode(d);

            // 2. timestamp
            this.ts = d.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            // Example: "[ts] abc(String)", or "[ts] null(null)" for a null value.
            return new StringBuilder()
                    .append("[").append(ts).append("] ")
                    .append(newV).append("(").append(this.newV == null ? "null" : this.newV.getClass().getSimpleName()).append(")")
                    .toString();
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl data) {
            // Local execution is subject to the capacity check in setLocal; remote execution goes
            // through the timestamp check in setRemote.
            return ((KaleidoVariable<?>) data).setLocal(newV, ts);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl data) {
            return ((KaleidoVariable<?>) data).setRemote(newV, ts);
        }
    }

    /**
     * Holds the handler that was registered when the delivery was constructed.
     */
    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            super(KaleidoVariable.this.opHandler);
        }

        Runnable getRunnableOfSetRemote(Object prev, Object val) {
            // When off, null is returned and no notification is made.
            if (off())
                return null;

            @SuppressWarnings("unchecked")
            final OperationHandler<V> handler = (OperationHandler<V>) KaleidoVariable.this.opHandler;
            // Both values are converted here, outside run(), so the handler receives V-typed
            // values fixed at the time of the change.
            final V prevV = GenericUtil.forReturn(prev, KaleidoVariable.this.valueClass);
            final V newV = GenericUtil.forReturn(val, KaleidoVariable.this.valueClass);

            return new Runnable() {
                @Override
                public void run() {
                    handler.onSet(KaleidoVariable.this, prevV, newV);
                }
            };
        }
    }
}
