/*
 * Holds the address and port of the node a patch command works on, and its patches. The patch
 * count is written as its own aligned int, followed by each patch structure in turn.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * The node a patch command works on. Wire layout: address, port, patchcount, then that many
 * SSMPatch structures.
 */
public class SSMUpdateNode {
    public String address = "";
    public int port = 0;
    public int patchcount = 0;
    public SSMPatch[] patches = null;

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, address);
        WireFormat.putInt(buffer, port);
        WireFormat.putInt(buffer, patchcount);
        // patches must hold at least patchcount entries.
        for (int i = 0; i < patchcount; i++)
            patches[i].encodeStruct(buffer);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        address = WireFormat.getString(buffer, rep);
        port = WireFormat.getInt(buffer);
        // getCount throws BufferUnderflowException for a negative count, or for one above the
        // bytes left, before the array is allocated: a count of 5 with 3 bytes left fails here.
        patchcount = WireFormat.getCount(buffer);
        patches = new SSMPatch[patchcount];
        for (int i = 0; i < patchcount; i++) {
            // A fresh SSMPatch for each entry, so patches from an earlier decode are not reused.
            patches[i] = new SSMPatch();
            patches[i].decodeStruct(buffer, rep);
        }
    }

    @Override
    public String toString() {
        return "address=" + address + ", port=" + port + ", patchcount=" + patchcount + ", "
            + WireFormat.toString("patches", patches);
    }
}
