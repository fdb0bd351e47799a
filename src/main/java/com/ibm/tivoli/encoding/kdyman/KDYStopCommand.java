/*
 * Carries the force flag of a KDYSTOP command as one unaligned byte: encoding writes 1 or 0, and
 * any nonzero byte decodes as true.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Stops the server. Wire layout: a one-byte force flag.
 */
public class KDYStopCommand {
    public boolean force = false;

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putBoolean(buffer, force);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        force = WireFormat.getBoolean(buffer);
    }

    @Override
    public String toString() {
        return "force=" + force;
    }
}
