/*
 * Accumulates int path lengths. add increments the inherited count, adds to the total and raises
 * max, and getAverage divides total by count.
 */
package graph;

public class IntPathStatistics extends PathStatistics<Integer> {

    public int total = 0;

    public int max = 0;

    @Override
    public void reset() {
        super.reset();
        total = 0;
        max = 0;
    }

    @Override
    public double getAverage() {
        if (getCount() == 0)
            throw new IllegalStateException(
                    "No shortest path lengths accumulated in this instance.");
        // Both casts are needed; for example, a total of 5 with a count of 2 gives 2.5 rather than
        // the integer result 2.
        return (double)getTotal() / (double)getCount();
    }

    public void add(Integer number) {
        count++;
        // int addition wraps around once the sum passes Integer.MAX_VALUE.
        total += number;
        if (max < number)
            max = number;
    }

    public Integer getTotal() {
        return total;
    }
}
