package com.velvedex.smconfig.itm.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class represents an IP address: either an 4 octet IPv4 or an 16 octet IPv6 address.
 * internally it is represented as an <code>InetAddress</code> and has a type, indicating
 * if it is an IPv4 or IPv6 address.
 */
public final class IPAddress {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 10L;

    /**
     * The underlying address
     */
    private InetAddress _address;

    /**
     * IP version instance
     */
    private IPVersion _ipversion;

    /**
     * Class describing the IP version of an address.
     */
    public static class IPVersion {
        /**
         * Constructor for this immutable version holder
         */
        private IPVersion(int versionNum) {
        }

        /**
         * IPv4 address
         */
        private static final IPVersion IPV4 = new IPVersion(4);

        /**
         * IPv6 address
         */
        private static final IPVersion IPV6 = new IPVersion(6);
    }

    /**
     * Constructor for generating IPAddress objects
     *
     * @param address        is the corresponding <code>InetAddress</code>
     * @param ip             version indicator
     */
    private IPAddress(InetAddress address, IPVersion ip) {
        _address = address;
        _ipversion = ip;
    }

    /**
     * Constructor for generating IPAddress objects from an already existing Inet4Address / Inet6Address
     *
     * @param address the corresponding Inet4Address / Inet6Address
     */
    public IPAddress(InetAddress address) {
        _address = address;
        // Exact class match: only an Inet4Address instance counts as IPv4, and every other class
        // is treated as IPv6. A null address throws NullPointerException.
        if (address.getClass().equals(Inet4Address.class)) {
            _ipversion = IPVersion.IPV4;
        } else {
            _ipversion = IPVersion.IPV6;
        }
    }

    /**
     * Returns an identifier for this address, derived from the hash code of the InetAddress
     *
     * @return int
     */
    public int getId() {
        // Same value as hashCode; an int has only 32 bits, so ids cannot be unique across all
        // 16-byte IPv6 addresses.
        return getInetAddress().hashCode();
    }

    /**
     * Get's the address as an InetAddress
     *
     * @return InetAddress
     */
    public InetAddress getInetAddress() {
        if (_address == null) {
            getAddressAsArray();
        }
        return _address;
    }

    /**
     * Returns a string of the hex values of all the octets in the address.
     * <p/>
     *
     * @return String where each pair of hex characters represents an octet value,
     * or null if no address is set
     */
    public String getAddressAsArray() {
        String addrArray = "";

        if (_address != null) {
            for (int i = 0; i < _address.getAddress().length; i++) {
                String octet = Integer.toHexString(_address.getAddress()[i] & 0xFF);

                if (octet.length() == 1) {
                    octet = "0" + octet; // because some values are < 0x10 and they must be exactly 2 digits (0x10 -> 0x1)
                }

                addrArray += octet;
            }

            return addrArray;
        }

        // Reached only when no address is set.
        return null;
    }

    /**
     * Initialises the IPAddress from a string of hex values.
     * This corresponds to the behaviour of the constructor which takes an InetAddress.
     *
     * @param dbString which should be a string of hex values where each pair of hex characters represents an octet
     */
    public void setAddressAsArray(String dbString) {
        try {
            if (dbString != null) {
                int n = 0;
                // dbString must have an even length and hold only hex digits; otherwise a runtime
                // exception escapes, because only UnknownHostException is caught here.
                byte[] bytes = new byte[dbString.length() / 2];

                for (int i = 0; i < dbString.length(); i += 2) {
                    String digits = dbString.substring(i, i + 2);
                    // Two hex digits parse to 0-255 and the byte cast wraps, e.g. "ff" gives 255,
                    // then -1.
                    bytes[n++] = (byte) Short.parseShort(digits, 16);
                }

                // Only 4 or 16 bytes are accepted; any other length throws UnknownHostException,
                // which is rethrown as IllegalArgumentException, leaving the previous address and
                // version untouched.
                _address = InetAddress.getByAddress(bytes);
                _ipversion = (dbString.length() <= 8) ? IPVersion.IPV4 : IPVersion.IPV6; // 8 == n hex digits for ipv4 octets
            }
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException(dbString, ex);
        }
    }

