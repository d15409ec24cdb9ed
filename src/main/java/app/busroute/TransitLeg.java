/*
 * Serializable leg between two stations on one line. It stores the line number as text and offers
 * integer and long views of it, each returning -1 when parsing fails. A four-argument constructor
 * defaults the mode to bus.
 */
package app.busroute;

import java.io.Serializable;

public class TransitLeg implements Serializable {
    public String lineNumber;
    public Long fromStation;
    public Long toStation;
    public String type;
    public String name;

    /**
     * A non-numeric or null line number such as "12A" maps to -1.
     */
    public Integer toIntLineNumber() {
        try {
            return Integer.parseInt(lineNumber);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public Long toLongLineNumber() {
        try {
            return Long.parseLong(lineNumber);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Delegates with type fixed to "bus".
     */
    public TransitLeg(Long from, Long to, String lineNumber, String name) {
        this(from, to, lineNumber, name, "bus");
    }

    public TransitLeg(Long from, Long to, String lineNumber, String name, String type) {
        this.lineNumber = lineNumber;
        this.fromStation = from;
        this.toStation = to;
        this.type = type;
        this.name = name;
    }
}
