/*
 * A Point3D used as a polygon vertex; it adds only a constructor.
 */
package app.geometry;

import geometry.Point3D;

public class Vertex extends Point3D {
    public Vertex(double x, double y, double z) {
        super(x, y, z);
    }
}
