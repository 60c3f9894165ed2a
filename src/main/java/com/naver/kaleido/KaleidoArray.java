package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl.DatatypeJson;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * KaleidoArray provides the distributed Array data-type.<br>
 * The size is fixed at creation and cannot exceed {@code Config.getMaxArraySize()}.
 *
 * @param <E> The class of Array element.
 */
@SuppressWarnings({ "unchecked" })
public final class KaleidoArray<E> extends CapacityLimitedDataType implements KaleidoDataType, Iterable<E> {

    /**
     * The interface to be notified of KaleidoArray related events.
     *
     * @param <E> The class of Array element.
     */
    public interface OperationHandler<E> extends com.naver.kaleido.OperationHandler {

        /**
         * It is called when the certain element of the KaleidoArray is replaced with the new value.
         *
         * @param array the changed KaleidoArray object
         * @param index the array index of the replaced element
         * @param oldElement old value of the replaced element
         * @param newElement the new value of the replaced element
         */
        void onSet(KaleidoArray<E> array, int index, E oldElement, E newElement);

        /**
         * It is called when the multiple consecutive elements of the KaleidoArray are replaced with the new values.
         *
         * @param array the changed KaleidoArray object
         * @param index the array index of the first replaced element
         * @param oldElements old values of the replaced elements
         * @param newElements new values of the replaced elements
         */
        void onSetAll(KaleidoArray<E> array, int index, List<E> oldElements, List<E> newElements);

        /**
         * It is called when the KaleidoArray is replaced by a received snapshot.
         *
         * @param array the changed KaleidoArray object
         * @param oldElements old values of the replaced elements
         * @param newElements new values of the replaced elements
         */
        void onSnapshot(KaleidoArray<E> array, E[] oldElements, E[] newElements);
    }


