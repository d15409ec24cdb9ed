/*
 * Four named activation modes, internal, any, plugin and none, with no behaviour of their own.
 */
package app.map.geo;

public enum ActivationMode {
    internal,
    any,
    plugin,
    none
}
