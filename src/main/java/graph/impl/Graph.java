package graph.impl;

/**
 * A graph whose vertices are looked up by integer label.
 */
public interface Graph<V, E extends EdgeIdSetter> extends org.jgrapht.Graph<V, E> {

  /**
   * Returns the vertex with that label.
   */
  V getVertex(int vertexLabel);

  /**
   * Adds an edge from the {@code source} to the {@code target}, and all missing vertices with the
   * given {@code id}.
   */
  public E addEdge(int source, int target, int id);
}
