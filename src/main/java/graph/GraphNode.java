/*
 * A node holding an int value plus public sets of neighbors and edges. The add methods and clear
 * operate on those sets directly, so both sets must be assigned before any of them is called.
 */
package graph;

import java.util.Set;

public class GraphNode<V extends EdgeHolder, E> extends ValueHolder implements EdgeHolder<V, E> {

    public Set<V> neighbors;

    public Set<E> edges;

    /**
     * Returns the field itself, so changes made through the result affect this node.
     */
    public Set<V> getNeighbors() {
        return neighbors;
    }

    @Override
    public Set<E> getEdges() {
        return edges;
    }

    public void addNeighbor(V neighbor) {
        neighbors.add(neighbor);
    }

    public void addEdge(E edge) {
        edges.add(edge);
    }

    public void clear() {
        neighbors.clear();
        edges.clear();
    }
}
