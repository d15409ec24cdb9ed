/*
 * Holds an int value, and toString renders it as decimal text.
 */
package graph;

public class ValueHolder {

    public int value;

    public int getValue() { return value; }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
