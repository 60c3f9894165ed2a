/*
 * Maps each permission level to a byte code and to the public Permission value, with a linear-scan
 * lookup in each direction.
 */
package com.naver.kaleido;

class PrivPermission {
    public enum FullPermission implements KaleidoPermission {
        /**
         * NONE has a null Permission, so fromPermission(null) returns NONE. Codes are 0, 1 and 3,
         * so fromCode(2) throws.
         */
        NONE((byte) 0, null),
        READ((byte) 1, Permission.READ),
        READ_WRITE((byte) 3, Permission.READ_WRITE);

        public final byte code;
        public final Permission permission;

        FullPermission(byte code, Permission permission) {
            this.code = code;
            this.permission = permission;
        }

        public static FullPermission fromPermission(Permission permission) {
            for (FullPermission per : values()) {
                if (per.permission == permission) {
                    return per;
                }
            }
            // Any value without a matching constant throws here. fromCode does the same for an
            // unknown byte.
            throw new KaleidoRuntimeException("Not supported DataType");
        }

        public static FullPermission fromCode(byte code) {
            for (FullPermission per : values()) {
                if (per.code == code) {
                    return per;
                }
            }
            throw new KaleidoRuntimeException("Not supported DataType");
        }

        public Permission getPermission() {
            return permission;
        }

        @Override
        public byte getCode() {
            return code;
        }
    }

}
