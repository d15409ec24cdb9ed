/*
 * Combines the vertex layer and the scoring contract for int weights. From IntVertex it gets an
 * int weight and the neighbor and edge sets. Its getValue comes from ValueHolder and satisfies
 * ScoredNode.getValue. Because the type argument is the raw IntScoredNode, its neighbors are
 * IntScoredNode instances.
 */
package graph;

public class IntScoredNode<E> extends IntVertex<IntScoredNode, E> implements ScoredNode<IntScoredNode, E> {

    @Override
    public double getScore() {
        throw null;
    }

    @Override
    public double getCost() {
        throw null;
    }

    @Override
    public void setScore(double score) {
        throw null;
    }

    @Override
    public void setCost(double cost) {
        throw null;
    }

    @Override
    public void setLimit(double limit) {
        throw null;
    }

    @Override
    public void setBound(double bound) {
        throw null;
    }

    @Override
    public double getEstimate() {
        throw null;
    }

    @Override
    public long getTimestamp() {
        throw null;
    }

    @Override
    public void resetNegative() {
        // The super call empties the neighbor and edge sets and sets weight to -1.
        super.resetNegative();
        throw null;
    }

    @Override
    public void resetZero() {
        // The super call empties the neighbor and edge sets and sets weight to 0.
        super.resetZero();
        throw null;
    }

    public void setStamp(long stamp) {
        throw null;
    }
}
