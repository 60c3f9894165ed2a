/*
 * Serializes values into a growing in-memory buffer through a DataOutputStream, so each number is
 * written big-endian at its fixed width, and finish returns everything written so far. Strings and
 * byte arrays carry a 4-byte length prefix before their bytes, while uid bytes are written bare,
 * so a reader must already know their length. Composite values (timestamps, UUIDs, JSON, dates,
 * aces) are broken into primitive writes in a fixed order that a reader has to mirror. Most write
 * failures surface as KaleidoRuntimeException through throwException.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

class Serializer4ByteStream implements PrivSerializer.Serializer {

    private ByteArrayOutputStream baos;
    private DataOutputStream dos;

    public Serializer4ByteStream() {
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
    }

    @Override
    public void write(Boolean b) {
        try {
            dos.writeBoolean(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(String s) {
        // The length prefix counts encoded bytes, not characters: "é" gets a prefix of 2.
        byte[] bytes = s.getBytes(Config.UTF_8);
        try {
            dos.writeInt(bytes.length);
            dos.write(bytes);
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(PrivTimestamp.Timestamp timestamp) {
        try {
            // Twelve bytes in all: the epoch lamport as 8, then the client number as 4.
            dos.writeLong(timestamp.getEpochLamport());
            dos.writeInt(timestamp.getClientNum());
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(PrivUid.Uid uid) {
        try {
            // The uid bytes go out without any length prefix.
            dos.write(uid.toBytes());
        } catch (IOException e) {
            throwException();
        }
    }

    public void write(UUID uuid) {
        try {
            // Least significant half first, then most significant, for 16 bytes in total.
            dos.writeLong(uuid.getLeastSignificantBits());
            dos.writeLong(uuid.getMostSignificantBits());
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(byte b) {

        try {
            dos.writeByte(b);
        } catch (IOException e) {
            throwException();
        }

    }

    @Override
    public void write(byte[] bs) {
        try {
            dos.writeInt(bs.length);
            // An empty array produces only the 4-byte zero length.
            if (bs.length != 0) {
                dos.write(bs);
            }
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(int i) {
        try {
            dos.writeInt(i);
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(short s) {
        try {
            dos.writeShort(s);
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(long l) {
        try {
            dos.writeLong(l);
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(double d) {
        try {
            dos.writeDouble(d);
        } catch (IOException e) {
            throwException();
        }
    }

    @Override
    public void write(float f) {

        try {
            dos.writeFloat(f);
        } catch (IOException e) {

        }
    }

    @Override
    public void write(JsonObject object) {
        write(object.toString());
    }

    @Override
    public void write(Date date) {
        write(date.getTime());
    }

    @Override
    public void write(PrivKaleidoAce.Ace ace) {
        write(ace.getCode());
        write(ace.getTimestamp());
    }


    @Override
    public byte[] finish() {
        // Returns a copy of the bytes written so far. The stream stays open, so later writes
        // append and a later finish returns the longer buffer.
        return baos.toByteArray();
    }

    private void throwException() {
        throw new KaleidoRuntimeException("Unable to serialize data");
    }

}
