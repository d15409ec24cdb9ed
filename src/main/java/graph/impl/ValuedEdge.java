package graph.impl;

/**
 * An edge with weight and value.
 */
public class ValuedEdge extends WeightedEdge<ValuedEdge> {
  public double accumulated = 0.0;
  public double value = 0.0;

  /**
   * Increases this edges' value.
   */
  public void increaseValue(double val) {
    // Goes through the getter and setter so that a subclass override of either one is still used.
    setValue(getValue() + val);
  }

  /**
   * Increases this edges accumulated value.
   */
  public void accumulate(double val) {
    accumulated += val;
  }

  public double getValue() {
    return value;
  }

  public double getAccumulated() {
    return accumulated;
  }

  public void setValue(double val) {
    value = val;
  }

  /**
   * Sets the weight of the edge.
   */
  @Override
  public ValuedEdge withWeight(double weight) {
    super.withWeight(weight);
    return this;
  }
}
