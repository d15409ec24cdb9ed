/*
 * Gives breadth-first order using a FIFO queue. Encountered vertices are appended and visited from
 * the front, so each component comes out level by level from its first vertex.
 */
package traversal;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jgrapht.Graph;

public class BreadthFirstIterator<V, E> extends AbstractCrossComponentIterator<V, E, Object> {

    public Deque<V> queue = new ArrayDeque<V>();

    public BreadthFirstIterator(Graph<V, E> g, V startVertex) {
        super(g, startVertex);
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void encounterVertex(V vertex, E edge) {
        putEncounterData(vertex, null);
        queue.add(vertex);
    }

    @Override
    public V removeNextVertex() {
        V first = queue.removeFirst();
        return first;
    }

    @Override
    public void encounterVertexAgain(V vertex, E edge) {}
}
