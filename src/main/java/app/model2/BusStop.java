/*
 * Plain data holder for a bus stop with x/y coordinates and its list of BusRoute entries.
 */
package app.model2;

import java.util.List;

public class BusStop {

    public String code;
    public String name;
    public double x;
    public double y;
    public List<BusRoute> busList;

}
