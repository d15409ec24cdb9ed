/*
 * Wraps MessageDigest behind a shared default instance. hash computes the digest in one call and
 * hex-encodes it.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content digest used to derive stable ids: the same bytes always give the same lower-case hex
 * string.
 */
public class HashUtils {
    public static final HashUtils DEFAULT = new HashUtils("SHA-1");

    public final String algorithm;

    public HashUtils(String algorithm) {
        this.algorithm = algorithm;
    }

    public static HashUtils getDefault() {
        return DEFAULT;
    }

    public String hash(byte[] input) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(input)) {
                // b & 0xff turns the signed byte into 0 to 255 so %02x gives two digits: byte -1
                // gives "ff" and byte 10 gives "0a". The 20 bytes of SHA-1 make 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
