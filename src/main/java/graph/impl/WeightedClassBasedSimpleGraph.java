package graph.impl;

/**
 * A weighted {@link ClassBasedSimpleGraph}.
 */
public class WeightedClassBasedSimpleGraph<V extends graph.ValueHolder, E extends WeightedEdge>
    extends ClassBasedSimpleGraph<V, E> implements org.jgrapht.WeightedGraph<V, E> {

  public WeightedClassBasedSimpleGraph(Class<? extends V> vertexClass,
      Class<? extends E> edgeClass) {
    // Builds the same reflective edge factory as ClassBasedSimpleGraph, from the edge class.
    this(vertexClass, new org.jgrapht.graph.ClassBasedEdgeFactory<>(edgeClass));
  }

  public WeightedClassBasedSimpleGraph(Class<? extends V> vertexClass, org.jgrapht.EdgeFactory<V, E> edgeFactory) {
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
