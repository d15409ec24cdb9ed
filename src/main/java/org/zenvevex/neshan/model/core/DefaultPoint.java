/*
 * Plain holder for a named point with an icon string and x, y coordinates; its toString labels the
 * output PointBase.
 */
package org.zenvevex.neshan.model.core;

public class DefaultPoint {

    public String name;
    public String icon;
    public double x, y;

    @Override
    public String toString() {
        return "PointBase{" +
                "name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}
