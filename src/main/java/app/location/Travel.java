/*
 * Serializable trip record that TravelStorage persists inside a Base64-encoded list.
 */
package app.location;

import java.io.Serializable;

public class Travel implements Serializable {
        public String name;
        public int rating;
        public String note;
        public int distance;
        public int duration;

}
