/*
 * Holds login details for a node (user name, protocol, port, password flag, passwords, key file
 * and a property list) and marshals them into the red buffer layout. encodeStruct and decodeStruct
 * must keep the same field order and alignments, and decodeStruct takes the DataRep so character
 * conversion follows the sender's header. The standalone encode and decode wrap the body in the
 * header id, data representation and length word, while CredNode embeds the body directly.
 * toString replaces both password fields with asterisks.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;
import com.ibm.tivoli.encoding.HeaderId;
import com.ibm.tivoli.encoding.IntEnc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Credentials {

    public String username;
    public ProtocolType protocol;
    public int port;
    public boolean encpass;
    public String password;
    public String keypassword;
    public String keyfile;
    /**
     * propcount decides how many properties encodeStruct writes, so properties must hold at least
     * that many non-null entries; decodeStruct resets both from the buffer.
     */
    public int propcount;
    public ManageProperty[] properties;

    public Credentials() {
        username = "";
        // Defaults to the first declared protocol; decodeStruct keeps the current value when the
        // wire number matches no constant.
        protocol = ProtocolType.values()[0];
        port = 0;
        encpass = false;
        password = "";
        keypassword = "";
        keyfile = "";
        propcount = 0;
        properties = null;
    }

    public void encodeStruct(ByteBuffer bb) {
        // Strings use a 2-aligned short count followed by one ISO-8859-1 byte per char; null goes
        // out as count 0 and decodes as an empty string.
        if(username!=null) {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)username.length());
            for(int i=0; i<username.length(); i++)
                bb.put(username.getBytes(StandardCharsets.ISO_8859_1)[i]);
        }
        else {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)0);
        }
        // Both directions use ordinal, so reordering ProtocolType constants changes the numbers on
        // the wire.
        DataRep.AlignBuffer(bb, 4);
        // Here we use ordinal to convert the enum value
        // in integer.
        bb.putInt(protocol.ordinal());
        DataRep.AlignBuffer(bb, 4);
        bb.putInt(port);
        // The flag is one unaligned byte right after the 4-aligned port, so it always lands on a
        // multiple of 4 and exactly one padding byte follows before the password length, for
        // example flag at 28, length at 30.
        if(encpass)
            bb.put((byte)1);
        else
            bb.put((byte)0);
        if(password!=null) {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)password.length());
            for(int i=0; i<password.length(); i++)
                bb.put(password.getBytes(StandardCharsets.ISO_8859_1)[i]);
        }
        else {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)0);
        }
        if(keypassword!=null) {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)keypassword.length());
            for(int i=0; i<keypassword.length(); i++)
                bb.put(keypassword.getBytes(StandardCharsets.ISO_8859_1)[i]);
        }
        else {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)0);
        }
        if(keyfile!=null) {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)keyfile.length());
            for(int i=0; i<keyfile.length(); i++)
                bb.put(keyfile.getBytes(StandardCharsets.ISO_8859_1)[i]);
        }
        else {
            DataRep.AlignBuffer(bb, 2);
            bb.putShort((short)0);
        }
        DataRep.AlignBuffer(bb, 4);
        bb.putInt(propcount);
        // Properties follow the count back to back; their own layout decides any further
        // alignment.
        for(int i=0; i<propcount; i++)
            properties[i].encodeStruct(bb);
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
        // Body length only: the header and the length word itself are excluded.
        int len = encodedLen - startingPos - 4;
        bb.position(startingPos);
        bb.putInt(len);
        bb.position(encodedLen);
        // Array position after the body; equals the total size only for offset 0.
        return (encodedLen);
    }

    public void decodeStruct(ByteBuffer bb, DataRep dataRep) {
        DataRep.AlignBuffer(bb, 2);
        short len = bb.getShort();
        username = "";
        for(int i2=0; i2<len; i2++)
            username += (dataRep.convertChar((char)bb.get()));
        DataRep.AlignBuffer(bb, 4);
        int enumVal = bb.getInt();
        // Matches the wire number against each constant's ordinal; an out-of-range value leaves
        // protocol as it was rather than throwing.
        for(int i2=0; i2<(ProtocolType.values().length); i2++) {
            if(enumVal == ProtocolType.values()[i2].ordinal()) {
                protocol = ProtocolType.values()[i2];
                break;
            }
        }
        DataRep.AlignBuffer(bb, 4);
        port = bb.getInt();
        // Any nonzero byte counts as true, while encodeStruct only writes 1 or 0.
        byte b = bb.get();
        if (b==0)
            encpass=false;
        else
            encpass=true;
        // Skips the padding byte left after the flag, mirroring encodeStruct.
        DataRep.AlignBuffer(bb, 2);
        len = bb.getShort();
        password = "";
        for(int i2=0; i2<len; i2++)
            password += (dataRep.convertChar((char)bb.get()));
        DataRep.AlignBuffer(bb, 2);
        len = bb.getShort();
        keypassword = "";
        for(int i2=0; i2<len; i2++)
            keypassword += (dataRep.convertChar((char)bb.get()));
        DataRep.AlignBuffer(bb, 2);
        len = bb.getShort();
        keyfile = "";
        for(int i2=0; i2<len; i2++)
            keyfile += (dataRep.convertChar((char)bb.get()));
        DataRep.AlignBuffer(bb, 4);
        propcount = bb.getInt();
        // A count larger than the bytes left cannot be valid, so it is rejected before the array
        // is allocated; a negative count is rejected too.
        if (propcount < 0 || propcount > bb.remaining())
            throw new BufferUnderflowException();
        properties = new ManageProperty[propcount];
        // Each property gets a fresh ManageProperty that reads on from the current buffer
        // position.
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
        // Only LITTLE changes the order; every other value keeps the big-endian default that
        // encode writes.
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

        rS = rS + new String ("username=") + username;
        rS = rS + new String (", ");
        rS = rS + new String ("protocol=") + protocol;
        rS = rS + new String (", ");
        rS = rS + new String ("port=") + port;
        rS = rS + new String (", ");
        rS = rS + new String ("encpass=") + encpass;
        rS = rS + new String (", ");
        // Fixed asterisks replace both password fields, so neither their content nor their length
        // reaches the output.
        rS = rS + new String ("password=*********");
        rS = rS + new String (", ");
        rS = rS + new String ("keypassword=*********");
        rS = rS + new String (", ");
        rS = rS + new String ("keyfile=") + keyfile;
        rS = rS + new String (", ");
        rS = rS + new String ("propcount=") + propcount;
        rS = rS + new String (", ");
        rS = rS + new String("{");
        // A null array prints as properties=null inside the braces, while an empty one prints as
        // {} because the separator trim is skipped.
        if (properties==null)
            rS = rS + new String("properties=null");
        else {
            for(ManageProperty p : properties)
                rS += (p + ", ");
            if(properties.length>0)
                rS = rS.substring(0, rS.length() - 2);
        }
        rS = rS + new String("}");

        return (rS);
    }

}
