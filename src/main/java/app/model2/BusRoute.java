/*
 * Plain data holder for one bus route: code, title, numeric route type, departure and arrival.
 */
package app.model2;

public class BusRoute {

    public String code;
    public String title;
    public int routeType;
    public String departure;
    public String arrival;

}
