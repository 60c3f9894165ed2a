/*
 * Implements a replicated list that keeps its elements in a doubly linked chain between two
 * sentinel nodes. A map from each node's key (timestamp plus delimiter) to the node lets
 * operations name positions by key instead of by index. Public Deque, Collection, index and cursor
 * methods resolve a key under readLock, wrap it in an AddOperation, SetOperation, MAddOperation,
 * RemoveOperation or MRemoveOperation, and pass it to execute. Each operation's executeLocal calls
 * the matching local method here, and its executeRemote calls the remote one. Removal swaps a live
 * node for a tombstone with the same key, so later operations that name it still find a place, and
 * garbageCollect drops old tombstones. Remote methods build Runnables through RunnableDelivery to
 * report changes to an OperationHandler, and the snapshot methods serialize the whole chain,
 * tombstones included.
 */
package com.naver.kaleido;

import static com.naver.kaleido.PrivOperationType.OperationType.LIST_ADD;
import static com.naver.kaleido.PrivOperationType.OperationType.LIST_MADD;
import static com.naver.kaleido.PrivOperationType.OperationType.LIST_MREMOVE;
import static com.naver.kaleido.PrivOperationType.OperationType.LIST_REMOVE;
import static com.naver.kaleido.PrivOperationType.OperationType.LIST_SET;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivTimestamp.Timestamp;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Element order is the chain order of live nodes from head to tail. Tombstones stay in the chain,
 * but index counting, value searches and array copies skip them.
 */
