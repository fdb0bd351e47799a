/*
 * Describes a configuration task for one address and port, with its file and property parameters
 * and the architectures to use. Fields go out in declaration order and decodeStruct reads them
 * back in the same order, filling params in place.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Configures a SSM. Wire layout: address, port, params, archCount, then one string per arch.
 */
public class SSMConfigureCommand {
    public String address = "";
    public int port = 0;
    public SSMConfigureCommandParameters params = new SSMConfigureCommandParameters();
    public int archCount = 0;
    public String[] arches = null;

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, address);
        // The port is a four-byte aligned int, so padding may come between it and the address
        // bytes.
        WireFormat.putInt(buffer, port);
        params.encodeStruct(buffer);
        WireFormat.putStrings(buffer, archCount, arches);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        address = WireFormat.getString(buffer, rep);
        port = WireFormat.getInt(buffer);
        params.decodeStruct(buffer, rep);
        arches = WireFormat.getStrings(buffer, rep);
        // archCount is set from the decoded array, while on encode the caller must keep it no
        // larger than arches.length.
        archCount = arches.length;
    }

    @Override
    public String toString() {
        return "address=" + address + ", port=" + port + ", params=" + params
            + ", archCount=" + archCount + ", " + WireFormat.toString("arches", arches);
    }
}
