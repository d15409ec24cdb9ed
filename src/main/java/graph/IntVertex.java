/*
 * A graph node with a primitive int weight. Each reset empties the inherited neighbor and edge
 * sets, then sets the weight to -1 or to 0.
 */
package graph;

public class IntVertex<V extends IntVertex, E> extends GraphNode<V, E> {

    public int weight;

    public Integer getWeight() {
        return weight;
    }

    /**
     * Unboxing a null argument throws NullPointerException.
     */
    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public void resetNegative() {
        super.clear();
        weight = -1;
    }

    public void resetZero() {
        super.clear();
        weight = 0;
    }
}
