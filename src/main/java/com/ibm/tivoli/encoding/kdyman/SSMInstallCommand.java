/*
 * Describes an agent install: the node with its credentials, the version and properties, then the
 * architectures, written in that order. On decode, node and params are filled in place, and arches
 * becomes a new array whose length sets archCount.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Installs a SSM. Wire layout: node, params, archCount, then one string per arch.
 */
public class SSMInstallCommand {
    public CredNode node = new CredNode();
    public SSMInstallCommandParameters params = new SSMInstallCommandParameters();
    public int archCount = 0;
    public String[] arches = null;

    public void encodeStruct(ByteBuffer buffer) {
        node.encodeStruct(buffer);
        params.encodeStruct(buffer);
        WireFormat.putStrings(buffer, archCount, arches);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        node.decodeStruct(buffer, rep);
        params.decodeStruct(buffer, rep);
        arches = WireFormat.getStrings(buffer, rep);
        archCount = arches.length;
    }

    @Override
    public String toString() {
        return "node=" + node + ", params=" + params + ", archCount=" + archCount + ", "
            + WireFormat.toString("arches", arches);
    }
}
