package graph.impl;

/**
 * A weighted {@link ClassBasedGraph}.
 */
public class WeightedClassBasedGraph<V extends p8.g_2, E extends WeightedEdge>
    extends ClassBasedGraph<V, E> implements s8.f_2 {

  /**
   * Builds the same reflective edge factory as the base class, from the edge class.
   */
  public WeightedClassBasedGraph(Class<? extends V> vertexClass, Class<? extends E> edgeClass) {
    this(vertexClass, new v8.c_2(edgeClass));
  }

  public WeightedClassBasedGraph(Class<? extends V> vertexClass, s8.b_2<V, E> edgeFactory) {
    super(vertexClass, edgeFactory);
  }
}
