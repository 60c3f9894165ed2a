/*
 * Reads values back from a MessagePack-encoded byte array, offering the same Deserializer
 * operations as the byte-stream reader so callers can use either format. Each call pulls the next
 * typed MessagePack value from one BufferUnpacker, which is fed the whole array at construction.
 * Timestamps, ACEs, UUIDs and dates are assembled from consecutive reads in a fixed order. An
 * IOException from the unpacker is rethrown as a KaleidoRuntimeException.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.msgpack.MessagePack;
import org.msgpack.unpacker.BufferUnpacker;

class Deserializer4MessagePack implements PrivDeserializer.Deserializer {
    /**
     * The single unpacker for this instance holds the read position that every read method
     * advances.
     */
    BufferUnpacker bufferUnpacker = new MessagePack().createBufferUnpacker();
    
    public Deserializer4MessagePack(byte[] data) {
        bufferUnpacker.feed(data);
    }

    @Override
    public Boolean readBoolean(){
        try { 
            return bufferUnpacker.readBoolean(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Byte readByte(){
        try { 
            return bufferUnpacker.readByte(); 
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public byte[] readByteArray(){
        try { 
            // MessagePack carries the length inside the value, so no separate prefix or length
            // check is done here.
            return bufferUnpacker.readByteArray(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Short readShort() {
        try { 
            return bufferUnpacker.readShort(); 
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public Integer readInt() {
        try { 
            return bufferUnpacker.readInt(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Long readLong() {
        try { 
            return bufferUnpacker.readLong(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Double readDouble() {
        try { 
            return bufferUnpacker.readDouble(); 
        }catch (IOException e){
            throw createException();
        }
    }

    @Override
    public Float readFloat() {
        try { 
            return bufferUnpacker.readFloat(); 
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public PrivTimestamp.Timestamp readTimestamp() {
        try {
            // Read as two separate MessagePack values, a long then an int, rather than as a fixed
            // 12-byte block.
            long seconds = bufferUnpacker.readLong();
            int nano = bufferUnpacker.readInt();
            
            return new PrivTimestamp.Timestamp(seconds, nano);
        } catch (IOException e) {
            throw createException();
        }
    }    

    public UUID readUuid(){
        try{
            // The low half is read first and is passed as the second UUID constructor argument.
            long low = bufferUnpacker.readLong();
            long high = bufferUnpacker.readLong();
            
            return new UUID(high, low);
        }catch(IOException e){
            throw createException();
        }
    }
    
    @Override
    public PrivUid.Dtuid readDtuid() {
        try {
            // Unlike the byte-stream reader, the id arrives as one MessagePack binary value whose
            // length comes from the encoding, not as 16 raw bytes.
            return PrivUid.Dtuid.fromBytes(bufferUnpacker.readByteArray());
        }catch(IOException e){
            throw createException();
        }
    }

    @Override
    public PrivUid.Cuid readCuid(){
        try{
            return PrivUid.Cuid.fromBytes(bufferUnpacker.readByteArray());
        }catch(IOException e){
            throw createException();
        }
    }
    
    @Override
    public String readString(){
        try { 
            return bufferUnpacker.readString(); 
        }catch (IOException e){
            throw createException();
        }
    }
    
    @Override
    public JsonObject readJsonObject(){
        String json = readString();
        return new JsonParser().parse(json).getAsJsonObject();
    }    
    
    @Override
    public Date readDate(){
        long timestamp = readLong();
        return new Date(timestamp);
    }

    @Override
    public PrivKaleidoAce.Ace readAce() {
        // The permission code comes first, then the timestamp; this must match the writer's order.
        byte code = readByte();
        PrivTimestamp.Timestamp timestamp = readTimestamp();
        return new PrivKaleidoAce.Ace(PrivPermission.FullPermission.fromCode(code), timestamp);
    }

    @Override
    public PrivKaleidoAce.Ace readPublicAce() {
        PublicPermission permission = PublicPermission.fromCode(readByte());
        PrivTimestamp.Timestamp timestamp = readTimestamp();
        return new PrivKaleidoAce.Ace(permission, timestamp);
    }

    @Override
    public boolean hasMore() {
        // Whether data remains is decided by the unpacker's reported buffer size.
        return bufferUnpacker.getBufferSize() > 0;
    }
    
    private KaleidoRuntimeException createException(){
        // Same exception type as the byte-stream reader, but with its own message.
        return new KaleidoRuntimeException("Failed to deserialize Request");
    }
}
