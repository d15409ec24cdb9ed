/*
 * Forwards each sweep debug event to the shared context as a named update; the report methods send
 * only the event name and ignore their argument, and reset holds no state.
 */
package delaunay;

import mesh.DelaunayTriangle;
import triangulation.TriangulationDebugContext;

/**
 * Debug context that reports each sweep step to the triangulation context.
 */
public class DTSweepDebugContext extends TriangulationDebugContext
{
    @Override
    public void reset()
    {

    }

    public void reportWorkingSegment(SweepConstraint aSegment)
    {
        context.update("setWorkingSegment");
    }

    public void reportWorkingNode(AdvancingFrontNode aNode)
    {
        context.update("setWorkingNode");
    }

    public void reportPrimaryTriangle(DelaunayTriangle aTriangle)
    {
        context.update("setPrimaryTriangle");
    }

    public void reportSecondaryTriangle(DelaunayTriangle aTriangle)
    {
        context.update("setSecondaryTriangle");

    }

}
