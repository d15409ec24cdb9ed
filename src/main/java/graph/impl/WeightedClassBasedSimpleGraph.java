package graph.impl;

/**
 * A weighted {@link ClassBasedSimpleGraph}.
 */
public class WeightedClassBasedSimpleGraph<V extends p8.g_2, E extends WeightedEdge>
    extends ClassBasedSimpleGraph<V, E> implements s8.f_2 {

  public WeightedClassBasedSimpleGraph(Class<? extends V> vertexClass,
      Class<? extends E> edgeClass) {
    // Builds the same reflective edge factory as ClassBasedSimpleGraph, from the edge class.
    this(vertexClass, new v8.c_2(edgeClass));
  }

  public WeightedClassBasedSimpleGraph(Class<? extends V> vertexClass, s8.b_2<V, E> edgeFactory) {
    super(vertexClass, edgeFactory);
  }
}
