package graph.impl;

/** Extends the base type with a stored value of type V. */
public class ValuedGraphElement<V, E> extends org.jgrapht.graph.DirectedMultigraph<V, E> {
  public V value;

  /**
   * The value is stored as given, and null is accepted.
   */
  public ValuedGraphElement(org.jgrapht.EdgeFactory<V, E> edgeFactory, V value) {
    super(edgeFactory);
    this.value = value;
  }
}
