package com.ibm.tivoli.encoding;

import java.nio.ByteBuffer;

/**
 * The four id bytes below open every encoded buffer; encodeId writes them and decodeId checks them
 * in the same order.
 */
public class HeaderId {


    /**
     * Add the red buffer header id to a byte buffer;
     *
     * @param buffer byte buffer to which the header id should be added.
     */
    public static void encodeId(ByteBuffer buffer) {
        buffer.put( HEADER_ID1 );
        buffer.put( HEADER_ID2 );
        buffer.put( HEADER_ID3 );
        buffer.put( HEADER_ID4 );
    }

    /**
     * Verifies that a byte buffer contains a red buffer header id
     *
     * @param buffer byte buffer in which the header id should be verified.
     *
     * @return true if the byte buffer contains a header id, otherwise false.
     */
    public static boolean decodeId(ByteBuffer buffer) {
        byte id1, id2, id3, id4;

        // All four bytes are read before comparing, so the position always moves forward by four.
        // Fewer than four remaining bytes throws BufferUnderflowException.
        id1 = buffer.get();
        id2 = buffer.get();
        id3 = buffer.get();
        id4 = buffer.get();

        if ((id1 == HEADER_ID1) && (id2 == HEADER_ID2) &&
            (id3 == HEADER_ID3) && (id4 == HEADER_ID4))
            return true;
        else
            return false;
    }


    /** First header id byte. */
    public static final byte HEADER_ID1 = (byte)0x62;

    /** Second header id byte. */
    public static final byte HEADER_ID2 = (byte)0x0C;

    /** Third header id byte. */
    public static final byte HEADER_ID3 = (byte)0x4C;

    /** Fourth header id byte. */
    public static final byte HEADER_ID4 = (byte)0x34;

}
