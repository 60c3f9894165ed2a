/*
 * Reads values back from a byte array laid out as a plain binary stream, implementing the shared
 * Deserializer interface. Primitives come from a DataInputStream in big-endian order. Byte arrays
 * and strings carry a 4-byte length prefix that is checked against the bytes left, and ids are 16
 * raw bytes. Timestamps, ACEs, JSON and dates are built from these primitive reads. Values must be
 * read in exactly the order they were written, and an IOException from any read becomes a
 * KaleidoRuntimeException.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

class Deserializer4ByteStream implements PrivDeserializer.Deserializer {
    
    /**
     * Kept beside dis because only the ByteArrayInputStream reports how many unread bytes remain,
     * which checkLength and hasMore both rely on.
     */
    private ByteArrayInputStream bais;
    private DataInputStream dis;
    
    public Deserializer4ByteStream(byte[] data) {
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
    }

    @Override
    public Boolean readBoolean(){
        try { 
            return dis.readBoolean(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Byte readByte(){
        try { 
            return dis.readByte(); 
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public byte[] readByteArray(){
        try { 
            byte[] result;
            // The 4-byte length prefix is read first, and checkLength rejects it before any array
            // is allocated, so a bad prefix cannot request a buffer larger than the data left.
            int length = checkLength(dis.readInt());
            
            if(length == 0) {
                result = new byte[0];
            }else { 
                result = new byte[length];
                dis.read(result);
            }
            
            return result;
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Short readShort() {
        try { 
            return dis.readShort(); 
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public Integer readInt() {
        try { 
            return dis.readInt(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Long readLong() {
        try { 
            return dis.readLong(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Double readDouble() {
        try { 
            return dis.readDouble(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Float readFloat() {
        try { 
            return dis.readFloat(); 
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public PrivTimestamp.Timestamp readTimestamp() {
        try {
            // A timestamp takes 12 bytes in all: an 8-byte seconds value followed by a 4-byte
            // nanosecond part.
            long seconds = dis.readLong();
            int nano = dis.readInt();
            
            return new PrivTimestamp.Timestamp(seconds, nano);
        } catch (IOException e) {
            throw createException();
        }
    }    

    public UUID readUuid(){
        try{
            // The low 64 bits come first in the stream, so they are passed second to the UUID
            // constructor, which takes the most significant half first.
            long low = dis.readLong();
            long high = dis.readLong();
            
            return new UUID(high, low);
        }catch(IOException e){
            throw createException();
        }
    }
    
    @Override
    public PrivUid.Dtuid readDtuid() {
        try {
            // The id is a fixed 16 bytes with no length prefix; readFully throws EOFException if
            // fewer remain, and that becomes a KaleidoRuntimeException.
            byte[] bytes = new byte[16];
            dis.readFully(bytes);
            
            return PrivUid.Dtuid.fromBytes(bytes);
        }catch(IOException e){
            throw createException();
        }
    }

    @Override
    public PrivUid.Cuid readCuid(){
        try{
            byte[] bytes = new byte[16];
            dis.readFully(bytes);
            
            return PrivUid.Cuid.fromBytes(bytes);
        }catch(IOException e){
            throw createException();
        }
    }
    
    @Override
    public String readString(){
        try { 
            // Uses the same length-prefixed layout as readByteArray, then decodes the bytes with
            // Config.UTF_8.
            int length = checkLength(dis.readInt());
            byte[] data = new byte[length];
            dis.read(data);
            
            return new String(data, Config.UTF_8);
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public JsonObject readJsonObject(){
        // JSON travels as a length-prefixed string and is parsed back into an object tree.
        String json = readString();
        return new JsonParser().parse(json).getAsJsonObject();
    }    
    
    @Override
    public Date readDate(){
        // A date is stored as one long, the millisecond value that Date(long) takes.
        long timestamp = readLong();
        return new Date(timestamp);
    }

    @Override
    public PrivKaleidoAce.Ace readAce() {
        // The permission code byte comes first, then the 12-byte timestamp; the writer must use
        // the same order.
        byte code = readByte();
        PrivTimestamp.Timestamp timestamp = readTimestamp();
        return new PrivKaleidoAce.Ace(PrivPermission.FullPermission.fromCode(code), timestamp);
    }

    @Override
    public PrivKaleidoAce.Ace readPublicAce() {
        // Same layout as readAce, but the code is mapped through PublicPermission instead of
        // FullPermission.
        PublicPermission permission = PublicPermission.fromCode(readByte());
        PrivTimestamp.Timestamp timestamp = readTimestamp();
        return new PrivKaleidoAce.Ace(permission, timestamp);
    }

    @Override
    public boolean hasMore() {
        // True while unread bytes remain in the backing array.
        return bais.available() > 0;
    }
    
    private KaleidoRuntimeException createException(){
        return new KaleidoRuntimeException("Unable to deserialize data");
    }

    private int checkLength(int length) {
        // Rejects negative lengths and lengths larger than what is left after the prefix; for
        // example, with 10 bytes left, a prefix of 12 throws.
        if (length < 0 || length > bais.available()) {
            throw createException();
        }
        return length;
    }
}
