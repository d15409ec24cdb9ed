/*
 * Exposes a node's set of edges of type E. V names the implementing node type.
 */
package graph;

import java.util.Set;

public interface EdgeHolder<V extends EdgeHolder, E> {

    Set<E> getEdges();

}
