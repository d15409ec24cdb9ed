/*
 * Mutable point whose public x, y and z fields back the Coordinate3D getters; the two-argument
 * constructor puts it at z = 0.
 */
package geometry;

import coordinates.Coordinate3D;

public class Point3D extends Coordinate3D {
    public double x;
    public double y;
    public double z;

    public Point3D(double x, double y){
        this(x,y,0);
    }

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
