/*
 * Holds twenty-one projection identifier strings as public static fields, so code can refer to a
 * name rather than repeat the literal. The fields are not final, so an assignment anywhere changes
 * the value for every reader.
 */
package app.geo2;

public class ProjectionNames {
    public static String projLonglat = "longlat";
    public static String projGeocent = "geocent";
    public static String projTmerc = "tmerc";
    public static String projMill = "mill";
    public static String projStere = "stere";
    public static String projSterea = "sterea";
    public static String projLcc = "lcc";
    public static String projGstmerc = "gstmerc";
    public static String projLaea = "laea";
    public static String projEqc = "eqc";
    public static String projKrovak = "krovak";
    public static String projCea = "cea";
    public static String projCass = "cass";
    public static String projAea = "aea";
    public static String projSomerc = "somerc";
    public static String projOmerc = "omerc";
    public static String projPoly = "poly";
    public static String projMerc = "merc";
    public static String projNzmg = "nzmg";
    public static String projUtm = "utm";
    public static String projLeac = "leac";
}