    /**
     * Returns the ipVersion of this address
     *
     * @return IPVersion.IPV4 for an IPv4 address, IPVersion.IPV6 for an IPv6 address
     */
    public IPVersion getIpVersion() {
        return _ipversion;
    }

    /**
     * Sets the IPAddress's internal IPVersion field to the <code>version</code> given.
     *
     * @param version is the version that the IPAddress is set to
     */
    public void setIpVersion(IPVersion version) {
        // The version is not checked against the address; equals and hashCode ignore it.
        _ipversion = version;
    }

    /**
     * Returns the byte array of this object.
     *
     * @return byte array representation of the <code>InetAddress</code>
     */
    public byte[] toByteArray() {
        return getInetAddress().getAddress();
    }

    /**
     * Returns the IP address in it's textual presentation.  This method removes
     * any preceding host name and slash and makes all letters uppercase.
     *
     * @return String representing this IP address
     */
    public String toString() {
        String strAddress = getInetAddress().toString();

        int index = strAddress.indexOf('/');

        if (index != -1) { // InetAddress.toString() yields "hostname/address"
            strAddress = strAddress.substring(index + 1);  // take the part behind the slash
        }

        // Only IPv6 hex letters are affected; IPv4 text has none.
        return strAddress.toUpperCase();
    }

    /**
     * Convert this IP address to a hexidecimal string representation.
     *
     * @return String representing this IP address
     */
    public String toHexString() {
        String address = "";
        byte[] byteAddress = toByteArray();

        for (int i = 0; i < byteAddress.length; i++) {
            // Mask to 0-255 before formatting, e.g. byte -64 gives 192, printed as "C0".
            int value = byteAddress[i] & 0xFF;

            if (value <= 0xF) {
                address += '0';
            }

            address += Integer.toHexString(value);
        }

        return address.toUpperCase();
    }

    /**
     * Checks to see whether two IPAddresses contain equal InetAddresses
     *
     * @param obj that is being compared to this IPAddress
     * @return true if the <code>InetAddresses</code> are equal, false otherwise
     */
    public boolean equals(Object obj) {
        // Also false for null.
        if (!(obj instanceof IPAddress)) {
            return false;
        }

        IPAddress ip = (IPAddress) obj;

        // Only the addresses are compared; the IP version field plays no part.
        return getInetAddress().equals(ip.getInetAddress());
    }

    /**
     * This method return the hash code for this IPAddress
     *
     * @return hash code for this IP address
     */
    public int hashCode() {
        return getInetAddress().hashCode();
    }

    /**
     * Creates an <code>IPAddress</code> object based on the IP address bytes which are supplied
     *
     * @param bytes the byte array of an IPv4 or an IPv6 address
     * @return an IPAddress object which holds an <code>InetAddress</code> object and IP version,
     * or null if the array is neither 4 nor 16 bytes long
     * @throws InvalidIPAddressException which is thrown when the supplied byte array can not be converted
     * to a valid <class>InetAddress</class>
     */
    public static IPAddress getByAddress(byte[] bytes)
            throws InvalidIPAddressException {
        IPAddress ipAddress = null;

        try {
            InetAddress inetAddress = InetAddress.getByAddress(bytes);

            // The version follows the array length, not the class InetAddress returns. Lengths
            // other than 4 or 16 make InetAddress.getByAddress throw UnknownHostException, which
            // becomes InvalidIPAddressException below.
            if (bytes.length == 4) {
                ipAddress = new IPAddress(inetAddress, IPVersion.IPV4);
            } else if (bytes.length == 16) {
                ipAddress = new IPAddress(inetAddress, IPVersion.IPV6);
            }

            return ipAddress;

        } catch (UnknownHostException e) {
            throw new InvalidIPAddressException();
        }
    }

