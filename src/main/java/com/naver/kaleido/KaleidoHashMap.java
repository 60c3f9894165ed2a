package com.naver.kaleido;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * KaleidoHashMap is a distributed concurrent hash map.
 * It can be used like ordinary java.util.Map.
 */
public final class KaleidoHashMap <K, V> extends CapacityLimitedDataType implements KaleidoDataType, Map<K, V> {
    private Class<K> keyClass;
    private Class<V> valueClass;
    private CapacityValueMap valueMap;
    private HashMap<Object, Timestamp> tsMap;

    /**
     * Views are created lazily. Two threads may each create one, but both read the same backing
     * map, so either result works.
     */
    private transient volatile Set<Map.Entry<K, V>> entrySet = null;
    private transient volatile Set<K> keySet = null;
    private transient volatile Collection<V> values = null;

    KaleidoHashMap(Dtuid dtuid, String name, int clientNum, Class<K> keyClass, Class<V> valueClass, DataProperty dp) {
        super(dtuid, name, FullDataType.HASHMAP, new FullDataTypeSpec(keyClass, valueClass), clientNum, dp);
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        valueMap = new CapacityValueMap(this);
        tsMap = new HashMap<>();
        entrySet = null;
        keySet = null;
        values = null;
    }

    /**
     * Returns the number of key-value mappings in this map.
     *
     * @return the number of key-value mappings in this map
     */
    @Override
    public int size() {
        // Counts live mappings only; tombstones in tsMap are not included.
        return valueMap.map.size();
    }

