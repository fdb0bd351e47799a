package com.ibm.tivoli.encoding;

import java.nio.charset.Charset;

/**
 * <p>The <code>CharEnc</code> class represents the set of character encodings
 * used in the data representation header in a red buffer.</p>
 *
 * <ul>
 * <li><code>ASCII</code>  - Characters are encoded in ASCII.</li>
 * <li><code>EBCDIC</code> - Characters are encoded in EBCDIC.</li>
 * </ul>
 */
public enum CharEnc {

    /** Character encoding. Characters are encoded in ASCII. */
    ASCII((byte)0),

    /** Character encoding. Characters are encoded in EBCDIC. */
    EBCDIC((byte)1);

    /** Maps an EBCDIC byte (0-255) to its ASCII character, built from the IBM1047 code page. */
    public static final char[] EBCIDIC_TO_ASCII = new char[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++)
            all[i] = (byte)i;
        new String(all, Charset.forName("IBM1047")).getChars(0, 256, EBCIDIC_TO_ASCII, 0);
    }

    /** Integer value corresponding to the character encoding type. */
    private final byte _val;

    /**
     * Private constructor.
     *
     * @param val Value corresponding to the character encoding type.
     */
    CharEnc(byte val)  { _val = val; }

    /**
     * Retrieve the byte value associated with this character encoding.
     *
     * @return byte Value corresponding to this character encoding.
     */
    public byte getValue()  { return _val; }

    /**
     * Get a CharEnc instance corresponding to the provided integer value.
     *
     * @param val Value representing a CharEnc type.
     *
     * @return ASCII for 0, EBCDIC for any other value.
     */
    public static CharEnc getInstance(byte val) {
        if (val == ASCII.getValue())
            return ASCII;
        else
            return EBCDIC;
    }
}
