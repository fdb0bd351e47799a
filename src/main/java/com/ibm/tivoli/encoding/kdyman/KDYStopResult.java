/*
 * Carries the message id that answers KDYSTOP as one length-prefixed string, and a null msgid is
 * sent with length 0 and comes back empty.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * The answer to KDYSTOP. Wire layout: msgid.
 */
public class KDYStopResult {
    public String msgid = "";

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, msgid);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        msgid = WireFormat.getString(buffer, rep);
    }

    @Override
    public String toString() {
        return "msgid=" + msgid;
    }
}
