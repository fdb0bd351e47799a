package com.ibm.tivoli.encoding;

/**
 * <p>The <code>FloatEnc</code> class represents the set of floating point
 * encodings used in the data representation header in a red buffer.</p>
 *
 * <p>This class has a number of static variables which can be used when
 * creating a data representation header:</p>
 *
 * <ul>
 * <li><code>IEEE</code> - IEEE format.</li>
 * <li><code>VAX</code>  - VAX format.</li>
 * <li><code>CRAY</code> - CRAY format.</li>
 * <li><code>IBM</code>  - IBM format.</li>
 * </ul>
 */
public enum FloatEnc {

    /** Floating point encoding. Floats are encoded in IEEE format. */
    IEEE((byte)0),

    /** Floating point encoding. Floats are in VAX format. */
    VAX((byte)1),

    /** Floating point encoding. Floats are in CRAY format. */
    CRAY((byte)2),

    /** Floating point encoding. Floats are in IBM format. */
    IBM((byte)3);

    /** Integer value corresponding to the floating point encoding type. */
    private final byte _val;

    /**
     * Private constructor.
     *
     * @param val Value corresponding to the floating point encoding type.
     */
    FloatEnc(byte val)  { _val = val; }

    /**
     * Retrieve the byte value associated with this floating point encoding.
     *
     * @return byte Value corresponding to this floating point encoding.
     */
    public byte getValue()  { return _val; }

    /**
     * Get a FloatEnc instance corresponding to the provided integer value.
     *
     * @param val Value representing a FloatEnc type.
     *
     * @return Returns an instance of FloatEnc corresponding to the
     *         provided value.
     */
    public static FloatEnc getInstance(byte val) {
        // Exactly 0, 1 and 2 map to IEEE, VAX and CRAY. Every other byte, 3 included, maps to IBM,
        // so this never returns null or fails on an unknown value. This is what lets
        // DataRep.decode accept any second header byte.
        if (val == IEEE.getValue())
            return IEEE;
        else if (val == VAX.getValue())
            return VAX;
        else if (val == CRAY.getValue())
            return CRAY;
        else
            return IBM;
    }
}
