package com.ibm.tivoli.encoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The <code>DataRep</code> class handles the data representation used
 * for encoding and decoding data portions of a marshaled data buffer.
 */
public class DataRep
{
    /**
     * The length of an encoded data representation header.
     */
    public static final int ENC_HEADER_LENGTH = 12;

    /**
     * Returns the length of an encoded structure.
     *
     * @param buffer Marshaled structure
     * @param offset offset at which the structure begins.
     * @return Length of the encoded structure, or -1 if the header is invalid.
     */
    public static int decodeLength(byte[] buffer, int offset)
    {
        // Stays -1 when the four id bytes do not match; the length word is then never read.
        int encodedlen = -1;

        // Set up buffer, and check to make sure the header is valid.
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length-offset);
        // The wrapped buffer starts at offset, and decodeId always moves past four bytes, whether
        // or not they match.
        if (HeaderId.decodeId(bb))  {
            // Decode Data Representation, changing byte order if necessary.
            DataRep dataRep = new DataRep();
            dataRep.decode(bb);
            // The byte order must switch before the length is read. The id and representation
            // bytes are single bytes, so they read the same in either order.
            if (dataRep.getIntEnc() == IntEnc.LITTLE)
                bb.order(ByteOrder.LITTLE_ENDIAN);

            // Alignment is measured from the start of the array, because wrap leaves the position
            // at offset. With offset 0 the position is already 8, so nothing is skipped.
            AlignBuffer(bb, 4);
            encodedlen = bb.getInt();
        }

        return encodedlen;
    }

    /**
     * Properly aligns a ByteBuffer.
     *
     * @param buf ByteBuffer to align
     * @param alignVal Alignment value to which the buffer should be aligned.
     */
    public static void AlignBuffer(ByteBuffer buf, int alignVal) {
        int dist = buf.position();

        // Example: position 5 with alignVal 4 gives 4 - 1 = 3, so the position moves to 8. An
        // alignVal of zero throws ArithmeticException.
        dist = alignVal - (dist % alignVal);
        // Position is already aligned: position 8 with alignVal 4 gives 4, so nothing moves.
        if (dist == alignVal)
            return;

        // Throws IllegalArgumentException if this passes the buffer's limit.
        buf.position(buf.position() + dist);
    }

    /**
     * Default constructor.
     */
    public DataRep() {
        // Every encode method in this package builds its header from these defaults. Encoded
        // integers are therefore always big endian, which matches a new ByteBuffer's default
        // order.
        _intEnc = IntEnc.BIG;
        _charEnc = CharEnc.ASCII;
        _floatEnc = FloatEnc.IEEE;
    }

    /**
     * Explicit constructor.
     *
     * @param intEnc Integer encoding to use.
     * @param charEnc Character encoding to use.
     * @param floatEnc Floating point encoding to use.
     */
    public DataRep(IntEnc intEnc, CharEnc charEnc, FloatEnc floatEnc) {
        _intEnc = intEnc;
        _charEnc = charEnc;
        _floatEnc = floatEnc;
    }

    /**
     * Encodes the data representation header into a ByteBuffer starting at
     * the current position in the buffer.
     *
     * @param buffer ByteBuffer into which the header should be encoded.
     */
    public void encode(ByteBuffer buffer) {
        byte b;

        // First byte is integer and character encoding.
        b = (byte)(_charEnc.getValue() | (_intEnc.getValue()<< 4));
        // The character encoding fills the low nibble and the integer encoding the high nibble;
        // LITTLE (1) sets bit 0x10.
        buffer.put(b);

        // Second byte is floating point encoding.
        b = _floatEnc.getValue();
        buffer.put(b);

        // Remaining two bytes are reserved.
        buffer.put((byte)0);
        // These four bytes plus the four-byte id make the eight bytes that come before the length
        // word.
        buffer.put((byte)0);
    }

    /**
     * Decodes the data representation header from a ByteBuffer starting at
     * the current position in the buffer.
     *
     * @param buffer ByteBuffer from which the header should be decoded.
     */
    public void decode(ByteBuffer buffer) {
        byte b;

        b = buffer.get();
        _charEnc  = CharEnc.getInstance((byte)(b&0x0F));
        // Masking before the shift keeps the result in 0..15; e.g. 0x10 gives integer encoding 1
        // (LITTLE). Any nonzero high nibble decodes as LITTLE.
        _intEnc = IntEnc.getInstance((byte)((b&0xF0)>>4));

        b = buffer.get();
        // Any value above 3 decodes as IBM.
        _floatEnc = FloatEnc.getInstance(b);

        // Skip the two reserved bytes.
        buffer.get();
        // The reserved bytes are consumed without being checked.
        buffer.get();
    }

    /**
     * Returns the character encoding.
     *
     * @return The current character encoding.
     */
    public CharEnc getCharEnc() { return _charEnc; }

    /**
     * Sets the character encoding to use when encoding data.
     *
     * @param charEnc Character encoding to use.
     */
    public void setCharEnc(CharEnc charEnc) { _charEnc = charEnc; }

    /**
     * Returns the floating point encoding.
     *
     * @return The current floating point encoding.
     */
    public FloatEnc getFloatEnc() { return _floatEnc; }

    /**
     * Sets the floating point encoding to use when encoding data.
     *
     * @param floatEnc Floating Point encoding to use.
     */
    public void setFloatEnc(FloatEnc floatEnc) { _floatEnc = floatEnc; }

    /**
     * Returns the integer encoding.
     *
     * @return The current integer encoding.
     */
    public IntEnc getIntEnc() { return _intEnc; }

    /**
     * Sets the integer encoding to use when encoding data.
     *
     * @param intEnc Integer encoding to use.
     */
    public void setIntEnc(IntEnc intEnc) { _intEnc = intEnc; }

    /**
     * Converts a character to ASCII according to the character encoding.
     *
     * @param c Character to convert.
     *
     * @return Character converted to ASCII according to the character encoding.
     */
    public char convertChar(char c) {
        // c holds one encoded byte, which a cast from byte sign-extends, so only its low 8 bits
        // count. Only EBCDIC is mapped; any other encoding takes the byte as the character.
        if (_charEnc == CharEnc.EBCDIC)
            return CharEnc.EBCIDIC_TO_ASCII[c & 0xFF];
        else
            return (char)(c & 0xFF);
    }

    /** Character Encoding */
    private CharEnc  _charEnc;

    /** Floating Point Encoding */
    private FloatEnc _floatEnc;

    /** Integer Encoding */
    private IntEnc   _intEnc;

}
