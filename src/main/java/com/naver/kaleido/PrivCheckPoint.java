/*
 * Holds a mutable checkpoint made of a Lamport clock (long) and a sequence number (int). It can be
 * written to bytes and read back, copied, and compared by value. The default constructor starts
 * seq at Integer.MIN_VALUE, so counting starts from the lowest int and toString prints that start
 * as 0.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;

/**
 * Checkpoint made of a Lamport clock and a sequence number
 */
class PrivCheckPoint {

	static final public class CheckPoint implements Cloneable {
		/**
		 * One shared instance with the default values (0, Integer.MIN_VALUE). Its fields can be
		 * changed, so a setter or add call on it changes the value seen by every holder.
		 */
		public static final CheckPoint newest = new CheckPoint();

		long lamport;
		int seq;

		public CheckPoint() {
			this(0, Integer.MIN_VALUE);
		}

		public CheckPoint(long lamport, int seq) {
			this.lamport = lamport;
			this.seq = seq;
		}

		/**
		 * Null bytes give null. Reads the long and then the int, the same order toBytes writes
		 * them, so changing the layout in one place needs the same change in the other.
		 */
		public static CheckPoint fromBytes(byte []bytes) {
			if(bytes == null) return null;
			Deserializer des = DeserializerBuilder.getDefault(bytes);
			long lamport = des.readLong();
			int seq = des.readInt();
			return new CheckPoint(lamport, seq);
		}

		public byte[] toBytes() {
			Serializer ser = SerializerBuilder.getDefault();
			ser.write(lamport);
			ser.write(seq);
			return ser.finish();
		}

		@Override
		public CheckPoint clone() {
			return new CheckPoint(lamport, seq);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// seq is shown shifted so that Integer.MIN_VALUE prints as 0
			return String.format("(%d, %d)", lamport, seq - (long) Integer.MIN_VALUE);
		}

		public long getLamport() {
			return lamport;
		}

		public void setLamport(long lamport) {
			this.lamport = lamport;
		}

		public void addLamport(long value) {
			this.lamport += value;
		}

		public int getSeq() {
			return seq;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		public void addSeq(int value) {
			this.seq += value;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == null) return false;
			if(obj == this) return true;
			if(!(obj instanceof CheckPoint)) return false;
			CheckPoint cp = (CheckPoint)obj;
			return cp.lamport == this.lamport && cp.seq == this.seq;
		}

		/**
		 * Uses the same two fields as equals, so equal checkpoints hash alike. The long is folded
		 * by XOR-ing its high and low 32 bits before it is mixed in.
		 */
		@Override
		public int hashCode() {
			int result = 13135;
			result = result + this.seq;
			result = 37 * result + (int) (this.lamport ^ (this.lamport >>> 32));
			return result;
		}
	}

}
