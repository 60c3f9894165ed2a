package com.naver.kaleido;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

class PrivUid {
    /**
     * A 16-byte id: the least significant long of a UUID, then the most significant one, both
     * big-endian. toString prints the UUID text.
     */
    public static abstract class Uid {
        private final byte[] bytes;

        Uid() {
            this(toBytes(UUID.randomUUID()));
        }

        /**
         * Any length other than 16 throws KaleidoRuntimeException.
         */
        Uid(byte[] bytes) {
            if (bytes.length != 16) {
                throw new KaleidoRuntimeException("Invalid uid length: " + bytes.length);
            }
            this.bytes = bytes.clone();
        }

        public byte[] toBytes() {
            return bytes.clone();
        }

        /**
         * Equal only to a uid of the same class with the same bytes.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != this.getClass()) {
                return false;
            }
            return Arrays.equals(this.bytes, ((Uid) obj).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }

        @Override
        public String toString() {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new UUID(msb, lsb).toString();
        }

        static byte[] toBytes(UUID uuid) {
            return ByteBuffer.allocate(16)
                    .putLong(uuid.getLeastSignificantBits())
                    .putLong(uuid.getMostSignificantBits())
                    .array();
        }
    }

    /**
     * Uid of a data type, also used for users and owners. nullOne, all zero, means no owner.
     */
    public static final class Dtuid extends Uid {
        public static final Dtuid nullOne = new Dtuid(new byte[16]);

        public Dtuid() {
            super();
        }

        public Dtuid(byte[] bytes) {
            super(bytes);
        }

        public static Dtuid fromBytes(byte[] bytes) {
            return new Dtuid(bytes);
        }

        /**
         * Reads the text that toString prints.
         */
        public static Dtuid fromString(String s) {
            return new Dtuid(toBytes(UUID.fromString(s)));
        }
    }

    /**
     * Uid of a client.
     */
    public static final class Cuid extends Uid {
        public Cuid() {
            super();
        }

        private Cuid(byte[] bytes) {
            super(bytes);
        }

        public static Cuid fromBytes(byte[] bytes) {
            return new Cuid(bytes);
        }
    }
}
