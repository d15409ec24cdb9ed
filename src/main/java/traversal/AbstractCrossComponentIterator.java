/*
 * Walks a graph one vertex at a time, leaving the order to subclasses, which hold encountered but
 * unvisited vertices behind encounterVertex, removeNextVertex and isEmpty. next() takes the next
 * vertex from the subclass, notifies listeners, then expands it so that its neighbors are
 * encountered. hasNext() notices when that container is empty and closes the current component. If
 * crossing components is allowed, it then seeds the next unencountered vertex from the graph's
 * vertex set. Subclasses record encountered vertices in the shared encounterData map, and the
 * state field drives the component started and finished events.
 */
package traversal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import app.events.ResultEvent;
import app.events.SourceEvent;
import app.events.ValueEvent;
import org.jgrapht.DirectedGraph;
import org.jgrapht.Graph;
import org.jgrapht.Graphs;

public abstract class AbstractCrossComponentIterator<V, E, D>
        extends AbstractGraphIterator<V, E> {

    public final Graph<V, E> graph;
    public NeighborProvider<V, E> neighborProvider;
    public ReusableEdgeEvent<V, E> reusableEdgeEvent;
    public ReusableVertexEvent<V> reusableVertexEvent;

    public V startVertex;
    /**
     * Kept across hasNext calls so that each search for a new component resumes where the last one
     * stopped. When no start vertex is given, the constructor has already taken the first vertex
     * from it.
     */
    public Iterator<V> vertexIterator = null;

    // 1: before a component, 2: inside a component, 3: after a component
    public int state = 1;

    /**
     * Only stores the start vertex. Encountering it waits until the first hasNext or next call,
     * because subclass fields such as the breadth-first queue are initialized only after this
     * constructor returns.
     */
    public AbstractCrossComponentIterator(Graph<V, E> g, V startVertex) {
        if (g == null) {
            throw new IllegalArgumentException("graph must not be null");
        }
        this.graph = g;
        this.neighborProvider = createNeighborProvider(g);

        vertexIterator = g.vertexSet().iterator();
        // Crossing into further components is turned on only when no start vertex is given. With
        // an explicit start vertex, hasNext stops after that vertex's component.
        setReusableEvents(startVertex == null);
        reusableEdgeEvent = new ReusableEdgeEvent<V, E>(this, null);
        reusableVertexEvent = new ReusableVertexEvent<V>(this, null);

        // With no start vertex, the first vertex in the set's iteration order is used. An empty
        // graph leaves it null, so hasNext returns false at once.
        if (startVertex == null) {
            if (vertexIterator.hasNext()) {
                this.startVertex = vertexIterator.next();
            } else {
                this.startVertex = null;
            }
        } else {
            if (g.containsVertex(startVertex)) {
                this.startVertex = startVertex;
            } else {
                throw new IllegalArgumentException("graph must contain the start vertex");
            }
        }
    }

    /**
     * Directed graphs are expanded only along outgoing edges; any other graph uses every incident
     * edge.
     */
    public static <V,E> NeighborProvider<V, E> createNeighborProvider(Graph<V, E> g) {
        return (g instanceof DirectedGraph)
                ? (new DirectedNeighborProvider<V, E>((DirectedGraph<V, E>) g))
                : (new UndirectedNeighborProvider<V, E>(g));
    }

    public abstract boolean isEmpty();

    /**
     * Example with no start vertex, a vertex set iterating a, b, c, and an edge only between a and
     * b: next returns a, then b. The following hasNext finds the container empty, moves state from
     * 2 to 3 and fires the finished event. It then skips b as already encountered, encounters c
     * and sets state back to 1.
     */
    public boolean hasNext() {
        if (startVertex != null) {
            encounterStartVertex();
        }
        if (isEmpty()) {
            if (state == 2) {
                state = 3;

                if (listenerCount != 0)
                    fireConnectedComponentFinished(connectedComponentFinishedEvent);

            }

            // Without cross-component traversal, the iteration ends with the first component.
            if (!isReusableEvents()) {
                return false;
            }

            while (vertexIterator.hasNext()) {
                V v = vertexIterator.next();
                if (!isEncountered(v)) {
                    encounterVertex(v, null);
                    // Resetting to 1 makes the next call to next fire a component-started event.
                    state = 1;
                    return true;
                }
            }

            return false;

        } else {
            return true;
        }
    }

    /**
     * Each edge is reported before its far end is encountered. A far end that was already
     * encountered goes to encounterVertexAgain, so subclasses can handle revisits without queuing
     * the vertex twice.
     */
    public final void expandVertex(V vertex) {
        Iterable<? extends E> edges = neighborProvider.getNeighbors(vertex);
        for (E edge : edges) {

            if (listenerCount != 0)
                fireEdgeTraversal(createEdgeEvent(edge));

            Object oppositeV = Graphs.getOppositeVertex(
                    graph, edge, vertex);
            if (isEncountered(oppositeV)) {
                encounterVertexAgain((V) oppositeV, edge);
            } else {
                encounterVertex((V) oppositeV, edge);
            }
        }
    }

    /**
     * When isClosed() is true, one shared event is overwritten and returned, so a listener must
     * not keep it past the callback. Otherwise a fresh event is made for each edge.
     */
    public final ValueEvent<V, E> createEdgeEvent(E edge) {
        if (isClosed()) {
            reusableEdgeEvent.setEdge(edge);
            return reusableEdgeEvent;
        } else {
            return new ValueEvent<V, E>(this, edge);
        }
    }

    /**
     * Follows the same reuse rule as createEdgeEvent, but for the vertex payload.
     */
    public final ResultEvent<V> createVertexEvent(V vertex) {
        if (isClosed()) {
            reusableVertexEvent.setVertex(vertex);
            return reusableVertexEvent;
        } else {
            return new ResultEvent<V>(this, vertex);
        }
    }

    /**
     * Clearing startVertex makes this run at most once, even though both hasNext and next call it.
     */
    public final void encounterStartVertex() {
        encounterVertex(startVertex, null);
        startVertex = null;
    }

    public V next() {
        if (startVertex != null) {
            encounterStartVertex();
        }
        // hasNext may switch to a new component here, which is why the state check comes after it.
        if (hasNext()) {
            if (state == 1) {
                state = 2;

                if (listenerCount != 0)
                    fireConnectedComponentStarted(connectedComponentStartedEvent);
            }

            // Expanding right after removal means a vertex's neighbors are encountered only once
            // that vertex has been returned.
            V nextVertex = removeNextVertex();
            if (listenerCount != 0)
                fireVertexTraversal(createVertexEvent(nextVertex));

            expandVertex(nextVertex);

            return nextVertex;
        } else {
            throw new NoSuchElementException();
        }
    }

    public abstract void encounterVertex(V vertex, E edge);

    public abstract void encounterVertexAgain(V vertex, E edge);

    public abstract V removeNextVertex();

    /**
     * Uses containsKey rather than get, because subclasses may store null data, as the
     * breadth-first one does.
     */
    public boolean isEncountered(Object vertex) {
        return encounterData.containsKey(vertex);
    }

    public D putEncounterData(V vertex, D data) {
        return encounterData.put(vertex, data);
    }

    public static class DirectedNeighborProvider<VV, EE>
            extends NeighborProvider<VV, EE> {
        public DirectedGraph<VV, EE> graph;

        public DirectedNeighborProvider(DirectedGraph<VV, EE> graph) {
            this.graph = graph;
        }

        public Set<? extends EE> getNeighbors(VV vv) {
            return graph.outgoingEdgesOf(vv);
        }
    }

    public static abstract class NeighborProvider<VV, EE> {
        public abstract Set<? extends EE> getNeighbors(VV vv);
    }

    public static class UndirectedNeighborProvider<VV, EE>
            extends NeighborProvider<VV, EE> {
        public Graph<VV, EE> graph;

        public UndirectedNeighborProvider(Graph<VV, EE> graph) {
            this.graph = graph;
        }

        public Set<EE> getNeighbors(VV vv) {
            return graph.edgesOf(vv);
        }
    }

    public static class ReusableEdgeEvent<VV, EE>
            extends ValueEvent<VV, EE> {
        public ReusableEdgeEvent(Object eventSource, EE edge) {
            super(eventSource, edge);
        }

        public void setEdge(EE edge) {
            this.payload = edge;
        }
    }

    public static class ReusableVertexEvent<VV>
            extends ResultEvent<VV> {
        public ReusableVertexEvent(Object eventSource, VV vertex) {
            super(eventSource, vertex);
        }

        public void setVertex(VV edge) {
            this.payload = edge;
        }
    }

    /**
     * One event object of each kind is created per iterator and passed to every finished or
     * started notification.
     */
    public final SourceEvent connectedComponentFinishedEvent = new SourceEvent(
            this, 32);
    /**
     * for detecting the start of a component
     */

    public final SourceEvent connectedComponentStartedEvent = new SourceEvent(
            this, 31);

    /**
     * Keys are all vertices encountered so far; values are per-vertex data owned by the subclass.
     */
    public Map<V, D> encounterData = new HashMap<V, D>();
}
