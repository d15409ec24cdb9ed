/*
 * Accumulates double path lengths. add increments the inherited count, adds to the running total
 * and raises max, and getAverage returns total divided by count.
 */
package graph;

public class DoublePathStatistics extends PathStatistics<Double> {

    public double total = 0;

    /**
     * Starts at 0, so if every added value is negative, max stays 0.
     */
    public double max = 0;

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
        // For example, adding 2.0 and then 3.0 gives 5.0 / 2 = 2.5.
        return getTotal() / (double)getCount();
    }

    public void add(Double number) {
        count++;
        total += number;
        if (max < number)
            max = number;
    }

    public Double getTotal() {
        return total;
    }
}
