/*
 * Holds the version string and the install properties. On decode, properties is always a new
 * array, empty rather than null when the count is 0, and propcount is its length. On encode,
 * properties must hold at least propcount entries.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Wire layout: version, then a four-byte aligned count followed by that many ManageProperty
 * structures.
 */
public class SSMInstallCommandParameters {
    public String version = "";
    public int propcount = 0;
    public ManageProperty[] properties = null;

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, version);
        WireFormat.putProperties(buffer, propcount, properties);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        version = WireFormat.getString(buffer, rep);
        properties = WireFormat.getProperties(buffer, rep);
        propcount = properties.length;
    }

    @Override
    public String toString() {
        return "version=" + version + ", propcount=" + propcount + ", "
            + WireFormat.toString("properties", properties);
    }
}
