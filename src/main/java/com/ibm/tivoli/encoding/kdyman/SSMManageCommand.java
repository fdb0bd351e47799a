/*
 * Holds the address of the agent to manage and the SNMP connection settings, written as a string
 * followed by the connection structure. connection is decoded in place, so the same object is kept
 * across decodes.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Manages a SSM over SNMP. Wire layout: address, connection.
 */
public class SSMManageCommand {
    public String address = "";
    public SSMManageConnection connection = new SSMManageConnection();

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, address);
        connection.encodeStruct(buffer);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        address = WireFormat.getString(buffer, rep);
        connection.decodeStruct(buffer, rep);
    }

    @Override
    public String toString() {
        return "address=" + address + ", connection=" + connection;
    }
}
