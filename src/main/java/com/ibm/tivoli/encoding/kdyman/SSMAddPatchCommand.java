/*
 * Describes a patch addition: the target node with its patches, then the architectures. node is
 * decoded in place, while arches is replaced by a new array.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Adds patches to a SSM. Wire layout: node, archCount, then one string per arch.
 */
public class SSMAddPatchCommand {
    public SSMUpdateNode node = new SSMUpdateNode();
    public int archCount = 0;
    public String[] arches = null;

    public void encodeStruct(ByteBuffer buffer) {
        node.encodeStruct(buffer);
        WireFormat.putStrings(buffer, archCount, arches);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        node.decodeStruct(buffer, rep);
        arches = WireFormat.getStrings(buffer, rep);
        // archCount follows the decoded array's length, which is 0 with an empty array when no
        // arches were sent.
        archCount = arches.length;
    }

    @Override
    public String toString() {
        return "node=" + node + ", archCount=" + archCount + ", "
            + WireFormat.toString("arches", arches);
    }
}
