/*
 * Holds one command and moves it into or out of a framed byte buffer. encode writes the header
 * through WireFormat.beginEncode, then encodeStruct writes the type ordinal, the taskid and the
 * one part that the type selects, and endEncode patches the length word. decode reads the header
 * and takes on the sender's byte order and character conversion, then decodeStruct fills the type,
 * the taskid and the selected part in place. On both sides, parts that the type does not select
 * keep whatever they held before.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * A command sent to the manage server. Wire layout: type, taskid, then only the part that the type
 * selects; SSMVIEWPATCH and KDYINIT carry no part. Every part is created here, and a task reads
 * only its own.
 */
public class KDYCommand {
    /**
     * KDYINIT is the default, so a fresh command encodes with nothing after the taskid.
     */
    public CommandType type = CommandType.KDYINIT;
    public String taskid = "";
    public OSInstallCommand osInst = new OSInstallCommand();
    public SSMInstallCommand ssmInst = new SSMInstallCommand();
    public SSMUninstallCommand ssmUninst = new SSMUninstallCommand();
    public SSMAddPatchCommand ssmAddPatch = new SSMAddPatchCommand();
    public SSMRemovePatchCommand ssmRemPatch = new SSMRemovePatchCommand();
    public SSMConfigureCommand ssmConfig = new SSMConfigureCommand();
    public SSMStartCommand ssmStart = new SSMStartCommand();
    public SSMStopCommand ssmStop = new SSMStopCommand();
    public SSMRestartCommand ssmRestart = new SSMRestartCommand();
    public SSMManageCommand ssmManage = new SSMManageCommand();
    public KDYStopCommand kdyStop = new KDYStopCommand();
    public CheckPrereqCommand checkPrereq = new CheckPrereqCommand();

    public void encodeStruct(ByteBuffer buffer) {
        // The type goes out as its enum ordinal, so the order of CommandType's constants is part
        // of the wire format.
        WireFormat.putInt(buffer, type.ordinal());
        WireFormat.putString(buffer, taskid);
        switch (type) {
        case OSINSTALL: osInst.encodeStruct(buffer); break;
        case SSMINSTALL: ssmInst.encodeStruct(buffer); break;
        case SSMUNINSTALL: ssmUninst.encodeStruct(buffer); break;
        case SSMADDPATCH: ssmAddPatch.encodeStruct(buffer); break;
        case SSMREMOVEPATCH: ssmRemPatch.encodeStruct(buffer); break;
        case SSMCONFIGURE: ssmConfig.encodeStruct(buffer); break;
        case SSMSTART: ssmStart.encodeStruct(buffer); break;
        case SSMSTOP: ssmStop.encodeStruct(buffer); break;
        case SSMRESTART: ssmRestart.encodeStruct(buffer); break;
        case SSMMANAGE: ssmManage.encodeStruct(buffer); break;
        case KDYSTOP: kdyStop.encodeStruct(buffer); break;
        case CHECKPREREQ: checkPrereq.encodeStruct(buffer); break;
        // Any other type writes nothing more, and decodeStruct must take the same branch or the
        // reader loses its place in the buffer.
        default: break;
        }
    }

    /**
     * Writes at offset and returns the absolute end position in byteArray, not a length; the two
     * agree only when offset is 0.
     */
    public int encode(byte[] byteArray, int offset) {
        ByteBuffer buffer = WireFormat.beginEncode(byteArray, offset);
        encodeStruct(buffer);
        return WireFormat.endEncode(buffer, offset);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        // An ordinal outside CommandType keeps the previous type, and the part read next is then
        // that type's part.
        type = WireFormat.getEnum(buffer, CommandType.values(), type);
        taskid = WireFormat.getString(buffer, rep);
        switch (type) {
        // Each part is decoded into the object already held, not into a new one.
        case OSINSTALL: osInst.decodeStruct(buffer, rep); break;
        case SSMINSTALL: ssmInst.decodeStruct(buffer, rep); break;
        case SSMUNINSTALL: ssmUninst.decodeStruct(buffer, rep); break;
        case SSMADDPATCH: ssmAddPatch.decodeStruct(buffer, rep); break;
        case SSMREMOVEPATCH: ssmRemPatch.decodeStruct(buffer, rep); break;
        case SSMCONFIGURE: ssmConfig.decodeStruct(buffer, rep); break;
        case SSMSTART: ssmStart.decodeStruct(buffer, rep); break;
        case SSMSTOP: ssmStop.decodeStruct(buffer, rep); break;
        case SSMRESTART: ssmRestart.decodeStruct(buffer, rep); break;
        case SSMMANAGE: ssmManage.decodeStruct(buffer, rep); break;
        case KDYSTOP: kdyStop.decodeStruct(buffer, rep); break;
        case CHECKPREREQ: checkPrereq.decodeStruct(buffer, rep); break;
        default: break;
        }
    }

    /**
     * Returns the absolute position after the structure.
     */
    public int decode(byte[] byteArray, int offset) {
        // Positions in this buffer are indexes into byteArray, which is why position() below is
        // absolute.
        ByteBuffer buffer = ByteBuffer.wrap(byteArray, offset, byteArray.length-offset);
        DataRep dataRep = WireFormat.beginDecode(buffer);
        // -1 means the bytes at offset do not start with the header id, and this command's fields
        // are left unchanged.
        if (dataRep == null)
            return -1;
        decodeStruct(buffer, dataRep);
        return buffer.position();
    }

    @Override
    public String toString() {
        return "type=" + type + ", taskid=" + taskid;
    }
}
