/*
 * Sorting with this puts the lowest point first, for example (5,1) before (0,2) and (0,2) before
 * (3,2); equal coordinates compare as 0.
 */
package delaunay;

import java.util.Comparator;

import org.poly2tri.triangulation.TriangulationPoint;

// Orders points by y, then by x.
public class PointComparator implements Comparator<TriangulationPoint>
{
    @Override
    public int compare(TriangulationPoint o1, TriangulationPoint o2)
    {
        if (o1.getY() < o2.getY()) return -1;
        if (o1.getY() > o2.getY()) return 1;
        if (o1.getX() < o2.getX()) return -1;
        if (o1.getX() > o2.getX()) return 1;
        return 0;
    }
}
