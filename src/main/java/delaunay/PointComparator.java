package delaunay;

import java.util.Comparator;

import triangulation.Coordinate3D;

// Orders points by y, then by x.
public class PointComparator implements Comparator<Coordinate3D>
{
    /**
     * Sorts by y, then x. Returns 0 only when both x and y are equal; no other coordinate is
     * compared.
     */
    @Override
    public int compare(Coordinate3D o1, Coordinate3D o2)
    {
        if (o1.getY() < o2.getY()) return -1;
        if (o1.getY() > o2.getY()) return 1;
        if (o1.getX() < o2.getX()) return -1;
        if (o1.getX() > o2.getX()) return 1;
        return 0;
    }
}
