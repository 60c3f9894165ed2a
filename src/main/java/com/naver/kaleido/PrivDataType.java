/*
 * Maps each data-structure kind to a one-byte wire code, a public DataType value and its
 * implementation class, so that fromCode, fromDataType and fromClass can turn any one of the three
 * into the others.
 */
package com.naver.kaleido;

class PrivDataType {
    public enum FullDataType {
        INTCNT((byte)1, DataType.INTCNT, KaleidoIntCnt.class),
        REALCNT((byte)2, DataType.REALCNT, KaleidoRealCnt.class),
        VARIABLE((byte)3, DataType.VARIABLE, KaleidoVariable.class),

        ARRAY((byte)4, DataType.ARRAY, KaleidoArray.class),

        HASHMAP((byte)5, DataType.HASHMAP, KaleidoHashMap.class),
        LINKEDLIST((byte)6, DataType.LINKEDLIST, KaleidoLinkedList.class),
        ;

        public final byte code;
        public final DataType type;
        public final Class<? extends PrivKaleidoData.KaleidoDataTypeImpl> clazz;

        private FullDataType(byte code, DataType type, Class<? extends PrivKaleidoData.KaleidoDataTypeImpl> clazz) {
            this.code = code;
            this.type = type;
            this.clazz = clazz;
        }

        /**
         * Scans all six constants in order; a code outside 1..6, such as 0, throws
         * KaleidoRuntimeException instead of returning null.
         */
        public static FullDataType fromCode(byte code) {
            for (FullDataType dt : FullDataType.values()) {
                if (dt.code == code) {
                    return dt;
                }
            }

            throw new KaleidoRuntimeException("Not supported DataType");
        }

        public static FullDataType fromDataType(DataType type) {
            for (FullDataType dt : FullDataType.values()) {
                if (dt.type == type) {
                    return dt;
                }
            }

            throw new KaleidoRuntimeException("Not supported DataType");
        }

        /**
         * Matches by class identity, so only the exact implementation classes listed above are
         * found; any other class, a subtype included, throws.
         */
        public static <T extends KaleidoDataType> FullDataType fromClass(Class<T> clazz) {
            for (FullDataType fdt : FullDataType.values()) {
                if (fdt.clazz == clazz) {
                    return fdt;
                }
            }

            throw new KaleidoRuntimeException("Not supported DataType");
        }
    }
}
