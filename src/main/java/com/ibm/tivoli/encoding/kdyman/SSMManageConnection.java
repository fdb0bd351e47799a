/*
 * Holds the port, timeout, retry count, SNMP version and v3 user used to reach an agent. The three
 * numbers and the version ordinal are each four-byte aligned ints, and the v3 user follows them
 * and is decoded into the existing object.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * How a manage command reaches the agent. Wire layout: port, timeout, retries, version, v3user.
 */
public class SSMManageConnection {
    public int port = 0;
    public int timeout = 0;
    public int retries = 0;
    public SNMPVersionType version = SNMPVersionType.V1;
    public SSMManageV3User v3user = new SSMManageV3User();

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putInt(buffer, port);
        WireFormat.putInt(buffer, timeout);
        WireFormat.putInt(buffer, retries);
        // An ordinal outside SNMPVersionType on decode keeps the current version, which is V1 on a
        // fresh object.
        WireFormat.putInt(buffer, version.ordinal());
        v3user.encodeStruct(buffer);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        port = WireFormat.getInt(buffer);
        timeout = WireFormat.getInt(buffer);
        retries = WireFormat.getInt(buffer);
        version = WireFormat.getEnum(buffer, SNMPVersionType.values(), version);
        v3user.decodeStruct(buffer, rep);
    }

    @Override
    public String toString() {
        return "port=" + port + ", timeout=" + timeout + ", retries=" + retries
            + ", version=" + version + ", v3user=" + v3user;
    }
}
