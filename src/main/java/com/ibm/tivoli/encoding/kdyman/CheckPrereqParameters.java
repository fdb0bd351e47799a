package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wire layout: a four-byte aligned count followed by that many ManageProperty structures, which
 * carry no header of their own.
 */
public class CheckPrereqParameters {
    public int propcount;
    public ManageProperty[] properties;

    public CheckPrereqParameters() {
        propcount = 0;
        properties = null;
    }

    public void encodeStruct(ByteBuffer bb) {
        DataRep.AlignBuffer(bb, 4);
        // propcount is written rather than properties.length, so properties must hold at least
        // propcount non-null entries.
        bb.putInt(propcount);
        for(int i=0; i<propcount; i++)
            properties[i].encodeStruct(bb);
    }

    /**
     * Returns the absolute end position in buffer, which equals the bytes written only when offset
     * is 0.
     */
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
        bb.putInt(encodedLen);

        // Encode structure
        encodeStruct(bb);

        // Calculate length of structure and set it into the red buffer.
        encodedLen = bb.position();
        // The length excludes the id, the representation and the length word itself; e.g.
        // startingPos 8 and end 24 give 12.
        int len = encodedLen - startingPos - 4;
        bb.position(startingPos);
        bb.putInt(len);
        bb.position(encodedLen);
        return (encodedLen);
    }

    public void decodeStruct(ByteBuffer bb, DataRep dataRep) {
        DataRep.AlignBuffer(bb, 4);
        propcount = bb.getInt();
        // A negative count, or one larger than the remaining bytes, throws before the array is
        // allocated.
        if (propcount < 0 || propcount > bb.remaining())
            throw new BufferUnderflowException();
        // Each decode replaces the previous array rather than adding to it.
        properties = new ManageProperty[propcount];
        for(int i=0; i<propcount; i++) {
            properties[i] = new ManageProperty();
            properties[i].decodeStruct(bb, dataRep);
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

        rS = rS + new String ("propcount=") + propcount;
        rS = rS + new String (", ");
        rS = rS + new String("{");
        if (properties==null)
            rS = rS + new String("properties=null");
        else {
            for(ManageProperty p : properties)
                rS += (p + ", ");
            // Strips the trailing ", " only when at least one property was appended.
            if(properties.length>0)
                rS = rS.substring(0, rS.length() - 2);
        }
        rS = rS + new String("}");

        return (rS);
    }

}
