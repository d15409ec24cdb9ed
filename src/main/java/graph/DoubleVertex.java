/*
 * A graph node with a primitive double weight. Each reset empties the inherited neighbor and edge
 * sets and then sets the weight to positive infinity or to zero.
 */
package graph;

public class DoubleVertex<V extends DoubleVertex, E> extends GraphNode<V, E> {

    public double weight;

    public static final Double INFINITE_WEIGHT = Double.POSITIVE_INFINITY;

    public Double getWeight() {
        return weight;
    }

    /**
     * The argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void resetInfinite() {
        super.clear();
        weight = INFINITE_WEIGHT;
    }

    public void resetZero() {
        super.clear();
        weight = 0.0;
    }
}