    //use array instead of list? <- better performance
    private List<CapacityElement> elements;
    // Fixed at construction; elements and timestamps always hold exactly this many cells.
    private final int size;
    private Class<E> elemClass;
    // One timestamp per cell, used for last-writer-wins on remote sets.
    private Timestamp[] timestamps;


    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String varName, KaleidoAcl acl,
            @Nonnull Class<E> elemClass, int arraySize) {

        return create(client, varName, acl, elemClass, arraySize, null, null);
    }

    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String varName, KaleidoAcl acl,
            @Nonnull Class<E> elemClass, int arraySize, DataHandler<? extends KaleidoDataType> handler) {

        return create(client, varName, acl, elemClass, arraySize, null, handler);
    }

    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String varName, KaleidoAcl acl,
            @Nonnull Class<E> elemClass, @Nonnull E[] initialValue) {

        return create(client, varName, acl, elemClass, initialValue.length, initialValue,
                null);
    }

    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String varName, KaleidoAcl acl,
            @Nonnull Class<E> elemClass, @Nonnull E[] initialValue, DataHandler<? extends KaleidoDataType> handler) {

        return create(client, varName, acl, elemClass, initialValue.length, initialValue, handler);
    }

    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String varName, KaleidoAcl acl,
            @Nonnull Class<E> elemClass, int arraySize, E[] initialValue, DataHandler<? extends KaleidoDataType> handler) {

        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
        // Runs before the array is built, so a rejected name allocates nothing.
        checkCreate(clientImpl, varName);
        KaleidoArray<E> array = new KaleidoArray<>(new Dtuid(), varName, clientImpl.getClientId().getNum(), arraySize, elemClass,
                createDataProperty(clientImpl, acl));
        // Initial values are stored before createCommon runs, so the array already holds them when
        // it is registered.
        array.init(initialValue);
        createCommon(clientImpl, array, handler);
        return array;
    }

    public static <E> KaleidoArray<E> attach(@Nonnull KaleidoClient client, @Nonnull String varName,
            @Nonnull Class<E> elemClass, int arraySize) {

        return attach(client, varName, elemClass, arraySize, null);
    }

    public static <E> KaleidoArray<E> attach(@Nonnull KaleidoClient client, @Nonnull String varName,
            @Nonnull Class<E> elemClass, int arraySize, DataHandler<? extends KaleidoDataType> handler) {

        // Attaches with the client's default ACL and never creates.
        return doAttachOrCreate(client, varName, elemClass, arraySize, client.getDefaultAcl(), handler, false);
    }

    public static <E> KaleidoArray<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String varName, KaleidoAcl acl,
            @Nonnull Class<E> elemClass, int arraySize) {

        return doAttachOrCreate(client, varName, elemClass, arraySize, acl, null, true);
    }

    public static <E> KaleidoArray<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String varName, KaleidoAcl acl,
            @Nonnull Class<E> elemClass, int arraySize, DataHandler<? extends KaleidoDataType> handler) {

        return doAttachOrCreate(client, varName, elemClass, arraySize, acl, handler, true);
    }

    private static <E> KaleidoArray<E> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String varName,
            @Nonnull Class<E> elemClass, int arraySize, KaleidoAcl acl, DataHandler<? extends KaleidoDataType> handler,
            boolean isCreatable) {

        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
        FullDataTypeSpec typeSpec = new FullDataTypeSpec(elemClass, arraySize);
        // A non-null result is returned as is. Otherwise a fresh, empty array is built and handed
        // to attachCommon.
        KaleidoArray<E> dt = (KaleidoArray<E>) checkAttach(clientImpl, varName, DataType.ARRAY, typeSpec, handler, isCreatable);

        if (dt != null) {
            return dt;
        }

        KaleidoArray<E> array = new KaleidoArray<>(new Dtuid(), varName, clientImpl.getClientId().getNum(),
                arraySize, elemClass, createDataProperty(clientImpl, acl));

        attachCommon(clientImpl, array, isCreatable, handler);
        return array;
    }

    // The argument must be an array. A primitive array cannot be cast to Object[], so it is boxed
    // element by element; int[]{1, 2} becomes Object[]{Integer 1, Integer 2}.
    static Object[] convertToObjectArray(Object objArray) {

        if (objArray.getClass().getComponentType().isPrimitive()) {
            List<Object> list = new ArrayList<>();
            int srcLength = Array.getLength(objArray);

            for (int i = 0; i < srcLength; i++) {
                list.add(Array.get(objArray, i));
            }

            return list.toArray();
        }

        return (Object[]) objArray;
    }

    KaleidoArray(Dtuid dtuid, String varName, int creatorClientNum,
            int arraySize, Class<E> elemClass, PrivDataProperty.DataProperty dataProperty) {
        super(dtuid, varName, PrivDataType.FullDataType.ARRAY,
                new FullDataTypeSpec(elemClass, arraySize), creatorClientNum, dataProperty);

        // The check comes after super(...) because Java requires that call first; an oversized
        // array throws before any cell is allocated.
        if (arraySize > Config.getMaxArraySize()) {
            throw new KaleidoRuntimeException("The size of KaleidoArray cannot be longer than " + Config.getMaxArraySize());
        }

        this.size = arraySize;
        this.elemClass = elemClass;
        init();
    }

    private void init() {
        timestamps = new Timestamp[size];
        elements = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            // Every cell starts empty with Timestamp.oldest, so the first remote write with a
            // newer timestamp replaces it.
            elements.add(new CapacityElement(this, null));
            timestamps[i] = Timestamp.oldest;
        }
    }

    @Override
    void init(Object initialValue) {

        if (initialValue == null) {
            return;
        }

        E[] values = (E[])initialValue;

        // Extra values are ignored and missing ones leave cells null. Timestamps are not touched,
        // so initial values keep Timestamp.oldest.
        for (int i = 0; i < size && i < values.length; i++) {
            elements.get(i).set(GenericUtil.forStore(values[i]));
        }
    }

    /**
     *
     * NOTE Lock free.
     */
    @Override
    void doUnload() {
        for (CapacityElement elem : elements) {
            elem.remove();
        }

        timestamps = null;
    }

    /**
     * Replaces an element of the array with the specified value.
     *
     * @param index Index of the element to be replaced in the array
     * @param element The new value with which the element of the array is to be replaced
     * @return The previous value of the element, or null if the element was not replaced
     * @throws IndexOutOfBoundsException if index is out of range
     */
    public E set(int index, E element) {

        checkValidArrayIndex(index);
        Object ret = execute(new SetOperation(index, element));

        // Null is returned both when the old value was null and when the set was refused as NO_OP.
        if (ret != NO_OP) {
            return (E)ret;
        }

        return null;
    }

    /**
     * Replaces consecutive elements of the array, starting at the given index, with the specified values. <br>
     * Values beyond the end of the array are ignored.
     *
     * @param index Index of the element to be replaced in the array
     * @param elements The new values with which the elements of the array are to be replaced
     * @throws IndexOutOfBoundsException if index is out of range
     */
    public void setAll(int index, Collection<E> elements) {
        // Only the start index is checked. Values past the end are dropped before the operation is
        // built; with size 5, index 3 and four values, only the first two are sent. An empty
        // collection still executes an operation with an empty list.
        checkValidArrayIndex(index);

        List<Object> elementList = new ArrayList<>();
        Iterator<E> iter = elements.iterator();
        int pos = index;

        while (iter.hasNext()) {
            E val = iter.next();

            if (pos < size) {
                pos += 1;
                elementList.add(val);
            } else {
                break;
            }
        }

        execute(new MSetOperation(index, elementList));
    }

    private void checkValidArrayIndex(int index) {

        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Returns an element of the array at the specified position.
     *
     * @param index Index of the element to return
     * @return The specified element of the array. In case of empty-cell, it returns null.
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    public E get(int index) {

        checkValidArrayIndex(index);
        readLock.lock();

        try {
            return GenericUtil.forReturn(elements.get(index).get(), elemClass);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the number of elements of the array.
     *
     * @return the number of elements of the array
     */
    public int size() {
        // Equals the size field because the list never grows or shrinks.
        return elements.size();
    }

    /**
     * Compares the specified object with this array for equality. <br>
     * Returns true if the object is an array or a KaleidoArray that has the same elements of this array, otherwise returns false.
     *
     * @return true if the arrays have the same elements
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Plain Java arrays, primitive ones included, are compared element by element against the
        // stored values as returned by get(), without forReturn conversion.
        if (obj.getClass().isArray()) {
            Object[] objectArr = convertToObjectArray(obj);

            if (this.size() != objectArr.length) {
                return false;
            }

            for (int i = 0; i < size; i++) {
                Object left = elements.get(i).get();

                if (left == null) {
                    if (objectArr[i] != null) {
                        return false;
                    }
                } else if (!left.equals(objectArr[i])) {
                    return false;
                }
            }
            return true;
        }

        if (!(obj instanceof KaleidoArray<?>)) {
            return false;
        }

        KaleidoArray<?> other = (KaleidoArray<?>) obj;

        if (this.size() != other.size()) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            Object left = elements.get(i).get();

            if (left == null) {
                if (other.elements.get(i).get() != null) {
                    return false;
                }
            } else if (!left.equals(other.elements.get(i).get())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an iterator over the elements of this array. <br>
     * The elements are returned in the correct order.
     *
     * @return an iterator over the elements of this array
     */
    @Override
    @Nonnull
    public Iterator<E> iterator() {
        return new ArrayIterator(0);
    }

    // Takes no lock. hasNext compares against size, and next() past the end throws
    // IndexOutOfBoundsException from checkValidArrayIndex.
    class ArrayIterator implements Iterator<E> {

        private int index;

        ArrayIterator(int index) {
            this.index = index;
        }

        @Override
        public boolean hasNext() {
            return (index != size);
        }

        @Override
        public E next() {

            checkValidArrayIndex(index);
            return GenericUtil.forReturn(elements.get(index++).get(), elemClass);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {

        // A handler of another type is ignored, and the previous handler stays in place.
        if (handler instanceof OperationHandler) {
            opHandler = handler;
        }
    }

    /**
     * Returns objects of the array in a Java native array. <br>
     * An entry is null where the array holds no value.
     *
     * @return a Java native array including the objects of the array
     */
    @Override
    public E[] getAsNativeObject() {

        readLock.lock();

        try {
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    E[] getAsNativeObjectWithNoLock() {

        E[] ret = (E[]) Array.newInstance(elemClass, size);
        Iterator<CapacityElement> iter = elements.iterator();
        int pos = 0;

        while (iter.hasNext()) {
            ret[pos] = GenericUtil.forReturn(iter.next().get(), elemClass);
            pos++;
        }

        return ret;
    }

    @Override
    Object[] getPrintJson() {
        readLock.lock();

        try {
            // Cells are copied into an array while the read lock is held, and are converted only
            // afterwards.
            CapacityElement[] temp = new CapacityElement[elements.size()];
            elements.toArray(temp);

            List<Object> list = new ArrayList<>();

            for (CapacityElement element : temp) {
                list.add(GenericUtil.forPrint(element.get(), elemClass));
            }

            return list.toArray(new Object[list.size()]);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldValue) {
        final OperationHandler<E> handler = (OperationHandler<E>) opHandler;
        final Object[] oldInfo = (Object[]) oldValue;
        // The new state is captured now, so the handler sees the array as it was when the snapshot
        // was applied, not when the runnable runs.
        final E[] newInfo = getAsNativeObjectWithNoLock();

        return new Runnable() {

            @Override
            public void run() {
                handler.onSnapshot(KaleidoArray.this, (E[]) oldInfo, newInfo);
            }
        };
    }

    /**
     * Applies a remote set only when its timestamp is newer than the element's current one.
     */
    private Object setRemote(int index, Object newElement, Timestamp ts) {

        // A remote index out of range is dropped as NO_OP instead of throwing.
        if (index < 0 || index >= size) {
            return NO_OP;
        }

        // Equal timestamps are rejected too, so applying the same operation twice changes nothing.
        // Unlike setLocal, no capacity check is made here.
        if (timestamps[index] != null && timestamps[index].compareTo(ts) >= 0) {
            return NO_OP;
        }

        // Created before the write; its constructor captures the current opHandler.
        RunnableDelivery helper = new RunnableDelivery();
        Object oldValue = elements.get(index).set(newElement);
        timestamps[index] = ts;

        return helper.getRunnableOfSetRemote(index, oldValue, newElement);
    }

    private Object setAllRemote(int index, List<Object> elementList, Timestamp ts) {

        if (index < 0 || index >= size) {
            return NO_OP;
        }

        RunnableDelivery helper = new RunnableDelivery();
        boolean allowed = false;

        // newElements starts as a copy of the old values and is overwritten only where a cell was
        // replaced, so cells that were not replaced reach onSetAll with old equal to new.
        List<Object> oldElements = new ArrayList<>();
        List<Object> newElements = new ArrayList<>();
        int lIdx = 0;

        for (int idx = index; idx < size && lIdx < elementList.size(); idx++, lIdx++) {
            oldElements.add(lIdx, elements.get(idx).get());
            newElements.add(lIdx, elements.get(idx).get());

            // Each cell is compared separately. For index 2 with three values, where cell 3 holds
            // a newer timestamp, cells 2 and 4 are replaced and cell 3 keeps its value.
            if (timestamps[idx] == null || timestamps[idx].compareTo(ts) < 0) {
                elements.get(idx).set(elementList.get(lIdx));
                newElements.set(lIdx, elementList.get(lIdx));
                timestamps[idx] = ts;
                allowed = true;
            }
        }

        // NO_OP is returned only when no cell was replaced.
        if (allowed) {
            return helper.getRunnableOfMSetRemote(index, oldElements, newElements);
        }

        return NO_OP;
    }

    @Override
    byte[] getSnapshot() {

        Serializer serializer = SerializerBuilder.getDefault();
        int pos = 0;

        // Layout is value then timestamp for each cell, in index order; setSnapshot reads the same
        // pairs and must stay in step.
        for (CapacityElement element : elements) {
            GenericUtil.encode(serializer, element.get());
            serializer.write(timestamps[pos]);
            pos++;
        }

        return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] snapshot) {
        Deserializer deserializer = DeserializerBuilder.getDefault(snapshot);
        int pos = 0;

        // Reading stops at the end of the data or at size, whichever comes first; cells beyond the
        // data keep their current contents.
        while (deserializer.hasMore() && pos < size) {
            Object value = GenericUtil.decode(deserializer);
            elements.get(pos).set(value);
            timestamps[pos] = deserializer.readTimestamp();
            pos++;
        }
    }

    private Object setLocal(int index, Object newElement, Timestamp ts) {

        // The old value is converted through forReturn before it is returned to set().
        Object oldValue = GenericUtil.forReturn(elements.get(index).get(), elemClass);

        // On overflow, neither the cell nor its timestamp changes.
        if (overflowWhenReplaceElement(oldValue, newElement)) {
            return NO_OP;
        }
        elements.get(index).set(newElement);
        timestamps[index] = ts;

        return oldValue;
    }

    private Object setAllLocal(int index, List<Object> elementList, Timestamp ts) {

        List<Object> oldElements = new ArrayList<>();
        int lIdx = 0;

        for (int idx = index; idx < size && lIdx < elementList.size(); idx++, lIdx++) {
            oldElements.add(elements.get(idx).get());
        }

        // The whole batch is checked before any write, so it is applied entirely or not at all.
        if (overflowWhenReplaceElements(oldElements, elementList)) {
            return NO_OP;
        }

        // Reuses the index parameter as the cursor, writing the same range that was measured
        // above.
        for (lIdx = 0; index < size && lIdx < elementList.size(); index++, lIdx++) {
            elements.get(index).set(elementList.get(lIdx));
            timestamps[index] = ts;
        }

        // Reports success only; the replaced values are not returned.
        return true;
    }

    @Override
    String getInternalState() {

        readLock.lock();

        try {
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < size; i++) {
                stringBuilder.append(timestamps[i]);
                stringBuilder.append(" ");
                stringBuilder.append(i);
                stringBuilder.append(":");
                stringBuilder.append(elements.get(i).get());
                stringBuilder.append("\n");
            }

            return stringBuilder.toString();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    void setTypeClasses(FullDataTypeSpec type) {
        elemClass = (Class<E>) type.getValueClass();
    }

    String getAsJsonString() {
        Gson gson = new GsonBuilder().create();

        return gson.toJson(new DatatypeJson(this));
    }

    @Override
    String getSummary() {
        return "-";
    }

    final static class SetOperation extends Operation {

        private Object element;
        private int index;

        /**
         * Used before setSnapshot fills the fields in.
         */
        SetOperation() {
            super(OperationType.ARRAY_SET);
        }

        SetOperation(int index, Object element) {
            super(OperationType.ARRAY_SET);
            this.element = GenericUtil.forStore(element);
            this.index = index;
        }

        @Override
        byte[] getSnapshot() {
            Serializer serializer = SerializerBuilder.getDefault();
            // Write order is index, element, timestamp, and setSnapshot reads in the same order.
            serializer.write(index);
            GenericUtil.encode(serializer, element);
            serializer.write(ts);

            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            Deserializer deserializer = DeserializerBuilder.getDefault(snapshot);
            index = deserializer.readInt();
            element = GenericUtil.decode(deserializer);
            ts = deserializer.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return new StringBuilder().append("[").append(ts).append("]")
                    .append(index).append(",")
                    .append(element).toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl data) {
            return ((KaleidoArray<?>) data).setLocal(index, element, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl data) {
            return ((KaleidoArray<?>) data).setRemote(index, element, ts);
        }
    }

    final static class MSetOperation extends Operation {

        private List<Object> setList;

        private int index;

        MSetOperation() {
            super(OperationType.ARRAY_MSET);
        }

        MSetOperation(int index, Collection<Object> elements) {
            super(OperationType.ARRAY_MSET);
            setList = new ArrayList<>();

            for (Object e : elements) {
                setList.add(GenericUtil.forStore(e));
            }

            this.index = index;
        }

        @Override
        byte[] getSnapshot() {
            Serializer serializer = SerializerBuilder.getDefault();
            serializer.write(index);
            // The timestamp precedes the elements because no count is written; the list length
            // comes from the bytes that remain.
            serializer.write(ts);

            for (Object e : setList) {
                GenericUtil.encode(serializer, e);
            }

            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            Deserializer deserializer = DeserializerBuilder.getDefault(snapshot);
            index = deserializer.readInt();
            setList = new ArrayList<>();
            ts = deserializer.readTimestamp();

            while (deserializer.hasMore()) {
                Object elem = GenericUtil.decode(deserializer);
                setList.add(elem);
            }
        }

        @Override
        String toStringOfParams() {

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[");
            stringBuilder.append(ts);
            stringBuilder.append("] ");
            stringBuilder.append(index);
            stringBuilder.append(",");
            stringBuilder.append("{ ");

            for (Object e : setList) {
                stringBuilder.append(e);
                stringBuilder.append(" ");
            }

            stringBuilder.append("}");
            return stringBuilder.toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl data) {
            return ((KaleidoArray<?>) data).setAllLocal(index, setList, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl data) {
            return ((KaleidoArray<?>) data).setAllRemote(index, setList, ts);
        }

    }

    class RunnableDelivery extends BaseRunnableDelivery {

        RunnableDelivery() {
            super(KaleidoArray.this.opHandler);
        }

        Runnable getRunnableOfSetRemote(int index, Object old, Object newE) {

            // When off() reports true, no runnable is built and null is returned.
            if (off()) {
                return null;
            }

            final OperationHandler<E> handler = (OperationHandler<E>) KaleidoArray.this.opHandler;
            // Values are converted now, at creation time, not when the handler runs.
            final E elementOld = GenericUtil.forReturn(old, elemClass);
            final E elementNew = GenericUtil.forReturn(newE, elemClass);

            return new Runnable() {

                @Override
                public void run() {
                    handler.onSet(KaleidoArray.this, index, elementOld, elementNew);
                }
            };
        }

        Runnable getRunnableOfMSetRemote(int index, List<Object> oldElements, List<Object> newElements) {

            if (off()) {
                return null;
            }

            final OperationHandler<E> handler = (OperationHandler<E>) KaleidoArray.this.opHandler;
            final List<E> oldLst = new ArrayList<>();
            final List<E> newLst = new ArrayList<>();

            // oldElements and newElements always have the same length, as setAllRemote builds them
            // together.
            for (int pos = 0; pos < oldElements.size(); pos++) {
                oldLst.add(pos, GenericUtil.forReturn(oldElements.get(pos), elemClass));
                newLst.add(pos, GenericUtil.forReturn(newElements.get(pos), elemClass));
            }

            return new Runnable() {

                @Override
                public void run() {
                    handler.onSetAll(KaleidoArray.this, index, oldLst, newLst);
                }
            };
        }
    }
}
