/*
 * Converts a CredNode followed by a counted list of Latin-1 strings to and from a binary message.
 * encode writes the header and a DataRep, holds four bytes for the body length, writes the body
 * through encodeStruct and then patches the length. decode checks the header, applies the byte
 * order the DataRep reports, skips that length and refills the fields through decodeStruct.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SSMStartCommand {
    public CredNode node = new CredNode();
    public int archCount = 0;
    public String[] arches = null;

    /**
     * The node's own encoding comes first. archCount, not arches.length, decides how many strings
     * follow, so arches needs at least that many slots, and a null slot is written as length 0.
     */
    public void encodeStruct(ByteBuffer buffer) {
        node.encodeStruct(buffer);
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
        // Subtracts the four reserved bytes: oldOffset 16 and finalOffset 30 give 10.
        int streamLength = (finalOffset-oldOffset-4);
        buffer.position(oldOffset);
        buffer.putInt(streamLength);
        buffer.position(finalOffset);
        // Index in byteArray just past the message, not relative to offset.
        return (finalOffset);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        node.decodeStruct(buffer, rep);
        DataRep.AlignBuffer(buffer, 4);
        archCount = buffer.getInt();
        // Guards the allocation: a negative count, or one exceeding the remaining bytes, cannot
        // describe strings of at least two bytes each.
        if (archCount < 0 || archCount > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        arches = new String[archCount];
        for (int i1=0; i1<archCount; i1++) {
            DataRep.AlignBuffer(buffer, 2);
            // A negative length yields an empty string.
            short result = buffer.getShort();
            arches[i1] = "";
            for (int i2=0; i2<result; i2++) {
                arches[i1] = arches[i1] + rep.convertChar((char) buffer.get());
            }
        }
    }

    public int decode(byte[] byteArray, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArray,offset,byteArray.length-offset);
        if (!HeaderId.decodeId(buffer)) {
            return -1;
        }
        DataRep rep = new DataRep();
        rep.decode(buffer);
        // Otherwise ByteBuffer's default big-endian order applies.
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
        result += "node=" + node;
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
                // Trims the final separator, so two entries print as {a, b}.
                result = result.substring(0, result.length() - 2);
            }
        }
        result += "}";
        return result;
    }
}