    /**
     * Creates the distributed data.
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param acl  Access control list.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param <K>  the type of keys maintained by this map
     * @param <V>  the type of mapped values
     * @return the created distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client, @Nonnull String name, KaleidoAcl acl,
                                                      @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return create(client, name, acl, keyClass, valueClass, null, null);
    }

    /**
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param acl  Access control list.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param dataHandler  the handler to get notified of data created.
     * @param <K>  the type of keys maintained by this map
     * @param <V>  the type of mapped values
     * @return the created distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> create(
            @Nonnull KaleidoClient client, @Nonnull String name, KaleidoAcl acl,
            @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass, DataHandler<? extends KaleidoDataType> dataHandler) {
        return create(client, name, acl, keyClass, valueClass, null, dataHandler);
    }

    /**
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param acl  Access control list.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param initValue  initial value of map.
     * @param <K>  the type of keys maintained by this map
     * @param <V>  the type of mapped values
     * @return the created distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client, @Nonnull String name, KaleidoAcl acl,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
                                                     Map<K, V> initValue) {
        return create(client, name, acl, keyClass, valueClass, initValue, null);
    }

    /**
     * Creates the distributed data.
     * You can register DataHandler to get notified
     * for created object. Input initValue will be used when create.
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param acl  Access control list.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param initValue  initial value of map.
     * @param dataHandler  the handler to get notified of data created.
     * @param <K>  the type of keys maintained by this map
     * @param <V>  the type of mapped values
     * @return the created distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> create(
            @Nonnull KaleidoClient client, @Nonnull String name, KaleidoAcl acl, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
            Map<K, V> initValue, DataHandler<? extends KaleidoDataType> dataHandler) {
        KaleidoClientImpl kcImpl = (KaleidoClientImpl) client;
        checkCreate(kcImpl, name);
        KaleidoHashMap<K, V> dataObj = new KaleidoHashMap<K, V>(new Dtuid(), name, kcImpl.getClientId().getNum(),
                keyClass, valueClass, createDataProperty(kcImpl, acl));
        // The initial value is loaded before createCommon, so it is already in place when the
        // object is registered and the handler is notified.
        dataObj.init(initValue);
        createCommon(kcImpl, dataObj, dataHandler);
        return dataObj;
    }

    /**
     * Attach to the distributed data.
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param <K> this map's key type
     * @param <V> this map's value type
     * @return the attached distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> attach(@Nonnull KaleidoClient client, @Nonnull String name,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return attach(client, name, keyClass, valueClass, null);
    }

    /**
     * Attach to the distributed data.
     * You can register DataHandler to get notified for attached object.
     * The default ACL of the client is used.
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param dataHandler  the handler to get notified of data attached.
     * @param <K> this map's key type
     * @param <V> this map's value type
     * @return the attached distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> attach(
            @Nonnull KaleidoClient client, @Nonnull String name, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> dataHandler) {
        KaleidoAcl acl = client.getDefaultAcl();
        return doAttachOrCreate(client, name, acl, keyClass, valueClass, dataHandler, false);
    }

    /**
     * Attach to the distributed data if exists or Create the distributed data if not exists.
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param acl  Access control list.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param <K> this map's key type
     * @param <V> this map's value type
     * @return the attached or created distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> attachOrCreate(
            @Nonnull KaleidoClient client, @Nonnull String name, KaleidoAcl acl,
            @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return doAttachOrCreate(client, name, acl, keyClass, valueClass, null, true);
    }

    /**
     * Attach to the distributed data if exists or Create the distributed data if not exists.
     * You can register DataHandler to get notified for created or attached object.
     * @param client  the kaleido client object.
     * @param name  the name of distributed data.
     * @param acl  Access control list.
     * @param keyClass  key class.
     * @param valueClass  value class.
     * @param dataHandler  the handler to get notified of data attached.
     * @param <K> this map's key type
     * @param <V> this map's value type
     * @return the attached or created distributed data.
     */
    public static <K, V> KaleidoHashMap<K, V> attachOrCreate(
            @Nonnull KaleidoClient client, @Nonnull String name, KaleidoAcl acl,
            @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass, DataHandler<? extends KaleidoDataType> dataHandler) {
        return doAttachOrCreate(client, name, acl, keyClass, valueClass, dataHandler, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        OperationHandler<K, V> oh = (OperationHandler<K, V>) opHandler;
        HashMap<K, V> oldMap = (HashMap<K, V>) oldSnapshot;
        // The new state is copied when the Runnable is built, not when it runs, so the handler
        // sees the map as it was right after the snapshot.
        HashMap<K, V> newMap = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                oh.onSnapshot(KaleidoHashMap.this, oldMap, newMap);
            }
        };
    }

    /**
     * You can register an OperationHandler to get notified of update operations from other clients.
     * Only a KaleidoHashMap.OperationHandler is accepted.
     * Only a single OperationHandler can be active per a KaleidoHashMap instance.
     * @param operationHandler the handler for this distributed data
     * @param <H> the type of OperationHandler
     */
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H operationHandler) {
        // Handlers of any other type are ignored and the previous handler stays in place.
        if (operationHandler instanceof KaleidoHashMap.OperationHandler) {
            opHandler = operationHandler;
        }
    }

    /**
     * Returns NO_OP when the put loses to the local timestamp. When a batch collector rd is given,
     * it returns true and records the change in rd. Otherwise it returns the handler Runnable,
     * which is null when delivery is off.
     */
    private Object putRemote(Object key, Object value, Timestamp op_ts, KaleidoHashMap<K, V>.RunnableDelivery rd) {
        RunnableDelivery rdl = new RunnableDelivery();
        Object oldValue = valueMap.map.get(key);
        Timestamp old_ts = tsMap.get(key);
        // A stored value with no timestamp means valueMap and tsMap are out of step. This is only
        // logged: with old_ts null the put below still applies.
        if (oldValue != null && old_ts == null) {
            log.error(headL() + "[FATAL] KaleidoHashMap \"{}\" state is corrupt due to no local timestamp in putRemote: "
                + " key-{} ts-{}", getKey(), key, op_ts);
        }
        // Last-writer-wins: a remote put applies only when this replica has no timestamp for the
        // key or its timestamp is strictly older. An equal or newer timestamp, including a
        // tombstone left by a later remove, makes the put a no-op.
        if (old_ts == null || old_ts.compareTo(op_ts) < 0) {
            valueMap.put(key, value);
            tsMap.put(key, op_ts);
            if (rd != null) {
                // when rd given, do not get the runnable until its caller sees any changed
                rd.mputRemote(key, oldValue, value);
                return true;
            }
            return rdl.getRunnableOfPutRemote(key, oldValue, value);
        } else {
            return NO_OP;
        }
    }

    private static <K, V> KaleidoHashMap<K, V> doAttachOrCreate(
            @Nonnull KaleidoClient client, @Nonnull String name, KaleidoAcl acl,
            @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass, DataHandler<? extends KaleidoDataType> handler,
            boolean needCreate) {
        KaleidoClientImpl kcImpl = (KaleidoClientImpl) client;
        FullDataTypeSpec spec = new FullDataTypeSpec(keyClass, valueClass);
        @SuppressWarnings("unchecked")
        KaleidoHashMap<K, V> dataObj = (KaleidoHashMap<K, V>) checkAttach(
            kcImpl, name, DataType.HASHMAP, spec, handler, needCreate);
        if (dataObj != null) {
            return dataObj;
        }
        dataObj = new KaleidoHashMap<K, V>(new Dtuid(), name, kcImpl.getClientId().getNum(),
                keyClass, valueClass, createDataProperty(kcImpl, acl));
        attachCommon(kcImpl, dataObj, needCreate, handler);
        return dataObj;
    }

    /**
     * Returns true if this map contains no key-value mappings.
     *
     * @return true if this map contains no key-value mappings
     */
    @Override
    public boolean isEmpty() {
        return valueMap.map.isEmpty();
    }

    /**
     * Returns true if this map contains a mapping for the specified
     * key.
     *
     * @param key key whose presence in this map is to be tested
     * @return true if this map contains a mapping for the specified
     *         key.
     */
    @Override
    public boolean containsKey(Object key) {
        // The lookup key is converted the same way stored keys were, or a match would be missed.
        return valueMap.map.containsKey(GenericUtil.forStore(key));
    }

    /**
     * Returns true if this map contains a or more mappings
     * to the specified value.
     *
     * @param value value whose presence in this map is to be tested
     * @return true if this map contains a mapping for the specified
     *         value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean containsValue(Object value) {
        return valueMap.map.containsValue(GenericUtil.forStore(value));
    }

    /**
     * Returns the value to which the specified key is mapped,
     * or null if this map contains no mapping for the key.
     *
     * @param key the key whose associated value is to be returned
     * @return the value to which the specified key is mapped, or
     *         null if this map contains no mapping for the key
     */
    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        return GenericUtil.forReturn(valueMap.map.get(GenericUtil.forStore(key)), valueClass);
    }

    private Object putLocal(Object key, Object value, Timestamp op_ts) {
        // The capacity check runs before any mutation. An overflowing put leaves both value and
        // timestamp untouched and returns NO_OP, after the overflow handler has been invoked.
        if (valueMap.overflowWhenPut(key, value)) {
            return NO_OP;
        }
        Object oldValue = valueMap.put(key, value);
        tsMap.put(key, op_ts);
        return GenericUtil.forReturn(oldValue, valueClass);
    }

    /**
     * Associates the specified value with the specified key in this map.
     * If the map previously contained a mapping for the key, the old
     * value is replaced.
     *
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the previous value associated with key, or
     *         null if there was no mapping for key
     * @throws NullPointerException if the specified key or value is null
     */
    @Override
    @SuppressWarnings("unchecked")
    public V put(@Nonnull K key, @Nonnull V value) {
        // Nulls are rejected up front because the store cannot hold them, and a null value means a
        // tombstone in snapshots.
        if (key == null || value == null) {
            throw new NullPointerException();
        }
        Object returned = execute(new PutOperation(key, value));
        return (returned != NO_OP) ? (V) returned : null;
    }

    /**
     * One collector is shared by all entries, so the handler gets a single onPutAll with only the
     * entries that won. If none won, the whole operation is NO_OP.
     */
    private Object mPutRemote(List<Entry<Object, Object>> entries, Timestamp op_ts) {
        RunnableDelivery rd = new RunnableDelivery();
        boolean changed = false;
        for (Entry<Object, Object> e: entries) {
            Object key = e.getKey();
            Object value = e.getValue();
            Object returned = putRemote(key, value, op_ts, rd);
            if (returned != NO_OP) {
                changed = true;
            }
        }
        if (!changed) {
            return NO_OP;
        }
        return rd.getRunnableOfMPutRemote();
    }

    private Object mPutLocal(List<Entry<Object, Object>> entries, Timestamp op_ts) {
        // All-or-nothing: on overflow no entry is written and no timestamp changes. Otherwise
        // every entry is applied and the count of entries is returned.
        if (valueMap.overflowWhenMPut(entries)) {
            return NO_OP;
        }
        for (Entry<Object, Object> e: entries) {
            valueMap.put(e.getKey(), e.getValue());
            tsMap.put(e.getKey(), op_ts);
        }
        return entries.size();
    }

    /**
     * Removes the mapping for a key from this map if it is present.
     *
     * @param key key whose mapping is to be removed from the map
     * @return the previous value associated with key, or
     *         null if there was no mapping for key
     * @throws NullPointerException if the specified key is null
     */
    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        Object returned = execute(new RemoveOperation(key));
        // A remove that changed nothing is reported as null, as for an absent key in
        // java.util.Map.
        return (returned != NO_OP) ? (V) returned : null;
    }

    /**
     * Applies a remote remove only when it is newer than the local timestamp. A key with no
     * timestamp at all is logged as corruption and ignored. It returns NO_OP, true in batch mode,
     * or the handler Runnable, as putRemote does.
     */
    private Object removeRemote(Object key, Timestamp op_ts, KaleidoHashMap<K, V>.RunnableDelivery rd) {
        RunnableDelivery rdl = new RunnableDelivery();
        Timestamp old_ts = tsMap.get(key);
        if (old_ts == null) {
            log.error(headL() + "[FATAL] KaleidoHashMap \"{}\" state is corrupt due to no exist key in removeRemote: "
                + " key-{} ts-{}", getKey(), key, op_ts);
            return NO_OP;
        } else if (old_ts.compareTo(op_ts) < 0) {
            // The key's timestamp is kept after its value is removed. This tombstone is what makes
            // a remote put with an older timestamp, arriving later, lose at the check in
            // putRemote.
            tsMap.put(key, op_ts);
            Object removedValue = valueMap.remove(key);
            if (rd != null) {
                // when rd given, do not get the runnable until its caller sees any changed
                rd.mremoveRemote(key, removedValue);
                return true;
            }
            return rdl.getRunnableOfRemoveRemote(key, removedValue);
        }
        return NO_OP;
    }

    /**
     * Same batching as mPutRemote. Only the keys actually removed reach a single onClear, and
     * NO_OP is returned if none were.
     */
    private Object mRemoveRemote(Object[] keyList, Timestamp op_ts) {
        RunnableDelivery rd = new RunnableDelivery();
        boolean changed = false;
        for (Object key: keyList) {
            Object returned = removeRemote(key, op_ts, rd);
            if (returned != NO_OP) {
                changed = true;
            }
        }
        if (!changed) {
            return NO_OP;
        }
        return rd.getRunnableOfMRemoveRemote();
    }

    /**
     * Returns NO_OP only for a key never stamped here. A tombstoned key still gets a new
     * timestamp, and null is returned since it has no value.
     */
    private Object removeLocal(Object key, Timestamp op_ts) {
        Object old_value = valueMap.map.get(key);
        old_value = GenericUtil.forReturn(old_value, valueClass);
        Timestamp old_ts = tsMap.get(key);
        if (old_ts == null) {
            return NO_OP;
        }
        tsMap.put(key, op_ts);
        valueMap.remove(key);
        return old_value;
    }

    /**
     * Removes all of the mappings from this map.
     */
    @Override
    public void clear() {
        // Only the keys present at this moment are removed, in one multi-key operation. A key put
        // by another thread after toArray survives the clear.
        Object[] keyList = valueMap.map.keySet().toArray();
        execute(new MRemoveOperation(keyList));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof Map)) {
            return false;
        }
        Map<K, V> m = (Map<K, V>) o;
        if (size() != m.size()) {
            return false;
        }
        try {
            for (Entry<K, V> e : entrySet()) {
                K key = e.getKey();
                V value = e.getValue();
                if (value == null) {
                    if (!(m.get(key) == null && m.containsKey(key))) {
                        return false;
                    }
                } else {
                    if (!value.equals(m.get(key))) {
                        return false;
                    }
                }
            }
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    /**
     * Every key with a timestamp is re-stamped and counted, tombstones included. Keys never seen
     * here are skipped.
     */
    private int mRemoveLocal(Object[] keyList, Timestamp op_ts) {
        int returnValue = 0;
        for (Object key: keyList) {
            Timestamp old_ts;
            old_ts = tsMap.get(key);
            if (old_ts != null) {
                tsMap.put(key, op_ts);
                valueMap.remove(key);
                returnValue++;
            }
        }
        return returnValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public HashMap<K, V> getAsNativeObject() {
        try {
            readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Copies all of the mappings from the specified map to this map.
     * These mappings will replace any mappings that this map had for
     * any of the keys currently in the specified map.
     *
     * @param m mappings to be stored in this map
     * @throws NullPointerException if the specified map is null.
     *  (but null key or value is disallowed similar to ordinary put/remove)
     */
    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        if (m == null) {
            throw new NullPointerException();
        }
        execute(new MPutOperation((Map<Object, Object>) m));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getInternalState() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getInternalState());
        // Tombstones are listed with a DELETED prefix and no value, followed by their timestamp.
        for (Entry<Object, Timestamp> entry : tsMap.entrySet()) {
            Object value = valueMap.map.get(entry.getKey());
            if (value == null) {
                sb.append("DELETED").append("\t");
            }
            sb.append(entry.getKey());
            if (value != null) {
                sb.append("\t").append(value);
            }
            sb.append("\t").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    void setTypeClasses(FullDataTypeSpec fdt) {
        keyClass = (Class<K>) fdt.getKeyClass();
        valueClass = (Class<V>) fdt.getValueClass();
    }

    /**
     * Returns a {@link Set} view of the keys contained in this map.
     * The set is backed by the map, so changes to the map are
     * reflected in the set.
     *
     * @return the set view of the keys contained in this map
     */
    @Override
    public Set<K> keySet() {
        Set<K> ks = keySet;
        if (ks == null) {
            ks = new KeySet();
            keySet = ks;
        }
        return ks;
    }

    /**
     * Returns a {@link Collection} view of the values contained in this map.
     * The collection is backed by the map, so changes to the map are
     * reflected in the collection, and vice-versa.
     *
     * @return the collection view of the values contained in this map
     */
    @Override
    public Collection<V> values() {
        Collection<V> vals = values;
        if (vals == null) {
            vals = new Values();
            values = vals;
        }
        return vals;
    }

    /**
     * Returns a {@link Set} view of the mappings contained in this map. The set is backed
     * by the map, so changes to the map are reflected in the set.
     * The set supports element removal, which removes the corresponding mapping from the map.
     *
     * @return the set view of the mapping contained in this map
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> es = entrySet;
        if (es == null) {
            es = new EntrySet();
            entrySet = es;
        }
        return es;
    }

    /**
     * Performs the given action for each mapping of this map.
     *
     * @param action the action to perform on each mapping
     */
    @Override
    public void forEach(final BiConsumer<? super K, ? super V> action) {
        valueMap.map.forEach(new BiConsumer<Object, Object>() {
            @Override
            public void accept(Object k, Object v) {
                action.accept(GenericUtil.forReturn(k, keyClass), GenericUtil.forReturn(v, valueClass));
            }
        });
    }

    /**
     * Returns a copy of hashmap as plain java object with no lock.
     *
     * @return a copy of map
     */
    @Override
    @SuppressWarnings("unchecked")
    HashMap<K, V> getAsNativeObjectWithNoLock() {
        // The copy is shallow and holds entries in their stored form; no forReturn conversion is
        // applied.
        return new HashMap<K, V>((Map) valueMap.map);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void doUnload() {
        valueMap.clear();
        tsMap.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void init(Object initValue) {
        if (initValue == null) {
            return;
        }
        Map<Object, Object> m = (Map<Object, Object>) initValue;
        for (Entry<Object, Object> e: m.entrySet()) {
            // Initial entries get the oldest timestamp, so any remote operation carrying a later
            // timestamp replaces them. An entry that would overflow capacity is skipped.
            putLocal(e.getKey(), e.getValue(), Timestamp.oldest);
        }
    }

    @Override
    HashMap<Object, Object> getPrintJson() {
        HashMap<Object, Object> m;
        try {
            readLock.lock();
            m = new HashMap<Object, Object>();
            for (Entry<Object, Object> e: valueMap.map.entrySet()) {
                Object k = GenericUtil.forPrint(e.getKey(), keyClass);
                Object v = GenericUtil.forPrint(e.getValue(), valueClass);
                m.put(k, v);
            }
        } finally {
            readLock.unlock();
        }
        return m;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    byte[] getSnapshot() {
        Serializer s = SerializerBuilder.getDefault();
        Object value;
        // Layout: count, then for each timestamped key its timestamp, key and value. setSnapshot
        // reads the same order. A tombstone is written with a null value so that its timestamp
        // survives.
        s.write(tsMap.size());
        for (Object key: tsMap.keySet()) {
            Timestamp ts = tsMap.get(key);
            s.write(ts);
            value = valueMap.map.get(key);
            GenericUtil.encode(s, key);
            GenericUtil.encode(s, value);
        }
        return s.finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setSnapshot(byte[] snapshot) {
        // Both maps are emptied first; valueMap.clear also resets the capacity counter before the
        // snapshot is replayed through valueMap.put.
        valueMap.clear();
        tsMap.clear();
        Deserializer d = DeserializerBuilder.getDefault(snapshot);
        int size = d.readInt();
        for (int i = 0; i < size; i++) {
            Timestamp ts = d.readTimestamp();
            Object k = GenericUtil.decode(d);
            Object v = GenericUtil.decode(d);
            tsMap.put(k, ts);
            // A null value marks a tombstone: only its timestamp is restored, so it still blocks
            // older remote puts.
            if (v != null) {
                valueMap.put(k, v);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void garbageCollect(short epoch) {
        try {
            writeLock.lock();
            ArrayList<Object> list = new ArrayList<>();
            for (Entry<Object, Timestamp> entry: tsMap.entrySet()) {
                // Tombstones are keys with a timestamp but no live value. Only those stamped in an
                // epoch at or below the given one are dropped, and live keys keep their
                // timestamps. Afterwards such a key has no timestamp, so a later remote put for it
                // is accepted whatever its timestamp, and a later remote remove is logged as
                // corruption.
                if (entry.getValue().getEpoch() <= epoch && !valueMap.map.containsKey(entry.getKey())) {
                    list.add(entry.getKey());
                }
            }
            for (Object key: list) {
                tsMap.remove(key);
            }
            log.info(headL() + "garbage-collects {} tombstones up to {} epoch", list.size(), epoch);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * tsMap holds every live key plus every tombstone. For example, 5 timestamps with 3 live
     * values means 2 tombstones.
     */
    int getNumOfTombstones() {
        return tsMap.size() - valueMap.map.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getSummary() {
        return "size: " + size();
    }

    final class ValueIterator extends CommonIterator implements Iterator<V> {
        @Override
        @SuppressWarnings("unchecked")
        public V next() {
            return GenericUtil.forReturn(nextEntry().getValue(), valueClass);
        }
    }

    final class KeyIterator extends CommonIterator implements Iterator<K> {
        @Override
        @SuppressWarnings("unchecked")
        public K next() {
            return GenericUtil.forReturn(nextEntry().getKey(), keyClass);
        }
    }

    final class EntryIterator extends CommonIterator implements Iterator<Entry<K, V>> {
        @Override
        @SuppressWarnings("unchecked")
        public Entry<K, V> next() {
            Entry<Object, Object> e = nextEntry();
            // The entry is a detached copy, so setValue on it does not write to the map.
            return new AbstractMap.SimpleEntry<K, V>(
                    GenericUtil.forReturn(e.getKey(), keyClass),
                    GenericUtil.forReturn(e.getValue(), valueClass));
        }
    }

    class CommonIterator {
        Iterator<Entry<Object, Object>> it;
        Entry<Object, Object> current;

        CommonIterator() {
            // ConcurrentHashMap iterators are weakly consistent and never throw
            // ConcurrentModificationException, even while remote operations change the map.
            it = valueMap.map.entrySet().iterator();
            current = null;
        }

        public boolean hasNext() {
            return it.hasNext();
        }

        Entry<Object, Object> nextEntry() {
            current = it.next();
            return current;
        }

        /**
         * Removal goes through the map's distributed remove, not the underlying iterator. Calling
         * it before next throws NullPointerException because current is still null.
         */
        public void remove() {
            KaleidoHashMap.this.remove(current.getKey());
        }
    }

    final class Values extends AbstractCollection<V> {
        public final int size() {
            return valueMap.map.size();
        }

        public final boolean isEmpty() {
            return valueMap.map.isEmpty();
        }

        public final boolean contains(Object o) {
            try {
                return valueMap.map.containsValue(GenericUtil.forStore(o));
            } catch (ClassCastException e) {
                return false;
            }
        }

        public final void clear() {
            KaleidoHashMap.this.clear();
        }

        @SuppressWarnings("unchecked")
        public final Iterator<V> iterator() {
            return new ValueIterator();
        }

        public final Spliterator<V> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }

        @SuppressWarnings("unchecked")
        public final void forEach(final Consumer<? super V> action) {
            valueMap.map.values().forEach(new Consumer<Object>() {
                @Override
                public void accept(Object v) {
                    action.accept(GenericUtil.forReturn(v, valueClass));
                }
            });
        }
    }

    final class KeySet extends AbstractSet<K> {
        public final int size() {
            return valueMap.map.size();
        }

        public final boolean isEmpty() {
            return KaleidoHashMap.this.isEmpty();
        }

        public final boolean contains(Object o) {
            return containsKey(o);
        }

        public final boolean remove(Object key) {
            // the map's remove returns null when no mapping was removed
            return KaleidoHashMap.this.remove(key) != null;
        }

        public final void clear() {
            KaleidoHashMap.this.clear();
        }

        @SuppressWarnings("unchecked")
        public final Iterator<K> iterator() {
            return new KeyIterator();
        }

        public final Spliterator<K> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }

        @SuppressWarnings("unchecked")
        public final void forEach(final Consumer<? super K> action) {
            valueMap.map.keySet().forEach(new Consumer<Object>() {
                @Override
                public void accept(Object v) {
                    action.accept(GenericUtil.forReturn(v, keyClass));
                }
            });
        }
    }

    final class EntrySet extends AbstractSet<Entry<K, V>> {
        public final int size() {
            return valueMap.map.size();
        }

        public final boolean isEmpty() {
            return KaleidoHashMap.this.isEmpty();
        }

        @SuppressWarnings("unchecked")
        public final boolean contains(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry<?, ?> e = (Entry<?, ?>) o;
            try {
                K key = (K) GenericUtil.forStore(e.getKey());
                V value = (V) GenericUtil.forStore(e.getValue());
                Object v = valueMap.map.get(key);
                if (v == null) {
                    return (value == null);
                } else {
                    return v.equals(value);
                }
            } catch (ClassCastException ex) {
                return false;
            }
        }

        public final boolean add(Entry<K, V> e) {
            return !e.getValue().equals(KaleidoHashMap.this.put(e.getKey(), e.getValue()));
        }

        @SuppressWarnings("unchecked")
        public final boolean remove(Object o) {
            if (contains(o)) {
                Entry<K, V> e = (Entry<K, V>) o;
                return KaleidoHashMap.this.remove(e.getKey()) != null;
            }
            return false;
        }

        public final void clear() {
            KaleidoHashMap.this.clear();
        }

        @SuppressWarnings("unchecked")
        public final Iterator<Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        public final Spliterator<Entry<K, V>> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }

        @SuppressWarnings("unchecked")
        public final void forEach(final Consumer<? super Entry<K, V>> action) {
            valueMap.map.entrySet().forEach(new Consumer<Entry<Object, Object>>() {
                @Override
                public void accept(Entry<Object, Object> v) {
                    K key = GenericUtil.forReturn(v.getKey(), keyClass);
                    V value = GenericUtil.forReturn(v.getValue(), valueClass);
                    action.accept(new AbstractMap.SimpleEntry<K, V>(key, value));
                }
            });
        }
    }

    static final class MRemoveOperation extends Operation {
        private Object[] keyList;

        MRemoveOperation(Object[] keys) {
            super(PrivOperationType.OperationType.HASHMAP_MREMOVE);
            keyList = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyList[i] = GenericUtil.forStore(keys[i]);
            }
        }

        /**
         * The no-argument constructors exist so that setSnapshot can fill the fields when an
         * operation is decoded.
         */
        MRemoveOperation() {
            super(PrivOperationType.OperationType.HASHMAP_MREMOVE);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(ts);
            s.write(keyList.length);
            for (Object key: keyList) {
                GenericUtil.encode(s, key);
            }
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            Deserializer d = DeserializerBuilder.getDefault(snapshot);
            ts = d.readTimestamp();
            int len = d.readInt();
            List<Object> keys = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                Object key = GenericUtil.decode(d);
                keys.add(key);
            }
            keyList = keys.toArray();
        }

        @Override
        String toStringOfParams() {
            StringBuilder sb = new StringBuilder();
            sb.append("[" + ts + "]" + keyList.length + " removes { ");
            for (Object key: keyList) {
                sb.append(key).append(" ");
            }
            return sb.append("}").toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).mRemoveLocal(keyList, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).mRemoveRemote(keyList, ts);
        }
    }

    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            // The handler is captured at construction. The methods below record nothing or return
            // null when off() is true.
            super(opHandler);
        }

        @SuppressWarnings("unchecked")
        Runnable getRunnableOfPutRemote(Object key, Object oldValue, Object newValue) {
            if (off()) {
                return null;
            }
            OperationHandler<K, V> oph = (OperationHandler<K, V>) opHandler;
            K k = GenericUtil.forReturn(key, keyClass);
            V v1 = GenericUtil.forReturn(oldValue, valueClass);
            V v2 = GenericUtil.forReturn(newValue, valueClass);
            return new Runnable() {
                @Override
                public void run() {
                    oph.onPut(KaleidoHashMap.this, k, v1, v2);
                }
            };
        }

        @SuppressWarnings("unchecked")
        void mremoveRemote(Object key, Object value) {
            if (off()) {
                return;
            }
            parameters.add(GenericUtil.forReturn(key, keyClass));
            parameters.add(GenericUtil.forReturn(value, valueClass));
        }

        @SuppressWarnings("unchecked")
        Runnable getRunnableOfRemoveRemote(Object key, Object value) {
            if (off()) {
                return null;
            }
            OperationHandler<K, V> oph = (OperationHandler<K, V>) opHandler;
            K k = GenericUtil.forReturn(key, keyClass);
            V v = GenericUtil.forReturn(value, valueClass);
            return new Runnable() {
                @Override
                public void run() {
                    oph.onRemove(KaleidoHashMap.this, k, v);
                }
            };
        }

        @SuppressWarnings("unchecked")
        void mputRemote(Object key, Object oldValue, Object newValue) {
            if (off()) {
                return;
            }
            parameters.add(GenericUtil.forReturn(key, keyClass));
            parameters.add(GenericUtil.forReturn(oldValue, valueClass));
            parameters.add(GenericUtil.forReturn(newValue, valueClass));
        }

        @SuppressWarnings("unchecked")
        Runnable getRunnableOfMPutRemote() {
            if (off()) {
                return null;
            }
            OperationHandler<K, V> op = (OperationHandler<K, V>) opHandler;
            HashMap<K, V> oldM = new HashMap<K, V>();
            HashMap<K, V> newM = new HashMap<K, V>();
            // parameters is consumed in triples of key, old value and new value, the order
            // mputRemote adds them. Changing one side without the other shifts every entry.
            while (!parameters.isEmpty()) {
                K k = (K) parameters.poll();
                V oldV = (V) parameters.poll();
                V newV = (V) parameters.poll();
                oldM.put(k, oldV);
                newM.put(k, newV);
            }
            return new Runnable() {
                @Override
                public void run() {
                    op.onPutAll(KaleidoHashMap.this, oldM, newM);
                }
            };
        }

        @SuppressWarnings("unchecked")
        Runnable getRunnableOfMRemoveRemote() {
            if (off()) {
                return null;
            }
            OperationHandler<K, V> op = (OperationHandler<K, V>) opHandler;
            HashMap<K, V> m = new HashMap<K, V>();
            // parameters is consumed in pairs of key and removed value, the order mremoveRemote
            // adds them.
            while (!parameters.isEmpty()) {
                K k = (K) parameters.poll();
                V v = (V) parameters.poll();
                m.put(k, v);
            }
            return new Runnable() {
                @Override
                public void run() {
                    op.onClear(KaleidoHashMap.this, m);
                }
            };
        }
    }

    /**
     * Operation Handler for HashMap.
     *
     * @param <K> type of key handled
     * @param <V> type of value handled
     */
    public interface OperationHandler <K, V> extends com.naver.kaleido.OperationHandler {
        void onPut(KaleidoHashMap<K, V> kaleidoHashMap, K key, V oldValue, V newValue);

        void onRemove(KaleidoHashMap<K, V> kaleidoHashMap, K key, V oldValue);

        void onClear(KaleidoHashMap<K, V> kaleidoHashMap, HashMap<K, V> oldValue);

        void onPutAll(KaleidoHashMap<K, V> kaleidoHashMap, HashMap<K, V> oldValue, HashMap<K, V> newValue);

        void onSnapshot(KaleidoHashMap<K, V> kaleidoHashMap, HashMap<K, V> oldValue, HashMap<K, V> newValue);
    }

    static final class MPutOperation extends Operation {
        private List<Entry<Object, Object>> entries;

        MPutOperation(Map<Object, Object> m) {
            super(PrivOperationType.OperationType.HASHMAP_MPUT);
            entries = new ArrayList<>();
            for (Entry<Object, Object> e: m.entrySet()) {
                Object key = GenericUtil.forStore(e.getKey());
                Object value = GenericUtil.forStore(e.getValue());
                // Throwing while the operation is being built means no entry of the batch is
                // executed.
                if (key == null || value == null) {
                    throw new NullPointerException("null is not allowed for KaleidoHashMap");
                }
                entries.add(new AbstractMap.SimpleEntry<Object, Object>(key, value));
            }
        }

        MPutOperation() {
            super(PrivOperationType.OperationType.HASHMAP_MPUT);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(ts);
            s.write(entries.size());
            for (Entry<Object, Object> e: entries) {
                GenericUtil.encode(s, e.getKey());
                GenericUtil.encode(s, e.getValue());
            }
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            Deserializer d = DeserializerBuilder.getDefault(snapshot);
            ts = d.readTimestamp();
            int len = d.readInt();
            entries = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                Object key = GenericUtil.decode(d);
                Object value = GenericUtil.decode(d);
                entries.add(new AbstractMap.SimpleEntry<Object, Object>(key, value));
            }
        }

        @Override
        String toStringOfParams() {
            StringBuilder sb = new StringBuilder();
            sb.append("[" + ts + "]" + entries.size() + " puts { ");
            for (Entry<Object, Object> e: entries) {
                sb.append(e.getKey()).append(":").append(e.getValue()).append(" ");
            }
            return sb.append("}").toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).mPutLocal(entries, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).mPutRemote(entries, ts);
        }
    }

    static final class RemoveOperation extends Operation {
        private Object key;

        RemoveOperation(Object key) {
            super(PrivOperationType.OperationType.HASHMAP_REMOVE);
            this.key = GenericUtil.forStore(key);
        }

        RemoveOperation() {
            super(PrivOperationType.OperationType.HASHMAP_REMOVE);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            // The field order here, key then timestamp, must match setSnapshot below. It differs
            // from the multi-key operations, which write the timestamp first.
            GenericUtil.encode(s, key);
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            Deserializer d = DeserializerBuilder.getDefault(snapshot);
            key = GenericUtil.decode(d);
            ts = d.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).removeLocal(key, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).removeRemote(key, ts, null);
        }
    }

    static class CapacityValueMap {
        Map<Object, Object> map;
        CapacityLimitedDataType datatype;

        CapacityValueMap(CapacityLimitedDataType datatype) {
            // ConcurrentHashMap lets size, get, the views and iterators read without taking the
            // data type's lock. It also rejects null keys and values.
            map = new ConcurrentHashMap<>();
            this.datatype = datatype;
        }

        boolean overflowWhenPut(Object key, Object value) {
            Object old = map.get(key);
            Object oldkey = (old == null) ? null : key;
            // Net byte change if this put is applied. For a new key, the key and value sizes are
            // added. For a replacement, the key term cancels and only the value delta counts, e.g.
            // a 10-byte value replacing a 6-byte one adds 4.
            int capacity = GenericUtil.getSizeInByte(key) - GenericUtil.getSizeInByte(oldkey)
                    + GenericUtil.getSizeInByte(value) - GenericUtil.getSizeInByte(old);
            if (datatype.affordableCapacity(capacity)) {
                return false;
            } else {
                datatype.invokeDataHandlerForErrorCapacityOverflow();
                return true;
            }
        }

        boolean overflowWhenMPut(List<Entry<Object, Object>> entries) {
            int capacity = 0;
            for (Entry<Object, Object> e: entries) {
                Object key = e.getKey();
                Object value = e.getValue();
                Object old = map.get(key);
                Object oldkey = (old == null) ? null : key;
                // Each entry is measured against the current map, and the sum is checked once. So
                // a batch either fits as a whole or is rejected as a whole.
                capacity += GenericUtil.getSizeInByte(key) - GenericUtil.getSizeInByte(oldkey);
                capacity += GenericUtil.getSizeInByte(value) - GenericUtil.getSizeInByte(old);
            }
            if (datatype.affordableCapacity(capacity)) {
                return false;
            } else {
                datatype.invokeDataHandlerForErrorCapacityOverflow();
                return true;
            }
        }

        Object put(Object key, Object value) {
            Object old = map.put(key, value);
            Object oldkey = (old == null) ? null : key;
            // When the key already existed, oldkey equals key, so the key's share of capacity does
            // not change. Only a new key adds its size.
            datatype.capacityChange(oldkey, key);
            datatype.capacityChange(old, value);
            return old;
        }

        Object remove(Object key) {
            Object old = null;
            // The containsKey guard keeps capacity from being charged for a key that has no value,
            // e.g. a tombstone.
            if (map.containsKey(key)) {
                old = map.remove(key);
                datatype.capacityChange(key, null);
                datatype.capacityChange(old, null);
            }
            return old;
        }

        void clear() {
            map.clear();
            // Emptying the map also resets the capacity counter so the two stay consistent.
            datatype.resetCapacity();
        }
    }

    static final class PutOperation extends Operation {
        private Object key;
        private Object value;

        PutOperation(Object key, Object value) {
            super(PrivOperationType.OperationType.HASHMAP_PUT);
            // Keys and values are converted with forStore once, so every replica stores, looks up
            // and serializes the same form that containsKey and get produce.
            this.key = GenericUtil.forStore(key);
            this.value = GenericUtil.forStore(value);
        }

        PutOperation() {
            super(PrivOperationType.OperationType.HASHMAP_PUT);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            GenericUtil.encode(s, key);
            GenericUtil.encode(s, value);
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            Deserializer d = DeserializerBuilder.getDefault(snapshot);
            key = GenericUtil.decode(d);
            value = GenericUtil.decode(d);
            ts = d.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key + ":" + value;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).putLocal(key, value, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl dataType) {
            return ((KaleidoHashMap<?, ?>) dataType).putRemote(key, value, ts, null);
        }
    }
}