public final class KaleidoLinkedList<E> extends CapacityLimitedDataType implements KaleidoDataType,
        Collection<E>, Deque<E> {

    /**
     * Element class. It is used to build typed arrays, to reject search values whose exact class
     * differs, and to convert stored values back with GenericUtil.forReturn. setTypeClasses can
     * replace it.
     */
    private Class<E> eClass;

    /**
     * Maps a key to the node currently in place: head, each live node and each tombstone still
     * linked. kill's tombstone is put under the same key, so a lookup after removal returns the
     * tombstone. tail is never put here.
     */
    private Map<HashKey, Node> hashTable;
    private final Node head;
    private final Node tail;

    /**
     * Counts live nodes only; tombstones are not included. Index checks, array lengths and
     * getNumOfTombstones rely on it.
     */
    private int size;

    KaleidoLinkedList(PrivUid.Dtuid uid, String name, int ownerclientNum, Class<E> typeClass,
                      PrivDataProperty.DataProperty property) {
        super(uid, name, PrivDataType.FullDataType.LINKEDLIST,
                new PrivDataTypeSpec.FullDataTypeSpec(typeClass), ownerclientNum, property);
        this.eClass = typeClass;
        hashTable = new ConcurrentHashMap<>();
        this.head = new Node(this, null, null, PrivTimestamp.Timestamp.oldest);
        // Both sentinels get Timestamp.oldest with delimiter 0, so their HashKeys are equal. Only
        // head goes into hashTable, so a lookup by tail's key returns head.
        this.tail = new Node(this, this.head, null, PrivTimestamp.Timestamp.oldest);
        this.head.next = this.tail;
        hashTable.put(this.head.key, this.head);
        size = 0;
    }

    /**
     * The shorter overloads forward to the six-argument create, passing null for the omitted
     * initData or dataHandler.
     */
    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String name,
                                                  KaleidoAcl acl, @Nonnull Class<E> typeClass) {
        return create(client, name, acl, typeClass, null, null);
    }

    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String name,
                                                  KaleidoAcl acl, @Nonnull Class<E> typeClass,
                                                  DataHandler<? extends KaleidoDataType> dataHandler) {
        return create(client, name, acl, typeClass, null, dataHandler);
    }

    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String name,
                                                  KaleidoAcl acl, @Nonnull Class<E> typeClass, Collection<E> initData) {
        return create(client, name, acl, typeClass, initData, null);
    }

    @SuppressWarnings("unchecked")
    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client,
                                                  @Nonnull String name,
                                                  KaleidoAcl acl, @Nonnull Class<E> typeClass,
                                                  Collection<E> initData,
                                                  DataHandler<? extends KaleidoDataType> dataHandler) {
        // The cast assumes the client is a KaleidoClientImpl; any other implementation fails here
        // with ClassCastException.
        KaleidoClientImpl kaleidoClientImpl = (KaleidoClientImpl) client;
        checkCreate(kaleidoClientImpl, name);
        KaleidoLinkedList<E> kaleidoLinkedList = new KaleidoLinkedList<>(new PrivUid.Dtuid(), name,
                kaleidoClientImpl.getClientId().getNum(), typeClass,
                createDataProperty(kaleidoClientImpl, acl));
        // init runs before createCommon and calls maddLocal directly rather than through execute,
        // so initial elements are set up as plain local state with Timestamp.oldest. A null
        // initData adds nothing.
        kaleidoLinkedList.init(initData);
        createCommon(kaleidoClientImpl, kaleidoLinkedList, dataHandler);
        return kaleidoLinkedList;
    }

    public static <E> KaleidoLinkedList<E> attach(@Nonnull KaleidoClient client, @Nonnull String name,
                                                  @Nonnull Class<E> typeClass) {
        return attach(client, name, typeClass, null);
    }

    @SuppressWarnings("unchecked")
    public static <E> KaleidoLinkedList<E> attach(@Nonnull KaleidoClient client,
                                                  @Nonnull String name,
                                                  @Nonnull Class<E> typeClass,
                                                  DataHandler<? extends KaleidoDataType> dataHandler) {
        // attach uses the client's default ACL and passes isCreatableMode false, while both
        // attachOrCreate overloads pass true.
        return doAttachOrCreate(client, name, client.getDefaultAcl(), typeClass, dataHandler, false);
    }

    public static <E> KaleidoLinkedList<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name,
                                                          KaleidoAcl acl, @Nonnull Class<E> typeClass) {
        return doAttachOrCreate(client, name, acl, typeClass, null, true);
    }

    public static <E> KaleidoLinkedList<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name,
                                                          KaleidoAcl acl, @Nonnull Class<E> typeClass,
                                                          DataHandler<? extends KaleidoDataType> dataHandler) {
        return doAttachOrCreate(client, name, acl, typeClass, dataHandler, true);
    }

    /**
     * olde is the element array from before a snapshot was applied, and the current contents are
     * read now without locking. The Runnable therefore hands onSnapshot both arrays as captured at
     * this call, not at the time it runs.
     */
    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object olde) {
        OperationHandler<E> operationHandler = (OperationHandler<E>) opHandler;
        Object[] oldarray = (Object[]) olde;
        Object[] newarray = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                operationHandler.onSnapshot(KaleidoLinkedList.this, (E[]) oldarray, (E[]) newarray);
            }

        };
    }

    /**
     * Only a handler that implements this class's nested OperationHandler is stored. Any other
     * handler type is ignored and opHandler keeps its previous value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        if (handler instanceof OperationHandler) {
            opHandler = handler;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    E[] getAsNativeObjectWithNoLock() {
        // The array length is size, so toArrayWithNoLock fills it exactly and writes no trailing
        // null.
        return (E[]) toArrayWithNoLock((Object[]) Array.newInstance(eClass, size));
    }

    /**
     * Inserts a remote value after the node keyed pos, but first skips past every following node
     * whose key timestamp is newer than ts, so concurrent inserts at one anchor end up newest
     * first everywhere. Example with ts 5 newer than ts 3: chain A B, a local X(5) after A gives A
     * X B. A remote Y(3) at A skips X and gives A X Y B. A replica holding A Y B that receives X
     * stops at Y and also gets A X Y B.
     */
    Object addRemote(Object value, HashKey pos,
                     Timestamp ts) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();

        Node p = getNodeFromHashtable(pos);
        // Tombstones keep their key, so the same rule skips them. The walk stops at tail as long
        // as ts does not compare below Timestamp.oldest, tail's key timestamp.
        while(ts.compareTo(p.next.key.ts) < 0) {
            p = p.next;
        }

        Node nn = p.next;
        Node node = new LiveNode(this, value, p, nn, ts);
        nn.prev = node;
        p.next = node;
        size++;
        hashTable.put(node.key, node);

        // The handler's cursor sits on the anchor p, so its next element is the new value while
        // the chain is unchanged.
        return runnableDelivery.getRunnableOfAddRemote(p, value);
    }

    @SuppressWarnings("unchecked")
    private static <E> KaleidoLinkedList<E> doAttachOrCreate(@Nonnull KaleidoClient client,
                                                             @Nonnull String name, KaleidoAcl acl,
                                                             @Nonnull Class<E> typeClass,
                                                             DataHandler<? extends KaleidoDataType> dataHandler,
                                                             boolean isCreatableMode) {
        KaleidoClientImpl kaleidoClientImpl = (KaleidoClientImpl) client;
        // checkAttach yields an already known instance when one exists, and that instance is
        // returned as is. Otherwise a fresh empty list is built and handed to attachCommon.
        KaleidoDataType type =
                checkAttach(kaleidoClientImpl, name, DataType.LINKEDLIST,
                        new PrivDataTypeSpec.FullDataTypeSpec(typeClass), dataHandler, isCreatableMode);
        if (type != null) {
            return (KaleidoLinkedList<E>) type;
        }
        KaleidoLinkedList<E> linkedList = new KaleidoLinkedList<>(new PrivUid.Dtuid(), name,
                kaleidoClientImpl.getClientId().getNum(), typeClass, createDataProperty(kaleidoClientImpl,
                acl));
        attachCommon(kaleidoClientImpl, linkedList, isCreatableMode, dataHandler);
        return linkedList;
    }

    @Override
    void init(Object init) {
        if (init == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Iterator<Object> iter = ((Collection<Object>) init).iterator();
        ArrayList<Object> values = new ArrayList<>();
        while (iter.hasNext()) {
            Object next = iter.next();
            Object value = GenericUtil.forStore(next);
            values.add(value);
        }
        // On an empty list searchNextLiveNodeOrTail(head) is tail, whose key equals head's, so
        // maddLocal's lookup resolves to head and the values go at the front. If the capacity
        // check in maddLocal fails, nothing is inserted.
        maddLocal(values, searchNextLiveNodeOrTail(head).key, Timestamp.oldest);
    }

    @Override
    void doUnload() {
        Node p = head.next;
        while (p != tail) {
            Node next = p.next;
            p.dispose();
            p = next;
        }
        head.next = tail;
        tail.prev = head;

        hashTable.clear();
        hashTable.put(head.key, head);
        this.size = 0;
    }

    @Override
    void garbageCollect(short obsoleteEpoch) {
        try {
            writeLock.lock();
            // prev always trails the last node kept, so each unlinked tombstone is bridged by
            // pointing prev straight at the node after it.
            Node prev = head;
            Node p = head.next;
            while (p != tail) {
                // Live nodes always stay. A tombstone stays while its precedence epoch is above
                // obsoleteEpoch. Otherwise it is unlinked and its key dropped from hashTable, and
                // operations naming that key no longer find it.
                if (p instanceof LiveNode || p.precedence.getEpoch() > obsoleteEpoch) {
                    prev = p;
                    p = p.next;
                } else {
                    Node next = p.next;
                    prev.next = next;
                    if (next != null) {
                        next.prev = prev;
                    }
                    hashTable.remove(p.key);
                    p.prev = null;
                    p.next = null;
                    p.key = null;
                    p = next;
                }
            }
        } finally {
            writeLock.unlock();
        }
    }


    @Override
    String getSummary() {
        return "size: " + size;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E[] getAsNativeObject() {
        // Same result as getAsNativeObjectWithNoLock, but toArray holds readLock during the copy.
        return toArray((E[]) Array.newInstance(eClass, size));
    }

    /**
     * Inserts every value directly after the node keyed pos, with no timestamp skipping, and
     * returns true. When overflowWhenAddElements rejects the batch it returns NO_OP and adds none
     * of the values.
     */
    Object maddLocal(Collection<Object> values, HashKey pos, Timestamp ts) {
        if (overflowWhenAddElements(values)) {
            return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
        }
        Node p = getNodeFromHashtable(pos);
        maddCommon(values, p, ts);
        return true;
    }

    @Override
    Object[] getPrintJson() {
        // The array is sized from size before readLock is taken. The walk under the lock fills one
        // slot per live node with its printable form.
        Object[] printJson = (Object[]) Array.newInstance(Object.class, size);
        readLock.lock();
        try {
            int idx = 0;
            Node p = head;
            while ((p = p.next) != tail) {
                if (p instanceof LiveNode) {
                    LiveNode dataNode = (LiveNode) p;
                    printJson[idx++] = dataNode.getPrint(eClass);
                }
            }
        } finally {
            readLock.unlock();
        }
        return printJson;
    }

    @Override
    byte[] getSnapshot() {
        readLock.lock();
        try {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(size);
            // hashTable holds head plus one entry per chain node, so subtracting 1 gives the
            // number of live nodes and tombstones written below.
            serializer.write(hashTable.size() - 1);
            Node p = head;
            while ((p = p.next) != tail) {
                serializer.write(p.getMetaBytes());
                if (p instanceof LiveNode) {
                    LiveNode dataNode = (LiveNode) p;
                    GenericUtil.encode(serializer, dataNode.get());
                }
            }
            return serializer.finish();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    void setSnapshot(byte[] snapshot) {
        writeLock.lock();
        try {
            unlinkAll();
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            this.size = deserializer.readInt();
            int nodeCount = deserializer.readInt();
            Node p = head;
            head.next = tail;
            tail.prev = head;
            for (int i = 0; i < nodeCount; i++) {
                // Live nodes are built here with a null value, and the value decoded right after
                // fills them, matching getSnapshot's layout.
                Node node = Node.constructByMetaBytes(this, deserializer.readByteArray(), p, tail);
                if (node instanceof LiveNode) {
                    Object value = GenericUtil.decode(deserializer);
                    LiveNode dataNode = (LiveNode) node;
                    dataNode.set(value);
                }
                tail.prev = node;
                p.next = node;
                hashTable.put(node.key, node);
                p = node;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clears every node's links, key and precedence, calls remove on live nodes, then resets the
     * sentinels and hashTable to the empty state. size is left for the caller to set.
     */
    private void unlinkAll() {
        Node p = head.next;
        while (p != tail) {
            Node next = p.next;
            if (p instanceof LiveNode) {
                ((LiveNode) p).remove();
            }
            p.prev = null;
            p.next = null;
            p.key = null;
            p.precedence = null;
            p = next;
        }
        hashTable.clear();
        head.next = tail;
        tail.prev = head;
        hashTable.put(head.key, head);
    }

// -------------------------------------- Deque's public methods --------------------------------------

    @Override
    public E getFirst() {
        E e = peekFirst();
        if (e == null) {
            throw new NoSuchElementException();
        }
        return e;
    }

    @Override
    public E peekFirst() {
        Node node;
        try {
            readLock.lock();
            node = searchNextLiveNodeOrTail(head);
        } finally {
            readLock.unlock();
        }
        if (node == tail) {
            return null;
        }
        return ((LiveNode) node).get(eClass);
    }

    @Override
    public E peek() {
        return peekFirst();
    }

    @Override
    public E element() {
        return getFirst();
    }

    @Override
    public E getLast() {
        E e = peekLast();
        if (e == null) {
            throw new NoSuchElementException();
        }
        return e;
    }

    @Override
    public E peekLast() {
        Node node;
        try {
            readLock.lock();
            node = searchPrevLiveNodeOrHead(tail);
        } finally {
            readLock.unlock();
        }
        if (node == head) {
            return null;
        }
        return ((LiveNode) node).get(eClass);
    }

    @Override
    public void addLast(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        Node pos;
        try {
            readLock.lock();
            pos = searchPrevLiveNodeOrHead(tail);
        } finally {
            readLock.unlock();
        }
        AddOperation addOp = new AddOperation(pos.key, e);
        execute(addOp);
    }

    @Override
    public boolean add(E e) {
        addLast(e);
        return true;
    }

    @Override
    public boolean offer(E e) {
        addLast(e);
        return true;
    }

    @Override
    public boolean offerLast(E e) {
        addLast(e);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(Collection<? extends E> c) {
        if (c == null) {
            throw new NullPointerException();
        }
        Node pos;
        try {
            readLock.lock();
            pos = searchPrevLiveNodeOrHead(tail);
        } finally {
            readLock.unlock();
        }
        MAddOperation maddOp = new MAddOperation(pos.key, (Collection<Object>) c);
        execute(maddOp);
        return true;
    }

    @Override
    public void addFirst(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        AddOperation addOp = new AddOperation(head.key, e);
        execute(addOp);
    }

    @Override
    public boolean offerFirst(E e) {
        addFirst(e);
        return true;
    }

    @Override
    public void push(E e) {
        addFirst(e);
    }

    @Override
    public E removeFirst() {
        E e = pollFirst();
        if (e == null) {
            throw new NoSuchElementException();
        }
        return e;
    }

    @Override
    public E remove() {
        return removeFirst();
    }

    @Override
    public E poll() {
        return pollFirst();
    }

    @Override
    public E pollFirst() {
        Node get;
        try {
            readLock.lock();
            get = searchNextLiveNodeOrTail(head);
        } finally {
            readLock.unlock();
        }
        if (get == tail) {
            return null;
        }

        RemoveOperation removeOp = new RemoveOperation(get.key);
        Object ret = execute(removeOp);
        if (ret == PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
            return null;
        }
        @SuppressWarnings("unchecked")
        E element = (E) ret;
        return element;

    }

    @Override
    public E pop() {
        return removeFirst();
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        LiveNode found;
        try {
            readLock.lock();
            found = searchFirstOccurrenceLiveNode(o);
        } finally {
            readLock.unlock();
        }
        if (found == null) {
            return false;
        }

        Operation removeOp = new RemoveOperation(found.key);
        Object ret = execute(removeOp);

        return (ret != PrivKaleidoData.KaleidoDataTypeImpl.NO_OP);
    }

    @Override
    public boolean remove(Object o) {
        return removeFirstOccurrence(o);
    }

    @Override
    public E removeLast() {
        E e = pollLast();
        if (e == null) {
            throw new NoSuchElementException();
        }
        return e;
    }

    @Override
    public E pollLast() {
        Node get;
        try {
            readLock.lock();
            get = searchPrevLiveNodeOrHead(tail);
        } finally {
            readLock.unlock();
        }
        if (get == head) {
            return null;
        }

        RemoveOperation removeOp = new RemoveOperation(get.key);
        Object ret = execute(removeOp);
        if (ret == PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
            return null;
        }
        @SuppressWarnings("unchecked")
        E element = (E) ret;
        return element;

    }


    /**
     * searchPositionByIndexWithReadLock returns the live node at index - 1, or head for index 0,
     * so the new element lands at index. index may equal size to append. The declared exception is
     * this class's nested checked type.
     */
    public void add(int index, E element) throws IndexOutOfBoundsException {
        if (element == null) {
            throw new NullPointerException();
        }

        Node pos = searchPositionByIndexWithReadLock(index);
        Operation addOp = new AddOperation(pos.key, element);
        execute(addOp);
    }

    public boolean addAll(int index, Collection<? extends E> c) throws IndexOutOfBoundsException {
        if (c == null) {
            throw new NullPointerException();
        }
        Node pos = searchPositionByIndexWithReadLock(index);
        MAddOperation maddOp = new MAddOperation(pos.key, (Collection<Object>) c);
        execute(maddOp);
        return true;
    }

    /**
     * Finds the live node at index under readLock and removes it by key. Returns the removed
     * value, or null when execute yields NO_OP.
     */
    public E remove(int index) throws IndexOutOfBoundsException {
        Node get = searchLiveNodeByIndexWithReadLock(index);
        RemoveOperation removeOp = new RemoveOperation(get.key);
        Object ret = execute(removeOp);
        if (ret == PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
            return null;
        }
        @SuppressWarnings("unchecked")
        E element = (E) ret;
        return element;
    }

    /**
     * Returns the previous value from setLocal, or null when the node is no longer live or the
     * capacity check rejects the replacement.
     */
    public E set(int index, E element) throws IndexOutOfBoundsException {
        if (element == null) {
            throw new NullPointerException();
        }
        Node get = searchLiveNodeByIndexWithReadLock(index);
        Operation setOp = new SetOperation(get.key, element);
        Object ret = execute(setOp);
        if (ret == PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
            return null;
        }
        @SuppressWarnings("unchecked")
        E v = (E) ret;
        return v;
    }

    public E get(int index) throws IndexOutOfBoundsException {
        return searchLiveNodeByIndexWithReadLock(index).get(eClass);
    }

    /**
     * Returns -1 when o is absent, or when its exact class differs from eClass unless eClass is
     * Object.
     */
    public int indexOf(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        try {
            readLock.lock();
            return searchFirstOccurrenceIndex(o);
        } finally {
            readLock.unlock();
        }
    }

    public int lastIndexOf(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        try {
            readLock.lock();
            return searchLastOccurrenceIndex(o);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean contains(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        LiveNode n;
        try {
            readLock.lock();
            n = searchFirstOccurrenceLiveNode(o);
        } finally {
            readLock.unlock();
        }
        return n != null;
    }


    @Override
    public boolean removeLastOccurrence(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        LiveNode found;
        try {
            readLock.lock();
            found = searchLastOccurrenceLiveNode(o);
        } finally {
            readLock.unlock();
        }
        if (found == null) {
            return false;
        }

        Operation removeOp = new RemoveOperation(found.key);
        Object ret = execute(removeOp);

        return (ret != PrivKaleidoData.KaleidoDataTypeImpl.NO_OP);
    }

    /**
     * Carries a stored-form value and the key of the node to insert after; ts comes from
     * Operation. getSnapshot and setSnapshot must agree on the order: value, key bytes, timestamp.
     */
    static final class AddOperation
            extends Operation {
        private Object value;
        private HashKey pos;

        AddOperation(HashKey pos, Object e) {
            super(LIST_ADD);
            this.value = GenericUtil.forStore(e);
            this.pos = pos;
        }

        /**
         * Empty form for decoding. setSnapshot then fills value, pos and ts.
         */
        AddOperation() {
            super(LIST_ADD);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            GenericUtil.encode(serializer, value);
            serializer.write(pos.getBytes());
            serializer.write(ts);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            this.value = GenericUtil.decode(deserializer);
            this.pos = new HashKey(deserializer.readByteArray());
            this.ts = deserializer.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "TS[" + ts + "] pos:" + pos + ", value:" + value;
        }

        /**
         * The local path links the value directly after pos. The remote path goes through
         * addRemote, which first skips nodes with newer key timestamps.
         */
        @Override
        Object executeLocal(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).addLocal(value, pos, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).addRemote(value, pos, ts);
        }
    }

    /**
     * Carries the target node's key and the new value in stored form. It is serialized in the same
     * order as AddOperation.
     */
    static final class SetOperation
            extends Operation {
        private HashKey pos;
        private Object value;

        SetOperation(HashKey pos, Object e) {
            super(LIST_SET);
            this.pos = pos;
            this.value = GenericUtil.forStore(e);
        }

        SetOperation() {
            super(LIST_SET);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            GenericUtil.encode(serializer, value);
            serializer.write(pos.getBytes());
            serializer.write(ts);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            this.value = GenericUtil.decode(deserializer);
            this.pos = new HashKey(deserializer.readByteArray());
            this.ts = deserializer.readTimestamp();
        }

        @Override
        public String toStringOfParams() {
            return "TS[" + ts + "] pos:" + pos + ", value:" + value;
        }

        /**
         * Local sets overwrite unconditionally, while remote ones apply only if ts is newer than
         * the node's precedence.
         */
        @Override
        Object executeLocal(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).setLocal(pos, value, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).setRemote(pos, value, ts);
        }
    }

    /**
     * The constructor copies c into a new list, converting each element with GenericUtil.forStore.
     * It throws NullPointerException at the first null, so no batch containing null is ever built.
     */
    static final class MAddOperation
            extends Operation {
        private HashKey pos;
        private Collection<Object> values;

        MAddOperation(HashKey pos, Collection<Object> c) {
            super(LIST_MADD);
            values = new ArrayList<>();
            for (Object o : c) {
                if (o == null) {
                    throw new NullPointerException();
                }
                values.add(GenericUtil.forStore(o));
            }
            this.pos = pos;
        }

        MAddOperation() {
            super(LIST_MADD);
        }

        /**
         * Key and timestamp come first and the values last, because setSnapshot has no count and
         * reads values until the bytes run out.
         */
        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(pos.getBytes());
            serializer.write(ts);
            for (Object value : values) {
                GenericUtil.encode(serializer, value);
            }
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            this.values = new ArrayList<>();
            this.pos = new HashKey(deserializer.readByteArray());
            this.ts = deserializer.readTimestamp();
            while (deserializer.hasMore()) {
                values.add(GenericUtil.decode(deserializer));
            }
        }

        @Override
        String toStringOfParams() {
            StringBuilder vbuilder = new StringBuilder();
            for (Object v : values) {
                vbuilder.append(v).append(" ");
            }
            return "TS[" + ts + "] pos:" + pos + ", value:" + vbuilder;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).maddLocal(values, pos, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).maddRemote(values, pos, ts);
        }
    }

    /**
     * Names one node by key. executeRemote passes null outerDeliveries, so removeRemote builds its
     * own onRemove Runnable.
     */
    static final class RemoveOperation
            extends Operation {
        HashKey pos;

        RemoveOperation(HashKey pos) {
            super(LIST_REMOVE);
            this.pos = pos;
        }

        RemoveOperation() {
            super(LIST_REMOVE);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(pos.getBytes());
            serializer.write(ts);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            this.pos = new HashKey(deserializer.readByteArray());
            this.ts = deserializer.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "TS[" + ts + "] pos:" + pos;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).removeLocal(pos, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).removeRemote(pos, ts, null);
        }
    }

    /**
     * Keeps the caller's key list as given. getSnapshot writes the timestamp first and then each
     * key's bytes, and setSnapshot reads keys until no bytes remain.
     */
    static final class MRemoveOperation
            extends Operation {
        private List<HashKey> posList;

        MRemoveOperation(List<HashKey> posList) {
            super(LIST_MREMOVE);
            this.posList = posList;
        }

        public MRemoveOperation() {
            super(LIST_MREMOVE);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(ts);
            for (HashKey pos : posList) {
                serializer.write(pos.getBytes());
            }
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            this.ts = deserializer.readTimestamp();
            this.posList = new ArrayList<>();
            while (deserializer.hasMore()) {
                posList.add(new HashKey(deserializer.readByteArray()));
            }
        }

        @Override
        String toStringOfParams() {
            StringBuilder idxbuilder = new StringBuilder();
            for (HashKey idx : posList) {
                idxbuilder.append(idx).append(" ");
            }
            return "TS[" + ts + "] pos:" + idxbuilder;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).mremoveLocal(posList, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl unit) {
            return ((KaleidoLinkedList) unit).mremoveRemote(posList, ts);
        }
    }

    /**
     * Links a new live node with delimiter 0 directly after the node keyed pos and registers its
     * key. The capacity check runs first, so a rejected value changes nothing and returns NO_OP.
     */
    Object addLocal(Object value, HashKey pos, Timestamp ts) {
        if (overflowWhenAddElement(value)) {
            return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
        }
        Node p = getNodeFromHashtable(pos);
        Node nn = p.next;
        Node node = new LiveNode(this, value, p, nn, ts);
        nn.prev = node;
        p.next = node;
        size++;
        hashTable.put(node.key, node);
        return true;
    }

    /**
     * Uses addRemote's skip rule to find where the batch starts, then inserts the values in input
     * order from there. The handler cursor is recorded at p before maddCommon runs.
     */
    Object maddRemote(Collection<Object> values, HashKey pos, Timestamp ts) {
        RunnableDelivery deliveries = new RunnableDelivery();
        Node p = getNodeFromHashtable(pos);
        while (ts.compareTo(p.next.key.ts) < 0) {
            p = p.next;
        }

        deliveries.maddRemote(p, values);
        maddCommon(values, p, ts);

        return deliveries.getRunnableOfMAddRemote();
    }



    /**
     * For a live node: swaps it for a tombstone whose precedence is ts and reports the removed
     * value. The value goes into outerDeliveries when mremoveRemote calls (returning true), or
     * into this call's own onRemove Runnable otherwise. For a tombstone: nothing is relinked, its
     * precedence is raised to ts if ts is newer, and NO_OP is returned.
     */
    Object removeRemote(HashKey pos, Timestamp ts,
                        RunnableDelivery outerDeliveries) {
        RunnableDelivery deliveries = new RunnableDelivery();
        Node p = getNodeFromHashtable(pos);

        if (p instanceof LiveNode) {
            LiveNode dataNode = (LiveNode) p;
            if (outerDeliveries != null) {
                outerDeliveries.mremoveRemote(dataNode);
            } else {
                deliveries.removeRemote(p, dataNode);
            }

            // kill returns a new tombstone Node with the same key and neighbours. The next two
            // lines point those neighbours at it, and the put replaces the map entry, so the old
            // live node is fully detached.
            Node d = dataNode.kill(ts);

            d.prev.next = d;
            d.next.prev = d;
            size--;
            hashTable.put(d.key, d);
            if (outerDeliveries != null) {
                return true;
            }
            return deliveries.getRunnableOfRemoveRemote();
        }

        // Keeping the newest timestamp as a tombstone's precedence postpones its removal, since
        // garbageCollect compares the epoch of this precedence.
        if (p.getPrecedence().compareTo(ts) < 0) {
            p.setPrecedence(ts);
        }
        return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
    }

    /**
     * Removes each key with one shared RunnableDelivery, so all removed values reach the handler
     * in a single onClear call. Returns NO_OP only when none of the keys named a live node.
     */
    Object mremoveRemote(List<HashKey> posList, Timestamp ts) {
        RunnableDelivery deliveries = new RunnableDelivery();

        boolean isMRemoved = false;

        for (HashKey pos : posList) {
            if (removeRemote(pos, ts, deliveries) != PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
                isMRemoved = true;
            }
        }
        if (isMRemoved) {
            return deliveries.getRunnableOfMRemoveRemote();
        }
        return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
    }

    void maddCommon(Collection<Object> values, Node p, Timestamp ts) {
        int delimiter = 1;
        for (Object value : values) {
            Node nn = p.next;
            // All values share ts, and delimiter 1, 2, 3, … keeps their keys distinct from each
            // other and from head's (Timestamp.oldest, 0), which init's values share ts with. Each
            // new node is the anchor for the next, so input order is kept. Example: three values
            // at T get keys T:1, T:2 and T:3.
            Node node = new LiveNode(this, value, p, nn, ts, delimiter++);
            nn.prev = node;
            p.next = node;
            size++;
            hashTable.put(node.key, node);
            p = node;
        }
    }

    /**
     * Reads the value before kill detaches the live node, then performs the same tombstone swap as
     * removeRemote and returns that value. A tombstone target yields NO_OP and its precedence is
     * left unchanged.
     */
    Object removeLocal(HashKey pos, Timestamp ts) {
        Node p = getNodeFromHashtable(pos);

        if (p instanceof LiveNode) {
            LiveNode dataNode = (LiveNode) p;
            Object value = dataNode.get(eClass);

            Node d = dataNode.kill(ts);

            d.prev.next = d;
            d.next.prev = d;
            size--;
            hashTable.put(d.key, d);
            return value;
        } else {
            return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
        }
    }


    /**
     * Replaces the value in place and stamps ts as the node's precedence, which later remote sets
     * must be newer than to win. Returns the old value, or NO_OP when the target is a tombstone or
     * the capacity check rejects swapping old for new.
     */
    Object setLocal(HashKey pos, Object value, Timestamp ts) {
        Node p = getNodeFromHashtable(pos);
        if (p instanceof LiveNode) {
            LiveNode dataNode = (LiveNode) p;
            Object ret = dataNode.get(eClass);
            if (overflowWhenReplaceElement(ret, value)) {
                return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
            }
            dataNode.set(value);
            dataNode.setPrecedence(ts);
            return ret;
        } else {
            return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
        }
    }

    /**
     * Last writer wins: the value changes only when the node's precedence, or its key timestamp if
     * none is set, compares older than ts. Example, with timestamps ordered like the numbers: a
     * node set at 7 ignores a remote set at 6 and accepts one at 8.
     */
    Object setRemote(HashKey pos, Object value, Timestamp ts) {
        RunnableDelivery deliveries = new RunnableDelivery();

        Node p = getNodeFromHashtable(pos);
        if (p instanceof LiveNode && p.getPrecedence().compareTo(ts) < 0) {
            LiveNode dataNode = (LiveNode) p;
            deliveries.setRemote(p, dataNode, value);
            dataNode.set(value);
            dataNode.setPrecedence(ts);

            return deliveries.getRunnableOfSetRemote();
        } else {
            return PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;
        }
    }

    /**
     * Returns, as an Integer, how many keys named a live node and were removed. Tombstones and
     * repeated keys add nothing, because the second hit finds a tombstone.
     */
    Object mremoveLocal(List<HashKey> posList, Timestamp ts) {
        int ret = 0;
        for (HashKey pos : posList) {
            if (removeLocal(pos, ts) != PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
                ret++;
            }
        }
        return ret;
    }

    @Override
    @Nonnull
    public <T> T[] toArray(@Nonnull T[] a) {
        if (a == null) {
            throw new NullPointerException();
        }
        readLock.lock();
        try {
            return toArrayWithNoLock(a);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Follows the Collection.toArray(T[]) contract. An array that is too short is replaced by a
     * new one of the same component type with length size. A longer array gets null right after
     * the last element. Example: a of length 5 with three elements ends with a[0..2] filled, a[3]
     * null and a[4] untouched.
     */
    private <T> T[] toArrayWithNoLock(@Nonnull T[] a) {
        int fastsize;
        if (a.length < (fastsize = this.size)) {
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), this.size);
        }

        int idx = 0;
        Node p = head;
        while ((p = p.next) != tail) {
            if (p instanceof LiveNode) {
                LiveNode dataNode = (LiveNode) p;
                a[idx++] = (T) dataNode.get(eClass);
            }
        }

        if (a.length > this.size) {
            a[fastsize] = null;
        }

        return a;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    @Nonnull
    public Object[] toArray() {
        // size is read before toArray takes readLock. If the list has grown by then,
        // toArrayWithNoLock allocates a larger array.
        return toArray(new Object[this.size]);
    }


    /**
     * Steps backward from node, not counting node itself, until it reaches a live node or head.
     * Starting at head returns head. Starting at tail gives the last live node, or head when there
     * is none.
     */
    private Node searchPrevLiveNodeOrHead(Node node) {
        if (node == head) {
            return node;
        }
        Node prev = node;
        do {
            prev = prev.prev;
        } while (!(prev instanceof LiveNode) && prev != head);
        return prev;
    }

    /**
     * Forward twin of searchPrevLiveNodeOrHead. From head it returns the first live node, or tail
     * when the list is empty.
     */
    private Node searchNextLiveNodeOrTail(Node node) {
        if (node == tail) {
            return node;
        }
        Node next = node;
        do {
            next = next.next;
        } while (!(next instanceof LiveNode) && next != tail);
        return next;
    }

    /**
     * The exact-class test rejects subclasses before any comparison. Stored values are compared
     * with o's forStore form, byte arrays by content and all others by equals. idx counts live
     * nodes only, so tombstones never shift indexes.
     */
    private int searchFirstOccurrenceIndex(Object o) {
        if (eClass != Object.class && o.getClass() != eClass) {
            return -1;
        }
        Object value = GenericUtil.forStore(o);
        Node n = this.head.next;
        int idx = 0;
        while (n != this.tail) {
            if (n instanceof LiveNode) {
                LiveNode dataNode = (LiveNode) n;
                if (dataNode.get() instanceof byte[] && Arrays.equals((byte[]) dataNode.get(), (byte[]) value)) {
                    return idx;
                } else if (dataNode.get().equals(value)) {
                    return idx;
                }
                ++idx;
            }
            n = n.next;
        }
        return -1;
    }

    private LiveNode searchFirstOccurrenceLiveNode(Object o) {
        return searchFirstNextOccurrenceLiveNodeFromNode(head.next, o);
    }

    /**
     * Walks back from tail with idx starting at size - 1 and dropping once per live node, so the
     * result is still the match's index counted from the front.
     */
    private int searchLastOccurrenceIndex(Object o) {
        if (eClass != Object.class && o.getClass() != eClass) {
            return -1;
        }
        Object value = GenericUtil.forStore(o);
        Node n = this.tail.prev;
        int idx = this.size - 1;
        while (n != this.head) {
            if (n instanceof LiveNode) {
                LiveNode dataNode = (LiveNode) n;
                if (dataNode.get() instanceof byte[] && Arrays.equals((byte[]) dataNode.get(), (byte[]) value)) {
                    return idx;
                } else if (dataNode.get().equals(value)) {
                    return idx;
                }
                --idx;
            }
            n = n.prev;
        }
        return -1;
    }

    private LiveNode searchLastOccurrenceLiveNode(Object o) {
        return searchFirstPrevOccurrenceLiveNodeFromNode(this.tail.prev, o);
    }

    /**
     * Starts at n itself rather than after it and walks toward tail, so a cursor search includes
     * the node at the cursor's position.
     */
    private LiveNode searchFirstNextOccurrenceLiveNodeFromNode(Node n, Object o) {
        if (eClass != Object.class && o.getClass() != eClass) {
            return null;
        }
        Object value = GenericUtil.forStore(o);
        while (n != this.tail) {
            if (n instanceof LiveNode) {
                LiveNode dataNode = (LiveNode) n;
                if (dataNode.get() instanceof byte[] && Arrays.equals((byte[]) dataNode.get(), (byte[]) o)) {
                    return dataNode;
                } else if (dataNode.get().equals(value)) {
                    return dataNode;
                }
            }
            n = n.next;
        }
        return null;
    }

    /**
     * Starts at n itself and walks toward head. The first match found is the one closest to n.
     */
    private LiveNode searchFirstPrevOccurrenceLiveNodeFromNode(Node n, Object o) {
        if (eClass != Object.class && o.getClass() != eClass) {
            return null;
        }
        Object value = GenericUtil.forStore(o);
        while (n != this.head) {
            if (n instanceof LiveNode) {
                LiveNode dataNode = (LiveNode) n;
                if (dataNode.get() instanceof byte[] && Arrays.equals((byte[]) dataNode.get(), (byte[]) value)) {
                    return dataNode;
                } else if (dataNode.get().equals(value)) {
                    return dataNode;
                }
            }
            n = n.prev;
        }
        return null;
    }


    /**
     * Returns null for a key never inserted, or for one dropped by garbageCollect, unlinkAll or
     * doUnload.
     */
    private Node getNodeFromHashtable(HashKey pos) {
        return hashTable.get(pos);
    }

    /**
     * Checks 0 <= index < size, then counts live nodes from the nearer end. Example: with size 5,
     * index 3 is not below 5 >> 1 = 2, so the walk starts at tail with currentIndex 5 and returns
     * the second live node it meets, at index 3.
     */
    private LiveNode searchLiveNodeByIndexWithReadLock(int index) throws IndexOutOfBoundsException {
        try {
            readLock.lock();
            checkIndexValid(index);
            Node p;
            if (index < (this.size >> 1)) {
                int currentIndex = -1;
                p = head.next;
                while (p != tail) {
                    if (p instanceof LiveNode) {
                        LiveNode dataNode = (LiveNode) p;
                        ++currentIndex;
                        if (currentIndex == index) {
                            return dataNode;
                        }
                    }
                    p = p.next;
                }
            } else {
                int currentIndex = this.size;
                p = tail;
                while ((p = p.prev) != head) {
                    if (p instanceof LiveNode) {
                        LiveNode dataNode = (LiveNode) p;
                        --currentIndex;
                        if (currentIndex == index) {
                            return dataNode;
                        }
                    }
                }
            }

            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the node after which an insert lands at index: head for 0, otherwise the live node
     * at index - 1. index may equal size. Forward it takes index steps, backward from tail it
     * takes size - index + 1 steps, each landing on a live node. Example: size 4, index 3 goes
     * backward through i = 4 and 3 and stops at index 2.
     */
    private Node searchPositionByIndexWithReadLock(int index) throws IndexOutOfBoundsException {
        try {
            readLock.lock();
            checkIndexPositionValid(index);
            if (index == 0) {
                return head;
            } else {
                Node p;
                if (index < (this.size >> 1)) {
                    p = head;
                    for (int i = 1; i <= index; ++i) {
                        // The empty loop body skips tombstones, so each outer step moves to
                        // exactly one further live node.
                        while (!((p = p.next) instanceof LiveNode)) {
                        }
                    }
                } else {
                    p = tail;
                    for (int i = this.size; i >= index; --i) {
                        while (!((p = p.prev) instanceof LiveNode)) {
                        }
                    }
                }

                return p;
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns -1 for head, otherwise the number of live nodes before pos, which is pos's index. A
     * node not found in the chain yields the total number of live nodes passed.
     */
    private int searchIndexByNode(Node pos) {
        if (pos == head) {
            return -1;
        }

        Node p = head;
        int i = 0;
        while ((p = p.next) != tail) {
            if (p instanceof LiveNode) {
                if (p == pos) {
                    return i;
                } else {
                    ++i;
                }
            }
        }
        return i;
    }


    /**
     * Throws this class's nested checked IndexOutOfBoundsException, so every caller must declare
     * or catch it.
     */
    private void checkIndexValid(int index) throws IndexOutOfBoundsException {
        if (!isValidIndex(index)) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + this.size);
        }
    }

    private boolean isValidIndex(int index) {
        return (index >= 0) && (index < this.size);
    }

    private void checkIndexPositionValid(int index) throws IndexOutOfBoundsException {
        if (!isValidIndexPosition(index)) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + this.size);
        }
    }

    /**
     * Insert positions allow index == size, one past the last element, which isValidIndex rejects.
     */
    private boolean isValidIndexPosition(int index) {
        return (index >= 0) && (index <= this.size);
    }



    /**
     * Chain node. Plain Node objects serve as sentinels and tombstones, and LiveNode adds a value.
     * key stays with a position across removal, and precedence holds the timestamp of the newest
     * set or removal.
     */
    private static class Node extends CapacityElement {

        Node prev;
        Node next;
        HashKey key;
        Timestamp precedence;

        Node(final CapacityLimitedDataType dataType, Node prev, Node next, Timestamp key) {
            this(dataType, prev, next, key, 0);
        }

        /**
         * Builds the key from the timestamp and delimiter and leaves precedence null, so
         * getPrecedence falls back to the key's timestamp.
         */
        Node(final CapacityLimitedDataType dataType, Node prev, Node next, Timestamp key, int delimiter) {
            super(dataType, null);

            this.prev = prev;
            this.next = next;
            this.key = new HashKey(key, delimiter);
            this.precedence = null;
        }

        /**
         * Used by kill: reuses the live node's key object and records the removal timestamp as
         * precedence.
         */
        Node(final CapacityLimitedDataType dataType, Node prev, Node next, HashKey key, Timestamp ts) {
            super(dataType, null);

            this.prev = prev;
            this.next = next;
            this.key = key;
            this.precedence = ts;
        }

        void dispose() {
            this.prev = null;
            this.next = null;
            this.key = null;
            remove();
            precedence = null;
        }

        /**
         * A node never set or removed has no explicit precedence, so its creation timestamp stands
         * in. setRemote and removeRemote compare ts against this value.
         */
        Timestamp getPrecedence() {
            return (precedence == null) ? key.ts : precedence;
        }

        void setPrecedence(Timestamp ts) {
            this.precedence = ts;
        }

        @Override
        public String toString() {
            String ret = " [K:" + key;
            if (precedence != null) {
                ret += ", P:" + precedence;
            }
            ret += "]";
            return ret;
        }

        /**
         * Bit flags for getMetaBytes, and they combine. For example, a tombstone with delimiter 2
         * and a precedence is written with flag 2 | 4 = 6.
         */
        protected static byte IS_LIVENODE = 1;
        protected static byte HAS_DELIMITER = 2;
        protected static byte HAS_PRECEDENCE = 4;

        /**
         * Reads the flag and the key timestamp, then the delimiter and the precedence only when
         * their bits are set, mirroring getMetaBytes. A live node is created with a null value for
         * the caller to fill.
         */
        static Node constructByMetaBytes(final CapacityLimitedDataType dataType, byte[] metabytes, Node prev, Node next) {
            Node node = null;
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(metabytes);
            byte flag = deserializer.readByte();
            Timestamp key = deserializer.readTimestamp();
            int delimiter = 0;

            if ((flag & HAS_DELIMITER) == HAS_DELIMITER) {
                delimiter = deserializer.readInt();
            }

            Timestamp precedence = null;
            if ((flag & HAS_PRECEDENCE) == HAS_PRECEDENCE) {
                precedence = deserializer.readTimestamp();
            }

            if ((flag & IS_LIVENODE) == IS_LIVENODE) {
                node = new LiveNode(dataType, null, prev, next, key, delimiter);
            } else {
                node = new Node(dataType, prev, next, key, delimiter);
            }
            node.setPrecedence(precedence);
            return node;
        }

        /**
         * Optional fields are written only when present, and the flag tells the reader which of
         * them follow the key timestamp.
         */
        byte[] getMetaBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            byte flag = 0;
            if (this instanceof LiveNode) {
                flag |= IS_LIVENODE;
            }
            if (key.delimiter != 0) {
                flag |= HAS_DELIMITER;
            }
            if (precedence != null) {
                flag |= HAS_PRECEDENCE;
            }
            serializer.write(flag);
            serializer.write(key.ts);

            if (key.delimiter != 0) {
                serializer.write(key.delimiter);
            }

            if (precedence != null) {
                serializer.write(precedence);
            }

            return serializer.finish();
        }


    }

    /**
     * Node holding a value through CapacityElement's set and get. Removing it replaces this object
     * with a new plain Node rather than changing it.
     */
    private static class LiveNode extends Node {

        LiveNode(final CapacityLimitedDataType dataType, Object value, Node p, Node nn,
                 Timestamp ts) {
            this(dataType, value, p, nn, ts, 0);
        }

        LiveNode(final CapacityLimitedDataType dataType, Object value, Node p, Node nn,
                 Timestamp ts, int delimiter) {
            super(dataType, p, nn, ts, delimiter);
            set(value);
        }

        @Override
        public String toString() {
            Object v = get();
            return v + super.toString();
        }


        /**
         * Returns a tombstone with this node's key, neighbours and ts as precedence. The caller
         * must relink the neighbours to it and replace the hashTable entry. This object's links
         * and precedence are cleared, and remove is called on it.
         */
        Node kill(Timestamp ts) {
            Node d = new Node(getDatatype(), prev, next, key, ts);
            next = null;
            prev = null;
            remove();
            this.setPrecedence(null);

            return d;
        }

        <E> Object getPrint(Class<E> eClass) {
            return GenericUtil.forPrint(get(), eClass);
        }

        <E> E get(Class<E> eClass) {
            return GenericUtil.forReturn(get(), eClass);
        }

    }

    /**
     * Node identity: the insert timestamp plus a delimiter that tells apart the nodes of one
     * batch. equals and hashCode use both fields, so head and tail, both (Timestamp.oldest, 0),
     * are equal keys.
     */
    private static class HashKey {
        final Timestamp ts;
        final int delimiter;

        HashKey(Timestamp ts) {
            this.ts = ts;
            this.delimiter = 0;
        }

        HashKey(Timestamp ts, int delimiter) {
            this.ts = ts;
            this.delimiter = delimiter;
        }

        /**
         * A missing delimiter means 0, matching getBytes, which omits it when 0. Example: key T:3
         * is written as T then 3 and reads back with delimiter 3, while key T is written as T
         * alone and reads back with 0.
         */
        HashKey(byte[] b) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(b);
            ts = deserializer.readTimestamp();
            if (deserializer.hasMore()) {
                delimiter = deserializer.readInt();
            } else {
                delimiter = 0;
            }
        }

        byte[] getBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(ts);
            if (delimiter != 0) {
                serializer.write(delimiter);
            }
            return serializer.finish();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof HashKey)) {
                return false;
            }

            HashKey key = (HashKey) obj;
            return this.ts.equals(key.ts) && this.delimiter == key.delimiter;
        }

        @Override
        public int hashCode() {
            int result = ts.hashCode();
            result = 31 * result + delimiter;
            return result;
        }

        @Override
        public String toString() {
            return ts.toString() + ((delimiter == 0) ? "" : (":" + delimiter));
        }
    }




    /**
     * Checked exception that shadows java.lang.IndexOutOfBoundsException throughout this class. It
     * keeps its text in msg, and toString returns that text.
     */
    public static class IndexOutOfBoundsException extends Exception {
        final String msg;

        IndexOutOfBoundsException(String msg) {
            this.msg = msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }

    @Override
    @Nonnull
    public Iterator<E> iterator() {
        return listIterator();
    }

    @Override
    @Nonnull
    public Iterator<E> descendingIterator() {
        return new DescendingIterator();
    }

    @Nonnull
    public ListIterator<E> listIterator() {
        return new LinkedListCursor();
    }

    @Nonnull
    public ListIterator<E> listIterator(int index) throws IndexOutOfBoundsException {
        return new LinkedListCursor(index);
    }

    /**
     * The cursor starts after the last live element, so previous walks backward from the end.
     */
    public ListIterator<E> listIteratorFromTail() {
        return new LinkedListCursor(tail);
    }

    public Cursor<E> cursor() {
        return new LinkedListCursor();
    }

    public Cursor<E> cursor(int index) throws IndexOutOfBoundsException {
        return new LinkedListCursor(index);
    }

    public Cursor<E> cursorFromLast() {
        return new LinkedListCursor(tail);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean containsAll(@Nonnull Collection<?> c) {
        if (c == null) {
            throw new NullPointerException();
        }

        try {
            readLock.lock();
            Iterator<?> iter = c.iterator();
            while (iter.hasNext()) {
                Object next = iter.next();
                if (next == null) {
                    throw new NullPointerException();
                }
                if (eClass != Object.class && next.getClass() != eClass) {
                    return false;
                }
                if (!contains((E) next)) {
                    return false;
                }
            }
        } finally {
            readLock.unlock();
        }

        return true;
    }

    /**
     * Under readLock, collects the keys of live nodes whose value, converted by get(eClass), is in
     * groups (removeAll) or is not in groups (retainAll). It then removes them all with one
     * MRemoveOperation. The result reports whether any node matched, not what execute did.
     */
    private boolean doRemoveOrRetainAll(boolean isRemoveAll, Collection<?> groups) {
        if (groups == null) {
            throw new NullPointerException();
        }
        readLock.lock();
        boolean isRemovedAll = false;
        List<HashKey> posList = new ArrayList<>();
        List<Object> removedElements = new ArrayList<>();
        try {
            Node p = head.next;
            while (p != tail) {
                if (p instanceof LiveNode) {
                    LiveNode dataNode = (LiveNode) p;
                    if (isRemoveAll) {
                        if (groups.contains(dataNode.get(eClass))) {
                            posList.add(dataNode.key);
                            removedElements.add(dataNode.get());
                            isRemovedAll = true;
                        }
                    } else {
                        if (!groups.contains(dataNode.get(eClass))) {
                            posList.add(dataNode.key);
                            removedElements.add(dataNode.get());
                            isRemovedAll = true;
                        }
                    }
                }
                p = p.next;
            }
        } finally {
            readLock.unlock();
        }
        if (isRemovedAll) {
            Operation mremoveOp = new MRemoveOperation(posList);
            execute(mremoveOp);
        }
        return isRemovedAll;
    }


    @Override
    public boolean retainAll(Collection<?> c) {
        return doRemoveOrRetainAll(false, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return doRemoveOrRetainAll(true, c);
    }

    @Override
    public void clear() {
        List<HashKey> posList = new ArrayList<>(size);
        try {
            readLock.lock();
            Node p = head;
            while ((p = p.next) != tail) {
                if (p instanceof LiveNode) {
                    posList.add(((LiveNode) p).key);
                }
            }
        } finally {
            readLock.unlock();
        }
        if (posList.size() > 0) {
            Operation mremoveOp = new MRemoveOperation(posList);
            execute(mremoveOp);
        }
    }

    @Override
    String getInternalState() {
        readLock.lock();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(super.getInternalState());
            Node p = head.next;
            builder.append("HEAD");
            while (p != null) {
                builder.append("\n-> ");
                if (p instanceof LiveNode) {
                    LiveNode dataNode = (LiveNode) p;
                    builder.append(dataNode.toString());
                } else if (p == tail) {
                    builder.append("TAIL");
                } else {
                    builder.append(p.toString());
                }
                p = p.next;
            }
            return builder.toString();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec dts) {
        eClass = (Class<E>) dts.getValueClass();
    }

    /**
     * Cursor between elements: pos is the live node just before the gap, or head at the front.
     * Each method first re-resolves pos with adjustPositionAsLiveOrHead, because removal swaps a
     * node for a new tombstone object and other edits may happen between calls.
     */
    private class LinkedListCursor implements Cursor<E> {
        private Node pos;

        LinkedListCursor(int index) throws IndexOutOfBoundsException {
            pos = searchPositionByIndexWithReadLock(index);
        }

        LinkedListCursor(Node pos) {
            gotoNode(pos);
        }

        /**
         * With live false, pos is adjusted without taking readLock. RunnableDelivery uses this
         * form while a remote change is being applied.
         */
        LinkedListCursor(Node pos, boolean live) {
            if (live) {
                gotoNode(pos);
            } else {
                this.pos = adjustPositionAsLiveOrHead(pos);
            }
        }

        LinkedListCursor() {
            this(head);
        }

        @Override
        public boolean hasNext() {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                return searchNextLiveNodeOrTail(pos) != tail;
            } finally {
                readLock.unlock();
            }
        }

        /**
         * peek leaves pos where it is. safe returns null at the end instead of throwing, and
         * next() and nextInPlace() both pass safe, so they return null at the end.
         */
        E doNext(boolean peek, boolean safe) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                E ret;
                Node next = searchNextLiveNodeOrTail(pos);
                if (next == tail) {
                    if (safe) {
                        ret = null;
                    } else {
                        throw new NoSuchElementException();
                    }
                } else {
                    if (!peek) {
                        pos = next;
                    }
                    ret = ((LiveNode) next).get(eClass);
                }
                return ret;
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public E next() {
            return doNext(false, true);
        }

        @Override
        public E nextInPlace() {
            return doNext(true, true);
        }


        @Override
        public boolean hasPrevious() {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                return pos != head;
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Returns the value at pos itself, the element just before the gap. Unless peek is set,
         * pos then moves to the previous live node or head.
         */
        E doPrevious(boolean peek, boolean safe) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                E ret;
                if (pos == head) {
                    if (safe) {
                        ret = null;
                    } else {
                        throw new NoSuchElementException();
                    }
                } else {
                    LiveNode dataNode = (LiveNode) pos;
                    if (!peek) {
                        pos = searchPrevLiveNodeOrHead(pos);
                    }
                    ret = dataNode.get(eClass);
                }
                return ret;
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public E previous() {
            return doPrevious(false, true);
        }

        @Override
        public E previousInPlace() {
            return doPrevious(true, true);
        }

        @Override
        public int nextIndex() {
            return previousIndex() + 1;
        }

        /**
         * After adjusting, pos is head or a live node, so searchIndexByNode gives -1 at the front
         * and pos's index otherwise.
         */
        @Override
        public int previousIndex() {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                return searchIndexByNode(pos);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Removes the element after the gap when isNext, otherwise the one at pos. pos is
         * re-resolved after execute, so if pos itself was removed the cursor falls back to the
         * previous live node or head. Returns null when there is no target or execute yields
         * NO_OP.
         */
        E doRemove(boolean isNext) {
            Node p = findTarget(isNext);
            if (p == null) {
                return null;
            }
            RemoveOperation removeOp = new RemoveOperation(p.key);
            Object ret = execute(removeOp);
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
            } finally {
                readLock.unlock();
            }

            if (ret == PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
                return null;
            } else {
                @SuppressWarnings("unchecked")
                E element = (E) ret;
                return element;
            }
        }

        @Override
        public void remove() {
            doRemove(true);
        }

        @Override
        public E removeNext() {
            return doRemove(true);
        }

        @Override
        public E removePrevious() {
            return doRemove(false);
        }

        /**
         * With isNext false the target is pos itself, which is head only at the front. Sentinels
         * are never valid targets.
         */
        private Node findTarget(boolean isNext) {
            Node p;
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                if (isNext) {
                    p = searchNextLiveNodeOrTail(pos);
                } else {
                    p = pos;
                }
                if (p == head) {
                    return null;
                }
                if (p == tail) {
                    return null;
                }
                return p;
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Replaces the element after the gap or the one at pos and returns the old value. Returns
         * null when there is no target or the set yields NO_OP.
         */
        private E doSet(E e, boolean isNext) {
            if (e == null) {
                throw new NullPointerException();
            }
            Node p = findTarget(isNext);
            if (p == null) {
                return null;
            }
            SetOperation setOp = new SetOperation(p.key, e);
            Object ret = execute(setOp);
            if (ret == PrivKaleidoData.KaleidoDataTypeImpl.NO_OP) {
                return null;
            } else {
                @SuppressWarnings("unchecked")
                E element = (E) ret;
                return element;
            }
        }

        @Override
        public void set(E e) {
            setNext(e);
        }

        @Override
        public E setNext(E e) {
            return doSet(e, true);
        }

        @Override
        public E setPrevious(E e) {
            return doSet(e, false);
        }

        @Override
        public void add(E e) {
            addNext(e);
        }

        @Override
        public void addNext(E e) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
            } finally {
                readLock.unlock();
            }
            AddOperation addOp = new AddOperation(pos.key, e);
            execute(addOp);
        }

        @Override
        public void addPrevious(E e) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
            } finally {
                readLock.unlock();
            }
            AddOperation addOp = new AddOperation(pos.key, e);
            execute(addOp);
            this.next();
        }

        @Override
        public void addNextAll(Collection<E> c) {
            if (c == null) {
                throw new NullPointerException();
            }
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
            } finally {
                readLock.unlock();
            }
            @SuppressWarnings("unchecked")
            MAddOperation maddOp = new MAddOperation(pos.key, (Collection<Object>) c);
            execute(maddOp);
        }

        @Override
        public void addPreviousAll(Collection<E> c) {
            if (c == null) {
                throw new NullPointerException();
            }
            Node prev;
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                prev = pos;
            } finally {
                readLock.unlock();
            }
            @SuppressWarnings("unchecked")
            MAddOperation maddOp = new MAddOperation(prev.key, (Collection<Object>) c);
            execute(maddOp);
            for (int i = 0; i < c.size(); i++) {
                this.next();
            }
        }

        @Override
        public void gotoTail() {
            gotoNode(tail);
        }

        @Override
        public void gotoHead() {
            gotoNode(head);
        }

        private void gotoNode(Node node) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(node);
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public boolean gotoNext(Object o) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                LiveNode next = searchFirstNextOccurrenceLiveNodeFromNode(pos, o);
                if (next == null) {
                    return false;
                }
                pos = searchPrevLiveNodeOrHead(next);
                return true;
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public boolean gotoPrevious(Object o) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                LiveNode next = searchFirstPrevOccurrenceLiveNodeFromNode(pos, o);
                if (next == null) {
                    return false;
                }
                pos = next;
                return true;
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public Cursor<E> copy() {
            return new LinkedListCursor(pos);
        }

        /**
         * Maps a node to the live node at or before it. head stays head, and tail becomes the last
         * live node or head. Any other node is looked up again by key to get the object now in
         * place, and a tombstone then yields the nearest live node before it. Example: if the
         * element at pos was removed, the cursor falls back to the element before it.
         */
        private Node adjustPositionAsLiveOrHead(Node pos) {
            if (pos == head) {
                return pos;
            } else if (pos == tail) {
                return searchPrevLiveNodeOrHead(tail);
            } else {
                Node realPos = getNodeFromHashtable(pos.key);
                if (realPos instanceof LiveNode) {
                    return realPos;
                } else {
                    return searchPrevLiveNodeOrHead(realPos);
                }
            }

        }
    }

    /**
     * Wraps a cursor that starts after the last element. previous returns pos's value and moves
     * back, so remove, which deletes the element after the gap, removes the element just returned.
     */
    private class DescendingIterator implements Iterator<E> {

        private final LinkedListCursor ci = new LinkedListCursor(tail);

        @Override
        public boolean hasNext() {
            return ci.hasPrevious();
        }

        @Override
        public E next() {
            return ci.previous();
        }

        @Override
        public void remove() {
            ci.remove();
        }
    }

    /**
     * Collects handler arguments while a remote change is applied and turns them into a Runnable
     * afterwards. When off() is true, each collector does nothing and each getter returns null.
     * Each getter polls parameters in the order its matching collector added them.
     */
    class RunnableDelivery extends BaseRunnableDelivery{

        RunnableDelivery() {
            super(opHandler);
        }

        void mremoveRemote(LiveNode dataNode) {
            if (off()) {
                return;
            }
            // Values are appended one per removed node, and getRunnableOfMRemoveRemote copies the
            // whole queue into the onClear list.
            parameters.add(dataNode.get(eClass));
        }

        Runnable getRunnableOfMRemoveRemote() {
            if (off()) {
                return null;
            }
            @SuppressWarnings("unchecked")
            OperationHandler<E> operationHandler = (OperationHandler<E>) opHandler;
            List removedElements = new ArrayList<>(parameters);
            return new Runnable() {
                @Override
                public void run() {
                    operationHandler.onClear(KaleidoLinkedList.this, removedElements);
                }
            };
        }

        void removeRemote(Node p, LiveNode dataNode) {
            if (off()) {
                return;
            }
            // The cursor sits on p, the node being removed. Once p is a tombstone, the cursor
            // resolves to the live node before it.
            parameters.add(new LinkedListCursor(p, false));
            parameters.add(dataNode.get(eClass));
        }

        Runnable getRunnableOfRemoveRemote() {
            if (off()) {
                return null;
            }
            @SuppressWarnings("unchecked")
            OperationHandler<E> operationHandler = (OperationHandler<E>) opHandler;
            Cursor<E> cursor = (Cursor<E>) parameters.poll();
            E oldValue = (E) parameters.poll();
            return new Runnable() {
                @Override
                public void run() {
                    operationHandler.onRemove(KaleidoLinkedList.this, cursor, oldValue);
                }
            };
        }

        /**
         * Called before insertion, with p as the anchor. Each value is converted with
         * GenericUtil.forReturn now, so the handler receives element-typed copies.
         */
        void maddRemote(Node p, Collection<Object> values) {
            if (off()) {
                return;
            }
            parameters.add(new LinkedListCursor(p, false));
            List<E> copiedValues = new ArrayList<>();
            for (Object value : values) {
                copiedValues.add(GenericUtil.forReturn(value, eClass));
            }
            parameters.add(copiedValues);
        }

        Runnable getRunnableOfMAddRemote() {
            if (off()) {
                return null;
            }
            @SuppressWarnings("unchecked")
            OperationHandler<E> operationHandler = (OperationHandler<E>) opHandler;
            Cursor<E> cursor = (Cursor<E>) parameters.poll();
            List<E> list = (List<E>) parameters.poll();
            return new Runnable() {
                @Override
                public void run() {
                    operationHandler.onAddAll(KaleidoLinkedList.this, cursor, list);
                }
            };
        }

        Runnable getRunnableOfAddRemote(Node p, Object value) {
            if (off()) {
                return null;
            }
            @SuppressWarnings("unchecked")
            OperationHandler<E> operationHandler = (OperationHandler<E>) opHandler;
            // The cursor sits on the anchor p after the insert, so its next element is the new
            // value while nothing else has been inserted there.
            final Cursor<E> cursor = new LinkedListCursor(p, false);
            final E v = GenericUtil.forReturn(value, eClass);
            return new Runnable() {
                @Override
                public void run() {
                    operationHandler.onAdd(KaleidoLinkedList.this, cursor, v);
                }
            };
        }

        /**
         * Called before setRemote overwrites the node, so dataNode still holds the old value.
         * Queues the cursor at the node, the old value and the new value.
         */
        void setRemote(Node p, LiveNode dataNode, Object value) {
            if (off()) {
                return;
            }
            parameters.add(new LinkedListCursor(p, false));
            parameters.add(dataNode.get(eClass));
            parameters.add(GenericUtil.forReturn(value, eClass));
        }

        Runnable getRunnableOfSetRemote() {
            if (off()) {
                return null;
            }
            @SuppressWarnings("unchecked")
            OperationHandler<E> operationHandler = (OperationHandler<E>) opHandler;
            Cursor<E> cursor = (Cursor<E>) parameters.poll();
            E oldValue = (E) parameters.poll();
            E newValue = (E) parameters.poll();
            return new Runnable() {
                @Override
                public void run() {
                    operationHandler.onSet(KaleidoLinkedList.this, cursor, oldValue, newValue);
                }
            };
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Collection)) {
            return false;
        }

        try {
            readLock.lock();
            Iterator<E> e1 = iterator();
            Iterator<Object> e2 = ((Collection<Object>) o).iterator();
            while (e1.hasNext() && e2.hasNext()) {
                E o1 = e1.next();
                Object o2 = e2.next();
                if (!(o1 == null ? o2 == null : o1.equals(o2))) {
                    return false;
                }
            }
            return !(e1.hasNext() || e2.hasNext());
        } finally {
            readLock.unlock();
        }

    }

    /**
     * ListIterator positioned between elements. Next methods act on the element after the gap,
     * Previous methods on the one before it, and InPlace methods read without moving. gotoHead and
     * gotoTail move before the first or after the last element.
     */
    public interface Cursor<E> extends ListIterator<E> {

        boolean hasNext();

        boolean hasPrevious();

        E next();

        int nextIndex();

        E previous();

        int previousIndex();

        void remove();

        E removeNext();

        E removePrevious();

        void set(E e);

        void add(E e);

        void addNext(E e);

        void addPrevious(E e);

        void addNextAll(Collection<E> c);

        void addPreviousAll(Collection<E> c);

        Cursor<E> copy();

        boolean gotoNext(Object o);

        boolean gotoPrevious(Object o);

        E nextInPlace();

        E previousInPlace();

        E setNext(E e);

        E setPrevious(E e);

        void gotoTail();

        void gotoHead();
    }

    /**
     * Callbacks for changes applied from remote operations and snapshots. RunnableDelivery invokes
     * them with a cursor near the change, such as the insert anchor for onAdd and onAddAll. Every
     * remote multi-remove arrives as onClear.
     */
    public interface OperationHandler<E>
            extends com.naver.kaleido.OperationHandler {
        void onAdd(KaleidoLinkedList<E> list, Cursor<E> pos, E element);

        void onRemove(KaleidoLinkedList<E> list, Cursor<E> pos, E element);

        void onSet(KaleidoLinkedList<E> list, Cursor<E> pos, E oldValue, E newValue);

        void onAddAll(KaleidoLinkedList<E> list, Cursor<E> pos, List<E> elements);

        void onClear(KaleidoLinkedList<E> list, List<E> elements);

        void onSnapshot(KaleidoLinkedList<E> list, E[] oldvalue, E[] newvalue);
    }


    /**
     * hashTable holds head plus one entry per chain node, and size counts the live ones, so the
     * remainder are tombstones. Example: 5 entries with size 2 gives 5 - 2 - 1 = 2.
     */
    int getNumOfTombstones() {
        return hashTable.size() - this.size - 1;
    }

}
