/*
 * Holds the fixed-size header that starts each request and parses it from raw bytes. decode reads
 * two shorts and then two ints in the big-endian order ByteBuffer uses by default. copy overwrites
 * all four fields in place from another header.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.nio.ByteBuffer;

final class RequestHeader {
    /**
     * 2 bytes version + 2 bytes request number + 4 bytes client number + 4 bytes length = 12.
     */
    public static final int SIZE = 12;

    short versionNum;
    short requestNum;
    int clientNum;
    int requestLen;

    public RequestHeader(short versionNum, short requestNum, int clientNum, int requestLen) {
        this.versionNum = versionNum;
        this.requestNum = requestNum;
        this.clientNum = clientNum;
        this.requestLen = requestLen;
    }

    public static RequestHeader decode(byte[] bytes) throws IOException {
        // Only the first 12 bytes are read, so a longer array is accepted and its extra bytes are
        // ignored.
        if (bytes.length < SIZE) {
            throw new IOException("Not enough length of request header bytes");
        }

        int pos = 0;
        // Big-endian: bytes 0x00 0x03 give versionNum 3.
        short versionNum = ByteBuffer.wrap(bytes, pos, 2).getShort();
        pos += 2;
        short requestNum = ByteBuffer.wrap(bytes, pos, 2).getShort();
        pos += 2;
        int clientNum = ByteBuffer.wrap(bytes, pos, 4).getInt();

        pos += 4;
        int requestBytes = ByteBuffer.wrap(bytes, pos, 4).getInt();

        return new RequestHeader(versionNum, requestNum, clientNum, requestBytes);
    }

    @Override
    public String toString() {
        return "RequestHeader(ver: "+ versionNum + ", client: #" + clientNum + ", req: #" + requestNum + ", length: " + requestLen+ ")";
    }

    public void copy(RequestHeader newHeader) {
        versionNum = newHeader.versionNum;
        requestNum = newHeader.requestNum;
        clientNum = newHeader.clientNum;
        requestLen = newHeader.requestLen;
    }
}
