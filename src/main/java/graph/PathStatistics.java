/*
 * Base for path-length statistics: keeps a shared count that reset sets back to zero.
 */
package graph;

public abstract class PathStatistics<T extends Number> {

    public int count = 0;

    public void reset() {
        count = 0;
    }

    public int getCount() {
        return count;
    }

    public abstract double getAverage();
}
