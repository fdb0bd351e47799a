/*
 * Turns an address, a port and a counted list of strings into a binary message and back. Strings
 * use a 2-byte length plus one Latin-1 byte per character, and ints use 4 bytes, each preceded by
 * an alignment call of that width. encode emits the header and a DataRep, reserves four bytes,
 * writes the body via encodeStruct and afterwards writes the body length into the reserved slot.
 * decode checks the header, switches byte order when the DataRep says little-endian and reads the
 * fields back in the same order, so the two struct methods must stay in step.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SSMStopCommand {
    public String address = "";
    public int port = 0;
    public int archCount = 0;
    public String[] arches = null;

    /**
     * Writes only the body. arches must hold at least archCount entries, because archCount sets
     * the loop bound.
     */
    public void encodeStruct(ByteBuffer buffer) {
        // A null address becomes a zero length and reads back as an empty string.
        if (address != null) {
            DataRep.AlignBuffer(buffer, 2);
            buffer.putShort((short) address.length());
            for (int i1=0; i1<address.length(); i1++) {
                buffer.put(address.getBytes(StandardCharsets.ISO_8859_1)[i1]);
            }
        } else {
            DataRep.AlignBuffer(buffer, 2);
            buffer.putShort((short) 0);
        }
        DataRep.AlignBuffer(buffer, 4);
        buffer.putInt(port);
        DataRep.AlignBuffer(buffer, 4);
        buffer.putInt(archCount);
        for (int i1=0; i1<archCount; i1++) {
            if (arches[i1] != null) {
                DataRep.AlignBuffer(buffer, 2);
                buffer.putShort((short) arches[i1].length());
                for (int i2=0; i2<arches[i1].length(); i2++) {
                    buffer.put(arches[i1].getBytes(StandardCharsets.ISO_8859_1)[i2]);
                }
            } else {
                DataRep.AlignBuffer(buffer, 2);
                buffer.putShort((short) 0);
            }
        }
    }

    public int encode(byte[] byteArray, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArray,offset,byteArray.length-offset);
        HeaderId.encodeId(buffer);
        DataRep rep = new DataRep();
        rep.encode(buffer);
        int oldOffset = buffer.position();
        buffer.putInt(0);
        this.encodeStruct(buffer);
        int finalOffset = buffer.position();
        // For example, oldOffset 12 and finalOffset 44 give 28.
        int streamLength = (finalOffset-oldOffset-4);
        buffer.position(oldOffset);
        buffer.putInt(streamLength);
        buffer.position(finalOffset);
        // Position counted from the start of byteArray, not from offset.
        return (finalOffset);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        DataRep.AlignBuffer(buffer, 2);
        short result = buffer.getShort();
        address = "";
        for (int i1=0; i1<result; i1++) {
            address = address + rep.convertChar((char) buffer.get());
        }
        DataRep.AlignBuffer(buffer, 4);
        port = buffer.getInt();
        DataRep.AlignBuffer(buffer, 4);
        archCount = buffer.getInt();
        // Every string needs at least two bytes, so counts that are negative or exceed the
        // remaining bytes are refused before allocation.
        if (archCount < 0 || archCount > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        arches = new String[archCount];
        for (int i1=0; i1<archCount; i1++) {
            DataRep.AlignBuffer(buffer, 2);
            // A negative length leaves the string empty, since the loop does not execute.
            short result1 = buffer.getShort();
            arches[i1] = "";
            for (int i2=0; i2<result1; i2++) {
                arches[i1] = arches[i1] + rep.convertChar((char) buffer.get());
            }
        }
    }

    public int decode(byte[] byteArray, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArray,offset,byteArray.length-offset);
        // -1 flags a header mismatch; the object is left as it was.
        if (!HeaderId.decodeId(buffer)) {
            return -1;
        }
        DataRep rep = new DataRep();
        rep.decode(buffer);
        if (rep.getIntEnc() == IntEnc.LITTLE) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        DataRep.AlignBuffer(buffer, 4);
        // skip the stream length
        buffer.getInt();
        this.decodeStruct(buffer, rep);
        return (buffer.position());
    }

    @Override
    public String toString() {
        String result = "";
        result += "address=" + address;
        result += ", ";
        result += "port=" + port;
        result += ", ";
        result += "archCount=" + archCount;
        result += ", ";
        result += "{";
        if (arches == null) {
            result += "arches=null";
        } else {
            for (String x : arches) {
                result += x;
                result += ", ";
            }
            if (arches.length > 0) {
                result = result.substring(0, result.length() - 2);
            }
        }
        result += "}";
        return result;
    }
}
