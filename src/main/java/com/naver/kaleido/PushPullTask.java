package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;

/**
 * Keeps the data types of a client that take part in push-pulls, and which of them have been
 * updated since they were last acknowledged by the server.
 * <p>
 * Every tracked data type goes into each request, so a sync also pulls for data types this client
 * has not changed. The collections are identity based, because the hash code of a data type
 * changes with its key and dtuid.
 */
final class PushPullTask {

    enum PushPullType {
        HAS_UPDATED,
        SUSPENDED
    }

    private final ClientId cid;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition updated = lock.newCondition();

    private final Set<KaleidoDataTypeImpl> tracked =
            Collections.newSetFromMap(new IdentityHashMap<KaleidoDataTypeImpl, Boolean>());
    /**
     * Data types updated since their last acknowledged push-pull, with the version of their last
     * update.
     */
    private final Map<KaleidoDataTypeImpl, Long> dirty = new IdentityHashMap<KaleidoDataTypeImpl, Long>();
    /**
     * The versions each push-pull in flight has sent, by push-pull id.
     */
    private final Map<Integer, Map<KaleidoDataTypeImpl, Long>> inFlight =
            new HashMap<Integer, Map<KaleidoDataTypeImpl, Long>>();

    private long version = 0;
    private int pushPullId = 0;
    private boolean suspended = false;
    private boolean finished = false;

    PushPullTask(ClientId cid) {
        this.cid = cid;
    }

    void addUpdatedDatatype(KaleidoDataTypeImpl data) {
        lock.lock();
        try {
            if (finished) return;
            tracked.add(data);
            dirty.put(data, ++version);
            updated.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void removeDatatypes(KaleidoDataTypeImpl data) {
        lock.lock();
        try {
            tracked.remove(data);
            dirty.remove(data);
            for (Map<KaleidoDataTypeImpl, Long> sent : inFlight.values()) {
                sent.remove(data);
            }
        } finally {
            lock.unlock();
        }
    }

    boolean contains(KaleidoDataTypeImpl data) {
        lock.lock();
        try {
            return tracked.contains(data);
        } finally {
            lock.unlock();
        }
    }

    PrivProtocol.ClientPushPull createPushPullRequest() {
        int id;
        List<KaleidoDataTypeImpl> list;
        Map<KaleidoDataTypeImpl, Long> sent = new IdentityHashMap<KaleidoDataTypeImpl, Long>();
        lock.lock();
        try {
            id = ++pushPullId;
            list = new ArrayList<KaleidoDataTypeImpl>(tracked);
            for (KaleidoDataTypeImpl data : list) {
                Long v = dirty.get(data);
                if (v != null) sent.put(data, v);
            }
        } finally {
            lock.unlock();
        }

        // The packs are built without the lock: a data type takes its read lock here, while the
        // callers of addUpdatedDatatype hold its write lock.
        List<OpQueuePack> packs = new ArrayList<OpQueuePack>();
        List<KaleidoDataTypeImpl> dead = new ArrayList<KaleidoDataTypeImpl>();
        for (KaleidoDataTypeImpl data : list) {
            OpQueuePack pack = data.createOpQueuePack();
            if (pack == null) {
                dead.add(data);
            } else {
                packs.add(pack);
            }
        }

        lock.lock();
        try {
            // A data type that gives no pack (memory-only or key conflict) is dropped, unless it was
            // updated again meanwhile.
            for (KaleidoDataTypeImpl data : dead) {
                Long v = sent.remove(data);
                if (v == null ? !dirty.containsKey(data) : v.equals(dirty.get(data))) {
                    tracked.remove(data);
                    dirty.remove(data);
                }
            }
            if (!finished) inFlight.put(id, sent);
        } finally {
            lock.unlock();
        }
        return new PrivProtocol.ClientPushPull(cid.getNum(), id, packs);
    }

    /**
     * Acknowledges the versions the push-pull sent. A data type updated after it was sent stays
     * updated.
     */
    void receiveReply(int pushPullId) {
        lock.lock();
        try {
            Map<KaleidoDataTypeImpl, Long> sent = inFlight.remove(pushPullId);
            if (sent == null) return;
            for (Map.Entry<KaleidoDataTypeImpl, Long> e : sent.entrySet()) {
                if (e.getValue().equals(dirty.get(e.getKey()))) {
                    dirty.remove(e.getKey());
                }
            }
            // Older push-pulls that never got a reply are forgotten; their data types stay updated.
            Iterator<Integer> ids = inFlight.keySet().iterator();
            while (ids.hasNext()) {
                if (ids.next() < pushPullId) ids.remove();
            }
        } finally {
            lock.unlock();
        }
    }

    boolean hasUpdatedDatatype() {
        lock.lock();
        try {
            return !dirty.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks until a data type is updated, or until the wait is suspended or finished.
     */
    PushPullType waitForPushPull() {
        lock.lock();
        try {
            while (dirty.isEmpty() && !suspended && !finished) {
                updated.awaitUninterruptibly();
            }
            return suspended || finished ? PushPullType.SUSPENDED : PushPullType.HAS_UPDATED;
        } finally {
            lock.unlock();
        }
    }

    void resetWait() {
        lock.lock();
        try {
            suspended = false;
        } finally {
            lock.unlock();
        }
    }

    void suspendWaitForPushPull() {
        lock.lock();
        try {
            suspended = true;
            updated.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void finish() {
        lock.lock();
        try {
            finished = true;
            tracked.clear();
            dirty.clear();
            inFlight.clear();
            updated.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
