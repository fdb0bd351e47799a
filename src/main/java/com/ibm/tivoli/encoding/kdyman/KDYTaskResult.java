/*
 * Reports how one task ended: its taskid and address, the command type it ran, a message id with
 * its parameter strings, and the platform, version and product. Fields are written and read in one
 * fixed order, and params is preceded by its count.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * How a task ended. Wire layout: taskid, address, task, msgid, paramcount, params, platform,
 * version, product. Null strings go out as "".
 */
public class KDYTaskResult {
    public String taskid = "";
    public String address = "";
    public CommandType task = CommandType.OSINSTALL;
    public String msgid = "";
    public int paramcount = 0;
    public String[] params = null;
    public String platform = "";
    public String version = "";
    public String product = "";

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putString(buffer, taskid);
        WireFormat.putString(buffer, address);
        // The command type goes out as its ordinal, and an unknown ordinal on decode leaves task
        // as it was, which is OSINSTALL on a fresh object.
        WireFormat.putInt(buffer, task.ordinal());
        WireFormat.putString(buffer, msgid);
        // params must hold at least paramcount entries, and with paramcount 0 a null params is
        // never touched.
        WireFormat.putStrings(buffer, paramcount, params);
        WireFormat.putString(buffer, platform);
        WireFormat.putString(buffer, version);
        WireFormat.putString(buffer, product);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        taskid = WireFormat.getString(buffer, rep);
        address = WireFormat.getString(buffer, rep);
        task = WireFormat.getEnum(buffer, CommandType.values(), task);
        msgid = WireFormat.getString(buffer, rep);
        params = WireFormat.getStrings(buffer, rep);
        // paramcount is taken from the decoded array, so afterwards it equals params.length, and
        // params is an empty array, not null, when the count was 0.
        paramcount = params.length;
        platform = WireFormat.getString(buffer, rep);
        version = WireFormat.getString(buffer, rep);
        product = WireFormat.getString(buffer, rep);
    }

    @Override
    public String toString() {
        return "taskid=" + taskid + ", address=" + address + ", task=" + task + ", msgid=" + msgid
            + ", paramcount=" + paramcount + ", " + WireFormat.toString("params", params)
            + ", platform=" + platform + ", version=" + version + ", product=" + product;
    }
}