    /**
     * Create address from a string in it's textual presentation.
     *
     * @param address the String which represents the InetAddress, should be a IPv4 or IPv6 presentation
     * @return IPAddress representing an IP address
     * @throws InvalidIPAddressException if the string can not be parsed as an IPv4 or IPv6 address
     * @see #getByAddress(byte[])
     */
    public static IPAddress getByAddress(String address) throws InvalidIPAddressException {
        byte[] addressBytes = null;
        try {
            // IPv4 is tried first so a plain dotted quad becomes 4 bytes; only text that fails
            // that check is parsed as IPv6.
            addressBytes = toByteArray(address, IPVersion.IPV4);
            if (addressBytes == null) addressBytes = toByteArray(address, IPVersion.IPV6);
            if (addressBytes == null) throw new InvalidIPAddressException();
        } catch (Exception e) {
            // Any failure, including the NullPointerException from a null string, is reported as
            // InvalidIPAddressException.
            throw new InvalidIPAddressException();
        }
        // The bytes come from literal text, so no host name lookup takes place.
        return getByAddress(addressBytes);
    }

    /**
     * Parses an IPv4 address in dotted-decimal notation.
     *
     * @param src the textual IPv4 address
     * @return the 4 byte address, or null if <code>src</code> is not a valid IPv4 address
     */
    private static byte[] parseV4Address(String src) {
        byte[] dst = new byte[4];
        int octets = 0;
        int value = 0;
        int octetLen = 0;
        int len = src.length();


        for (int i = 0; i < len; i++) {
            char c = src.charAt(i);

            if (c >= '0' && c <= '9') {  // part of dotted-decimal
                // Each octet has at most three digits.
                if (octetLen == 3) {
                    return null;
                }

                if (octetLen > 0 && value == 0) {
                    return null; // an octet can't have a leading zero
                }

                octetLen++;
                value = value * 10 + (c - '0');
                // Checked after every digit, so "256" is rejected at its last digit.
                if (value > 255) {
                    return null;
                }
            } else if (c == '.') {
                if (octets == 3) {
                    return null;  // wrong # of dots
                }

                if (octetLen == 0) {
                    return null; // missing decimal value, i.e. a..b.c
                }

                // The byte cast stores 200 as -56; only the bit pattern matters.
                dst[octets++] = (byte) value;
                value = 0;
                octetLen = 0;
            } else {
                return null;
            }
        }

        // Empty text also ends here, since no dots were seen.
        if (octets != 3) return null;  // too few dots

        if (octetLen == 0) return null; // missing last decimal value, i.e. a.b.c.

        dst[octets] = (byte) value;

        return dst;
    }


