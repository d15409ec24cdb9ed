/*
 * Named node holding an ordered list of arbitrary child values. The typed getters convert a child
 * through its toString() form, and getChild casts it to Node.
 */
package app.tokens;

import base.Resettable;

import java.util.ArrayList;
import java.util.List;

public class ListNode extends Resettable implements Node {

    public String name;
    public List<Object> children;

    public ListNode(String name) {
        this.name = name;
    }

    @Override
    public void reset() {
        name = null;
        // The children list is created only here; the constructor sets just the name.
        children = new ArrayList<>(5);
    }

    @Override
    public Node getChild(int index) {
        // Throws ClassCastException if the child at index is not a Node.
        return (Node) children.get(index);
    }

    @Override
    public boolean hasChild(int index) {
        return index >= 0 && index < children.size();
    }

    @Override
    public void finalize() throws Throwable {
        name = null;
        children = null;
        super.finalize();
    }

    @Override
    public boolean getBoolean(int index) {
        final String value = children.get(index).toString();
        // parseBoolean yields true only for "true", ignoring case; any other text gives false.
        return Boolean.parseBoolean(value);
    }

    @Override
    public float getFloat(int index) {
        final String value = children.get(index).toString();
        return Float.parseFloat(value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getString(int index) {
        return children.get(index).toString();
    }

    @Override
    public boolean addValue(Object value) {
        if (value == null) {
            return false;
        }
        children.add(value);
        return true;
    }
}
