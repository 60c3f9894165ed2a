package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.Date;

class PrivSerializer {
    /**
     * Writes values in the order a Deserializer reads them back. finish returns everything written
     * so far.
     */
    public interface Serializer {
        void write(Boolean b);

        void write(String s);

        void write(PrivTimestamp.Timestamp timestamp);

        void write(PrivUid.Uid uid);

        void write(byte b);

        void write(byte[] bs);

        void write(int i);

        void write(short s);

        void write(long l);

        void write(double d);

        void write(float f);

        void write(JsonObject object);

        void write(Date date);

        void write(PrivKaleidoAce.Ace ace);

        byte[] finish();
    }

    public final static class SerializerBuilder {
        /**
         * A new MessagePack writer on every call, the pair of DeserializerBuilder.getDefault.
         * getByteStream returns the byte-stream implementation.
         */
        public static Serializer getDefault() {
            return new Serializer4MessagePack();
        }

        public static Serializer getByteStream() {
            return new Serializer4ByteStream();
        }
    }
}
