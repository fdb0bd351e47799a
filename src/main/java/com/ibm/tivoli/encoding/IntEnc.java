package com.ibm.tivoli.encoding;

/**
 * <p>The <code>IntEnc</code> class represents the set of integer encodings used
 * in the data representation header in a red buffer.</p>
 *
 * <p>This class has a number of static variables which can be used when
 * creating a data representation header:</p>
 *
 * <ul>
 * <li><code>BIG</code>    - Integers are encoded big endian.</li>
 * <li><code>LITTLE</code> - Integers are encoded little endian.</li>
 * </ul>
 */
public enum IntEnc {

    /** Integer encoding. Integers are encoded big endian. */
    BIG((byte)0),

    /** Integer encoding. Integers are encoded little endian. */
    LITTLE((byte)1);

    /** Integer value corresponding to the integer encoding type. */
    private final byte _val;

    /**
     * Private constructor.
     *
     * @param val Value corresponding to the integer encoding type.
     */
    IntEnc(byte val)  { _val = val; }

    /**
     * Retrieve the byte value associated with this integer encoding.
     *
     * @return byte Value corresponding to this integer encoding.
     */
    public byte getValue()  { return _val; }

    /**
     * Get a IntEnc instance corresponding to the provided integer value.
     *
     * @param val Value representing a IntEnc type.
     *
     * @return Returns an instance of IntEnc corresponding to the provided value.
     */
    public static IntEnc getInstance(byte val) {
        // Only 0 yields BIG. Every other value, including high nibbles 2 through 15 from
        // DataRep.decode, is read as LITTLE, so an unknown value never returns null.
        if (val == BIG.getValue())
            return BIG;
        else
            return LITTLE;
    }
}
