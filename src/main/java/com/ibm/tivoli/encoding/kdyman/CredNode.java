/*
 * Describes a target node by address, SNMP port, credentials and directory, and marshals it into
 * the red buffer layout. encodeStruct and decodeStruct walk the fields in one fixed order and hand
 * the middle part to Credentials; encode and decode wrap that body in the header id, data
 * representation and length word. decodeStruct fills the existing credentials object in place, so
 * credentials must be non-null for either direction, as the constructor arranges.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CredNode {

    public String address;
    public int snmpport;
    public Credentials credentials;
    public String directory;

    public CredNode() {
        address = "";
        snmpport = 0;
        credentials = new Credentials();
        directory = "";
    }

    /**
     * Each string is a 2-aligned short count followed by one ISO-8859-1 byte per char; a null
     * string goes out as count 0 and comes back as an empty string.
     */
    public void encodeStruct(ByteBuffer bb) {
        if(address!=null) {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)address.length());
            for(int i=0; i<address.length(); i++)
                bb.put(address.getBytes(StandardCharsets.ISO_8859_1)[i]);
        }
        else {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)0);
        }
        // With offset 0 an address of "host1" occupies 12 to 18, leaving position 19, so one byte
        // is skipped and the port goes at 20.
        DataRep.AlignBuffer(bb, 4);
        bb.putInt(snmpport);
        credentials.encodeStruct(bb);
        if(directory!=null) {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)directory.length());
            for(int i=0; i<directory.length(); i++)
                bb.put(directory.getBytes(StandardCharsets.ISO_8859_1)[i]);
        }
        else {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)0);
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
        bb.putInt(encodedLen);

        // Encode structure
        encodeStruct(bb);

        // Calculate length of structure and set it into the red buffer.
        encodedLen = bb.position();
        // Subtracting the length word itself leaves only the body bytes in the stored value.
        int len = encodedLen - startingPos - 4;
        bb.position(startingPos);
        bb.putInt(len);
        bb.position(encodedLen);
        // Returns the array position after the body, not a count relative to offset.
        return (encodedLen);
    }

    public void decodeStruct(ByteBuffer bb, DataRep dataRep) {
        DataRep.AlignBuffer(bb, 2);
        // Read in whatever byte order decode or the enclosing decoder set, so the same bytes give
        // different lengths under different headers.
        short len = bb.getShort();
        address = "";
        for(int i2=0; i2<len; i2++)
            address += (dataRep.convertChar((char)bb.get()));
        DataRep.AlignBuffer(bb, 4);
        snmpport = bb.getInt();
        // Decodes into the existing Credentials object instead of creating one.
        credentials.decodeStruct(bb, dataRep);
        DataRep.AlignBuffer(bb, 2);
        len = bb.getShort();
        directory = "";
        for(int i2=0; i2<len; i2++)
            directory += (dataRep.convertChar((char)bb.get()));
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
        // Only LITTLE changes the order; otherwise ByteBuffer stays big endian, which is what
        // encode always writes.
        if (dataRep.getIntEnc() == IntEnc.LITTLE)
            bb.order(ByteOrder.LITTLE_ENDIAN);

        // Skip this structure's length.
        DataRep.AlignBuffer(bb, 4);
        bb.getInt();

        // Decode the structure.
        decodeStruct(bb, dataRep);
        return (bb.position());
    }

    /**
     * Nested credentials appear through their own toString, which masks the password fields.
     */
    public String toString() {
        String rS = "" ;

        rS = rS + new String ("address=") + address;
        rS = rS + new String (", ");
        rS = rS + new String ("snmpport=") + snmpport;
        rS = rS + new String (", ");
        rS = rS + new String ("credentials=") + credentials;
        rS = rS + new String (", ");
        rS = rS + new String ("directory=") + directory;

        return (rS);
    }

}
