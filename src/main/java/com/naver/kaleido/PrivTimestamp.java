/*
 * Orders events with a timestamp that packs a 16-bit epoch into the top bits and a 48-bit Lamport
 * counter into the low bits of one long, with the client number as the last tie-breaker. compareTo
 * ranks epoch, then Lamport, then client number, and equals and hashCode use the same two fields.
 */
package com.naver.kaleido;

class PrivTimestamp {
    public static final class Timestamp implements Comparable<Timestamp> {
        /**
         * Smallest possible value: epoch -32768, Lamport 0 and an Integer.MIN_VALUE client, so
         * comparing any Timestamp against it never gives a result below 0.
         */
        public static final Timestamp oldest = new Timestamp(Long.MIN_VALUE, Integer.MIN_VALUE);
        
        private final long epochLamport;
        private final int clientNum;

        public Timestamp(long epochLamport, int clientNum) {
            this.epochLamport = epochLamport;
            this.clientNum = clientNum;
        }

        public Timestamp(OperationId operationId) {
            // The cast makes the epoch a long before shifting, e.g. epoch 2 and Lamport 5 give
            // 0x0002000000000005. The Lamport value must fit in 48 bits, or it spills into the
            // epoch bits.
            this.epochLamport = (long) operationId.getEpoch() << 48 | operationId.getLamport();
            this.clientNum = operationId.getClientNum();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Timestamp)) {
                return false;
            }
            Timestamp other = (Timestamp) obj;
            return this.epochLamport == other.epochLamport && this.clientNum == other.clientNum;
        }

        @Override
        public int compareTo(Timestamp other) {
            // The magnitude tells which part differs: ±3 for epoch, ±2 for Lamport, ±1 for client
            // number, 0 when equal. The epoch gap of two shorts fits in an int and the client gap
            // is widened to long, so neither subtraction overflows. For example, E1 L9 against E2
            // L0 gives -3.
            int epochGap = (int) (this.epochLamport >> 48) - (int) (other.epochLamport >> 48);
            if (epochGap != 0) {
                return epochGap > 0 ? 3 : -3;
            }
            long lamportGap = (this.epochLamport & 0x0000FFFFFFFFFFFFL) - (other.epochLamport & 0x0000FFFFFFFFFFFFL);
            if (lamportGap != 0) {
                return lamportGap > 0 ? 2 : -2;
            }
            long clientNumGap = (long) this.clientNum - other.clientNum;
            return (clientNumGap != 0) ? (clientNumGap > 0 ? 1 : -1) : 0;
        }

        @Override
        public String toString() {
            // Epoch and client number are shifted by their type's minimum so both print from 0,
            // e.g. an epoch of -32768 prints as E0.
            return String.format("E%d L%d C%d",
                    (short) (this.epochLamport >> 48) - Short.MIN_VALUE,
                    this.epochLamport & 0x0000FFFFFFFFFFFFL,
                    (long) clientNum - Integer.MIN_VALUE);
        }

        public long getEpochLamport() {
            return epochLamport;
        }

        public short getEpoch() {
            return (short) (epochLamport >> 48);
        }

        public int getClientNum() {
            return clientNum;
        }

        @Override
        public int hashCode() {
            int prime = 37;
            int result = 355;
            // Mixes the high and low 32-bit halves of epochLamport, then clientNum. These are the
            // same fields equals compares, so equal timestamps hash alike.
            result = prime * result + (int) (epochLamport >>> 32);
            result = prime * result + (int) epochLamport;
            result = prime * result + clientNum;
            return result;
        }
    }
}
