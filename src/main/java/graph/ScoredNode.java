/*
 * The contract for a search node: a score, a cost and an estimate, plus neighbors, an int value
 * and a timestamp.
 */
package graph;

import java.util.Set;

public interface ScoredNode<V extends ScoredNode, E> extends EdgeHolder<V, E> {

    double getScore();

    Set<V> getNeighbors();

    double getCost();

    void setScore(double score);

    void setCost(double cost);

    void setLimit(double limit);

    int getValue();

    void setBound(double bound);

    double getEstimate();

    long getTimestamp();
}
