package graph.impl;

/**
 * A weighted {@link ClassBasedGraph}.
 */
public class WeightedClassBasedGraph<V extends graph.ValueHolder, E extends WeightedEdge>
    extends ClassBasedGraph<V, E> implements org.jgrapht.WeightedGraph<V, E> {

  /**
   * Builds the same reflective edge factory as the base class, from the edge class.
   */
  public WeightedClassBasedGraph(Class<? extends V> vertexClass, Class<? extends E> edgeClass) {
    this(vertexClass, new org.jgrapht.graph.ClassBasedEdgeFactory<>(edgeClass));
  }

  public WeightedClassBasedGraph(Class<? extends V> vertexClass, org.jgrapht.EdgeFactory<V, E> edgeFactory) {
    super(vertexClass, edgeFactory);
  }

  /**
   * Sets the weight on the edge itself, which is where {@link WeightedEdge#getWeight} reads it.
   */
  @Override
  public void setEdgeWeight(E e, double weight) {
    e.withWeight(weight);
  }
}
