/*
 * Identifies an operation by epoch, Lamport clock, client number and sequence, and orders
 * operations by epoch and then Lamport value. It converts to and from a serialized form of one
 * long and two ints, with epoch and Lamport packed into the long. Each field starts at the minimum
 * of its type except lamport, which starts at 0. next and rollback change this object's lamport
 * and seq and return a new id with the changed values, while syncLamport advances the clock when a
 * remote value arrives.
 */
package com.naver.kaleido;

/**
 * <p>NOTE: This is not a public class.
 */
final class OperationId
        implements Comparable<OperationId> {

    /**
     * 16 is the Java size of the one long and two ints that toBytes writes.
     */
    public static int LENGTH = 16;

    public final static short EPOCH_INIT_VALUE = Short.MIN_VALUE;
    public final static short LAMPORT_INIT_VALUE = 0;
    public final static int CLIENT_INIT_VALUE = Integer.MIN_VALUE;
    public final static int SEQ_INIT_VALUE = Integer.MIN_VALUE;

    private short epoch = EPOCH_INIT_VALUE;
    private long lamport = LAMPORT_INIT_VALUE;
    private int clientNum = CLIENT_INIT_VALUE;
    private int seq = SEQ_INIT_VALUE;

    public OperationId() {}

    public OperationId(short epoch, long lamport, int clientNum, int seq) {
        this.epoch = epoch;
        this.lamport = lamport;
        this.clientNum = clientNum;
        this.seq = seq;
    }

    /**
     * Reverses toBytes: the signed shift right by 48 recovers a negative epoch. Example: epoch
     * -32768 with lamport 5 is written as 0x8000000000000005 and read back as the same pair.
     */
    public static OperationId fromBytes(byte[] data) {
        PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(data);
        long epochLamport = d.readLong();
        int clientNum = d.readInt();
        int seq = d.readInt();

        // the upper 16 bits hold the epoch, the lower 48 bits the lamport
        return new OperationId((short)(epochLamport >> 48), epochLamport & 0xFFFFFFFFFFFFL, clientNum, seq);
    }

    // call per every new op of the client.
    public OperationId next() {
        // Pre-increment changes this object too, so each call returns values one higher than the
        // last; from a new id the first call gives lamport 1 and seq Integer.MIN_VALUE + 1.
        return new OperationId(epoch, ++lamport, clientNum, ++seq);
    }

    public OperationId rollback() {
        // Undoes one next by lowering this object's lamport and seq and returning a copy with the
        // lowered values.
        return new OperationId(epoch, --lamport, clientNum, --seq);
    }

    public long syncLamport(long remoteLamport) {
        // A larger remote value is adopted as is; otherwise the local clock steps by one. Example:
        // local 5 and remote 9 give 9, while local 9 and remote 4 give 10.
        return lamport < remoteLamport ? (lamport = remoteLamport) : ++lamport;
    }

    // Getters and Setters

    public short getEpoch() {
        return epoch;
    }

    public void setEpoch(short epoch) {
        this.epoch = epoch;
    }

    public long getLamport() {
        return lamport;
    }

    public void setLamport(long lamport) {
        this.lamport = lamport;
    }

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public byte[] toBytes() {
        PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
        // lamport must fit in 48 bits for fromBytes to return the same value, since higher bits
        // would land in the epoch bits.
        s.write(((long)epoch << 48) | lamport);
        s.write(clientNum);
        s.write(seq);
        return s.finish();
    }

    @Override
    public String toString() {
        // Offsets from the initial values make a fresh id print (0, 0, 0, 0). The long casts keep
        // clientNum - Integer.MIN_VALUE from overflowing int, so a clientNum of Integer.MIN_VALUE
        // + 3 prints 3.
        return String.format("(%d, %d, %d, %d)", epoch - EPOCH_INIT_VALUE, lamport,
                (long) clientNum - CLIENT_INIT_VALUE, (long) seq - SEQ_INIT_VALUE);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other == this)
            return true;

        if (!(other instanceof OperationId))
            return false;

        OperationId o = (OperationId)other;
        return epoch == o.epoch && lamport == o.lamport && clientNum == o.clientNum && seq == o.seq;
    }

    @Override
    public int compareTo(OperationId other) {
        // Only epoch and lamport are compared, so ids that differ only in clientNum or seq compare
        // as 0 even though equals tells them apart.
        long eComp = epoch - other.epoch;
        if (eComp != 0)
            return (int)eComp;

        long lComp = lamport - other.lamport;
        // The sign of the long difference is returned rather than a cast to int, which would drop
        // its high bits.
        return lComp > 0 ? 1 : (lComp < 0 ? -1 : 0);
    }

    public int hashCode() {
        final int prime = 37;
        int result = 355;
        result = prime * result + epoch;
        result = prime * result + clientNum;
        result = prime * result + seq;
        // Folds both halves of the long lamport into one int, so all four fields that equals
        // checks feed the hash.
        result = prime * result + (int) (lamport ^ (lamport >>> 32));
        return result;
    }

}
