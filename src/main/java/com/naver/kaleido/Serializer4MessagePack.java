/*
 * Packs each value into a MessagePack buffer. Every write funnels into writeUtility, which passes
 * the boxed value to BufferPacker.write(Object), so the library picks the encoding from the
 * value's runtime type. Composite values are split into separate packed values in the same order
 * the byte-stream serializer uses, and finish returns the packed bytes. An IOException from the
 * packer is rethrown as KaleidoRuntimeException.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;

class Serializer4MessagePack implements PrivSerializer.Serializer {

	BufferPacker bufferPacker;

	public Serializer4MessagePack(){
		bufferPacker = new MessagePack().createBufferPacker();
	}

	@Override
	public void write(Boolean b) {
		writeUtility(b);
	}

	@Override
	public void write(String s) {
		writeUtility(s);
	}

	@Override
	public void write(PrivUid.Uid uid) {
		// The uid goes in as a byte array, so it gets MessagePack's own length header, unlike in
		// the byte-stream serializer.
		writeUtility(uid.toBytes());
	}

	@Override
	public void write(PrivTimestamp.Timestamp timestamp) {
		// Packed as two separate values, the epoch lamport and then the client number.
		writeUtility(timestamp.getEpochLamport());
		writeUtility(timestamp.getClientNum());
	}
	
	public void write(UUID uuid) {
		writeUtility(uuid.getLeastSignificantBits());
		writeUtility(uuid.getMostSignificantBits());
	}
	
	@Override
	public void write(byte b) {
		writeUtility(b);
	}

	@Override
	public void write(byte[] bs) {
		writeUtility(bs);
	}

	@Override
	public void write(int i) {
		writeUtility(i);
	}
	
	@Override
	public void write(short s) {
		writeUtility(s);
	}

	@Override
	public void write(long l) {
		writeUtility(l);
	}

	@Override
	public void write(double d) {
		writeUtility(d);
	}

	@Override
	public void write(float f) {
		writeUtility(f);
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
		return bufferPacker.toByteArray();
	}

	private void writeUtility(Object o) {
		try {
			bufferPacker.write(o);
		} catch (IOException e) {
			throw new KaleidoRuntimeException("Failed to serialize request");
		}
	}
}
