package graph.impl;

/**
 * An edge with an associated weight.
 */
public class WeightedEdge<E extends WeightedEdge> extends org.jgrapht.graph.DefaultWeightedEdge implements PartnerAware<E>, EdgeIdSetter {
  /**
   * Weight defaults to 1.0. The id can be set only once, and idSet records whether that has
   * happened.
   */
  public double weight = 1.0;
  public E partner;
  public boolean idSet = false;
  public int id = 0;

  /**
   * Sets the id of this edge; it may only be set once.
   */
  @Override
  public void setId(int id) {
    // A second call throws, so an edge handed out twice by addEdge fails on its second id.
    if (idSet) {
      throw new IllegalStateException("Cannot set the edge id more than once.");
    }
    this.id = id;
    idSet = true;
  }

  /**
   * Returns the weight of the edge.
   */
  @Override
  public double getWeight() {
    return this.weight;
  }

  /**
   * Returns the partner of this.
   */
  public E getPartner() {
    return partner;
  }

  /**
   * Returns the id of this edge.
   */
  public int getId() {
    return id;
  }

  /**
   * Registers the partner of this.
   */
  @Override
  public void setPartner(E partner) {
    this.partner = partner;
  }

  /**
   * Sets the weight of the edge.
   */
  public WeightedEdge withWeight(double weight) {
    this.weight = weight;
    return this;
  }
}
