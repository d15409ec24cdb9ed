/*
 * Combines the vertex layer and the scoring contract for double weights. From DoubleVertex it gets
 * a double weight and the neighbor and edge sets. Its getValue comes from ValueHolder and
 * satisfies ScoredNode.getValue. The type argument is the raw DoubleScoredNode, so its neighbors
 * are DoubleScoredNode instances.
 */
package graph;

public class DoubleScoredNode<E> extends DoubleVertex<DoubleScoredNode, E> implements ScoredNode<DoubleScoredNode, E> {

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
    public void resetInfinite() {
        // The super call empties the neighbor and edge sets and sets weight to positive infinity.
        super.resetInfinite();
        throw null;
    }

    @Override
    public void resetZero() {
        // The super call empties the neighbor and edge sets and sets weight to 0.0.
        super.resetZero();
        throw null;
    }

    public void setStamp(long stamp) {
        throw null;
    }

    public void setExpiry(long expiry) {
        throw null;
    }
}
