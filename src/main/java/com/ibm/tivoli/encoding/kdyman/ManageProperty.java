/*
 * Holds one name and value pair as used in property lists. Each side is a length-prefixed string,
 * name first, and WireFormat.getProperties builds a new pair for each entry when decoding.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * A name and value pair. Wire layout: name, value.
 */
public class ManageProperty {
    public String name = "";
    public String value = "";

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, name);
        WireFormat.putString(buffer, value);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        name = WireFormat.getString(buffer, rep);
        value = WireFormat.getString(buffer, rep);
    }

    @Override
    public String toString() {
        return "name=" + name + ", value=" + value;
    }
}
