/*
 * Tells the client which task began and at which address, as two length-prefixed strings in that
 * order. decodeStruct overwrites both fields, and a null field goes out as an empty string.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Tells the client that a task has started. Wire layout: taskid, address.
 */
public class KDYTaskStarted {
    public String taskid = "";
    public String address = "";

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, taskid);
        WireFormat.putString(buffer, address);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        taskid = WireFormat.getString(buffer, rep);
        address = WireFormat.getString(buffer, rep);
    }

    @Override
    public String toString() {
        return "taskid=" + taskid + ", address=" + address;
    }
}
