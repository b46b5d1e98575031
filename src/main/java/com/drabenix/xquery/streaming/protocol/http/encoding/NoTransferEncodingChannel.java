/*
 * Reads body bytes unchanged: read hands the caller's buffer straight to readRaw and returns its
 * count, with no decoding.
 */
package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.xquery.streaming.protocol.http.TransferEncodingChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NoTransferEncodingChannel extends TransferEncodingChannel {

    public NoTransferEncodingChannel() {
    }

    public int read(ByteBuffer buf) throws IOException {
        return readRaw(buf);
    }

}
