/*
 * Holds the working state of a sweep-line Delaunay triangulation. initTriangulation must run
 * first: it finds the bounds of the points, places an artificial head and tail point below and
 * outside them, and sorts the points lowest first. initTriangles then builds the first triangle
 * from the lowest point and those two points and seeds the advancing front. The remaining methods
 * edit that front (pointTree) and the triangle list, and markTriangles reports the interior region
 * to the callback.
 */
package delaunay;

import java.util.ArrayDeque;
import java.util.Collections;

import geometry.Point3D;
import mesh.DelaunayTriangle;
import triangulation.Coordinate3D;
import triangulation.SweepCallback;
import triangulation.SweepTask;
import triangulation.SweepType;
import triangulation.TriangulationConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sweep context: holds the advancing front, the artificial head and tail points
 * and the triangles produced by the sweep.
 */
public class SweepTaskImpl extends SweepTask<DTSweepDebugContext>
{
    public static final Logger logger = LoggerFactory.getLogger(SweepTaskImpl.class);

    public class Basin
    {
        public AdvancingFrontNode leftNode;
        public AdvancingFrontNode bottomNode;
        public AdvancingFrontNode rightNode;
        public double width;
        public boolean leftHighest;
    }

    public class EdgeEvent
    {
        public SweepConstraint constraint;
        public boolean right;
    }

    /**
     * Basin and EdgeEvent are single reused instances; reset also clears the triangle list.
     */
    public SweepTaskImpl()
    {
        basin = new Basin();
        edgeEvent = new EdgeEvent();
        pointComparator = new PointComparator();
        reset();
    }

    @Override
    public SweepType getTriangulationMode()
    {
        return SweepType.DTSweep;
    }

    @Override
    public void reset()
    {
        super.reset();
        triangles.clear();
    }

    @Override
    public TriangulationConstraint createConstraint(Coordinate3D p1, Coordinate3D p2)
    {
        return new SweepConstraint(p1, p2);
    }

    @Override
    public void initTriangulation(SweepCallback sweepCallback)
    {
        super.initTriangulation(sweepCallback);

        // Needs at least one point; get(0) seeds the bounds before the loop widens them.
        double xmax = points.get(0).getX(), xmin = xmax;
        double ymax = points.get(0).getY(), ymin = ymax;

        // Calculate bounds
        for( Coordinate3D p: points )
        {
            if (p.getX() > xmax) xmax = p.getX();
            if (p.getX() < xmin) xmin = p.getX();
            if (p.getY() > ymax) ymax = p.getY();
            if (p.getY() < ymin) ymin = p.getY();
        }

        // Head and tail lie below the point set, 30% beyond its bounds
        double deltaX = 0.3f * (xmax - xmin);
        double deltaY = 0.3f * (ymax - ymin);
        // Example: x from 0 to 10 and y from 0 to 20 give deltas of about 3 and 6, so the head
        // lands near (13, -6) and the tail near (-3, -6).
        Point3D p1 = new Point3D(xmax + deltaX, ymin - deltaY);
        Point3D p2 = new Point3D(xmin - deltaX, ymin - deltaY);

        setHeadPoint(p1);
        setTailPoint(p2);

        // Sorting after the bounds pass puts the lowest point at index 0, which initTriangles
        // uses.
        Collections.sort(points, pointComparator);
    }

    public void addNode(AdvancingFrontNode node)
    {
        pointTree.addNode(node);
    }

    public void initTriangles()
    {
        DelaunayTriangle t1 = new DelaunayTriangle(points.get(0), getTailPoint(), getHeadPoint());
        addToList(t1);

        // Update the advancing front
        AdvancingFrontNode n1 = new AdvancingFrontNode(t1.points[1]);
        // The first two front nodes point at the seed triangle; n3 gets none.
        n1.triangle = t1;

        AdvancingFrontNode n2 = new AdvancingFrontNode(t1.points[0]);
        n2.triangle = t1;

        AdvancingFrontNode n3 = new AdvancingFrontNode(t1.points[2]);
        pointTree = new AdvancingFront(n1, n3);

        pointTree.addNode(n2);

        // Links head, n2 and tail by hand into a three-node chain in both directions, setting
        // whatever links addNode left.
        pointTree.head.next = n2;
        pointTree.head.next.next = pointTree.tail;
        pointTree.head.next.prev = pointTree.head;
        pointTree.tail.prev = pointTree.head.next;
    }

    public void clearDebug()
    {
        // Hands every triangle collected so far to the callback, then empties the list so none is
        // sent twice.
        sweepCallback.addTriangles(triangles);
        triangles.clear();
    }

    public AdvancingFront pointTree;

    public Basin basin;

    public EdgeEvent edgeEvent;

    public PointComparator pointComparator;

    public Coordinate3D headPoint;

    public Coordinate3D tailPoint;

    public Coordinate3D getHeadPoint()
    {
        return headPoint;
    }

    public Coordinate3D getTailPoint()
    {
        return tailPoint;
    }

    public AdvancingFrontNode locateNode(Coordinate3D point)
    {
        return pointTree.locateNode(point);
    }

    /**
     * For each index with no neighbour, the front node found for the clockwise neighbour of that
     * point is pointed at this triangle. When no node is found, that index is skipped.
     */
    public void fillNeighbors(DelaunayTriangle triangle)
    {
        for (int i = 0; i < 3; i++)
        {
            if (triangle.neighbors[i] == null)
            {
                // (i + 2) % 3 maps i = 0, 1, 2 to points 2, 0, 1.
                AdvancingFrontNode node = pointTree.findNode(triangle.points[(i + 2) % 3]);
                if (node != null) node.triangle = triangle;
            }
        }
    }

    /**
     * Flood-fills from the given triangle across unconstrained edges, marking each triangle
     * interior and reporting it to the callback once; constrained edges stop the fill.
     */
    public void markTriangles(DelaunayTriangle triangle)
    {
        if (triangle == null) return;

        ArrayDeque<DelaunayTriangle> stack = new ArrayDeque<DelaunayTriangle>();

        // Used first-in first-out (removeFirst with addLast), so triangles are visited
        // breadth-first; marking a triangle before queueing keeps it from being queued twice.
        stack.addFirst(triangle);
        triangle.setInterior(true);

        while (!stack.isEmpty())
        {
            DelaunayTriangle t = stack.removeFirst();
            sweepCallback.addTriangle(t);

            for (int i = 0; i < 3; i++)
            {
                if (t.constrainedEdges[i]) continue;

                DelaunayTriangle n = t.neighbors[i];
                if (n == null || n.isInterior()) continue;

                n.setInterior(true);
                stack.addLast(n);
            }
        }
    }

    public void removeTriangle(DelaunayTriangle t)
    {
        // Removes it only from the collected list; the front and neighbour links are untouched.
        triangles.remove(t);
    }

    public void removeNode(AdvancingFrontNode node)
    {
        pointTree.removeNode(node);
    }

    public void setHeadPoint(Coordinate3D point)
    {
        this.headPoint = point;
    }

    public void setTailPoint(Coordinate3D point)
    {
        this.tailPoint = point;
    }
}
