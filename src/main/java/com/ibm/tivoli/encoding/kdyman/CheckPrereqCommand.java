/*
 * Holds a prerequisite-check request and converts it to and from the red buffer layout. encode
 * writes the four header id bytes, the four data representation bytes and a length placeholder,
 * then fills in the body through encodeStruct, which runs CredNode, then CheckPrereqParameters,
 * then the architecture list. decode reverses these steps, switching to little endian when the
 * header asks for it and handing the decoded DataRep down so nested strings are
 * character-converted. encodeStruct and decodeStruct also work inside a larger buffer, where the
 * caller owns the position and byte order.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CheckPrereqCommand {

    public CredNode node;
    public CheckPrereqParameters params;
    /**
     * archCount, not arches.length, decides how many entries encodeStruct writes, so arches must
     * hold at least archCount entries; any extras are ignored.
     */
    public int archCount;
    public String[] arches;

    public CheckPrereqCommand() {
        node = new CredNode();
        params = new CheckPrereqParameters();
        archCount = 0;
        arches = null;
    }

    /**
     * Field order must match decodeStruct exactly. AlignBuffer only moves the position, so padding
     * bytes keep whatever the array already held.
     */
    public void encodeStruct(ByteBuffer bb) {
        node.encodeStruct(bb);
        params.encodeStruct(bb);
        DataRep.AlignBuffer(bb, 4);
        bb.putInt(archCount);
        for(int i=0; i<archCount; i++) {
            // A null entry is written as length 0 and decodes back as an empty string, not null.
            if(arches[i]!=null) {
                DataRep.AlignBuffer(bb, 2);
                bb.putShort((short)arches[i].length());
                for(int i2=0; i2<arches[i].length(); i2++)
                    bb.put(arches[i].getBytes(StandardCharsets.ISO_8859_1)[i2]);
            }
            else {
                DataRep.AlignBuffer(bb, 2);
                bb.putShort((short)0);
            }
        }
    }

    public int encode(byte[] buffer, int offset) {
        int encodedLen = -1;
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length-offset);
        int startingPos;

        // Add the header id to the front of the red buffer
        HeaderId.encodeId(bb);

        // Add the data representation
        DataRep dataRep = new DataRep();
        dataRep.encode(bb);

        // Save the starting position so we can come back and encode the size
        // of the command.
        startingPos = bb.position();
        // Placeholder, overwritten once the body size is known.
        bb.putInt(encodedLen);

        // Encode structure
        encodeStruct(bb);

        // Calculate length of structure and set it into the red buffer.
        encodedLen = bb.position();
        // With offset 0 the body starts at 12; a 30-byte body ends at 42, giving 42 - 8 - 4 = 30,
        // the body alone.
        int len = encodedLen - startingPos - 4;
        bb.position(startingPos);
        bb.putInt(len);
        bb.position(encodedLen);
        // This is an array position, so it equals the encoded size only when offset is 0.
        return (encodedLen);
    }

    public void decodeStruct(ByteBuffer bb, DataRep dataRep) {
        node.decodeStruct(bb, dataRep);
        params.decodeStruct(bb, dataRep);
        DataRep.AlignBuffer(bb, 4);
        archCount = bb.getInt();
        // Each entry needs at least its two-byte length, so a count above the remaining bytes
        // cannot be valid; rejecting it before allocation stops a corrupt count such as 1000 with
        // 50 bytes left from building a large array.
        if (archCount < 0 || archCount > bb.remaining())
            throw new BufferUnderflowException();
        arches = new String[archCount];
        for(int i=0; i<archCount; i++) {
            DataRep.AlignBuffer(bb, 2);
            // A length read as negative skips the loop and leaves an empty string; each byte is
            // sign-extended to char and convertChar keeps its low 8 bits.
            short len = bb.getShort();
            arches[i] = "";
            for(int i2=0; i2<len; i2++)
                arches[i] += (dataRep.convertChar((char)bb.get()));
        }
    }

    public int decode(byte[] buffer, int offset) {
        // Set up buffer
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length-offset);

        // Decode header
        if (!HeaderId.decodeId(bb))
            return -1;

        // Decode Data Representation, changing byte order if necessary.
        DataRep dataRep = new DataRep();
        dataRep.decode(bb);
        if (dataRep.getIntEnc() == IntEnc.LITTLE)
            bb.order(ByteOrder.LITTLE_ENDIAN);

        // Skip this structure's length.
        DataRep.AlignBuffer(bb, 4);
        bb.getInt();

        // Decode the structure.
        decodeStruct(bb, dataRep);
        return (bb.position());
    }

    public String toString() {
        String rS = "" ;

        rS = rS + new String ("node=") + node;
        rS = rS + new String (", ");
        rS = rS + new String ("params=") + params;
        rS = rS + new String (", ");
        rS = rS + new String ("archCount=") + archCount;
        rS = rS + new String (", ");
        rS = rS + new String("{");
        if (arches==null)
            rS = rS + new String("arches=null");
        else {
            // The trailing ", " is trimmed only when there was at least one entry, so an empty
            // array prints as {}.
            for(String a : arches)
                rS += (a + ", ");
            if(arches.length>0)
                rS = rS.substring(0, rS.length() - 2);
        }
        rS = rS + new String("}");

        return (rS);
    }

}
