/*
 * Maps the two sync modes to the byte that carries them. getType scans values() and throws
 * KaleidoRuntimeException for any other byte, such as 0 or 3.
 */
package com.naver.kaleido;

class PrivSyncType {
    public static enum SyncType {
        REALTIME((byte) 1),
        MANUAL((byte) 2);

        private final byte code;

        SyncType(final byte code) {
            this.code = code;
        }

        public byte type() {
            return this.code;
        }

        public static SyncType getType(byte code) {
            for (SyncType t : SyncType.values()) {
                if (t.type() == code) {
                    return t;
                }
            }
            throw new KaleidoRuntimeException("Invalid syncType");
        }
    }
}
