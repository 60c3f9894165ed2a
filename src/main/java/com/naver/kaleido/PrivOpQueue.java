package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 복수 개의 오퍼레이션들이 큐를 형성하고,
 * 이를 byte 배열로 컨버팅할 수 있다.
 */
class PrivOpQueue {
    /**
     * Concrete OpQueue
     */
    public static class OpQueue implements Iterable<PrivOperations.Operation> {
        /** 큐의 최대 사이즈 */
        private int max = 0;

        /** Operation 의 일시적 저장소 */
        private LinkedList<PrivOperations.Operation> queue;

        /**
         * No maximum: max stays 0, so append never evicts.
         */
        public OpQueue() {
            this.queue = new LinkedList<>();
        }

        public OpQueue(int max) {
            this.max = max;
            this.queue = new LinkedList<>();
        }

        /**
         * Keeps the given list itself rather than a copy, so later changes through either are
         * shared. max stays 0.
         */
        public OpQueue(LinkedList<PrivOperations.Operation> queue) {
            this.queue = queue;
        }

        /**
         * Each element of the payload is one encoded Operation byte array, as written by toBytes.
         * The result has no maximum, so nothing is dropped while decoding.
         */
        public static OpQueue fromByteArray(byte[] bytes) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);

            OpQueue opq = new OpQueue();
            while (deserializer.hasMore()) {
                opq.append(PrivOperations.Operation.decode(deserializer.readByteArray()));
            }

            return opq;
        }

        /**
         * Operation 객체를 큐에 삽입할 때 필요한경우 어펜딩 사이즈 보정작업을 한다
         */
        public void append(PrivOperations.Operation op) {
            queue.add(op);

            // 큐 사이즈 보정 (max 값을 넘으면 FIFO 삭제)
            if (max > 0 && max < queue.size()) {
                queue.poll();
            }
        }

        /**
         * 큐의 현재 사이즈
         * @return 현재 큐의 사이즈
         */
        public int size() {
            return queue.size();
        }

        /**
         * 큐를 byte 배열로 직렬화한다
         * @return 직렬화된 큐
         */
        public byte[] toBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();

            for (PrivOperations.Operation op : queue) {
                serializer.write(op.toBytes());
            }

            return serializer.finish();
        }

        /**
         * LinkedList 큐 작업 - (getLast)
         * 큐는 삭제되지 않는다.
         *
         * @return OpQueue 의 가장 끝(tail)에 있는 operation (가장 나중에 들어온 operation)
         */
        public PrivOperations.Operation getLast() {
            // Throws NoSuchElementException on an empty queue.
            return queue.getLast();
        }

        /**
         * LinkedList 큐 작업 - (polling)
         * 큐가 삭제된다.
         *
         * @return OpQueue 의 가장 앞(head)에 있는 Operation (가장 먼저 들어온 Operaton) 을 추출하고 큐에서 삭제한다
         */
        public PrivOperations.Operation poll() {
            return queue.poll();
        }

        /**
         * LinkedList 큐 작업 - (peek)
         *
         * @return OpQueue 의 가장 앞(head)에 있는 Operation (가장 먼저 들어온 Operatoin) 을 추출한다.
         */
        public PrivOperations.Operation peek() {
            return queue.peek();
        }

        /**
         * seq 이상의 Operation 들로 새 큐를 만든다.
         * 큐가 비었거나 첫 Operation 의 seq 가 주어진 seq 보다 크면 null 을 반환한다.
         */
        public OpQueue getNewOpQueueFromSeq(int seq) {
            PrivOperations.Operation peek = this.queue.peek();

            if (peek == null) {
                return null;
            }

            if (peek.getSeq() > seq) {
                return null;
            }

            // The new queue shares the same Operation objects and has no maximum.
            OpQueue clone = new OpQueue();
            Iterator<PrivOperations.Operation> itr = this.queue.iterator();
            while(itr.hasNext())
            {
                PrivOperations.Operation o = itr.next();

                if(o.getId().getSeq() >= seq) {
                    clone.queue.add(o);
                }
            }
            return clone;
        }

        /**
         * Iterable 인터페이스 구현
         * @return Iterator
         */
        @Override
        public Iterator<PrivOperations.Operation> iterator() {
            return queue.iterator();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            for (PrivOperations.Operation op : queue) {
                sb.append(op);
                sb.append("  ");
            }

            return sb.toString();
        }

        String toShortString() {
            // With three or fewer operations the whole queue is printed. Otherwise it prints the
            // first two, then "...", then the last.
            if (this.queue.size() < 4) {
                return toString();
            }

            Iterator<PrivOperations.Operation> iterator = this.queue.iterator();

            StringBuilder sb = new StringBuilder();
            sb.append(iterator.next() + "  " + iterator.next() + " ... " + this.queue.getLast());

            return sb.toString();
        }

        /**
         * seq 이하의 Operation 들을 큐의 앞에서부터 제거한다.
         */
        public void removeBy(int seq) {
            // Stops at the first operation above seq, so later ones at or below seq stay queued.
            // An empty queue is a no-op.
            while (queue.isEmpty() == false && queue.peek().getId().getSeq() <= seq) {
                queue.remove();
            }
        }

        public void clear() {
            queue.clear();
        }

        public List<PrivOperations.Operation> asList() {
            // Returns the backing list itself, so changes through it act on this queue directly
            // and bypass the max trimming in append.
            return queue;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (obj instanceof OpQueue == false) {
                return false;
            }

            OpQueue other = (OpQueue) obj;

            if (other.queue.size() != this.queue.size()) {
                return false;
            }

            // Compares element by element in queue order.
            List<PrivOperations.Operation> thisQueueList = new ArrayList<PrivOperations.Operation>(this.queue);
            List<PrivOperations.Operation> otherQueueList = new ArrayList<PrivOperations.Operation>(other.queue);

            for (int i = 0; i < this.queue.size(); i++) {
                if (thisQueueList.get(i).equals(otherQueueList.get(i)) == false) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Order-sensitive like equals, since a list's hash combines its element hashes in
            // order.
            return 13135 + queue.hashCode();
        }
    }

}
