package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The field encodings shared by the command and result structures: a string is a two-byte aligned
 * length followed by its bytes (null goes out as length 0), an int or enum ordinal is four-byte
 * aligned, a boolean is one byte, and an array is a four-byte aligned count followed by its items.
 */
final class WireFormat {

    private WireFormat() {}

    static void putString(ByteBuffer bb, String s) {
        byte[] bytes = (s == null) ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
        DataRep.AlignBuffer(bb, 2);
        bb.putShort((short)bytes.length);
        bb.put(bytes);
    }

    static String getString(ByteBuffer bb, DataRep dataRep) {
        DataRep.AlignBuffer(bb, 2);
        short len = bb.getShort();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len; i++)
            s.append(dataRep.convertChar((char)bb.get()));
        return s.toString();
    }

    static void putInt(ByteBuffer bb, int value) {
        DataRep.AlignBuffer(bb, 4);
        bb.putInt(value);
    }

    static int getInt(ByteBuffer bb) {
        DataRep.AlignBuffer(bb, 4);
        return bb.getInt();
    }

    static void putBoolean(ByteBuffer bb, boolean value) {
        bb.put(value ? (byte)1 : (byte)0);
    }

    static boolean getBoolean(ByteBuffer bb) {
        return bb.get() != 0;
    }

    /** An integer that matches no ordinal leaves the current value. */
    static <E extends Enum<E>> E getEnum(ByteBuffer bb, E[] values, E current) {
        int ordinal = getInt(bb);
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : current;
    }

    /** Reads an array count, rejecting a negative one or one larger than the bytes left. */
    static int getCount(ByteBuffer bb) {
        int count = getInt(bb);
        if (count < 0 || count > bb.remaining())
            throw new BufferUnderflowException();
        return count;
    }

    /** Writes count, then count strings; the array must hold at least count entries. */
    static void putStrings(ByteBuffer bb, int count, String[] values) {
        putInt(bb, count);
        for (int i = 0; i < count; i++)
            putString(bb, values[i]);
    }

    static String[] getStrings(ByteBuffer bb, DataRep dataRep) {
        String[] values = new String[getCount(bb)];
        for (int i = 0; i < values.length; i++)
            values[i] = getString(bb, dataRep);
        return values;
    }

    /** Writes count, then count properties; the array must hold at least count entries. */
    static void putProperties(ByteBuffer bb, int count, ManageProperty[] properties) {
        putInt(bb, count);
        for (int i = 0; i < count; i++)
            properties[i].encodeStruct(bb);
    }

    static ManageProperty[] getProperties(ByteBuffer bb, DataRep dataRep) {
        ManageProperty[] properties = new ManageProperty[getCount(bb)];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new ManageProperty();
            properties[i].decodeStruct(bb, dataRep);
        }
        return properties;
    }

    /** Prints an array as {a, b}, or {name=null}. */
    static String toString(String name, Object[] values) {
        if (values == null)
            return "{" + name + "=null}";
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < values.length; i++)
            s.append(i > 0 ? ", " : "").append(values[i]);
        return s.append("}").toString();
    }

    /** Writes the id, the data representation and the length word before the structure. */
    static ByteBuffer beginEncode(byte[] buffer, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length-offset);
        HeaderId.encodeId(bb);
        new DataRep().encode(bb);
        bb.putInt(0);
        return bb;
    }

    /** Sets the length word once the structure is written; returns the end position. */
    static int endEncode(ByteBuffer bb, int offset) {
        int end = bb.position();
        int lengthPos = offset + 8;
        bb.putInt(lengthPos, end - lengthPos - 4);
        return end;
    }

    /**
     * Reads the header, switching the byte order if it says little-endian; returns its representation,
     * or null when the buffer does not start with the header id.
     */
    static DataRep beginDecode(ByteBuffer bb) {
        if (!HeaderId.decodeId(bb))
            return null;
        DataRep dataRep = new DataRep();
        dataRep.decode(bb);
        if (dataRep.getIntEnc() == IntEnc.LITTLE)
            bb.order(ByteOrder.LITTLE_ENDIAN);
        // Skip this structure's length.
        getInt(bb);
        return dataRep;
    }
}
