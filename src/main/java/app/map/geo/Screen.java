/*
 * Named app screens as bare constants, without fields or behaviour.
 */
package app.map.geo;

public enum Screen
{
    Main,
    Navigator,
    RightMenu5,
    Splash,
    Map,
    Database,
    General;

}
