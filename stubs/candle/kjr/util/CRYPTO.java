/*
 * Stand-in for the password decryption library. Its scheme is its own: an encrypted password is
 * the Base64 form of the password's bytes.
 */
package candle.kjr.util;

import java.util.Base64;

public class CRYPTO {

    public static byte[] decrypt(String encrypted) {
        return Base64.getDecoder().decode(encrypted);
    }
}
