/*
 * Assigns a one-byte code to each element type a data structure may hold and converts between
 * codes and Java classes, folding unknown classes into JSON.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.Date;

class PrivGenericType {
    public enum FullGenericType {
        /**
         * NULL carries a null class, so fromClass(null) returns NULL. Codes run from 0 to 9 and
         * are what toBytes writes and fromBytes reads back, so the two rely on them matching.
         */
        NULL((byte)0, null),
        BOOLEAN((byte)1, Boolean.class),
        INTEGER((byte)2, Integer.class),
        LONG((byte)3, Long.class),
        DOUBLE((byte)4, Double.class),
        STRING((byte)5, String.class),
        BYTES((byte)6, byte[].class),
        DATE((byte)7, Date.class),
        JSON((byte)8, JsonObject.class),
        OBJECT((byte)9, Object.class),
        ;

        public final byte code;
        public final Class<?> clazz;

        FullGenericType(byte code, Class<?> clazz) {
            this.code = code;
            this.clazz = clazz;
        }

        static FullGenericType fromCode(byte code) {
            for (FullGenericType fgt : FullGenericType.values()) {
                if (fgt.code == code) {
                    return fgt;
                }
            }

            throw new KaleidoRuntimeException("Not supported GenericType");
        }

        static FullGenericType fromClass(Class<?> clazz) {
            for (FullGenericType fgt : FullGenericType.values()) {
                if (fgt.clazz == clazz) {
                    return fgt;
                }
            }

            // 알 수 없는 타입(ex. POJO)은 JsonObject 로 취급한다.
            return JSON;
        }

        /**
         * Requires exact class identity, so Float.class or a POJO returns false even though
         * fromClass would map them to JSON, while null matches NULL and returns true.
         */
        static boolean isValidGenericType(Class<?> clazz) {
            if (clazz == Object.class) {
                // Object.class is not accepted as explicit type information.
                return false;
            }

            for (FullGenericType fgt : FullGenericType.values()) {
                if (fgt.clazz == clazz) {
                    return true;
                }
            }

            return false;
        }
    }
}
