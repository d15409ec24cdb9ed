/*
 * Polygon geometry made of an outer ring of vertices, optional extra hole points and optional
 * inner polygons, which render passes to a SweepTask as edges and a set of points. Each ring is
 * closed implicitly: the constructor drops a repeated closing vertex and render adds the
 * last-to-first edge itself. render also resets the overlay list, so overlays added before a
 * render are cleared by it.
 */
package app.geometry;

import app.mesh.Coordinate3D;
import app.mesh.Geometry;
import app.mesh.GeometryType;
import app.mesh.SweepTask;
import app.shape.Overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Polygon2 implements Geometry {

    public static final Logger LOG = LoggerFactory.getLogger(Polygon2.class);

    public ArrayList<Coordinate3D> points;

    public ArrayList<Coordinate3D> holes;

    public ArrayList<Polygon2> innerPolygons;

    public List<Overlay> overlays;

    /**
     * Vertex is a Point3D subtype, so the closing-point check in the list constructor uses Point3D
     * equality.
     */
    public Polygon2(Vertex[] points) {
        // copy so that a duplicated closing point can be removed
        this(new ArrayList<>(Arrays.asList(points)));
    }

    /**
     * The list must not be empty, or get(0) throws. The caller's list is changed in place: a last
     * element equal to the first is removed from it.
     */
    public Polygon2(List<Vertex> points) {
        this.points = new ArrayList<Coordinate3D>();
        if (points.get(0).equals(points.get(points.size() - 1))) {
            LOG.warn("Removed duplicate point");
            points.remove(points.size() - 1);
        }
        this.points.addAll(points);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.POLYGON;
    }

    @Override
    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    @Override
    public void addOverlays(List<Overlay> overlays) {
        this.overlays.addAll(overlays);
    }

    @Override
    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * The HashMap is sized from the outer points, hole points and the inner polygons'
     * getPointCount, and only its key set reaches addPoints, so equal coordinates are passed once.
     */
    @Override
    public void render(final SweepTask<?> task) {
        int pointsCount = points.size();
        if (holes != null) {
            pointsCount += holes.size();
        }
        if (innerPolygons != null) {
            for (Polygon2 polygon : innerPolygons) {
                pointsCount += polygon.getPointCount();
            }
        }

        HashMap<Coordinate3D, Coordinate3D> map = new HashMap<Coordinate3D, Coordinate3D>(pointsCount);

        Coordinate3D.registerAll(map, points);
        if (holes != null) {
            Coordinate3D.registerAll(map, holes);
        }
        if (innerPolygons != null) {
            for (Polygon2 polygon2 : innerPolygons) {
                Coordinate3D.registerAll(map, polygon2.points);
            }
        }

        if (overlays == null) {
            overlays = new ArrayList<Overlay>(points.size());
        } else {
            overlays.clear();
        }

        // Edges join consecutive vertices and then first to last, so 4 points give edges 0-1, 1-2,
        // 2-3 and 0-3. Hole points are passed only as points, never as edges.
        for (int i = 0; i < points.size() - 1; i++) {
            task.addEdge(points.get(i), points.get(i + 1));
        }
        task.addEdge(points.get(0), points.get(points.size() - 1));

        // Inner polygons contribute their own closed rings; their holes and their own inner
        // polygons are not read here.
        if (innerPolygons != null) {
            for (Polygon2 polygon : innerPolygons) {
                for (int i = 0; i < polygon.points.size() - 1; i++) {
                    task.addEdge(polygon.points.get(i), polygon.points.get(i + 1));
                }
                task.addEdge(polygon.points.get(0), polygon.points.get(polygon.points.size() - 1));
            }
        }

        task.addPoints(map.keySet());
    }

    public void addInnerPolygon(Polygon2 innerPolygon) {
        if (innerPolygons == null) {
            innerPolygons = new ArrayList<Polygon2>();
        }
        innerPolygons.add(innerPolygon);
    }

    /**
     * Counts outer points plus hole points only; inner polygons are added separately in render.
     */
    public int getPointCount() {
        int size = points.size();
        if (holes != null) {
            size += holes.size();
        }
        return size;
    }
}
