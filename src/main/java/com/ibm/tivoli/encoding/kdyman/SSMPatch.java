/*
 * Converts a named list of ManageProperty records to and from a binary message: a length-prefixed
 * Latin-1 name, a 4-byte count, then each record's own encoding. encode writes the header and a
 * DataRep, reserves four bytes, writes the body with encodeStruct and then fills in the body
 * length. decode checks the header, takes its byte order from the DataRep and reads the body with
 * decodeStruct. The alignment calls before each field must match between the two paths.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SSMPatch {
    public String name = "";
    public int propcount = 0;
    public ManageProperty[] properties = null;

    /**
     * propcount, not properties.length, sets how many records are written, so properties needs
     * that many non-null entries. A null name goes out as length 0 and decodes as an empty string.
     */
    public void encodeStruct(ByteBuffer buffer) {
        if (name != null) {
            DataRep.AlignBuffer(buffer, 2);
            buffer.putShort((short) name.length());
            for (int i1=0; i1<name.length(); i1++) {
                buffer.put(name.getBytes(StandardCharsets.ISO_8859_1)[i1]);
            }
        } else {
            DataRep.AlignBuffer(buffer, 2);
            buffer.putShort((short) 0);
        }
        DataRep.AlignBuffer(buffer, 4);
        buffer.putInt(propcount);
        for (int i1=0; i1<propcount; i1++) {
            properties[i1].encodeStruct(buffer);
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
        // Body length without the four reserved bytes: oldOffset 12 and finalOffset 36 give 20.
        int streamLength = (finalOffset-oldOffset-4);
        buffer.position(oldOffset);
        buffer.putInt(streamLength);
        buffer.position(finalOffset);
        // wrap keeps absolute indexes, so this is the index in byteArray just past the message.
        return (finalOffset);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        DataRep.AlignBuffer(buffer, 2);
        short result = buffer.getShort();
        name = "";
        for (int i1=0; i1<result; i1++) {
            name = name + rep.convertChar((char) buffer.get());
        }
        DataRep.AlignBuffer(buffer, 4);
        propcount = buffer.getInt();
        // Rejects a negative or impossible count before the array is allocated.
        if (propcount < 0 || propcount > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        properties = new ManageProperty[propcount];
        for (int i1=0; i1<propcount; i1++) {
            properties[i1] = new ManageProperty();
            properties[i1].decodeStruct(buffer, rep);
        }
    }

    public int decode(byte[] byteArray, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(byteArray,offset,byteArray.length-offset);
        if (!HeaderId.decodeId(buffer)) {
            return -1;
        }
        DataRep rep = new DataRep();
        rep.decode(buffer);
        // Otherwise the buffer keeps ByteBuffer's default big-endian order.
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
        result += "name=" + name;
        result += ", ";
        result += "propcount=" + propcount;
        result += ", ";
        result += "{";
        if (properties == null) {
            result += "properties=null";
        } else {
            for (ManageProperty x : properties) {
                result += x;
                result += ", ";
            }
            if (properties.length > 0) {
                result = result.substring(0, result.length() - 2);
            }
        }
        result += "}";
        return result;
    }
}
