/*
 * Declares five constants naming kinds of map geometry, with no fields or methods.
 */
package org.zenvevex.neshan.map.tools;

public enum GeoType
{
    Point,
    Line,
    Polygon,
    Custom,
    Online,
}
