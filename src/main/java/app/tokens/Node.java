/*
 * Named node with indexed children readable as nodes, booleans, floats or strings.
 */
package app.tokens;

public interface Node {

    Node getChild(int index);

    boolean hasChild(int index);

    boolean getBoolean(int index);

    float getFloat(int index);

    String getName();

    String getString(int index);

    boolean addValue(Object value);

}