    /**
     * Parses an IPv6 address in colon-separated hex notation, optionally with
     * one "::" and a trailing dotted-decimal IPv4 part.
     *
     * @param src the textual IPv6 address
     * @return the 16 byte address, or null if <code>src</code> is not a valid IPv6 address
     */
    private static byte[] parseV6Address(String src) {
        int shift;
        int pos = 0;
        boolean needsV4Padding = false;
        List<String> tokenList = new ArrayList<String>();
        int doubleColonPos = -1;
        byte[] dst = new byte[16];
        // Delimiters are returned as tokens, so "::" appears as two consecutive ":" tokens, e.g.
        // "1::2" gives 1, :, :, 2.
        StringTokenizer tokenizer = new StringTokenizer(src, ":", true);
        while (tokenizer.hasMoreTokens()) {
            tokenList.add(tokenizer.nextToken());
        }

        // hack to parse '::' and ':::' the tokenizer returns only ':'
        // just add two empty trailing tokens to prevent exceptions
        tokenList.add("");
        tokenList.add("");
        String[] splitted = tokenList.toArray(new String[tokenList.size()]);

        int tokenIndex = 0;
        while (tokenIndex < splitted.length - 2) { // 2 padding element at the end
            if (splitted[tokenIndex].equals(":")) {
                // catch ::
                if (splitted[tokenIndex + 1].equals(":")) {
                    if (splitted[tokenIndex + 2].equals(":") || doubleColonPos >= 0) { // no ::: or multiple :: allowed
                        return null;
                    }
                    // Records the byte offset at which the zero run will be inserted.
                    doubleColonPos = pos;
                    if (splitted[tokenIndex + 2].equals("")) {
                        break; // address ends with ::
                    }
                    tokenIndex++;
                }
                tokenIndex++;
            }

            // is a v4 quad?
            if (splitted[tokenIndex].indexOf('.') >= 0) {
                needsV4Padding = true;
                if (!splitted[tokenIndex + 1].equals("")) {
                    return null; // the v4 quad must be the last part
                }
                break; // no more numbers
            }

            // handle numbers
            try {
                int number = Integer.parseInt(splitted[tokenIndex], 16);

                // parseInt accepts a leading minus sign, so negative groups are rejected here.
                if ((number > 0xffff) || (number < 0)) {
                    return null;
                } else if (pos <= 14) {
                    dst[pos++] = (byte) (number >>> 8);
                    dst[pos++] = (byte) ((number) & 0xff);
                } else {
                    return null;
                }
            } catch (NumberFormatException nfe) {
                return null;
            }
            tokenIndex++;
        }

        // pad IPv4
        if (needsV4Padding) {
            // The quad is checked with the IPv4 rules above, including the ban on leading zeros.
            byte[] v4 = toByteArray(splitted[tokenIndex], IPVersion.IPV4);
            if (v4 == null) { // error
                return null;
            }

            // append the v4 address to the array of bytes
            for (int i = 0; i < 4; i++) {
                dst[pos++] = v4[i];
            }
        }

        // expand ::
        if (doubleColonPos >= 0) {
            // shift is how many zero bytes the "::" stands for. For "1::2", pos is 4, so shift is
            // 12 and the result is 00 01, twelve zeros, 00 02.
            shift = 16 - pos;
            // shift everything behind '::' to the right and zero-fill the gap
            for (int i = 15; i >= 0; i--) {
                if (i >= doubleColonPos + shift) {
                    dst[i] = dst[i - shift];
                } else if (i >= doubleColonPos) {
                    dst[i] = 0;
                }
            }
        } else if (pos < 16) {
            return null;
        }

        return dst; // Done!
    }

    /**
     * Converts a string in it's textual presentation to a byte array. Both
     * IPv4 (dotted decimal) and IPv6 (hexdigits separated by colons) are
     * supported.
     *
     * @param strAddress the textual presentation of the IP address
     * @param ipVersion  the type of address - IPv4 or IPv6. This value
     *                   is compared by reference with the IPVersion.IPV4 and IPVersion.IPV6 constants
     * @return the byte array representing the IP address or null if the <code>strAddress</code>
     * is not recognised
     * @throws IllegalArgumentException if <code>ipVersion</code> is neither IPv4 nor IPv6
     */
    private static byte[] toByteArray(String strAddress, IPVersion ipVersion) {
        byte[] byteAddress = null;

        // Reference comparison works because IPV4 and IPV6 are the only instances; the private
        // constructor allows no others.
        if (ipVersion == IPVersion.IPV4) {
            byteAddress = parseV4Address(strAddress);
        } else if (ipVersion == IPVersion.IPV6) {
            byteAddress = parseV6Address(strAddress);
        } else {
            throw new IllegalArgumentException("unknown address family");
        }

        return byteAddress;
    }

    /**
     * Creates a copy of this object sharing the same InetAddress.
     *
     * @return Object of type IpAddress
     */
    public Object copy() {
        // Uses the private constructor so the version is kept as set, even after setIpVersion,
        // rather than recomputed from the address class.
        return new IPAddress(_address, _ipversion);
    }

}
