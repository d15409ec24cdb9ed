package graph.impl;

/**
 * addEdge calls this on every edge it creates, so edge types used with these graphs must implement
 * it.
 */
public interface EdgeIdSetter {
  /**
   * Sets the id of the edge.
   */
  void setId(int id);
}
