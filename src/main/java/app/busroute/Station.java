/*
 * Serializable station record holding coordinates and local and English names.
 */
package app.busroute;

import java.io.Serializable;

public class Station implements Serializable {
    public Double lat;
    public Double lng;
    public String name;
    public String englishName;
}
