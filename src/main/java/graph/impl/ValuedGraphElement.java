package graph.impl;

/** Extends the base type with a stored value of type V. */
public class ValuedGraphElement<V, E> extends v8.f_2<V, E> {
  public V value;

  /**
   * The value is stored as given, and null is accepted.
   */
  public ValuedGraphElement(s8.b_2<V, E> edgeFactory, V value) {
    super(edgeFactory);
    this.value = value;
  }
}
