package delaunay;

import triangulation.Coordinate3D;
import triangulation.TriangulationConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constraint edge used by the sweep. The end points are ordered so that
 * point2 is the upper one (by y, then by x), and the edge is registered on point2.
 */
public class SweepConstraint extends TriangulationConstraint
{
    public static final Logger logger = LoggerFactory.getLogger(SweepConstraint.class);

    public Coordinate3D point1;
    public Coordinate3D point2;

    public SweepConstraint(Coordinate3D point1, Coordinate3D point2)
    {
        this.point1 = point1;
        this.point2 = point2;

        // Swap so point2 is the upper end. A tie in y is broken by x, the same order
        // PointComparator uses.
        if (point1.getY() > point2.getY())
        {
            this.point2 = point1;
            this.point1 = point2;
        }
        else if (point1.getY() == point2.getY())
        {
            if (point1.getX() > point2.getX())
            {
                this.point2 = point1;
                this.point1 = point2;
            }

            // 座標が等しい
            else if (point1.getX() == point2.getX())
            {
                // Equal end points are only logged. The constraint is still built and registered.
                logger.error("Failed to create constraint {}={}", point1, point2);
            }
        }
        this.point2.addEdge(this);
    }
}
