/*
 * Holds one server result and frames it the way KDYCommand frames a command: header, length word,
 * type ordinal, then the part that the type selects. initResult and taskStarted exist from the
 * start. taskResult and stopResult stay null until the caller sets them or decodeStruct reads one,
 * and then a fresh object replaces any earlier one.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * A result sent by the manage server. Wire layout: type, then only the part that the type selects.
 */
public class KDYResult {
    public ResultType type = ResultType.KDYINITRESULT;
    public KDYInitResult initResult = new KDYInitResult();
    public KDYTaskStarted taskStarted = new KDYTaskStarted();
    /**
     * Must be non-null before a KDYTASKRESULT is encoded, and stopResult likewise before a
     * KDYSTOPRESULT, because encodeStruct calls them directly.
     */
    public KDYTaskResult taskResult = null;
    public KDYStopResult stopResult = null;

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putInt(buffer, type.ordinal());
        switch (type) {
        case KDYINITRESULT: initResult.encodeStruct(buffer); break;
        case KDYTASKSTARTED: taskStarted.encodeStruct(buffer); break;
        case KDYTASKRESULT: taskResult.encodeStruct(buffer); break;
        case KDYSTOPRESULT: stopResult.encodeStruct(buffer); break;
        }
    }

    public int encode(byte[] byteArray, int offset) {
        ByteBuffer buffer = WireFormat.beginEncode(byteArray, offset);
        encodeStruct(buffer);
        return WireFormat.endEncode(buffer, offset);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        // An unknown ordinal keeps the previous type, and that type's part is then read.
        type = WireFormat.getEnum(buffer, ResultType.values(), type);
        switch (type) {
        case KDYINITRESULT: initResult.decodeStruct(buffer, rep); break;
        case KDYTASKSTARTED: taskStarted.decodeStruct(buffer, rep); break;
        case KDYTASKRESULT:
            // A new object on each decode, so a decoded result never shares it with an earlier
            // decode.
            taskResult = new KDYTaskResult();
            taskResult.decodeStruct(buffer, rep);
            break;
        case KDYSTOPRESULT:
            stopResult = new KDYStopResult();
            stopResult.decodeStruct(buffer, rep);
            break;
        }
    }

    /**
     * Returns the absolute position after the structure.
     */
    public int decode(byte[] byteArray, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArray, offset, byteArray.length-offset);
        DataRep dataRep = WireFormat.beginDecode(buffer);
        if (dataRep == null)
            return -1;
        decodeStruct(buffer, dataRep);
        return buffer.position();
    }

    @Override
    public String toString() {
        switch (type) {
        case KDYINITRESULT: return "type=" + type + ", initResult=" + initResult;
        case KDYTASKSTARTED: return "type=" + type + ", taskStarted=" + taskStarted;
        case KDYTASKRESULT: return "type=" + type + ", taskResult=" + taskResult;
        // Every type not matched above, KDYSTOPRESULT among them, prints stopResult, which prints
        // as null if it was never set.
        default: return "type=" + type + ", stopResult=" + stopResult;
        }
    }
}
