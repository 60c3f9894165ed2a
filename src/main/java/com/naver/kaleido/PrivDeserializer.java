/*
 * Declares the read operations a deserializer offers, with one typed reader per value kind plus
 * hasMore to detect the end of input, and a builder that picks the implementation.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.Date;

class PrivDeserializer {
    public interface Deserializer {
        Integer readInt();

        Byte readByte();

        Long readLong();

        Float readFloat();

        Double readDouble();

        byte[] readByteArray();

        String readString();

        Boolean readBoolean();

        Short readShort();

        Date readDate();

        JsonObject readJsonObject();

        PrivKaleidoAce.Ace readAce();

        PrivKaleidoAce.Ace readPublicAce();

        PrivTimestamp.Timestamp readTimestamp();

        boolean hasMore();

        PrivUid.Dtuid readDtuid();

        PrivUid.Cuid readCuid();
    }

    public final static class DeserializerBuilder {
        /**
         * The default is what callers such as FullDataTypeSpec.fromBytes use; getByteStream
         * returns the separate byte-stream implementation over the same kind of input.
         */
        public static Deserializer getDefault(byte[] bytes) {
            return new Deserializer4MessagePack(bytes);
        }

        public static Deserializer getByteStream(byte[] bytes) {
            return new Deserializer4ByteStream(bytes);
        }
    }
}
