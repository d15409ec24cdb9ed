/*
 * Strips the separator from a short plus code so that the caller can put an area prefix in front
 * and rebuild a full code.
 */
package app.map.geo;

import com.google.openlocationcode.OpenLocationCode;

/**
 * Plus code helper for shared links. A link carries a short plus code (four digits, the
 * separator, two digits, e.g. "9XQP+W2"); its area prefix is added by the caller.
 */
public class PlusCode {

    /**
     * The digits of a short code, without its separator, so that a prefix can go in front and the
     * separator back after the eighth digit: "9XQP+W2" gives "9XQPW2".
     */
    public static String expand(String code) {
        // Every separator is removed, and a code without one comes back unchanged.
        return code.replace(String.valueOf(OpenLocationCode.SEPARATOR), "");
    }
}
