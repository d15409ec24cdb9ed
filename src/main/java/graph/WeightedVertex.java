/*
 * Holds an int weight and a double weight alongside the weight inherited from DoubleVertex. These
 * setters touch only the two new fields, and the inherited resets leave them unchanged.
 */
package graph;

public class WeightedVertex<E> extends DoubleVertex<WeightedVertex, E> {

    public int intWeight;

    public double doubleWeight;

    public int getIntWeight() {
        return intWeight;
    }

    public double getDoubleWeight() {
        return doubleWeight;
    }

    public void setIntWeight(int intWeight) {
        this.intWeight = intWeight;
    }

    public void setDoubleWeight(double doubleWeight) {
        this.doubleWeight = doubleWeight;
    }
}
